/*
 * Builds explicit Intents that open the app's screens, and in matching read methods unpacks their
 * extras into positional ArrayLists for the receiving activity. Each builder stores arguments
 * under fixed string keys. The paired reader must use the same key and a compatible getter.
 * Receivers index the returned list by position, so the order of add calls is part of the
 * contract. addUserQrIntent reads the local user, and logoutLoginIntent logs out while building.
 * setFlags with FLAG_ACTIVITY_CLEAR_TOP replaces any flags set earlier on the Intent. The three
 * preview builders delegate to HomeIntentFactory.
 */
package com.selsatec.chat.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.util.HomeIntentFactory;

import chat.shortvideo.StorageDirs;
import com.selsatec.chat.logic.chat_root.location.LocationChooseActivity;

import com.selsatec.android.shortvideo.ShortVideoRecordActivity;
import com.selsatec.android.widget.CommonWebActivity2;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.dto.GroupEntityExtend;
import com.selsatec.chat.dto.UserEntityExtend;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_friend.gift.GiftsHistoryActivity;
import com.selsatec.chat.logic.chat_friend.vv.VideoCallComeActivity;
import com.selsatec.chat.logic.chat_friend.vv.VideoCallOutActivity;
import com.selsatec.chat.logic.chat_group.GroupChattingActivity;
import com.selsatec.chat.logic.chat_guest.TempChattingActivity;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.sendfile.BigFileViewerActivity;
import com.selsatec.chat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetChooseActivity;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilter4Friend;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilter4Group;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilter4GroupMember;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilter4LatestChatting;
import com.selsatec.chat.logic.main.LoginActivity;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.logic.more.HelpActivity;
import com.selsatec.chat.logic.profile.photo.PhotosViewActivity;
import com.selsatec.chat.logic.profile.photo.PreviewAndUploadActivity;
import com.selsatec.chat.logic.profile.photo.ViewPhotoActivity;
import com.selsatec.chat.logic.profile.voice.PVoiceViewActivity;
import com.selsatec.chat.logic.qrcode.QRCodeGenerateActivity;
import com.selsatec.chat.logic.qrcode.QRCodeScanActivity;
import com.selsatec.chat.logic.register.ForgetPassWordActivity;
import com.selsatec.chat.logic.register.RegisterActivity;
import com.selsatec.chat.logic.register.RegisterSuccessActivity;
import com.selsatec.chat.logic.sns_friend.ChatInfoActivity;
import com.selsatec.chat.logic.sns_friend.FindFriendFormActivity;
import com.selsatec.chat.logic.sns_friend.FindFriendResultActivity2;
import com.selsatec.chat.logic.sns_friend.FriendInfoActivity;
import com.selsatec.chat.logic.sns_friend.FriendRemarkEditActivity;
import com.selsatec.chat.logic.sns_friend.FriendReqProcessActivity;
import com.selsatec.chat.logic.sns_friend.FriendsReqListActivity;
import com.selsatec.chat.logic.sns_friend.InviteFriendActivity;
import com.selsatec.chat.logic.sns_group.GroupForbiddenSpeechActivity;
import com.selsatec.chat.logic.sns_group.GroupInfoActivity;
import com.selsatec.chat.logic.sns_group.GroupMemberActivity;
import com.selsatec.chat.logic.sns_group.GroupsActivity;
import com.selsatec.chat.logic.sns_group.JoinGroupActivity;
import com.evaserver.chat.http.logic.dto.UserEntity;
import com.evaserver.chat.http.logic.dto.UserRegisterDTO;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Declared abstract so it is not instantiated; every member is static and holds no state between
 * calls.
 */
public abstract class ActivityIntents {
    /** The location chooser; its result carries extra "location". */
    public static Intent locationChooseIntent(Activity from) {
        return new Intent(from, LocationChooseActivity.class);
    }

    /**
     * Paired with readGiftsHistoryArgs: index 0 is the local uid and index 1 the gift ident.
     */
    public static Intent giftsHistoryIntent(Activity from, String localUid, String giftIdent) {
        Intent i = new Intent(from, GiftsHistoryActivity.class);
        i.putExtra("__local_uid__", localUid);
        i.putExtra("__gift_ident__", giftIdent);
        return i;
    }

