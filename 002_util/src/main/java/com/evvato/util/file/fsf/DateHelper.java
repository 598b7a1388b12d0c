/*
 * Shifts entry timestamps by one hour where the daylight-saving state of the default time zone
 * differs, and reads manifest time fields back into a Date. Every check uses the zone captured
 * once when the class loads. adjustForManifestDST is applied by ManifestEntry and adjustForDumpDST
 * by FSFFile.dump. decode parses the high and low fields that Manifest.toString writes.
 */
package com.evvato.util.file.fsf;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateHelper
{
	private static TimeZone tz = TimeZone.getDefault();
	private static Logger logger = LoggerFactory.getLogger(DateHelper.class);

	public static boolean inDaylightTime()
	{
		return tz.inDaylightTime(new Date());
	}

	/**
	 * Adds one hour only when the time is outside DST in its own year but the same moment moved
	 * into the current year is inside DST; in every other case the time comes back unchanged.
	 */
	public static long adjustForDumpDST(long time)
	{
		boolean givenYearDST = false;
		boolean currentYearDST = false;

		GregorianCalendar now = new GregorianCalendar();
		int currentYear = now.get(Calendar.YEAR);

		GregorianCalendar timeToAdjust = new GregorianCalendar();
		timeToAdjust.setTimeInMillis(time);
		if (tz.inDaylightTime(timeToAdjust.getTime()))
			givenYearDST = true;

		int givenYear = timeToAdjust.get(Calendar.YEAR);
		// The year is swapped in only to test the current year's DST rule, and it is restored
		// before any hour is added.
		timeToAdjust.set(Calendar.YEAR, currentYear);
		if (tz.inDaylightTime(timeToAdjust.getTime()))
			currentYearDST = true;
		timeToAdjust.set(Calendar.YEAR, givenYear);

		if (currentYearDST && !givenYearDST)
			timeToAdjust.add(Calendar.HOUR, 1);

		return timeToAdjust.getTime().getTime();
	}

	public static long adjustForManifestDST(long time)
	{
		GregorianCalendar now = new GregorianCalendar();
		int currentYear = now.get(Calendar.YEAR);

		GregorianCalendar timeToAdjust = new GregorianCalendar();
		timeToAdjust.setTimeInMillis(time);
		int actualYear = timeToAdjust.get(Calendar.YEAR);
		timeToAdjust.set(Calendar.YEAR, currentYear);

		// The comparison is against whether DST holds right now, not against the DST state of the
		// time's own year.
		if (tz.inDaylightTime(now.getTime()))
		{
			// we're in DST now, let's check to see if the time we're
			// adjusting is NOT in DST

			if (!tz.inDaylightTime(timeToAdjust.getTime()))
				timeToAdjust.add(Calendar.HOUR, -1);
		}
		else
		{
			// we're NOT in DST now, let's check to see if the time we're
			// adjusting IS in DST

			if (tz.inDaylightTime(timeToAdjust.getTime()))
				timeToAdjust.add(Calendar.HOUR, 1);
		}

		// Restoring the original year puts the shifted time back in its own year.
		timeToAdjust.set(Calendar.YEAR, actualYear);

		return timeToAdjust.getTime().getTime();
	}

	public static Date decode(String manifestLine)
	{
		Date result = null;

		logger.debug("given: {}", manifestLine);

		// Expects at least three '|'-separated fields in the form size|high|low|name, as
		// Manifest.toString writes them; a shorter line throws ArrayIndexOutOfBoundsException, and
		// a non-numeric field throws NumberFormatException.
		String[] times = manifestLine.split("\\|");
		long hi = Long.valueOf(times[1]);
		long lo = Long.valueOf(times[2]);

		// FILETIME counts 100ns intervals since 1601-01-01; shift to the Java epoch
		long filetime = (hi << 32) | lo;
		// Dividing by 10000 turns 100ns ticks into milliseconds, truncating any remainder.
		long javaMillis = (filetime - 116444736000000000L) / 10000;
		logger.debug("FILETIME = {}", filetime);
		logger.debug("Java millisec = {}", javaMillis);

		result = new Date(javaMillis);
		logger.debug("Java Date = {}", result);

		return result;
	}
}
