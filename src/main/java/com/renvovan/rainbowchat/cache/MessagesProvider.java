/*
 * Keeps each friend's chat messages in memory, filling a friend's list from the local chat history
 * table the first time it is asked for, and tracks sent messages still waiting for a reply.
 * putMessage gets the list through getMessages, sets the timestamp flag against the last message,
 * appends, puts a fingerprinted message that is not yet at send status 1 into the ghost map, and
 * then writes it to the database. friendReceivedMessage or sendToFriendFaild later take entries
 * out of the ghost map. A reply that arrives before its message is put is kept in a static set,
 * and putMessage consumes it to mark the message received at once. Removal returns a RemoveResult
 * carrying the neighbouring message, and lookups scan a list for a fingerprint and return a
 * FindResult.
 */
package com.renvovan.rainbowchat.cache;

import android.content.Context;
import android.util.Log;

import com.eva.android.ArrayListObservable;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.sqlite.ChatHistoryTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 聊天消息临时数据容器.
 * <p>
 * 该类较简单，提供的功能基本上是增删查，但容器数据直接涉及到聊天消息的增删查，业务层极为重要。
 * <p>
 */
public class MessagesProvider
{
	private static final String TAG = MessagesProvider.class.getSimpleName();
	
	/** 所有的消息缓存slot. key=为friendUID（朋友uid），value=该朋友的聊天记录数据 */
	protected ConcurrentHashMap<String, ArrayListObservable<Message>> allFriendsMessages = new ConcurrentHashMap<String, ArrayListObservable<Message>>();

	/**
	 * QoS机制中关键的对象成员：已发出但尚未收到应答的消息，key=消息指纹码，value=该消息对象.
	 * <br>
	 * 详见：
	 * 1>{@link #putMessage(Context, String, Message)}
	 * 2>{@link #friendReceivedMessage(String)}
	 * 3>{@link #sendToFriendFaild(String)}
	 */
	protected ConcurrentHashMap<String, Message> allFriendsMessagesGhostForNoReceived = new ConcurrentHashMap<String, Message>();

	/**
	 * Fingerprints whose reply matched no waiting message: a message is put here only after its send
	 * returned, so a fast reply can come first (see {@link #receivedBeforePut(String)}).
	 */
	private static final Set<String> receivedBeforePutFingerPrints = ConcurrentHashMap.newKeySet();

	/**
	 * 添加一个消息到缓存中.
	 * <p>
	 * 在容器中为key为uid的朋友的消息列表中添加后，会自动触发{@link ArrayListObservable}经典组件所带的观察者模式进行通知，以便
	 * 于界面层刷新消息的显示！
	 * 该方法，是构成整个SDK 业务层UI数据刷新的通知核心方法之一。
	 * 
	 * @param context
	 * @param uid 朋友的uid
	 * @param me 要添加的消息对象
	 */
	public void putMessage(Context context, String uid, Message me)
	{
		// A reply that came before the message is put here marks it received at once
		if(me.getFingerPrintOfProtocal() != null && receivedBeforePutFingerPrints.remove(me.getFingerPrintOfProtocal()))
			me.setSendStatus(1);

		// 缓存前先检查缓存数据是否存在，此时数据有可能从本地sqlite中读取
		ArrayListObservable<Message> messages = getMessages(context, uid);
		
		// When no list comes back, only the in-memory append is skipped; the ghost map and
		// database steps below still run for this message.
		if(messages != null)
		{
			Message msgPre = null;

			// 当前要添加的消息即存在有上条聊天记录的前提下
			int messagesCount = messages.getDataList().size();
			// New messages go to the end, so the last element is the previous one; with an empty
			// list msgPre stays null and setMessageShowTopTime marks this message to show its
			// time.
			if(messagesCount > 0)
				msgPre = messages.get(messagesCount - 1);
			
			// 与上一条消息间隔超过120秒时才显示聊天的时间戳
			setMessageShowTopTime(me, msgPre);
			
			// 将消息添加到朋友聊天信息缓存中，此处会有通知观察者的处理动作，详见本方法注释
			messages.add(me);

		}
		
		// 有指纹码的消息放入ghost列表中，以便等待应答
		if(me.getFingerPrintOfProtocal() != null && me.getSendStatus() != 1)
		{
			// A message already set to status 1 by an early reply stays out of the map, so the map
			// holds only messages still waiting. Because the key is the fingerprint, a second
			// message with the same fingerprint replaces the first entry.
			allFriendsMessagesGhostForNoReceived.put(me.getFingerPrintOfProtocal(), me);
			Log.w(TAG, "【QoS------------A0】fingerPrint="+me.getFingerPrintOfProtocal()+"已发出，正在放入ghost列表中哦."+allFriendsMessagesGhostForNoReceived.size());
		}
		
		// The save runs whether or not the list was found, and a database failure is only logged,
		// so the in-memory add is never undone.
		saveHistory(context, uid, me);
	}
	
