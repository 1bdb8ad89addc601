/*
 * Sends a recorded short video to a friend, temporary (guest) or group chat. A call to send() may
 * first ask the user to confirm, then checks the file and hashes it off the main flow. It renames
 * the file after its duration and MD5 and skips the send if an upload task with that MD5 already
 * exists. It writes a scaled first-frame preview, stores a local outgoing message and uploads the
 * file. When the uploader notifies its observer, dispatchSend sends the chat message for the chat
 * type, reusing the fingerprint given to the local message.
 */
package chat.shortvideo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;

import app.util.BitmapLoader;
import app.util.ArrayUtils;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.LoadingDialogTask;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import constants.ChatTypes;
import files.FileHelper;
import friendchat.ContactPayloadParser;
import friendchat.FriendMessageSender;
import app.chat.send.GroupNoticeSender;
import app.chat.send.GroupMessageSender;
import app.filesend.FileUploader;
import guestchat.GuestMessageStore;
import guestchat.GuestMessageSender;
import upload.UploadTaskManager;
import util.StringUtils;

import net.x52im.mobileimsdk.server.protocal.Protocal;

public class ShortVideoSender
{


    /**
     * Log tag shared by the instance code and the static helpers.
     */
    private static final String TAG = "ShortVideoSender";

    // 时长信息
    private long duration = -1;
    // 短视频的绝对文件路径
    private String filePath = null;

    /**
     * Used for toasts, dialogs and the loading task, and later cast to Activity by dispatchSend,
     * so friend, temporary and group sends need an Activity here.
     */
    private Context context = null;

    /**
     * When true, the confirmation text states a 10-unit limit together with the file size;
     * otherwise only the size is shown.
     */
    private boolean limitedDuration;
    private String chatType;
    private String targetId;
    private String toNickname;
    /**
     * False skips the confirmation dialog and goes straight to prepareAndSend; the shorter
     * constructor sets it to true.
     */
    private boolean needConfirm;

    public ShortVideoSender(Context context, String chatType, String targetId, String toNickname, String filePath, long duration, boolean limitedDuration)
    {
        // Delegates with needConfirm set to true, so callers of this form always see the
        // confirmation dialog.
        this(context, chatType, targetId, toNickname, filePath, duration, limitedDuration, true);
    }

    public ShortVideoSender(Context context, String chatType, String targetId, String toNickname, String filePath, long duration, boolean limitedDuration, boolean needConfirm) {
        this.context = context;
        this.chatType = chatType;
        this.targetId = targetId;
        this.toNickname = toNickname;
        this.filePath = filePath;
        this.duration = duration;
        this.limitedDuration = limitedDuration;
        this.needConfirm = needConfirm;
    }





