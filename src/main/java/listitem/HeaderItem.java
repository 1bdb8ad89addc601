/*
 * Empty base type that header items such as FriendRequestItem extend.
 */
package listitem;

public class HeaderItem {
}
