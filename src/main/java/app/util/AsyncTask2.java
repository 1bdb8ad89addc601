/*
 * Runs a three-step job through TaskRunner in a fixed order: onPreExecute on the UI thread, then
 * doInBackground on a background thread, then onPostExecute back on the UI thread with that
 * result.
 */
package app.util;

import app.concurrent.TaskRunner;

public abstract class AsyncTask2 {

    public void execute(final Object ... params){
        TaskRunner.runOnUiThread(() -> {
            // 1.onpreExcute()在主线程更新UI
            onPreExecute();

            // The background work is posted from inside the UI callback, so it never starts before
            // onPreExecute has finished, even when execute is called off the main thread.
            TaskRunner.runInBackground(() -> {
                // 2.doInBackground()在子线程执行
                final Object result = doInBackground(params);

                // 3.把结果赋给onPostExecute，在主线程更新UI
                TaskRunner.runOnUiThread(()->{
                    onPostExecute(result);
                });
            });
        });
    }

    /**
     * 子类需实现的方法
     */
    protected abstract Object doInBackground(Object... params);

    /**
     * 接受doInBackground返回的结果
     */
    protected abstract void onPostExecute(Object result);

    /**
     * 执行doInBckground之前执行的方法
     */
    protected void onPreExecute(){

    }
}
