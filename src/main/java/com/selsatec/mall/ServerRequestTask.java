/*
 * Runs one server request as an AsyncTask. doInBackground keeps the content, lets the subclass
 * build a DataFromClient from it and the optional class name, and sends it. onPostExecute then
 * gives the answer and that same content to onResult on the UI thread. A null request skips the
 * network and gives onResult a null answer.
 */
package com.selsatec.mall;

import android.app.Activity;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.evaserver.framework.dto.DataFromClient;
import com.evaserver.framework.dto.DataFromServer;
import com.selsatec.chat.network.http.HttpRestHelper;

/**
 * Sends one queued mall record to the server. Params: key id, record content (JSON), optional class name.
 */
public abstract class ServerRequestTask extends AsyncTask<String, Void, DataFromServer> {
	private String content;

	public ServerRequestTask(Activity activity) {
	}

	protected abstract DataFromClient buildRequest(String request, String className);

	protected abstract void onResult(DataFromServer result, String request);

	@Override
	protected DataFromServer doInBackground(String... params) {
		// Kept in a field because onPostExecute gets only the answer, and onResult needs the
		// content too.
		content = params[1];
		DataFromClient request = buildRequest(content, params.length > 2 ? params[2] : null);
		return request == null ? null : send(request);
	}

	@Override
	protected void onPostExecute(DataFromServer result) {
		onResult(result, content);
	}

	private static DataFromServer send(DataFromClient request) {
		// Non-string payloads are turned into text with fastjson here, because the public
		// HttpRestHelper.send passes newData on as given.
		if (request.getNewData() != null && !(request.getNewData() instanceof String))
			request.setNewData(JSON.toJSONString(request.getNewData()));
		return HttpRestHelper.send(request);
	}
}
