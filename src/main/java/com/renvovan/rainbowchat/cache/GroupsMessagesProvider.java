/*
 * Keeps each group's in-memory message list bounded and backs it with the group chat history
 * table. putMessage first checks the cached count for the group. When the count has passed the
 * cap, it cuts the front of the list down to MAX_PAGE * LINE_PER_PAGE entries before handing the
 * new message to the parent class. The history hooks each resolve the local user, open the shared
 * GroupChatHistoryTable instance and run one operation keyed by that user's uid. They close the
 * table in a finally block and log and swallow any failure, and they return without touching the
 * table when no local user is present.
 */
package com.renvovan.rainbowchat.cache;

import android.content.Context;
import android.util.Log;

import com.eva.android.ArrayListObservable;
import com.eva.epc.common.util.ReflectHelper;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.sqlite.GroupChatHistoryTable;

import java.util.ArrayList;

/**
 * 群聊消息缓存数据路由类。
 *
 */
public class GroupsMessagesProvider extends MessagesProvider {
	private static String TAG = GroupsMessagesProvider.class.getSimpleName();
	/** 最大页数 */
	private static final int MAX_PAGE = 5;
	/** 每页最大行数 */
	private static final int LINE_PER_PAGE = 10;
	
	@Override
	public void putMessage(Context context, String someoneId, Message me) {
		// Trimming happens before the parent stores the new message, so the count after a put can
		// be one above the cap: with 60 cached messages the list is cut to 50, and the put leaves
		// 51.
		boolean isOverflow = this.isOverflow(context, someoneId);
		Log.d(TAG, "【群聊】当前消息总数=" + this.getMessages(context, someoneId).getDataList().size()
				+ ", 允许的每页行数=" + GroupsMessagesProvider.LINE_PER_PAGE + ", 最大页数=" + GroupsMessagesProvider.MAX_PAGE
				+ ", 是否溢出？" + isOverflow);
		if (isOverflow)
			this.trimForOverflow(context, someoneId);
		
		super.putMessage(context, someoneId, me);
	}

	/**
	 * Returns the first cached message of the group whose parent fingerprint equals the given one.
	 * It returns null when the fingerprint is null, the group has no cached list, or nothing
	 * matches. It reads the allFriendsMessages map directly, so only messages already in memory
	 * are searched.
	 */
	public Message findMessageByParentFingerPrint(String groupId, String fingerPrintOfParent) {
		Message getIt = null;
		// 父消息指纹ID不为null
		if (fingerPrintOfParent != null) {

			// 获取它的所有群聊消息列表（根据群ID）
			ArrayListObservable<Message> someoneMessages = allFriendsMessages.get(groupId);
			// 消息列表数据有效
			if (someoneMessages != null && someoneMessages.getDataList().size() > 0) {
				for (Message m : someoneMessages.getDataList()) {
					// 发现一条消息的父消息指纹与给定的指纹相同
					if (fingerPrintOfParent.equals(m.getFingerPrintOfParent()))
					{
						// 本条消息就是要找的，这里返回它
						getIt = m;
						break;
					}
				}
			}
		}

		return getIt;
	}

	@Override
	protected void saveHistory(Context context, String someoneId, Message me) {
		// 世界聊天不需要保存消息记录
		if(GroupEntity.isWorldChat(someoneId))
			return;
		
		// Rows are stored per local user, so without a logged-in user there is no owner uid and
		// nothing is saved.
		RosterElementEntity localRee = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if(localRee == null)
			return;
		
		
		GroupChatHistoryTable groupchatMessageTable = null;
        try {
	        groupchatMessageTable = GroupChatHistoryTable.getInstance(context);
	        groupchatMessageTable.open();

	        // 将本条新消息插入数据库
	        groupchatMessageTable.insertHistory(localRee.getUser_uid(), someoneId, me);
        }
        catch(Exception e){
            Log.w(TAG, e);
        }
        finally
        {
            try {
                if(groupchatMessageTable != null)
                	groupchatMessageTable.close();
            }
            catch (Exception e){}
        }
	}
	
