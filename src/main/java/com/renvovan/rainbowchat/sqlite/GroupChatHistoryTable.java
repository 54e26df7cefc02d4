/*
 * Stores group-chat messages in the SQLite table groupchat_msg, with each row tagged by the owning
 * account uid and the group id, and maps rows to and from Message objects. Callers reach it
 * through getInstance and must call the inherited open() first, because TableRoot's query, insert,
 * delete and update helpers all go through the MyDataBase reference that open() sets. Each where
 * clause is built by concatenating values quoted through escapeSql. findHistory and
 * deleteOldHistory share one 15-day cutoff on _update_time with opposite comparisons.
 */
package com.renvovan.rainbowchat.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.eva.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.util.ArrayList;

public class GroupChatHistoryTable extends TableRoot
{
	private static final String TAG = GroupChatHistoryTable.class.getSimpleName();
	
	public static final String TABLE_NAME = "groupchat_msg";
	private static final String COLUMN_KEY_ID = "_id";
	private static final String COLUMN_KEY_ACOUNT$UID = "_acount_uid";
	public static final String COLUMN_KEY_GID = "_gid";
	public static final String COLUMN_KEY_UID = "senderId";
	public static final String COLUMN_KEY_SENDER_DISPLAY_NAME = "senderDisplayName";
	public static final String COLUMN_KEY_DATE = "date";
	public static final String COLUMN_KEY_MSG$TYPE = "msgType";
	public static final String COLUMN_KEY_TEXT = "text";
	public static final String COLUMN_FINGER$PRINT$OF$PROTOCAL = "finger_print_of_protocal"; 
	public static final String COLUMN_FINGER$PRINT$OF$PARENT = "finger_print_of_parent"; 
	public static final String COLUMN_KEY_UPDATE$TIME = "_update_time";
	
	/**
	 * Reads pick columns through an explicit list, so column order here does not affect them.
	 * _update_time is never written by this class, so its default, the local time of insertion, is
	 * what the 15-day window in findHistory and deleteOldHistory measures.
	 */
	public static final String DB_CREATE = "CREATE TABLE " + TABLE_NAME 
			+ " ( "
			+ COLUMN_KEY_ID 
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
		
			+ COLUMN_KEY_ACOUNT$UID
			+ " TEXT  ,"
			
			// 是哪个组聊的记录
			+ COLUMN_KEY_GID +" TEXT ," 
			
			// 发送者uid
			+ COLUMN_KEY_UID + " TEXT ," 
			
			// 发送者昵称（属于冗余字段，方便聊天加载历史聊天记录时使用）
			+ COLUMN_KEY_SENDER_DISPLAY_NAME + " TEXT,"
			
			+ COLUMN_KEY_DATE
			+ " INTEGER,"
			
			+ COLUMN_KEY_MSG$TYPE
			+ " TEXT,"
			
			+ COLUMN_FINGER$PRINT$OF$PROTOCAL
			+ " TEXT,"
			
			+ COLUMN_FINGER$PRINT$OF$PARENT
			+ " TEXT,"
			
			+ COLUMN_KEY_TEXT
			+ " TEXT,"
			
			+ COLUMN_KEY_UPDATE$TIME
			+ " TIMESTAMP default (datetime('now', 'localtime'))"
			+ ")"; 
	
	// 跟这张表对应的实例（单例模式）
	private static GroupChatHistoryTable instance = null;
	
	private GroupChatHistoryTable(Context context)
	{
		super(context);
	}

