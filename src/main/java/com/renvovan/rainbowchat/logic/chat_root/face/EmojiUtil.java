/*
 * Turns text holding emoji codes of the form [/word] into a SpannableString that draws an image
 * over each recognised code. A code is resolved by a linear search of the face list held by the
 * app's IM client manager, comparing the whole bracketed text with each FaceEntity's desc. The
 * matching drawable is copied through its ConstantState and sized before it is wrapped in an
 * ImageSpan.
 */
package com.renvovan.rainbowchat.logic.chat_root.face;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.logic.chat_root.model.FaceEntity;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiUtil {

	/**
	 * Matches "[/" then one or more word characters (ASCII letters, digits, underscore) then "]",
	 * for example "[/smile]".
	 */
	private static Pattern eMojiPattern = Pattern.compile("\\[/\\w+\\]");
	
	public static Drawable getEmojiDrawableByDesc(Context context , String emoDesc , int w , int h){
		Drawable result = getIEmojiDrawableByDesc(emoDesc);
	 	Drawable rdb = null;
	 	if(result != null){
	 		Drawable.ConstantState cState = result.getConstantState();
	 		// newDrawable gives a separate instance, so setBounds sizes this copy only. A drawable
	 		// without a constant state yields null, and its code stays as text.
	 		rdb = cState != null ? cState.newDrawable() : null ;
	 		if(rdb != null)
	 			rdb.setBounds( 0, 0, w, h );
	 	}
	 	return rdb;
	}
	
	private static Drawable getIEmojiDrawableByDesc(String emoDesc){
		if(TextUtils.isEmpty(emoDesc)) return null;
		FaceEntity em = getIEmojiByDesc(emoDesc);
		return em != null ? em.getImage() : null;
	}
	
	public static FaceEntity getIEmojiByDesc(String emoDesc){
		if(TextUtils.isEmpty(emoDesc)) return null;
	    // The first entry whose desc equals the code wins, so a duplicate desc further down is
	    // never returned.
	    ArrayList<FaceEntity> iems = MyApplication.getInstance2().getIMClientManager().getFaceDataProvider().getFaceDatas();
	    for(FaceEntity ie : iems){
	    	if(emoDesc.equals(ie.getDesc()))
	    		return ie ; 
	    }
	    return null;
	}


	/**
	 * 替换输入内容中的表情标识符为对应的表情图像。
	 * 
	 * @param cs 输入内容
	 * @param w 期望的表情显示宽度（像素单位）
	 * @param h 期望的表情显示高度（像素单位）
	 * @param d 表情绘制位置{@link ImageSpan#ALIGN_BASELINE}、{@link ImageSpan#ALIGN_BOTTOM}等
	 */
	public static SpannableString replaceEmoticons(Context context,
										  		   String cs, int w, int h, int d ) {
		
		// Null or empty input becomes "", so the matcher always receives a string and the result
		// is an empty spannable.
		if(TextUtils.isEmpty(cs)){ cs=""; }
		SpannableString mSpannableString = new SpannableString(cs);
	 	Matcher matcher = eMojiPattern.matcher(cs);
	 	Drawable rdb = null;
	 	while (matcher.find()) {
	 		int s = matcher.start();
	 		int e = matcher.end();
	 		String emot_index = cs.substring(s, e);
	 		rdb = getEmojiDrawableByDesc(context , emot_index , w , h );
	 		// Codes with no matching face are left as plain text.
	 		if(rdb != null){
	            ImageSpan span = new ImageSpan(rdb, d);
	            // Exclusive on both ends, so text typed right before or after the code is not
	            // drawn under the image.
	            mSpannableString.setSpan(span, s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	 		}
	 	}
	 	return mSpannableString ;
	}
}
