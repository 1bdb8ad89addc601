/*
 * Manages one user's profile photo grid. loadPhotos fetches the file names on a LoadingDialogTask
 * and refills the shared photos list that the thumbnail adapter reads. For the owner, adding goes
 * from picking an image to preview-and-upload to a reload, and a long tap deletes through
 * ProfileHelper.confirmDelete, which reloads on success. finish reports the final count to the
 * caller.
 */
package com.selsatec.chat.logic.profile.photo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.LoadingDialogTask;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageLoader;
import com.selsatec.chat.logic.profile.ProfileHelper;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;

import java.util.ArrayList;

/**
 * A user's profile photos as thumbnails; a tap shows the photo. The owner (canMgr) can add
 * photos and delete one with a long tap. The result carries the photo count under "__current_count_".
 */
public class PhotosViewActivity extends ActivityRoot
{
	private static final int REQUEST_PICK = 1;
	private static final int REQUEST_UPLOAD = 2;

	private String uid;
	private boolean canMgr;
	/**
	 * Shared by the adapter and the result; it holds plain file names, and URLs are built from
	 * them on demand.
	 */
	private final ArrayList<String> photos = new ArrayList<>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onPreInit()
	{
		ArrayList args = ActivityIntents.readPhotosViewArgs(getIntent());
		uid = (String) args.get(0);
		canMgr = (Boolean) args.get(1);
	}

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		titleBarId = R.id.profile_files_titleBar;
		setContentView(R.layout.profile_files_activity);
		setTitle(R.string.profile_photos_title);
		adapter = new ArrayAdapter<String>(this, 0, photos)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Reuses the recycled view when it is an ImageView, otherwise makes a new one.
				ImageView thumbnailView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
				// 100 dp in pixels: at density 2.0 each thumbnail is 200 by 200 px.
				int size = (int) (100 * getResources().getDisplayMetrics().density);
				thumbnailView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
				// Thumbnails use the stored name with a th_ prefix; a tap opens the full file
				// under the plain name.
				ImageLoader.loadImageWithPlaceholder(getContext(), PhotoPathHelper.getPath(getContext(), "th_" + getItem(position)),
						null, thumbnailView, 10, R.drawable.common_default_img_no_border_50dp_3x_r30px, -1, false, false);
				return thumbnailView;
			}
		};
		GridView grid = (GridView) findViewById(R.id.profile_files_gridView);
		grid.setNumColumns(3);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener((parent, view, position, id) -> startActivity(ActivityIntents.viewPhotoIntent(this,
				0, PhotoPathHelper.getPath(this, photos.get(position)), getResString(R.string.profile_photos_title), false, uid, null)));
		if (canMgr)
			grid.setOnItemLongClickListener((parent, view, position, id) ->
			{
				// Type 0 is the photo kind; passing loadPhotos as the callback refreshes the grid
				// after the server deletes the file.
				ProfileHelper.confirmDelete(this, uid, 0, photos.get(position), this::loadPhotos);
				return true;
			});
		findViewById(R.id.profile_files_addBtn).setVisibility(canMgr ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onPostInit()
	{
		findViewById(R.id.profile_files_addBtn).setOnClickListener(v ->
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK));
		loadPhotos();
	}

	private void loadPhotos()
	{
		new LoadingDialogTask(this, true)
		{
			@Override
			protected Object doInBackground(Object... params)
			{
				return HttpRestHelper.queryProfileFiles(uid, 0);
			}

			@Override
			protected void onPostExecute(Object result)
			{
				// Cleared even when the result is null, so an error shows an empty grid rather
				// than stale entries.
				photos.clear();
				if (result != null)
					photos.addAll(HttpRestHelper.parseProfileFiles((String) result));
				adapter.notifyDataSetChanged();
			}
		}.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or upload leaves everything as it is.
		if (resultCode != RESULT_OK)
			return;
		// The picked image's content URI goes as a string to the preview-and-upload screen, whose
		// OK result triggers the reload below.
		if (requestCode == REQUEST_PICK && data != null && data.getData() != null)
			startActivityForResult(ActivityIntents.previewAndUploadIntent(this, REQUEST_UPLOAD,
					data.getData().toString(), null), REQUEST_UPLOAD);
		else if (requestCode == REQUEST_UPLOAD)
			loadPhotos();
	}

	@Override
	public void finish()
	{
		// Set in finish so that every exit, including back, returns the count as shown at that
		// moment.
		setResult(RESULT_OK, new Intent().putExtra("__current_count_", photos.size()));
		super.finish();
	}
}
