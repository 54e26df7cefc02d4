/* Stand-in for the com.eva utility library's CommonUtils: written from the app's calls. */
package com.eva.epc.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Pattern;

/**
 * String and number helpers.
 */
public class CommonUtils
{
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	public static boolean isStringEmpty(String s)
	{
		return isStringEmpty(s, false);
	}

	/**
	 * True for null or "" (and, with trim, for blank text).
	 */
	public static boolean isStringEmpty(String s, boolean trim)
	{
		if(s == null)
			return true;
		return (trim ? s.trim() : s).length() == 0;
	}

	public static int getIntValue(String s)
	{
		return getIntValue(s, 0);
	}

	/**
	 * The number in s (surrounding blanks ignored), or def when it is not an int.
	 */
	public static int getIntValue(String s, int def)
	{
		if(s == null)
			return def;
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	/**
	 * The number in s, or 0 when it is not a long.
	 */
	public static long getLongValue(String s)
	{
		if(s == null)
			return 0;
		try
		{
			return Long.parseLong(s.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * A byte count in the largest fitting unit (B, KB, MB, GB, TB), with that many decimals
	 * (none for B), e.g. 26214400 with 0 decimals gives "25MB".
	 */
	public static String getConvenientFileSize(double bytes, int decimals)
	{
		String[] units = {"B", "KB", "MB", "GB", "TB"};
		int u = 0;
		double v = bytes;
		while(v >= 1024 && u < units.length - 1)
		{
			v /= 1024;
			u++;
		}
		return new BigDecimal(v).setScale(u == 0 ? 0 : Math.max(0, decimals), RoundingMode.HALF_UP).toPlainString() + units[u];
	}

	/**
	 * The number of pages needed for total items at perPage a page (rounded up).
	 */
	public static int getLikePageNum(int total, int perPage)
	{
		if(perPage <= 0 || total <= 0)
			return 0;
		return (total + perPage - 1) / perPage;
	}

	/**
	 * s cut to at most maxLength characters (null stays null).
	 */
	public static String truncString(String s, int maxLength)
	{
		if(s == null || s.length() <= maxLength)
			return s;
		return s.substring(0, Math.max(0, maxLength));
	}

	public static boolean isEmail(String s)
	{
		return s != null && EMAIL.matcher(s.trim()).matches();
	}
}