	/**
	 * 获取GroupChatHistoryTable数据库实例.
	 * @param context
	 * @return @see #GroupChatHistoryTable
	 */
	public static GroupChatHistoryTable getInstance(Context context)
	{
		// The first caller's Context is kept for as long as the instance lives; later calls with a
		// different Context get the same instance.
		if(instance == null)
			instance = new GroupChatHistoryTable(context);
		return instance;
	}

	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}
	
	/**
	 * 转义SQL字符串字面量中的单引号（null时原样返回）.
	 * @param value 要放入单引号内的值
	 * @return 转义后的值
	 */
	private static String escapeSql(String value)
	{
		// Doubling each single quote lets a value sit inside the '...' literals the where clauses
		// are built from, e.g. O'Neil becomes O''Neil. A null passes through and then concatenates
		// as the text null, so the clause compares against 'null'.
		return value == null ? null : value.replace("'", "''");
	}
	
	/*-- ↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓ 外部直接操作本表的直接API begin ↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓ --*/
	/**
	 * 历史聊天记录查询.
	 * @param acountUidOfOwner 被查询数据的拥有者的uid
	 * @param extendWhereSQL 扩展的where子语句，本参数可以为null，本参数要完整的sql，举例：
	 * COLUMN_KEY_UID + " like '1000%' and " + COLUMN_KEY_DATE + "<100"等等
	 * @return 返回的结果为未排序的查询结果对象
	 */
	private Cursor queryHistoryImpl(String acountUidOfOwner, String extendWhereSQL)
	{ 
		// The owner filter is always applied and extra conditions are joined with and, so any
		// order by carried in extendWhereSQL has to come last in that text.
		String where = COLUMN_KEY_ACOUNT$UID + "='" + escapeSql(acountUidOfOwner)+ "'"
			+ (extendWhereSQL==null?"":(" and " + extendWhereSQL));
		
		// The order of this column list is a contract with findHistory, which reads fields by
		// position 0 to 6; adding or moving a column means changing those reads too.
		return query(new String[]{
			COLUMN_KEY_UID,
			COLUMN_KEY_SENDER_DISPLAY_NAME,
			COLUMN_KEY_DATE,
			COLUMN_KEY_TEXT, 
			COLUMN_FINGER$PRINT$OF$PROTOCAL,
			COLUMN_FINGER$PRINT$OF$PARENT,
			COLUMN_KEY_MSG$TYPE}, where);
	}

	/** 
	 * 指定群聊天记录.
	 * @param acountUidOfOwner 此聊天记录属于的用户uid
	 * @param gid 群聊天记录的id
	 * @return
	 */
	public ArrayList<Message> findHistory(String acountUidOfOwner, String gid)
	{
		ArrayList<Message> cpList = new ArrayList<Message>();
		
		// The order by travels inside the where text because queryHistoryImpl passes no separate
		// ordering; SQLite receives WHERE ... order by date desc, so the newest message comes
		// first in the list.
		Cursor mCursor = queryHistoryImpl(acountUidOfOwner, new StringBuilder()
				.append(COLUMN_KEY_GID).append("='").append(escapeSql(gid)).append("'")
				// 15天内的历史聊天记录
				.append(" and ")
				.append(COLUMN_KEY_UPDATE$TIME).append(">datetime('")
				.append(ToolKits.getDate()).append("','-15 day')")
				
				// 按时间降序排列
				.append("  order by ").append(COLUMN_KEY_DATE).append(" desc").toString());
		// On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
		// skipped and an empty list is returned.
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) 
		{
			Message cp = new Message();
			
			int j = 0;
			cp.setSenderId(mCursor.getString(j++));
			cp.setSenderDisplayName(mCursor.getString(j++));
			cp.setDate(mCursor.getLong(j++));
			cp.setText(mCursor.getString(j++));
			cp.setFingerPrintOfProtocal(mCursor.getString(j++));
			cp.setFingerPrintOfParent(mCursor.getString(j++));
			// msgType is stored as text, so it is handed to CommonUtils.getIntValue together with
			// -1 as the second argument.
			cp.setMsgType(CommonUtils.getIntValue(mCursor.getString(j++), -1));

			// These status values are set on every loaded message and are not stored in the table.
			cp.setSendStatus(1);
			cp.setSendStatusSecondary(0);
			cp.getDownloadStatus().setStatus(0);
			
			cpList.add(cp);
			mCursor.moveToNext();
		}
		mCursor.close();
		
		return cpList;
	}

	/**
	 * 往指定用户的聊天记录表中插入一条聊天记录.
	 * @param acountUidOfOwner 此聊天记录属于的用户uid
	 * @param gid 群id
	 * @param cme
	 * @return @see long
	 */
	public long insertHistory(String acountUidOfOwner, String gid, Message cme)
	{
		// 只插入text为null或String类型的消息
		if(cme != null && (cme.getText() == null || cme.getText() instanceof String))
		{
			// The message type is turned into its decimal string to fit the TEXT msgType column.
			return insertHistory(acountUidOfOwner, gid
					, cme.getSenderId()
					, cme.getSenderDisplayName()
					, cme.getDate()
					, cme.getText()
					, String.valueOf(cme.getMsgType())
					, cme.getFingerPrintOfProtocal()
					, cme.getFingerPrintOfParent());
		}
		else
		{
			// A null message, or a text of another type, is logged and reported as -1, the same
			// value a failed insert returns.
			Log.w(GroupChatHistoryTable.class.getSimpleName(), "未知的text类型："+(cme != null ? cme.getText() : null));
			return -1;
		}
	}
	
	/**
	 * The value passed as isComeMsg is written to the msgType column.
	 */
	private long insertHistory(String acountUidOfOwner, String gid, String uid, String name
		, long date, String text, String isComeMsg
		, String fingerPrintOfProtocal, String fingerPrintOfParent)
	{ 
		ContentValues initialValues = new ContentValues();
		
		initialValues.put(COLUMN_KEY_ACOUNT$UID, acountUidOfOwner);
		initialValues.put(COLUMN_KEY_GID, gid);
		initialValues.put(COLUMN_KEY_UID, uid);
		initialValues.put(COLUMN_KEY_SENDER_DISPLAY_NAME, name);
		initialValues.put(COLUMN_KEY_DATE, date);
		initialValues.put(COLUMN_KEY_TEXT, text);
		initialValues.put(COLUMN_KEY_MSG$TYPE, isComeMsg);
		initialValues.put(COLUMN_FINGER$PRINT$OF$PROTOCAL, fingerPrintOfProtocal);
		initialValues.put(COLUMN_FINGER$PRINT$OF$PARENT, fingerPrintOfParent);

		// Returns the new row id, or -1 when the insert fails.
		return super.insert(TABLE_NAME, null, initialValues);
	}

	/** 
	 * 删除本用户指定群聊中的过期的历史聊天记录.
	 * @param acountUidOfOwner 此聊天记录属于的用户uid
	 * @param gid 群id
	 * @return @see long
	 */
	public long deleteOldHistory(String acountUidOfOwner, String gid)
	{
		// Uses <= against the same cutoff where findHistory uses >, so for the same
		// ToolKits.getDate() value a row is either returned by findHistory or removed here, never
		// both.
		return super.delete(TABLE_NAME
				, COLUMN_KEY_ACOUNT$UID + "='" + escapeSql(acountUidOfOwner)+ "'"
				+ " and "+COLUMN_KEY_GID + "='" + escapeSql(gid) + "'"
				
				// 15天前的历史聊天记录
				+ " and " 
				+ COLUMN_KEY_UPDATE$TIME 
				+ "<=datetime('" 
				+ ToolKits.getDate()  
				+ "','-15 day')");
	}

	/**
	 * 删除本用户指定群聊中的所以聊天记录.
	 * @param acountUidOfOwner 被查询数据的拥有者的uid
	 * @param gid 群id
	 * @return @see long
	 */
	public long deleteHistory(String acountUidOfOwner, String gid)
	{
		// There is no time condition, so every row of this account in this group is removed; the
		// result is the count of deleted rows.
		return super.delete(TABLE_NAME, COLUMN_KEY_ACOUNT$UID + "='" + escapeSql(acountUidOfOwner)
				+ "' and "+COLUMN_KEY_GID + "='" + escapeSql(gid) + "'");
	}
	
	/**
	 * 通过本消息指纹号直接删除该消息内容.
	 * @param acountUidOfOwner 被查询数据的拥有者的uid
	 * @param fpForMessage 本条消息的指纹号
	 * @return @see long
	 */
	public long deleteHistoryWithFp(String acountUidOfOwner, String fpForMessage)
	{
		// Matches on the protocol fingerprint column alone, across all groups of the account.
		return super.delete(TABLE_NAME, COLUMN_KEY_ACOUNT$UID + "='" + escapeSql(acountUidOfOwner)
				+ "' and " + COLUMN_FINGER$PRINT$OF$PROTOCAL + "='" + escapeSql(fpForMessage) + "'");
	}

	/**
	 * 通过本消息指纹号，更新已有消息记录中的消息内容
	 *  
	 * @param acountUidOfOwner 当前登录用户id
	 * @param parentFpForMessage 本条消息的指纹号
	 * @param textObj 消息的文本内容
	 */
	public long updateForRevoke(String acountUidOfOwner, String parentFpForMessage, RevokedMeta textObj)
	{
		ContentValues updateValues = new ContentValues();
		
		// 91为撤回消息类型
		updateValues.put(COLUMN_KEY_MSG$TYPE, String.valueOf(91));
		// Only type and text are replaced in place; sender, date and both fingerprints keep their
		// stored values.
		updateValues.put(COLUMN_KEY_TEXT, RevokedMeta.toJSON(textObj));

		// The target row is found by its finger_print_of_parent value, whereas deleteHistoryWithFp
		// matches finger_print_of_protocal.
		String fpField = COLUMN_FINGER$PRINT$OF$PARENT + "='" + escapeSql(parentFpForMessage) + "'";
		String where = COLUMN_KEY_ACOUNT$UID + "='" + escapeSql(acountUidOfOwner)+ "'"
				+ " and " 
				+ fpField;

		Log.i(TAG, "【消息撤回-群聊】updateForRevoke时where="+where);

		// Returns the number of rows changed, which is 0 when no row of this account carries that
		// fingerprint.
		return super.update(TABLE_NAME, updateValues, where);
	}
	/*-- ↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑ 外部直接操作本表的直接API end ↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑ --*/
}
