/*
 * Lists the voice files of the user whose uid comes from the intent, fetched as profile files of
 * kind 1. Each row is labelled only by its 1-based position. Tapping a row streams that file
 * through a single MediaPlayer, which is released before each new play and on destroy. When canMgr
 * is true, the add button picks audio content, copies it to the cache and uploads it, and a long
 * tap asks to delete a file; both paths refresh the list through loadVoices. finish always reports
 * RESULT_OK with the current list size.
 */
package com.selsatec.chat.logic.profile.voice;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evaserver.chat.http.logic.dto.UserEntity;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.LoadingDialogTask;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.profile.ProfileHelper;
import com.selsatec.chat.logic.profile.photo.PhotoPathHelper;
import com.selsatec.chat.logic.profile.photo.PreviewAndUploadActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;

import java.io.File;
import java.util.ArrayList;

/**
 * A user's voice introductions; a tap plays one. The owner (canMgr) can add a sound file and
 * delete one with a long tap. The result carries the count under "__current_count_".
 */
public class PVoiceViewActivity extends ActivityRoot
{
	private static final String TAG = "PVoiceViewActivity";
	private static final int REQUEST_PICK = 1;

	private String uid;
	private boolean canMgr;
	/**
	 * Backing list of the adapter. It is changed only in onPostExecute, on the main thread, and
	 * each change is followed by notifyDataSetChanged.
	 */
	private final ArrayList<String> voices = new ArrayList<>();
	private ArrayAdapter<String> adapter;
	/**
	 * Holds at most one player; it is null when nothing was started or the last one was released.
	 */
	private MediaPlayer player;

	@Override
	protected void onPreInit()
	{
		ArrayList args = ActivityIntents.readPVoiceViewArgs(getIntent());
		uid = (String) args.get(0);
		canMgr = (Boolean) args.get(1);
	}

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		titleBarId = R.id.profile_voices_titleBar;
		setContentView(R.layout.profile_voices_activity);
		setTitle(R.string.profile_voices_title);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, voices)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				TextView row = (TextView) super.getView(position, convertView, parent);
				// The row text comes from the position, for example "voice 1", rather than from
				// the file name held in voices.
				row.setText(getString(R.string.profile_voice_item, position + 1));
				return row;
			}
		};
		ListView list = (ListView) findViewById(R.id.profile_voices_listView);
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> play(voices.get(position)));
		if (canMgr)
			list.setOnItemLongClickListener((parent, view, position, id) ->
			{
				// Deletes a file of kind 1, matching the voice kind used in loadVoices. loadVoices
				// is passed as the callback so the list is fetched again after a delete.
				ProfileHelper.confirmDelete(this, uid, 1, voices.get(position), this::loadVoices);
				return true;
			});
		// Hides the add button from users who cannot manage the list; the click listener is still
		// attached in onPostInit.
		findViewById(R.id.profile_voices_addBtn).setVisibility(canMgr ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onPostInit()
	{
		findViewById(R.id.profile_voices_addBtn).setOnClickListener(v ->
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*"), REQUEST_PICK));
		loadVoices();
	}

	private void loadVoices()
	{
		new LoadingDialogTask(this, true)
		{
			@Override
			protected Object doInBackground(Object... params)
			{
				// The raw string result is parsed later, on the main thread, in onPostExecute.
				return HttpRestHelper.queryProfileFiles(uid, 1);
			}

			@Override
			protected void onPostExecute(Object result)
			{
				// Clears the list first, so a failed query (null) leaves an empty list instead of
				// stale entries.
				voices.clear();
				if (result != null)
					voices.addAll(HttpRestHelper.parseProfileFiles((String) result));
				adapter.notifyDataSetChanged();
			}
		}.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or a result without a URI, is ignored.
		if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && data != null && data.getData() != null)
			upload(data);
	}

	private void upload(Intent picked)
	{
		final UserEntity user = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
		if (user == null)
			return;
		String type = getContentResolver().getType(picked.getData());
		// Takes the extension from the MIME subtype after the six characters of "audio/":
		// "audio/mpeg" gives "mpeg". Without an audio type it falls back to "amr". The extension
		// becomes part of the cache file name "voice_upload." + ext.
		String ext = type != null && type.startsWith("audio/") ? type.substring(6) : "amr";
		new LoadingDialogTask(this, getResString(R.string.general_submitting))
		{
			@Override
			protected Object doInBackground(Object... params)
			{
				try
				{
					File file = PreviewAndUploadActivity.copyToCache(PVoiceViewActivity.this, picked.getData(), "voice_upload." + ext);
					// Kind 1 marks a voice file, the same kind queried in loadVoices.
					return HttpRestHelper.submitUploadProfileFile(user.getUser_uid(), 1, file.getAbsolutePath());
				}
				catch (Exception e)
				{
					// Any failure, in the copy or in the upload, becomes null, which onPostExecute
					// turns into an error toast.
					Log.w(TAG, e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Object result)
			{
				if (result != null)
					loadVoices();
				else
					Toast.makeText(PVoiceViewActivity.this, R.string.general_error, Toast.LENGTH_SHORT).show();
			}
		}.execute();
	}

	private void play(String fileName)
	{
		// Releases the previous player first, so two quick taps never play two files at once.
		stopPlaying();
		try
		{
			player = new MediaPlayer();
			// The data source is whatever PhotoPathHelper.getPath returns for the stored file
			// name. prepareAsync keeps preparation off the main thread, and start runs from the
			// prepared callback.
			player.setDataSource(PhotoPathHelper.getPath(this, fileName));
			player.setOnPreparedListener(MediaPlayer::start);
			player.prepareAsync();
		}
		catch (Exception e)
		{
			// A source that cannot be set is only logged, and nothing plays.
			Log.w(TAG, e);
		}
	}

	private void stopPlaying()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	@Override
	protected void onDestroy()
	{
		stopPlaying();
		super.onDestroy();
	}

	@Override
	public void finish()
	{
		// Sets the count on every path that ends in finish, so the caller always gets the size of
		// the list as last loaded.
		setResult(RESULT_OK, new Intent().putExtra("__current_count_", voices.size()));
		super.finish();
	}
}
