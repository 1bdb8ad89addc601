/*
 * Takes a fragment and an anchor view; the constructor does no work with them.
 */
package popup;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Holder of a list fragment's long-press menu; the menu itself is a FloatMenu built per press.
 */
public class FloatMenuHelper {

    public FloatMenuHelper(Fragment fragment, View anchorView) {
    }
}
