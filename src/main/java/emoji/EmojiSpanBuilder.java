/*
 * Leaves emoji drawing to the text view and only wraps the text, with null turned into an empty
 * spannable.
 */
package emoji;

import android.content.Context;
import android.text.SpannableString;

/**
 * Faces are Unicode emoji (see FaceBoardView), which text views draw themselves, so the text
 * needs no image spans.
 */
public class EmojiSpanBuilder {
    /**
     * width, height and start do not affect the result.
     */
    public static SpannableString getEmojiSpannable(Context context, String text, int width, int height, int start) {
        return new SpannableString(text == null ? "" : text);
    }
}
