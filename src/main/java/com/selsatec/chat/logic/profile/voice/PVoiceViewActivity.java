package com.selsatec.chat.logic.profile.voice;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.LoadingDialogTask;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.profile.photo.PhotoPathHelper;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;

import java.util.ArrayList;

/**
 * A user's voice introductions; a tap plays one. The result carries the count under
 * "__current_count_".
 */
public class PVoiceViewActivity extends ActivityRoot
{
	private static final String TAG = "PVoiceViewActivity";

	private String uid;
	private final ArrayList<String> voices = new ArrayList<>();
	private ArrayAdapter<String> adapter;
	private MediaPlayer player;

	@Override
	protected void onPreInit()
	{
		uid = (String) ActivityIntents.readPVoiceViewArgs(getIntent()).get(0);
	}

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		titleBarId = R.id.profile_voices_titleBar;
		setContentView(R.layout.profile_voices_activity);
		setTitle(R.string.profile_voices_title);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, voices);
		ListView list = (ListView) findViewById(R.id.profile_voices_listView);
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> play(voices.get(position)));
	}

	@Override
	protected void onPostInit()
	{
		new LoadingDialogTask(this, true)
		{
			@Override
			protected Object doInBackground(Object... params)
			{
				return HttpRestHelper.queryProfileFiles(uid, 1);
			}

			@Override
			protected void onPostExecute(Object result)
			{
				if (result != null)
					voices.addAll((ArrayList<String>) result);
				adapter.notifyDataSetChanged();
			}
		}.execute();
	}

	private void play(String fileName)
	{
		stopPlaying();
		try
		{
			player = new MediaPlayer();
			player.setDataSource(PhotoPathHelper.getPath(this, fileName));
			player.setOnPreparedListener(MediaPlayer::start);
			player.prepareAsync();
		}
		catch (Exception e)
		{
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
		setResult(RESULT_OK, new Intent().putExtra("__current_count_", voices.size()));
		super.finish();
	}
}