    /**
     * Runs checkFile first and starts the background work only when every check passes; a failed
     * check has already told the user why.
     */
    private void prepareAndSend(){

        // 先来判定短视频的合法性
        if(checkFile()){

            LoadingDialogTask task = new LoadingDialogTask(context, "视频准备中，请稍候..") {

                @Override
                protected Object doInBackground(Object[] params)
                {
                    // The String array passed to execute is empty; the hash is taken of the
                    // filePath field, not of the arguments.
                    return computeFileMd5((String[]) params);
                }

                // Returns the MD5 of the video, or null if hashing throws; null is handled in
                // onPostExecute as a hashing failure.
                protected String computeFileMd5(String... path)
                {
                    String ret = null;
                    try
                    {
                        ret = ArrayUtils.computeFileMd5(filePath);
                    }
                    catch (Exception e)
                    {
                        Log.w(TAG, e);
                    }
                    return ret;
                }

                @Override
                protected void onPostExecute(Object result)
                {
                    // 开始文件上传了
                    if(result != null && result instanceof String)
                    {
                        // The MD5 names the renamed file and also keys the upload task used for
                        // the duplicate check below.
                        String fileMD5Value = (String)result;
                        // 发送前要先对文件重命名
                        File filePreview = renameTempFile(new File(filePath), fileMD5Value, duration);

                        if(filePreview != null)
                        {
                            Log.d(TAG, "【SendShortVideo】要发送的短视频文件重命名完成.");
                            String fileName = filePreview.getName();
                            long fileLen = filePreview.length();

                            // 短视频绝对路径
                            String shortVideoAbsFilePath = filePreview.getAbsolutePath();

                            // 判断上传任务是否重复判定

                            UploadTaskManager mInstance = MyApplication.getInstance().getAppContainer().getUploadTaskManager();
                            // A missing task manager counts as no duplicate, so the send goes
                            // ahead; a task with the same MD5 means the same content is already
                            // uploading.
                            if(mInstance == null || !mInstance.containsTask(fileMD5Value))
                            {
                                // 短视频首图预览图生成逻辑
                                try
                                {
                                    // 从视频中获取第一帧的Bitmap
                                    Bitmap firstFrameBitmap = ArrayUtils.getVideoFirstFrame(shortVideoAbsFilePath);
                                    if(firstFrameBitmap != null)
                                    {
                                        // 按最大显示尺寸计算首帧图的缩小比例
                                        int maxWidth = WidgetUtils.dip2px(MyApplication.getInstance(), 160.0F);
                                        // Both limits are 160dp converted to pixels, so the
                                        // preview fits a square of that size.
                                        int maxHeight = WidgetUtils.dip2px(MyApplication.getInstance(), 160.0F);
                                        float decreaseToPercent = BitmapLoader.computeDecreasePercent(firstFrameBitmap, maxWidth, maxHeight);
                                        // A ratio of 1 or more is replaced by 0.6, so the preview
                                        // is always scaled down; for example 0.45 stays 0.45,
                                        // while 1.0 or 1.3 becomes 0.6.
                                        decreaseToPercent = decreaseToPercent >= 1 ? 0.6f : decreaseToPercent;

                                        Log.d(TAG, "【短视频首帧图缩小比例计算完成】decreaseToPercent=> " + decreaseToPercent);

                                        // 按计算的缩小比例进行图片尺寸压缩
                                        Bitmap smallBitmap = BitmapLoader.scaleBitmap(firstFrameBitmap, decreaseToPercent, true);
                                        if(smallBitmap != null)
                                        {
                                            // bitmap缩小成功
                                            String fileNameNoPostfix = StorageDirs.getPreviewFileName(fileName);

                                            // 存储到预览目录，如果预览目录不存在，先进行创建
                                            File fileWidePicFullPath = new File(StorageDirs.getPreviewDir()+fileNameNoPostfix);
                                            // Creates the preview directory on first use; without
                                            // it saving the bitmap would fail.
                                            if(!fileWidePicFullPath.getParentFile().exists())
                                                fileWidePicFullPath.getParentFile().mkdirs();
                                            // Saves at quality 75; a false result is not logged as
                                            // an error, and sending goes on either way.
                                            boolean savedResult = BitmapLoader.saveBitmapToFile(smallBitmap, 75, fileWidePicFullPath);
                                            if(savedResult)
                                                Log.i(TAG, "【短视频上传-首帧预览图生成】首帧保存文件成功【OK】（位置："+fileWidePicFullPath.getAbsolutePath()+"）");
                                        }
                                        else
                                            Log.w(TAG, "【短视频上传-首帧预览图生成】视频"+shortVideoAbsFilePath+"的首帧图片尺寸压缩失败了，结果为null，本次首帧处理提前结束！");
                                    }
                                    else
                                        Log.w(TAG, "【短视频上传-首帧预览图生成】视频"+shortVideoAbsFilePath+"的首帧预览图保存失败！");
                                }
                                catch (OutOfMemoryError e)
                                {
                                    // Out-of-memory is caught here because full video frames can
                                    // be large; preview failures never stop the video send below.
                                    Log.w(TAG, "【短视频上传-首帧预览图生成】视频"+shortVideoAbsFilePath+"的首帧图片尺寸压缩时OOM了", e);
                                }
                                catch (Exception e)
                                {
                                    Log.w(TAG, "【短视频上传-首帧预览图生成】视频"+shortVideoAbsFilePath+"的首帧生成过程中出错了，原因："+e.getMessage(), e);
                                }

                                // false means the file goes through FileUploader, not the
                                // immediate path.
                                sendVideo(context
                                        , false
                                        , targetId
                                        , toNickname
                                        , chatType
                                        , shortVideoAbsFilePath
                                        , fileMD5Value);
                            }
                            else
                            {
                                Log.d(TAG, "【短视频上传】要上传的短视频："+shortVideoAbsFilePath+"， 已存在相同的上传任务，本次任务没有继续！");
                                WidgetUtils.showToast(context, "文件"+fileName+"已经在发送中，无需重复发送！", WidgetUtils.ToastType.INFO);
                            }
                        }
                        else
                        {
                            Log.e(TAG, "【SendShortVideo】要发送的短视频重命名失败！");
                            WidgetUtils.showToast(context, "短视频文件重命名失败，请检查SD卡，发送已被取消！", WidgetUtils.ToastType.INFO);
                        }
                    }
                    else
                    {
                        WidgetUtils.showToast(context, "短视频的MD5码计算失败，发送已被取消！", WidgetUtils.ToastType.WARN);
                    }
                }
            };
            task.execute(new String[0]);
        }
    }

