// Stands in for the vendor real-time AV engine's P2P controller: calls succeed, login and connect events arrive, no media.
package com.vc.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.x52im.rainbowav.sdk.iface.ILoginEventListener;
import net.x52im.rainbowav.sdk.iface.IReceiveEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class P2PController {
	public static final int EVENT_P2P_CONNECTED = 20;

	private static final P2PController instance = new P2PController();

	private final List<IReceiveEventListener> listeners = new CopyOnWriteArrayList<>();
	private ILoginEventListener loginListener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static P2PController getInstance() {
		return instance;
	}

	public void initNet(Context context) {
	}

	public void uinit() {
		listeners.clear();
	}

	public void registryRequestEventListener(IReceiveEventListener l) {
		if (l != null && !listeners.contains(l))
			listeners.add(l);
	}

	public void unRegistryRequestEventListener(IReceiveEventListener l) {
		listeners.remove(l);
	}

	public void setLoginEventListener(ILoginEventListener l) {
		this.loginListener = l;
	}

	public int userLogin(final long account, String key) {
		handler.post(() -> {
			if (loginListener != null)
				loginListener.onLoginSucc(account, null);
		});
		return 0;
	}

	public void userLogOut(long account) {
	}

	public int requestAction(long myAccount, long peerAccount, String apn, int chatType) {
		fireConnected(peerAccount);
		return 0;
	}

	public int receiveAction(long myAccount, long peerAccount, String apn, int chatType, int option) {
		fireConnected(peerAccount);
		return 0;
	}

	public void closeAction(long myAccount, long peerAccount, int reason) {
	}

	private void fireConnected(final long peerAccount) {
		handler.post(() -> {
			for (IReceiveEventListener l : listeners)
				l.onReceiveEvent(EVENT_P2P_CONNECTED, peerAccount, null);
		});
	}
}
