/*
 * Formats dates, or the current time from nowDate, into strings using SimpleDateFormat patterns,
 * and turns such strings into ints. Every extractX and parseX method is a fixed-pattern call to
 * formatDateTime or parseDateTime, and parseDateTime formats before it parses. Two helpers render
 * elapsed durations as clock text. No state is kept: each call builds its own formatter, so no
 * SimpleDateFormat instance is shared between threads.
 */
package com.evvato.itg.modulexmlgenerator.itgCommon.lang.time;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFunctions {

	public static String currentFormattedTime() {
		final String fdt = "HH:mm:ss";
		String sRet = "";

		final SimpleDateFormat sdf = new SimpleDateFormat(fdt);
		sdf.setLenient(false);
		sRet = sdf.format(nowDate());

		return sRet;
	}

	public static String currentFormattedTimeAndMSecs() {

		// "S" is not padded, so 7 milliseconds past the second ends the text in ":7" and 250 ends
		// it in ":250".
		final String fdt = "HH:mm:ss:S";
		String sRet = "";

		final SimpleDateFormat sdf = new SimpleDateFormat(fdt);
		sdf.setLenient(false);
		sRet = sdf.format(nowDate());

		return sRet;
	}

	public static String extractDate(final Date date) {
		return formatDateTime(date, "yyyyMMdd");
	}

	public static String extractDateDay(final Date date) {
		return formatDateTime(date, "dd");
	}

	public static String extractDateDayofWeek(final Date date) {
		return formatDateTime(date, "F");
	}

	public static String extractDateMonth(final Date date) {
		return formatDateTime(date, "MM");
	}

	public static String extractDateYear() {
		return extractDateYear(nowDate());
	}

	public static String extractDateYear(final Date date) {
		return formatDateTime(date, "yyyy");
	}

	public static String extractDateYearMonth() {
		return extractDateYearMonth(nowDate());
	}

	public static String extractDateYearMonth(final Date date) {
		return formatDateTime(date, "yyyyMM");
	}

	public static String extractHour(final Date date) {
		return formatDateTime(date, "HH");
	}

	public static String extractMillisecond(final Date date) {
		return formatDateTime(date, "SS");
	}

	public static String extractMinute(final Date date) {
		return formatDateTime(date, "mm");
	}

	public static String extractSecond(final Date date) {
		return formatDateTime(date, "ss");
	}

	/**
	 * A null date gives the empty string rather than an exception. An invalid pattern makes the
	 * SimpleDateFormat constructor throw IllegalArgumentException.
	 */
	public static String formatDateTime(final Date date, final String pattern) {
		String sRet = "";
		if (date != null) {
			final SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			sdf.setLenient(false);
			sRet = sdf.format(date);
		}
		return sRet;
	}

	public static String formatDateTime(final String pattern) {
		String sRet = "";
		final Date date = nowDate();
		if (date != null) {
			final SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			sdf.setLenient(false);
			sRet = sdf.format(date);
		}
		return sRet;
	}

	public static String millisecondsToString(final long time) {

		// Each field is taken by division and then modulo, so hours wrap at 24. For example,
		// 3723004 ms gives 1 h, 2 min, 3 s and 4 ms, and 25 hours gives an hours field of 1.
		final int milliseconds = (int) (time % 1000);
		final int seconds = (int) ((time / 1000) % 60);
		final int minutes = (int) ((time / (1000 * 60)) % 60);
		final int hours = (int) ((time / (1000 * 60 * 60)) % 24);

		// "00" pads to at least two digits but never truncates, so the example above prints
		// "01:02:03.04" while 123 ms prints ".123".
		final NumberFormat formatter = new DecimalFormat("00");
		final String millisecondsStr = formatter.format(milliseconds);
		final String secondsStr = formatter.format(seconds);
		final String minutesStr = formatter.format(minutes);
		final String hoursStr = formatter.format(hours);

		return hoursStr + ":" + minutesStr + ":" + secondsStr + "."
				+ millisecondsStr;
	}

	public static Date nowDate() {
		return new Date();
	}

	public static int parseDate(final Date date) {
		return parseDateTime(date, "yyyyMMdd");
	}

	public static int parseDateDay(final Date date) {
		return parseDateTime(date, "dd");
	}

	public static int parseDateDayofWeek(final Date date) {
		return parseDateTime(date, "F");
	}

	public static int parseDateMonth(final Date date) {
		return parseDateTime(date, "MM");
	}

	/**
	 * Formats with the pattern, then parses the text as a decimal int. A null date or non-integer
	 * text gives 0, so a 0 result cannot be told apart from a real zero. For example, "MM" yields
	 * "03", which parses to 3.
	 */
	public static int parseDateTime(final Date date, final String pattern) {
		int iRet = 0;
		if (date != null) {
			final String sTmp = formatDateTime(date, pattern);
			try {
				iRet = Integer.parseInt(sTmp);
			} catch (final NumberFormatException e) {
				// ignore
			}
		}
		return iRet;
	}

	public static int parseDateYear(final Date date) {
		return parseDateTime(date, "yyyy");
	}

	public static int parseDateYearMonth(final Date date) {
		return parseDateTime(date, "yyyyMM");
	}

	public static int parseHour(final Date date) {
		return parseDateTime(date, "HH");
	}

	public static int parseMillisecond(final Date date) {
		return parseDateTime(date, "SS");
	}

	public static int parseMinute(final Date date) {
		return parseDateTime(date, "mm");
	}

	public static int parseSecond(final Date date) {
		return parseDateTime(date, "ss");
	}

	public static String secondsToString(final long time) {

		// Same breakdown as millisecondsToString but in whole seconds: 3725 gives "01:02:05", and
		// hours wrap at 24.
		final int seconds = (int) (time % 60);
		final int minutes = (int) ((time / 60) % 60);
		final int hours = (int) ((time / (60 * 60)) % 24);

		final NumberFormat formatter = new DecimalFormat("00");
		final String secondsStr = formatter.format(seconds);
		final String minutesStr = formatter.format(minutes);
		final String hoursStr = formatter.format(hours);

		return hoursStr + ":" + minutesStr + ":" + secondsStr;
	}
}
