package com.renvovan.rainbowchat.cache;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.eva.android.ArrayListObservable;
import com.eva.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rainbowchat.logic.alarm.model.AlarmDto;
import com.renvovan.rainbowchat.logic.chat_root.model.MessageExt;
import com.renvovan.rainbowchat.sqlite.AlarmsHistoryTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Observer;

import net.x52im.mobileimsdk.android.utils.MBThreadPoolExecutor;

/**
 * 消息列表（会话列表）数据的管理服务类.
 * <p>
 * Rows are keyed by (type, dataId): 1 friend requests (one merged row, dataId = the latest
 * requester), 2 rejected request, 4 friend chat, 6/7 helpers (system defined), 8 stranger chat
 * (extraString1 = the stranger's avatar file name), 9 group chat. They are kept in one list,
 * pinned rows first and newest first, and saved in the alarms_history table of the logged-in user.
 * <p>
 * The message list adapter shows the live list, so every change to it runs on the main thread
 * (changes asked from other threads are posted there) and is told to the list's observers.
 */
public class AlarmsProvider
{
	private final static String TAG = AlarmsProvider.class.getSimpleName();

	/** Row types. */
	private final static int TYPE_FRIEND_REQ = 1;
	private final static int TYPE_FRIEND_REQ_REJECT = 2;
	private final static int TYPE_FRIEND_CHAT = 4;
	private final static int TYPE_HELP = 6;
	private final static int TYPE_QNA = 7;
	private final static int TYPE_TEMP_CHAT = 8;
	private final static int TYPE_GROUP_CHAT = 9;

	/** Pinned rows first, then newest first (a stable sort keeps equal rows in place). */
	private final static Comparator<AlarmDto> ORDER = new Comparator<AlarmDto>() {
		@Override
		public int compare(AlarmDto a, AlarmDto b)
		{
			if(a.isAlwaysTop() != b.isAlwaysTop())
				return a.isAlwaysTop() ? -1 : 1;
			return Long.compare(b.getDate(), a.getDate());
		}
	};

	private final Context context;
	/** The one list shown by the message list; never replaced. */
	private final ArrayListObservable<AlarmDto> alarmsData = new ArrayListObservable<AlarmDto>();
	/** The world channel row shown above the list; kept in memory only. */
	private final BBSAlarmData bbsAlarmData = new BBSAlarmData();
	/** Uid whose saved rows are in the list; null until they are loaded. */
	private String loadedForUid = null;

	public AlarmsProvider(Context context)
	{
		this.context = context;
	}

	//------------------------------------------------------------------------------ list access

	/**
	 * The list of rows (always the same object).
	 */
	public ArrayListObservable<AlarmDto> getAlarmsData()
	{
		return alarmsData;
	}

	/**
	 * Loads the saved rows of the logged-in user, once.
	 */
	public void loadDatasOnce()
	{
		ensureLoaded();
	}

	/**
	 * 世界频道（BBS）的消息提醒数据.
	 */
	public BBSAlarmData getBBSAlarmData()
	{
		return bbsAlarmData;
	}

	/**
	 * Sum of the unread counts of all rows.
	 */
	public int getTotalFlagNum()
	{
		int total = 0;
		synchronized (alarmsData)
		{
			for(AlarmDto d : alarmsData.getDataList())
				total += Math.max(0, CommonUtils.getIntValue(d.getFlagNum(), 0));
		}
		return total;
	}

	/**
	 * @return the row, or null if there is none
	 */
	public AlarmDto getAlarmDto(int alarmType, String dataId)
	{
		int index = getAlarmIndex(alarmType, dataId);
		synchronized (alarmsData)
		{
			return index >= 0 && index < alarmsData.getDataList().size() ? alarmsData.get(index) : null;
		}
	}

	/**
	 * @return the row's index in the list, or -1 if there is none
	 */
	public int getAlarmIndex(int alarmType, String dataId)
	{
		ensureLoaded();
		synchronized (alarmsData)
		{
			ArrayList<AlarmDto> list = alarmsData.getDataList();
			for(int i = 0; i < list.size(); i++)
			{
				AlarmDto d = list.get(i);
				if(d.getAlarmType() == alarmType && (dataId == null || dataId.equals(d.getDataId())))
					return i;
			}
		}
		return -1;
	}

