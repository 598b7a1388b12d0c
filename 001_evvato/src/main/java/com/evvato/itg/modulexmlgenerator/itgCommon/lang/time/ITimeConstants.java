/*
 * Durations in milliseconds: each value is its label times 1000 for seconds or times 60000 for
 * minutes, so TIME_SECONDS_60 is one minute (60000) and TIME_MINUTES_5 is 300000.
 */
package com.evvato.itg.modulexmlgenerator.itgCommon.lang.time;

public interface ITimeConstants {
	public final static long TIME_MILLS_100 = 100;

	public final static long TIME_MILLS_500 = 500;
	public final static long TIME_SECONDS_1 = 1000;
	public final static long TIME_SECONDS_10 = 10000;
	public final static long TIME_SECONDS_15 = 15000;
	public final static long TIME_SECONDS_30 = 30000;

	public final static long TIME_SECONDS_5 = 5000;
	public final static long TIME_SECONDS_60 = 60000;
	public final static long TIME_MINUTES_5 = 300000;
	public final static long TIME_MINUTES_10 = 600000;
	public final static long TIME_MINUTES_15 = 900000;
}
