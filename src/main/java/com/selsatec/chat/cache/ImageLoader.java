package com.selsatec.chat.cache;

import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.resource.bitmap.c0;
import com.bumptech.glide.load.resource.bitmap.k_2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.sns_group.GroupsFragment;

import avatar.AvatarEditor;

import p.j_2;

import network.NetworkMonitor;

/**
 * 头像加载缓存类，底层使用Glide来加载处理网络获取的bitmap
 */
public abstract class ImageLoader
{
	public static void loadImageFromContext(Context context, String imageUrl, String imageSignature
			, ImageView imageView
			, int imageCornerRadiusInDP, int imagePlaceHolderResId
			, boolean storeOnDisk, boolean forceReplaceMemoryImage)
	{
		loadImageFromManager(
				com.bumptech.glide.b.u(context), imageUrl, imageSignature, imageView
				, imageCornerRadiusInDP, imagePlaceHolderResId
				, storeOnDisk, forceReplaceMemoryImage);
	}

	public static void loadImageFromFragment(Fragment fragment, String imageUrl, String imageSignature
			, ImageView imageView
			, int imageCornerRadiusInDP, int imagePlaceHolderResId
			, boolean storeOnDisk, boolean forceReplaceMemoryImage)
	{
		loadImageFromManager(
				com.bumptech.glide.b.v(fragment), imageUrl, imageSignature, imageView
				, imageCornerRadiusInDP, imagePlaceHolderResId
				, storeOnDisk, forceReplaceMemoryImage);
	}

	public static void loadImageFromManager(com.bumptech.glide.h_2 glideRequestManager
			, String imageUrl, String imageSignature
			, ImageView imageView
			, int imageCornerRadiusInDP, int imagePlaceHolderResId
			, boolean storeOnDisk, boolean forceReplaceMemoryImage)
	{
		// The URL goes through AvatarEditor.getAvatarUrl first. An error id of -1 means no error
		// image is set.
		loadImageWithOptions(
				glideRequestManager, AvatarEditor.getAvatarUrl(imageUrl), imageSignature, imageView
				, imageCornerRadiusInDP, imagePlaceHolderResId
				, -1
				, storeOnDisk, forceReplaceMemoryImage);
	}

	/**
	 * 群组头像加载：封装GroupsFragment.getGroupImageUri与ImageLoader默认属性
	 */
	public static void loadGroupAvatar(com.bumptech.glide.h_2 glideRequestManager, String groupId, ImageView imageView
			, int imageCornerRadiusInDP, boolean existingImageOnlyNoNetwork, int imagePlaceHolderResId)
	{
		boolean isActiveNetwork = NetworkMonitor.getInstance().isNetworkAvailable();
		GroupCache groupCache = MyApplication.getInstance().getSession().getGroupCache();
		String groupAvatarSignature = groupCache != null ? groupCache.getGroupImageTag(groupId) : null;
		// A placeholder of -1 selects the default group icon, used both as the placeholder and as
		// the error image.
		loadImageWithOptions(glideRequestManager, GroupsFragment.getGroupImageUri(groupId), groupAvatarSignature, imageView
				, imageCornerRadiusInDP, imagePlaceHolderResId != -1 ? imagePlaceHolderResId : R.drawable.groupchat_groups_icon_default, imagePlaceHolderResId != -1 ? imagePlaceHolderResId : R.drawable.groupchat_groups_icon_default
				, isActiveNetwork, existingImageOnlyNoNetwork && isActiveNetwork);
	}

	public static void loadImageWithPlaceholder(Context context, String imageUrl, String imageSignature
			, ImageView imageView
			, int imageCornerRadiusInDP, int imagePlaceHolderResId, int errorResId
			, boolean storeOnDisk, boolean forceReplaceMemoryImage)
	{
		loadImageWithOptions(
				com.bumptech.glide.b.u(context), imageUrl, imageSignature, imageView
				, imageCornerRadiusInDP, imagePlaceHolderResId, errorResId
				, storeOnDisk, forceReplaceMemoryImage);
	}

	public static void loadImageWithOptions(com.bumptech.glide.h_2 glideRequestManager
			, String imageUrl, String imageSignature
			, ImageView imageView
			, int imageCornerRadiusInDP, int imagePlaceHolderResId, int errorResId
			, boolean existingImageOnlyNoNetwork, boolean forceReplaceMemoryImage)
	{
		com.bumptech.glide.request.e_2 glideRequestOptions = new com.bumptech.glide.request.e_2();
		// The signature option is only applied when a signature is given, so a null tag adds
		// nothing.
		if (imageSignature != null) glideRequestOptions = (com.bumptech.glide.request.e_2) glideRequestOptions.c0(new y.b(imageSignature));
		// Network state is read again here, so both options below apply only while the network is
		// available.
		boolean isActiveNetwork = NetworkMonitor.getInstance().isNetworkAvailable();
		if (existingImageOnlyNoNetwork && isActiveNetwork) glideRequestOptions = (com.bumptech.glide.request.e_2) glideRequestOptions.f(com.bumptech.glide.load.engine.h_2.b);
		if (forceReplaceMemoryImage && isActiveNetwork) glideRequestOptions = (com.bumptech.glide.request.e_2) glideRequestOptions.e0(true);
		// The radius is in dp and is converted to px. 0 or less leaves the image uncropped.
		if (imageCornerRadiusInDP > 0)
			glideRequestOptions = (com.bumptech.glide.request.e_2) glideRequestOptions.U(new g.c_2(new k_2(), new c0(WidgetUtils.dip2px(MyApplication.getInstance(), imageCornerRadiusInDP))));
		// Resource ids of 0 or less, such as -1, set no placeholder or error image.
		if (imagePlaceHolderResId > 0) glideRequestOptions = (com.bumptech.glide.request.e_2) glideRequestOptions.W(imagePlaceHolderResId);
		if (errorResId > 0) glideRequestOptions = (com.bumptech.glide.request.e_2) glideRequestOptions.i(errorResId);
		// 以淡入效果显示加载到的图片
		x.a_2 crossFadeFactory = new x.a_2.a_3().b(true).a();
		glideRequestManager.q(imageUrl).C0(j_2.e(crossFadeFactory)).a(glideRequestOptions).w0(imageView);
	}
}
