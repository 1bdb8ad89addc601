/*
 * Plain serializable holder for one chooser row: the target's type, id, display name, an extra
 * info string, an avatar file name and a selection flag.
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

import java.io.Serializable;

/**
 * One row of the target chooser, returned to the caller as extra "selected_user".
 * Chat type: 0 friend, 1 guest, 2 group, 991 "@all", -1 other.
 */
public class TargetEntity implements Serializable {
    /**
     * Stays -1 until set, which the codes above read as "other".
     */
    private int targetChatType = -1;
    private String targetId = null;
    private String targetName = null;
    private String targetOtherInfo = null;
    private String userAvatarFileName = null;
    /**
     * The row's checked state; every row starts unselected.
     */
    private boolean selected = false;

    public int getTargetChatType() {
        return targetChatType;
    }

    public void setTargetChatType(int targetChatType) {
        this.targetChatType = targetChatType;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String getTargetOtherInfo() {
        return targetOtherInfo;
    }

    public void setTargetOtherInfo(String targetOtherInfo) {
        this.targetOtherInfo = targetOtherInfo;
    }

    public String getUserAvatarFileName() {
        return userAvatarFileName;
    }

    public void setUserAvatarFileName(String userAvatarFileName) {
        this.userAvatarFileName = userAvatarFileName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
