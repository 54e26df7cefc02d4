/*
 * Holds the process-wide IM client state. It points the MobileIMSDK connection settings at the
 * backend or, when BuildConfig.USE_ZEROCHAT_DOMAINS is set, at a loopback port served by
 * ImWebSocketBridge. It then registers the three SDK event listeners and builds the cache
 * providers and the file, revoke and mall managers. The constructor runs init once, and
 * initMobileIMSDK is guarded by _init, so a second call does nothing until releaseMobileIMSDK
 * clears the flag. Screens record which chat, temporary chat, group or video call is in front
 * through setters that other code reads back. doLogoutIMServer sends the logout on a background
 * thread, then releases everything on the main thread and notifies the caller.
 */
package com.renvovan.rainbowchat;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eva.android.widget.WidgetUtils;
import com.renvovan.mall.MallGlobal;
import com.renvovan.mall.MallGlobalImpl;
import com.renvovan.rainbowchat.cache.AlarmsProvider;
import com.renvovan.rainbowchat.cache.FaceDataProvider;
import com.renvovan.rainbowchat.cache.FriendsListProvider;
import com.renvovan.rainbowchat.cache.FriendsReqProvider;
import com.renvovan.rainbowchat.cache.GroupsMessagesProvider;
import com.renvovan.rainbowchat.cache.GroupsProvider;
import com.renvovan.rainbowchat.cache.MessagesProvider;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.vv.IVideoActivity;
import com.renvovan.rainbowchat.logic.chat_friend.vv.VVP2PProvider;
import com.renvovan.rainbowchat.logic.chat_group.impl.ProhibitSpeechCheckerProvider;
import com.renvovan.rainbowchat.logic.chat_root.impl.MessageRevokingManager;
import com.renvovan.rainbowchat.logic.main.LoginActivity;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileDownloadManager;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadManager;
import com.renvovan.rainbowchat.network.im.ChatBaseEventListener;
import com.renvovan.rainbowchat.network.im.ChatMessageEventListener;
import com.renvovan.rainbowchat.network.im.MessageQoSListener;

import java.util.Observer;

import net.x52im.mobileimsdk.android.ClientCoreSDK;
import net.x52im.mobileimsdk.android.conf.ConfigEntity;
import net.x52im.mobileimsdk.android.core.LocalDataSender;
import net.x52im.mobileimsdk.android.utils.MBThreadPoolExecutor;

/**
 * IM核心功能的上线管理、消息收、发管理类。
 * <p>
 * 本类的主要功能有：
 * <ol>
 * 	<li>IM SDK主要业务通知（包括连接状态、掉线、登陆/注销、消息收、发质量等）的监听；</li>
 * 	<li>维护前后台状态信息（包括当前前台正在打开的聊天界面的相关信息、当前账号的好友数据等）；</li>
 * </ol>
 *
 */
public class IMClientManager implements MallGlobal.RobotimeMallProvider
{
	/**
	 * Log tag used by the static logout task below.
	 */
	private static String TAG = IMClientManager.class.getSimpleName();

