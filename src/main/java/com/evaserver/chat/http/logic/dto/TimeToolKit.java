/*
 * Date helpers for display: one formats a date shorter the closer it is to now, the other turns a
 * UTC time from the server into local text. Both build a new SimpleDateFormat on each call. That
 * keeps them usable from several threads, since SimpleDateFormat is not thread-safe.
 */
package com.evaserver.chat.http.logic.dto;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeToolKit
{
	public static Date getDateTime(long time)
	{
		return new Date(time);
	}

	/**
	 * Today gives "HH:mm", another day of this year "MM-dd", an earlier year "yyyy-MM-dd";
	 * alwaysWithTime appends the time to a date, withSeconds shows seconds.
	 */
	public static String getTimeStringAutoShort2(Date date, boolean alwaysWithTime, boolean withSeconds)
	{
		if(date == null)
			return "";
		// Both calendars use the default time zone, so "today" means the device's local day.
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		String timePattern = withSeconds ? "HH:mm:ss" : "HH:mm";
		String pattern;
		// The year is checked first, because DAY_OF_YEAR alone would match the same date a year
		// apart.
		if(now.get(Calendar.YEAR) != then.get(Calendar.YEAR))
			pattern = "yyyy-MM-dd";
		else if(now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR))
			pattern = "MM-dd";
		else
			return new SimpleDateFormat(timePattern).format(date);
		// For another day this year with alwaysWithTime set, the pattern is "MM-dd HH:mm", e.g.
		// 03-14 09:05.
		return new SimpleDateFormat(alwaysWithTime ? pattern + " " + timePattern : pattern).format(date);
	}

	/**
	 * time is UTC, as milliseconds or as "yyyy-MM-dd HH:mm:ss" text; the result is in the default
	 * time zone, or time itself when it can't be read.
	 */
	public static String convertTimstampToDefaultTimeZone(String time, String pattern)
	{
		if(time == null)
			return null;
		Date date;
		try
		{
			// Epoch milliseconds carry no zone, so numeric text needs no UTC parsing. "0" gives
			// the epoch start.
			date = new Date(Long.parseLong(time.trim()));
		}
		catch (NumberFormatException e)
		{
			SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Without this, the text would be read in the device's zone and never shifted.
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			try
			{
				date = utc.parse(time.trim());
			}
			catch (ParseException pe)
			{
				// Text that can't be read is returned unchanged rather than null.
				return time;
			}
		}
		// Formats in the default zone: 12:00 UTC becomes 20:00 on a device set to UTC+8.
		return new SimpleDateFormat(pattern).format(date);
	}
}
