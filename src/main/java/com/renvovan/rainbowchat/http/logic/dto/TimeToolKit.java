/*
 * Formats durations and timestamps into display strings in the JVM's default time zone and locale.
 * Millisecond values, possibly given as strings, become Date objects via getDateTime.
 * getTimeString then turns a Date and a SimpleDateFormat pattern into text, returning "" on any
 * failure. The two getTimeStringAutoShort methods compare a date with the current moment to pick a
 * relative label or a pattern. The second can also append hour and minute, built by
 * getTimeHH24Human and, in a Chinese locale, prefixed with a period-of-day word from
 * getTimeSegmentStr.
 */
package com.renvovan.rainbowchat.http.logic.dto;

import com.eva.epc.common.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeToolKit
{
	/**
	 * 返回格式化过的：分钟:秒 的时间。
	 * 
	 * @param durationWithSecond
	 *            秒：300秒返回 5:00
	 * @return
	 */
	public static String getMMSSFromSS(int durationWithSecond)
	{
		// Negative input returns the fixed "00:00"; otherwise minutes are neither zero-padded nor
		// split into hours, so 65 gives "1:05" and 3725 gives "62:05".
		if (durationWithSecond < 0)
			return "00:00";
		String str_minute = String.format("%d", durationWithSecond / 60);
		// %02d pads seconds to two digits: 300 % 60 = 0 gives "00", making "5:00".
		String str_second = String.format("%02d", durationWithSecond % 60);
		String format_time = str_minute + ":" + str_second;
		return format_time;
	}

	/**
	 * 转换带时区的时间戳（统一时区即可），成默认（当前）时区的时间字符串
	 * 
	 * @param longTimeStamp_WithGMTZone
	 * @param dateFormatter
	 * @return
	 */
	public static String convertTimstampToDefaultTimeZone(String longTimeStamp_WithGMTZone, String dateFormatter)
	{
		String dateTimeStrForDefaultZone = "";
		// A null timestamp returns "" without parsing; otherwise the string is read as epoch
		// milliseconds and formatted in the default zone.
		if (longTimeStamp_WithGMTZone != null)
		{
			dateTimeStrForDefaultZone = getTimeString(getDateTime(longTimeStamp_WithGMTZone), dateFormatter);
		}
		return dateTimeStrForDefaultZone;
	}

	/**
	 * 依据指定的日期对象，返回日期格式器格式化后的时间.
	 * 
	 * @param srcDate
	 *            日期对象
	 * @param dateformatter
	 *            日期显示格式，比如：yyyy-MM-dd HH:mm:ss 返回 2012-12-07 11:11:11
	 * @return 日期字符串，出错时返回空字符串
	 */
	public static String getTimeString(Date srcDate, String dateformatter)
	{
		try
		{
			// A new formatter is made on each call; an invalid pattern or a null date throws
			// inside the try and ends up as "".
			SimpleDateFormat sdf = new SimpleDateFormat(dateformatter);
			// Output follows the JVM default zone, so the same instant shows different wall-clock
			// text on hosts set to different zones.
			sdf.setTimeZone(TimeZone.getDefault());

			return sdf.format(srcDate);
		} catch (Exception e)
		{
		}

		return "";
	}

	/**
	 * 根据指定的时间戳字符串，返回时间对象
	 * 
	 * @param timeStr
	 *            时间戳字符串
	 * @return 日期对象
	 */
	public static Date getDateTime(String timeStr)
	{
		// The string is turned into a long by CommonUtils.getLongValue and treated as epoch
		// milliseconds.
		return getDateTime(CommonUtils.getLongValue(timeStr));
	}

	/**
	 * 根据指定的时间戳，返回时间对象
	 * 
	 * @param timestamp
	 *            时间戳
	 * @return 日期对象
	 */
	public static Date getDateTime(long timestamp)
	{
		return new Date(timestamp);
	}

	/**
	 * 自动根据现在时间来适配出合适的时间显示。
	 * 
	 * @param srcDate
	 *            源时间
	 * @return 如：刚刚 或 17:23 或 6/30 或 昨天 或 前天 或 19/6/30 17:23
	 */
	public static String getTimeStringAutoShort(Date srcDate)
	{
		String ret = "";

		try
		{
			GregorianCalendar gcCurrent = new GregorianCalendar();
			gcCurrent.setTime(new Date());
			int currentYear = gcCurrent.get(Calendar.YEAR);
			// MONTH is 0-based here, but both sides read it the same way, so the equality checks
			// hold.
			int currentMonth = gcCurrent.get(Calendar.MONTH);
			int currentDay = gcCurrent.get(Calendar.DAY_OF_MONTH);

			GregorianCalendar gcSrc = new GregorianCalendar();
			gcSrc.setTime(srcDate);
			int srcYear = gcSrc.get(Calendar.YEAR);
			int srcMonth = gcSrc.get(Calendar.MONTH);
			int srcDay = gcSrc.get(Calendar.DAY_OF_MONTH);

			// 规则1：如果是今年
			if (currentYear == srcYear)
			{
				long currentTimestamp = gcCurrent.getTimeInMillis();
				long srcTimestamp = gcSrc.getTimeInMillis();
				// Example: now 17:23:30 and source 17:23:00 give delta 30000 < 60000, shown as
				// "刚刚"; a source at 17:20 gives 210000 and shows "17:20". A source later today
				// gives a negative delta and also shows "刚刚".
				long delta = currentTimestamp - srcTimestamp;

				// 规则2：今天的显示格式为 “刚刚” 或者 “17:23”
				if (currentMonth == srcMonth && currentDay == srcDay)
				{
					// 1分钟内显示“刚刚”
					if (delta < 60 * 1000)
						ret = "刚刚";
					else
						ret = getTimeString(srcDate, "HH:mm");// 24小时制
				}
				// 规则3：昨天的显示格式为 “昨天”
				else if (isDaysAgo(gcSrc, 1))
					ret = "昨天";
				// 规则4：前天的显示格式为 “前天”
				else if (isDaysAgo(gcSrc, 2))
					ret = "前天";
				// 规则5：本年的其它日期显示格式为 “月/日” 如： 6/30
				else
					ret = getTimeString(srcDate, "M/d");
			}
			// 规则6：年不同则显示 “年/月/日 时:分” 如 21/6/30 17:32
			else
			{
				// Used for any source in another year, past or future.
				ret = getTimeString(srcDate, "yy/M/d HH:mm");
			}
		} catch (Exception e)
		{
			// On an exception the message goes to standard error and "" is returned.
			System.err.println("【DEBUG-getTimeStringAutoShort】计算出错：" + e.getMessage() + " 【NO】");
		}

		return ret;
	}

	/**
	 * 自动根据现在时间来适配出合适的时间显示。
	 * 
	 * @param srcDate
	 *            源时间
	 * @param mustIncludeTime
	 *            是否带几时几分
	 * @param timeWithSegmentStr
	 *            时分前是否带时间段（如“下午”）
	 * @return 如：
	 *         <ul>
	 *         <li>今天 17:23</li>
	 *         <li>昨天 14:20</li>
	 *         <li>前天 14:20</li>
	 *         <li>7天内（以上日期都不满足时） 星期四 14:20</li>
	 *         <li>本年（以上日期都不满足时） 6月30日 14:20（非中文环境为 6/30 14:20）</li>
	 *         <li>非本年 19年6月30日 14:20（非中文环境为 19/6/30 14:20）</li>
	 *         </ul>
	 */
	public static String getTimeStringAutoShort2(Date srcDate, boolean mustIncludeTime, boolean timeWithSegmentStr)
	{
		String ret = "";

		try
		{
			boolean isChineseLanguage = isChineseLanguage();

			GregorianCalendar gcCurrent = new GregorianCalendar();
			gcCurrent.setTime(new Date());
			int currentYear = gcCurrent.get(Calendar.YEAR);
			// Adding 1 makes months 1-based on both sides, matching the +1 applied to the
			// yesterday calendars below.
			int currentMonth = gcCurrent.get(Calendar.MONTH) + 1;
			int currentDay = gcCurrent.get(Calendar.DAY_OF_MONTH);

			GregorianCalendar gcSrc = new GregorianCalendar();
			gcSrc.setTime(srcDate);
			int srcYear = gcSrc.get(Calendar.YEAR);
			int srcMonth = gcSrc.get(Calendar.MONTH) + 1;
			int srcDay = gcSrc.get(Calendar.DAY_OF_MONTH);

			// Computed before branching and starting with a space, so labels read "昨天 14:20"; it
			// is "" when mustIncludeTime is false.
			String timeExtraStr = mustIncludeTime ? (" " + getTimeHH24Human(srcDate, timeWithSegmentStr)) : "";

			// 规则1：如果是今年
			if (currentYear == srcYear)
			{
				long currentTimestamp = gcCurrent.getTimeInMillis();
				long srcTimestamp = gcSrc.getTimeInMillis();
				long delta = currentTimestamp - srcTimestamp;

				// 规则2：今天只显示时分，如 “下午17:23”
				if (currentMonth == srcMonth && currentDay == srcDay)
				{
					// Today ignores both flags and always passes true, so in a Chinese locale
					// 14:30 shows as "下午14:30", elsewhere as "14:30".
					ret = getTimeHH24Human(srcDate, true);
				}
				// 规则3、4：昨天、前天的显示格式为 “昨天”、“前天”
				else
				{
					// 昨天
					GregorianCalendar yesterdayDate = new GregorianCalendar();
					// These calendars start at the current moment and step back whole days; only
					// their month and day are compared with the source.
					yesterdayDate.add(Calendar.DAY_OF_MONTH, -1);
					// 前天
					GregorianCalendar beforeYesterdayDate = new GregorianCalendar();
					beforeYesterdayDate.add(Calendar.DAY_OF_MONTH, -2);
					// 昨天的显示格式为 “昨天”
					if (srcMonth == (yesterdayDate.get(Calendar.MONTH) + 1)
							&& srcDay == yesterdayDate.get(Calendar.DAY_OF_MONTH))
						ret = "昨天" + timeExtraStr;
					// 前天的显示格式为 “前天”
					else if (srcMonth == (beforeYesterdayDate.get(Calendar.MONTH) + 1)
							&& srcDay == beforeYesterdayDate.get(Calendar.DAY_OF_MONTH))
						ret = "前天" + timeExtraStr;
					else
					{
						// 时间差在7*24小时内则显示星期几
						if (delta / (1000 * 60 * 60) < 24 * 7)
						{
							// delta / 3600000 counts whole hours: 100 hours is under 168 and picks
							// a weekday name, while 200 hours falls to the month/day pattern. A
							// future date gives a negative delta and also gets a weekday. The
							// names are Chinese in every locale.
							String[] weekday = new String[]
							{ "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
							String weedayDesc = weekday[gcSrc.get(Calendar.DAY_OF_WEEK) - 1];// 周日返回1，周一2，。。。周六7，所以先要减1

							ret = (weedayDesc + timeExtraStr);
						}
						// 规则5：本年（但超过一周）的显示格式为 “6月30日”（非中文环境为 “6/30”）
						else
						{
							ret = (getTimeString(srcDate, isChineseLanguage() ? "M月d日" : "M/d")
									+ timeExtraStr);
						}
					}
				}
			}
			// 规则6：非本年的显示格式为 “*年*月*日” 如：20年6月30日 14:01（非中文环境为 “20/6/30”）
			else
			{
				// Any other year, past or future, shows a two-digit year, with the time appended
				// when requested.
				ret = (getTimeString(srcDate, isChineseLanguage ? "yy年M月d日" : "yy/M/d")
						+ timeExtraStr);
			}
		} catch (Exception e)
		{
			System.err.println("【DEBUG-getTimeStringAutoShort】计算出错：" + e.getMessage() + " 【NO】");
		}

		return ret;
	}

	/**
	 * Subtracts the days from today and compares both year and day of year, so month and year
	 * rollovers are handled. In getTimeStringAutoShort it is only reached for sources in the
	 * current year, so a yesterday in the previous year gets the full pattern instead.
	 */
	private static boolean isDaysAgo(GregorianCalendar src, int days)
	{
		GregorianCalendar day = new GregorianCalendar();
		day.add(Calendar.DAY_OF_MONTH, -days);
		return src.get(Calendar.YEAR) == day.get(Calendar.YEAR)
				&& src.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * 返回24小时制的时分字符串，中文环境下可在前面带上时间段（如“下午14:30”）.
	 * 
	 * @param srcDate
	 *            时间对象，从中解析出时和分
	 * @param timeWithSegmentStr
	 *            是否要带时间段（仅中文环境有效）
	 * @return 24小时制展示格式的时分
	 */
	private static String getTimeHH24Human(Date srcDate, boolean timeWithSegmentStr)
	{
		String ret = "";

		try
		{
			// HH：24小时制的小时，mm：分钟
			String timePattern = "HH:mm";
			// HH yields 00 to 23, so getTimeSegmentStr always receives a two-digit hour.
			String timeStr = getTimeString(srcDate, timePattern);

			String timeSegmentStr = "";
			if (timeWithSegmentStr)
			{
				// The period word is added only when requested and the default locale language is
				// Chinese.
				timeSegmentStr = isChineseLanguage() ? getTimeSegmentStr(timeStr) : "";
			}

			ret = (timeSegmentStr + timeStr);
		} catch (Exception e)
		{
			System.err.println("【DEBUG-getTimeHH24Human】计算出错：" + e.getMessage() + " 【NO】");
		}

		return ret;
	}

	/**
	 * 根据传入的24小时制时间文本，返回中文的时间段：凌晨、上午、中午、下午、晚上等等
	 * 
	 * @param hh24
	 * @return 中文的时间段：凌晨、上午、中午、下午、晚上等等
	 */
	private static String getTimeSegmentStr(String hh24)
	{
		String ret = "";

		// Null or input shorter than two characters returns "" without parsing.
		if (hh24 != null && hh24.length() >= 2)// 取前两个字符作为小时
		{
			try
			{
				// Example: "14:30" gives hour 14, which falls in 14 to 18 and yields "下午"; 13
				// alone maps to "中午", and 0 to 6 map to "凌晨".
				int hour = Integer.parseInt(hh24.substring(0, 2));

				if (hour >= 0 && hour <= 6)
					ret = "凌晨";
				else if (hour > 6 && hour <= 12)
					ret = "上午";
				else if (hour > 12 && hour <= 13)
					ret = "中午";
				else if (hour > 13 && hour <= 18)
					ret = "下午";
				else if (hour > 18 && hour <= 24)// 分钟数据完全忽略
					ret = "晚上";
			} catch (Exception e)
			{
				// A non-numeric prefix is logged and leaves the result as "".
				System.err.println("【DEBUG-getTimeSegmentStr】计算出错：" + e.getMessage() + " 【NO】");
			}
		}
		return ret;
	}

	/**
	 * 本地环境是否为中文环境（当前默认语言为中文）.
	 * 
	 * @return
	 */
	private static boolean isChineseLanguage()
	{
		// Starts as true, so if reading the default locale fails the callers fall back to the
		// Chinese formats.
		boolean is = true;
		try
		{
			is = Locale.getDefault().getLanguage().equals(new Locale("zh").getLanguage());
		} catch (Exception e)
		{
			System.err.println("【DEBUG-isChineseLanguage】" + e.getMessage());
		}
		return is;
	}

	public static void main(String[] args) throws Exception
	{
	}
}
