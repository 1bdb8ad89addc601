package com.selsatec.chat.logic.chat_friend.gift;

import android.content.Context;

import com.selsatec.android.widget.LoadingDialogTask;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;

/**
 * Holds the gift list and the user's gift package, both loaded from the server.
 */
public class GiftManager {
    private static GiftManager instance = null;

    private GiftsMeta giftsMeta = null;
    private GiftInPackageMeta giftInPackageMeta = null;

    public static synchronized GiftManager getInstance() {
        if (instance == null) {
            instance = new GiftManager();
        }
        return instance;
    }

    /**
     * @param reset true drops the held package and starts an empty, unloaded one
     */
    public synchronized GiftInPackageMeta getGiftInPackageMeta(boolean reset, Context context) {
        if (reset || giftInPackageMeta == null) {
            giftInPackageMeta = new GiftInPackageMeta();
        }
        return giftInPackageMeta;
    }

    public synchronized GiftsMeta getGiftsMeta(boolean reset) {
        if (reset || giftsMeta == null) {
            giftsMeta = new GiftsMeta();
        }
        return giftsMeta;
    }

    /**
     * Loads the gift package (param 0, a GiftInPackageMeta), then tells the observer (param 1).
     */
    public static class GiftPreloadTask extends LoadingDialogTask {
        public GiftPreloadTask(Context context, boolean showProgress) {
            super(context, showProgress);
        }

        @Override
        protected Object doInBackground(Object... params) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Loads the gift list (param 0, a GiftsMeta), then tells the observer (param 1).
     */
    public static class GiftLoadTask extends LoadingDialogTask {
        public GiftLoadTask(Context context, boolean showProgress) {
            super(context, showProgress);
        }

        @Override
        protected Object doInBackground(Object... params) {
            throw new UnsupportedOperationException();
        }
    }
}
