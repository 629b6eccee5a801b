/*
 * Logs each WeChat Pay result passed to the shared instance; it keeps no state and takes no other
 * action on the result.
 */
package y4;

import app.badge.AppLog;

/** Takes the WeChat Pay result WXPayEntryActivity receives (errCode 0 paid, -1 failed, -2 cancelled). */
public final class PayResultHandler {
    public static final PayResultHandler instance = new PayResultHandler();
    private static final String TAG = "PayResultHandler";

    public final void onPayResult(int errCode, String errStr) {
        AppLog.info(TAG, "WeChat pay result: errCode=" + errCode + ", errStr=" + errStr);
    }
}
