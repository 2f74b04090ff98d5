/*
 * Runs a phone ovulation calendar. The user enters the first day of the last period and a cycle
 * length. These are checked, stored as two records, and used to predict period, ovulation and
 * fertile days. An ovulation date is kept 14 days before the last period. matchCycleDay steps
 * either date by whole cycles into a given month, and computeMarks turns those hits into per-day
 * flag arrays that showCalendar hands to the canvas. computeChance reads the same arrays for today
 * to pick a chance label. Screens are Forms switched by commandAction, and all setup, including
 * the trial check and loading stored data, happens in the constructor.
 */
package com.lanretia.ovulationcalendar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class LanreTia extends MIDlet implements CommandListener {

    /**
     * Days per month indexed by Calendar.MONTH (0 = January); daysInMonth raises February's 28 to
     * 29.
     */
    static final int[] DAYS_IN_MONTH = {
        31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
    };
    static String[] dayNames = {
        "Sa", "Su", "Mo", "Tu", "We", "Th", "Fr", "Sa"
    };
    static String[] monthNames = {
        "Jan", "Feb",
        "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    };
    /**
     * Initial text of the cycle length field, shown until a stored value replaces it.
     */
    static String defaultCycleLength = "28";
    Display display;
    CalendarCanvas calendarView = new CalendarCanvas(this);
    // forms
    Form setCycleForm, setupHelpForm, calendarHelpForm, smsForm;
    Form mainForm, licenseForm, aboutForm, pregnancyForm;
    // commands
    Command configureCommand, saveCommand;
    Command calendarHelpCommand, backCommand, exitCommand;
    Command smsCommand, aboutCommand, setupHelpCommand, pregnancyCommand;
    DateField lastPeriodField;
    TextField cycleLengthField;
    /**
     * Cycle length in days; it is loaded from record 2 or parsed from the field on Save, where
     * only 21 to 40 is accepted.
     */
    int cycleLength = 28;
    /**
     * The L suffix makes the product long. For 28 days this is 28 * 3600 * 24000 =
     * 2,419,200,000 ms, which is larger than Integer.MAX_VALUE.
     */
    long cycleMillis = cycleLength * 60 * 60 * 24000L;
    /**
     * Assigned only in the constructor, so predictions and the chance level refer to the day the
     * app started.
     */
    Date today;
    /**
     * Every assignment keeps ovulationDate exactly 14 days before lastPeriod; both stay null until
     * a cycle is loaded or saved.
     */
    Date lastPeriod;
    Date ovulationDate;
    /**
     * First day, at midnight, of the month on screen; previousMonth and nextMonth change it in
     * place.
     */
    Calendar viewCalendar;
    RecordStore recordStore;
    /**
     * Set when setup help is opened from the setup form, so that Back returns there instead of to
     * the calendar.
     */
    boolean returnToSetup = false;
    boolean trialExpired = false;
    /**
     * Number of records in the period store; zero means nothing is saved yet, which sends the
     * start screen and Back to mainForm.
     */
    int recordCount = 0;
    int chanceLevel = 0; // 0 - low, 1 - medium, 2 - high, 3 - highest
    String[] chanceLabels = {
        "LOW", "MEDIUM", "HIGH", "HIGHEST"
    };
    /**
     * Flags indexed by day of month 1 to 31, with index 0 unused; computeMarks rebuilds them for
     * one month at a time.
     */
    boolean[] periodDays, ovulationDays, fertileDays;
    /**
     * Set by computeFertility: whether today lies within the window before the next ovulation.
     */
    boolean chanceLikely;

    /**
     * Builds every command and form, then checks the trial, loads the stored cycle and chooses the
     * first screen.
     */
    public LanreTia() {
        try {

            display = Display.getDisplay(this); // used by show methods

            configureCommand = new Command("Configure", Command.SCREEN, 2);
            saveCommand = new Command("Save", Command.SCREEN, 2);
            backCommand = new Command("Back", Command.BACK, 2);
            exitCommand = new Command("Exit", Command.EXIT, 1);
            smsCommand = new Command("Sms Reminders", Command.SCREEN, 3);
            calendarHelpCommand = new Command("Help", Command.SCREEN, 3);
            aboutCommand = new Command("About", Command.SCREEN, 3);
            setupHelpCommand = new Command("Help", Command.SCREEN, 3);
            pregnancyCommand = new Command("Getting Pregnant", Command.SCREEN, 3);

            mainForm = new Form("CYCLEWISE CALENDAR");
            mainForm.append("\nCyclewise Ovulation Calendar will calculate your Period and "
                    + "Ovulation Dates based on the Last Known Period Date that you provide.\n\n"
                    + "Press Configure to Get Started.");

            mainForm.addCommand(configureCommand);
            mainForm.addCommand(exitCommand);
            mainForm.setCommandListener(this);

            licenseForm = new Form("LICENSE EXPIRED");
            licenseForm.append("\nThe free trial period has expired.\n\n"
                    + "Visit cyclewise.example/buy to purchase your ovulation calendar.\n\n"
                    + "cyclewise.example also offers a free ovulation calendar sms reminder service. "
                    + "Visit cyclewise.example to find out more.\n\nThank you for evaluating the Cyclewise Ovulation Calendar.");
            licenseForm.addCommand(exitCommand);

            setCycleForm = new Form("SET YOUR CYCLE");
            setCycleForm.addCommand(backCommand);
            setCycleForm.addCommand(setupHelpCommand);
            setCycleForm.append("Please Enter The First Day of Your Last Period. "
                    + "Then Enter Your Cycle Length, 28 days for many Women.\n\n");
            lastPeriodField = new DateField("Last Period", DateField.DATE);
            setCycleForm.append(lastPeriodField);
            // Two numeric digits allow entries from empty to 99; saveSettings rejects anything
            // outside 21 to 40.
            cycleLengthField = new TextField("Cycle Length", defaultCycleLength, 2, TextField.NUMERIC);
            setCycleForm.append(cycleLengthField);
            setCycleForm.addCommand(saveCommand);

            aboutForm = new Form("ABOUT CYCLEWISE");
            aboutForm.append(
                    "\nCyclewise Ovulation Calendar 1.1\n"
                    + TrialGuard.trialMessage
                    + "\nAll Rights Reserved\n(c) cyclewise.example"
                    + "\n\nVisit cyclewise.example to Learn about Mobile Lifestyle Services for Women.");
            aboutForm.addCommand(backCommand);

            calendarHelpForm = new Form("CALENDAR HELP");
            calendarHelpForm.append("\nKeys:\nLeft Arrow: previous month"
                    + "\nRight Arrow: next month\n\nColors:"
                    + "\nPink: Period\nGreen: Ovulation\n");
            calendarHelpForm.addCommand(backCommand);

            setupHelpForm = new Form("CYCLEWISE HELP");
            setupHelpForm.append("In the Configure screen, Enter the First Day of Your Last Period. "
                    + "Enter the Number of Days in Your Menstrual Cycle, "
                    + "the Average Women Cycle is 28 Days.\n\n"
                    + "Press Save "
                    + "(NOTE: on some Phone Models, press Save twice).\n\n Please Update This Date or "
                    + "Cycle Length if Your Cycle Predictions are not accurate anymore.");
            setupHelpForm.addCommand(backCommand);

            smsForm = new Form("CYCLEWISE SMS");
            smsForm.append("\ncyclewise.example offers free ovulation calendar sms reminders.\n\n"
                    + "You can enter your monthly cycle information online, and receive sms reminders for "
                    + "each period and ovulation day. You also have the option to receive email reminders.\n\n"
                    + "While you may forget to check your calendar, the advantage of the reminder service is "
                    + "that you will be alerted before each cycle event\n\n"
                    + "Cyclewise also offers birthday reminders and other sms services. Visit cyclewise.example.");
            smsForm.addCommand(backCommand);

            today = Calendar.getInstance().getTime();

            // today is read back from the date field, so it has the same form as a date the user
            // later picks there, which saveSettings subtracts from it.
            lastPeriodField.setDate(today);

            today = lastPeriodField.getDate();

            boolean storedOk = true;
            TrialGuard tg = new TrialGuard();
            trialExpired = tg.isExpired();
            // Loads after the trial check; a false result only matters when records exist, as the
            // screen choice below shows.
            storedOk = loadStoredData();
            // The calendar opens on the current month.
            viewCalendar = resetToMonthStart(null);

            addCalendarCommands();

            // Needs lastPeriod and ovulationDate from loadStoredData; with nothing stored they are
            // null, the exception is swallowed inside, and chanceLevel stays 0.
            computeChance();

            // Screen priority: an expired trial, then no saved cycle, then the calendar, then a
            // load error whose alert falls back to mainForm.
            if (trialExpired) {
                showForm(licenseForm);
            } else if (recordCount == 0) {
                showForm(mainForm);
            } else if (storedOk) {
                showCalendar();
            } else {
                showError("Fatal Error: Failed to retrieve stored data", mainForm);
            }

        } catch (Exception e) {
        }
    }

    /**
     * m is 0-based as in Calendar.MONTH, and any year divisible by 4 counts as a leap year, so
     * daysInMonth(1, 2024) gives 29.
     */
    static int daysInMonth(int m, int y) {
        int daysInMonth = DAYS_IN_MONTH[m];
        if (daysInMonth == 28 && (y % 4) == 0) {
            daysInMonth = 29;
        }
        return daysInMonth;
    }

    /**
     * Changes the given Calendar in place and returns it, and January wraps to December of the
     * previous year. The day is left as it is, which is always 1 for viewCalendar, so no month
     * overflows.
     */
    static Calendar previousMonth(Calendar c) {
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);
        if (--month < 0) {
            month = 11;
            --year;
        }
        c.set(Calendar.MONTH, month);
        c.set(Calendar.YEAR, year);
        return c;
    }

    /**
     * Mirrors previousMonth in the other direction: December wraps to January of the next year.
     */
    static Calendar nextMonth(Calendar c) {
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);
        if (++month >= 12) {
            month = 0;
            ++year;
        }
        c.set(Calendar.MONTH, month);
        c.set(Calendar.YEAR, year);
        return c;
    }

    /**
     * With null it starts from the current time; milliseconds are left as they were.
     */
    static Calendar resetToMonthStart(Calendar c) {
        if (c == null) {
            c = Calendar.getInstance();
        }
        c.set(Calendar.DATE, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c;
    }

    /**
     * The mark arrays are rebuilt for the viewed month before the canvas draws it, since
     * computeChance may have left them holding the current month.
     */
    final void showCalendar() {
        int daysInMonth = daysInMonth(viewCalendar.get(Calendar.MONTH),
                viewCalendar.get(Calendar.YEAR));
        computeMarks(viewCalendar);
        calendarView.drawMonth(viewCalendar, daysInMonth);

        showCalendarView(calendarView);
    }

    /**
     * monthCalendar must sit at the start of its month. The forward search finds a period or
     * ovulation when the stored date lies before that month, and the reverse search covers a
     * stored date after it, as when browsing back.
     */
    final void computeMarks(Calendar monthCalendar) {
        try {
            long dateLong = monthCalendar.getTime().getTime();
            int periodDay = matchCycleDay(dateLong, lastPeriod.getTime(), false);
            int ovulationDay = matchCycleDay(dateLong, ovulationDate.getTime(), false);
            if (periodDay == 0 && ovulationDay == 0) {
                periodDay = matchCycleDay(dateLong, lastPeriod.getTime(), true);
                ovulationDay = matchCycleDay(dateLong, ovulationDate.getTime(), true);
            }
            // When only one event falls in the month, the other is placed 14 days away, even
            // outside 1 to 31. With a 28-day cycle, an ovulation on day 25 gives period day 39,
            // which marks nothing itself, but its copy on day 39 - 28 = 11 does.
            if (!(periodDay == 0 && ovulationDay == 0)) {
                if (periodDay == 0) {
                    periodDay = ovulationDay + 14;
                }
                if (ovulationDay == 0) {
                    ovulationDay = periodDay - 14;
                }
                markPeriodDays(periodDay);
                markOvulationDay(ovulationDay);
                markFertileDays(ovulationDay);

            } else { // no dates found
                // No event this month, so fresh all-false arrays mean nothing is highlighted.
                periodDays = new boolean[32];
                ovulationDays = new boolean[32];
                fertileDays = new boolean[32];
                chanceLikely = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Moves the ovulation date by whole cycles to the next predicted ovulation no earlier than
     * today, then tests whether it is close enough ahead. The window is cycleLength - 21, minus
     * one day for each of the thresholds 9, 12 and 15 it exceeds, plus 3. A 28-day cycle gives 7 +
     * 3 = 10, a 40-day cycle gives 19 - 3 + 3 = 19, and a 21-day cycle gives 3.
     */
    final void computeFertility() {
        long od = ovulationDate.getTime();
        long td = today.getTime();
        if (td < od) { // round back to the most current past ovulation
            for (; td < od; od -= cycleMillis) {
            }
            // The loop stops at the first ovulation on or before today, so one cycle is added
            // back.
            od += cycleMillis;
        } else { // current date on or after -> round forward
            for (; od < td; od += cycleMillis) {
            }
        }
        int windowDays = cycleLength - 21; // 7 for a 28-day cycle
        if (windowDays > 15) {
            windowDays--;
        }
        if (windowDays > 12) {
            windowDays--;
        }
        if (windowDays > 9) {
            windowDays--;
        }
        windowDays = windowDays + 3;
        int todayDayOfMonth = dayOfMonth(td);
        int ovulationDayOfMonth = dayOfMonth(toMidnight(od));
        // An ovulation day smaller than today's day means it falls in the next month, so today's
        // month length is added: on the 25th of a 30-day month, an ovulation on the 5th becomes
        // 35.
        if (ovulationDayOfMonth < todayDayOfMonth) {
            ovulationDayOfMonth += daysInMonth(monthOf(td), yearOf(td));
        }
        chanceLikely = false;
        // With a 10-day window, day 25 gives 35, which is not above 35, so it is not likely; day
        // 10 with an ovulation on the 18th gives 20 > 18, so it is likely.
        if ((todayDayOfMonth + windowDays) > ovulationDayOfMonth) {
            chanceLikely = true;
        }
    }

    /**
     * Marks the three days before the ovulation day, and before its copies one cycle earlier and
     * later, skipping any outside 1 to 31: an ovulation on day 17 marks 14, 15 and 16 but not 17.
     */
    final void markFertileDays(int day) {
        int previousDay = day - cycleLength;
        int laterDay = day + cycleLength;
        fertileDays = new boolean[32];
        for (int i = 0; i < 3; i++) {
            if (--day > 0 && day < 32) {
                fertileDays[day] = true;
            }
        }
        for (int i = 0; i < 3; i++) {
            if (--previousDay > 0 && previousDay < 32) {
                fertileDays[previousDay] = true;
            }
        }
        for (int i = 0; i < 3; i++) {
            if (--laterDay > 0 && laterDay < 32) {
                fertileDays[laterDay] = true;
            }
        }
    }

    /**
     * Marks the ovulation day and the same day shifted one cycle either way, keeping only days in
     * 1 to 31; the shifts catch a second ovulation in one month when the cycle is shorter than the
     * month.
     */
    final void markOvulationDay(int day) {
        int previousDay = day - cycleLength;
        int laterDay = day + cycleLength;
        ovulationDays = new boolean[32];
        if (day > 0 && day < 32) {
            ovulationDays[day] = true;
        }
        if (previousDay > 0 && previousDay < 32) {
            ovulationDays[previousDay] = true;
        }
        if (laterDay > 0 && laterDay < 32) {
            ovulationDays[laterDay] = true;
        }
    }

    /**
     * Marks four days starting at the period day, plus the same four days one cycle earlier and
     * later. With a 28-day cycle and period day 3, that marks 3 to 6 and 31, since 32 to 34 fall
     * outside.
     */
    final void markPeriodDays(int day) {
        int previousDay = day - cycleLength;
        int laterDay = day + cycleLength;
        periodDays = new boolean[32];
        for (int i = 0; i < 4; i++) {
            if (day > 0 && day < 32) {
                periodDays[day] = true;
            }
            day++;
        }
        for (int i = 0; i < 4; i++) {
            if (previousDay > 0 && previousDay < 32) {
                periodDays[previousDay] = true;
            }
            previousDay++;
        }
        for (int i = 0; i < 4; i++) {
            if (laterDay > 0 && laterDay < 32) {
                periodDays[laterDay] = true;
            }
            laterDay++;
        }
    }

    /**
     * Any negative dir goes back one month, zero or positive goes forward, and the new month is
     * redrawn.
     */
    final void shiftMonth(int dir) {
        if (dir < 0) {
            viewCalendar = previousMonth(viewCalendar);
        } else {
            viewCalendar = nextMonth(viewCalendar);
        }
        showCalendar();
    }

    /**
     * The canvas gets its commands once, in the constructor; its listener is set each time it is
     * shown.
     */
    final void addCalendarCommands() {
        calendarView.addCommand(exitCommand);
        calendarView.addCommand(configureCommand);
        calendarView.addCommand(pregnancyCommand);
        calendarView.addCommand(smsCommand);
        calendarView.addCommand(calendarHelpCommand);
        calendarView.addCommand(aboutCommand);
    }

    /**
     * A new form is built on each call, so the label reflects chanceLevel as computeChance last
     * set it; chanceLevel must stay in 0 to 3 to index chanceLabels.
     */
    final void showPregnancyChance() {
        pregnancyForm = new Form("GETTING PREGNANT");
        pregnancyForm.addCommand(backCommand);
        pregnancyForm.append("\nToday's chance of\nGetting Pregnant\n -- "
                + chanceLabels[chanceLevel]
                + " --\n\nYou are most likely to get pregnant on the day you ovulate "
                + "and during the 3 days before you ovulate.\n"
                );
        showForm(pregnancyForm);
    }

    /**
     * Opens the period store, creating it if it is absent, and reads it only when it holds exactly
     * two records. Record 1 holds the last period as a long of milliseconds and record 2 holds the
     * cycle length as an int, matching what saveCycle writes. Any other count leaves everything
     * untouched and still returns true, while a read or store error returns false.
     */
    final boolean loadStoredData() {
        boolean ok = true;
        try {
            recordStore = RecordStore.openRecordStore("period", true);
            recordCount = recordStore.getNumRecords();
            if (recordCount == 2) {
                byte[] bytes = recordStore.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                DataInputStream in = new DataInputStream(bais);
                try {
                    long periodMillis = in.readLong();
                    lastPeriod = new Date(periodMillis);
                    lastPeriodField.setDate(lastPeriod);
                    // ovulation reference date is 2 weeks before the period date
                    ovulationDate = new Date(periodMillis - (14L * 1000 * 60 * 60 * 24));
                } catch (IOException ioe) {
                    ok = false;
                }
                bytes = recordStore.getRecord(2);
                bais = new ByteArrayInputStream(bytes);
                in = new DataInputStream(bais);
                try {
                    cycleLength = in.readInt();
                    // cycleMillis must follow every change of cycleLength, since matchCycleDay and
                    // computeFertility step by it.
                    cycleMillis = cycleLength * 60 * 60 * 24000L;
                    cycleLengthField.setString(String.valueOf(cycleLength));
                } catch (IOException ioe) {
                    ok = false;
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            ok = false;
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException rse) {
            }
        }
        return ok;
    }

    /**
     * Writes two records in the layout loadStoredData reads. Records 1 and 2 are overwritten in a
     * store that already has records; in an empty store the two adds get ids 1 and 2. recordCount
     * is refreshed so that Back and the start screen see the saved cycle, and a write or store
     * error returns false.
     */
    final boolean saveCycle(Date lastPeriod, int cycleLength) {
        try {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            try {
                out.writeLong(lastPeriod.getTime());
            } catch (IOException ioe) {
                return false;
            }
            byte[] bytes = baos.toByteArray();

            baos = new ByteArrayOutputStream();
            out = new DataOutputStream(baos);
            try {
                out.writeInt(cycleLength);
            } catch (IOException ioe) {
                return false;
            }
            byte[] bytes2 = baos.toByteArray();

            recordStore = RecordStore.openRecordStore("period", true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, bytes, 0, bytes.length);
                recordStore.setRecord(2, bytes2, 0, bytes2.length);
            } else {
                recordStore.addRecord(bytes, 0, bytes.length);
                recordStore.addRecord(bytes2, 0, bytes2.length);
            }
            recordCount = recordStore.getNumRecords();
            recordStore.closeRecordStore();
        } catch (RecordStoreException rse) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            return false;
        }
        return true;
    }

    /**
     * The listener is set on every show, and forms other than mainForm get theirs only here.
     */
    final void showForm(Form f) {
        display.setCurrent(f);
        f.setCommandListener(this);
    }

    final void showCalendarView(CalendarCanvas c) {
        display.setCurrent(c);
        c.setCommandListener(this);
    }

    /**
     * Commands are matched by identity; setupHelpCommand and calendarHelpCommand share a label but
     * are separate objects, so the two help screens stay apart.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == saveCommand) {
            saveSettings();
        } else if (c == exitCommand) {
            exitApp();
        } else if (c == smsCommand) {
            showForm(smsForm);
        } else if (c == configureCommand) {
            showForm(setCycleForm);
        } else if (c == backCommand) {
            // Back from setup help goes to setCycleForm; otherwise it goes to mainForm while
            // nothing is saved, or else to the calendar.
            if (returnToSetup) {
                display.setCurrent(setCycleForm);
                returnToSetup = false;
            } else if (recordCount == 0) {
                display.setCurrent(mainForm);
            } else {
                showCalendarView(calendarView);
            }
        } else if (c == setupHelpCommand) {
            returnToSetup = true;
            showForm(setupHelpForm);
        } else if (c == aboutCommand) {
            showForm(aboutForm);
        } else if (c == calendarHelpCommand) {
            showForm(calendarHelpForm);
        } else if (c == pregnancyCommand) {
            showPregnancyChance();
        }
    }

    /**
     * Checks the entered date and cycle length. Only when all checks pass does it update
     * lastPeriod and ovulationDate, recompute the chance, store the cycle and show the calendar.
     */
    final void saveSettings() {
        try {
            boolean isFuture = false;
            boolean isPast = false;
            // A last period more than one day ahead of today counts as future. One older than
            // three cycles counts as too far in the past.
            long millisInPast = today.getTime() - lastPeriodField.getDate().getTime();
            if (millisInPast < -86400000L) {
                isFuture = true;
            } else {
                // This uses the cycleMillis in effect before the new length is parsed, so with a
                // stored 28-day cycle the limit is 84 days.
                if (millisInPast > cycleMillis * 3) {
                    isPast = true;
                }
            }
            // A non-numeric or empty field throws here, and the catch below shows the range error.
            cycleLength = Integer.valueOf(cycleLengthField.getString());
            boolean cycleRangeBad = false;
            if (cycleLength < 21 || cycleLength > 40) {
                cycleRangeBad = true;
            }
            // Set even for a rejected length; loadStoredData below restores it from the store when
            // two records exist.
            cycleMillis = cycleLength * 60 * 60 * 24000L;
            if (!isFuture && !isPast && !cycleRangeBad) {
                lastPeriod = lastPeriodField.getDate();
                long ovul = lastPeriod.getTime() - (14L * 1000 * 60 * 60 * 24);
                ovulationDate = new Date(ovul);
                // Computed before saving, from the new ovulation date.
                computeChance();
                if (saveCycle(lastPeriod, cycleLength)) {
                    showCalendar();
                } else {
                    showError("Fatal Error: Failed to store data", setCycleForm);
                }
            } else {
                String msg = "The cycle length is out of range. "
                        + "Acceptable range is 21 - 40.";
                // Later messages override earlier ones, so a too-old date wins over a bad length;
                // future and past can never both be set.
                if (isFuture) {
                    msg = "No future date allowed for last known period";
                }
                if (isPast) {
                    msg = "Date not accepted, it is too far in the past, "
                            + "reenter the last known period date";
                }
                // Puts the stored date and length back into the fields and state, discarding the
                // rejected input.
                loadStoredData();
                showError(msg, setCycleForm);
            }
        } catch (NumberFormatException nfe) {
            showError("The cycle length is out of range. Acceptable range is 21 - 40.", setCycleForm);
        } catch (Exception ex) {
        }
    }

    /**
     * The alert stays until the user dismisses it, and then backScreen is shown.
     */
    final void showError(String errorText, Form backScreen) {
        Alert a = new Alert("Error", errorText, null, AlertType.ERROR);
        a.setTimeout(Alert.FOREVER);
        display.setCurrent(a, backScreen);
    }

    /**
     * Steps of exactly 24 hours from a midnight can land at 23:00 or 01:00 local time. Moving such
     * a time by one hour returns it to a midnight, so 23:00 on the 4th becomes 00:00 on the 5th
     * and dayOfMonth reads the intended day. Any time in the 01:00 or 23:00 hour is shifted,
     * whatever its cause.
     */
    static long toMidnight(long dateLong) {
        Date date = new Date(dateLong);
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        // correct an hour shifted by a daylight saving switch
        if (hour == 1) {
            dateLong -= 60 * 60 * 1000;
        }
        if (hour == 23) {
            dateLong += 60 * 60 * 1000;
        }
        return dateLong;
    }

    /**
     * Steps searchDate by whole cycles toward indexDate and returns its day of month if it lands
     * in indexDate's month and year, else 0. Forward stops at the first step on or after
     * indexDate; reverse goes back past indexDate, then one cycle forward. For a 28-day cycle in a
     * non-leap year, index 1 March and search 20 January go forward to 17 February, then 17 March,
     * returning 17.
     */
    final int matchCycleDay(long indexDate, long searchDate, boolean reverseSearch) {
        // adjust the searchDate to particular day of the selected month within
        // the cycle time
        if (reverseSearch) { // start from after search date, track back
            for (; searchDate > indexDate; searchDate -= cycleMillis) {
            }
            searchDate += cycleMillis; // overrun apply correction
        } else { // start from before search date, come forward
            for (; searchDate < indexDate; searchDate += cycleMillis) {
            }
        }
        searchDate = toMidnight(searchDate);
        int indexMonth = monthOf(indexDate);
        int indexYear = yearOf(indexDate);
        int searchMonth = monthOf(searchDate);
        int searchYear = yearOf(searchDate);
        int searchDay = dayOfMonth(searchDate);
        if (indexMonth == searchMonth && indexYear == searchYear) {
            return searchDay;
        }
        return 0;
    }

    /**
     * Returns today's day of month when c shows today's month and year, otherwise 0.
     */
    final int todayInMonth(Calendar c) {
        Calendar todayCal = Calendar.getInstance();
        todayCal.setTime(today);
        if ((todayCal.get(Calendar.YEAR) == c.get(Calendar.YEAR)) && (todayCal.get(Calendar.MONTH) == c.get(Calendar.MONTH))) {
            return todayCal.get(Calendar.DATE);
        }
        return 0;
    }

    /**
     * These three helpers read the date in the default time zone; monthOf is 0-based.
     */
    static int dayOfMonth(long dateMillis) {
        Date d = new Date(dateMillis);
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        return cal.get(Calendar.DATE);
    }

    static int monthOf(long dateMillis) {
        Date d = new Date(dateMillis);
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        return cal.get(Calendar.MONTH);
    }

    static int yearOf(long dateMillis) {
        Date d = new Date(dateMillis);
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        return cal.get(Calendar.YEAR);
    }

    /**
     * Works on the current month, not the viewed one, and leaves the mark arrays describing it;
     * showCalendar rebuilds them before drawing. An ovulation day gives 3 and a fertile day gives
     * 2; otherwise computeFertility decides between 1 and 0.
     */
    final void computeChance() {

        try {
            Calendar monthCalendar = resetToMonthStart(null);

            computeMarks(monthCalendar);

            // The calendar is reused only to read today's day, after computeMarks has used its
            // month start.
            monthCalendar.setTime(today);

            int todayDayOfMonth = monthCalendar.get(Calendar.DAY_OF_MONTH);

            chanceLevel = 0;

            // The index is in range because the arrays have 32 slots and days run 1 to 31; if the
            // arrays were never filled, the swallowed exception keeps chanceLevel at 0.
            if (ovulationDays[todayDayOfMonth]) {
                chanceLevel = 3;
            } else if (fertileDays[todayDayOfMonth]) {
                chanceLevel = 2;
            } else {
                computeFertility();
                if (chanceLikely) {
                    chanceLevel = 1;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * notifyDestroyed tells the platform the MIDlet has finished; destroyApp is called directly
     * first because the platform does not call it after notifyDestroyed.
     */
    public final void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Empty, because the first screen is already chosen in the constructor.
     */
    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        display = null;
    }
}
