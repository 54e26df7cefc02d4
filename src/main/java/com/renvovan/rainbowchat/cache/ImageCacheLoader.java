package com.renvovan.rainbowchat.cache;

import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper;
import com.renvovan.rainbowchat.logic.sns_group.GroupsFragment;

import net.x52im.mobileimsdk.android.ClientCoreSDK;

/**
 * 各种图片缓存内容加载的管理类。
 * <p>
 * 提供普通url图片、用户头像和群头像的加载方法。
 * </p>
 */
public class ImageCacheLoader {
	
	/**
	 * 普通url地址的图片加载，指向指定ImageView的Glide组件封装。
	 * 
	 * @param c 上下文
	 * @param url 图片下载地址
	 * @param signatureKey 加载新图片时的签名机制中的key：如果本次加载的签名key与上一次的相同，则不会触发强制从服务器加载，
	 * 图片会被直接从缓存中加载；如果签名key不相同，则会执行图片从服务器下载；如需强制每次均从服务器下载，可把此参数设置成时间戳即可做到。
	 * 本参数填null时表示不采用signature签名机制。
	 * @param iv 接收本图片的容器
	 * @param roundCornerDips 圆角角度数值（单位：dips），-1表示不需要圆角
	 * @param placeholderResId 当图片加载时要显示的默认占位图resource id，-1表示不需要默认占位图
	 * @param errorPlaceholderResId 当图片加载失败时要显示的默认占位图resource id，-1表示不需要默认占位图
	 * @param dontDiskCache 是否不需要使用磁盘缓存，本参数仅在网络可用时起作用，本参数为true表示如果图片是从网络下载，则不读/写磁盘缓存
	 * @param skipMemoryCache 是否不要使用内存缓存，本参数仅在网络可用时起作用，本参数为true表示如果图片是从网络下载，则不读/写内存缓存
	 */
	public static void loadImgWithGlide(Context c, String url, String signatureKey, ImageView iv, int roundCornerDips, int placeholderResId, int errorPlaceholderResId, boolean dontDiskCache, boolean skipMemoryCache) {
		// 调用重载方法进行真正的加载
		loadImgWithGlide(Glide.with(c), url, signatureKey, iv, roundCornerDips, placeholderResId, errorPlaceholderResId, dontDiskCache, skipMemoryCache);
	}

	/**
	 * 详细功能请参见{@link #loadImgWithGlide(Context, String, String, ImageView, int, int, int, boolean, boolean)}方法的说明。
	 * 
	 * @param f 上下文
	 * @param url 图片下载地址
	 * @param signatureKey SIGNATURE签名key
	 * @param iv 接收本图片的容器
	 * @param roundCornerDips 圆角角度数值（单位：dips），-1表示不需要圆角
	 * @param placeholderResId 当图片加载时要显示的默认占位图resource id，-1表示不需要默认占位图
	 * @param errorPlaceholderResId 当图片加载失败时要显示的默认占位图resource id，-1表示不需要默认占位图
	 * @param dontDiskCache 是否不需要使用磁盘缓存，本参数仅在网络可用时起作用，本参数为true表示如果图片是从网络下载，则不读/写磁盘缓存
	 * @param skipMemoryCache 是否不要使用内存缓存，本参数仅在网络可用时起作用，本参数为true表示如果图片是从网络下载，则不读/写内存缓存
	 */
	public static void loadImgWithGlide(Fragment f, String url, String signatureKey, ImageView iv, int roundCornerDips, int placeholderResId, int errorPlaceholderResId, boolean dontDiskCache, boolean skipMemoryCache) {
		// 调用重载方法进行真正的加载
		loadImgWithGlide(Glide.with(f), url, signatureKey, iv, roundCornerDips, placeholderResId, errorPlaceholderResId, dontDiskCache, skipMemoryCache);
	}

