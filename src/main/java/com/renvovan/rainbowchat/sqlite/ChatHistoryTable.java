/*
 * Stores one-to-one chat messages per local user in the SQLite table chat_msg, and runs keyword
 * searches over it and over groupchat_msg. A lazily created singleton wraps TableRoot. Each call
 * takes or looks up the owner uid and escapes it with quote into a concatenated WHERE clause,
 * together with the peer uid or the message fingerprint. findHistory keeps rows whose _update_time
 * is after the point 15 days before ToolKits.getDate(), and deleteOldHistory removes those at or
 * before it, so the two paths split the rows between them. Each search method builds SQL text for
 * logging and runs an equivalent query through db.getDb(false).
 */
package com.renvovan.rainbowchat.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.eva.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.search.model.MsgDetailSearchResult;
import com.renvovan.rainbowchat.logic.search.model.MsgSummarySearchResult;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.util.ArrayList;

/**
 * 某个最近最后消息会话的聊天记录数据管理表。
 */
public class ChatHistoryTable extends TableRoot
{
	// ** 本表的表名
	public static final String TABLE_NAME = "chat_msg";

	/** 该表的第1列固定名：主键ID */
	private static final String COLUMN_KEY_ID = "_id";

	/** 该表的第2列固定名：所属用户uid */
	private static final String COLUMN_KEY_ACOUNT$UID = "_acount_uid";
	// ** 该表的模拟另一个固定列：聊天会话的对方uid
	public static final String COLUMN_KEY_UID = "_uid";

	// ** 该表的每条消息的发送者ID字段
	public static final String COLUMN_KEY_SENDER_ID = "senderId";
	// ** 该表的每条消息的发送者昵称字段
	public static final String COLUMN_KEY_SENDER_DISPLAY_NAME = "senderDisplayName";
	// ** 该表的每条消息的发送时间戳字段
	public static final String COLUMN_KEY_DATE = "date";
	// ** 该表的消息内容字段
	public static final String COLUMN_KEY_TEXT = "text";
	// ** 该表的消息类型字段
	public static final String COLUMN_KEY_MSG$TYPE = "msgType";
	// ** 该表的单条计算消息指纹码字段
	public static final String COLUMN_FINGER$PRINT$OF$PROTOCAL = "finger_print_of_protocal";
	/** 该表的数据库版本更新时间 */
	public static final String COLUMN_KEY_UPDATE$TIME = "_update_time";

	

