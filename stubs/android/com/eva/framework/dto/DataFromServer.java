/* Stand-in for the com.eva utility library's DataFromServer: written from the app's calls. */
package com.eva.framework.dto;

import java.io.Serializable;

/**
 * A server reply: whether the call succeeded and the value it returned (or the error text).
 */
public class DataFromServer implements Serializable
{
	private static final long serialVersionUID = 1L;

	private boolean success = false;
	private Object returnValue = null;

	public static DataFromServer createDefaultFailed()
	{
		return new DataFromServer().setSuccess(false);
	}

	public boolean isSuccess()
	{
		return success;
	}

	public DataFromServer setSuccess(boolean success)
	{
		this.success = success;
		return this;
	}

	public Object getReturnValue()
	{
		return returnValue;
	}

	public void setReturnValue(Object returnValue)
	{
		this.returnValue = returnValue;
	}
}
