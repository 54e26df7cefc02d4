/*
 * Turns the shared image viewer into a preview screen whose function button sends the shown image.
 * On send, the loaded bitmap is re-encoded at quality 75 over its source file, and that file is
 * renamed after the MD5 of the new bytes. An outgoing image message carrying the new name is then
 * added to the local chat data for the chat type. The chain runs fireOpr, decreaseAndRenameSize,
 * renameUseMD5, the observer that sets processedFileName, then doSendLogic, and the screen closes
 * whatever the outcome.
 */
package com.renvovan.rainbowchat.logic.chat_root.sendimg;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.eva.android.BitmapHelper;
import com.eva.android.UriToFileHelper;
import com.eva.android.widget.ImageViewActivity;
import com.eva.android.widget.WidgetUtils;
import com.eva.epc.common.file.FileHelper;
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_root.model.MessageExt;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

/** 发送图片前的图片预览和发送界面。
 * 
 * <p><b>本发送图片前的界面说明：</b>
 * 本界面基于图片查看器公共类{@link ImageViewActivity}实现。
 */

public class PreviewAndSendActivity extends ImageViewActivity
{
	private static final String TAG = PreviewAndSendActivity.class.getSimpleName();
	
	/** 以75%的原图质量*/
	private final int COMPRESS_QUALITY = 75;
	
	/** 发送图片功能：在用户选择完图片后，发送逻辑中对该图片进行质量压缩并重命名(为了唯一性)文件名后得到的最终发送图片文件名 */
	private String processedFileName = null;
	
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		// The base views must exist before the function bar, button 1 and the gallery button below
		// can be changed.
		super.initViews(savedInstanceState);

		// 设置发送图片的大标题
		setTitle($$(R.string.chat_sendpic_preview_and_send_title));
		
		// 显示标题栏上的功能按钮1，按钮内容为：发送图片
		getFunctionBarLayout().setVisibility(View.VISIBLE);
		getFunctionButton1().setVisibility(View.VISIBLE); 
		getFunctionButton1().setText(getString(R.string.chat_sendpic_image_view_sendpic));