	/**
	 * 读取到某个朋友的聊天数据对象，如果该消息数据尚不在内存中，则创建并从本地聊天记录数据表中加载.
	 * <p>
	 * 注：此方法无论如何一定会保证有可用的缓存的数据结构并返回，区别在于有可能从本地数据库读取历史聊天记录初始化进来的。
	 * 
	 * @param context
	 * @param uid 朋友的uid
	 * @return
	 */
	public ArrayListObservable<Message> getMessages(Context context, String uid)
	{
		// 读取指定uid的朋友的聊天记录缓存
		ArrayListObservable<Message> someoneMessages = allFriendsMessages.get(uid);
		// A new list is filled from the database while it is still local, so it only becomes
		// visible in the map after loading has finished.
		if(someoneMessages == null)
		{
			// 如果缓存中没有的时候就从本地数据库中初始化进缓存
			someoneMessages = new ArrayListObservable<Message>();
			loadHistory(context, someoneMessages, uid);
			// If two threads load the same uid at once, putIfAbsent keeps the first list and the
			// other freshly loaded one is dropped; that is why the return reads the map again
			// instead of using someoneMessages.
			allFriendsMessages.putIfAbsent(uid, someoneMessages);
		}
		
		return allFriendsMessages.get(uid);
		
	}

	/**
	 * 根据消息指纹码在指定朋友的消息缓存中查找消息.
	 * 
	 * @param friendUid
	 * @param fingerPrint
	 * @return 找到的消息对象，未找到则返回null
	 */
	public Message findMessageByFingerPrint(String friendUid, String fingerPrint)
	{
		// This wrapper drops the index; null covers a null fingerprint, a friend with no list in
		// memory, and no match.
		FindResult r = findMessageByFingerPrintX(friendUid, fingerPrint);
		if(r != null)
			return r.getMessage();

		return null;
	}

	/**
	 * 根据消息指纹码在指定朋友的消息缓存中查找消息.
	 * 该方法，可同时获取到要查找的目标Message对象的索引哦。
	 *
	 * @param friendUid
	 * @param fingerPrint
	 * @return 查找结果，未找到则返回null
	 */
	public FindResult findMessageByFingerPrintX(String friendUid, String fingerPrint)
	{
		if(fingerPrint != null)
		{
			// Only lists already in memory are searched, and history is never loaded here, so a
			// friend whose list was never opened gives null.
			ArrayListObservable<Message> someoneMessages = allFriendsMessages.get(friendUid);
			if(someoneMessages != null && someoneMessages.getDataList().size() > 0)
			{
				// The scan runs from oldest to newest and returns the first match, so with
				// duplicate fingerprints the earliest message wins.
				for(int i = 0; i < someoneMessages.getDataList().size(); i++)
				{
					Message m = someoneMessages.getDataList().get(i);
					if(fingerPrint.equals(m.getFingerPrintOfProtocal()))
						return new FindResult(m, i);
				}
			}
		}

		return null;
	}

