/* Stand-in for the com.eva utility library's ReflectHelper: written from the app's calls. */
package com.eva.epc.common.util;

import java.lang.reflect.Method;

/**
 * Reflection helpers.
 */
public class ReflectHelper
{
	/**
	 * Calls the method declared by clazz on target (null target for a static method), made
	 * accessible first when asked. Any failure is thrown as an IllegalStateException.
	 */
	public static Object invokeMethod(Class<?> clazz, Object target, String methodName
			, Class<?>[] paramTypes, Object[] args, boolean setAccessible)
	{
		try
		{
			Method m = clazz.getDeclaredMethod(methodName, paramTypes);
			if(setAccessible)
				m.setAccessible(true);
			return m.invoke(target, args);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Cannot invoke " + clazz.getName() + "." + methodName + ": " + e, e);
		}
	}
}
