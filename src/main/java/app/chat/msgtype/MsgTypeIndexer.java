/*
 * Maps each int constant declared on MsgType to the position of its field, so list adapters can
 * turn a message type into a small view-type index. The constructor fills the map once through
 * reflection, getInstance shares one lazily built indexer, and typeIndexOf and getItemCount read
 * the map. Each type gets two indexes: the plain position, and the same position shifted by the
 * number of types.
 */
package app.chat.msgtype;

import android.util.Log;

import com.evaserver.chat.im.dto.MsgType;

import java.lang.reflect.Field;
import java.util.HashMap;

public class MsgTypeIndexer {
    private static final String TAG = "MsgTypeIndexer";
    /**
     * Keys are constant values and values are field positions. If two constants share a value, the
     * later field's position replaces the earlier one and the size counts that value once.
     */
    private HashMap<Integer, Integer> typeIndexMap = new HashMap<>();

    public MsgTypeIndexer() {
        try {
			MsgTypeReader factory = new MsgTypeReader();
			Field[] fields = MsgType.class.getDeclaredFields();
			for (int i = 0; i < fields.length; i++)
			{
				typeIndexMap.put(fields[i].getInt(factory), i);
				Log.i(TAG, "【聊天列表type管理器】>>>> 聊天消息类型常量名="
					+ fields[i].getName() + ", 常量值=" + fields[i].getInt(factory)
					+ ", 索引值=" + i);
			}
		}
		catch (Exception e) {
			Log.e(TAG, "【聊天列表type管理器】【致命错误！】在自动计算聊天列表itemType和itemCount过程中发生错误，请检查您的 com.x52im.rainbowchat.im.dto.MsgType 接口中定义的常量值！", e);
		}
    }
    
    public static MsgTypeIndexer getInstance() {
    	if(instance == null)
    		instance = new MsgTypeIndexer();
    	return instance;
    }
    /** 单例对象 */
    private static MsgTypeIndexer instance = null;
    
    /**
     * 返回消息类型常量对应的索引值，offset为true时再加上类型总数。
     */
    public int typeIndexOf(int type, boolean offset) {
    	// With three types, typeIndexOf(t, true) for the third gives 2 + 3 = 5, which is the last
    	// index of the 6 that getItemCount reports. An unknown type makes get return null, so
    	// unboxing throws; the catch logs it and 0 is returned.
    	try {
			if(!offset)
				return typeIndexMap.get(type);
			else
				return typeIndexMap.get(type) + typeIndexMap.size();
		}
		catch (Exception e) {
			Log.e(TAG, "【聊天列表type管理器】【致命错误！】getItemViewType()时发生错误，请检查您的 com.x52im.rainbowchat.im.dto.MsgType 接口中定义的常量值！", e);
		}
		return 0;
    }
    
    public int getItemCount() {
	    return typeIndexMap.size() * 2;
    }

    /**
     * 自定义消息类型列表的常量上下文类对象，作为常量值的“工厂”。
     * <p>
     * 因为该工厂类在{@link MsgTypeIndexer}
     * 中没有持有或者引用，所以它的生命只存在于构造函数当中，
     * 完毕后该MsgTypeReader将会被垃圾回收哦~
     */
    public class MsgTypeReader implements MsgType {}
}