	/**
	 * The row's extraString1 (for type 8 the stranger's avatar file name), or null.
	 */
	public String getExtra1String(int alarmType, String dataId)
	{
		AlarmDto d = getAlarmDto(alarmType, dataId);
		return d != null ? d.getExtraString1() : null;
	}

	public boolean isAlwaysTop(int alarmType, String dataId)
	{
		AlarmDto d = getAlarmDto(alarmType, dataId);
		return d != null && d.isAlwaysTop();
	}

	/**
	 * Whether the one-to-one chat with uid (friend or stranger) is pinned.
	 */
	public boolean isAlwaysTop4Single(String uid)
	{
		return isAlwaysTop(TYPE_FRIEND_CHAT, uid) || isAlwaysTop(TYPE_TEMP_CHAT, uid);
	}

	//------------------------------------------------------------------------------ incoming

	/**
	 * Adds or updates the row of a chat with a friend (type 4), dated now.
	 *
	 * @param flagNumToAdd added to the unread count
	 */
	public void addChatMessageAlarm(Context c, final String friendUid, final String nickNameWithRemark
			, final String alarmContent, final int flagNumToAdd)
	{
		runOnMain(() -> putAlarm(TYPE_FRIEND_CHAT, friendUid, nickNameWithRemark, alarmContent
				, System.currentTimeMillis(), flagNumToAdd));
	}

	/**
	 * Adds or updates the row of a chat with a stranger (type 8).
	 *
	 * @param time the message time in ms; 0 or less means now
	 */
	public void addATempChatMsgAlarm(Context c, int msgType, final String uid, final String nickName
			, String rawContent, final long time, final int flagNumToAdd)
	{
		final String preview = MessageExt.parseMessageContentPreview(c != null ? c : context, rawContent, msgType);
		runOnMain(() -> putAlarm(TYPE_TEMP_CHAT, uid, nickName, preview, time, flagNumToAdd));
	}

	/**
	 * Adds or updates the row of a group chat (type 9). The preview starts with the sender's
	 * nickname unless it is a system notice (type 90) or has no sender name.
	 *
	 * @param time the message time in ms; 0 or less means now
	 */
	public void addAGroupChatMsgAlarm(int msgType, final String gid, final String gname, String senderNickName
			, String rawContent, final long time, final int flagNumToAdd)
	{
		String preview = MessageExt.parseMessageContentPreview(context, rawContent, msgType);
		if(msgType != 90 && msgType != 91 && !CommonUtils.isStringEmpty(senderNickName, true))
			preview = senderNickName + ": " + preview;
		final String content = preview;
		runOnMain(() -> putAlarm(TYPE_GROUP_CHAT, gid, gname, content, time, flagNumToAdd));
	}

	/**
	 * Sets the world channel row from a received message (memory only).
	 */
	public void setBBSMsgAlarm(MsgBody4Group msgBody, int flagNumToAdd)
	{
		if(msgBody == null)
			return;
		bbsAlarmData.put(msgBody.getF(), msgBody.getNickName()
				, MessageExt.parseMessageContentPreview(context, msgBody.getM(), msgBody.getTy()), flagNumToAdd);
	}

	/**
	 * The one merged friend-request row (type 1): it shows the latest requester.
	 *
	 * @param reqTime request time in ms; 0 or less means now
	 * @param flagNum the unread count, or the amount to add when accumulate is true
	 * @param save2DB whether the row is saved
	 * @param accumulate whether flagNum is added to the current count or replaces it
	 */
	public void addAddFriendReqMergeAlarm(final String uid, final String nickName, final long reqTime
			, final int flagNum, final boolean save2DB, final boolean accumulate)
	{
		if(uid == null)
			return;
		runOnMain(() -> {
			ensureLoaded();
			AlarmDto d = findAlarm(TYPE_FRIEND_REQ, null);
			int count = flagNum;
			if(d != null)
			{
				if(accumulate)
					count += CommonUtils.getIntValue(d.getFlagNum(), 0);
				// The row is keyed on its dataId in the table, so a new requester means a new row
				if(!uid.equals(d.getDataId()))
				{
					synchronized (alarmsData)
					{
						alarmsData.getDataList().remove(d);
					}
					if(save2DB)
						deleteFromDB(d);
					d = null;
				}
			}
			boolean isNew = (d == null);
			if(isNew)
			{
				d = newAlarm(TYPE_FRIEND_REQ, uid);
				add(d);
			}
			d.setTitle("好友请求");
			d.setAlarmContent((nickName == null ? uid : nickName) + " 请求添加你为好友");
			d.setDate(reqTime > 0 ? reqTime : System.currentTimeMillis());
			d.setFlagNum(String.valueOf(Math.max(0, count)));
			sortAndNotify(isNew, d, true);
			if(save2DB)
				saveToDB(d);
		});
	}

