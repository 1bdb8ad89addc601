/*
 * Lazily created singleton that keeps one MuteController per id in a HashMap, creating it on the
 * first getMute for that id. clear drops every cached controller, so later lookups start with
 * fresh counters.
 */
package app.chat;

import java.util.HashMap;

/**
 * 【好友/群聊】的“禁言”控制器的管理器。
 * <p>
 * “禁言”控制器是基于【好友/群聊】粒度的，此管理器按id缓存各【好友/群聊】的“禁言”控制器，
 * 可调用 {@link #clear()} 方法清理所有控制器。
 *
 */
public class MuteManager {

	private static MuteManager instance;
	
	/**
	 * 用于保存【好友/群聊】的“禁言”控制器的容器（key是【好友/群聊】的id，value是“禁言”控制器）。
	 */
	private HashMap<String, MuteController> muteMap = new HashMap<>();
	
	public static MuteManager getInstance() {
		if(instance == null) {
			instance = new MuteManager();
		}
		return instance;
	}
	
	/**
	 * 清空所有【好友/群聊】的禁言控制器
	 */
	public void clear() {
		muteMap.clear();
	}
	
	/**
	 * 获取指定key的“禁言”控制器，不存在时创建并缓存。
	 * @param id key，唯一ID（此处key为【好友/群聊】的id）
	 * @return 返回指定key的“禁言”控制器
	 */
	public MuteController getMute(String id) {
		MuteController mute = muteMap.get(id);
		if(mute == null) {
			// The controller's label gets a "群" prefix, while the map key stays the bare id.
			mute = new MuteController("群"+id);
			muteMap.put(id, mute);
		}
		return mute;
	}
}
