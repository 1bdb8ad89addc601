/*
 * A header item that carries an unread count fixed at construction.
 */
package listitem;

public class FriendRequestItem extends HeaderItem {

    private final int unreadCount;

    public FriendRequestItem(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }
}