	/** 上下文对象 */
	private final Application applicationContext;
	/**
	 * 是否已初始化，true表示已经初始化了，否则未初始化
	 */
	private boolean _init;
	/** IM SDK业务连接等事件监听实现类对象 */
	private ChatBaseEventListener baseEventListener = null;
	/** IM SDK消息接收监听实现类对象 */
	private ChatMessageEventListener transDataListener = null;
	/** IM SDK消息QoS监听实现类对象 */
	private MessageQoSListener messageQoSListener = null;
	/** 当前登录用户自已的详细信息 */
	private RosterElementEntity localUserInfo = null;
	/** 单聊消息 */
	private MessagesProvider messagesProvider = null;
	/** 群聊消息 */
	private GroupsMessagesProvider groupsMessagesProvider = null;
	/** 闹铃提醒 */
	private AlarmsProvider alarmsProvider = null;
	/** 我的好友列表 */
	private FriendsListProvider friendsListProvider = null;
	/** 群组列表 */
	private GroupsProvider groupsProvider = null;
	/** 表情 */
	private FaceDataProvider faceDataProvider = null;
	/** 好友请求 */
	private FriendsReqProvider friendsReqProvider = null;
	/**
	 * 大数据文件上传管理者对像
	 */
	private BigFileUploadManager bigFileUploadManager = null;
	/**
	 * 大数据文件下载管理者对像
	 */
	private BigFileDownloadManager bigFileDownloadManager = null;
	/**
	 * 聊天消息撤回现场管理者对像
	 */
	private MessageRevokingManager messageRevokingManager = null;
	/**
	 * 商城相关数据加载管理者。
	 */
	private MallGlobal robotimeMall = null;
	/**
	 * 当前正在聊天的好友uid。
	 */
	private String currentFrontChattingUserUID = null;
	/**
	 * 当前正在聊天的临时聊天的好友uid。
	 */
	private String currentFrontTempChattingUserUID = null;
	/**
	 * 当前已打开的群组的ID。
	 */
	private String currentFrontGroupChattingGroupID = null;
	/** 当前已打开的音视频聊天界面的引用 */
	private IVideoActivity currentVideoChattingActivity = null;
	/** 是否需要刷新照片列表 */
	private boolean needRefreshPhotoListForUpdate = false;

	static {
		WidgetUtils.toastTypeSurport = 31;
	}

	/**
	 * Building an instance writes the static ConfigEntity fields, so the host and port chosen here
	 * apply to the whole SDK, not just to this object.
	 */
	public IMClientManager(Application appContext)
	{
		this.applicationContext = appContext;

		init();
	}
	
	private void init()
	{
		// 配置MobileIMSDK
		ConfigEntity.serverIP = BuildConfig.BACKEND_HOST;
		// These direct backend values stay in effect only while the flag below is off.
		ConfigEntity.serverPort = BuildConfig.IM_PORT;
		if (BuildConfig.USE_ZEROCHAT_DOMAINS) {
			// IM连接经本地端口转发到WebSocket服务
			ConfigEntity.serverIP = "127.0.0.1";
			ConfigEntity.serverPort = ImWebSocketBridge.start(
					SystemConfig.getImServerURL());
		}
		
		// Runs after ConfigEntity is set, so the SDK is initialized with the final host and port.
		initMobileIMSDK();
	}
	
	/**
	 * 初始化IM SDK及各类缓存provider，已初始化时不重复执行。
	 * <p>
	 * 注意：该方法调用完成后，并非代表已登录服务器成功。
	 * 对应的释放方法见{@link #releaseMobileIMSDK()}。
	 */
	public void initMobileIMSDK()
	{
		// 只初始化一次
		if(!this._init)
		{
			// 设置基本的事件监听
			this.baseEventListener = new ChatBaseEventListener(applicationContext);
			// New listener objects are created on every first or repeated initialization; any old
			// ones are dropped.
			this.transDataListener = new ChatMessageEventListener(applicationContext);
			this.messageQoSListener = new MessageQoSListener(applicationContext);
			
			// 初始化MobileIMSDK框架
			ClientCoreSDK.getInstance().init(applicationContext);
			ClientCoreSDK.getInstance().setChatBaseEvent(this.baseEventListener);
			ClientCoreSDK.getInstance().setChatMessageEvent(this.transDataListener);
			// These three registrations are undone in releaseMobileIMSDK, which sets each listener
			// back to null.
			ClientCoreSDK.getInstance().setMessageQoSEvent(this.messageQoSListener);
			//### 设置心跳防掉线周期时间为5秒（此时间间隔越小，
			//### 网络防掉线越稳定，但携带的宽带流量也稍有提高）
			ConfigEntity.setSenseMode(ConfigEntity.SenseMode.MODE_5S);
			// Turns SDK debug logging off even in a debug build.
			ClientCoreSDK.DEBUG = false;

			// 初始化各类缓存provider
			this.friendsListProvider = new FriendsListProvider();
			this.groupsProvider = new GroupsProvider();
			this.messagesProvider = new MessagesProvider();
			this.groupsMessagesProvider = new GroupsMessagesProvider();
			// Among these providers only AlarmsProvider takes the context; faceDataProvider is not
			// built here but is created on demand in getFaceDataProvider.
			this.alarmsProvider = new AlarmsProvider(applicationContext);
			this.friendsReqProvider = new FriendsReqProvider();
			
			// 文件上传者任务初始化
			this.bigFileUploadManager = new BigFileUploadManager(applicationContext);
			// 文件下载者任务初始化
			this.bigFileDownloadManager = new BigFileDownloadManager(applicationContext);
			// 聊天消息撤回现场管理者初始化
			this.messageRevokingManager = new MessageRevokingManager();
			// Mall相关参数初始化
			this.robotimeMall = new MallGlobalImpl(SystemConfig.getServerRoot() + "/rainbowchat_pro/");

			// The flag is set last, so if any constructor above throws, _init stays false and the
			// next call rebuilds everything from the start.
			this._init = true;
		}
	}