	/**
	 * 根据消息指纹码删除指定朋友的消息缓存中的一条消息.
	 *
	 * @param context
	 * @param friendUid
	 * @param fingerPrint
	 * @param deleteLocalData 是否也要从本地聊天记录中删除此消息
	 * @return 删除结果
	 */
	public RemoveResult removeMessage(Context context, String friendUid, String fingerPrint, boolean deleteLocalData)
	{
		// 找到要删除的那条消息的索引位置
		int index = findIndexByFingerPrint(friendUid, fingerPrint);
		// 按索引位执行删除操作
		RemoveResult removeResult = removeMessage(friendUid, index);
		// When the fingerprint is not found, the index is -1 and the result stays not deleted, so
		// the database row is left alone even if deleteLocalData is true.
		if(removeResult.isDeletedSucess())
		{
			if(deleteLocalData)
			{
				// 从本地聊天记录中删除此消息内容
				deleteHistoryWithFp(context, fingerPrint);
			}
		}
		else
			Log.w(TAG, "removeMessage时，removeResult.isDeletedSucess()?"+removeResult.isDeletedSucess()+".");

		return removeResult;
	}

	/**
	 * 根据消息指纹码查找消息在指定朋友的消息缓存中的索引.
	 *
	 * @param friendUid
	 * @param fingerPrint
	 * @return 索引，未找到则返回-1
	 */
	public int findIndexByFingerPrint(String friendUid, String fingerPrint)
	{
		FindResult r = findMessageByFingerPrintX(friendUid, fingerPrint);
		if(r != null)
			return r.getIndex();
		return -1;
	}

