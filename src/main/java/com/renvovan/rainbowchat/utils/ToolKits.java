/*
 * Static helpers shared across the app: an admin-uid check, a simplified-Chinese locale test, a
 * logout that reopens the login screen, a cache-directory lookup and a fatal-error dialog that
 * logs out. It also holds timestamp and date strings, a case-insensitive file-name comparator and
 * a custom toast with a right or wrong icon.
 */
package com.renvovan.rainbowchat.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eva.android.widget.alert.AlertDialog;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.main.LoginActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import net.x52im.mobileimsdk.android.utils.MBThreadPoolExecutor;

public class ToolKits
{
	public final static String TAG = ToolKits.class.getSimpleName();
	
	/**
	 * 判断指定uid是否是系统管理员帐号。
	 * @param uid 要判断的uid，为空即false
	 * @return uid是系统管理员帐号则返回true，否则false
	 */
	public static boolean isSystemAdmin(String uid)
	{
		// The constant is the receiver, so a null uid gives false instead of throwing.
		return "10000".equals(uid);
	}
	
	/*
	判断设备语言是否为中文（zh）且地区为中国大陆，即简体中文环境。
	*/
	public static boolean isChinese_SimplifiedChinese()
	{
		String l = Locale.getDefault().getLanguage();
		System.out.println("[DEBUG] 此设备的语言是(getLanguage)："+l);
		// Both conditions must hold: the language "zh" in any case, and CountryHelper.isChina(). A
		// "zh" language with a non-China country still returns false.
		return (l!= null && l.equalsIgnoreCase("zh") && CountryHelper.isChina());
	}
	
	public static void exitAndGotoLogin(final Context c)
	{
		// Logout runs on the application context. The listener then clears auto-login through c
		// and starts the login screen.
		LoginActivity.doLogoutNoConfirm(MyApplication.getInstance2(), false, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				//清除用户登陆设置
				PreferencesToolkits.setAutoLogin(c, false);
				
				Context ctx= MyApplication.getInstance2();
				Intent iLogin = IntentFactory.createLoginIntent(ctx);
				// The start goes through the application context, which is not an Activity, so
				// Android requires FLAG_ACTIVITY_NEW_TASK here.
				iLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(iLogin);
			}
		});
	}
	
    public static File getDefaultCacheDir() {
		return getDefaultCacheDir(MyApplication.getInstance2());
	}

	public static File getDefaultCacheDir(Context context) {
		try {
			// getExternalCacheDir() returns null when external storage is unavailable, and the
			// code then falls back to the internal cache dir.
			File dir= context.getExternalCacheDir();
			if(dir == null)
				dir = context.getCacheDir();
			return dir;
		} catch (Exception e) {
			// Any exception is logged and gives null, so callers must handle a null directory.
			Log.w(TAG, e);
			return null;
		}
	}
	
	public static void fetalErrorAlert(final Context context){
		// The dialog is posted to the main thread because UI must be built there, and callers may
		// be on any thread.
		MBThreadPoolExecutor.runOnMainThread(new Runnable() { 
			@Override
			public void run() 
			{
				try
				{
					new AlertDialog.Builder(context)
					.setTitle(context.getResources().getString(
							R.string.general_prompt))
					.setMessage(
							"很遗憾，出现不可恢复故障，请退出APP后再试。")
					.setPositiveButton(
							context.getResources().getString(
									R.string.general_ok),
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									// 用户点击最终的OK后的退出执行
									try
									{
										// Pressing OK logs out with the flag true and no listener.
										// A failure is only logged, so it never escapes the click
										// handler.
										LoginActivity.doLogoutNoConfirm(context,
												true, null);
									} catch (Exception e)
									{
										Log.e(TAG,
												e.getMessage(), e);
									}
								}
							}).show();
				}
				catch (Exception e)
				{
					// An exception while building or showing the dialog is logged and not
					// rethrown.
					Log.w(TAG, e);
				}
			} 
		}); 
	}
	
	public static long getTimeStamp(){
		return System.currentTimeMillis();
	}
	
	public static String getDate() {
		Date date=new Date() ;
		// A new formatter on each call, in the default locale and time zone. The result is a
		// four-digit year, then a two-digit month and day, joined by hyphens.
		SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd") ;
		
		/*** 今天 ***/
		return dateFormat.format(date);
	}

	public static class FileNameComparator implements Comparator<File>
	{

		@Override
		public int compare(File lhs, File rhs)
		{
			// A null file or a null name on either side counts as equal (0) rather than throwing.
			if(lhs == null 
				|| lhs.getName() == null
				|| rhs == null
				|| rhs.getName() == null)
				return 0;
			
			// The comparison ignores case, so "b.txt" sorts after "A.txt".
			return lhs.getName().compareToIgnoreCase(rhs.getName());
		}
	}



	public static void showCommonTosat(Context context, boolean showRightOrWrong, String showString, int toastLength)
	{
		View toastLayout = LayoutInflater.from(context).inflate(R.layout.common_toast, null);
		
		TextView contentText = ((TextView)toastLayout.findViewById(R.id.common_toast_text));
		contentText.setText(showString);
		
		ImageView eIcon = ((ImageView)toastLayout.findViewById(R.id.common_toast_icon));
		// true picks the right-mark drawable, false the wrong-mark one.
		int resId = (showRightOrWrong?R.drawable.common_toast_image_right:R.drawable.common_toast_image_wrong);
		Drawable rightOrWrongIcon = context.getResources().getDrawable(resId);
		eIcon.setImageDrawable(rightOrWrongIcon);
		
		Toast toast = new Toast(context);
		//置于屏幕垂直居中
		toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
		// toastLength goes straight to setDuration, so pass Toast.LENGTH_SHORT or
		// Toast.LENGTH_LONG.
		toast.setDuration(toastLength);
		toast.setView(toastLayout);
		toast.show();
	}
	
	public static void showCommonTosat(Context context, boolean showRightOrWrong, int strResId, int toastLength)
	{
		// Resolves the string resource, then delegates to the String overload.
		showCommonTosat(context, showRightOrWrong, context.getString(strResId), toastLength);
	}

    
}