    /**
     * The list always has two entries; an extra missing from the Intent shows up as a null entry
     * rather than a shorter list.
     */
    public static ArrayList readGiftsHistoryArgs(Intent i) {
        ArrayList al = new ArrayList();
        al.add(i.getStringExtra("__local_uid__"));
        al.add(i.getStringExtra("__gift_ident__"));
        return al;
    }

    /**
     * @see #readGoHomeFlagArgs(Intent)
     */
    public static Intent groupsIntent(Context from, boolean goHomeOnBackPressed) {
        // The flag is read back by readGoHomeFlagArgs as the single entry at index 0.
        Intent i = new Intent(from, GroupsActivity.class);
        i.putExtra("__goHomeOnBackPressed__", goHomeOnBackPressed);
        return i;
    }

    public static ArrayList readGoHomeFlagArgs(Intent i) {
        ArrayList al = new ArrayList();
        // An Intent that lacks this extra reads as true, not false.
        al.add(i.getBooleanExtra("__goHomeOnBackPressed__", true));
        return al;
    }

    public static Intent groupChattingIntent(Context from, String gid, String gname) {
        Intent i = new Intent(from, GroupChattingActivity.class);
        i.putExtra("__gid__", gid);
        i.putExtra("__gname__", gname);
        // Activities above an existing GroupChattingActivity in the task are cleared rather than a
        // second copy being stacked on top.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    public static ArrayList readGroupChattingArgs(Intent i) {
        ArrayList al = new ArrayList();
        // Values were written as Strings; getSerializableExtra still returns them, typed as
        // Serializable, so callers cast index 0 (gid) and index 1 (gname) to String.
        al.add(i.getSerializableExtra("__gid__"));
        al.add(i.getSerializableExtra("__gname__"));
        return al;
    }

    public static Intent joinGroupQrIntent(Context from, String gid) {
        // The QR screen receives the prefix and the gid separately through readQrCodeArgs, at
        // index 0 and index 1.
        return qrCodeGenerateIntent(from, "52im_rainbowchat://join_group/", gid);
    }

