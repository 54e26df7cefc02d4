/*
 * Models one chat message as it is kept in memory and shown in the chat list: sender, time, type
 * code, text body, fingerprints, and send and download state. The MessageExt factories fill the
 * text with plain text, a file name or the Gson JSON of a metadata object, depending on the type
 * code. getTextObject decodes that text back using the same code. Sending is tracked by
 * sendStatus, and file-like messages also use sendStatusSecondary with a progress value.
 * downloadStatus tracks the receiving side. showTopTime and highlightOnce are transient, so Gson
 * skips them by default.
 */
package com.renvovan.rainbowchat.logic.chat_root.model;

import com.renvovan.rainbowchat.http.logic.dto.TimeToolKit;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;

import net.x52im.mobileimsdk.android.ClientCoreSDK;

/**
 * 本对象为单聊时聊天消息实时存储和UI展示列表上的对象。
 * 
 */
public class Message
{
	/**
	 * 消息原始种类。<br>
	 * 此种类直接影响消息的原始用途和界面展现。
	 */
	protected int msgType = 0;
	/**
	 * 本消息的“消息指纹（可唯一识别此消息）”。
	 */
	protected String fingerPrintOfProtocal = null;
	/**
	 * 本消息引用的源头“父消息”的“消息指纹（可唯一识别此消息）”。
	 */
	protected String fingerPrintOfParent = null;

	/**
	 * 消息的发送状态
	 */
	protected int sendStatus = SendStatus.sending;

	/**
	 * 消息的二级发送状态
	 */
	protected int sendStatusSecondary = SendStatusSecondary.none;
	/**
	 * 消息的二级发送状态在状态中是“pending”“processing”状态下的“进度数值”
	 */
	protected int sendStatusSecondaryProgress = 0;

	/**
	 * 消息的下载状态
	 */
	protected DownloadStatus downloadStatus = new DownloadStatus();

	// 是否显示本消息气泡上方的时间
	protected transient boolean showTopTime = false;

	/**
	 * isOutgoing compares senderId with the current login user id. The outgoing factories
	 * therefore set it to that id and use the display name "我".
	 */
	protected String senderId, senderDisplayName;
	/**
	 * The incoming factories replace a time of zero or less with the current timestamp before it
	 * reaches this field.
	 */
	protected long date;
	/**
	 * The form of the text follows msgType. Types 5 and 6 hold FileMeta JSON, 7 holds ContactMeta
	 * JSON, 8 holds LocationMeta JSON and 91 holds RevokedMeta JSON. The other types hold a plain
	 * string or a file name.
	 */
	protected String text;

	/**
	 * 消息的临时属性：本消息是否需要（一次性）高亮显示
	 * <p>
	 * 本属性为消息的非持久化属性，为程序本次运行周期的临时属性。
	 * 
	 */
	protected transient boolean highlightOnce = false;

	/**
	 * A new message starts at sending through the field initializer. Nothing in this class
	 * advances it; callers set it through setSendStatus.
	 */
	public interface SendStatus
	{
		/**
		 * 发送ing。
		 */
		public final static int sending = 0;
		/**
		 * 送达（表示已被对方收到，对方可能在线也可能不在线）。
		 */
		public final static int beReceived = 1;
		/**
		 * 发送失败。
		 */
		public final static int sendFaild = 2;
	}

	/**
	 * 消息二级发送状态，用于标识消息发送前的几个阶段状态。
	 * @see Message#sendStatus
	 * 
	 */
	public interface SendStatusSecondary
	{
		/**
		 * 无二级发送状态。
		 */
		public final static int none = 0;

		/**
		 * 等待发送（被加入队列等待实际发送）。
		 */
		public final static int pending = 1;
		/**
		 * 发送ing（文件类消息存在此状态，表示文件在发送前加密、上传准备、文件上传等中间过程态）。
		 */
		public final static int processing = 2;
		/**
		 * 发送完成（文件类消息存在此状态）。
		 */
		public final static int processOk = 3;
		/**
		 * 发送失败（文件类消息存在此状态）。
		 */
		public final static int processFaild = 4;
	}

	/**
	 * 发送消息处理结果回调接口（文件类消息的一般处理结果回调接口）。
	 * 
	 */
	public interface SendStatusSecondaryResult
	{
		/**
		 * 处理中（含文件先压缩加密、上传中）。
		 */
		public void processing();

		/**
		 * 处理OK。
		 */
		public void processOk();

		/**
		 * 处理失败。
		 */
		public void processFaild();
	}

	/**
	 * 下载文件后存放的状态和进度。
	 * 
	 */
	public static class DownloadStatus
	{
		/**
		 * 无下载状态。
		 */
		public final static int NONE = 0;
		/**
		 * 下载ing。
		 */
		public final static int PROCESSING = 1;
		/**
		 * 下载完成。
		 */
		public final static int PROCESS_OK = 2;
		/**
		 * 下载失败。
		 */
		public final static int PROCESS_FAILD = 3;

		/**
		 * Status and progress are independent fields. Nothing here resets progress when the status
		 * changes, so callers must set both.
		 */
		private int status = NONE;

		private int progress = 0;

		public int getStatus()
		{
			return status;
		}

		public void setStatus(int status)
		{
			this.status = status;
		}

		public int getProgress()
		{
			return progress;
		}

		public void setProgress(int progress)
		{
			this.progress = progress;
		}
	}

	/**
	 * 初始化UI展现对象。
	 * 
	 */
	public Message()
	{
	}

