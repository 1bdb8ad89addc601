/*
 * Keeps one lazily created holder for the gift catalogue and the user's per-gift counts. The two
 * task classes fetch JSON from the server in doInBackground, then in onPostExecute fill the object
 * passed as the first parameter and call the observer passed as the second. Callers pass in the
 * held object from the getters, so the loaded data lands in the instance everyone else reads.
 */
package com.selsatec.chat.logic.chat_friend.gift;

import android.content.Context;

import com.evaserver.chat.http.logic.dto.UserEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selsatec.android.widget.LoadingDialogTask;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_friend.gift.model.Gift;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observer;

/**
 * Holds the gift list and the user's gift package, both loaded from the server.
 */
public class GiftManager {
    private static GiftManager instance = null;

    private GiftsMeta giftsMeta = null;
    private GiftInPackageMeta giftInPackageMeta = null;

    /**
     * Synchronized so concurrent first calls cannot create two managers.
     */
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
        // Reset or first use creates a fresh empty object; anyone still holding the old one keeps
        // the old data.
        if (reset || giftInPackageMeta == null) {
            giftInPackageMeta = new GiftInPackageMeta();
        }
        return giftInPackageMeta;
    }

    /**
     * Works like the package getter: reset or first use replaces the held catalogue with a new,
     * empty one.
     */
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
        private GiftInPackageMeta meta;
        private Observer observer;

        public GiftPreloadTask(Context context, boolean showProgress) {
            super(context, showProgress);
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The parameters must be given in this order, the meta object first and the observer
            // second; they are kept in fields for onPostExecute.
            meta = (GiftInPackageMeta) params[0];
            observer = (Observer) params[1];
            UserEntity me = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
            // With no local user the result is null, so onPostExecute leaves the counts untouched
            // and does not call the observer.
            return me == null ? null : HttpRestHelper.queryGiftPackage(me.getUser_uid());
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result == null)
                return;
            // The reply is a JSON object mapping gift ident to count, parsed into a
            // HashMap<String, Integer> and stored on the held meta.
            meta.setCounts(new Gson().fromJson((String) result, new TypeToken<HashMap<String, Integer>>() {}.getType()));
            if (observer != null)
                observer.update(null, meta);
        }
    }

    /**
     * Loads the gift list (param 0, a GiftsMeta), then tells the observer (param 1).
     */
    public static class GiftLoadTask extends LoadingDialogTask {
        private GiftsMeta meta;
        private Observer observer;

        public GiftLoadTask(Context context, boolean showProgress) {
            super(context, showProgress);
        }

        @Override
        protected Object doInBackground(Object... params) {
            meta = (GiftsMeta) params[0];
            observer = (Observer) params[1];
            // The catalogue request needs no user, unlike the package request.
            return HttpRestHelper.queryGifts();
        }

        @Override
        protected void onPostExecute(Object result) {
            // A null reply leaves the catalogue as it was and the observer is never called, so
            // chained steps do not run.
            if (result == null)
                return;
            // The reply is a JSON array parsed into a list of Gift objects, which is set on the
            // held catalogue.
            meta.setGifts(new Gson().fromJson((String) result, new TypeToken<ArrayList<Gift>>() {}.getType()));
            if (observer != null)
                observer.update(null, meta);
        }
    }
}