    /**
     * @see #readQrCodeArgs(Intent)
     */
    public static Intent qrCodeGenerateIntent(Context from, String scheme, String id) {
        Intent i = new Intent(from, QRCodeGenerateActivity.class);
        i.putExtra("__scheme__", scheme);
        i.putExtra("__id__", id);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    public static Intent addUserQrIntent(Context from) {
        // Stays null when no local user is known, so callers must check the result before starting
        // it.
        Intent i = null;
        UserEntity u = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
        if (u != null)
            i = qrCodeGenerateIntent(from, "52im_rainbowchat://add_user/", u.getUser_uid());
        return i;
    }

    /**
     * @see #readQrCodeArgs(Intent)
     */
    public static Intent qrCodeScanIntent(Context from) {
        Intent i = new Intent(from, QRCodeScanActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    /**
     * Index 0 is the scheme and index 1 the id, as written by qrCodeGenerateIntent; an Intent
     * without them yields two nulls.
     */
    public static ArrayList readQrCodeArgs(Intent i) {
        ArrayList al = new ArrayList();
        al.add(i.getStringExtra("__scheme__"));
        al.add(i.getStringExtra("__id__"));
        return al;
    }

    /**
     * @see #readLoginArgs(Intent)
     */
    public static Intent loginIntent(Activity from, String initLoginUidOrEmail, String initLoginPsw) {
        // Both values prefill the login form and may be null; readLoginArgs returns them in this
        // order.
        Intent i = new Intent(from, LoginActivity.class);
        i.putExtra("__loginUidOrEmail__", initLoginUidOrEmail);
        i.putExtra("__loginPassword__", initLoginPsw);
        return i;
    }

    public static ArrayList readLoginArgs(Intent i) {
        ArrayList al = new ArrayList();
        al.add(i.getSerializableExtra("__loginUidOrEmail__"));
        al.add(i.getSerializableExtra("__loginPassword__"));
        return al;
    }

    public static Intent forgetPasswordIntent(Context from) {
        return new Intent(from, ForgetPassWordActivity.class);
    }

    /**
     * @see #readHelpArgs(Intent)
     */
    public static Intent helpIntent(Context from, int finish_action, boolean isJiaocheng){
        // These keys have no surrounding underscores, unlike most in this class, so readHelpArgs
        // must use the bare names.
        Intent i = new Intent(from, HelpActivity.class);
        i.putExtra("finish_action", finish_action);
        i.putExtra("isJiaocheng", isJiaocheng);
        return i;
    }
    public static ArrayList readHelpArgs(Intent i){
        ArrayList al = new ArrayList();
        // A missing finish_action reads as -1 and a missing isJiaocheng as false.
        al.add(i.getIntExtra("finish_action", -1));
        al.add(i.getBooleanExtra("isJiaocheng", false));
        return al;
    }

    public static Intent registerIntent(Activity from) {
        return new Intent(from, RegisterActivity.class);
    }

    public static Intent registerSuccessIntent(Activity from, UserRegisterDTO urdto) {
        Intent i = new Intent(from, RegisterSuccessActivity.class);
        // Read back by readUserRegisterDto, which casts the serializable extra and returns null
        // when it is absent.
        i.putExtra("__UserRegisterDTO__", urdto);
        return i;
    }

    public static UserRegisterDTO readUserRegisterDto(Intent i) {
        return (UserRegisterDTO) i.getSerializableExtra("__UserRegisterDTO__");
    }

    /**
     * @see #readPhotosViewArgs(Intent)
     */
    public static Intent photosViewIntent(Context from, String photoOfUid, boolean canMgr) {
        // Same keys and layout as pVoiceViewIntent, so readPhotosViewArgs and readPVoiceViewArgs
        // return the same shape: index 0 uid, index 1 canMgr.
        Intent i = new Intent(from, PhotosViewActivity.class);
        i.putExtra("__photoOfUid__", photoOfUid);
        i.putExtra("__canMgr__", canMgr);
        return i;
    }

    public static ArrayList readPhotosViewArgs(Intent i) {
        ArrayList al = new ArrayList();
        al.add(i.getStringExtra("__photoOfUid__"));
        // A missing canMgr reads as false.
        al.add(i.getBooleanExtra("__canMgr__", false));
        return al;
    }

    /**
     * @see #readPVoiceViewArgs(Intent)
     */
    public static Intent pVoiceViewIntent(Context from, String photoOfUid, boolean canMgr) {
        // Reuses the photo key names; only the target activity differs from photosViewIntent.
        Intent i = new Intent(from, PVoiceViewActivity.class);
        i.putExtra("__photoOfUid__", photoOfUid);
        i.putExtra("__canMgr__", canMgr);
        return i;
    }

    public static ArrayList readPVoiceViewArgs(Intent i) {
        ArrayList al = new ArrayList();
        al.add(i.getStringExtra("__photoOfUid__"));
        al.add(i.getBooleanExtra("__canMgr__", false));
        return al;
    }

    /**
     * @see #readTargetChooseArgs(Intent)
     */
    public static Intent targetChooseIntent(Context from
            , int supportedTargetSource // 可支持的目标来源
            , TargetSourceFilter4LatestChatting targetSourceFilterLatestChatting
            , TargetSourceFilter4Friend targetSourceFilterFriend
            , TargetSourceFilter4Group targetSourceFilterGroup
            , TargetSourceFilter4GroupMember targetSourceFilterGroupMembers
            , Serializable extraObj, String gid, boolean groupBusinessCard) {
        // Paired with readTargetChooseArgs, which always returns eight entries: 0 source int, then
        // filters for latest chatting, friend, group and group members at 1 to 4, then extraObj,
        // gid and the business-card flag.
        Intent i = new Intent(from, TargetChooseActivity.class);
        i.putExtra("__supportedTargetSource__", supportedTargetSource);
        // Each nullable argument is written only when non-null; the reader then gets null for an
        // absent key, so the positions never shift.
        if (targetSourceFilterLatestChatting != null)
            i.putExtra("__targetSourceFilterLatestChatting__", targetSourceFilterLatestChatting);
        if (targetSourceFilterFriend != null)
            i.putExtra("__targetSourceFilterFriend__", targetSourceFilterFriend);
        if (targetSourceFilterGroup != null)
            i.putExtra("__targetSourceFilterGroup__", targetSourceFilterGroup);
        if (targetSourceFilterGroupMembers != null)
            i.putExtra("__targetSourceFilterGroupMembers__", targetSourceFilterGroupMembers);
        if (extraObj != null)
            i.putExtra("__extraObj__", extraObj);
        if (gid != null)
            i.putExtra("__gid__", gid);
        // Always written, so the reader's false default applies only to Intents built elsewhere.
        i.putExtra("__groupBusinessCard__", groupBusinessCard);
        return i;
    }

    public static ArrayList readTargetChooseArgs(Intent i) {
        ArrayList al = new ArrayList();
        // An absent source reads as -1.
        al.add(i.getIntExtra("__supportedTargetSource__", -1));
        al.add(i.getSerializableExtra("__targetSourceFilterLatestChatting__"));
        al.add(i.getSerializableExtra("__targetSourceFilterFriend__"));
        al.add(i.getSerializableExtra("__targetSourceFilterGroup__"));
        al.add(i.getSerializableExtra("__targetSourceFilterGroupMembers__"));
        al.add(i.getSerializableExtra("__extraObj__"));
        al.add(i.getSerializableExtra("__gid__"));
        al.add(i.getBooleanExtra("__groupBusinessCard__", false));
        return al;
    }

    /**
     * @see #readTempChattingArgs(Intent)
     */
    public static Intent tempChattingIntent(Context from, String fromUserUid, String fromUserNickName) {
        // Passes maxFriend 0, which equals the reader's default, so the receiver cannot tell this
        // call from an Intent without the extra.
        return tempChattingWithMaxIntent(from, fromUserUid, fromUserNickName, 0);
    }

    /**
     * @see #readTempChattingArgs(Intent)
     */
    public static Intent tempChattingWithMaxIntent(Context from, String fromUserUid, String fromUserNickName, int maxFriend) {
        Intent i = new Intent(from, TempChattingActivity.class);
        i.putExtra("__fromUserUid__", fromUserUid);
        i.putExtra("__fromUserNickName__", fromUserNickName);
        i.putExtra("__maxFriend__", maxFriend);
        // An existing TempChattingActivity in the task has the activities above it cleared.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    /**
     * Index 0 uid and index 1 nickname come back as Serializable; index 2 is maxFriend, 0 when
     * absent.
     */
    public static ArrayList readTempChattingArgs(Intent i) {
        ArrayList al = new ArrayList();
        al.add(i.getSerializableExtra("__fromUserUid__"));
        al.add(i.getSerializableExtra("__fromUserNickName__"));
        al.add(i.getIntExtra("__maxFriend__", 0));
        return al;
    }

    public static Intent chatInfoIntent(Context from, String uid, String nickName) {
        // Paired with readUserArgs: index 0 uid, index 1 nickname.
        Intent i = new Intent(from, ChatInfoActivity.class);
        i.putExtra("__uid__", uid);
        i.putExtra("__nickname__", nickName);
        return i;
    }

    public static ArrayList readUserArgs(Intent i) {
        ArrayList al = new ArrayList();
        al.add(i.getStringExtra("__uid__"));
        al.add(i.getStringExtra("__nickname__"));
        return al;
    }

    /**
     * @see #readFriendInfoArgs(Intent)
     */
    public static Intent friendInfoIntent(Context from, UserEntityExtend friendInfo) {
        // Read by readFriendInfoArgs at index 0; friendReqProcessIntent writes the same key.
        Intent i = new Intent(from, FriendInfoActivity.class);
        i.putExtra("__friendInfo__", friendInfo);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    public static ArrayList readFriendInfoArgs(Intent i) {
        ArrayList al = new ArrayList();
        al.add(i.getSerializableExtra("__friendInfo__"));
        return al;
    }

    public static Intent friendChattingIntent(Context from, String selectedFriend) {
        // Opens the chat with no pending voice call and a start time of 0.
        return friendChattingWithVoiceIntent(from, selectedFriend, false, 0);
    }

    /**
     * @param selectedFriend              选中的好友
     * @param startupRealTimeVoiceForInit 是否在本次进入Activity时立即处理实时语音呼叫
     */
    public static Intent friendChattingWithVoiceIntent(Context from, String selectedFriend
            , boolean startupRealTimeVoiceForInit, long startupRealTimeVoiceTimeForInit) {
        Intent i = new Intent(from, FriendChattingActivity.class);
        // Key includes a dollar sign; readRealTimeVoiceArgs must match it exactly.
        i.putExtra("__selected$friend__", selectedFriend);
        // The flag and its time are read back at index 1 and 2 of readRealTimeVoiceArgs.
        i.putExtra("__startupRealTimeVoiceBeCallingForInit__", startupRealTimeVoiceForInit);
        i.putExtra("__startupRealTimeVoiceBeCallingTimeForInit__", startupRealTimeVoiceTimeForInit);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    /**
     * Reads the key written by videoCallComeIntent and videoCallOutIntent; null when the builder
     * was given no friend.
     */
    public static String readFriendUidForInit(Intent i) {
        return i.getStringExtra("__friendUIDForInit__");
    }

    /**
     * Reads the key written by friendRemarkEditIntent, as the single entry at index 0.
     */
    public static ArrayList readFriendUidArgs(Intent i) {
        ArrayList al = new ArrayList();
        al.add(i.getSerializableExtra("__friend_uid__"));
        return al;
    }

    /**
     * Reads the same key as readFriendUidForInit and returns the same value.
     */
    public static String readFriendUidForInitOnly(Intent i) {
        return i.getStringExtra("__friendUIDForInit__");
    }


    public static Intent videoCallComeIntent(Context from, String selectedFriend) {
        Intent i = new Intent(from, VideoCallComeActivity.class);
        // A null friend leaves the extra out, so both uid readers return null.
        if (selectedFriend != null)
            i.putExtra("__friendUIDForInit__", selectedFriend);
        return i;
    }


    public static Intent videoCallOutIntent(Context from, String selectedFriend) {
        Intent i = new Intent(from, VideoCallOutActivity.class);
        // Same null rule as the incoming-call builder, with the outgoing-call activity as target.
        if (selectedFriend != null)
            i.putExtra("__friendUIDForInit__", selectedFriend);
        return i;
    }


    /** Shows the place in the device's map. */
    public static Intent locationIntent(Context from, LocationMeta location) {
        // An implicit ACTION_VIEW with a geo URI and no component; only the name is URI-encoded.
        // Example: latitude 1.5, longitude 2.5 and name "A B" give geo:1.5,2.5?q=1.5,2.5(A%20B).
        return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + location.getLatitude() + "," + location.getLongitude()
                + "?q=" + location.getLatitude() + "," + location.getLongitude() + "(" + Uri.encode(location.getName()) + ")"));
    }


    /**
     * 打开主页面（即主程序界面）
     */
    public static Intent mainActivityIntent(Context from) {
        Intent i = new Intent(from, MainActivity.class);
        // Returning to an existing MainActivity clears the activities above it in the task.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }


    public static Intent commonWebIntent(Activity from, String webUrl, String barTitle, boolean isForSafe){
        Intent i = new Intent(from, CommonWebActivity2.class);
        i.putExtra("__url__", webUrl);
        i.putExtra("__title__", barTitle);
        // The boolean is stored as a primitive extra but read back with getSerializableExtra.
        i.putExtra("__for_safe__", isForSafe);
        return i;
    }

    public static ArrayList readCommonWebArgs(Intent i) {
        ArrayList al = new ArrayList();
        al.add(i.getSerializableExtra("__url__"));
        al.add(i.getSerializableExtra("__title__"));
        // Yields a boxed Boolean, or null when absent rather than false, so callers must handle
        // null before unboxing.
        al.add(i.getSerializableExtra("__for_safe__"));
        return al;
    }

    public static Intent bigFileViewerIntent(Context from, String fileName
            , String fileDir, String fileMd5, long fileLength, boolean canDownload)
    {
        // Paired with readFileArgs: name, dir and md5 at 0 to 2, length at 3 and canDownload at 4.
        Intent i = new Intent(from, BigFileViewerActivity.class);
        i.putExtra("__fileName__", fileName);
        i.putExtra("__fileDir__", fileDir);
        i.putExtra("__fileMd5__", fileMd5);
        i.putExtra("__fileLength__", fileLength);
        i.putExtra("__canDownload__", canDownload);
        return i;
    }

    public static ArrayList readFileArgs(Intent i) {
        ArrayList al = new ArrayList();
        al.add(i.getSerializableExtra("__fileName__"));
        al.add(i.getSerializableExtra("__fileDir__"));
        al.add(i.getSerializableExtra("__fileMd5__"));
        // A missing length reads as 0 and a missing canDownload as false.
        al.add(i.getLongExtra("__fileLength__", 0L));
        al.add(i.getBooleanExtra("__canDownload__", false));
        return al;
    }

    public static Intent shortVideoRecordIntent(Context from) {
        Intent i = new Intent(from, ShortVideoRecordActivity.class);
        // The save directory is resolved when the Intent is built, not when the recorder starts.
        i.putExtra("__saveDir__", StorageDirs.getShortVideoDir());
        return i;
    }


    public static Intent previewAndSendIntent(Context context, int requestCode, String file,
                                              String desc, String moid) {
        // The target class comes fourth; two -1 values and nulls fill the remaining positional
        // slots, with desc and moid right after the -1 values.
        return HomeIntentFactory.buildIntent(context, requestCode, file,
                PreviewAndSendActivity.class, -1, -1, desc, moid, null,
                null, null, null);
    }

    public static Intent previewAndUploadIntent(Context context, int requestCode,
                                                String file, String desc) {
        // Same layout as previewAndSendIntent, but with null in the slot where that method passes
        // moid.
        return HomeIntentFactory.buildIntent(context, requestCode, file,
                PreviewAndUploadActivity.class, -1, -1, desc, null, null, null, null, null);
    }

    public static Intent viewPhotoIntent(Context context,
                                                int requestCode, String file, String title,
                                                boolean hx, String contactId, String contactTitle
    ) {
        // The boolean is turned into a String because it travels in the same slot that
        // previewAndSendIntent fills with moid: true gives "1" and false gives "0".
        String s = hx ? "1" : "0";
        return HomeIntentFactory.buildIntent(context, requestCode, file,
                ViewPhotoActivity.class, -1, -1, title, s, contactId,
                contactTitle, null, null);
    }




    public static Intent friendReqProcessIntent(Context from, UserEntity friendInfo){
        Intent i = new Intent(from, FriendReqProcessActivity.class);
        // Shares the friendInfo key with friendInfoIntent, so readProfileArgs and
        // readFriendInfoArgs read either Intent the same way.
        i.putExtra("__friendInfo__", friendInfo);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    public static ArrayList readProfileArgs(Intent i) {
        ArrayList al = new ArrayList();
        al.add(i.getSerializableExtra("__friendInfo__"));
        return al;
    }

    /**
     * Reads the three extras written by friendChattingWithVoiceIntent: index 0 friend, index 1
     * flag (false if absent), index 2 time (0 if absent).
     */
    public static ArrayList readRealTimeVoiceArgs(Intent i) {
        ArrayList al = new ArrayList();
        al.add(i.getSerializableExtra("__selected$friend__"));
        al.add(i.getBooleanExtra("__startupRealTimeVoiceBeCallingForInit__", false));
        al.add(i.getLongExtra("__startupRealTimeVoiceBeCallingTimeForInit__", 0));
        return al;
    }

    public static Intent groupInfoIntent(Context from, GroupEntityExtend groupInfo){
        Intent i = new Intent(from, GroupInfoActivity.class);
        // Read back by readGroupInfoArgs at index 0 and, with the owner flag, by
        // readGroupOwnerArgs.
        i.putExtra("__groupInfo__", groupInfo);
        return i;
    }

    public static ArrayList readGroupInfoArgs(Intent i) {
        ArrayList al = new ArrayList();
        al.add(i.getSerializableExtra("__groupInfo__"));
        return al;
    }

    public static Intent groupMemberIntent(Context from, int usedFor, String gid, boolean isGroupOwner, String defaultSelectedUid){
        // Paired with readGroupMemberArgs in this order: usedFor, gid, owner flag, default
        // selected uid.
        Intent i = new Intent(from, GroupMemberActivity.class);
        i.putExtra("__usedFor__", usedFor);
        i.putExtra("__gid__", gid);
        i.putExtra("__isGroupOwner__", isGroupOwner);
        i.putExtra("__defaultSelectedUid__", defaultSelectedUid);
        return i;
    }

    public static ArrayList readGroupMemberArgs(Intent i) {
        ArrayList al = new ArrayList();
        // A missing usedFor reads as -1 and a missing owner flag as false.
        al.add(i.getIntExtra("__usedFor__", -1));
        al.add(i.getStringExtra("__gid__"));
        al.add(i.getBooleanExtra("__isGroupOwner__", false));
        al.add(i.getStringExtra("__defaultSelectedUid__"));
        return al;
    }

    /**
     * Paired with readGroupOwnerArgs: index 0 group info, index 1 owner flag, false when absent.
     */
    public static Intent groupForbiddenSpeechIntent(Context from, GroupEntityExtend groupInfo, boolean isGroupOwner) {
        Intent i = new Intent(from, GroupForbiddenSpeechActivity.class);
        i.putExtra("__groupInfo__", groupInfo);
        i.putExtra("__isGroupOwner__", isGroupOwner);
        return i;
    }

    public static ArrayList readGroupOwnerArgs(Intent i) {
        ArrayList al = new ArrayList();
        al.add(i.getSerializableExtra("__groupInfo__"));
        al.add(i.getBooleanExtra("__isGroupOwner__", false));
        return al;
    }

    public static Intent findFriendFormIntent(Activity from) {
        return new Intent(from, FindFriendFormActivity.class);
    }

    public static Intent findFriendResultIntent(Activity from, String onlineStatus, String male) {
        Intent i = new Intent(from, FindFriendResultActivity2.class);
        // Both values are Strings; readFindFriendResultArgs returns them as Serializable at index
        // 0 and index 1.
        i.putExtra("__onlineStatus__", onlineStatus);
        i.putExtra("__male__", male);
        return i;
    }

    public static ArrayList readFindFriendResultArgs(Intent i) {
        ArrayList al = new ArrayList();
        al.add(i.getSerializableExtra("__onlineStatus__"));
        al.add(i.getSerializableExtra("__male__"));
        return al;
    }

    public static Intent friendRemarkEditIntent(Context from, String uid) {
        Intent i = new Intent(from, FriendRemarkEditActivity.class);
        // Read by readFriendUidArgs, not by the two ForInit readers, which use a different key.
        i.putExtra("__friend_uid__", uid);
        return i;
    }

    public static Intent logoutLoginIntent(Context from) {
        // The logout runs as soon as this method is called, even if the returned Intent is never
        // started.
        MyApplication.getInstance().getAppContainer().logout();
        return new Intent(from, LoginActivity.class);
    }


    public static Intent inviteFriendIntent(Activity from){
        // Carries no mail address, so readSendToMailArg returns null for it.
        return new Intent(from, InviteFriendActivity.class);
    }

    public static Intent inviteFriendByMailIntent(Activity from, String sendToMail){
        Intent i = new Intent(from, InviteFriendActivity.class);
        // The address read back by readSendToMailArg.
        i.putExtra("__sendToMail__", sendToMail);
        return i;
    }

    public static Intent friendsReqListIntent(Context from){
        return new Intent(from, FriendsReqListActivity.class);
    }

    public static String readSendToMailArg(Intent i){
        return i.getStringExtra("__sendToMail__");
    }

    public static Intent joinGroupIntent(Context from, String qrv, int join_by){
        Intent i = new Intent(from, JoinGroupActivity.class);
        // Paired with readJoinGroupArgs: index 0 qrv, index 1 join_by, which is 0 when absent.
        i.putExtra("__qrv__", qrv);
        i.putExtra("__join_by__", join_by);
        return i;
    }

    public static ArrayList readJoinGroupArgs(Intent i) {
        ArrayList al = new ArrayList();
        al.add(i.getStringExtra("__qrv__"));
        al.add(i.getIntExtra("__join_by__", 0));
        return al;
    }

}