	/**
	 * Adds the "now friends" row for a new friend (type 4).
	 */
	public void addChatMsgAlarmForAddSuccess(Context c, String friendUid, String friendName)
	{
		addChatMessageAlarm(c, friendUid, friendName, "我们已经是好友了，开始聊天吧！", 1);
	}

	/**
	 * Adds the row telling that uid rejected the local user's friend request (type 2).
	 */
	public void addAddFriendBeRejectAlarm(final String uid, final String nickName)
	{
		final String name = (nickName == null ? uid : nickName);
		runOnMain(() -> putAlarm(TYPE_FRIEND_REQ_REJECT, uid, name, name + "拒绝了你的加好友请求"
				, System.currentTimeMillis(), 1));
	}

	//------------------------------------------------------------------------------ local sends

	/**
	 * After a message was sent to a friend: updates the row (type 4) with no unread change.
	 */
	public static void addChatMsgAlarmForLocal(Activity activity, int msgType, String friendUid
			, String nickNameWithRemark, String rawMessage)
	{
		AlarmsProvider ap = provider(activity);
		if(ap != null)
			ap.addChatMessageAlarm(activity, friendUid, nickNameWithRemark
					, MessageExt.parseMessageContentPreview(activity, rawMessage, msgType), 0);
	}

	/**
	 * After a message was sent to a stranger: updates the row (type 8) with no unread change.
	 */
	public static void addATempChatMsgAlarmForLocal(Activity activity, int msgType, String uid
			, String nickName, String rawMessage)
	{
		AlarmsProvider ap = provider(activity);
		if(ap != null)
			ap.addATempChatMsgAlarm(activity, msgType, uid, nickName, rawMessage, System.currentTimeMillis(), 0);
	}

	/**
	 * After a message was sent to a group: updates the row (type 9) with no unread change.
	 */
	public static void addAGroupChatMsgAlarmForLocal(Activity activity, int msgType, String gid
			, String gname, String rawMessage)
	{
		AlarmsProvider ap = provider(activity);
		if(ap != null)
			ap.addAGroupChatMsgAlarm(msgType, gid, gname, null, rawMessage, System.currentTimeMillis(), 0);
	}

	//------------------------------------------------------------------------------ updates

	/**
	 * Adds delta to a row's unread count (never below 0). A null dataId takes the first row of the
	 * type.
	 */
	public void accumulateFlagNum(final int alarmType, final String dataId, final int delta)
	{
		runOnMain(() -> {
			ensureLoaded();
			AlarmDto d = findAlarm(alarmType, dataId);
			if(d != null)
			{
				d.setFlagNum(String.valueOf(Math.max(0, CommonUtils.getIntValue(d.getFlagNum(), 0) + delta)));
				saveToDB(d);
				notifyChanged(d);
			}
		});
	}

	/**
	 * Sets the friend-request row's unread count to 0.
	 */
	public void resetAddFriendReqAlarmFlagNum()
	{
		resetFlagNum(TYPE_FRIEND_REQ, null, 0, true);
	}

	/**
	 * Sets a row's unread count.
	 */
	public void resetFlagNum(final int alarmType, final String dataId, final int flagNum, final boolean notifyObserver)
	{
		runOnMain(() -> {
			ensureLoaded();
			AlarmDto d = findAlarm(alarmType, dataId);
			String newFlag = String.valueOf(Math.max(0, flagNum));
			if(d != null && !newFlag.equals(d.getFlagNum()))
			{
				d.setFlagNum(newFlag);
				saveToDB(d);
				if(notifyObserver)
					notifyChanged(d);
			}
		});
	}

