/*
 * Forwards java.util.Observable notifications to the UI thread: update may run on any thread, and
 * it posts the change through TaskRunner so subclasses only ever see onObservableChanged on the
 * main thread, after notifyObservers has returned.
 */
package app.util;

import java.util.Observable;
import java.util.Observer;

import app.concurrent.TaskRunner;

/**
 * 异步更新观察者，数据变化后在主线程回调
 */
public abstract class AsyncObserver implements Observer {

    @Override
    public void update(Observable observable, Object data) {
        TaskRunner.runOnUiThread(() -> {
            // 主线程异步更新UI
            dispatchUpdate(observable, data);
        });
    }

    /**
     * 主线程更新UI
     */
    private void dispatchUpdate(Observable observable, Object data) {
        onObservableChanged(observable, data);
    }

    /**
     * 回调方法，让使用方监听数据变更
     */
    protected abstract void onObservableChanged(Observable observable, Object data);
}
