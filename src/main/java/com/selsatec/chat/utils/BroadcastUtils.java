package com.selsatec.chat.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * 广播工具类。
 */
public abstract class BroadcastUtils
{

    private static final String TAG = "BroadcastUtils";

    /**
     * Actions must match exactly between sender and receiver. The extra keys in the send methods
     * are what receivers read.
     */
    private static final String BA_FRIEND_REMARK_CHANGED = "__bc_action_friend_remark_changed__";
    private static final String BA_GROUPMEMBER_SPEECHABLE_CHANGED = "__bc_action_groupmember_speechable_changed__";
    private static final String BA_GROUP_NAME_CHANGED = "__bc_action_group_name_changed__";
    private static final String BA_LOCATION_PREVIEW_OK = "__bc_action_location_msg_preview_saved__";
    private static final String BA_REVOKECMD_HANDLED = "__bc_action_revoke_cmd_recieved__";

    /**
     * 注册监听地理位置消息预览广播。
     * 使用{@link #registerLocalReceiver(Context, BroadcastReceiver, String)}
     * @param c 上下文
     * @param receiver 广播接收者
     */
    public static void registerLocationPreviewReceiver(Context c, BroadcastReceiver receiver)
    {
        registerLocalReceiver(c, receiver, BA_LOCATION_PREVIEW_OK);
    }
    /**
     * 取消注册监听地理位置消息预览广播。
     * 使用{@link #unregisterLocalReceiver(Context, BroadcastReceiver)}
     * @param c 上下文
     * @param receiver 广播接收者
     */
    public static void unregisterLocationPreviewReceiver(Context c, BroadcastReceiver receiver)
    {
        unregisterLocalReceiver(c, receiver);
    }

    /**
     * 注册群名被修改的广播。
     * 使用{@link #registerLocalReceiver(Context, BroadcastReceiver, String)}
     * @param c 上下文
     * @param receiver 广播接收者
     */
    public static void registerGroupNameReceiver(Context c, BroadcastReceiver receiver)
    {
        registerLocalReceiver(c, receiver, BA_GROUP_NAME_CHANGED);
    }
    /**
     * 发送群名称被修改了的广播。
     * @param c 上下文
     * @param gid 群id
     * @param newGroupName 新群名称
     */
    public static void sendGroupNameChanged(final Context c, final String gid, final String newGroupName)
    {
        Log.i(TAG, "【群名称更新】开始广播通知群名称被修改了。" + "(gid=" + gid + "，newGroupName=" + newGroupName + ")");
        // Receivers read "gid" and "newGroupName". The broadcast stays inside this app's process.
        Intent intent = new Intent(BA_GROUP_NAME_CHANGED);
        intent.putExtra("gid", gid);
        intent.putExtra("newGroupName", newGroupName);
        sendLocalBroadcast(c, intent);
    }
    /**
     * 取消注册群名被修改的广播。
     * 使用{@link #unregisterLocalReceiver(Context, BroadcastReceiver)}
     * @param c 上下文
     * @param receiver 广播接收者
     */
    public static void unregisterGroupNameReceiver(Context c, BroadcastReceiver receiver)
    {
        unregisterLocalReceiver(c, receiver);
    }

    /**
     * 注册群成员禁言状态变更的广播。
     * 使用{@link #registerLocalReceiver(Context, BroadcastReceiver, String)}
     * @param c 上下文
     * @param receiver 广播接收者
     */
    public static void registerGroupMemberSpeechableReceiver(Context c, BroadcastReceiver receiver)
    {
        registerLocalReceiver(c, receiver, BA_GROUPMEMBER_SPEECHABLE_CHANGED);
    }
    /**
     * 取消注册群成员禁言状态变更的广播。
     * 使用{@link #unregisterLocalReceiver(Context, BroadcastReceiver)}
     * @param c 上下文
     * @param receiver 广播接收者
     */
    public static void unregisterGroupMemberSpeechableReceiver(Context c, BroadcastReceiver receiver)
    {
        unregisterLocalReceiver(c, receiver);
    }
    /**
     * 发送群成员发言权限变更了的广播（"gid"，"speechableUserList"为JSON数组）。
     */
    public static void sendGroupMemberSpeechableChanged(final Context c, final String gid, final java.util.List<String> speechableUserList)
    {
        Intent intent = new Intent(BA_GROUPMEMBER_SPEECHABLE_CHANGED);
        intent.putExtra("gid", gid);
        intent.putExtra("speechableUserList", new com.google.gson.Gson().toJson(speechableUserList));
        sendLocalBroadcast(c, intent);
    }