	@Override
	protected void loadHistory(Context context, ArrayListObservable<Message> messageArray, String groupId) {
		if(messageArray == null)
			return;

		RosterElementEntity localRee = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if(localRee == null)
			return;
		
		
		GroupChatHistoryTable groupchatMessageTable = null;
        try
	    {
        	groupchatMessageTable = GroupChatHistoryTable.getInstance(context);
        	// The table is opened once for both the pruning of old rows and the read that follows,
        	// so the loaded history never contains rows the prune just removed.
        	groupchatMessageTable.open();

            // 先自动删除太旧的数据
            groupchatMessageTable.deleteOldHistory(localRee.getUser_uid(), groupId);

		    // 读取指定的聊天记录
            ArrayList<Message> cachedChatMessageData = groupchatMessageTable.findHistory(localRee.getUser_uid(), groupId);
            
            // 把读取到的聊天记录插入到ListView数据结构中去
    		if(cachedChatMessageData != null && cachedChatMessageData.size() > 0)
    		{
    			// 完善时间显示样式
    			for(int i = cachedChatMessageData.size() - 1; i >= 0; i--)
    			{
    				Message theMessage = cachedChatMessageData.get(i);
    				// The element at i+1 is treated as the previous message because the insertion
    				// loop below reverses the order. Query rows [a, b, c] are each added at index
    				// 0, giving [c, b, a] followed by any messages already cached, so b sits
    				// directly above a. The last row has nothing above it and gets null.
    				Message previousMessage = i==cachedChatMessageData.size() - 1 ? null : cachedChatMessageData.get(i + 1);
    				this.setMessageShowTopTime(theMessage, previousMessage);
    			}
    			
    			// With the false flag each row is inserted without an observer notification, and
    			// the loaded rows end up ahead of any messages already in the list.
    			for(Message cme : cachedChatMessageData)
    			  messageArray.add(0, cme, false);
    		}
		}
    	catch(Exception e){
            Log.w(TAG, e);
        }
    	finally
        {
            try {
                if(groupchatMessageTable != null)
                	groupchatMessageTable.close();
            }
            catch (Exception e){}
        }
	}

	@Override
	protected void deleteHistory(Context context, String someoneId) {
		// Removes all stored rows for this group under the local user; a null group id or a
		// missing user returns before the table is opened.
		RosterElementEntity localRee = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if(localRee == null || someoneId == null)
			return;

		GroupChatHistoryTable groupChatHistoryTable = null;
        try {
        	groupChatHistoryTable = GroupChatHistoryTable.getInstance(context);
        	groupChatHistoryTable.open();

            // 删除指定聊天记录
        	groupChatHistoryTable.deleteHistory(localRee.getUser_uid(), someoneId);
        }
        catch(Exception e){
            Log.w(TAG, e);
        }
        finally
        {
            try {
                if(groupChatHistoryTable != null)
                	groupChatHistoryTable.close();
            }
            catch (Exception e){}
        }
	}
	
	@Override
	protected void deleteHistoryWithFp(Context context, String fpForMessage) {
		// Deletes stored rows matching one message fingerprint for the local user; unlike the
		// other hooks it takes no group id.
		RosterElementEntity localRee = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if(localRee == null || fpForMessage == null)
			return;

		GroupChatHistoryTable groupChatHistoryTable = null;
        try {
        	groupChatHistoryTable = GroupChatHistoryTable.getInstance(context);
        	groupChatHistoryTable.open();

            // 删除指定聊天记录
        	groupChatHistoryTable.deleteHistoryWithFp(localRee.getUser_uid(), fpForMessage);
        }
        catch(Exception e){
            Log.w(TAG, e);
        }
        finally
        {
            try {
                if(groupChatHistoryTable != null)
                	groupChatHistoryTable.close();
            }
            catch (Exception e){}
        }
	}
	
	/**
	 * 检查群聊消息是否超出上限。
	 * 
	 * @param context
	 * @param someoneId
	 * @return
	 */
	private boolean isOverflow(Context context, String someoneId) {
		// Integer division means the count must reach 60 before this is true: 59 / 10 = 5, which
		// is not greater than 5, while 60 / 10 = 6 is.
		return (this.getMessages(context, someoneId).getDataList().size() / GroupsMessagesProvider.LINE_PER_PAGE) > GroupsMessagesProvider.MAX_PAGE;
	}
	
	private void trimForOverflow(Context context, String someoneId) {
		ArrayListObservable<Message> al = this.getMessages(context, someoneId);
		
		Log.d(TAG, "【群聊】trim前的消息总数="+this.getMessages(context, someoneId).getDataList().size()+"[1]");
		// This is the number of entries above the cap of 50. For 60 cached messages it is 10, and
		// removeRange(0, 10) then drops indices 0 through 9.
		int willToTrimCount = al.getDataList().size() - (GroupsMessagesProvider.MAX_PAGE * GroupsMessagesProvider.LINE_PER_PAGE);
		// ArrayList.removeRange is protected, so it is reached through ReflectHelper on the list
		// backing the observable.
		if(willToTrimCount > 0) {
			// 移除最早的消息，只保留上限数量的消息
			ReflectHelper.invokeMethod(ArrayList.class, al.getDataList(), "removeRange", new Class[]{int.class, int.class}, new Object[]{0, willToTrimCount}, true);
		}
		Log.d(TAG, "【群聊】trim后的消息总数="+this.getMessages(context, someoneId).getDataList().size()+"[2]");
	}
}
