/*
 * Builds the friend and group predicates as lambdas capturing chatType and id.
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

/**
 * Filters for sending a card into a chat: the chat's own friend or group is left out.
 */
public class TargetSourceFilterFactory {
    /**
     * @param chatType 0 friend, 1 guest, 2 group
     * @param id the friend's or guest's uid, or the group id
     */
    public static TargetSourceFilter4Friend createFriendFilter(int chatType, String id) {
        // Example: chatType 0 with id u1 hides friend u1, while chatType 2 keeps every friend.
        return friend -> chatType == 2 || !friend.getUser_uid().equals(id);
    }

    public static TargetSourceFilter4Group createGroupFilter(int chatType, String id) {
        // Example: chatType 2 with id g1 hides group g1; other chat types keep every group.
        return group -> chatType != 2 || !group.getG_id().equals(id);
    }
}
