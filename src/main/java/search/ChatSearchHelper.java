/*
 * Builds the search screen's intent. The keyword extra is always put, even when it is null; the
 * chat type and data id extras are added only for a scoped search.
 */
package search;

import android.content.Context;
import android.content.Intent;

import com.selsatec.chat.logic.search.SearchActivity;
import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;

/**
 * Builds the intent of the search screen.
 */
public class ChatSearchHelper {

    /**
     * @param keyword text to search at once, or null
     * @param scope   a conversation (chat type 0 friend / 1 group, data id) to search in, or null
     *                to search friends, groups and all messages
     */
    public static Intent getSearchIntent(Context context, String keyword, MsgSummaryContentDTO scope) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra(SearchActivity.EXTRA_KEYWORD, keyword);
        // With no scope, neither the chat type extra nor the data id extra is present in the
        // intent.
        if (scope != null) {
            intent.putExtra(SearchActivity.EXTRA_CHAT_TYPE, scope.getChatType());
            intent.putExtra(SearchActivity.EXTRA_DATA_ID, scope.getDataId());
        }
        return intent;
    }
}
