/*
 * Exercises the LanreTia MIDlet end to end on a headless emulated phone, asserting what the user
 * sees after each action. A shared static app holds the instance under test; start rebuilds it,
 * optionally after wiping its two record stores, so each test begins from a known state. Helpers
 * press commands through the emulator's display access, send canvas keys, and poll the display
 * until the expected screen appears. Checks read the app's fields, its stored records, and pixels
 * of the painted calendar.
 */
package com.lanretia.ovulationcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * The jobs of the MIDlet, driven as a user would on MicroEmulator's headless phone: commands go
 * through the host to the listener of the screen on show, and keys to the calendar canvas.
 */
public class LanreTiaTest {
    /**
     * Milliseconds in one day, used to shift stored times by whole days.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Replaced by each start, so helpers always act on the latest instance.
     */
    static LanreTia app;

    @BeforeClass
    public static void startPhone() {
        // The system class loader option keeps LanreTia in the same loader as this class, so the
        // cast on the next line works.
        Headless.main(new String[] {"--usesystemclassloader", LanreTia.class.getName()});
        app = (LanreTia) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the app again on the same phone; a fresh start wipes its record stores first. */
    static void start(boolean fresh) throws Exception {
        // Both stores are deleted: "period" holds the saved cycle and "lanretia-1-1" the first-run
        // time, so a fresh start also begins a new trial.
        if (fresh) {
            delete("period");
            delete("lanretia-1-1");
        }
        app = new LanreTia();
    }

    static void delete(String store) throws Exception {
        // A store that does not exist yet counts as already deleted.
        try {
            RecordStore.deleteRecordStore(store);
        } catch (RecordStoreNotFoundException e) {
        }
    }

    static Displayable waitFor(Displayable expected) throws Exception {
        // Polls up to 100 times at 20 ms, about two seconds, because screen changes reach the
        // display asynchronously; the assertion after the loop then fails on timeout.
        for (int i = 0; i < 100 && app.display.getCurrent() != expected; i++) {
            Thread.sleep(20);
        }
        assertSame(expected, app.display.getCurrent());
        return expected;
    }

    static Alert alert() throws Exception {
        // Returns whatever is current after the wait, so the cast fails if no alert appeared in
        // about two seconds.
        for (int i = 0; i < 100 && !(app.display.getCurrent() instanceof Alert); i++) {
            Thread.sleep(20);
        }
        return (Alert) app.display.getCurrent();
    }

    /** The commands the phone shows for the current screen. */
    static List<Command> commands() throws Exception {
        DisplayAccess access = MIDletBridge.getMIDletAccess(app).getDisplayAccess();
        // The current UI can still be null right after a screen switch, so this waits before
        // reading its commands.
        for (int i = 0; i < 100 && access.getCurrentUI() == null; i++) {
            Thread.sleep(20);
        }
        List<Command> shown = new ArrayList<Command>();
        for (Object ui : access.getCurrentUI().getCommandsUI()) {
            shown.add(((CommandUI) ui).getCommand());
        }
        return shown;
    }

    /** A soft key press: the host hands a shown command to the screen's listener. */
    static void press(Command c) throws Exception {
        // Failing here catches a command the screen does not offer, which a real user could not
        // press.
        assertTrue(c.getLabel() + " is shown", commands().contains(c));
        MIDletBridge.getMIDletAccess(app).getDisplayAccess().commandAction(c, app.display.getCurrent());
    }

    static void dismiss() throws Exception {
        // Waits for the alert first so the dismiss command goes to the alert's listener and not
        // the previous screen.
        alert();
        press(Alert.DISMISS_COMMAND);
    }

    static String text(Form f) {
        // Assumes the form's first item is the StringItem holding its text.
        return ((StringItem) f.get(0)).getText();
    }

    /** Midnight, daysAgo days before today: a MIDP date field holds no time of day. */
    static Date midnight(int daysAgo) {
        Calendar c = Calendar.getInstance();
        // Starts from the app's own today rather than the clock, so dates match what the app
        // compares against.
        c.setTime(app.today);
        c.add(Calendar.DATE, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** Saves a last period daysAgo days ago on the setup form, opened first unless it is shown. */
    static void save(int daysAgo, String cycleLength) throws Exception {
        // After a rejected save the setup form is shown again, so the configure command is pressed
        // only when some other screen is current.
        if (app.display.getCurrent() != app.setCycleForm) {
            press(app.configureCommand);
            waitFor(app.setCycleForm);
        }
        app.lastPeriodField.setDate(midnight(daysAgo));
        app.cycleLengthField.setString(cycleLength);
        press(app.saveCommand);
    }

    static void key(int gameAction) throws Exception {
        // Sleeps past the 300 ms window in which a second key press is ignored, so every call here
        // counts as one press.
        Thread.sleep(310);
        app.calendarView.keyPressed(app.calendarView.getKeyCode(gameAction));
    }

    static byte[] record(String store, int id) throws Exception {
        // Opening with create true means a missing store yields an empty one, and getRecord then
        // fails instead of openRecordStore.
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    static void writeFirstRun(long millis) throws Exception {
        // Deleting first makes the written time the store's only record, id 1, the one
        // firstStartRecordsTheTrialDateAndShowsTheIntro reads.
        delete("lanretia-1-1");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeLong(millis);
        RecordStore rs = RecordStore.openRecordStore("lanretia-1-1", true);
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
    }

    /** The week rows of the grid the canvas paints, measured from its border lines. */
    static int weekRows() {
        CalendarCanvas view = app.calendarView;
        Image image = Image.createImage(view.getWidth(), view.getHeight());
        view.paint(image.getGraphics());
        int[] px = new int[view.getWidth() * view.getHeight()];
        image.getRGB(px, 0, view.getWidth(), 0, 0, view.getWidth(), view.getHeight());
        int m = view.margin, width = 0, height = 0;
        // Walks right from the grid's top-left corner while pixels have the border colour, giving
        // the grid's width in pixels; the loop below does the same downwards for its height.
        while ((px[m * view.getWidth() + m + width] & 0xFFFFFF) == 0x8c8c8c) {
            width++;
        }
        while ((px[(m + height) * view.getWidth() + m] & 0xFFFFFF) == 0x8c8c8c) {
            height++;
        }
        // Cell size is (width - 1) / 7; e.g. width 141 gives 20, and height 161 gives 160 / 20 = 8
        // rows, minus 2 gives 6 week rows.
        return (height - 1) / ((width - 1) / 7) - 2;
    }

    /** Exit ran destroyApp, and the phone went back to its launcher. */
    static void assertDestroyed() {
        assertNull(app.display);
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void firstStartRecordsTheTrialDateAndShowsTheIntro() throws Exception {
        long before = System.currentTimeMillis();
        start(true);
        assertEquals("CYCLEWISE CALENDAR", ((Screen) waitFor(app.mainForm)).getTitle());
        assertEquals(2, commands().size());
        assertTrue(commands().containsAll(Arrays.asList(app.configureCommand, app.exitCommand)));
        long firstRun = new DataInputStream(new ByteArrayInputStream(record("lanretia-1-1", 1))).readLong();
        assertTrue(firstRun >= before && firstRun <= System.currentTimeMillis());
    }

    @Test
    public void savingACycleStoresItAndMarksTheMonth() throws Exception {
        start(true);
        press(app.configureCommand);
        assertEquals("SET YOUR CYCLE", ((Screen) waitFor(app.setCycleForm)).getTitle());
        assertEquals(app.today, app.lastPeriodField.getDate());
        assertEquals("28", app.cycleLengthField.getString());

        Calendar today = Calendar.getInstance();
        today.setTime(app.today);
        int todayDate = today.get(Calendar.DATE);
        // todayDate - 1 days ago is day 1 of the current month, so the period days below line up
        // with the first day-of-month indices.
        save(todayDate - 1, "28"); // the first of this month
        waitFor(app.calendarView);
        DataInputStream date = new DataInputStream(new ByteArrayInputStream(record("period", 1)));
        assertEquals(midnight(todayDate - 1).getTime(), date.readLong());
        assertEquals(28, new DataInputStream(new ByteArrayInputStream(record("period", 2))).readInt());

        for (int day = 1; day <= 16; day++) {
            // With a 28-day cycle from day 1: period days 1 to 4, fertile days 12 to 14, ovulation
            // on day 15.
            assertEquals("period " + day, day <= 4, app.periodDays[day]);
            assertEquals("fertile " + day, day >= 12 && day <= 14, app.fertileDays[day]);
            assertEquals("ovulation " + day, day == 15, app.ovulationDays[day]);
        }
        assertEquals(todayDate, app.todayInMonth(app.viewCalendar));
    }

    @Test
    public void rejectedSavesShowAnErrorAndRestoreTheStoredCycle() throws Exception {
        start(true);
        save(5, "30");
        waitFor(app.calendarView);
        Date stored = app.lastPeriod;
        Object[][] cases = {
            {-2, "30", "No future date allowed for last known period"},
            {3 * 30 + 1, "30", "Date not accepted, it is too far in the past, reenter the last known period date"},
            {5, "41", "The cycle length is out of range. Acceptable range is 21 - 40."},
        };
        for (Object[] c : cases) {
            save((Integer) c[0], (String) c[1]);
            assertSame(AlertType.ERROR, alert().getType());
            assertEquals(c[2], alert().getString());
            dismiss();
            waitFor(app.setCycleForm);
            // After each rejection the form shows the stored date and length again, not the
            // rejected input.
            assertEquals(stored, app.lastPeriodField.getDate());
            assertEquals("30", app.cycleLengthField.getString());
            press(app.backCommand);
            waitFor(app.calendarView);
        }
    }

    @Test
    public void leftAndRightBrowseMonthsAcrossYearsAndFollowTheCycle() throws Exception {
        start(true);
        Calendar now = Calendar.getInstance();
        save(now.get(Calendar.DATE) - 1, "28");
        waitFor(app.calendarView);

        // Two months back neither stored date falls in the month: the backward search finds them.
        key(Canvas.LEFT);
        key(Canvas.LEFT);
        Calendar expected = Calendar.getInstance();
        // Two 28-day cycles before the stored period, which falls in the month two back from the
        // current one.
        expected.setTime(new Date(app.lastPeriod.getTime() - 2 * 28 * DAY));
        assertEquals(expected.get(Calendar.MONTH), app.viewCalendar.get(Calendar.MONTH));
        assertEquals(expected.get(Calendar.YEAR), app.viewCalendar.get(Calendar.YEAR));
        int day = expected.get(Calendar.DATE);
        assertTrue(app.periodDays[day] && app.periodDays[day + 3] && !app.periodDays[day + 4]);
        assertTrue(app.ovulationDays[day + 14] && app.fertileDays[day + 13] && !app.fertileDays[day + 10]);

        // A second press within 300 ms of the last is dropped.
        key(Canvas.RIGHT);
        // Sent without the sleep, so this press lands within 300 ms and the view stays one month
        // back.
        app.calendarView.keyPressed(app.calendarView.getKeyCode(Canvas.RIGHT));
        expected.setTime(now.getTime());
        expected.add(Calendar.MONTH, -1);
        assertEquals(expected.get(Calendar.MONTH), app.viewCalendar.get(Calendar.MONTH));

        // A year of Right presses, then a year of Left: each month gets the rows it needs.
        int sixRowMonths = 0;
        for (int i = 0; i < 24; i++) {
            int month = app.viewCalendar.get(Calendar.MONTH);
            int year = app.viewCalendar.get(Calendar.YEAR);
            // Grid columns start on Sunday, DAY_OF_WEEK 1; e.g. a 31-day month starting Saturday
            // needs 6 + 31 = 37 cells, over 35, so 6 rows.
            int rows = app.viewCalendar.get(Calendar.DAY_OF_WEEK) - 1 + LanreTia.daysInMonth(month, year) > 35 ? 6 : 5;
            assertEquals(rows, weekRows());
            sixRowMonths += rows == 6 ? 1 : 0;
            key(i < 12 ? Canvas.RIGHT : Canvas.LEFT);
            // Setting day 1 before adding a month keeps add from clamping a 31st into the next
            // month, and the year rolls over at December and January.
            expected.set(year, month, 1);
            expected.add(Calendar.MONTH, i < 12 ? 1 : -1);
            assertEquals(expected.get(Calendar.MONTH), app.viewCalendar.get(Calendar.MONTH));
            assertEquals(expected.get(Calendar.YEAR), app.viewCalendar.get(Calendar.YEAR));
        }
        // Ensures the 24 months checked include at least one six-row month, so both row counts get
        // compared.
        assertTrue(sixRowMonths > 0);
    }

    @Test
    public void todaysChanceOfGettingPregnantFollowsTheCycle() throws Exception {
        start(true);
        Object[][] cases = {
            {14, "28", "HIGHEST"}, // ovulation today
            {13, "28", "HIGH"}, // ovulation tomorrow
            {5, "28", "MEDIUM"}, // ovulation in 9 days, the last of a 28-day cycle's window
            {4, "28", "LOW"}, // ovulation in 10 days
            {8, "40", "MEDIUM"}, // ovulation in 18 days: a longer cycle has a longer window
        };
        for (Object[] c : cases) {
            save((Integer) c[0], (String) c[1]);
            waitFor(app.calendarView);
            press(app.pregnancyCommand);
            waitFor(app.pregnancyForm);
            // Surrounding the level with " -- " and " --\n" keeps HIGH from matching HIGHEST;
            // index above 0 requires text before it.
            assertTrue(text(app.pregnancyForm), text(app.pregnancyForm).indexOf(" -- " + c[2] + " --\n") > 0);
            press(app.backCommand);
            waitFor(app.calendarView);
        }
    }

    @Test
    public void infoScreensAndBackReturnWhereTheyCameFrom() throws Exception {
        start(true);
        waitFor(app.mainForm);
        press(app.configureCommand);
        waitFor(app.setCycleForm);
        press(app.setupHelpCommand);
        waitFor(app.setupHelpForm);
        press(app.backCommand);
        waitFor(app.setCycleForm);
        press(app.backCommand);
        waitFor(app.mainForm);

        save(0, "28");
        waitFor(app.calendarView);
        Command[] commands = {app.smsCommand, app.calendarHelpCommand, app.aboutCommand};
        Form[] forms = {app.smsForm, app.calendarHelpForm, app.aboutForm};
        for (int i = 0; i < commands.length; i++) {
            press(commands[i]);
            waitFor(forms[i]);
            press(app.backCommand);
            waitFor(app.calendarView);
        }
        assertTrue(text(app.calendarHelpForm).indexOf("Left Arrow: previous month") > 0);
        assertTrue(text(app.aboutForm).indexOf("Calendar 1.1\n15 Day Trial Version") > 0);
    }

    @Test
    public void aStartWithSavedDataOpensTheCalendarOrReportsAnUnreadableStore() throws Exception {
        start(true);
        save(3, "30");
        waitFor(app.calendarView);
        Date stored = app.lastPeriod;

        start(false);
        waitFor(app.calendarView);
        assertEquals(stored, app.lastPeriodField.getDate());
        assertEquals("30", app.cycleLengthField.getString());

        RecordStore rs = RecordStore.openRecordStore("period", false);
        // One byte is too short for the stored long, so reading the date fails on the next start.
        rs.setRecord(1, new byte[1], 0, 1);
        rs.closeRecordStore();
        start(false);
        assertEquals("Fatal Error: Failed to retrieve stored data", alert().getString());
        dismiss();
        waitFor(app.mainForm);
    }

    @Test
    public void theTrialExpiresFifteenWholeDaysAfterTheFirstRun() throws Exception {
        delete("period");
        // One minute short of 15 days still opens the intro; exactly 15 days ago below shows the
        // expired licence form.
        writeFirstRun(System.currentTimeMillis() - 15 * DAY + 60 * 1000);
        start(false);
        waitFor(app.mainForm);

        writeFirstRun(System.currentTimeMillis() - 15 * DAY);
        start(false);
        assertEquals("LICENSE EXPIRED", ((Screen) waitFor(app.licenseForm)).getTitle());
        // The expired form offers only Exit.
        assertEquals(Arrays.asList(app.exitCommand), commands());
        press(app.exitCommand);
        assertDestroyed();
    }

    @Test
    public void exitFromTheIntroOrTheCalendarDestroysTheMidlet() throws Exception {
        start(true);
        waitFor(app.mainForm);
        press(app.exitCommand);
        assertDestroyed();

        start(false);
        save(0, "28");
        waitFor(app.calendarView);
        press(app.exitCommand);
        assertDestroyed();
    }
}
