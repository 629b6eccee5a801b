/*
 * Reads the file path, extension, title and licence key from the launching intent, fills the
 * screen with an empty FrameLayout and asks the TBS reader to draw the file into it. Three checks
 * run in order: the engine must start with the licence, the reader must support the extension, and
 * openReader must return 0. Any failure logs its reason with the path and puts a text message in
 * the container. onDestroy closes the reader that onCreate created.
 */
package cn.melmevio.leadeepAI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.badge.AppLog;
import app.badge.TbsReaderSdk;

/**
 * Shows the document that DocumentPreviewBridge.openDocument hands over (filePath, fileExt, title,
 * licenseKey) in the TBS reader, or says that it can't be opened.
 */
public final class TbsDocumentActivity extends Activity {
    private static final String TAG = "TbsDocumentActivity";
    public TbsReaderSdk readerSdk;
    public FrameLayout readerContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String filePath = intent.getStringExtra("filePath");
        String fileExt = intent.getStringExtra("fileExt");
        String title = intent.getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
        // The container becomes the content view before any check runs, so showOpenFailure always
        // has a view to add its message to, even when the engine never starts.
        readerContainer = new FrameLayout(this);
        setContentView(readerContainer);
        readerSdk = new TbsReaderSdk(getApplicationContext());
        // The engine starts only with a licence the SDK accepts.
        if (!readerSdk.initReaderEngine(intent.getStringExtra("licenseKey"))) {
            showOpenFailure("reader engine not started (licence refused or engine unavailable): " + filePath);
            return;
        }
        if (!readerSdk.canOpenFile(fileExt)) {
            showOpenFailure("reader can't open ." + fileExt + ": " + filePath);
            return;
        }
        // The reader sizes itself from the container, which has a height only after layout.
        readerContainer.post(() -> {
            int ret = readerSdk.openReader(this, filePath, fileExt, getCacheDir().getAbsolutePath(), readerContainer);
            // A return of 0 is the only value treated as success; any other value is logged
            // together with the path.
            if (ret != 0) {
                showOpenFailure("reader failed to open the file, ret=" + ret + ": " + filePath);
            }
        });
    }

    public final void showOpenFailure(String reason) {
        AppLog.warn(TAG, "Can't open document: " + reason);
        TextView message = new TextView(this);
        message.setText(R.string.tbs_open_failed);
        // The message is added on top of whatever the container already holds; the reason itself
        // goes only to the log, not to the screen.
        readerContainer.addView(message);
    }

    @Override
    protected void onDestroy() {
        // Runs even when onCreate stopped early after a failed check, because readerSdk is created
        // before the checks.
        readerSdk.closeReader();
        super.onDestroy();
    }
}
