/*
 * Wraps a user for an alphabetic contact list. Each item takes a category letter from the first
 * character of its nickname-with-remark. fromFriends builds the items, sorts them by category and
 * then by name, and marks the first item of each category.
 */
package listitem;

import com.evaserver.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactItem {

    private final UserEntity user;
    private final String category;
    private boolean showCategory;

    public ContactItem(UserEntity user) {
        this.user = user;
        this.category = categoryOf(user.getNickNameWithRemark());
    }

    public UserEntity getUser() {
        return user;
    }

    public String getCategory() {
        return category;
    }

    public boolean isShowCategory() {
        return showCategory;
    }

    /**
     * Letters A-Z after uppercasing are their own category, so "bob" gives "B". A null or blank
     * name, or one starting with anything else, such as a digit, goes to "#".
     */
    private static String categoryOf(String name) {
        if (name == null || name.trim().isEmpty())
            return "#";
        char c = Character.toUpperCase(name.trim().charAt(0));
        return (c >= 'A' && c <= 'Z') ? String.valueOf(c) : "#";
    }

    public static ArrayList<ContactItem> fromFriends(List<UserEntity> friends) {
        ArrayList<ContactItem> items = new ArrayList<>();
        // A null list gives an empty list, not null.
        if (friends == null)
            return items;
        for (UserEntity friend : friends)
            items.add(new ContactItem(friend));
        // Categories sort alphabetically with "#" last. Within a category, names compare
        // case-insensitively, and String.valueOf turns a null name into "null" so the compare
        // never throws.
        Collections.sort(items, (a, b) -> {
            if (!a.category.equals(b.category)) {
                if ("#".equals(a.category))
                    return 1;
                if ("#".equals(b.category))
                    return -1;
                return a.category.compareTo(b.category);
            }
            String aName = a.user.getNickNameWithRemark(), bName = b.user.getNickNameWithRemark();
            return String.valueOf(aName).compareToIgnoreCase(String.valueOf(bName));
        });
        String last = null;
        for (ContactItem item : items) {
            // Runs after the sort, so showCategory is true only on the first item of each run:
            // categories A, A, B give true, false, true.
            item.showCategory = !item.category.equals(last);
            last = item.category;
        }
        return items;
    }
}
