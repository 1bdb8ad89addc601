/*
 * Detects the soft keyboard opening and closing by comparing the root view's height with the
 * visible display frame on every global layout pass. The constructor registers the observer at
 * once. Each pass updates keyboardShowing and notifies the listeners only when that state flips,
 * so repeated passes while the keyboard stays up or down notify nobody.
 */
package com.selsatec.chat.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class KeyboardVisibilityObserver implements
        ViewTreeObserver.OnGlobalLayoutListener {
    private final View rootView;
    /**
     * Raw list of KeyboardListener entries, kept in the order they were added. Duplicates are
     * notified once per entry, and null entries are skipped when notifying.
     */
    private final List listeners = new LinkedList();
    private boolean keyboardShowing;

    private void notifyKeyboardHidden() {
        Iterator iterator;
        iterator = listeners.iterator();
        do {
            if (!iterator.hasNext())
                break;
            KeyboardListener listener = (KeyboardListener) iterator.next();
            if (listener != null)
                listener.onKeyboardHidden();
        } while (true);
    }

    private void notifyKeyboardShown(int keyboardHeight) {
        Iterator iterator;
        iterator = listeners.iterator();
        do {
            if (!iterator.hasNext())
                break;
            KeyboardListener listener = (KeyboardListener) iterator.next();
            if (listener != null)
                listener.onKeyboardShown(keyboardHeight);
        } while (true);
    }

    public void addListener(KeyboardListener listener) {
        listeners.add(listener);
    }

    public KeyboardVisibilityObserver(View rootView) {
        this(rootView, false);
    }

    public KeyboardVisibilityObserver(View rootView, boolean keyboardShowing) {
        this.rootView = rootView;
        // Pass true if the keyboard is already up at construction. Otherwise the first tall layout
        // pass is reported as a show.
        this.keyboardShowing = keyboardShowing;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        // Pixels hidden below the visible frame. A 1920-pixel root with a frame bottom of 1100
        // gives 820, which is at least 260 and counts as shown; any gap under 260 counts as
        // hidden.
        int keyboardHeight = rootView.getRootView().getHeight() - r.bottom;
        System.out.println("键盘高度：" + keyboardHeight);

        if (!keyboardShowing && keyboardHeight >= 260) {
            keyboardShowing = true;
            notifyKeyboardShown(keyboardHeight);
        }
        else if (keyboardShowing && keyboardHeight < 260) {
            keyboardShowing = false;
            notifyKeyboardHidden();
        }
    }

    public static interface KeyboardListener {
        public abstract void onKeyboardShown(int keyboardHeight);

        public abstract void onKeyboardHidden();

    }
}
