/* Stand-in for the com.eva utility library's HelloR: written from the app's calls. */
package com.eva.android;

/**
 * Looks up resource ids by name through reflection on an R class.
 */
public class HelloR
{
	private String defaultRClassPath = null;

	public HelloR()
	{
	}

	/**
	 * @param pkg the package of the R class, e.g. "com.example.app"
	 */
	public void setDefaultRClassPath(String pkg)
	{
		this.defaultRClassPath = pkg;
	}

	/**
	 * The id of the drawable of that name. Throws when the R class or the name is not found.
	 */
	public int drawable(String name) throws Exception
	{
		Class<?> c = Class.forName(defaultRClassPath + ".R$drawable");
		return c.getField(name).getInt(null);
	}
}