    /**
     * 注册好友备注更新了的广播。
     * 使用{@link #registerLocalReceiver(Context, BroadcastReceiver, String)}
     * @param c 上下文
     * @param receiver 广播接收者
     */
    public static void registerFriendRemarkReceiver(Context c, BroadcastReceiver receiver)
    {
        registerLocalReceiver(c, receiver, BA_FRIEND_REMARK_CHANGED);
    }
    /**
     * 发送好友备注被更新了的广播。
     * @param c 上下文
     * @param friendUid 好友uid
     * @param theNewNicknameWithRemark 更新后的新备注后的名字
     */
    public static void sendFriendRemarkChanged(final Context c, final String friendUid, final String theNewNicknameWithRemark)
    {
        Log.i(TAG, "【好友备注更新】开始广播通知好友备注更新成功了。" + "(friendUid=" + friendUid + "，friendNicknameWithRemark=" + theNewNicknameWithRemark + ")");
        // Receivers read "friend_uid" and "friend_nickname_with_remark".
        Intent intent = new Intent(BA_FRIEND_REMARK_CHANGED);
        intent.putExtra("friend_uid", friendUid);
        intent.putExtra("friend_nickname_with_remark", theNewNicknameWithRemark);
        sendLocalBroadcast(c, intent);
    }
    /**
     * 取消注册好友备注更新了的广播。
     * 使用{@link #unregisterLocalReceiver(Context, BroadcastReceiver)}
     * @param c 上下文
     * @param receiver 广播接收者
     */
    public static void unregisterFriendRemarkReceiver(Context c, BroadcastReceiver receiver)
    {
        unregisterLocalReceiver(c, receiver);
    }


    /**
     * 注册消息撤回命令已处理完成的广播。
     * 使用{@link #registerLocalReceiver(Context, BroadcastReceiver, String)}
     * @param c 上下文
     * @param receiver 广播接收者
     */
    public static void registerRevokeReceiver(Context c, BroadcastReceiver receiver)
    {
        registerLocalReceiver(c, receiver, BA_REVOKECMD_HANDLED);
    }
    /**
     * 发送消息撤回成功的广播。
     * @param c 上下文
     * @param fpForRevokeCmd 撤回命令的消息指纹
     * @param fpForMessage 要撤回的消息指纹
     */
    public static void sendRevokeBroadcast(final Context c, final String fpForRevokeCmd, final String fpForMessage)
    {
        Log.i(TAG, "【消息撤回】开始广播通知消息撤回成功执行完成了。" + "(fpForRevokeCMD=" + fpForRevokeCmd + "，fpForRMessage=" + fpForMessage + ")");
        // Receivers read "fp_for_revoke_cmd" and "fp_for_message".
        Intent intent = new Intent(BA_REVOKECMD_HANDLED);
        intent.putExtra("fp_for_revoke_cmd", fpForRevokeCmd);
        intent.putExtra("fp_for_message", fpForMessage);
        sendLocalBroadcast(c, intent);
    }
    /**
     * 取消注册消息撤回命令已处理完成的广播。
     * 使用{@link #unregisterLocalReceiver(Context, BroadcastReceiver)}
     * @param c 上下文
     * @param receiver 广播接收者
     */
    public static void unregisterRevokeReceiver(Context c, BroadcastReceiver receiver)
    {
        unregisterLocalReceiver(c, receiver);
    }


    /**
     * 注册{@link LocalBroadcastManager}实例的广播接收者。
     *
     * @param filterActions 类似：BA_LOCATION_PREVIEW_OK
     */
    private static void registerLocalReceiver(Context c, BroadcastReceiver receiver, String filterActions)
    {
        // receiver为空时直接返回
        if (receiver == null)
        {
            // A null receiver is a no-op, not an error, so callers may pass a receiver that was
            // never created.
            return;
        }

        // Failures here are swallowed without logging. A failed registration shows only as
        // broadcasts that never arrive.
        try {
            IntentFilter intentFilter = new IntentFilter();
            // One action per registration. Each register call adds a separate filter for the same
            // receiver.
            intentFilter.addAction(filterActions);
            LocalBroadcastManager.getInstance(c).registerReceiver(receiver, intentFilter);
        } catch (Exception e) { // 忽略异常
        }
    }

    /**
     * 发送{@link LocalBroadcastManager}实例的广播。
     */
    private static void sendLocalBroadcast(Context c, Intent intent)
    {
        // Delivery is asynchronous on the main thread, so receivers run after this returns.
        LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
    }

    /**
     * 取消注册{@link LocalBroadcastManager}实例的广播接收者。
     */
    private static void unregisterLocalReceiver(Context c, BroadcastReceiver receiver)
    {
        // LocalBroadcastManager drops the receiver from every action it was registered for. If one
        // receiver serves several of these broadcasts, any single unregister call removes it from
        // all of them.
        if (receiver != null)
        {
            try {
                LocalBroadcastManager.getInstance(c).unregisterReceiver(receiver);
            } catch (Exception e) { // 忽略异常
                Log.w(TAG, e);
            }
        }
    }
}