	/**
	 * 注销IM SDK，并恢复到初始状态。
	 */
	public void releaseMobileIMSDK()
	{
		// The SDK is released before the flag is cleared, so initMobileIMSDK can run again
		// afterwards.
		ClientCoreSDK.getInstance().release();
		this.resetInitFlag();
		
		//## 设置回空的监听器
		ClientCoreSDK.getInstance().setChatBaseEvent(null);
		ClientCoreSDK.getInstance().setChatMessageEvent(null);
		ClientCoreSDK.getInstance().setMessageQoSEvent(null);

		// After this, the getters for the user, the front chat IDs and the providers return null
		// until initMobileIMSDK runs again. The upload and download managers and robotimeMall keep
		// their objects. messageRevokingManager is cleared, not nulled, so a second release still
		// reaches it without a null reference. faceDataProvider is rebuilt on its next getter
		// call.
		this.localUserInfo = null;
		this.currentFrontGroupChattingGroupID = null;
		this.currentFrontTempChattingUserUID = null;
		this.currentFrontChattingUserUID = null;
		this.friendsListProvider = null;
		this.groupsProvider = null;
		this.messagesProvider = null;
		this.groupsMessagesProvider = null;
		this.alarmsProvider = null;
		this.faceDataProvider = null;
		this.friendsReqProvider = null;
		this.currentVideoChattingActivity = null;

		// 禁言检查数据清空
		ProhibitSpeechCheckerProvider.getInstance().clear();

		// 消息撤回现场清空
		this.messageRevokingManager.clear();

		// The VVP2PProvider release runs on an SDK pool thread, so it may still be in progress
		// when this method returns.
		final Context context = applicationContext;
		MBThreadPoolExecutor.runInBackground(() -> {
			// 释放P2P点到点音视频相关资源
			VVP2PProvider vp = VVP2PProvider.getInstance(context);
			vp.release();
		});
	}
	
	/**
	 * 重置初始化标识，以便下次可重新初始化。
	 */
	private void resetInitFlag()
	{
		// Only releaseMobileIMSDK calls this.
		this._init = false;
	}

	/**
	 * 获得IM SDK消息接收监听实现类对象。
	 * 
	 * @return 
	 */
	public ChatMessageEventListener getTransDataListener()
	{
		return this.transDataListener;
	}
	
	/**
	 * 获得IM SDK的业务连接等事件监听实现实例对像。
	 * 
	 * @return
	 */
	public ChatBaseEventListener getBaseEventListener()
	{
		return this.baseEventListener;
	}
	
	/**
	 * 获得IM SDK消息QoS监听实现类对象。
	 * 
	 * @return
	 */
	public MessageQoSListener getMessageQoSListener()
	{
		return messageQoSListener;
	}
	
	/**
	 * 获得大文件上传管理者对像。
	 * 
	 * @return
	 */
	public BigFileUploadManager getBigFileUploadManager()
	{
		return bigFileUploadManager;
	}

	/**
	 * 获得大文件下载管理者对像。
	 * 
	 * @return
	 */
	public BigFileDownloadManager getBigFileDownloadManager()
	{
		return bigFileDownloadManager;
	}

	/**
	 * 获得聊天消息撤回现场管理者对像。
	 * 
	 * @return {@link MessageRevokingManager}
	 */
	public MessageRevokingManager getMessageRevokingManager() {
		return messageRevokingManager;
	}

