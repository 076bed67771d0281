/*
 * Waits 100 ms on its own thread, then has the presenter poll the same transKey again with the
 * callback's item and workId value; an interrupt skips that retry.
 */
package cn.norvofen.bigcaption.activities.batchedit;

 class RetryRunnable implements Runnable {
    private final TranslationQueryCallback callback;

    public RetryRunnable(TranslationQueryCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(100);
            callback.presenter.retryTranslationQuery(callback.item, callback.workId, callback.transKey);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
