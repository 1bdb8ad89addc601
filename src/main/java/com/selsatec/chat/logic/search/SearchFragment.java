/*
 * Searches friends, groups and stored chat messages, and runs again on every edit of the keyword
 * box. With a data id in the arguments, it searches only that conversation's messages and lists
 * every match. Otherwise it builds three categories, each cut to ROWS_BEFORE_SEE_MORE rows plus a
 * see-more row unless its type is in expandedTypes. search rebuilds the flat rows list, which
 * ResultAdapter reads by position. Each row's view type picks both its view holder and its action
 * in onRowClick.
 */
package com.selsatec.chat.logic.search;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.widget.BaseFragment;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.alarm.AlarmsFragment;
import com.selsatec.chat.logic.search.model.GroupSearchResult;
import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;
import com.selsatec.chat.logic.search.viewholder.AbstractViewHolder;
import com.selsatec.chat.logic.search.viewholder.FriendViewHolder;
import com.selsatec.chat.logic.search.viewholder.GroupViewHolder;
import com.selsatec.chat.logic.search.viewholder.MsgDetailViewHolder;
import com.selsatec.chat.logic.search.viewholder.MsgSummaryViewHolder;
import com.selsatec.chat.logic.search.viewholder.SeeMoreViewHolder;
import com.evaserver.chat.http.logic.dto.GroupEntity;
import com.evaserver.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.chatdb.PrivateChatMsgDao;
import category.FriendCategory;
import category.GroupCategory;
import category.MsgSummaryCategory;
import search.ChatSearchHelper;

/**
 * Runs the search as the keyword is typed and lists the results by category; in the global
 * search each category shows its first rows and a "see more" row that shows the rest.
 */
public class SearchFragment extends BaseFragment {

    /**
     * The view types also serve as category keys in expandedTypes, and a see-more row carries the
     * type it expands.
     */
    private static final int TYPE_FRIEND = 1;
    private static final int TYPE_GROUP = 2;
    private static final int TYPE_MSG_SUMMARY = 3;
    private static final int TYPE_MSG_DETAIL = 4;
    private static final int TYPE_SEE_MORE = 5;
    private static final int ROWS_BEFORE_SEE_MORE = 3;

    private String keyword;
    /**
     * -1 means no chat type was given; the value is used only when scopeDataId is set.
     */
    private int scopeChatType = -1;
    private String scopeDataId;

    private final List<Row> rows = new ArrayList<>();
    private final Set<Integer> expandedTypes = new HashSet<>();
    private EditText keywordEdit;
    private View emptyView;
    private ResultAdapter adapter;

    /**
     * One list entry. data is a result object, or for TYPE_SEE_MORE the Integer view type of its
     * category. first is true for a category's first row and is passed to bind. seeMoreText is set
     * only on see-more rows.
     */
    private static class Row {
        final int viewType;
        final Object data;
        final boolean first;
        String seeMoreText;

        Row(int viewType, Object data, boolean first) {
            this.viewType = viewType;
            this.data = data;
            this.first = first;
        }
    }