	// ** 本表的建表SQL语句
	public static final String DB_CREATE = "CREATE TABLE " + TABLE_NAME + " ( "
			// ** 该表的主键ID
			+ COLUMN_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
			// ** 该表的用户字段
			+ COLUMN_KEY_ACOUNT$UID + " TEXT  ," 
			// ** 该表的用户字段
			+ COLUMN_KEY_UID + " TEXT  ,"
			// ** 该表的每条消息的发送者UID字段
			+ COLUMN_KEY_SENDER_ID + " TEXT,"
			// ** 该表的每条消息的发送者显示名字段
			+ COLUMN_KEY_SENDER_DISPLAY_NAME + " TEXT,"
			// ** 该表的每条消息的发送时间戳字段
			+ COLUMN_KEY_DATE + " INTEGER,"
			// ** 该表的每条消息的消息类型字段
			+ COLUMN_KEY_MSG$TYPE + " TEXT,"
			// ** 该表的单条计算消息指纹码字段
			+ COLUMN_FINGER$PRINT$OF$PROTOCAL + " TEXT,"
			// ** 该表的消息内容字段
			+ COLUMN_KEY_TEXT + " TEXT,"
			// ** 该表的数据库版本更新时间
			+ COLUMN_KEY_UPDATE$TIME + " TIMESTAMP default " + AlarmsHistoryTable.DEFAULT_UPDATE_TIME_FUNCTION + ")";
	
	
	private static final String TAG = ChatHistoryTable.class.getSimpleName();

	

	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}
	
	
	private static ChatHistoryTable instance = null;

	/**
	 * Creates the instance with the Context from the first call and returns that same object on
	 * every later call.
	 */
	public static ChatHistoryTable getInstance(Context context)
	{
		if (instance == null)
			instance = new ChatHistoryTable(context);

		return instance;
	}

	private ChatHistoryTable(Context context)
	{
		super(context);
	}

	/**
	 * Wraps the value as a quoted SQL literal with embedded quotes doubled; a null becomes the
	 * literal text 'null'.
	 */
	private static String quote(String value)
	{
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	private Cursor queryHistoryImpl(String acountUidOfOwner, String condition)
	{
		// The column order fixes the cursor indexes findHistory reads: 0 senderId, 1
		// senderDisplayName, 2 date, 3 text, 4 fingerprint, 5 msgType. A non-null condition is
		// joined with ' and ', so its trailing ORDER BY lands at the end of the selection.
		return query(new String[] { COLUMN_KEY_SENDER_ID, COLUMN_KEY_SENDER_DISPLAY_NAME, COLUMN_KEY_DATE, COLUMN_KEY_TEXT, COLUMN_FINGER$PRINT$OF$PROTOCAL, COLUMN_KEY_MSG$TYPE }
				// where table_name = 'xxx' and ...
				, COLUMN_KEY_ACOUNT$UID + "=" + quote(acountUidOfOwner)
				+ (condition == null ? "" : " and " + condition));
	}

	/**
	 * 查询最近15天内的聊天记录.
	 * 
	 * @param acountUidOfOwner 聊天会话的拥有者uid（即我自已的uid,而不是聊天会话的另一方uid）
	 * @param uid 聊天会话的uid
	 * @return 返回的结果集按消息时间戳降序排列
	 */
	public ArrayList<Message> findHistory(String acountUidOfOwner, String uid)
	{
		ArrayList<Message> cpList = new ArrayList<>();
		
		// _update_time holds yyyy-MM-dd HH:MM:SS text and is compared as text with the datetime()
		// result. Only rows updated after the point 15 days before ToolKits.getDate() come back,
		// newest message date first.
		Cursor mCursor = queryHistoryImpl(acountUidOfOwner
				// 查询条件
				, COLUMN_KEY_UID + "=" + quote(uid)
				+ " and "+
					COLUMN_KEY_UPDATE$TIME + ">datetime('"
					+ToolKits.getDate()+"','-15 day') " 
				// sort
				+ " order by " + COLUMN_KEY_DATE + " desc");

		// An empty result leaves the cursor after the last row, so the loop is skipped and an
		// empty list is returned.
		mCursor.moveToFirst();

		while (mCursor.isAfterLast() == false)
		{
			Message cp = new Message();

			cp.setSenderId(mCursor.getString(0));
			cp.setSenderDisplayName(mCursor.getString(1));
			cp.setDate(mCursor.getLong(2));
			cp.setText(mCursor.getString(3));
			cp.setFingerPrintOfProtocal(mCursor.getString(4));
			// msgType is stored as text; a missing or non-numeric value becomes -1.
			cp.setMsgType(CommonUtils.getIntValue(mCursor.getString(5), -1));
			// 查出来的消息一定是成功发送和接收过的
			cp.setSendStatus(1);
			// These three states are not stored in the table, so every loaded message receives the
			// same fixed values.
			cp.setSendStatusSecondary(0);
			cp.getDownloadStatus().setStatus(0);

			cpList.add(cp);

			mCursor.moveToNext();
		}
		mCursor.close();

		return cpList;
	}

	

	/**
	 * 插入一条新的聊天记录.
	 * 
	 * @param acountUidOfOwner 聊天会话的拥有者uid（即我自已的uid,而不是聊天会话的另一方uid）
	 * @param uid 聊天会话的uid
	 * @param cme 后端本次推送的默认对象结构
	 * @return >0表示插入成功，否则插入失败
	 */
	public long insertHistory(String acountUidOfOwner, String uid, Message cme)
	{
		// A null message returns -1 without touching the database.
		if (cme != null)
		{
			// Null text is accepted and stored as NULL. Text that is not a String is rejected with
			// -1 and a warning.
			if(cme.getText() == null || cme.getText() instanceof String)
			{
				// The message type is turned into its decimal string, the form findHistory parses
				// back.
				return insertHistory(
						// 本地登陆uid
						acountUidOfOwner
						// 聊天信息的对方uid或gid
						, uid
						// 信息发送方id
						, cme.getSenderId()
						// 信息发送方昵称
						, cme.getSenderDisplayName()
						// 信息时间戳
						, cme.getDate()
						// 信息内容
						, cme.getText()
						// 信息类型
						, String.valueOf(cme.getMsgType())
						// 信息指纹码
						, cme.getFingerPrintOfProtocal()
						);
			}
			else
			{
				Log.w(ChatHistoryTable.class.getSimpleName(), "未知的text类型："+cme.getText());
				return -1;
			}
		}
		else
			return -1;
	}

	
	

	/**
	 * 插入一条新的聊天记录.
	 * 
	 * @param acountUidOfOwner 聊天会话的拥有者uid（即我自已的uid,而不是聊天会话的另一方uid）
	 * @return
	 */
	private long insertHistory(String acountUidOfOwner, String uid, String senderId, String senderDisplayName
			, long date, String text, String isComeMsg, String fingerPrintOfProtocal)
	{
		// The isComeMsg parameter carries the message type string and is written to msgType. _id
		// and _update_time come from AUTOINCREMENT and the column default, so a new row starts
		// with the current local time and stays inside the 15-day window of findHistory until that
		// window passes it.
		ContentValues initialValues = new ContentValues();

		// 录入登陆用户uid
		initialValues.put(COLUMN_KEY_ACOUNT$UID, acountUidOfOwner);
		// 录入聊天对方的uid
		initialValues.put(COLUMN_KEY_UID, uid);
		// 消息发送方id
		initialValues.put(COLUMN_KEY_SENDER_ID, senderId);
		// 消息发送方昵称
		initialValues.put(COLUMN_KEY_SENDER_DISPLAY_NAME, senderDisplayName);
		// 录入消息时间戳
		initialValues.put(COLUMN_KEY_DATE, date);
		// 录入消息内容
		initialValues.put(COLUMN_KEY_TEXT, text);
		// 录入消息类型
		initialValues.put(COLUMN_KEY_MSG$TYPE, isComeMsg);
		// 录入POJO指纹
		initialValues.put(COLUMN_FINGER$PRINT$OF$PROTOCAL, fingerPrintOfProtocal);

		return super.insert(TABLE_NAME, null, initialValues);
	}

	
	/**
	 * 删除指定会话中数据库更新时间早于15天前的聊天记录.
	 * 
	 * @param acountUidOfOwner 本地登陆用户的uid
	 * @param uid 聊天会话记录的对方ID（聊天对象uid）
	 * @return
	 */
	public long deleteOldHistory(String acountUidOfOwner, String uid)
	{
		// table_name = "" where ...
		return super.delete(TABLE_NAME, COLUMN_KEY_ACOUNT$UID + "=" + quote(acountUidOfOwner) + " and " + COLUMN_KEY_UID
				+ "=" + quote(uid)
				+
				" and "+
					COLUMN_KEY_UPDATE$TIME + "<=datetime('"
					+ToolKits.getDate()+"','-15 day')" 
		);
	}
	
	
	/**
	 * 删除本地聊天记录某用户一个会话的所有聊天记录.
	 * 
	 * @param acountUidOfOwner 本地登陆用户的uid
	 * @param srcUid 聊天会话记录的对方ID
	 * @return
	 */
	public long deleteHistory(String acountUidOfOwner, String srcUid)
	{
		// table_name = "" where ...
		return super.delete(TABLE_NAME, COLUMN_KEY_ACOUNT$UID + "=" + quote(acountUidOfOwner) + " and " + COLUMN_KEY_UID
				+ "=" + quote(srcUid));
	}
	
	/**
	 * 删除一条指定的本地聊天消息记录.
	 * 
	 * @param acountUidOfOwner 聊天会话的拥有者uid（即我自已的uid,而不是聊天会话的另一方uid）
	 * @param fpForMessage
	 * @return
	 */
	public long deleteHistoryWithFp(String acountUidOfOwner, String fpForMessage)
	{
		// table_name = "" where ...
		return super.delete(TABLE_NAME, 
						// 本地登陆uid
						COLUMN_KEY_ACOUNT$UID + "=" + quote(acountUidOfOwner) + " and " + 
						// 指纹码
						COLUMN_FINGER$PRINT$OF$PROTOCAL + "=" + quote(fpForMessage));
	}
	
	/**
	 * 更新（即：替换）一条指定的本地聊天消息的文本为“撤回”消息提示文本.
	 * 
	 * @param acountUidOfOwner 聊天会话的拥有者uid（即我自已的uid,而不是聊天会话的另一方uid）
	 * @param fpForMessage
	 * @param textObj
	 * @return
	 */
	public long updateForRevoke(String acountUidOfOwner, String fpForMessage, RevokedMeta textObj)
	{
		// 要更新的字段及内容
		ContentValues updateValues = new ContentValues();

		// Turns the row into a revoke notice: type 91 is stored as text like every msgType, and
		// the text becomes the JSON of textObj. Sender, date and fingerprint are kept, so the row
		// can still be found by fingerprint.
		updateValues.put(COLUMN_KEY_MSG$TYPE, String.valueOf(91));
		updateValues.put(COLUMN_KEY_TEXT, RevokedMeta.toJSON(textObj));
				
		// table_name = "" where ...
		String fpField = COLUMN_FINGER$PRINT$OF$PROTOCAL + "=" + quote(fpForMessage);
		// Only the owner uid and the fingerprint select rows, so every row of this owner with that
		// fingerprint is rewritten, whatever its peer.
		String where = COLUMN_KEY_ACOUNT$UID + "=" + quote(acountUidOfOwner) + " and " 
						+ fpField;
		Log.i(TAG, "【消息撤回】updateForRevoke时where="+where);

		return super.update(TABLE_NAME, updateValues, where);
	}
		
	
	/* ########################################################################################### */
	/* ################################### 消息搜索信息查询相关代码 START ################################### */
	/**
	 * 查询各人员聊天记录中出现关键字指定的消息的记录（缩略搜索结果：人员的最新一条数据）.
	 * 
	 * @param keyword 要搜索的关键字（只支持对文本消息的搜索哦）
	 * @return
	 */
	public ArrayList<MsgSummarySearchResult> searchMessagesSummery(String keyword, int limit)
	{
		// Returned empty when the keyword is blank or no local uid is known.
		ArrayList<MsgSummarySearchResult> cpList = new ArrayList<>();

		// The owner uid comes from the logged-in session rather than from a parameter.
		String localUid = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid();
		
		if(!CommonUtils.isStringEmpty(keyword, true) && localUid != null)
		{
			// 转义单引号，避免拼接SQL时被注入
			String escapedKeyword = keyword.replace("'", "''");

			// Escaping only doubles single quotes, so a % or _ in the keyword still acts as a LIKE
			// wildcard. These six aliases must match the subquery's select list and the cursor
			// indexes 0 to 5 read below.
			String[] columns = new String[] { 
					"chatType"				/* 搜索结果的聊天类型（0 普通消息，1 群聊消息） */
					,"cnt"					/* 匹配的记录条数之和 */
					,"dataId"				/* 搜索结果的人员uid或群聊gid */
					,"date"					/* 对应记录的时间戳 */
					,"text"					/* 对应记录的内容 */
					,"fp"					/* 对应记录的指纹码 */
			};
			
			// The subquery UNIONs per-peer groups from chat_msg with per-group groups from
			// groupchat_msg. Both halves filter on msgType=0 and text LIKE '%keyword%', so only
			// that type is searched. Example: keyword hi with three matching rows from peer u2
			// gives one row with chatType 0, cnt 3 and dataId u2. A limit of 0 or less passes
			// null, which means no LIMIT. This string is only logged.
			String sql2 = SQLiteQueryBuilder.buildQueryString(false, "("
					+"\t\tSELECT 0 as chatType, count("
					+ChatHistoryTable.COLUMN_KEY_UID+") AS cnt, "
					+ChatHistoryTable.COLUMN_KEY_UID+" as dataId, "
					+"max("+ChatHistoryTable.COLUMN_KEY_DATE+") as "+ChatHistoryTable.COLUMN_KEY_DATE+", "
					+ChatHistoryTable.COLUMN_KEY_TEXT + ", "
					+ChatHistoryTable.COLUMN_FINGER$PRINT$OF$PROTOCAL+" as fp"
					+"\t\tFROM "+ChatHistoryTable.TABLE_NAME
					+" \t\tWHERE "
					+ChatHistoryTable.COLUMN_KEY_ACOUNT$UID + "=" + quote(localUid)
					+" AND "+ChatHistoryTable.COLUMN_KEY_MSG$TYPE + "=0"
					+" AND "+ChatHistoryTable.COLUMN_KEY_TEXT + " like '%" +escapedKeyword
					+"%' \t\tGROUP BY "+ChatHistoryTable.COLUMN_KEY_UID
					+" \t\tUNION all \t\tSELECT 1 as chatType, count(_gid) AS cnt, "
					+"_gid as dataId, "
					+"max(date) as date, "
					+"text, "
					+"finger_print_of_protocal as fp"
					+"\t\tFROM groupchat_msg"
					+" \t\tWHERE "
					+"_acount_uid=" + quote(localUid)
					+" AND msgType=0"
					+" AND text like '%" +escapedKeyword
					+"%' \t\tGROUP BY _gid"
					+" )", columns, null, null, null, 
					ChatHistoryTable.COLUMN_KEY_DATE + " DESC"
					, limit > 0 ? String.valueOf(limit) : null);
			
			Log.i(TAG, "本次searchAllMessagesSummery()方法内组织完成的SQL="+sql2);
			
			
			// This yields one row per private conversation (grouped by _uid, chatType 0) and one
			// per group (grouped by _gid, chatType 1). cnt is the number of matching rows in each
			// group. date is the newest matching date (max), and text and fp are bare columns taken
			// from that newest row. Results
			// are sorted by date descending across both kinds.
			Cursor mCursor =  db.getDb(false).query("("
					+"\t\tSELECT 0 as chatType, count("
					+ChatHistoryTable.COLUMN_KEY_UID+") AS cnt, "
					+ChatHistoryTable.COLUMN_KEY_UID+" as dataId, "
					+"max("+ChatHistoryTable.COLUMN_KEY_DATE+") as "+ChatHistoryTable.COLUMN_KEY_DATE+", "
					+ChatHistoryTable.COLUMN_KEY_TEXT + ", "
					+ChatHistoryTable.COLUMN_FINGER$PRINT$OF$PROTOCAL+" as fp"
					+"\t\tFROM "+ChatHistoryTable.TABLE_NAME
					+" \t\tWHERE "
					+ChatHistoryTable.COLUMN_KEY_ACOUNT$UID + "=" + quote(localUid)
					+" AND "+ChatHistoryTable.COLUMN_KEY_MSG$TYPE + "=0"
					+" AND "+ChatHistoryTable.COLUMN_KEY_TEXT + " like '%" +escapedKeyword
					+"%' \t\tGROUP BY "+ChatHistoryTable.COLUMN_KEY_UID
					+" \t\tUNION all \t\tSELECT 1 as chatType, count(_gid) AS cnt, "
					+"_gid as dataId, "
					+"max(date) as date, "
					+"text, "
					+"finger_print_of_protocal as fp"
					+"\t\tFROM groupchat_msg"
					+" \t\tWHERE "
					+"_acount_uid=" + quote(localUid)
					+" AND msgType=0"
					+" AND text like '%" +escapedKeyword
					+"%' \t\tGROUP BY _gid"
					+" )", columns, null, null, null, null, 
					ChatHistoryTable.COLUMN_KEY_DATE + " DESC", limit > 0 ? String.valueOf(limit) : null);
			
			mCursor.moveToFirst();
			
			while (mCursor.isAfterLast() == false)
			{
		        MsgSummarySearchResult cp = new MsgSummarySearchResult();
				
		        // Indexes follow the columns array: chatType, cnt, dataId, date, text, fp.
		        cp.setChatType(mCursor.getInt(0));
				cp.setResultCount(mCursor.getInt(1));
				cp.setDataId(mCursor.getString(2));
				cp.setDate(mCursor.getLong(3));
				cp.setText(mCursor.getString(4));
				cp.setFp(mCursor.getString(5));
				
				Log.w(TAG, "** cp.toString()="+cp);
				
				cpList.add(cp);
				
				mCursor.moveToNext();
				
			}
			mCursor.close();
		}
		else
		{
			Log.w(TAG, "searchAllMessagesSummery()时，无效的参数：keyword="+keyword
					+", localUid="+localUid);
		}

		return cpList;
	}
	
	
	/**
	 * 查询指定人员聊天记录中出现关键字指定的所有出现消息的数据明细（搜索结果：最多100条数据）.
	 * 
	 * @param searchResultChatType 要搜索的人员的类型（0 普通聊天，1 群聊）
	 * @param uidOrGid 要搜索的人员ID，当searchResultChatType=0时本字段值含义为人员uid，当searchResultChatType=1时本字段含义为群id
	 * @param keyword 要搜索的关键字
	 * @return
	 */
	public ArrayList<MsgDetailSearchResult> searchMessagesDetail(int searchResultChatType, String uidOrGid, String keyword)
	{
		ArrayList<MsgDetailSearchResult> cpList = new ArrayList<>();

		String localUid = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid();
		
		// Same guard as the summary search: a blank keyword or an unknown local uid yields an
		// empty list.
		if(!CommonUtils.isStringEmpty(keyword, true) && localUid != null)
		{
			// 转义单引号，避免拼接SQL时被注入
			String escapedKeyword = keyword.replace("'", "''");

			String[] columns;
			String tableName;
			String where;
			// Both branches sort newest first and are capped at 100 rows.
			String sortColumn = ChatHistoryTable.COLUMN_KEY_DATE + " DESC";
			
			// Type 0 searches chat_msg by peer uid. Type 1 searches groupchat_msg by group id and
			// names its columns as literals. Both use the same msgType=0 and LIKE filter.
			if(searchResultChatType == 0)
			{
				columns = new String[] { ChatHistoryTable.COLUMN_KEY_UID
						, ChatHistoryTable.COLUMN_KEY_SENDER_ID
						, ChatHistoryTable.COLUMN_KEY_SENDER_DISPLAY_NAME
						, ChatHistoryTable.COLUMN_KEY_DATE
						, ChatHistoryTable.COLUMN_KEY_TEXT, ChatHistoryTable.COLUMN_FINGER$PRINT$OF$PROTOCAL };
				tableName = ChatHistoryTable.TABLE_NAME;
				where = ChatHistoryTable.COLUMN_KEY_ACOUNT$UID + "=" + quote(localUid)
								+" and "+ChatHistoryTable.COLUMN_KEY_UID+"="+quote(uidOrGid)+" AND "
								+ ChatHistoryTable.COLUMN_KEY_MSG$TYPE + "=0"
								+" AND " + ChatHistoryTable.COLUMN_KEY_TEXT + " like '%" +escapedKeyword+"%'"
								;
			}
			else if(searchResultChatType == 1)
			{
				columns = new String[] { "_gid"
						, "senderId"
						, "senderDisplayName"
						, "date"
						, "text", "finger_print_of_protocal" };
				tableName = "groupchat_msg";
				where = "_acount_uid=" + quote(localUid)
						+" and _gid="+quote(uidOrGid)+" AND "
						+ "msgType=0"
						+" AND text like '%" +escapedKeyword+"%'"
						;
			}
			else
			{
				// TODO 将来扩展时如果有新类型的记录时就在这里适配即可，目前不考虑了
				Log.w(TAG, "searchSomeoneMessages()时，无效的searchResultChatType="+searchResultChatType);
				// Any other chat type returns the empty list without running a query.
				return cpList;
			}

			// Built only for the log line below; the cursor comes from the query call with the
			// same arguments.
			String sql = SQLiteQueryBuilder.buildQueryString(false, tableName, columns, where, null, null, sortColumn, 100+"");
			Log.i(TAG, "searchSomeoneMessages()方法内组织完成的SQL="+sql);
			
			Cursor mCursor =  db.getDb(false).query(tableName, columns, where, null, null, null, sortColumn, 100+"");
			mCursor.moveToFirst();
			
			while (mCursor.isAfterLast() == false)
			{
		        MsgDetailSearchResult cp = new MsgDetailSearchResult();

				// Each row is one matching message, so its count is fixed at 1 and its chat type
				// repeats the argument.
				cp.setChatType(searchResultChatType);
				cp.setResultCount(1);
		        
				// Index 0 is the peer uid or the group id, depending on the branch; the other five
				// columns line up in both branches.
				cp.setDataId(mCursor.getString(0));
				cp.setSenderId(mCursor.getString(1));
				cp.setSenderDisplayName(mCursor.getString(2));
				cp.setDate(mCursor.getLong(3));
				cp.setText(mCursor.getString(4));
				cp.setFp(mCursor.getString(5));
				
				Log.w(TAG, "** cp.toString()="+cp);
				
				cpList.add(cp);
				
				mCursor.moveToNext();
				
			}
			mCursor.close();
		}
		else
		{
			Log.w(TAG, "searchSomeoneMessages()时，无效的参数：keyword="+keyword
					+", uidOrGid="+uidOrGid
					+", localUid="+localUid);
		}

		return cpList;
	}
	/* ################################### 消息搜索信息查询相关代码 END ################################### */
	/* ########################################################################################### */
}
