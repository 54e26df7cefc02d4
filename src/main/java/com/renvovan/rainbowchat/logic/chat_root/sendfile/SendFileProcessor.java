/*
 * Sends a local file as a chat message in two phases. First it checks the file and computes its
 * MD5 in a background task. Then it records an outgoing file message in the local chat data and
 * starts the upload; the network message is sent only after the upload reports success. Instances
 * keep the constructor's context, target, chat type and path for doSend, beforeSend and the
 * hashing task, while doSendLogic is static and takes everything as arguments.
 */
package com.renvovan.rainbowchat.logic.chat_root.sendfile;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.eva.android.ToolKits;
import com.eva.android.widget.DataLoadingAsyncTask;
import com.eva.android.widget.WidgetUtils;
import com.eva.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_group.utils.GMessageHelper;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TMessageHelper;
import com.renvovan.rainbowchat.logic.chat_root.model.FileMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.model.MessageExt;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadManager;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

/** 发文件功能的处理类。
 * 
 * <p><b>本类更多说明：</b>
 * 本类供各种聊天相关逻辑使用。
 */

public class SendFileProcessor
{
	private static final String TAG = SendFileProcessor.class.getSimpleName();

	private Context context = null;
	
	private String filePath = null;
	
	protected String toId = null;
	protected String toName = null;// 私聊时不需要
	/**
	 * Chat type, compared with the friend, guest and group constants; any other value stores no
	 * message and sends nothing.
	 */
	protected String usedFor = "";
	
	public SendFileProcessor(Context context, String usedFor, String toId, String toName, String filePath)
	{
		this.context = context;
		
		this.usedFor = usedFor;
		
		this.toId = toId;
		this.toName = toName;// 私聊时不需要
		
		this.filePath = filePath;
	}
	
	public void doSend(){	
		
		// 检查发送文件操作的合法性
		boolean beforeSendOK = beforeSend();
		// beforeSend has already told the user why, so nothing more is shown here.
		if(!beforeSendOK)
			return;
		
		
		File file = new File(this.filePath);
		
		/** 计算文件MD5码的异步耗时Task */
		// 这里计算MD5时就异步去做，因为万一大文件呢 ，免得阻塞UI线程导致用户无法继续其它操作
		new DataLoadingAsyncTask<String, Integer, String>(this.context, "文件准备中，请稍候..")
		{
			@Override
			protected String doInBackground(String... params) 
			{
				try 
				{
					// Any hashing error becomes a null result, which onPostExecuteImpl turns into
					// a cancel notice.
					return ToolKits.getFileMD5(filePath);	
				} 
				catch (Exception e) {
					Log.w(TAG, e);
					return null;
				}
			}

			@Override
			protected void onPostExecuteImpl(Object output)
			{
				if(output != null && output instanceof String)
				{
					String fileMD5 = (String)output;
					
					doSendLogic(context, toId, toName, usedFor, filePath, fileMD5);
				}
				else
				{
					WidgetUtils.showToast(context, "文件的MD5码计算失败，发送已被取消！", WidgetUtils.ToastType.WARN);
				}
			} 
		}.execute();
	}
	