		// 用于保存到相册的按钮在这儿无需显示
		mBtnSavePicToGalery.setVisibility(View.GONE);
	}
	
	@Override
	protected void fireOpr()
	{
		// 图片降低质量并重命名操作成功后的回调Observer
		Observer notifyObserverAfterSucess = new Observer(){@Override
			public void update(Observable observable, Object data)
			{
				// 真正的最终图片文件名就被设置到了这里
				processedFileName = (String)data;
			}
		};
		
		// 【图片点了“使用”按钮 】
		// 开始图片降低质量并重命名
		boolean decreaseSizeOK = decreaseAndRenameSize(
				this, 
				this.mImageDataType, 
				this.mImageDataSrc, 
				this.mBmOriginalForView, 
				COMPRESS_QUALITY, 
				notifyObserverAfterSucess);
		// processedFileName is already set by now, because renameUseMD5 calls the observer
		// synchronously before returning true.
		if(decreaseSizeOK)
		{
			// 将最终的降低质量和重命名成功后的文件名传入发送逻辑中进行发送逻辑处理
			doSendLogic(this, this.mExData1, this.mExData2, processedFileName);
		}
		else
		{
			// Compression or rename failed, so no message is added to the chat.
			WidgetUtils.showToast(this, $$(R.string.chat_sendpic_preview_and_send_compressfailed), WidgetUtils.ToastType.WARN);
		}
		
		// finally, must finish this view.
		finish();
	}
	
	/**
	 * 发送图片的业务逻辑处理入口。
	 * <p>
	 * 根据聊天类型，将质量压缩重命名后的图片以图片消息的形式添加到对应的聊天数据中。
	 * 
	 * @param context
	 * @param clickedUid 聊天界面的对方UID
	 * @param chatType 聊天界面类型，见{@link Const#CHAT_TYPE_FREIDN$CHAT }等相关常量的定义
	 * @param renamedFile 质量压缩重命名后的图片文件名
	 */
	public static void doSendLogic(Context context, String clickedUid, String chatType, String renamedFile)
	{
		// A fresh fingerprint is made for each message. The method only adds the record to the
		// local chat data through the helper for the chat type, and an unmatched chatType adds
		// nothing.
		final String fingerPring = Protocal.genFingerPrint();

		if(Const.CHAT_TYPE_FREIDN$CHAT.equals(chatType))
		{
			ChatDataHelper.addChatMessageData_outgoing(context, clickedUid, 
					MessageExt.createChatMsgEntity_OUTGO_IMAGE(renamedFile, fingerPring));
		}
		else if(Const.CHAT_TYPE_GUEST$CHAT.equals(chatType))
		{
			TChatDataHelper.addChatMessageData_outgoing(context, clickedUid, 
					MessageExt.createChatMsgEntity_OUTGO_IMAGE(renamedFile, fingerPring));
		}
		else if(Const.CHAT_TYPE_GROUP$CHAT.equals(chatType))
		{
			
			GChatDataHelper.addChatMessageData_outgoing(context, clickedUid, 
					MessageExt.createChatMsgEntity_OUTGO_IMAGE(renamedFile, fingerPring));
		}
	}
	

	
	/**
	 * 使用系统API选取完图片后提交时：进行图片压缩并重命名(为了唯一性)操作。
	 * 
	 * @param context
	 * @param imageDataType
	 * @param imageDataSrc
	 * @param bmOriginalForView
	 * @param compressQuality 质量参数：范围：[0，100]，数值越大图片质量压缩效果越不明显
	 * @param notifyObserverAfterSucess
	 * @return
	 */
	public static boolean decreaseAndRenameSize(Context context, int imageDataType, String imageDataSrc, Bitmap bmOriginalForView, int compressQuality, Observer notifyObserverAfterSucess)
	{
		// Stays false unless the bitmap exists, the source path resolves, the bitmap is saved and
		// the rename succeeds; exceptions are logged and also give false.
		boolean sucess = false;

		/* 原始图片未被加载出来的话，是绝不允许本操作的 */
		if(bmOriginalForView == null)
		{
			return false;
		}

		int compress = 0;
		Bitmap decreasedBm = null;

		File savedPath = null;
		try
		{
			// 0：本地文件路径
			if(imageDataType == 0)
			{
				// Type 0 is a plain file path and type 1 (below) a content Uri resolved to a file;
				// any other type leaves savedPath null, which is logged and fails.
				File file = new File(imageDataSrc);
				savedPath = file;
			}
			// 1：ContentProvider的Uri
			else if(imageDataType == 1)
			{
				Uri uri = Uri.parse(imageDataSrc);
				File file = UriToFileHelper.uri2File(context, uri);
				savedPath = file;
			}
			else
				Log.w(TAG, "无效的imageDataType=" + imageDataType);

			if(savedPath != null)
			{
				// 使用已加载出来的图片进行质量压缩并保存到文件
				boolean compressOk = BitmapHelper.saveBitmapToFile(compress == 0 ? bmOriginalForView : decreasedBm, compressQuality, savedPath);
				if(compressOk)
				{
					Log.d(TAG, "【SendPic】质量压缩完成，压缩质量为：" + compressQuality + ", 临时文件保存路径是：" + savedPath);

					{
						// Renaming comes after saving, so the MD5 is taken from the re-encoded
						// bytes and the final name changes with compressQuality.
						boolean renameOk = renameUseMD5(context, savedPath, notifyObserverAfterSucess);
						if(renameOk)
						{
							Log.d(TAG, "【SendPic】要发送的图片重命名完成.");

							sucess = true;
						}
						else
						{
							Log.e(TAG, "【SendPic】要发送的图片重命名失败！");
						}
					}
				}
				else
				{
					Log.w(TAG, "【SendPic】质量压缩失败！！！压缩质量为：" + compressQuality + ", 将要保存路径是：" + savedPath);
				}
			}
			else
			{
				Log.e(TAG, "【SendPic】质量压缩时，压缩完成后将要保存的路径居然是null ？！savedPath=" + savedPath);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "【SendPic】降低图片质量的过程中出错了！" , e);
		}

		return sucess;
	}

	/**
	 * 用图片文件的md5码重命名文件，重命名后的文件名通过notifyObserverAfterSucess通知给调用者
	 * （在{@link #fireOpr()}中该文件名会被存放到{@link #processedFileName}中）。
	 * 
	 * @param context
	 * @param tempFileSavedPath
	 * @param notifyObserverAfterSucess
	 * @return
	 */
	private static boolean renameUseMD5(Context context, File tempFileSavedPath, Observer notifyObserverAfterSucess)
	{
		// Reads the whole file into memory to hash it and builds a name from the MD5 through
		// SendImageHelper. It renames the file within its own directory, then hands only the new
		// bare name to the observer before returning true.
		boolean sucess = false;

		try
		{
			/* 将选取的图片从文件中读取出来 */
			byte[] tempFileData = FileHelper.readFileWithBytes(tempFileSavedPath);
			// An unreadable file fails before any hashing.
			if(tempFileData == null)
				return false;

			/* 计算该图片文件的md5 */
			String tempFileMD5 = getTempFileMD5(tempFileData);
			if(tempFileMD5 == null)
				return sucess;
			// 用md5码作为图片文件名的一部分
			String fileNameUsedMd5 = SendImageHelper.constructImageFileName(tempFileMD5);

			// 用文件的md5码重命名一下文件名
			File fileAfterRename = null;
			try
			{
				// 利用存放路径和md5码，重新构造一个图片文件
				fileAfterRename = new File(tempFileSavedPath.getParent() + "/" + fileNameUsedMd5);
				// 将临时文件重命名成文件名
				if(!tempFileSavedPath.renameTo(fileAfterRename))
					return sucess;

				// 本次极限用md5码作为文件名的工作完成后，通过observer机制将经过重命名后的最终图片文件名通过回调的方式通知给调用者
				if(notifyObserverAfterSucess != null)
					notifyObserverAfterSucess.update(null, fileAfterRename.getName());
			}
			catch (Exception e)
			{
				Log.e(TAG, "【SendPic】将临时文件" + tempFileSavedPath + "重命名失败了，上传将不能继续！", e);

				// 处理失败时删除重命名后的目标文件
				try
				{
					fileAfterRename.delete();
				}
				catch (Exception e2)
				{
				}
				return sucess;
			}

			sucess = true;
		}
		catch (OutOfMemoryError e)
		{
			// 将原始图片文件数据读取到文件时报出内存不足错误了
			WidgetUtils.showToast(context, context.getString(R.string.chat_sendpic_preview_and_send_oom), WidgetUtils.ToastType.WARN);
			// OutOfMemoryError is an Error, not an Exception, so it needs its own catch. Only this
			// path shows the user a message, and the result stays false.
			Log.e(TAG, "【SendPic】将图片文件数据读取到内存时内存溢出了，上传没有继续！", e);
		}
		catch (Exception e)
		{
			Log.e(TAG, "【SendPic】尝试将图片临时文件数据读取出来时出错了，" + e.getMessage() + "，上传将不能继续！", e);
			return sucess;
		}

		return sucess;
	}

	/**
	 * Turns any hashing exception into null, so renameUseMD5 can stop without throwing.
	 */
	private static String getTempFileMD5(byte[] fileData)
	{
		try
		{
			return FileHelper.getFileMD5(fileData);
		}
		catch (Exception e)
		{
			Log.w(TAG, "【SendPic】计算MD5码时出错了，" + e.getMessage(), e);
		}
		return null;
	}
}