	/**
	 * 初始化UI展现对象。
	 * 
	 * @param senderId 聊天发送方的uid
	 * @param name	聊天发送方的昵称
	 * @param date 消息生成时间
	 * @param text 消息展现的main内容
	 * @param isComMsg 信息种类
	 * @param sendStatusSecondary 二级发送状态
	 */
	public Message(String senderId, String name, long date, String text, int isComMsg, int sendStatusSecondary)
	{
		this.senderId = senderId;
		this.senderDisplayName = name;
		this.date = date;
		this.text = text;
		// Despite its name, isComMsg is the type code, for example 5 for a file or 91 for a
		// revoke.
		this.msgType = isComMsg;
		this.sendStatusSecondary = sendStatusSecondary;
	}

	/**
	 * 初始化UI展现对象（二级发送状态将默认设置为“无状态”，即：SendStatusSecondary.none）。
	 * 
	 * @param senderId 聊天发送方的uid
	 * @param name	聊天发送方的昵称
	 * @param date 消息生成时间
	 * @param text 消息展现的main内容
	 * @param isComMsg 信息种类
	 */
	public Message(String senderId, String name, long date, String text, int isComMsg)
	{
		// The factories use this form for messages with no upload stage, such as text, gift,
		// contact and location messages. File-like messages use the six-argument form with
		// pending.
		this(senderId, name, date, text, isComMsg, SendStatusSecondary.none);
	}

	public void setSenderId(String senderId)
	{
		this.senderId = senderId;
	}

	public String getSenderId()
	{
		return senderId;
	}

	public String getSenderDisplayName()
	{
		return senderDisplayName;
	}

	public void setSenderDisplayName(String senderDisplayName)
	{
		this.senderDisplayName = senderDisplayName;
	}

	public long getDate()
	{
		return date;
	}

	public String getDateHuman()
	{
		return TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(this.date), true, true);
	}

	public void setDate(long date)
	{
		this.date = date;
	}

	public String getText()
	{
		return text;
	}

	/**
	 * 获得消息实际数据内容类型。
	 * 
	 * @see RevokedMeta
	 * @see ContactMeta
	 * @return msg obj
	 */
	public Object getTextObject()
	{
		// The text is parsed again on every call, so each call returns a new object. Types 5 and 6
		// both yield a FileMeta. Any other type, including 90, returns the raw string. If the text
		// is null or empty, the JSON branches return null.
		if(this.msgType == 5) // 文件
			return FileMeta.fromJSON(this.getText()); // 在初始化时已json化了的
		else if(this.msgType == 6) // 短视频
			return FileMeta.fromJSON(this.getText());
		else if (this.msgType == 7) // 名片
			return ContactMeta.fromJSON(this.getText()); // 在初始化时已json化了的
		else if (this.msgType == 8) // 位置
			return LocationMeta.fromJSON(this.getText()); // 在初始化时已json化了的
		else if (this.msgType == 91) // 撤回
			return RevokedMeta.fromJSON(this.getText()); // 在初始化时已json化了的
		else
			return this.getText();
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public int getMsgType()
	{
		return msgType;
	}

	public void setMsgType(int isComMsg)
	{
		this.msgType = isComMsg;
	}

	public String getFingerPrintOfProtocal()
	{
		return fingerPrintOfProtocal;
	}

	public Message setFingerPrintOfProtocal(String fingerPrintOfProtocal)
	{
		this.fingerPrintOfProtocal = fingerPrintOfProtocal;
		// Returns this so that the fingerprint setters can be chained after construction.
		return this;
	}

	public String getFingerPrintOfParent()
	{
		return fingerPrintOfParent;
	}

	public Message setFingerPrintOfParent(String fingerPrintOfParent)
	{
		this.fingerPrintOfParent = fingerPrintOfParent;
		return this;
	}

	public int getSendStatus()
	{
		return sendStatus;
	}

	public void setSendStatus(int sendStatus)
	{
		this.sendStatus = sendStatus;
	}

	public int getSendStatusSecondary()
	{
		return sendStatusSecondary;
	}

	public void setSendStatusSecondary(int sendStatusSecondary)
	{
		this.sendStatusSecondary = sendStatusSecondary;
	}

	public DownloadStatus getDownloadStatus()
	{
		return downloadStatus;
	}

	public int getSendStatusSecondaryProgress()
	{
		return sendStatusSecondaryProgress;
	}

	public void setSendStatusSecondaryProgress(int sendStatusSecondaryProgress)
	{
		this.sendStatusSecondaryProgress = sendStatusSecondaryProgress;
	}

	public boolean isShowTopTime()
	{
		return showTopTime;
	}

	public void setShowTopTime(boolean showTopTime)
	{
		this.showTopTime = showTopTime;
	}

	public boolean isOutgoing()
	{
		// A null senderId counts as incoming. The login user id is read at call time, so the
		// result follows whoever is logged in at that moment.
		return senderId != null && senderId.equals(ClientCoreSDK.getInstance().getCurrentLoginUserId());
	}

	// 系统提示信息（90）和撤回消息（91）属于控制类消息
	public boolean isControl()
	{
		return this.msgType == 90
				|| this.msgType == 91;
	}

	public boolean isHighlightOnce()
	{
		return highlightOnce;
	}

	public void setHighlightOnce(boolean highlightOnce)
	{
		this.highlightOnce = highlightOnce;
	}

	@Override
	public String toString()
	{
		// The string leaves out sendStatus, sendStatusSecondary, the download state and
		// showTopTime. These do not appear in logs built from it.
		return "["
				+ "senderId=" + this.senderId
				+ ", senderDisplayName=" + this.senderDisplayName
				+ ", date=" + this.date
				+ ", text=" + this.text
				+ ", msgType=" + this.msgType
				+ ", fingerPrintOfProtocal=" + this.fingerPrintOfProtocal
				+ ", fingerPrintOfParent=" + this.fingerPrintOfParent
				+ ", highlightOnce=" + this.highlightOnce
				+ "]";
	}
}
