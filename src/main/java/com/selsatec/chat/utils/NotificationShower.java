/*
 * Builds system notifications for chat, contact and call events. Each show method resolves string
 * resources through the given context and fills their {0} and {1} placeholders with MessageFormat.
 * It then builds the Intent for the matching screen through ActivityIntents and passes everything
 * to NotificationFacade.buildNotification with a fixed numeric id for that kind of event.
 * cancelAllNotifications works from the same ids, so a new kind needs its id added there too.
 * MessageFormat writes a null argument as the word null, and a single quote in a template starts a
 * quoted section instead of printing.
 */
package com.selsatec.chat.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.util.Log;
import android.widget.TextView;

import emoji.EmojiSpanBuilder;
import util.StringUtils;

import com.selsatec.chat.R;
import com.selsatec.chat.dto.UserEntityExtend;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.evaserver.chat.http.logic.dto.UserEntity;

import java.text.MessageFormat;

public abstract class NotificationShower {

    /**
     * Cancels ids 1 to 7 and 9 to 12, which covers every id passed by the show methods below. A
     * null NotificationManager is skipped without error.
     */
    public static void cancelAllNotifications(Context context) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(1);
            nm.cancel(2);
            nm.cancel(3);
            nm.cancel(4);
            nm.cancel(5);
            nm.cancel(6);
            nm.cancel(7);
            nm.cancel(9);
            nm.cancel(10);
            nm.cancel(11);
            nm.cancel(12);
        }
    }

    public static void showChatMessageNotification(Context context,
                                                   boolean isBBS, int messageType, String content, String fromNickname
            , String target, String targetName) {
        String ticker = null, title = null, text = null;
        // content is replaced by a type-dependent preview, and only that preview is placed in the
        // text.
        content = MessageExt.parseMessageContentPreview(context,
                content, messageType);
        // This test only decides whether the sender prefix appears in group text. The BBS branch
        // formats fromNickname directly either way.
        boolean nicknameEmpty = StringUtils.isEmpty(fromNickname, true);
        ticker = context
                .getResources()
                .getString(
                        isBBS ? R.string.notification_bbs_text_chatting_message_ticker_text
                                : R.string.notification_group_text_chatting_message_ticker_text);
        title = isBBS ? context
                .getResources()
                .getString(
                        R.string.notification_bbs_text_chatting_message_info_title)
                : targetName;
        String prefix =   MessageFormat
                .format(context
                                .getResources()
                                .getString(
                                        R.string.notification_text_chatting_message_info_title),
                        fromNickname);
        // For groups the text is the formatted prefix followed by the preview. When the nickname
        // is empty, the text is the preview alone: nickname "" with preview "hello" gives "hello".
        text = isBBS ? MessageFormat
                .format(context
                                .getResources()
                                .getString(
                                        R.string.notification_bbs_text_chatting_message_info_text),
                        fromNickname, content) : ((nicknameEmpty ? "" : prefix) + content);
        // BBS and group messages both open the group chat for target and both use id 11.
        Intent contentIntent = ActivityIntents.groupChattingIntent(context,target,targetName);
        NotificationFacade.buildNotification(
                11, context, contentIntent,
                R.drawable.icon, ticker, title, text, true, true, false);
    }

    /**
     * Nickname and preview go into one formatted text, the tap opens the temporary chat with
     * userId, and the id is 10.
     */
    public static void showTempChatNotification(Context context,
                                                int messageType, String content, String userId, String targetNickname) {
        String ticker = null, title = null, text = null;
        content = MessageExt.parseMessageContentPreview(context,
                content, messageType);

        ticker = context
                .getResources()
                .getString(
                        R.string.notification_temp_text_chatting_message_ticker_text);
        title = context
                .getResources()
                .getString(
                        R.string.notification_temp_text_chatting_message_info_title);
        text = MessageFormat
                .format(context
                                .getResources()
                                .getString(
                                        R.string.notification_temp_text_chatting_message_info_text),
                        targetNickname, content);
        Intent contentIntent = ActivityIntents.tempChattingIntent(context,userId,targetNickname);

        NotificationFacade.buildNotification(
                10, context, contentIntent,
                R.drawable.icon, ticker, title, text, true, true, false);
    }

    /**
     * friend must be non-null, since its nickname fills both ticker and text. The tap opens that
     * friend's info screen, and the id is 4.
     */
    public static void showFriendRejectNotification(Context context,
                                                    UserEntityExtend friend) {
        String ticker = null, title = null, text = null;
        ticker = MessageFormat
                .format(context
                                .getResources()
                                .getString(
                                        R.string.notification_sns_add_friend_reject_ticker_text),
                        friend.getNickname());
        title = context
                .getResources()
                .getString(
                        R.string.notification_sns_add_friend_reject_info_title);
        text = MessageFormat
                .format(context
                                .getResources()
                                .getString(
                                        R.string.notification_sns_add_friend_reject_info_text),
                        friend.getNickname());
        Intent contentIntent = ActivityIntents.friendInfoIntent(context,friend);

        NotificationFacade.buildNotification(
                4, context,
                contentIntent, R.drawable.icon, ticker, title, text, true, true,
                false);
    }

    /**
     * Same shape as the reject notification, for an incoming request. The tap opens the
     * request-processing screen for reqFriend, and the id is 1.
     */
    public static void showFriendRequestNotification(Context context,
                                                     UserEntity reqFriend) {
        String ticker = null, title = null, text = null;
        ticker = MessageFormat
                .format(context
                                .getResources()
                                .getString(
                                        R.string.notification_sns_add_friend_reauest_ticker_text),
                        reqFriend.getNickname());
        title = context
                .getResources()
                .getString(
                        R.string.notification_sns_add_friend_reauest_info_title);
        text = MessageFormat
                .format(context
                                .getResources()
                                .getString(
                                        R.string.notification_sns_add_friend_reauest_info_text),
                        reqFriend.getNickname());
        Intent contentIntent = ActivityIntents.friendReqProcessIntent(context,reqFriend);

        NotificationFacade.buildNotification(
                1, context,
                contentIntent, R.drawable.icon, ticker, title, text, true, true,
                false);
    }

    public static void showFriendServerErrorNotification(Context context,
                                                         String message) {
        String ticker = null, title = null;
        ticker = context
                .getResources()
                .getString(
                        R.string.notification_sns_add_friend_response_from_server_error_ticker_text);
        title = context
                .getResources()
                .getString(
                        R.string.notification_sns_add_friend_response_from_server_error_info_title);
        // An empty Intent names no target screen. message is used as the body verbatim, without
        // template formatting; the id is 2.
        Intent contentIntent = new Intent();

        NotificationFacade.buildNotification(
                2,
                context, contentIntent, R.drawable.icon, ticker, title,
                message, true, true, false);
    }

    /**
     * Opens the same group chat screen as group messages, for groupUid, but under its own id 12.
     */
    public static void showJoinGroupNotification(Context context,String groupName,String groupUid) {
        String ticker = null, title = null;
        ticker = MessageFormat.format(context.getResources().getString(R.string.join_group_notivication_ticker), groupName);

        title = context.getResources().getString(R.string.join_group_notivication_title);
        String content = MessageFormat.format(context.getResources().getString(R.string.join_group_notivication_content), groupName);

        Intent contentIntent = ActivityIntents.groupChattingIntent(context, groupUid, groupName);

        NotificationFacade.buildNotification(
                12,
                context, contentIntent, R.drawable.icon, ticker, title,
                content, true, true, false);
    }

    /**
     * The tap opens a chat with uid, and the id is 3.
     */
    public static void showFriendAddSuccessNotification(Context context,
                                                        String friendName, String uid) {
        String ticker = null, title = null, text = null;
        ticker = MessageFormat
                .format(context
                                .getResources()
                                .getString(
                                        R.string.notification_sns_add_friend_success_ticker_text),
                        friendName);
        title = context
                .getResources()
                .getString(
                        R.string.notification_sns_add_friend_success_info_title);
        text = MessageFormat
                .format(context
                                .getResources()
                                .getString(
                                        R.string.notification_sns_add_friend_success_info_text),
                        friendName);
        Intent contentIntent = ActivityIntents.friendChattingIntent(context,uid);

        NotificationFacade.buildNotification(
                3, context,
                contentIntent, R.drawable.icon, ticker, title, text, true, true,
                false);
    }

    public static void showRealTimeChatRequestNotification(Context context,
                                                           String fromUid, String fromUserName) {
        String ticker = null, title = null, text = null;
        ticker = MessageFormat
                .format(context
                                .getResources()
                                .getString(
                                        R.string.notification_real_time_chat_request_ticker_text),
                        fromUserName);
        title = context
                .getResources()
                .getString(
                        R.string.notification_real_time_chat_request_info_title);
        text = MessageFormat
                .format(context
                                .getResources()
                                .getString(
                                        R.string.notification_real_time_chat_request_info_text),
                        fromUserName);
        // Opens the friend chat with the voice flag set and a timestamp taken when the
        // notification is built, not when it is tapped. Id 9 and the video/voice request are the
        // only ones passing true as the last flag.
        Intent contentIntent = ActivityIntents.friendChattingWithVoiceIntent(context,fromUid,true,System.currentTimeMillis());

        NotificationFacade.buildNotification(
                9, context,
                contentIntent, R.drawable.icon, ticker, title, text, true,
                true, true);

    }

    public static void showTextChatNotification(Context context,
                                                String fromUid, String fromUserName, String content) {
        String ticker = null, title = null;
        String message = content;
        SpannableString chatContent = EmojiSpanBuilder.getEmojiSpannable(context, message, 50, 50, 0);
        TextView tv = new TextView(context);
        tv.setText(chatContent);
        Log.i("tag", "提示信息：" + tv.getFontFeatureSettings() + "  ----:" + tv.toString());
        // The ticker carries both the sender name and the content. The body below is the raw
        // content, with no type-based preview as in the group and temporary chat methods.
        ticker = MessageFormat
                .format(context
                                .getResources()
                                .getString(
                                        R.string.notification_text_chatting_message_ticker_text),
                        fromUserName, content);
        title = MessageFormat
                .format(context
                                .getResources()
                                .getString(
                                        R.string.notification_text_chatting_message_info_title),
                        fromUserName);
        Intent contentIntent = ActivityIntents.friendChattingIntent(context,fromUid);

        // Id 7; this is the only call passing false as the second-to-last flag.
        NotificationFacade.buildNotification(
                7, context, contentIntent,
                R.drawable.icon, ticker, title, content, true, false, false);

    }

    public static void showVideoVoiceChatRequestNotification(Context context,
                                                             String fromUid, String fromUserName) {
        String ticker = null, title = null, text = null;
        ticker = MessageFormat
                .format(context
                                .getResources()
                                .getString(
                                        R.string.notification_video_and_voice_chat_request_ticker_text),
                        fromUserName);
        title = context
                .getResources()
                .getString(
                        R.string.notification_video_and_voice_chat_request_info_title);
        text = MessageFormat
                .format(context
                                .getResources()
                                .getString(
                                        R.string.notification_video_and_voice_chat_request_info_text),
                        fromUserName);
        // Unlike the real-time request, the tap opens the ordinary friend chat with no voice flag
        // or timestamp. The id is 5, and the last flag is true.
        Intent contentIntent = ActivityIntents.friendChattingIntent(context,fromUid);
        NotificationFacade
                .buildNotification(
                        5,
                        context, contentIntent, R.drawable.icon,
                        ticker, title, text, true, true,
                        true);
    }
}
