/*
 * Stores per-user alarm entries shown in the message list in the SQLite table alarms_history,
 * through a lazily created singleton on top of TableRoot. Every public read and write first
 * resolves the local user uid with getLocalUserUid. Its SQL is limited to rows whose _acount_uid
 * equals that uid. When no user is logged in it returns an empty list, -1 or 0 instead. Rows are
 * located by the pair alarm type plus data id, both kept as text. The always-top flag is stored as
 * the string "1" or as NULL, and findHistory uses it to split pinned entries from unpinned ones.
 */
package com.renvovan.rainbowchat.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.eva.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.logic.alarm.model.AlarmDto;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 提醒数据缓存管理表（显示在消息列表）.
 * 
 * @see AlarmDto
 */
public class AlarmsHistoryTable extends TableRoot
{
	// ** 本表的表名
	public static final String TABLE_NAME = "alarms_history";

	/** 数据库更新时间字段的默认值函数 */
	public static final String DEFAULT_UPDATE_TIME_FUNCTION = "(datetime('now', 'localtime'))";
	/** 数据库更新时间的格式 */
	public static final String UPDATE_TIME_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/** 该表的第1列固定名：主键ID */
	private static final String COLUMN_KEY_ID = "_id";
	/** 该表的数据库版本更新时间 */
	private static final String COLUMN_KEY_UPDATE$TIME = "_update_time";
	/** 该表的第2列固定名：所属用户uid */
	private static final String COLUMN_KEY_ACOUNT$UID = "_acount_uid";

	// ** 该表的各字段名
	// ** 提醒类型字段
	public static final String COLUMN_KEY_ALARM$TYPE = "alarmType";
	// ** 提醒数据ID字段（具体含义跟提醒类型有关）
	public static final String COLUMN_KEY_DATA$ID = "dataId";
	// ** 提醒标题字段
	public static final String COLUMN_KEY_TITLE = "title";
	// ** 提醒数据内容字段
	public static final String COLUMN_ALARM$CONTENT = "alarm_content";
	// 上一次提醒时间字段
	public static final String COLUMN_DATE = "date";
	// 提醒数字角标字段
	public static final String COLUMN_FLAG$NUM = "flag_num";
	// ** 附加的字符串字段
	public static final String COLUMN_EXTRA$STRING1 = "extra_string1";
	// ** 是否总显示在消息列表顶部
	public static final String COLUMN_IS$ALWAYS$TOP = "is_always_top";
	
	// ** 本表的建表SQL语句
	public static final String DB_CREATE = "CREATE TABLE " + TABLE_NAME + " ( "
			// ** 该表的主键ID
			+ COLUMN_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
			// ** 该表的用户UID字段
			+ COLUMN_KEY_ACOUNT$UID + " TEXT  ,"
			// ** 该表的提醒类型字段
			+ COLUMN_KEY_ALARM$TYPE + " TEXT,"
			// ** 该表的提醒数据ID字段
			+ COLUMN_KEY_DATA$ID + " TEXT  ,"
			// ** 该表的提醒标题字段
			+ COLUMN_KEY_TITLE + " TEXT," 
			// ** 该表的消息内容字段
			+ COLUMN_ALARM$CONTENT + " TEXT," 
			// ** 该表的每条消息的发送时间戳字段
			+ COLUMN_DATE + " INTEGER," 
			// ** 该表的消息数字角标字段
			+ COLUMN_FLAG$NUM + " TEXT," 
			// ** 该表的extra_string1字段
			+ COLUMN_EXTRA$STRING1 + " TEXT," 
			// ** 该表的is_always_top字段
			+ COLUMN_IS$ALWAYS$TOP + " TEXT," 
			// ** 该表的数据库版本更新时间
			+ COLUMN_KEY_UPDATE$TIME + " TIMESTAMP default " + DEFAULT_UPDATE_TIME_FUNCTION + ")";

