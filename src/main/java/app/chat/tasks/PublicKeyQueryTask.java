/*
 * Runs the public key query on a background thread and stores the result on the main thread.
 * doInBackground turns the Object params into Strings for requestInBackground, which keeps the uid
 * and calls the server; onPostExecute hands the reply to handleResult. Subclasses get the key
 * through onPublicKeyLoaded.
 */
package app.chat.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.EncryptedPrefs;
import com.evaserver.framework.dto.DataFromServer;

import java.util.Arrays;

/**
 * Fetches the public key for the uid given as the first param, stores it, then hands it to the
 * subclass.
 */
public abstract class PublicKeyQueryTask extends AsyncTask
{
	private Context context;
	/**
	 * Set in the background step and read afterwards in handleResult, so one instance serves one
	 * query.
	 */
	private String uid = null;
	
	public PublicKeyQueryTask(Context context)
	{
		this.context = context;
	}

	@SuppressWarnings("deprecation")
	protected DataFromServer requestInBackground(String... params)
    {
		// No params gives a null result, which handleResult ignores.
		if(params == null || params.length == 0)
			return null;
		
		// Kept in a field so handleResult can store the key under this uid.
		uid = params[0];

		return HttpRestHelper.queryPublicKey(uid);
	}

	protected void handleResult(DataFromServer result)
    {
		if (result != null && result.isSuccess())
		{
			// The callback runs only on success with a non-null value. Failures and empty results
			// produce no callback.
			if(result.getReturnValue() != null)
			{
				// Any return value is turned into text with String.valueOf.
				String publicKey = String.valueOf(result.getReturnValue());

				// 存储对方的公钥
				EncryptedPrefs.setLocalUserToFriendPublicKey(context, uid, publicKey);
				this.onPublicKeyLoaded(publicKey);
			}
		}
    }

	@Override
	protected Object doInBackground(Object[] params)
	{
		// Arrays.copyOf into String[] throws ArrayStoreException when a param is not a String.
		return requestInBackground(Arrays.copyOf(params, params.length, String[].class));
	}
	
	@Override
	protected void onPostExecute(Object result)
	{
		handleResult((DataFromServer) result);
	}
	
	protected abstract void onPublicKeyLoaded(String publicKey);
}