	/**
	 * 详细功能请参见{@link #loadImgWithGlide(Context, String, String, ImageView, int, int, int, boolean, boolean)}方法的说明。
	 * 
	 * @param rm GLIDE的RequestManager实例
	 * @param url 图片下载地址
	 * @param signatureKey SIGNATURE签名key
	 * @param iv 接收本图片的容器
	 * @param roundCornerDips 圆角角度数值（单位：dips），-1表示不需要圆角
	 * @param placeholderResId 当图片加载时要显示的默认占位图resource id，-1表示不需要默认占位图
	 * @param errorPlaceholderResId 当图片加载失败时要显示的默认占位图resource id，-1表示不需要默认占位图
	 * @param dontDiskCache 是否不需要使用磁盘缓存，本参数仅在网络可用时起作用，本参数为true表示如果图片是从网络下载，则不读/写磁盘缓存
	 * @param skipMemoryCache 是否不要使用内存缓存，本参数仅在网络可用时起作用，本参数为true表示如果图片是从网络下载，则不读/写内存缓存
	 */
	public static void loadImgWithGlide(RequestManager rm, String url, String signatureKey, ImageView iv, int roundCornerDips, int placeholderResId, int errorPlaceholderResId, boolean dontDiskCache, boolean skipMemoryCache) {
		// Glide folds the signature into the cache key, so a new key misses the old cached image
		// and a repeated key hits it.
		RequestOptions ros = new RequestOptions();
		if(signatureKey != null)
			ros = ros.signature(new ObjectKey(signatureKey));

		// IM是否已连接上服务器
		boolean isConnectedToServer = ClientCoreSDK.getInstance().isConnectedToServer();
		// The cache opt-outs apply only while the IM link is up; offline, cached copies stay
		// usable even when dontDiskCache or skipMemoryCache is true.
		if(dontDiskCache && isConnectedToServer)
			ros = ros.diskCacheStrategy(DiskCacheStrategy.NONE);
		
		if(skipMemoryCache && isConnectedToServer)
			ros = ros.skipMemoryCache(true);
		
		// Only positive values round; -1 and 0 both skip it. CenterCrop runs first, so the corners
		// are rounded on the cropped image that fills the view.
		if(roundCornerDips > 0)
			ros = ros.optionalTransform(new MultiTransformation(new CenterCrop(), new RoundedCorners(WidgetUtils.dip2px(MyApplication.getInstance2(), roundCornerDips))));
		
		// Any value of 0 or less means no placeholder, so -1 and 0 behave the same; the error
		// image below follows the same rule.
		if(placeholderResId > 0)
			ros = ros.placeholder(placeholderResId);
		
		if(errorPlaceholderResId > 0)
			ros = ros.error(errorPlaceholderResId);
				
		// Cross-fade is enabled so the placeholder fades out while the loaded image fades in.
		rm.load(url).transition(DrawableTransitionOptions.with(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
			 .apply(ros)
			 .into(iv);
	}
	
	/**
	 * 用户头像加载专属方法的重载，功能请参见{@link #loadImgWithGlide(RequestManager, String, String, ImageView, int, int, int, boolean, boolean)}的说明。
	 * 
	 * @param rm GLIDE的RequestManager实例
	 * @param uid 用户uid
	 * @param iv 接收本图片的容器
	 * @param roundCornerDips 圆角角度数值（单位：dips），-1表示不需要圆角
	 * @param placeholderResId 当图片加载时要显示的默认占位图resource id，-1表示不需要默认占位图
	 * @param dontDiskCache 是否不需要使用磁盘缓存，本参数仅在网络可用时起作用，true表示如果图片是从网络下载，则不读/写磁盘缓存
	 * @param skipMemoryCache 是否不要使用内存缓存，本参数仅在网络可用时起作用，本参数为true表示如果图片是从网络下载，则不读/写内存缓存
	 */
	public static void loadAvatarImgWithGlide(RequestManager rm, String uid, String signatureKey, ImageView iv, int roundCornerDips, int placeholderResId, boolean dontDiskCache, boolean skipMemoryCache) {
		// 头像url按用户uid生成，仅适用于用户头像的显示
		String url = AvatarHelper.getUserAvatarDownloadURL2022(uid);

		// Avatars pass -1 for the error image, so a failed load shows no separate error drawable.
		loadImgWithGlide(rm, url, signatureKey, iv, roundCornerDips, placeholderResId, -1, dontDiskCache, skipMemoryCache);
	}
	
	/**
	 * 用户头像加载专属方法的重载，功能请参见{@link #loadImgWithGlide(Context, String, String, ImageView, int, int, int, boolean, boolean)}的说明。
	 * 
	 * @param c 上下文
	 * @param uid 用户uid
	 * @param iv 接收本图片的容器
	 * @param roundCornerDips 圆角角度数值（单位：dips），-1表示不需要圆角
	 * @param placeholderResId 当图片加载时要显示的默认占位图resource id，-1表示不需要默认占位图
	 * @param dontDiskCache 是否不需要使用磁盘缓存，本参数仅在网络可用时起作用，true表示如果图片是从网络下载，则不读/写磁盘缓存
	 * @param skipMemoryCache 是否不要使用内存缓存，本参数仅在网络可用时起作用，本参数为true表示如果图片是从网络下载，则不读/写内存缓存
	 */
	public static void loadAvatarImgWithGlide(Context c, String uid, String signatureKey, ImageView iv, int roundCornerDips, int placeholderResId, boolean dontDiskCache, boolean skipMemoryCache) {
		loadAvatarImgWithGlide(Glide.with(c), uid, signatureKey, iv, roundCornerDips, placeholderResId, dontDiskCache, skipMemoryCache);
	}
	
	/**
	 * 用户头像加载专属方法的重载，功能请参见{@link #loadImgWithGlide(Fragment, String, String, ImageView, int, int, int, boolean, boolean)}的说明。
	 * 
	 * @param f 上下文
	 * @param uid 用户uid
	 * @param iv 接收本图片的容器
	 * @param roundCornerDips 圆角角度数值（单位：dips），-1表示不需要圆角
	 * @param placeholderResId 当图片加载时要显示的默认占位图resource id，-1表示不需要默认占位图
	 * @param dontDiskCache 是否不需要使用磁盘缓存，本参数仅在网络可用时起作用，true表示如果图片是从网络下载，则不读/写磁盘缓存
	 * @param skipMemoryCache 是否不要使用内存缓存，本参数仅在网络可用时起作用，本参数为true表示如果图片是从网络下载，则不读/写内存缓存
	 */
	public static void loadAvatarImgWithGlide(Fragment f, String uid, String signatureKey, ImageView iv, int roundCornerDips, int placeholderResId, boolean dontDiskCache, boolean skipMemoryCache) {
		// Binding to the Fragment lets Glide pause or cancel the request with that Fragment's
		// lifecycle.
		loadAvatarImgWithGlide(Glide.with(f), uid, signatureKey, iv, roundCornerDips, placeholderResId, dontDiskCache, skipMemoryCache);
	}
	
   /**
	* 群头像加载专属方法。
	* <p>
	* 以群头像更新时间戳作为签名key，群头像被更换并刷新该时间戳后，下次显示时将从服务器重新加载。
	* 已连接服务器时不使用磁盘缓存。
	* </p>
	*
	* @param rm GLIDE的RequestManager实例
	* @param gid 群id
	* @param iv 接收本图片的容器
	* @param roundCornerDips 圆角角度数值（单位：dips），-1表示不需要圆角
	* @param forceFromServer 是否不使用内存缓存，仅在已连接服务器时起作用
	* @param defaultImageResId 当图片加载时要显示的默认占位图resource id，-1表示使用默认群头像
	*/
	public static void loadGroupImgWithGlide(RequestManager rm
										, String gid
										, ImageView iv
										, int roundCornerDips
										, boolean forceFromServer
										, int defaultImageResId) {
		// IM是否已连接上服务器
		boolean isConnectedToServer = ClientCoreSDK.getInstance().isConnectedToServer();

		// The key is null when the provider is absent or the timestamp is unset, and the load then
		// uses the plain url cache key.
		GroupsProvider gp = MyApplication.getInstance2().getIMClientManager().getGroupsProvider();
		// 以群头像更新时间戳作为签名key
		String signatureKey = gp != null?gp.getGroupImageUpdateTimestampS(gid):null;

		// Passing isConnectedToServer as dontDiskCache skips the disk cache whenever connected;
		// the memory cache is skipped only when forceFromServer is also true. A defaultImageResId
		// of -1 falls back to the default group icon, and no error image is set.
		loadImgWithGlide(rm, GroupsFragment.getGroupAvatarDownloadURL(gid)
					, signatureKey
					, iv
					, roundCornerDips
					, defaultImageResId != -1?defaultImageResId:R.drawable.groupchat_groups_icon_default
					, -1
					, isConnectedToServer
					, forceFromServer&&isConnectedToServer);
	}
}
