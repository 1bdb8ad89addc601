/*
 * Contract for the call screen: show an exit message, close, and switch media mode.
 */
package app.call;

public interface CallScreen {
	void showExitMessage(String message, boolean playSound);

	void finish();

	void switchToAudioOnly(boolean byPeer);

	void switchToAudioAndVideo(boolean byPeer);
}
