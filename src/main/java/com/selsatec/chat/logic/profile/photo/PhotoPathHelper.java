/*
 * Builds profile-file URLs from the server URL resource.
 */
package com.selsatec.chat.logic.profile.photo;

import android.content.Context;
import android.net.Uri;

import com.selsatec.chat.R;

public abstract class PhotoPathHelper
{
	/**
	 * The download URL of a stored profile file (photo, thumbnail "th_..." or voice).
	 */
	public static String getPath(Context context, String fileName)
	{
		// Uri.encode escapes the name (a space becomes %20, for example), so any file name forms a
		// valid path segment.
		return context.getString(R.string.http_server_url) + "/profile_files/" + Uri.encode(fileName);
	}
}