	/**
	 * 获得Mall商城参数相关信息。
	 *
	 * @return
	 */
	@Override
	public MallGlobal getRobotimeMall()
	{
		return this.robotimeMall;
	}
	
	/**
	 * @return the currentFrontChattingUserUID
	 */
	public String getCurrentFrontChattingUserUID()
	{
		return currentFrontChattingUserUID;
	}

	/**
	 * @param currentFrontChattingUserUID the currentFrontChattingUserUID to set
	 */
	public void setCurrentFrontChattingUserUID(String currentFrontChattingUserUID)
	{
		// Within this class only releaseMobileIMSDK resets the front chat, temporary chat and
		// group IDs.
		this.currentFrontChattingUserUID = currentFrontChattingUserUID;
	}

	/**
	 * 设置当前临时聊天的好友uid。
	 * 
	 * @param currentFrontTempChattingUserUID 用户uid
	 */
	public void setCurrentFrontTempChattingUserUID(String currentFrontTempChattingUserUID) {
		this.currentFrontTempChattingUserUID = currentFrontTempChattingUserUID;
	}
	
	/**
	 * 获得当前临时聊天的好友uid。
	 * 
	 * @return 当前临时聊天的好友uid
	 */
	public String getCurrentFrontTempChattingUserUID() {
		return this.currentFrontTempChattingUserUID;
	}

	/**
	 * 设置当前正在打开聊天界面的群聊id。
	 *
	 * @param currentFrontGroupChattingGroupID 当前正在打开聊天界面的群聊id
	 */
	public void setCurrentFrontGroupChattingGroupID(String currentFrontGroupChattingGroupID) {
		this.currentFrontGroupChattingGroupID = currentFrontGroupChattingGroupID;
	}

	/**
	 * 获得当前正在打开聊天界面的群聊id。
	 *
	 * @return 当前正在打开聊天界面的群聊id
	 */
	public String getCurrentFrontGroupChattingGroupID() {
		return this.currentFrontGroupChattingGroupID;
	}

	/**
	 * @return the needRefreshPhotoListForUpdate
	 */
	public boolean isNeedRefreshPhotoListForUpdate()
	{
		// releaseMobileIMSDK does not reset this flag, so its value survives a logout.
		return needRefreshPhotoListForUpdate;
	}

	/**
	 * @param needRefreshPhotoListForUpdate the needRefreshPhotoListForUpdate to set
	 */
	public void setNeedRefreshPhotoListForUpdate(boolean
			needRefreshPhotoListForUpdate)
	{
		this.needRefreshPhotoListForUpdate = needRefreshPhotoListForUpdate;
	}
	
	/**
	 * 获得本地登录用户自已的详细信息。
	 * 
	 * @return
	 */
	public RosterElementEntity getLocalUserInfo()
	{
		return localUserInfo;
	}

	/**
	 * 设置当前登录用户
	 * 
	 * @param un 用户
	 */
	public void setLocalUserInfo(RosterElementEntity un) {
		// isLocalUser and doLogoutIMServer treat a null user as nobody logged in.
		localUserInfo = un;
	}

	/**
	 * 判断remoteUid用户与当前登陆的是否是同一个用户？
	 * 
	 * @param remoteUid 被判断的用户
	 * @return true表示两者是同一个用户，否则不是
	 */
	public boolean isLocalUser(String remoteUid)
	{
		RosterElementEntity localUserInfo = this.getLocalUserInfo();
		// Returns false when nobody is logged in or remoteUid is null. With a local uid of "100",
		// isLocalUser("100") is true and isLocalUser(null) is false.
		return localUserInfo != null && remoteUid != null
				&& remoteUid.equals(localUserInfo.getUser_uid());
	}

	/**
	 * 获取当前登录用户的“好友列表”缓存Provider对象。
	 * 
	 * @return 好友列表缓存
	 */
	public FriendsListProvider getFriendsListProvider() {
		return friendsListProvider;
	}
	/**
	 * 获取当前登录用户的“组列表”缓存Provider对象。
	 * 
	 * @return 组列表缓存
	 */
	public GroupsProvider getGroupsProvider() {
		return groupsProvider;
	}

