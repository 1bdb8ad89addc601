/*
 * Static helpers that configure and start Glide image loads into an ImageView. The entry points
 * differ in how they obtain the RequestManager (from a Context, a Fragment or the caller) and in
 * how they derive the URL and the defaults. Each of them ends in loadImageWithOptions, which
 * builds RequestOptions from the signature, the network state, the corner radius and the
 * placeholder or error drawables. The cache-bypass flags take effect only while NetworkMonitor
 * reports a connection.
 */
package com.selsatec.chat.cache;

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
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.sns_group.GroupsFragment;

import avatar.AvatarEditor;

import monitor.NetworkMonitor;

/**
 * 头像加载缓存类，底层使用Glide来加载处理网络获取的bitmap
 */
public abstract class ImageLoader
{
	public static void loadImageFromContext(Context context, String imageUrl, String imageSignature
			, ImageView imageView
			, int imageCornerRadiusInDP, int imagePlaceHolderResId
			, boolean existingImageOnlyNoNetwork, boolean forceReplaceMemoryImage)
	{
		loadImageFromManager(
				Glide.with(context), imageUrl, imageSignature, imageView
				, imageCornerRadiusInDP, imagePlaceHolderResId
				, existingImageOnlyNoNetwork, forceReplaceMemoryImage);
	}

	public static void loadImageFromFragment(Fragment fragment, String imageUrl, String imageSignature
			, ImageView imageView
			, int imageCornerRadiusInDP, int imagePlaceHolderResId
			, boolean existingImageOnlyNoNetwork, boolean forceReplaceMemoryImage)
	{
		// Passing the fragment binds the load to the fragment's lifecycle, so Glide pauses or
		// clears it along with the fragment.
		loadImageFromManager(
				Glide.with(fragment), imageUrl, imageSignature, imageView
				, imageCornerRadiusInDP, imagePlaceHolderResId
				, existingImageOnlyNoNetwork, forceReplaceMemoryImage);
	}

	public static void loadImageFromManager(RequestManager glideRequestManager
			, String imageUrl, String imageSignature
			, ImageView imageView
			, int imageCornerRadiusInDP, int imagePlaceHolderResId
			, boolean existingImageOnlyNoNetwork, boolean forceReplaceMemoryImage)
	{
		// The URL is passed through AvatarEditor.getAvatarUrl, and -1 as the error resource means
		// no error drawable is set.
		loadImageWithOptions(
				glideRequestManager, AvatarEditor.getAvatarUrl(imageUrl), imageSignature, imageView
				, imageCornerRadiusInDP, imagePlaceHolderResId
				, -1
				, existingImageOnlyNoNetwork, forceReplaceMemoryImage);
	}

	/**
	 * 群组头像加载：封装GroupsFragment.getGroupImageUri与ImageLoader默认属性
	 */
	public static void loadGroupAvatar(RequestManager glideRequestManager, String groupId, ImageView imageView
			, int imageCornerRadiusInDP, boolean existingImageOnlyNoNetwork, int imagePlaceHolderResId)
	{
		boolean isActiveNetwork = NetworkMonitor.getInstance().isConnected();
		GroupCache groupCache = MyApplication.getInstance().getAppContainer().getGroupCache();
		// Without a group cache, or for a group with no positive image timestamp, the signature is
		// null and none is applied.
		String groupAvatarSignature = groupCache != null ? groupCache.getGroupImageTag(groupId) : null;
		// A placeholder of -1 selects the default group icon, and the same resource also serves as
		// the error drawable.
		loadImageWithOptions(glideRequestManager, GroupsFragment.getGroupImageUri(groupId), groupAvatarSignature, imageView
				, imageCornerRadiusInDP, imagePlaceHolderResId != -1 ? imagePlaceHolderResId : R.drawable.groupchat_groups_icon_default, imagePlaceHolderResId != -1 ? imagePlaceHolderResId : R.drawable.groupchat_groups_icon_default
				, isActiveNetwork, existingImageOnlyNoNetwork && isActiveNetwork);
	}

	public static void loadImageWithPlaceholder(Context context, String imageUrl, String imageSignature
			, ImageView imageView
			, int imageCornerRadiusInDP, int imagePlaceHolderResId, int errorResId
			, boolean existingImageOnlyNoNetwork, boolean forceReplaceMemoryImage)
	{
		loadImageWithOptions(
				Glide.with(context), imageUrl, imageSignature, imageView
				, imageCornerRadiusInDP, imagePlaceHolderResId, errorResId
				, existingImageOnlyNoNetwork, forceReplaceMemoryImage);
	}

	public static void loadImageWithOptions(RequestManager glideRequestManager
			, String imageUrl, String imageSignature
			, ImageView imageView
			, int imageCornerRadiusInDP, int imagePlaceHolderResId, int errorResId
			, boolean existingImageOnlyNoNetwork, boolean forceReplaceMemoryImage)
	{
		RequestOptions glideRequestOptions = new RequestOptions();
		// The signature becomes part of Glide's cache key, so a new string forces a fresh load
		// instead of reusing a cached bitmap.
		if (imageSignature != null) glideRequestOptions = glideRequestOptions.signature(new ObjectKey(imageSignature));
		boolean isActiveNetwork = NetworkMonitor.getInstance().isConnected();
		// Disk caching is turned off only while connected; offline, the default strategy stays so
		// that cached copies can still be shown.
		if (existingImageOnlyNoNetwork && isActiveNetwork) glideRequestOptions = glideRequestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
		// The memory cache is bypassed only while connected, for the same reason.
		if (forceReplaceMemoryImage && isActiveNetwork) glideRequestOptions = glideRequestOptions.skipMemoryCache(true);
		// The radius is in dp and converted to pixels. The image is center-cropped first, so the
		// rounded corners sit on the visible frame.
		if (imageCornerRadiusInDP > 0)
			glideRequestOptions = glideRequestOptions.transform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(WidgetUtils.dip2px(MyApplication.getInstance(), imageCornerRadiusInDP))));
		// Zero or negative resource ids, such as -1, mean no placeholder or error drawable is set.
		if (imagePlaceHolderResId > 0) glideRequestOptions = glideRequestOptions.placeholder(imagePlaceHolderResId);
		if (errorResId > 0) glideRequestOptions = glideRequestOptions.error(errorResId);
		// 以淡入效果显示加载到的图片
		DrawableCrossFadeFactory crossFadeFactory = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
		// Loading into the view replaces any earlier Glide request on that same view.
		glideRequestManager.load(imageUrl).transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory)).apply(glideRequestOptions).into(imageView);
	}
}