	/**
	 * Checks run in order: missing or null path, then directory, then size. The result is true
	 * only for an existing regular file of 1 to 26214400 bytes; any exception also yields false,
	 * with a retry notice.
	 */
	public boolean beforeSend()
	{
		boolean sucess = false;
		
		try 
		{
			/* 获得要发送的文件 */
			File file = new File(this.filePath);
			
			/* 检查文件的合法性（这个检查其实有必要） */
			if (this.filePath == null || !file.exists()) 
			{
				Log.w(TAG, "【SendFile】要发送的文件" + filePath + "不存在，本地发送没有继续！");
				WidgetUtils.showToast(context, "文件不存在，发送已被取消！", WidgetUtils.ToastType.WARN);
			}
			else if(file.isDirectory())
			{
				Log.w(TAG, "【SendFile】要发送的" + filePath + "不是文件，本地发送没有继续！");
				WidgetUtils.showToast(context, "不是文件，发送已被取消！", WidgetUtils.ToastType.WARN);
			}
			// 允许发送的文件大小上限为26214400字节（25MB）
			else if(file.length() > 26214400L || file.length() <=0 )
			{
				Log.w(TAG, "【SendFile】要发送的文件" + filePath + "大小非法，"
						+ "(MAX=26214400字节)，本地发送没有继续！");
				
				WidgetUtils.showWithDialog(context, "文件超限提示"
						, "文件过大，当前允许最大发送"
							+ CommonUtils.getConvenientFileSize(26214400d, 0)
							+ "的文件，本次发送已取消！");
			}
			else
			{
				sucess = true;
			}
		}
		catch (Exception e) 
		{
			Log.e(TAG, "【SendFile】文件发送前的检查过程中出错了！" , e);
			WidgetUtils.showToast(context, "文件发送失败，请重试！", WidgetUtils.ToastType.INFO);
		}
		
		return sucess;
	}
	
	
	public static void doSendLogic(Context context, String toId, String toName, String usedFor, String filePath, String fileMD5)
	{
		File f = new File(filePath);
		String fileName = f.getName();
		long fileLength = f.length();
		
	    BigFileUploadManager um = 
	    		MyApplication.getInstance(context).getIMClientManager().getBigFileUploadManager();
		// Uploads are keyed by MD5, so two different paths with identical content count as one
		// task and the second send is refused. With no upload manager the check is skipped.
		if(um != null && um.isUploading(fileMD5))
		{
		
			Log.d(TAG, "【大文件上传】要上传的大文件："+filePath+"， 已存在相同的上传任务，本次任务没有继续！");
			WidgetUtils.showToast(context, 
					"文件" + fileName + "已经在发送中，无需重复发送！"
					, WidgetUtils.ToastType.INFO);
			return;
		}
		
		Message cme = null;
		// One fingerprint is shared by the local record and the deferred network send, so both
		// describe the same message.
		String fingerPring = Protocal.genFingerPrint();

    	// 实例化一个文件Meta信息对象
		final FileMeta fileMeta = new FileMeta(fileName, fileMD5, fileLength, filePath);
		
		// When usedFor matches none of the three types, cme stays null and the upload below still
		// starts with it.
		if(Const.CHAT_TYPE_FREIDN$CHAT.equals(usedFor))
		{
			cme = ChatDataHelper.addChatMessageData_outgoing(context, toId, 
					MessageExt.createChatMsgEntity_OUTGO_FILE(fileMeta, fingerPring));
		}
		else if(Const.CHAT_TYPE_GUEST$CHAT.equals(usedFor))
		{
			cme = TChatDataHelper.addChatMessageData_outgoing(context, toId, 
					MessageExt.createChatMsgEntity_OUTGO_FILE(fileMeta, fingerPring));
		}
		else if(Const.CHAT_TYPE_GROUP$CHAT.equals(usedFor))
		{
			cme = GChatDataHelper.addChatMessageData_outgoing(context, toId, 
					MessageExt.createChatMsgEntity_OUTGO_FILE(fileMeta, fingerPring));
		}
		
		final String fingerPringForObserver = fingerPring;
		// 用于在业务逻辑的改变时通知对应的UI执行更新逻辑。
        // 注意：此observer对象只能是一个新建的，不能是静态哦（因为要携带本次要上传的文件信息,
		// 而这个文件信息又是局部变量哦）
		Observer observerForFileUploadProcessOK = new Observer() {
			@Override
			public void update(Observable observable, Object data)
			{
					// 注意：文件消息的真正发送动作，被拖延到了文件上传服务器成功后
					FileMeta fm = new FileMeta(fileName, fileMD5, fileLength, null);
					if(Const.CHAT_TYPE_FREIDN$CHAT.equals(usedFor))
					{
						// The cast requires the context passed in to be an Activity; any other
						// context throws here once the upload finishes.
						MessageHelper.sendFileMessageAsync((Activity)context, toId, fm, fingerPringForObserver, null);
					}
					else if(Const.CHAT_TYPE_GUEST$CHAT.equals(usedFor))
					{
						TMessageHelper.sendFileMessageAsync((Activity)context, toId, toName, fm, fingerPringForObserver, null);
					}
					else if(Const.CHAT_TYPE_GROUP$CHAT.equals(usedFor))
					{
						GMessageHelper.sendFileMessageAsync((Activity)context, toId, fm, fingerPringForObserver, null);
					}
			}
		};

		// Hands the local record and the observer to the upload; the observer's update is what
		// finally sends the message.
		SendFileHelper.processBigFileUpload(context, fileName, filePath, fileMD5
				, cme, observerForFileUploadProcessOK);
	}
}
