/*
 * Sends a changed UserEntity to onOnline or onOffline by its isOnline flag, passing only the uid
 * and nickname. Subclasses implement the two hooks.
 */
package observer;

import com.evaserver.chat.http.logic.dto.UserEntity;

import java.util.Observable;

import app.util.AsyncObserver;

/**
 * Told on the main thread when a user comes online or goes offline (see UserEntity.addLiveStatusChangeObs).
 */
public abstract class LiveStatusObserver extends AsyncObserver {

	@Override
	protected void onObservableChanged(Observable observable, Object data) {
		// data must be a UserEntity; anything else throws ClassCastException.
		UserEntity user = (UserEntity) data;
		if (user.isOnline())
			onOnline(user.getUser_uid(), user.getNickname());
		else
			onOffline(user.getUser_uid(), user.getNickname());
	}

	protected abstract void onOnline(String uid, String nickname);

	protected abstract void onOffline(String uid, String nickname);
}