    // 发送短视频消息
    public static void sendVideo(Context context, final boolean isImmediate, String targetId, String toNickname, String chatType, String filePath, String fileMd5)
    {
        sendVideoWithObserver(
                context,
                isImmediate,
                targetId,
                toNickname,
                chatType,
                filePath,
                fileMd5,
                null);
    }

    /**
     * messageFingerPrint is generated here for the chat
     * message. The local outgoing message is added before the upload starts, and that same message
     * is handed to the uploader. For an unrecognised chatType no message is created.
     */
    public static void sendVideoWithObserver(Context context,
                                             final boolean isImmediate,
                                             String targetId,
                                             String toNickname,
                                             String chatType,
                                             String filePath,
                                             String fileMd5,
                                             final Observer observer)
    {
        // Size and name come from the file on disk, so the file must already be renamed when
        // called from prepareAndSend.
        File filePreview = new File(filePath);
        String fileName = filePreview.getName();
        long fileLen = filePreview.length();

        // One fingerprint is made per send and shared by the local message and, through the
        // lambda, the later network send, so both refer to the same message.
        String messageFingerPrint = Protocal.genFingerPrint();

        FileMeta meta = new FileMeta(fileName, fileMd5, fileLen, filePath);


        final Message message;

        // Each chat type stores the outgoing entity through its own store; an unknown type leaves
        // message null.
        if (ChatTypes.FRIEND.equals(chatType)) {

            message = FriendMessageSender.saveChatMessage(context, targetId, MessageExt.createChatMsgEntity_OUTGO_SHORTVIDEO(meta, messageFingerPrint) );
        } else if (ChatTypes.TEMP_CHAT.equals(chatType)) {

            message = GuestMessageStore.saveChatMessage(context, targetId, MessageExt.createChatMsgEntity_OUTGO_SHORTVIDEO(meta, messageFingerPrint)
            );
        } else if (ChatTypes.GROUP_CHAT.equals(chatType)) {
            message = GroupNoticeSender.saveChatMessage(context, targetId, MessageExt.createChatMsgEntity_OUTGO_SHORTVIDEO(meta, messageFingerPrint) );
        } else {
            message = null;
        }

        // The upload observer ignores its observable and argument and calls dispatchSend whenever
        // it is notified.
        Observer uploadObserver = (observable, arg) -> {
            dispatchSend(fileName, fileMd5, fileLen, chatType, context, targetId, messageFingerPrint, observer, toNickname, observable, arg);
        };
        // 将文件上传到服务端
        if(!isImmediate)
        {
            // The stored local message is handed to the uploader together with the observer that
            // sends the chat message.
            FileUploader.startUpload(context, fileName, filePath, fileMd5, message, uploadObserver);
        }
        else
        {
            // Immediate mode skips the upload: it sets secondary status 3, marks the message as a
            // forwarded outgoing one and fires the observer at once; it needs a non-null message,
            // so it relies on a known chat type.
            message.setSendStatusSecondary(3);
            message.setForwardOutgoing(true);
            uploadObserver.update(null, null);
        }
    }