	/**
	 * Sets the unread count of every row to 0. The table is written in the calling thread.
	 */
	public void resetAllFlagNum(Context c, final boolean notifyObserver)
	{
		AlarmsHistoryTable t = null;
		try
		{
			t = AlarmsHistoryTable.getInstance(context);
			t.open();
			t.clearAllUnread();
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		finally
		{
			if(t != null)
				t.close();
		}

		runOnMain(() -> {
			ensureLoaded();
			synchronized (alarmsData)
			{
				for(AlarmDto d : alarmsData.getDataList())
					d.setFlagNum("0");
			}
			if(notifyObserver)
				notifyChanged(null);
		});
	}

	/**
	 * Marks a row read (count 0) or unread (count 1).
	 */
	public void setupReadOrUnread(Context c, final AlarmDto amd, final boolean read)
	{
		if(amd == null)
			return;
		runOnMain(() -> {
			amd.setFlagNum(read ? "0" : "1");
			saveToDB(amd);
			notifyChanged(amd);
		});
	}

	/**
	 * Pins or unpins a row.
	 */
	public void setAlwaysTop(Context c, final boolean alwaysTop, final AlarmDto amd)
	{
		if(amd == null)
			return;
		runOnMain(() -> {
			amd.setAlwaysTop(alwaysTop);
			AlarmsHistoryTable t = null;
			try
			{
				t = AlarmsHistoryTable.getInstance(context);
				t.open();
				if(t.updateAlwaysTop(amd) <= 0)
					saveToDB(amd);
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
			finally
			{
				if(t != null)
					t.close();
			}
			sortAndNotify(false, amd, true);
		});
	}

	/**
	 * Pins or unpins a conversation; a missing row is created first (only when pinning).
	 */
	public static void doSetAlwaysTopNow(Activity activity, final boolean alwaysTop, final int alarmType
			, final String dataId, final String title)
	{
		final AlarmsProvider ap = provider(activity);
		if(ap == null || dataId == null)
			return;
		ap.runOnMain(() -> {
			AlarmDto d = ap.getAlarmDto(alarmType, dataId);
			if(d == null)
			{
				if(!alwaysTop)
					return;
				d = newAlarm(alarmType, dataId);
				d.setTitle(title);
				d.setAlarmContent("");
				d.setDate(System.currentTimeMillis());
				ap.add(d);
			}
			ap.setAlwaysTop(activity, alwaysTop, d);
		});
	}

	public void updateAlarmTitle(int alarmType, String dataId, final String title, final boolean notifyObserver)
	{
		updateAlarm(alarmType, dataId, notifyObserver, d -> d.setTitle(title));
	}

	public void updateAlarmTitleAndExtra1(int alarmType, String dataId, final String title, final String extra1
			, final boolean notifyObserver)
	{
		updateAlarm(alarmType, dataId, notifyObserver, d -> {
			d.setTitle(title);
			d.setExtraString1(extra1);
		});
	}

	/**
	 * Sets a row's preview and time (null content shows nothing; time 0 or less leaves the row
	 * undated).
	 */
	public void updateAlarmContentAndTime(int alarmType, String dataId, final String content, final long time
			, final boolean notifyObserver)
	{
		updateAlarm(alarmType, dataId, notifyObserver, d -> {
			d.setAlarmContent(content == null ? "" : content);
			d.setDate(Math.max(0, time));
		});
	}

	//------------------------------------------------------------------------------ removal

	/**
	 * Removes the row at index (from the list and the table).
	 */
	public void removeAlarm(Context c, int index, final boolean notifyObserver)
	{
		final AlarmDto d = itemAt(index);
		if(d != null)
			runOnMain(() -> remove(d, notifyObserver));
	}

	/**
	 * Removes the row at index; an index of -1 removes nothing.
	 */
	public void removeAlarm(Context c, int index, boolean notifyObserver, boolean b2, boolean b3)
	{
		removeAlarm(c, index, notifyObserver);
	}

	/**
	 * Removes a group's row (after leaving or dismissing it).
	 */
	public void removeGroupChatMessageAlarm(final String gid)
	{
		if(gid == null)
			return;
		runOnMain(() -> {
			AlarmDto d = getAlarmDto(TYPE_GROUP_CHAT, gid);
			if(d != null)
				remove(d, true);
		});
	}

	/**
	 * Clears the chat history of a conversation: types 4 and 8 one-to-one, 9 group.
	 *
	 * @param includeIndexInfo whether the row's preview is cleared too
	 * @param asyncWrite2DB unused: the history is deleted in the calling thread (ChatInfoActivity
	 *                      already calls from a background task)
	 */
	public static void clearHistoryMessages(Context c, int alarmType, String dataId, boolean includeIndexInfo
			, boolean asyncWrite2DB)
	{
		IMClientManager imc = MyApplication.getInstance(c).getIMClientManager();
		if(dataId == null)
			return;
		if(alarmType == TYPE_FRIEND_CHAT || alarmType == TYPE_TEMP_CHAT)
		{
			if(imc.getMessagesProvider() != null)
				imc.getMessagesProvider().removeMessages(c, dataId, true, true);
		}
		else if(alarmType == TYPE_GROUP_CHAT)
		{
			if(imc.getGroupsMessagesProvider() != null)
				imc.getGroupsMessagesProvider().removeMessages(c, dataId, true, true);
		}

		if(includeIndexInfo && imc.getAlarmsProvider() != null)
			imc.getAlarmsProvider().updateAlarmContentAndTime(alarmType, dataId, null, 0, true);
	}

	/**
	 * Types 6 and 7 (helpers) are defined by the system and cannot be deleted.
	 */
	public static boolean isSystemDefineAlarm(int alarmType)
	{
		return alarmType == TYPE_HELP || alarmType == TYPE_QNA;
	}

	//------------------------------------------------------------------------------ internals

	private static AlarmsProvider provider(Context c)
	{
		return MyApplication.getInstance(c).getIMClientManager().getAlarmsProvider();
	}

	private static AlarmDto newAlarm(int alarmType, String dataId)
	{
		AlarmDto d = new AlarmDto();
		d.setAlarmType(alarmType);
		d.setDataId(dataId);
		d.setFlagNum("0");
		return d;
	}

	/** Runs r now on the main thread, else posts it there. */
	private void runOnMain(Runnable r)
	{
		if(Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			MBThreadPoolExecutor.runOnMainThread(r);
	}

	private String getLocalUserUid()
	{
		RosterElementEntity localRee = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		return localRee != null ? localRee.getUser_uid() : null;
	}

	/**
	 * Loads the saved rows once the user is known (a later login of another user reloads).
	 */
	private void ensureLoaded()
	{
		String uid = getLocalUserUid();
		if(uid == null)
			return;
		synchronized (alarmsData)
		{
			if(uid.equals(loadedForUid))
				return;
			loadedForUid = uid;

			ArrayList<AlarmDto> rows = null;
			AlarmsHistoryTable t = null;
			try
			{
				t = AlarmsHistoryTable.getInstance(context);
				t.open();
				rows = t.findHistory(AlarmsHistoryTable.FindHistotyType.IncludeAll);
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
			finally
			{
				if(t != null)
					t.close();
			}

			ArrayList<AlarmDto> list = new ArrayList<AlarmDto>();
			if(rows != null)
			{
				Collections.sort(rows, ORDER);
				for(AlarmDto d : rows)
				{
					// The table has no unique key: keep one row per (type, dataId), the newest
					boolean dup = false;
					for(AlarmDto x : list)
					{
						if(x.getAlarmType() == d.getAlarmType() && x.getDataId() != null && x.getDataId().equals(d.getDataId()))
						{
							dup = true;
							break;
						}
					}
					if(!dup)
						list.add(d);
				}
			}
			alarmsData.putDataList(list, false);
			Log.i(TAG, "Loaded " + list.size() + " alarms of uid " + uid + ".");
		}
		notifyChanged(null);
	}

	/** The first row of the type whose dataId equals dataId (any dataId when it is null). */
	private AlarmDto findAlarm(int alarmType, String dataId)
	{
		synchronized (alarmsData)
		{
			for(AlarmDto d : alarmsData.getDataList())
			{
				if(d.getAlarmType() == alarmType && (dataId == null || dataId.equals(d.getDataId())))
					return d;
			}
		}
		return null;
	}

	private AlarmDto itemAt(int index)
	{
		synchronized (alarmsData)
		{
			return index >= 0 && index < alarmsData.getDataList().size() ? alarmsData.get(index) : null;
		}
	}

	private void add(AlarmDto d)
	{
		synchronized (alarmsData)
		{
			alarmsData.add(0, d, false);
		}
	}

	/**
	 * Adds or updates the row (type, dataId): title (kept when null), preview, date (0 or less
	 * means now), unread count + flagNumToAdd; then saves and notifies.
	 */
	private void putAlarm(int alarmType, String dataId, String title, String content, long date, int flagNumToAdd)
	{
		if(dataId == null)
			return;
		ensureLoaded();
		AlarmDto d = findAlarm(alarmType, dataId);
		boolean isNew = (d == null);
		if(isNew)
		{
			d = newAlarm(alarmType, dataId);
			add(d);
		}
		if(title != null)
			d.setTitle(title);
		else if(d.getTitle() == null)
			d.setTitle(dataId);
		d.setAlarmContent(content);
		d.setDate(date > 0 ? date : System.currentTimeMillis());
		d.setFlagNum(String.valueOf(Math.max(0, CommonUtils.getIntValue(d.getFlagNum(), 0) + flagNumToAdd)));
		sortAndNotify(isNew, d, true);
		saveToDB(d);
	}

	/** Finds the row, changes it, saves it, re-sorts and notifies. */
	private void updateAlarm(final int alarmType, final String dataId, final boolean notifyObserver, final Change change)
	{
		if(dataId == null)
			return;
		runOnMain(() -> {
			ensureLoaded();
			AlarmDto d = findAlarm(alarmType, dataId);
			if(d != null)
			{
				change.apply(d);
				saveToDB(d);
				sortAndNotify(false, d, notifyObserver);
			}
		});
	}

	private interface Change
	{
		void apply(AlarmDto d);
	}

	private void remove(AlarmDto d, boolean notifyObserver)
	{
		boolean removed;
		synchronized (alarmsData)
		{
			removed = alarmsData.getDataList().remove(d);
		}
		if(removed)
		{
			deleteFromDB(d);
			if(notifyObserver)
				notifyChanged(d);
		}
	}

	private void sortAndNotify(boolean added, AlarmDto d, boolean notifyObserver)
	{
		synchronized (alarmsData)
		{
			Collections.sort(alarmsData.getDataList(), ORDER);
		}
		if(notifyObserver)
			alarmsData.notifyObservers(new ArrayListObservable.UpdateDataToObserver<AlarmDto>(
					added ? ArrayListObservable.UpdateTypeToObserver.add : ArrayListObservable.UpdateTypeToObserver.unknow, d));
	}

	private void notifyChanged(AlarmDto d)
	{
		alarmsData.notifyObservers(new ArrayListObservable.UpdateDataToObserver<AlarmDto>(
				ArrayListObservable.UpdateTypeToObserver.unknow, d));
	}

	/** Updates the saved row, or inserts it when there is none. */
	private void saveToDB(AlarmDto d)
	{
		if(d.getDataId() == null)
			return;
		AlarmsHistoryTable t = null;
		try
		{
			t = AlarmsHistoryTable.getInstance(context);
			t.open();
			if(t.updateHistory(d) <= 0)
			{
				// A new row starts unpinned in the table, so the pin flag is written after it
				if(t.insertHistory(d) > 0 && d.isAlwaysTop())
					t.updateAlwaysTop(d);
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		finally
		{
			if(t != null)
				t.close();
		}
	}

	private void deleteFromDB(AlarmDto d)
	{
		if(d.getDataId() == null)
			return;
		AlarmsHistoryTable t = null;
		try
		{
			t = AlarmsHistoryTable.getInstance(context);
			t.open();
			t.deleteHistory(d.getAlarmType(), d.getDataId());
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		finally
		{
			if(t != null)
				t.close();
		}
	}

	/**
	 * The world channel (BBS) row: one AlarmDto with one observer, which gets update(null, dto).
	 */
	public static class BBSAlarmData
	{
		private AlarmDto data = null;
		private Observer observer = null;

		public void setObserver(Observer observer)
		{
			this.observer = observer;
		}

		/**
		 * @return the latest world channel message, or null before the first one
		 */
		public AlarmDto getData()
		{
			return data;
		}

		/**
		 * Sets the unread count to 0.
		 */
		public synchronized void resetFlagNum(boolean notifyObserver)
		{
			if(data == null)
				return;
			data.setFlagNum("0");
			if(notifyObserver)
				fire();
		}

		private synchronized void put(String senderUid, String senderNickName, String content, int flagNumToAdd)
		{
			if(data == null)
				data = newAlarm(TYPE_GROUP_CHAT, senderUid);
			data.setDataId(senderUid);
			data.setTitle(senderNickName);
			data.setAlarmContent(content);
			data.setDate(System.currentTimeMillis());
			data.setFlagNum(String.valueOf(Math.max(0, CommonUtils.getIntValue(data.getFlagNum(), 0) + flagNumToAdd)));
			fire();
		}

		private void fire()
		{
			Observer o = observer;
			if(o != null)
				o.update(null, data);
		}
	}
}
