/*
 * Ends a mute once the inherited countdown finishes. It zeroes last and accumulateCount so the
 * next send starts a fresh window, clears prohibited and sends the unmuted notification.
 */
package app.chat;

/**
 * 自动解除“禁言”倒计时器。
 */
class AutoUnbanHandler extends MuteController.CountdownHandler {
	/** parent MuteController */
	final MuteController muteController;
	
	AutoUnbanHandler(MuteController muteController) {
		muteController.super();
		this.muteController = muteController;
	}
	
	@Override
	protected void onCountdownFinished() {
		System.out.println("["+muteController.groupId+"]【禁言自动解禁程序运行中】已经解禁了（交给界面处理之！）....");
		// 倒计时完成后自动【解除禁言】见(prohibit = false)
		muteController.last = 0;
		muteController.accumulateCount = 0;
		muteController.prohibited = false;
		// 通知界面
		muteController.notifyUnprohibited();
	}
}
