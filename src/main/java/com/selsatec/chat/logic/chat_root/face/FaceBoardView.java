/*
 * Emoji picker that lays a fixed list of faces out in an eight-column grid and reports taps
 * through OnFaceClickListener. The listener from createToggleClickListener swaps between the board
 * and the soft keyboard of the EditText given to setInputEt, and OnToolBoxListener hears when the
 * board is shown or hidden. The input and both listeners are optional; without them the board
 * still opens and closes.
 */
package com.selsatec.chat.logic.chat_root.face;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

/**
 * The face (emoji) board under a chat input. It starts hidden; a toggle button opens and closes
 * it, and the keyboard is hidden while it is open.
 */
public class FaceBoardView extends LinearLayout {
    /**
     * Grid positions index straight into this array, so its order is the order shown.
     */
    private static final String[] FACES = {
            "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0A", "\uD83D\uDE0D", "\uD83D\uDE18", "\uD83D\uDE0E", "\uD83D\uDE09", "\uD83D\uDE44",
            "\uD83D\uDE22", "\uD83D\uDE2D", "\uD83D\uDE21", "\uD83D\uDE31", "\uD83D\uDE34", "\uD83E\uDD14", "\uD83D\uDE4F", "\uD83D\uDC4D",
            "\uD83D\uDC4E", "\uD83D\uDC4C", "\uD83D\uDC4F", "\uD83D\uDCAA", "\u2764\uFE0F", "\uD83D\uDC94", "\uD83C\uDF39", "\uD83C\uDF89"};

    private EditText inputEt = null;
    private OnToolBoxListener toolBoxListener = null;
    private OnFaceClickListener faceClickListener = null;

    public FaceBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GridView grid = new GridView(context);
        // Eight columns give three rows for the 24 faces.
        grid.setNumColumns(8);
        grid.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, FACES));
        grid.setOnItemClickListener((parent, view, position, id) -> {
            // Taps made before a listener is set are dropped.
            if (faceClickListener != null) {
                faceClickListener.onFaceClick(FACES[position]);
            }
        });
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setVisibility(View.GONE);
    }

    public void setInputEt(EditText inputEt) {
        this.inputEt = inputEt;
    }

    public void setOnToolBoxListener(OnToolBoxListener listener) {
        this.toolBoxListener = listener;
    }

    public void setOnFaceClickListener(OnFaceClickListener listener) {
        this.faceClickListener = listener;
    }

    /**
     * The board has one tab, the faces (1).
     */
    public View.OnClickListener createToggleClickListener(int tab) {
        return v -> {
            // An open board is closed and the keyboard returned to the input. A closed board hides
            // the keyboard first and then shows itself, so the toggle never shows both at once.
            if (getVisibility() == View.VISIBLE) {
                hideFaceBoard();
                if (inputEt != null) {
                    inputEt.requestFocus();
                    inputMethodManager().showSoftInput(inputEt, 0);
                }
            } else {
                if (inputEt != null) {
                    inputMethodManager().hideSoftInputFromWindow(inputEt.getWindowToken(), 0);
                }
                setVisibility(View.VISIBLE);
                if (toolBoxListener != null) {
                    toolBoxListener.onFaceBoardShown();
                }
            }
        };
    }

    public void hideFaceBoard() {
        // Only a visible board is hidden and reported, so repeated calls do not notify twice.
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
            if (toolBoxListener != null) {
                toolBoxListener.onFaceBoardHidden();
            }
        }
    }

    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public interface OnToolBoxListener {
        void onFaceBoardHidden();

        void onFaceBoardShown();
    }

    public interface OnFaceClickListener {
        void onFaceClick(String face);
    }
}
