/*
 * Binds a footer row that shows a lock icon next to a tip, with one phrase of the tip drawn in the
 * accent colour. The row holds no data of its own: onBind ignores its argument and always shows
 * the same two resources.
 */
package com.selsatec.chat.logic.contact.viewholder.foot;

import listitem.ItemBinder;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;

/**
 * 列表中带前置图标的提示消息项。
 */
public class AlarmsTipsItemViewHolder extends FooterItemViewHolder<ItemBinder> {

    private TextView textView;
    private ImageView imageView;

    @Override
    public void onBind(ItemBinder contactItem){

        // 设置前置小图标
        imageView.setImageResource(R.drawable.ico_12_lock);

        // 拼接显示内容（其中的关键文字用强调色显示）
        int color = MyApplication.getInstance().getResources().getColor(R.color.colorAccent);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
        String text = MyApplication.getInstance().getResources().getString(R.string.lock_tips);
        String key = MyApplication.getInstance().getResources().getString(R.string.lock_tips1);
        // The span covers the first occurrence of the lock_tips1 text inside lock_tips, so that
        // text is expected to appear within it. For example, a key found at index 4 with length 6
        // colours characters 4 to 9, since the end is exclusive.
        int start = text.indexOf(key);
        int end = start + key.length();
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.setSpan(colorSpan, start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(builder);
    }

    public AlarmsTipsItemViewHolder(Fragment fragment, View itemView) {
        // This uses the base constructor without an adapter, so the inherited adapter field stays
        // null for this holder.
        super(fragment, itemView);

        textView = itemView.findViewById(R.id.alarms_tips_text);
        imageView = itemView.findViewById(R.id.alarms_tips_image_view);
    }
}