    @Override
    protected void onArgumentsReceived(Bundle args) {
        // The keyword may be null when the launcher gave none. search runs only after
        // afterTextChanged has set it, so it is never null there.
        keyword = args.getString(SearchActivity.EXTRA_KEYWORD);
        scopeChatType = args.getInt(SearchActivity.EXTRA_CHAT_TYPE, -1);
        scopeDataId = args.getString(SearchActivity.EXTRA_DATA_ID);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.search_fragment, container, false);
        keywordEdit = view.findViewById(R.id.search_keywordEdit);
        emptyView = view.findViewById(R.id.search_emptyView);
        RecyclerView listView = view.findViewById(R.id.search_listView);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ResultAdapter();
        listView.setAdapter(adapter);
        keywordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming means whitespace-only input counts as empty: the results are cleared
                // and no empty view is shown.
                keyword = s.toString().trim();
                // Any change of the keyword collapses every category again.
                expandedTypes.clear();
                search();
            }
        });
        // Setting the text fires afterTextChanged, so a launch keyword runs the search at once.
        // This must come after adapter and emptyView are assigned, because search uses both.
        if (keyword != null) {
            keywordEdit.setText(keyword);
        }
        return view;
    }

    private void search() {
        rows.clear();
        if (!keyword.isEmpty()) {
            PrivateChatMsgDao dao = PrivateChatMsgDao.getInstance(getContext());
            // In scoped mode, matches come from one conversation and no category title is given,
            // so addRows shows them all without a see-more row.
            if (scopeDataId != null) {
                addRows(TYPE_MSG_DETAIL, dao.searchMessages(scopeChatType, scopeDataId, keyword), null);
            } else {
                addRows(TYPE_FRIEND, findFriends(), FriendCategory.TITLE);
                addRows(TYPE_GROUP, findGroups(), GroupCategory.TITLE);
                addRows(TYPE_MSG_SUMMARY, dao.searchMessageSummaries(keyword, 0), MsgSummaryCategory.TITLE);
            }
        }
        // The empty view appears only when a non-empty keyword found nothing; an empty box shows
        // neither rows nor the message.
        emptyView.setVisibility(rows.isEmpty() && !keyword.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private void addRows(int viewType, List<?> results, String categoryTitle) {
        // Example: 5 friend matches, not expanded, give shown = 3: three rows with the first
        // flagged, then a see-more row with the text "2 " + FriendCategory.TITLE. Once friends are
        // expanded, all 5 rows appear and no see-more row. A null title never limits the rows.
        boolean limited = categoryTitle != null && !expandedTypes.contains(viewType);
        int shown = limited ? Math.min(ROWS_BEFORE_SEE_MORE, results.size()) : results.size();
        for (int i = 0; i < shown; i++) {
            rows.add(new Row(viewType, results.get(i), i == 0));
        }
        if (shown < results.size()) {
            // data holds the Integer view type, so onRowClick can add it to expandedTypes.
            rows.add(new Row(TYPE_SEE_MORE, viewType, false));
            rows.get(rows.size() - 1).seeMoreText = (results.size() - shown) + " " + categoryTitle;
        }
    }

    private List<UserEntity> findFriends() {
        List<UserEntity> found = new ArrayList<>();
        // Both sides are lowercased with Locale.ROOT, so matching does not depend on the device
        // language. A uid matches only when it equals the keyword exactly, case included.
        String lowerKeyword = keyword.toLowerCase(Locale.ROOT);
        for (Object o : MyApplication.getInstance().getAppContainer().getFriendCache().getFriends(getContext(), false).getDataList()) {
            UserEntity friend = (UserEntity) o;
            if (contains(friend.getNickname(), lowerKeyword) || contains(friend.getFriendRemark(), lowerKeyword) || keyword.equals(friend.getUser_uid())) {
                found.add(friend);
            }
        }
        return found;
    }

    private List<GroupSearchResult> findGroups() {
        List<GroupSearchResult> found = new ArrayList<>();
        String lowerKeyword = keyword.toLowerCase(Locale.ROOT);
        for (Object o : MyApplication.getInstance().getAppContainer().getGroupCache().getGroups(getContext(), false).getDataList()) {
            GroupEntity group = (GroupEntity) o;
            if (contains(group.getG_name(), lowerKeyword)) {
                found.add(new GroupSearchResult(group, 0));
            }
        }
        return found;
    }

    /**
     * A null field never matches.
     */
    private static boolean contains(String text, String lowerKeyword) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(lowerKeyword);
    }

    private void onRowClick(Row row) {
        switch (row.viewType) {
            case TYPE_FRIEND:
                UserEntity friend = (UserEntity) row.data;
                AlarmsFragment.startChat(getHostActivity(), friend.getUser_uid(), friend.getNickname(), null);
                break;
            case TYPE_GROUP:
                GroupEntity group = ((GroupSearchResult) row.data).getGroupEntity();
                AlarmsFragment.startGroupChat(getHostActivity(), group.getG_id(), group, null);
                break;
            case TYPE_MSG_SUMMARY:
            case TYPE_MSG_DETAIL:
                MsgSummaryContentDTO dto = (MsgSummaryContentDTO) row.data;
                // A summary covering several matches opens a further search for that conversation
                // through ChatSearchHelper. A single match opens the chat directly at the
                // message's fp: chat type 0 goes to startChat, and any other type goes to
                // startGroupChat.
                if (dto.getResultCount() > 1) {
                    startActivity(ChatSearchHelper.getSearchIntent(getHostActivity(), keyword, dto));
                } else if (dto.getChatType() == 0) {
                    AlarmsFragment.startChat(getHostActivity(), dto.getDataId(),
                            MsgSummaryViewHolder.getDisplayName(dto.getDataId()), dto.getFp());
                } else {
                    AlarmsFragment.startGroupChat(getHostActivity(), dto.getDataId(), null, dto.getFp());
                }
                break;
            // The only other view type is TYPE_SEE_MORE.
            default:
                // Runs the search again with the same keyword, so the rows are rebuilt with this
                // category shown in full.
                expandedTypes.add((Integer) row.data);
                search();
                break;
        }
    }

    /**
     * Reads rows directly, so every change to rows must be followed by notifyDataSetChanged, as
     * search does.
     */
    private class ResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            return rows.get(position).viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (viewType) {
                case TYPE_FRIEND:
                    return new FriendViewHolder(SearchFragment.this, inflater.inflate(R.layout.search_result_item, parent, false));
                case TYPE_GROUP:
                    return new GroupViewHolder(SearchFragment.this, inflater.inflate(R.layout.search_result_item, parent, false));
                case TYPE_MSG_SUMMARY:
                    return new MsgSummaryViewHolder(SearchFragment.this, inflater.inflate(R.layout.search_result_item_msg, parent, false));
                case TYPE_MSG_DETAIL:
                    return new MsgDetailViewHolder(SearchFragment.this, inflater.inflate(R.layout.search_result_item_msg, parent, false));
                default:
                    return new SeeMoreViewHolder(inflater.inflate(R.layout.search_result_item_see_more, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Row row = rows.get(position);
            // All holders other than the see-more one are cast to AbstractViewHolder and receive
            // the current keyword, the row data and the first flag.
            if (holder instanceof SeeMoreViewHolder) {
                ((SeeMoreViewHolder) holder).setDescription(row.seeMoreText);
            } else {
                ((AbstractViewHolder) holder).bind(keyword, row.data, row.first);
            }
            // The listener captures the Row object, so a click acts on the row bound here.
            holder.itemView.setOnClickListener(v -> onRowClick(row));
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
