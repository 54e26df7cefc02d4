package com.renvovan.rainbowchat.logic.alarm.model;

import com.renvovan.rainbowchat.http.logic.dto.TimeToolKit;

/**
 * One row of the message list ("消息"), stored in the alarms_history table.
 * <p>
 * A row is identified by its type and dataId: 1 friend requests (one merged row, dataId = the
 * latest requester), 2 rejected request, 4 friend chat, 6/7 helpers, 8 stranger chat (extraString1 =
 * the stranger's avatar file name), 9 group chat.
 */
public class AlarmDto
{
	/** Row type, see the class comment. */
	private int alarmType = 0;
	/** Uid, gid or other id, depending on the type. */
	private String dataId = null;
	private String title = null;
	/** Preview text of the latest message. */
	private String alarmContent = null;
	/** Time of the latest message in ms; 0 or less means unknown. */
	private long date = 0;
	/** Unread count as numeric text. */
	private String flagNum = "0";
	/** Pinned at the top of the list. */
	private boolean alwaysTop = false;
	private String extraString1 = null;

	public int getAlarmType()
	{
		return alarmType;
	}

	public void setAlarmType(int alarmType)
	{
		this.alarmType = alarmType;
	}

	public String getDataId()
	{
		return dataId;
	}

	public void setDataId(String dataId)
	{
		this.dataId = dataId;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getAlarmContent()
	{
		return alarmContent;
	}

	public void setAlarmContent(String alarmContent)
	{
		this.alarmContent = alarmContent;
	}

	public long getDate()
	{
		return date;
	}

	public void setDate(long date)
	{
		this.date = date;
	}

	public String getFlagNum()
	{
		return flagNum;
	}

	public void setFlagNum(String flagNum)
	{
		this.flagNum = flagNum;
	}

	public boolean isAlwaysTop()
	{
		return alwaysTop;
	}

	public void setAlwaysTop(boolean alwaysTop)
	{
		this.alwaysTop = alwaysTop;
	}

	public String getExtraString1()
	{
		return extraString1;
	}

	public void setExtraString1(String extraString1)
	{
		this.extraString1 = extraString1;
	}

	/**
	 * The date for display ("今天 17:23" etc.); an empty text when the date is unknown (0 or less).
	 */
	public String getDateHuman()
	{
		if(date <= 0)
			return "";
		return TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(date), false, false);
	}

	@Override
	public String toString()
	{
		return "AlarmDto{alarmType=" + alarmType + ", dataId=" + dataId + ", title=" + title
				+ ", alarmContent=" + alarmContent + ", date=" + date + ", flagNum=" + flagNum
				+ ", alwaysTop=" + alwaysTop + ", extraString1=" + extraString1 + "}";
	}
}
