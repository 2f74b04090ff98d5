package com.lanretia.ovulationcalendar;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class CalendarCanvas extends Canvas {
	Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	Font boldSmallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	int margin = 5;
	int titleShift = 30;
	int fontHeight;
	int anchor = Graphics.LEFT | Graphics.BOTTOM;
	LanreTia midlet;
	private Image buffer;
	private Graphics bfg;
	long timer;
	private int width;
	private int height;
	private int cellSize;
	private int shift;
	int offset;
	int dayNameWidth;

	public CalendarCanvas(LanreTia midlet) {
		try {
			this.midlet = midlet;
			width = getWidth();
			height = getHeight();
			if (width < 120) {
				margin = 1;
				bodyFont = smallFont;
				boldFont = boldSmallFont;
				titleShift = 20;
			}
			width = width - 2 * margin;
			height = height - 2 * margin;
	
			cellSize = width / 7;
			
			int extraSpace;
			// Nine rows are needed: title, day names, six weeks and the legend. If nine square
			// cells of width/7 would not fit the height, the cell size is taken from the height
			// instead; e.g. 230x180 gives 32 by width, but 288 > 180, so 20.
			if ((cellSize * 9) > height) {
				cellSize = height / 9;
	
				extraSpace = height - cellSize * 9;
				height = cellSize * 9;
				width = cellSize * 7;
			} else {
				extraSpace = width - cellSize * 7;
				width = cellSize * 7;
			}
			// Half the unused space goes into the margin so the grid is centred; paint draws the
			// buffer at this margin.
			margin = margin + extraSpace / 2;
	
			// One extra pixel keeps the closing right and bottom grid lines, drawn at x == width
			// and y == height, inside the image.
			buffer = Image.createImage(width + 1, height + 1);
			bfg = buffer.getGraphics();
			bfg.setFont(bodyFont);
			fontHeight = bfg.getFont().getHeight();
	
			// Fonts taller than 20 pixels fall back to the small faces to fit the cells;
			// fontHeight then holds the small font's height.
			if (fontHeight > 20) {
				bodyFont = smallFont;
				boldFont = boldSmallFont;
				bfg.setFont(bodyFont);
				fontHeight = bfg.getFont().getHeight();
			}
			dayNameWidth = bfg.getFont().charsWidth("We".toCharArray(), 0, "We".length());
	
			// Centres a two-letter day name in a cell, but never closer than 2 pixels to the left
			// edge.
			shift = Math.max((cellSize - dayNameWidth) / 2, 2);
			// Negative half of the spare cell height, so bottom-anchored text is raised to sit
			// centred in its cell; it is reset to 0 when the font is taller than a cell.
			offset = (cellSize - fontHeight) / -2;
	
			if (cellSize < dayNameWidth) {
				shift = 2;
			}
			if (cellSize < fontHeight) {
				offset = 0;
			}
		} catch (Exception e) {
			// layout errors are ignored
		}
	}

	/**
	 * Draws grid and legend of calendar. Used by canvas to redraw months
	 * 
	 * @param expand
	 *            should we use 9 lines in mont grid?
	 */
	private void drawGridAndLegend(boolean expand) {
		int cellsCount = 8;

		if (expand)
			cellsCount = 9;

		bfg.setColor(0xFFFFFF);
		bfg.fillRect(0, 0, width + 1, height + 1);
		bfg.setColor(0xe6e6e6);
		bfg.fillRect(0, 0, width, cellSize * 2);
		bfg.setColor(0x8c8c8c);

		int h = 0;
		int caret = 0;
		int v;
		for (v = 0; v < cellsCount; v++) {
			bfg.drawLine(0, h, width, h);
			h = h + cellSize;
		}
		// h has gone one step past the last line; step back so vertical lines end on the bottom
		// border.
		h = h - cellSize;
		bfg.drawLine(0, 0, 0, h);
		caret = caret + cellSize;

		for (v = 0; v < 6; v++) {
			// Inner vertical lines start one row down so the title row stays undivided.
			bfg.drawLine(caret, cellSize, caret, h);
			caret = caret + cellSize;
		}
		bfg.drawLine(caret, 0, caret, h);

		// draw legend
		caret = 0;
		// The legend sits below the grid, one text line plus 5 pixels under its bottom.
		h = h + (fontHeight + 5);
		bfg.setFont(bodyFont);
		bfg.setColor(0xffd3f4);
		bfg.drawString("period", caret, h, anchor);

		caret = bfg.getFont().charsWidth("period".toCharArray(), 0, "period".length());
		caret = caret + 5;
		bfg.setColor(0x6ff4a6);
		bfg.drawString("ovulation", caret, h, anchor);
	}

	/**
	 * Opens given month in canvas and marks days with different color. To be
	 * displayed, canvas should be added to current display
	 * 
	 * @param c
	 *            calendar positioned on the month to draw
	 * @param daysInMonth
	 *            number of days in that month
	 */
	final void drawMonth(Calendar c, int daysInMonth) {
		try {
			int day = 1; // Day of month index;
			int row = 1; // Top of the current cell row
			boolean expand = false;

			// A 31-day month starting Friday or Saturday (DAY_OF_WEEK 6 or 7), or a 30-day month
			// starting Saturday, spills into a sixth week row, so the grid needs a ninth
			// horizontal line.
			if (c.get(Calendar.DAY_OF_WEEK) > 5 && daysInMonth == 31)
				expand = true;

			if (c.get(Calendar.DAY_OF_WEEK) == 7 && daysInMonth == 30)
				expand = true;

			drawGridAndLegend(expand);

			int x = (width / 2) - titleShift + shift;
			int y = cellSize + offset;

			int caret = x;
			int h = y;

			String title = LanreTia.monthNames[c.get(Calendar.MONTH)] + " "
					+ c.get(Calendar.YEAR);

			bfg.setFont(boldFont);

			bfg.setColor(0x5050f4);

			bfg.drawString(title, x, y, anchor);

			caret = shift;

			bfg.drawString(" <<", caret, h, anchor);

			caret = bfg.getFont().charsWidth(">> ".toCharArray(), 0, ">> ".length());
			caret = width - shift - caret;

			bfg.drawString(">> ", caret, h, anchor);

			int i = 1;

			h = h + cellSize;

			caret = shift;

			bfg.setFont(bodyFont);

			bfg.setColor(0x8c8c8c);

			while (i < 8) {
				bfg.drawString(LanreTia.dayNames[i], caret, h, anchor);
				caret = caret + cellSize;
				i++;
			}

			caret = 0;
			row = 2 * cellSize;
			x = shift;
			h = h + cellSize;

			int todayDay = midlet.todayInMonth(c);
			int daySkip = 0;

			i = 1;

			while (i < 40) {
				// Cells before the weekday of the calendar's current date stay blank; daySkip
				// latches to 1 there and numbering starts, so c must already point at the first of
				// the month.
				if (i == c.get(Calendar.DAY_OF_WEEK)) {
					daySkip = 1;
				}
				if (daySkip > 0) {
					if (midlet.periodDays[day]) {
						// draw period days
						bfg.setColor(0xffd3f4);
						bfg.fillRect(caret + 1, row + 1, cellSize - 1,
								cellSize - 1);
						bfg.setColor(0x8c8c8c);
					} else if (midlet.fertileDays[day]) {
						// draw possible ovulation days
						bfg.setColor(0x9bffd3);
						bfg.fillRect(caret + 1, row + 1, cellSize - 1,
								cellSize - 1);
						bfg.setColor(0x8c8c8c);
					} else if (midlet.ovulationDays[day]) {
						// draw ovulation day
						bfg.setColor(0x6ff4a6);
						bfg.fillRect(caret + 1, row + 1, cellSize - 1,
								cellSize - 1);
						bfg.setColor(0x8c8c8c);
					}
					// frame today
					if (day == todayDay) {
						// a one-pixel frame, 1 pixel inside the day's cell
						bfg.setColor(0x5050f4);
						bfg.drawRect(caret + 1, row + 1, cellSize - 2,
								cellSize - 2);
						// a second frame inside the first makes it 2 pixels wide
						bfg.drawRect(caret + 2, row + 2, cellSize - 4,
								cellSize - 4);
						bfg.setColor(0x8c8c8c);
					}

					// One-digit numbers are moved 4 pixels right to line up with two-digit ones.
					int digitShift = 0;
					if (day < 10) {
						digitShift = 4;
					}
					bfg.drawString(day + "", x + digitShift, h, anchor);
					day++;
				}
				x = x + cellSize;
				caret = caret + cellSize;
				// After every seventh cell, wrap to the start of the next week row.
				if (i % 7 == 0) {
					x = shift;
					caret = 0;
					row = row + cellSize;
					h = h + cellSize;
				}
				if (day > daysInMonth)
					break;
				i++;
			}
			repaint();
		} catch (Exception exception) {
			// drawing errors are ignored
		}
	}

	/**
	 * Paints buffer on canvas
	 */
	public final void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(buffer, margin, margin, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Captures events for commands on system time to avoid fast browsing
	 */
	protected final void keyPressed(int keyCode) {
		// Key presses within 300 ms of the last accepted one are dropped.
		if (System.currentTimeMillis() - 300 < timer) {
			return;
		}
		keyCode = getGameAction(keyCode);
		if (keyCode == Canvas.LEFT) {
			midlet.shiftMonth(-1);
		} else if (keyCode == Canvas.RIGHT) {
			midlet.shiftMonth(1);
		}
		timer = System.currentTimeMillis();
	}

}
