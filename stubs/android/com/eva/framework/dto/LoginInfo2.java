/* Stand-in for the com.eva utility library's LoginInfo2: written from the app's calls. */
package com.eva.framework.dto;

import java.io.Serializable;

/**
 * What the client sends to log in.
 */
public class LoginInfo2 implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String loginName;
	private String loginPsw;
	/** The client's version code, as text. */
	private String clientVersion;
	/** JSON of the device and OS details. */
	private String deviceInfo;
	/** "0" = Android. */
	private String osType;

	public String getLoginName()
	{
		return loginName;
	}

	public void setLoginName(String loginName)
	{
		this.loginName = loginName;
	}

	public String getLoginPsw()
	{
		return loginPsw;
	}

	public void setLoginPsw(String loginPsw)
	{
		this.loginPsw = loginPsw;
	}

	public String getClientVersion()
	{
		return clientVersion;
	}

	public void setClientVersion(String clientVersion)
	{
		this.clientVersion = clientVersion;
	}

	public String getDeviceInfo()
	{
		return deviceInfo;
	}

	public void setDeviceInfo(String deviceInfo)
	{
		this.deviceInfo = deviceInfo;
	}

	public String getOsType()
	{
		return osType;
	}

	public void setOsType(String osType)
	{
		this.osType = osType;
	}
}
