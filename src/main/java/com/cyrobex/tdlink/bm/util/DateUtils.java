/*
 * Static helpers for millisecond arithmetic, day boundaries in the default time zone, and date
 * strings shaped by the device. Day-boundary methods all run through setBeginTime and setEndTime,
 * which clamp a Calendar to 00:00:00.000 or 23:59:59.999. The display methods get the device date
 * pattern from getSystemDateFormat. They then format into a StringBuffer with FieldPosition
 * markers to find where the year, month and day sit, and cut out or reorder those parts. Nothing
 * is shared between calls: each one builds its own Calendar or formatter.
 */
package com.cyrobex.tdlink.bm.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils
{
	/**
	 * Offset of midnight within a day. isAcrossOneDay uses it as the lower bound for an end
	 * offset.
	 */
	public static final long DAY_BEGIN_IN_MILLIS = 0;
	public static final long SECOND_IN_MILLIS = 1000;
	public static final long MINUTE_IN_MILLIS = SECOND_IN_MILLIS * 60;
	public static final long HOUR_IN_MILLIS = MINUTE_IN_MILLIS * 60;
	public static final long DAY_IN_MILLIS = HOUR_IN_MILLIS * 24;
	
	public static long calculateDifferenceInMinutes(long beginMillis, long endMillis)
	{
		// Division truncates toward zero before the absolute value is taken. So 90 seconds apart
		// gives 1 whichever argument comes first.
		return Math.abs((endMillis - beginMillis)/MINUTE_IN_MILLIS);
	}

	/**
	 * @return true 是不同分鐘, false 是相同分鐘
	 */
	public static boolean isDiffMin(Calendar cal1, Calendar cal2)
	{
		// Compares only the hour and minute of the day. The same clock minute on two different
		// dates counts as equal and returns false.
		int minutes1=cal1.get(Calendar.HOUR_OF_DAY)*60+cal1.get(Calendar.MINUTE);
		int minutes2=cal2.get(Calendar.HOUR_OF_DAY)*60+cal2.get(Calendar.MINUTE);
		
		if(minutes1 != minutes2)
			return true;
		else
			return false;	
	}
	
	public static long calculateDifferenceInMinutes2(long beginMillis, long endMillis)
	{
		// Signed form: the result is negative when end comes before begin. For example, -90
		// seconds gives -1.
		return ((endMillis - beginMillis)/MINUTE_IN_MILLIS);
	}
	
	public static long calculateDifferenceInSeconds(long beginMillis, long endMillis)
	{
		return Math.abs((endMillis - beginMillis)/SECOND_IN_MILLIS);
	}
	
	public static long calculateDifferenceHours(Date beginDateTime, Date endDateTime)
	{
		long differHour = 0;
        long beginTime = beginDateTime.getTime();
        long endTime = endDateTime.getTime();
         
        // Signed and truncated, so 5 h 59 min gives 5.
        differHour = (endTime - beginTime) / HOUR_IN_MILLIS;
         
        return differHour;
	}
	
	public static long calculateDifferenceDays(Date beginDateTime, Date endDateTime)
	{
		long differDays = 0;
        long beginTime = beginDateTime.getTime();
        long endTime = endDateTime.getTime();
         
        // Counts both ends as whole days. The same instant gives 1 and exactly 24 h apart gives 2.
        // A partial day is truncated before the +1.
        differDays = (endTime - beginTime) / DAY_IN_MILLIS + 1;
         
        return differDays;
	}

	public static int calculateDifferenceWeeks(Date beginDateTime, Date endDateTime)
	{
		// Any span of 7 counted days or fewer is one week, and so are zero or negative counts.
		int differWeeks = 1;
		int differDays = (int)calculateDifferenceDays(beginDateTime, endDateTime);
		
		// Above 7 days the count rounds up: 8 gives 2, 14 gives 2 and 15 gives 3.
		if(differDays > 7)
			differWeeks = (differDays%7)==0 ? (differDays/7) : (1 + (differDays/7));
		
        return differWeeks;
	}
	
	public static Date convertStringToDate(String strDate, String pattern)
	{
		try
		{
			// Locale.US makes month and weekday names parse as English whatever the device locale
			// is. A ParseException becomes an unchecked RuntimeException.
			SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
			return formatter.parse(strDate);
		}
		catch (ParseException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	public static Date getCurrentDateToDateObj()
	{
		Calendar calendar = Calendar.getInstance();
		
		setBeginTime(calendar);
		
		return calendar.getTime();
	}
	
	public static Date getCurrentDateToDateObj(Calendar calendar)
	{
		// Changes the caller's Calendar in place. The caller sees its time reset to midnight.
		setBeginTime(calendar);
		
		return calendar.getTime();
	}	
	
	public static long getCurrentDateToLongObj()
	{
		Calendar now = Calendar.getInstance();
		
		setBeginTime(now);
		
		return now.getTimeInMillis();
	}

	public static String getCurrentDateToStringObj()
	{
		Calendar now = Calendar.getInstance();

		setBeginTime(now);
		
		// Today's midnight in milliseconds, written as decimal text.
		return String.valueOf(now.getTimeInMillis());
	}
	
	public static String getCurrentMillisecond()
	{
		return System.currentTimeMillis() + "";
	}

	public static String getDateString(Context context, Locale locale, Date date, boolean including_day, boolean including_minute)
	{
		// including_day appends the device time pattern after a space. including_minute only
		// matters with it, and adds seconds after the minutes.
		SimpleDateFormat dateFormat = getSystemDateFormat(context, locale, date, including_day, including_minute);
		
        return dateFormat.format(date);
	}
	
	public static String getUploadDateString(Calendar date)
	{
		// The pattern is fixed and uses the default locale. HH prints 24-hour time whatever the
		// device setting is.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		
		return formatter.format(date.getTime());
	}		
	
	public static String getDateToMillisecondString(long millisecond)
	{
		return String.valueOf(millisecond);
	}
	
	public static Date getDayBeginToDateObj(Date date)
	{
		Calendar calendar = Calendar.getInstance();
		
		calendar.setTime(date);
		
		setBeginTime(calendar);
		
		return calendar.getTime();
	}

	public static Date getDayBeginToDateObj(long dateMillis)
	{
		Calendar calendar = Calendar.getInstance();
		
		calendar.setTimeInMillis(dateMillis);
		
		setBeginTime(calendar);
		
		return calendar.getTime();
	}

	public static long getDayBeginToLongObj(Date date)
	{
		Calendar calendar = Calendar.getInstance();
		
		calendar.setTime(date);
		
		setBeginTime(calendar);
		
		return calendar.getTimeInMillis();
	}
	
	public static String getDayBeginToStringObj(Date date)
	{
		Calendar calendar = Calendar.getInstance();
		
		calendar.setTime(date);
		
		setBeginTime(calendar);
		
		return String.valueOf(calendar.getTimeInMillis());
	}
	
	public static String getDayToStringObj(Date date)
	{
		Calendar calendar = Calendar.getInstance();
		
		calendar.setTime(date);
		
		// Unlike getDayBeginToStringObj, this does not truncate; it returns the exact milliseconds
		// of date.
		return String.valueOf(calendar.getTimeInMillis());
	}
	
	public static Date getDayEndToDateObj(Date date)
	{
		Calendar calendar = Calendar.getInstance();
		
		calendar.setTime(date);
		
		setEndTime(calendar);
		
		return calendar.getTime();
	}

	public static Date getDayEndToDateObj(long dateMillis)
	{
		Calendar calendar = Calendar.getInstance();
		
		calendar.setTimeInMillis(dateMillis);
		
		setEndTime(calendar);
		
		return calendar.getTime();
	}

	public static long getDayEndToLongObj(Date date)
	{
		Calendar calendar = Calendar.getInstance();
		
		calendar.setTime(date);
		
		setEndTime(calendar);
		
		return calendar.getTimeInMillis();
	}
	
	public static String getDayEndToStringObj(Date date)
	{
		Calendar calendar = Calendar.getInstance();
		
		calendar.setTime(date);
		
		setEndTime(calendar);
		
		return String.valueOf(calendar.getTimeInMillis());
	}
	
	public static String getMonthDateString(Context context, Date date)
	{		
		SimpleDateFormat dateFormat = (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(context);
		StringBuffer stringBuffer = new StringBuffer();
		
		FieldPosition month_fp = new FieldPosition(DateFormat.MONTH_FIELD);
		FieldPosition day_fp = new FieldPosition(DateFormat.DATE_FIELD);

		// Formats twice, once per FieldPosition, only to find where the month and day fields start
		// in the device's short date. The formatted text is not used.
		dateFormat.format(date, stringBuffer, month_fp);
		stringBuffer.delete(0, stringBuffer.length());
		
		dateFormat.format(date, stringBuffer, day_fp);
                
		// If the day comes before the month in the device pattern, the output is day/month;
		// otherwise it is month/day. The year is left out either way.
		if (month_fp.getBeginIndex() > day_fp.getBeginIndex())
		{
			//日/月
			dateFormat.applyPattern("dd/MM");		
		}
		else
		{
			//月/日
			dateFormat.applyPattern("MM/dd");
		}
		
        return dateFormat.format(date);
	}
	
	public static String getTimeString(Context context, Date time)
	{
		SimpleDateFormat defaultTimeFormat = getSystemTimeFormat(context);
	    
        // getTimeFormat follows the user's 12/24-hour setting.
        return defaultTimeFormat.format(time);
	}

	public static String getYearString(Context context, Locale locale, Date date)
	{
		SimpleDateFormat dateFormat = getSystemDateFormat(context, locale, date, false, false);
		StringBuffer stringBuffer = new StringBuffer();
		FieldPosition year_fp = new FieldPosition(DateFormat.YEAR_FIELD);
		
		dateFormat.format(date, stringBuffer, year_fp);
		
		// Returns only the year digits as the device pattern writes them. For example, yyyy gives
		// four digits and yy gives two.
		return (stringBuffer.substring(year_fp.getBeginIndex(), year_fp.getEndIndex()));
	}
	
	public static String getYearMonthString(Context context, Locale locale, Date date)
	{
		SimpleDateFormat dateFormat = getSystemDateFormat(context, locale, date, false, false);
		StringBuffer stringBuffer = new StringBuffer();
		FieldPosition year_fp = new FieldPosition(DateFormat.YEAR_FIELD);
		FieldPosition month_fp = new FieldPosition(DateFormat.MONTH_FIELD);
		
		dateFormat.format(date, stringBuffer, year_fp);
		stringBuffer.delete(0, stringBuffer.length());
		
		dateFormat.format(date, stringBuffer, month_fp);
        
		// The default assumes the year comes before the month, as in yyyy/MM/dd. The cut then runs
		// from the start of the year to the end of the month and includes the separator between
		// them.
		int startIndex = year_fp.getBeginIndex();
		int endIndex = month_fp.getEndIndex();
		
		//日期格式為 月/年
		if (year_fp.getBeginIndex() > month_fp.getBeginIndex())
		{
			startIndex = month_fp.getBeginIndex();
			endIndex = year_fp.getEndIndex();
		}
		
		// Include the following character unless it is a "/" separator
		if(endIndex+1 <= stringBuffer.length())
		{
			// Takes one more character after the last field, such as the suffix that the Chinese
			// branch of getSystemDateFormat adds after a field, unless that character is '/'.
			if(!stringBuffer.substring(endIndex, endIndex+1).toString().equals("/"))
				endIndex++;
		}
				
		return stringBuffer.substring(startIndex, endIndex);
	}
	
	public static String getMonthString(Context context, Locale locale, Date date)
	{		
		SimpleDateFormat dateFormat = getSystemDateFormat(context, locale, date, false, false);
		StringBuffer stringBuffer = new StringBuffer();
		FieldPosition month_fp = new FieldPosition(DateFormat.MONTH_FIELD);
		FieldPosition day_fp = new FieldPosition(DateFormat.DATE_FIELD);
		
		dateFormat.format(date, stringBuffer, month_fp);
		stringBuffer.delete(0, stringBuffer.length());
		
		dateFormat.format(date, stringBuffer, day_fp);
        
		// Same method as getYearMonthString, but applied to the month and day, so the year is
		// dropped.
		int startIndex = month_fp.getBeginIndex();
		int endIndex = day_fp.getEndIndex();
		
		//日期格式為 日/月
		if (month_fp.getBeginIndex() > day_fp.getBeginIndex())
		{
			startIndex = day_fp.getBeginIndex();
			endIndex = month_fp.getEndIndex();
		}
		
		// Include the following character unless it is a "/" separator
		if(endIndex+1 <= stringBuffer.length())
		{
			if(!stringBuffer.substring(endIndex, endIndex+1).toString().equals("/"))
				endIndex++;
		}		
                
        return (stringBuffer.substring(startIndex, endIndex));
	}
	
	public static boolean is24HourFormat(Context context)
	{
		return android.text.format.DateFormat.is24HourFormat(context);
	}

	private static SimpleDateFormat getSystemDateFormat(Context context, Locale locale, Date date, boolean including_day, boolean including_minute)
	{
		SimpleDateFormat dateFormat;
		// The user's explicit date pattern, if one is set. An empty or null value falls back to
		// the locale's short date format, whose pattern text is read back so the string edits
		// below have something to work on.
		String pattern = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
		if (TextUtils.isEmpty(pattern))
		{
			dateFormat = (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(context);
			pattern = dateFormat.toLocalizedPattern();
		}
		else
		{
			dateFormat = new SimpleDateFormat(pattern, locale);
		}
		
		//Samsung & Sony
		String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
		// Lowercased with Locale.US so the match does not depend on the device locale. On these
		// devices '-' separators become '/'.
		if (manufacturer.contains("samsung") || manufacturer.contains("sony"))
		{
			dateFormat.applyLocalizedPattern(pattern.replace("-", "/"));
		}
		// Drop the weekday from the pattern
		if (pattern.contains(", EE"))
		{
			dateFormat.applyLocalizedPattern(pattern.replace(", EE", ""));					
		}
		
		if (pattern.contains("EE, "))
		{
			dateFormat.applyLocalizedPattern(pattern.replace("EE, ", ""));					
		}
			
        //中文修改
		if (pattern.contains("MMM"))
		{
			// Only for Chinese-language locales whose pattern has a text month (MMM). It formats
			// the date in the FULL style for that locale and takes the single character just after
			// the year, month and day fields. It then puts those characters after yyyy, after MMM
			// (shortened to M) and after d in the current pattern.
			if(locale.getLanguage().equals(Locale.CHINESE.getLanguage()))
			{
				SimpleDateFormat sdf_tw = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.FULL, locale);
				StringBuffer stringBuffer_tw = new StringBuffer();
				FieldPosition year_fp_tw = new FieldPosition(DateFormat.YEAR_FIELD);
				FieldPosition month_fp_tw = new FieldPosition(DateFormat.MONTH_FIELD);
				FieldPosition day_fp_tw = new FieldPosition(DateFormat.DATE_FIELD);

				sdf_tw.format(date, stringBuffer_tw, year_fp_tw);
				stringBuffer_tw.delete(0, stringBuffer_tw.length());		
				sdf_tw.format(date, stringBuffer_tw, month_fp_tw);
				stringBuffer_tw.delete(0, stringBuffer_tw.length());		
				sdf_tw.format(date, stringBuffer_tw, day_fp_tw);
        
				String year = stringBuffer_tw.substring(year_fp_tw.getEndIndex(), year_fp_tw.getEndIndex()+1);
				String month = stringBuffer_tw.substring(month_fp_tw.getEndIndex(), month_fp_tw.getEndIndex()+1);
				String day = stringBuffer_tw.substring(day_fp_tw.getEndIndex(), day_fp_tw.getEndIndex()+1);
			
				pattern = dateFormat.toLocalizedPattern().replace("yyyy", "yyyy"+year).replace("MMM", "M"+month).replace("d", "d"+day);
				dateFormat.applyLocalizedPattern(pattern);
			}
		}
					
		if (including_day)
		{
			SimpleDateFormat defaultTimeFormat = getSystemTimeFormat(context);
			
			if (including_minute)
			{
				// Inserts seconds after the minutes. For example, h:mm a becomes h:mm:ss a.
				defaultTimeFormat.applyLocalizedPattern(defaultTimeFormat.toLocalizedPattern().replace("mm", "mm:ss"));
			}
			
			dateFormat.applyLocalizedPattern(dateFormat.toLocalizedPattern() + " " + defaultTimeFormat.toLocalizedPattern());	
		}
		
		return dateFormat;
	}
	
	private static SimpleDateFormat getSystemTimeFormat(Context context)
	{
		return (SimpleDateFormat) android.text.format.DateFormat.getTimeFormat(context);
	}
	
	private static void setBeginTime(Calendar calendar)
	{
		// HOUR_OF_DAY is used so that AM/PM plays no part. The Calendar is changed in place.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}
	
	private static void setEndTime(Calendar calendar)
	{
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
	}
	
	public static long calculateTimeInMillis(int hour, int minute)
	{
        // Offset from midnight. For example, 1:30 gives 90 * 60,000 = 5,400,000 ms. hour*60+minute
        // is computed as an int before it is multiplied by the long constant.
        return (hour * 60 + minute) * MINUTE_IN_MILLIS;
    }
	
	public static boolean isAcrossOneDay(long day_start, long day_end)
	{		
		// True only when the start offset is later than the end, both fall inside one day, and the
		// end is after midnight. For example, start 79,200,000 (22:00) and end 21,600,000 (06:00)
		// gives true. An end of exactly 0 gives false.
		return ((day_start>day_end) &&
					(day_start<DAY_IN_MILLIS) && (day_end>DAY_BEGIN_IN_MILLIS) &&
						(day_end<DAY_IN_MILLIS)) ? true : false;		
	}
}