	/**
	 * 获取闹钟信息的Provider对象。
	 * 
	 * @return 闹钟缓存
	 */
	public AlarmsProvider getAlarmsProvider() {
		return alarmsProvider;
	}

	/**
	 * 获得消息数据缓存Provider对象。
	 * 
	 * @return
	 */
	public MessagesProvider getMessagesProvider() {
		return messagesProvider;
	}

	/**
	 * 获得群聊消息数据缓存Provider对象。
	 *
	 * @return
	 */
	public GroupsMessagesProvider getGroupsMessagesProvider() {
		return groupsMessagesProvider;
	}


	/**
	 * 获得表情数据缓存Provider对象。
	 * 
	 * @return 表情数据缓存
	 */
	public FaceDataProvider getFaceDataProvider() {
		// This is the only provider created on first access, so this getter never returns null,
		// even right after releaseMobileIMSDK nulled the field.
		if(this.faceDataProvider == null)
			this.faceDataProvider = new FaceDataProvider(applicationContext);
		return faceDataProvider;
	}

	/**
	 * 获得好友请求缓存provider对像。
	 * 
	 * @return
	 */
	public FriendsReqProvider getFriendsReqProvider() {
		return friendsReqProvider;
	}
	
	/**
	 * Reset to null by releaseMobileIMSDK.
	 */
	public IVideoActivity getCurrentVideoChattingActivity() {
		return currentVideoChattingActivity;
	}

	public void setCurrentVideoChattingActivity(IVideoActivity currentVideoChattingActivity) {
		this.currentVideoChattingActivity = currentVideoChattingActivity;
	}
	
	/**
	 * 使用异步线程方式全局向IM服务器发出注销退出的命令。
	 * 无论最终是否注销成功，都会执行清理操作（本地）。
	 *
	 * @param context 上下文对象
	 * @param obsForSucess 注销成功后执行的观察者对象
	 */
	public static void doLogoutIMServer(Context context, Observer obsForSucess)
	{
		// The observer travels as the execute argument and is stored in the task's own field,
		// which shadows the method parameter.
		new AsyncTask<Object, Integer, Integer>() {
			
			private Observer obsForSucess = null;
			
			@Override
			protected Integer doInBackground(Object... paramsObs) {
				// -1 means no logout was sent, either because no user was logged in or because
				// sendLoginout threw. Otherwise it holds the SDK's return code, and 0 counts as
				// success below.
				int code  = -1;
				
				try
				{
					if(paramsObs != null && paramsObs.length > 0) {
						obsForSucess = (Observer)paramsObs[0];
					}

					// The logout command is sent only while a local user is set.
					if(MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo() != null)
						code = LocalDataSender.getInstance().sendLoginout();
				}
				catch (Exception e)
				{
					Log.e(TAG, "错误发生于doLogout:sendLoginout时："+e.getMessage(), e);
				}
			    
				return code;
			}
			
			@Override
		    protected void onPostExecute(Integer code) {
				// Runs on the main thread after doInBackground and logs the outcome only if a user
				// is still set.
				if(MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo() != null) {
					if(code == 0) {
						Log.d(LoginActivity.class.getSimpleName(), "注销登陆请求已成功发出！");
					} else {
						Log.w(LoginActivity.class.getSimpleName(), "注销登陆请求发送失败。错误码是："+ code + "！");
					}
				}

				// Release runs whatever the code was, even -1, so local state is always torn down.
				// A failure here is logged and does not stop the observer call.
				try
				{
                    MyApplication.getInstance(context).getIMClientManager().releaseMobileIMSDK();
				}
				catch (Exception e)
				{
					Log.e(TAG, "错误发生于logoutMobileIMSDK:onPostExecute:releaseMobileIMSDK()时："+e.getMessage(), e);
				}
				
				// update(null, null) is called after release whether or not the logout request was
				// sent successfully.
				if(obsForSucess != null)
					obsForSucess.update(null, null);
		    }
		}.execute(obsForSucess);
	}
}