	private static final String TAG = AlarmsHistoryTable.class.getSimpleName();

	/**
	 * Single shared instance, created on the first getInstance call and reused afterwards.
	 */
	private static AlarmsHistoryTable instance = null;

	/**
	 * Creates the instance with the first Context passed in; every later call returns that same
	 * object and ignores its Context argument.
	 */
	public static AlarmsHistoryTable getInstance(Context context)
	{
		if (instance == null)
			instance = new AlarmsHistoryTable(context);

		return instance;
	}

	private AlarmsHistoryTable(Context context)
	{
		super(context);
	}

	/**
	 * Turns a value into a single-quoted SQL literal with inner quotes doubled, e.g. a'b becomes
	 * 'a''b'. A null first becomes the text null via String.valueOf, so it matches rows holding
	 * that literal text, not SQL NULL.
	 */
	private static String quote(String value)
	{
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Selects the eight data columns in the fixed order that findHistory reads by index 0 to 7,
	 * limited to the owner uid. A non-null condition is appended after ' and ', so any ORDER BY
	 * inside it ends up last in the selection.
	 */
	private Cursor queryHistoryImpl(String acountUidOfOwner, String condition)
	{
		return query(new String[] { COLUMN_KEY_ALARM$TYPE, COLUMN_KEY_DATA$ID, COLUMN_KEY_TITLE, 
				COLUMN_ALARM$CONTENT, COLUMN_DATE, COLUMN_FLAG$NUM, COLUMN_EXTRA$STRING1, COLUMN_IS$ALWAYS$TOP, }
				// where table_name = 'xxx' and ...
				, COLUMN_KEY_ACOUNT$UID + "=" + quote(acountUidOfOwner)
				+ (condition == null ? "" : " and " + condition));
	}

	/**
	 * 查询本地登陆用户的提醒信息列表.
	 * 
	 * @param findHistotyType 要查询的记录范围
	 * @return
	 */
	public ArrayList<AlarmDto> findHistory(FindHistotyType findHistotyType)
	{
		// Returned even when no user is logged in, so callers get an empty list rather than null.
		ArrayList<AlarmDto> cpList = new ArrayList<>();

		String acountUidOfOwner = getLocalUserUid();
		if(acountUidOfOwner == null)
			return cpList;
		
		String condition = "";
		// The sort clause travels inside the condition text because queryHistoryImpl only takes a
		// selection; every case lists the oldest date first.
		switch(findHistotyType)
		{
			// 只取总是置顶的提醒信息
			case OnlyAlwaysTopRecords:{
				// Pinned rows are exactly those whose is_always_top is non-null. The update
				// methods write '1' or NULL there, and inserted rows leave it NULL.
				condition = " "+ COLUMN_IS$ALWAYS$TOP +" is not null order by date asc";
				break;
			}
			// 只取不置顶的提醒信息
			case OnlyNotAlwaysTopRecords:{
				condition = " "+ COLUMN_IS$ALWAYS$TOP +" is null order by date asc";
				break;
			}
			// 取全部提醒信息
			case IncludeAll:{
				// 1=1 keeps the ' and ' added by queryHistoryImpl valid SQL while adding no
				// filter.
				condition = " 1=1 order by date asc";
				break;
			}
			default:
				break;
		};
		
		Cursor mCursor = queryHistoryImpl(acountUidOfOwner, condition);

		// On an empty result moveToFirst leaves the cursor after the last row, so the loop body
		// never runs and an empty list is returned.
		mCursor.moveToFirst();

		while (mCursor.isAfterLast() == false)
		{
			// A row that fails to convert is logged and skipped; moveToNext below still runs, so
			// the loop goes on to the next row.
			try
			{
				AlarmDto cp = new AlarmDto();
				// The alarm type is stored as text; a missing or non-numeric value becomes 0.
				cp.setAlarmType(CommonUtils.getIntValue(mCursor.getString(0), 0));
				cp.setDataId(mCursor.getString(1));
				cp.setTitle(mCursor.getString(2));
				cp.setAlarmContent(mCursor.getString(3));
				cp.setDate(mCursor.getLong(4));
				cp.setFlagNum(mCursor.getString(5));
				cp.setExtraString1(mCursor.getString(6));
				String alwaysTopStr = mCursor.getString(7);				
				// Only the exact string "1" counts as pinned; NULL or any other text reads as
				// false.
				cp.setAlwaysTop("1".equals(alwaysTopStr));
				
				cpList.add(cp);
				
				Log.i(TAG, "" + cp.toString());
			}
			catch (Exception e)
			{
				Log.e(TAG, e.getMessage(), e);
			}
			mCursor.moveToNext();

		}
		mCursor.close();

		return cpList;
	}
	
	/**
	 * 插入一条新的提醒信息.
	 * 
	 * @param amd 要插入的提醒信息
	 * @return >0表示插入成功，否则插入失败
	 */
	public long insertHistory(AlarmDto amd)
	{
		// Without a logged-in uid nothing is written and -1 is returned, the same result as for a
		// null argument.
		String acountUidOfOwner = getLocalUserUid();
		if(acountUidOfOwner == null)
			return -1;
		
		if (amd != null)
		{
			// The always-top flag is not passed, so a new row starts unpinned until
			// updateAlwaysTop or updateHistory sets it.
			return insertHistory(
					// 本地登陆uid
					acountUidOfOwner,
					// 信息类型
					String.valueOf(amd.getAlarmType()),
					// 信息ID
					amd.getDataId(),
					// 信息标题
					amd.getTitle(),
					// 信息内容
					amd.getAlarmContent(),
					// 信息时间戳
					amd.getDate(),
					// 信息红点flag
					amd.getFlagNum(), amd.getExtraString1());
		}
		else
			return -1;
	}

	/**
	 * 插入一条新的提醒信息.
	 * 
	 * @param acountUidOfOwner 本地登陆uid（消息的所属用户）
	 * @param alarmType 提醒信息类型
	 * @param dataId 提醒信息id
	 * @param title 信息标题
	 * @param alarmContent 提醒信息内容
	 * @param date 提醒信息时间戳
	 * @param flagNum 消息列表的红色数字角标显示数
	 * @return >0表示插入成功，否则插入失败
	 */
	private long insertHistory(String acountUidOfOwner, String alarmType, String dataId, String title, String alarmContent, long date
			, String flagNum, String extraString1)
	{
		// _id and _update_time are left out, so SQLite fills them from AUTOINCREMENT and from the
		// column default.
		ContentValues initialValues = new ContentValues();

		// 本地登陆uid
		initialValues.put(COLUMN_KEY_ACOUNT$UID, acountUidOfOwner);
		// 信息类型
		initialValues.put(COLUMN_KEY_ALARM$TYPE, alarmType);
		// 信息ID
		initialValues.put(COLUMN_KEY_DATA$ID, dataId);
		// 信息标题
		initialValues.put(COLUMN_KEY_TITLE, title);
		// 信息内容
		initialValues.put(COLUMN_ALARM$CONTENT, alarmContent);
		// 信息时间戳
		initialValues.put(COLUMN_DATE, date);
		// 信息红点flag
		initialValues.put(COLUMN_FLAG$NUM, flagNum);
		initialValues.put(COLUMN_EXTRA$STRING1, extraString1);

		return super.insert(TABLE_NAME, null, initialValues);
	}
	
	/**
	 * 更新一条已存在的提醒信息.
	 * 
	 * @param amd 要更新的提醒信息
	 * @return >0表示更新成功，否则更新失败
	 */
	public long updateHistory(AlarmDto amd)
	{
		String acountUidOfOwner = getLocalUserUid();
		if(acountUidOfOwner == null)
			return -1;
		
		if (amd != null)
		{
			// Alarm type and data id only locate the row and are never changed. All other fields,
			// including the pin flag, are overwritten from amd.
			return updateHistory(
					// 本地登陆uid
					acountUidOfOwner,
					// 信息标题
					amd.getTitle(),
					// 信息内容
					amd.getAlarmContent(),
					// 信息时间戳
					amd.getDate(),
					// 信息红点flag
					amd.getFlagNum(), amd.getExtraString1(),
					// 是否置顶
					amd.isAlwaysTop(),
					// 2个用于定位的主键
					String.valueOf(amd.getAlarmType()), amd.getDataId());
		}
		else
			return -1;
	}

	/**
	 * 更新一条已存在的提醒信息.
	 * 
	 * @param acountUidOfOwner 本地登陆uid（消息的所属用户）
	 * @param newtitle 新的提醒信息标题
	 * @param newmsgContent 新的提醒信息内容
	 * @param newdate 新的提醒信息时间戳
	 * @param newflagNum 新的消息列表的红色数字角标显示数
	 * @param isAlwaysTop 是否需要总是固定显示在消息列表顶部
	 * @param messageType 要更新的本地数据库信息的主键之一
	 * @param dataId 要更新的本地数据库信息的主键之一
	 * @return >0表示更新成功，否则更新失败
	 */
	private long updateHistory(String acountUidOfOwner, String newtitle, String newmsgContent, long newdate, String newflagNum
			, String newExtraString1, boolean isAlwaysTop, String messageType, String dataId)
	{
		// 要更新的字段及内容
		ContentValues updateValues = new ContentValues();
		// 信息标题
		updateValues.put(COLUMN_KEY_TITLE, newtitle);
		// 信息内容
		updateValues.put(COLUMN_ALARM$CONTENT, newmsgContent);
		// 信息时间戳
		updateValues.put(COLUMN_DATE, newdate);
		// 信息红点flag
		updateValues.put(COLUMN_FLAG$NUM, newflagNum);
		updateValues.put(COLUMN_EXTRA$STRING1, newExtraString1);
		// 是否置顶显示
		updateValues.put(COLUMN_IS$ALWAYS$TOP, isAlwaysTop?"1":null);
		// 数据库更新时间
		updateValues.put(COLUMN_KEY_UPDATE$TIME, new SimpleDateFormat(UPDATE_TIME_DATE_PATTERN).format(new Date()));

		// table_name = "" where ...
		String where = constructUpdateCondition(acountUidOfOwner, messageType, dataId);
		// _update_time is written by hand because the column default only applies on insert. The
		// pattern yields local time text in the same yyyy-MM-dd HH:mm:ss shape as the default.
		return super.update(TABLE_NAME, updateValues, where);
	}
	
	/**
	 * 构造用户更新和删除用的where时用的selection(table_name = 'xxx' and ...)
	 * 
	 * @param acountUidOfOwner 本地登陆用户uid
	 * @param alarmType 提醒信息类型
	 * @param dataId 提醒数据id
	 * @return
	 */
	private String constructUpdateCondition(String acountUidOfOwner, String alarmType, String dataId)
	{
		// table_name = "" where ...
		String where = 
				// 本地登陆uid
				COLUMN_KEY_ACOUNT$UID + "=" + quote(acountUidOfOwner)
				// where条件
				+ (alarmType == null ? "" : " and " + COLUMN_KEY_ALARM$TYPE + "=" + quote(alarmType))+
				(dataId == null ? "" : (" and " + COLUMN_KEY_DATA$ID + "=" + quote(dataId)))
				;
		// A null alarmType or dataId drops that filter. Example: (u1, 3, null) gives
		// _acount_uid='u1' and alarmType='3', which matches every data id of type 3. With both
		// null, every row of the user matches, and clearAllUnread relies on this.
		return where;
	}
	
	/**
	 * 更新总是固定在列表顶部的标志.
	 */
	public long updateAlwaysTop(AlarmDto amd)
	{
		String acountUidOfOwner = getLocalUserUid();
		if(acountUidOfOwner == null)
			return -1;
		
		if (amd != null)
		{
			// Only the pin flag and the update time change; all other stored fields stay as they
			// are.
			return updateAlwaysTop(
					// 本地登陆uid
					acountUidOfOwner,
					// 是否置顶
					amd.isAlwaysTop(),
					// 2个用于定位的主键
					String.valueOf(amd.getAlarmType()), amd.getDataId());
		}
		else
			return -1;
	}

	/**
	 * 更新总是固定在列表顶部的标志.
	 * 
	 * @param acountUidOfOwner 本地登陆uid（消息的所属用户）
	 * @param isAlwaysTop 是否需要总是固定显示在消息列表顶部
	 * @param alarmType 要更新的本地数据库信息的主键之一
	 * @param dataId 要更新的本地数据库信息的主键之一
	 * @return >0表示更新成功，否则更新失败
	 */
	private long updateAlwaysTop(String acountUidOfOwner, boolean isAlwaysTop, String alarmType, String dataId)
	{
		// 要更新的字段及内容
		ContentValues updateValues = new ContentValues();
		// 是否置顶显示
		updateValues.put(COLUMN_IS$ALWAYS$TOP, isAlwaysTop?"1":null);
		// 数据库更新时间
		updateValues.put(COLUMN_KEY_UPDATE$TIME, new SimpleDateFormat(UPDATE_TIME_DATE_PATTERN).format(new Date()));

		// table_name = "" where ...
		String where = constructUpdateCondition(acountUidOfOwner, alarmType, dataId);
		return super.update(TABLE_NAME, updateValues, where);
	}

	
	/**
	 * 清除所有提醒的未读数.
	 * 
	 * @return
	 */
	public long clearAllUnread()
	{
		String acountUidOfOwner = getLocalUserUid();
		if(acountUidOfOwner == null)
			return -1;
		
		// 要更新的字段及内容
		ContentValues updateValues = new ContentValues();
		// 红点角标信息
		updateValues.put(COLUMN_FLAG$NUM, "0");
		
		// table_name = "" where ...
		String where = constructUpdateCondition(acountUidOfOwner, null, null);
		// Sets flag_num to "0" on all of this user's rows. Unlike the other update methods, it
		// leaves _update_time untouched.
		return super.update(TABLE_NAME, updateValues, where);
	}

	/**
	 * 删除本地的一条指定提醒信息记录.
	 * 
	 * @param alarmType 提醒信息类型
	 * @param dataId 提醒数据id
	 * @return >0表示删除成功，否则删除失败
	 */
	public long deleteHistory(int alarmType, String dataId)
	{
		// Returns 0 rather than -1 when no user is logged in.
		String localUid = getLocalUserUid();
		if(localUid == null)
			return 0;
		
		// alarmType is an int, so it is placed inside quotes without escaping and compared as
		// text, matching the String.valueOf form used on insert. dataId goes through quote, so a
		// null matches only the literal text null.
		String acountUidOfOwner = localUid;
		
		// table_name = "" where ...
		return super.delete(TABLE_NAME, COLUMN_KEY_ACOUNT$UID + "=" + quote(acountUidOfOwner) + " and " + 
								COLUMN_KEY_ALARM$TYPE + "='" + alarmType + "'" + " and " +
								COLUMN_KEY_DATA$ID + "=" + quote(dataId));
	}
	
	/**
	 * 查询记录的枚举值.
	 */
	public enum FindHistotyType
	{
		/**
		 * Rows whose is_always_top is non-null.
		 */
		OnlyAlwaysTopRecords,
		/**
		 * Rows whose is_always_top is NULL.
		 */
		OnlyNotAlwaysTopRecords,
		IncludeAll
	}
	
	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}
}
