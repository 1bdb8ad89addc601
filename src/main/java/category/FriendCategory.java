package category;

/**
 * 搜索结果中的分组标题。
 */
public class FriendCategory {
    /**
     * A single literal constant, not read from string resources.
     */
    public static final String TITLE = "Contacts";
}