    /**
     * Sends the actual chat message once the upload observer fires; observable and arg are passed
     * in but not read, and an unknown chat type sends nothing.
     */
    private static void dispatchSend(String fileName, String fileMd5, long fileLen, String chatType, Context context, String targetId, String messageFingerPrint, Observer observer, String toNickname, Observable observable, Object arg) {

        // The local path is null here; the message carries only name, MD5 and length.
        FileMeta meta = new FileMeta(fileName, fileMd5, fileLen, null);

        if(ChatTypes.FRIEND.equals(chatType))
        {
            // 文件上传完成后发送真正的文件消息
            ContactPayloadParser.sendFile((Activity)context, targetId, meta, messageFingerPrint, observer);
        }
        else if(ChatTypes.TEMP_CHAT.equals(chatType))
        {
            // 文件上传完成后发送真正的文件消息
            GuestMessageSender.sendFile((Activity)context, targetId, toNickname, meta, messageFingerPrint, observer);
        }
        else if(ChatTypes.GROUP_CHAT.equals(chatType))
        {
            // 文件上传完成后发送真正的文件消息
            GroupMessageSender.sendShortVideoMessage((Activity)context, targetId, meta, messageFingerPrint, observer);
        }
    }

    // 按md5和时长重命名临时文件，重命名出错时删除相关文件并返回null
    public static File renameTempFile(File temp, String md5, long duration)
    {
        // Returns null when md5 is null or the file cannot be renamed. The renamed file stays in
        // the same directory as temp, named from the duration and the MD5.
        File ret = null;
        // With a null MD5 nothing is renamed or deleted, and null is returned.
        if(md5 != null)
        {
            try
            {
                // Exceptions from building the name fall through to the outer catch, which logs
                // them and leaves ret null.
                String newFileName = StorageDirs.buildVideoFileName(duration, md5);

                File renamed = null;
                try
                {
                    // The new name stays in the same directory as temp, so renameTo is a move
                    // within one folder.
                    renamed = new File(temp.getParent()+"/"+newFileName);
                    // A successful rename returns at once; any other path ends by returning null.
                    if (temp.renameTo(renamed))
                        return renamed;
                }
                catch(Exception e)
                {
                    Log.e(TAG, "【SendShortVideo】将临时文件"+temp+"重命名失败了，上传将不能继续！", e);
                }

                // Runs only when the rename failed. It deletes both the target and the
                // temp file, and errors while deleting are ignored.
                try
                {
                    // If constructing renamed failed, renamed is null and this call throws, so
                    // temp.delete() is skipped and the empty catch swallows it.
                    renamed.delete();
                    temp.delete();
                }
                catch (Exception e)
                {}
            }
            catch(Exception e)
            {
                Log.e(TAG, "【SendShortVideo】重命名短视频文临时文件的逻辑中出错了，"+e.getMessage()+"，上传将不能继续！", e);
            }
        }

        return ret;
    }