	/**
	 * 删除某个人的聊天消息缓存中的指定索引位置的消息数据.
	 * <p>
	 * 在容器中为key为uid的朋友的消息列表中删除该朋友的 聊天缓存时，会自动触发{@link ArrayListObservable}
	 * 经典组件所带的观察者模式进行通知，以便于界面层刷新消息的显示！
	 * <p>
	 * 该方法不会改变要删除元素的索引后面的元素的排序！
	 * <p>
	 * 该方法，是构成整个SDK 业务层UI数据刷新的通知核心方法之一。
	 *
	 *
	 * @param friendUid 朋友的uid
	 * @param index 要删除的元素的下标
	 */
	public synchronized RemoveResult removeMessage(String friendUid, int index)
	{
		// The result starts as not deleted and is only filled when the index is in range and the
		// list returns a removed message. Exceptions are logged and the unfilled result is
		// returned, so callers check isDeletedSucess instead of catching.
		RemoveResult result = new RemoveResult();
		
		try
		{

			if (index >= 0)
			{
				// 取出缓存中这个朋友的聊天消息数据
				ArrayListObservable<Message> someoneMessages = allFriendsMessages.get(friendUid);

				int dataListCount = someoneMessages != null ? someoneMessages.getDataList().size() : 0;
				if (someoneMessages != null && dataListCount > 0)
				{
					// 当参数的索引合法时
					if(index <= dataListCount - 1)
					{
						// 当删除的是最后一条时
						boolean isLast = index == (dataListCount - 1);
						/* 读取被删除元素的前一条或后一条消息，主要用于上层逻辑处理（如重新决定相邻消息是否显示时间），
						 * 上层通过观察者模式，也只能得到被删除的元素是谁，这很不够.
						 * 注意：如果前后没有元素的返回的就是null，调用的地方注意空判断！
						 * */
						Message previousRemovedMessage = null;
						Message behingRemoveMessage = null;
						// Only one neighbour is captured. Example with three messages: index 2
						// gives previous = element 1 and behind = null; index 0 gives behind =
						// element 1 and previous = null; index 1 gives behind = element 2.
						if(isLast)
						{
							int previousRemovedIndex = index - 1;
							// 此时正好是起始索引的元素，此时自已前面没有元素[null]
							if(previousRemovedIndex >= 0)
								previousRemovedMessage = someoneMessages.get(previousRemovedIndex);
						}
						else
						{
							int behingRemovedIndex = index + 1;
							// 取出被删除元素后面的一个元素
							if(behingRemovedIndex <= dataListCount - 1)
								behingRemoveMessage = someoneMessages.get(behingRemovedIndex);
						}

						// 按索引的位置删除元素
						Message beRemoved = someoneMessages.remove(index, true);

						// A null return from remove leaves the result unset even though the index
						// was valid.
						if(beRemoved != null)
							result.setDeletedSucess(true)
								.setDeletedMessage(beRemoved)
								.setLast(isLast)
								.setPreviousDeletedMessage(previousRemovedMessage)
								.setBehindDeletedMessage(behingRemoveMessage);
					}
				}
			}
			else
			{
				// Any negative index ends here, including the -1 that findIndexByFingerPrint
				// returns for no match.
				Log.w(TAG, "removeMessage时，无效的index=" + index + "，无法完成删除操作！");
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		
		return result;
	}
	
	/**
	 * 删除某个人的聊天消息缓存.
	 * <p>
	 * 在容器中为key为uid的朋友的消息列表中删除该朋友的聊天缓存时，会自动触发{@link ArrayListObservable}
	 * 经典组件所带的观察者模式进行通知，以便于界面层刷新消息的显示！
	 * <p>
	 * 该方法，是构成整个SDK 业务层UI数据刷新的通知核心方法之一。
	 * 
	 * @param context
	 * @param uid 朋友的uid
	 * @param deleteLocalDatas 是否也要将本地聊天记录一并删除
	 * @param notifyObserver
	 */
	public void removeMessages(Context context, String uid, boolean deleteLocalDatas, boolean notifyObserver)
	{
		// 取出缓存中这个朋友的聊天消息数据
		ArrayListObservable<Message> someoneMessages = allFriendsMessages.get(uid);

		// 缓存中有这个朋友的聊天消息数据
		if(someoneMessages != null)
		{
			// 清空该朋友的聊天消息
			someoneMessages.clear(notifyObserver);
		}

		// 需要一并删除本地聊天记录
		if(deleteLocalDatas)
		{
			// The database rows are deleted even when the friend has no list in memory. The map
			// entry itself is kept as an emptied list, not removed.
			deleteHistory(context, uid);
		}
	}
	
	/**
	 * 通知所有朋友的消息缓存的观察者刷新.
	 */
	public void notifyAllObserver()
	{
		Iterator<String> keys = allFriendsMessages.keySet().iterator();
		while(keys.hasNext())
		{
			String key = keys.next();
			ArrayListObservable<Message> aol = allFriendsMessages.get(key);
			if(aol != null)
			{
				// Each friend's list gets a notice of type unknow with no data, so observers have
				// to refresh from the list itself rather than from the payload.
				ArrayListObservable.UpdateDataToObserver d = new ArrayListObservable.UpdateDataToObserver(ArrayListObservable.UpdateTypeToObserver.unknow, null);
				aol.notifyObservers(d);
			}
		}
	}
	
	/**
	 * 判断两条消息间的间隔时间，以确定指定消息需要显示聊天的“最顶部”的时间戳哦.
	 * <p>
	 * 聊天时间显示逻辑：当没有上一条消息或间隔时间大于120s的时候，就需要显示时间。
	 * 
	 * @param theMessage
	 * @param previousMessage
	 */
	public static void setMessageShowTopTime(Message theMessage, Message previousMessage)
	{
		if(theMessage != null)
		{
			if(previousMessage == null)
				theMessage.setShowTopTime(true);
			else
			{
				// Example: previous at 1,000,000 ms and this message at 1,130,000 ms gives 130,000
				// > 120,000, so the time is shown; a gap of exactly 120,000 ms does not show it.
				// The flag is only ever set to true here, never cleared.
				if((theMessage.getDate() - previousMessage.getDate()) > (2 * 60 * 1000l))
				{
					theMessage.setShowTopTime(true);
				}
			}
		}
	}
	
	/**
	 * 将指定消息存入本地数据库中(当前用户uid+朋友uid+要存储的消息对象)
	 * 
	 * @param me 要存的消息对象
	 */
	protected void saveHistory(Context context, String uid, Message me)
	{
		// 取出当前登陆用户的信息
		RosterElementEntity localRee = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		// Without a logged-in user there is no owner uid for the row, so the message stays in
		// memory only.
		if(localRee == null)
			return;

        ChatHistoryTable chatMessageTable = null;
		try
		{
			// 打开本地数据库：open()之后不管是否执行成功，都一定要close()
			chatMessageTable = ChatHistoryTable.getInstance(context);
			// open() is inside the try, so a failure there still reaches finally; errors from
			// close() are swallowed so they cannot hide the outcome of the insert.
			chatMessageTable.open();
			// 将消息内容入到数据库中
			chatMessageTable.insertHistory(localRee.getUser_uid(), uid, me);
		}
		catch(Exception e)
		{
			Log.w(TAG, e);
		}
		finally
		{	
			if(chatMessageTable != null)
			{
				try
				{
					// 关闭数据库
					chatMessageTable.close();
				}
				catch(Exception e) 
				{}
			}
		}
	}
	
	/**
	 * 从本地聊天记录数据库中加载历史数据到参数的数组缓存中.
	 * 
	 * @param context
	 * @param messageArray 要存放到的消息集合
	 * @param uid 朋友的uid
	 */
	protected void loadHistory(Context context, ArrayListObservable<Message> messageArray, String uid)
	{
		if (messageArray != null)
		{
			// 取出当前登陆用户的信息
			RosterElementEntity localRee = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
			// Without a logged-in user the list is returned to getMessages empty and is still
			// cached as that friend's list.
			if(localRee == null)
				return ;
			
            ChatHistoryTable chatMessageTable = null;
			try
			{
				// 打开本地数据库：open()之后不管是否执行成功，都一定要close()
				chatMessageTable = ChatHistoryTable.getInstance(context);
				chatMessageTable.open();
				
				// 先在聊天记录读取之前先删除掉此人超出保存期限的聊天记录
				long oldBeDelete = chatMessageTable.deleteOldHistory(localRee.getUser_uid(), uid);
				Log.i(TAG, "删除与uid:"+uid+"的超出存储期限的老聊天消息完成，影响的行数为："+oldBeDelete);
				
				// 从数据库中将聊天内容读取出来
				ArrayList<Message> cachedChatMessageData = chatMessageTable.findHistory(localRee.getUser_uid(), uid);
				
				// The loops treat findHistory's list as newest first: the element at i+1 is the
				// earlier message. Example with rows [C, B, A]: A gets no previous and shows its
				// time, B is compared with A, and C with B.
				if(cachedChatMessageData != null && cachedChatMessageData.size() > 0)
				{
					// 读取进来后需要在时间上处理一下，是否显示聊天的时间
					for(int i = cachedChatMessageData.size() - 1; i >= 0; i--)
					{
						final Message theMessage = cachedChatMessageData.get(i);
						Message previousMessage = null;
						// The last row is the oldest, so it has no previous message and always
						// gets the timestamp.
						if(!(i == cachedChatMessageData.size() - 1))
							previousMessage = cachedChatMessageData.get(i+1);
						
						// 与上一条消息间隔超过120秒时才显示聊天的时间戳
						MessagesProvider.setMessageShowTopTime(theMessage, previousMessage);
					}
					
					
					// Inserting each row at index 0 reverses the order, so [C, B, A] ends up as
					// [A, B, C], oldest first, matching the append-at-end order putMessage uses.
					for (final Message cme : cachedChatMessageData)
					{
						// 按索引位0加入缓存，后续新消息则从数组末尾加入；
						// 读取历史记录时不触发界面刷新
						messageArray.add(0, cme, false);
					}

					Log.i(TAG, "与uid:"+uid+"本地历史记录读取完成，读取的行数为："+cachedChatMessageData.size());
				}
				else
				{
					Log.i(TAG, "与uid:"+uid+"本地历史记录读取完成，但没有数据记录.");
				}
			}
			catch(Exception e)
			{
				// A failure partway through leaves whatever rows were already added in the list,
				// and getMessages caches that list as it is.
				Log.w(TAG, e);
			}
			finally
			{
				if(chatMessageTable != null)
				{
					try
					{
						// 关闭数据库
						chatMessageTable.close();
					}
					catch (Exception e2)
					{}
				}
			}
		}
	}
	
	/**
	 * 从本地聊天记录数据库中删除当前 用户和指定好友一整段历史数据.
	 * 
	 * @param context
	 * @param friendUid 要删除消息对象方的uid
	 */
	protected void deleteHistory(Context context, String friendUid)
	{
		// 取出当前登陆用户的信息
		RosterElementEntity localRee = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		// 当前用户和对方的uid都不能为空才执行
		if(localRee == null || friendUid == null)
			return ;
		
        ChatHistoryTable chatHistoryTable  = null;
		try
		{
			// 打开本地数据库：open()之后不管是否执行成功，都一定要close()
			chatHistoryTable = ChatHistoryTable.getInstance(context);
			chatHistoryTable.open();
			
			// 从数据库中删除与该好友的聊天记录
			chatHistoryTable.deleteHistory(localRee.getUser_uid(), friendUid);
		}
		catch(Exception e)
		{
			Log.w(TAG, e);
		}
		finally
		{
			// close() runs only when getInstance returned a table; otherwise there is nothing to
			// release.
			if(chatHistoryTable  != null)
			{
				try
				{
					// 关闭数据库
					chatHistoryTable .close();
				}
				catch (Exception e2)
				{}
			}
		}
	}

	/**
	 * 从本地聊天记录数据库中删除当前 用户的这条聊天数据.
	 *
	 * @param context
	 * @param fpForMessage
	 */
	protected void deleteHistoryWithFp(Context context, String fpForMessage)
	{
		// 取出当前登陆用户的信息
		RosterElementEntity localRee = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		// 当前用户和消息指纹码都不能为空才执行
		if(localRee == null || fpForMessage == null)
			return ;

		ChatHistoryTable chatHistoryTable  = null;
		try
		{
			// 打开本地数据库：open()之后不管是否执行成功，都一定要close()
			chatHistoryTable = ChatHistoryTable.getInstance(context);
			// Rows are matched only by the owner uid and the fingerprint, not by friend uid,
			// unlike deleteHistory.
			chatHistoryTable.open();

			// 从数据库中删除该指纹码对应的聊天记录
			chatHistoryTable.deleteHistoryWithFp(localRee.getUser_uid(), fpForMessage);
		}
		catch(Exception e)
		{
			Log.w(TAG, e);
		}
		finally
		{
			if(chatHistoryTable  != null)
			{
				try
				{
					// 关闭数据库
					chatHistoryTable .close();
				}
				catch (Exception e2)
				{}
			}
		}
	}

	/**
	 * 当收到朋友的应答后要作的处理.
	 * 就是要将指定指纹码的消息包从ghost中删除掉。
	 *
	 * @param fingerPrint
	 */
	public void friendReceivedMessage(String fingerPrint)
	{
		if(fingerPrint != null)
		{
			// remove returns null when the fingerprint is not waiting, for example after a timeout
			// or when the message was put already received; nothing is logged in that case. This
			// method does not record early replies itself; receivedBeforePut is a separate call.
			if(allFriendsMessagesGhostForNoReceived.remove(fingerPrint) != null)
			{
				Log.w(TAG, "【QoS------------R1】fingerPrint="+fingerPrint+"已收到应答，已从ghost中删除！"+allFriendsMessagesGhostForNoReceived.size());
			}
		}
	}

	/**
	 * Keeps the fingerprint of a reply that found no waiting message, for the message still to be put.
	 */
	public static void receivedBeforePut(String fingerPrint)
	{
		// The set is static, so it is shared by every MessagesProvider instance. An entry stays
		// until a putMessage with the same fingerprint takes it out.
		receivedBeforePutFingerPrints.add(fingerPrint);
	}

	public ConcurrentHashMap<String, Message> getAllFriendsMessagesGhostForNoReceived()
	{
		// Returns the live map itself, so changes made by callers change the waiting state used
		// here.
		return allFriendsMessagesGhostForNoReceived;
	}

	/**
	 * 消息未收到应答且超时后，将其从ghost中删除.
	 *
	 * @param fingerPrint
	 */
	public void sendToFriendFaild(String fingerPrint)
	{
		if(fingerPrint != null)
		{
			// The removal does not check whether the entry is present, so calling this after a
			// reply has already arrived only logs.
			allFriendsMessagesGhostForNoReceived.remove(fingerPrint);
			Log.w(TAG, "【QoS------------R2】fingerPrint="+fingerPrint+"未收到应答且超时了，已从ghost中删除！"+allFriendsMessagesGhostForNoReceived.size());
		}
	}




	/**
	 * 消息删除动作的结果对象.
	 */
	public static class RemoveResult
	{
		/**
		 * Stays false unless removeMessage finds and removes the message.
		 */
		private boolean deletedSucess = false;
		private boolean last = false;
		private Message deletedMessage;
		/** 被删除消息的前一条消息记录（仅在删除的是最后一条时设置） */
		private Message previousDeletedMessage;
		/** 被删除消息的后一条消息记录，如果删除的是最后一条时，此值肯定为null */
		private Message behindDeletedMessage;

		public boolean isDeletedSucess()
		{
			return deletedSucess;
		}

		public RemoveResult setDeletedSucess(boolean deletedSucess)
		{
			this.deletedSucess = deletedSucess;
			return this;
		}

		public Message getDeletedMessage()
		{
			return deletedMessage;
		}

		public RemoveResult setDeletedMessage(Message deletedMessage)
		{
			this.deletedMessage = deletedMessage;
			return this;
		}

		public Message getPreviousDeletedMessage()
		{
			return previousDeletedMessage;
		}

		public RemoveResult setPreviousDeletedMessage(Message previousDeletedMessage)
		{
			this.previousDeletedMessage = previousDeletedMessage;
			return this;
		}

		public Message getBehindDeletedMessage()
		{
			return behindDeletedMessage;
		}

		/**
		 * This setter returns void, unlike the others, so it has to be the last call in a setter
		 * chain, as it is in removeMessage.
		 */
		public void setBehindDeletedMessage(Message behindDeletedMessage)
		{
			this.behindDeletedMessage = behindDeletedMessage;
		}

		public boolean isLast()
		{
			return last;
		}

		public RemoveResult setLast(boolean last)
		{
			this.last = last;
			return this;
		}
	}

	/**
	 * 消息查找的返回结果对象.
	 */
	public static class FindResult
	{
		private Message message;
		/**
		 * The -1 default is always overwritten by the constructor, which is the only one this
		 * class has.
		 */
		private int index = -1;

		public FindResult(Message message, int index)
		{
			this.message = message;
			this.index = index;
		}

		public Message getMessage()
		{
			return message;
		}

		public void setMessage(Message message)
		{
			this.message = message;
		}

		public int getIndex()
		{
			return index;
		}

		public void setIndex(int index)
		{
			this.index = index;
		}
	}
}
