/* Stand-in for the IM client SDK's Protocal: written from the app's calls. */
package net.x52im.mobileimsdk.server.protocal;

import java.util.UUID;

/**
 * One IM packet. Its fields are the JSON keys of the wire format
 * (type, from, to, fp, qos, typeu, data); "0" stands for the server.
 */
public class Protocal
{
	/** Packet types of the wire format. */
	public static final int TYPE_LOGIN = 0;
	public static final int TYPE_KEEP_ALIVE = 1;
	public static final int TYPE_COMMON_DATA = 2;
	public static final int TYPE_LOGOUT = 3;
	public static final int TYPE_RECEIVED = 4;
	public static final int TYPE_LOGIN_RESPONSE = 50;
	public static final int TYPE_KEEP_ALIVE_RESPONSE = 51;
	public static final int TYPE_KICKOUT = 52;
	public static final int TYPE_ERROR = 53;

	private int type;
	private String from;
	private String to;
	private String fp;
	private boolean qos;
	private int typeu;
	private String data;

	private Protocal()
	{
	}

	public Protocal(int type, String from, String to, String data, String fp, boolean qos, int typeu)
	{
		this.type = type;
		this.from = from;
		this.to = to;
		this.data = data;
		this.fp = fp;
		this.qos = qos;
		this.typeu = typeu;
	}

	/** A new unique fingerprint for a packet. */
	public static String genFingerPrint()
	{
		return UUID.randomUUID().toString();
	}

	/** The packet type; 2 for common data. */
	public int getType()
	{
		return type;
	}

	public String getFp()
	{
		return fp;
	}

	public String getFrom()
	{
		return from;
	}

	public String getTo()
	{
		return to;
	}

	public String getDataContent()
	{
		return data;
	}

	public boolean isQoS()
	{
		return qos;
	}

	public int getTypeu()
	{
		return typeu;
	}
}