    /**
     * Returns true only when the file exists, is not a directory, is between 1 byte and 50 MB, and
     * lasts at least one second; each failure logs, tells the user and returns false.
     */
    public boolean checkFile()
    {
        boolean ret = false;
        try
        {
            // Guarded so a null path reaches the first branch without building a File.
            File sendFile = this.filePath == null ? null : new File(this.filePath);

            if (this.filePath==null || !sendFile.exists())
            {
                Log.w(TAG, "【SendShortVideo】要发送的短视频文件" + this.filePath + "不存在，本地发送没有继续！");
                WidgetUtils.showToast(context, "短视频文件不存在，发送已被取消！", WidgetUtils.ToastType.WARN);
            }
            else if (sendFile.isDirectory())
            {
                Log.w(TAG, "【SendShortVideo】要发送的" + this.filePath + "不是文件，本地发送没有继续！");
                WidgetUtils.showToast(context, "不是文件，发送已被取消！", WidgetUtils.ToastType.WARN);
            }
            // 超过50MB的文件就不发送了
            else if (sendFile.length() > 50*1024*1024 || sendFile.length() <= 0)
            {
                Log.w(TAG, "【SendShortVideo】要发送的短视频文件" + this.filePath + "大小非法，(MAX="+50*1024*1024+"字节)，本地发送没有继续！");
                WidgetUtils.showAlert(context, "文件超限提示", "文件过大，当前允许最大发送"+StringUtils.formatSize(50*1024*1024, 0)+"的短视频，本次发送已取消！"); // 友情提示
            }
            // 发送的视频的时间不能短于1秒
            else if((this.duration/1000) < 1)
            {
                Log.w(TAG, "【SendShortVideo】要发送的短视频文件" + this.filePath + "时长太短duration="+this.duration+"毫秒(MIN=1秒)，本地发送没有继续！");
                WidgetUtils.showToast(context, "视频时间太短，发送已被取消！", WidgetUtils.ToastType.INFO);
            }
            else
            {
                ret = true;
            }
        }
        catch (Exception e)
        {
            // Any unexpected error is reported as a failed send and leaves ret false.
            Log.e(TAG, "【SendShortVideo】短视频文件发送前的检查过程中出错了！", e);
            WidgetUtils.showToast(context, "短视频文件发送失败，请重试！", WidgetUtils.ToastType.INFO);
        }

        return ret;
    }

    /**
     * 发送录制完成的短视频（需要时先让用户确认）。
     */
    public void send()
    {
        // A null path or a missing file is reported with an alert, and checkFile is not reached.
        if(this.filePath != null)
        {
            File fileSend = new File(this.filePath);
            if(fileSend.exists() && !fileSend.isDirectory())
            {
                // 文件尺寸转换为友好的提示数据
                String displayFileSize = StringUtils.formatSize(fileSend.length(), 2);

                String msg = "-";
                if (limitedDuration)
                {
                    // The first placeholder is the fixed text "10" and the second is the formatted
                    // file size.
                    msg = MyApplication.getInstance().getString(R.string.send_msg_video_hint1, String.valueOf(10), displayFileSize);
                }
                else
                {
                    msg = MyApplication.getInstance().getString(R.string.send_msg_video_hint2, displayFileSize);
                }

                // The dialog cannot be dismissed, so the user must choose OK, which sends, or
                // Cancel, which deletes the file.
                if (needConfirm) {
                    // 弹出对话框以便让用户确认要发送
                    new AlertDialogs.AlertDialogBuilder(context)
                            .setTitle(context.getResources().getString(R.string.short_video_recording_complete_alert_title))
                            .setMessage(msg)
                            .setPositiveButton(context.getResources().getString(R.string.general_ok), (dialog, which) -> onSendConfirmed(dialog, which))
                            .setNegativeButton(context.getResources().getString(R.string.general_cancel), (dialog, which) -> onSendCancelled(dialog, which))
                            .setCancelable(false)
                            .show();
                }else {
                    prepareAndSend();
                }





            }
            else
            {
                WidgetUtils.showAlert(context, MyApplication.getInstance().getString(R.string.general_prompt), MyApplication.getInstance().getString(R.string.send_msg_video_not_file));
            }
        }
        else
        {
            WidgetUtils.showAlert(context, MyApplication.getInstance().getString(R.string.general_prompt), MyApplication.getInstance().getString(R.string.send_msg_video_error_params));
        }
    }

    /**
     * Deletes the recording when the user declines, so a cancelled video does not stay on disk.
     */
    private void onSendCancelled(DialogInterface dialog, int which)
    {
        // 删除取消发送的小视频
        FileHelper.deleteFile(this.filePath);
    }

    /**
     * Starts the same checks and send steps as the no-confirm path.
     */
    private void onSendConfirmed(DialogInterface dialog, int which)
    {
        // 用户确认后开始发送这个小视频
        prepareAndSend();
    }






}
