package com.renvovan.rainbowchat.utils;

import java.util.Locale;

/**
 * Country of the device's locale.
 */
public class CountryHelper
{
	/**
	 * True when the default locale's country is mainland China ("CN").
	 */
	public static boolean isChina()
	{
		return "CN".equalsIgnoreCase(Locale.getDefault().getCountry());
	}
}
