/*
 * Shows the file whose path arrives in the launching intent's "path" extra, in a TbsReaderView
 * that fills the activity. onCreate first sets the reader as content, then asks preOpen whether
 * the type from FileWXModule.getFileType is readable, and finishes at once if not. Otherwise
 * openFile gets the path and a scratch folder in the cache; onDestroy stops the reader.
 */
package com.ellelia.fun_officeviewer;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.tencent.smtt.sdk.TbsReaderView;

import java.io.File;

/**
 * Shows the document at the "path" extra, as FileWXModule.openfile sends it, in X5's TbsReaderView.
 */
public class FileDisplayActivity extends Activity implements TbsReaderView.ReaderCallback {
    private static final String TAG = "FileDisplayActivity";
    private TbsReaderView mTbsReaderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTbsReaderView = new TbsReaderView(this, this);
        setContentView(mTbsReaderView);

        String path = getIntent().getStringExtra("path");
        // The reader refuses what the X5 core can't open; the page then closes.
        if (!mTbsReaderView.preOpen(FileWXModule.getFileType(path), false)) {
            Log.e(TAG, "无法打开文件: " + path);
            finish();
            return;
        }
        // The reader gets a scratch folder under the app cache; mkdirs just returns false when it
        // already exists, so later opens reuse it.
        File tempDir = new File(getCacheDir(), "TbsReaderTemp");
        tempDir.mkdirs();
        Bundle bundle = new Bundle();
        bundle.putString(TbsReaderView.KEY_FILE_PATH, path);
        bundle.putString(TbsReaderView.KEY_TEMP_PATH, tempDir.getPath());
        mTbsReaderView.openFile(bundle);
    }

    @Override
    public void onCallBackAction(Integer actionType, Object args, Object result) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mTbsReaderView.onStop();
    }
}
