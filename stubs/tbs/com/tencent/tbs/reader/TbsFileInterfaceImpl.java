package com.tencent.tbs.reader;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for the TBS reader SDK's TbsFileInterfaceImpl (com.tencent.tbs.reader, not served): a
 * document renderer whose engine starts only once a licence server accepts the app's key. That
 * server can't be had; this stand-in's refuses every key, so the engine never loads and no file
 * opens.
 */
public final class TbsFileInterfaceImpl {
    public static int FILE_COMPONENT_VERSION = 1;
    /** initEngine's code for a key the licence server refused. */
    public static final int LICENSE_REFUSED = -2;
    /** openFileReader's code while no engine is loaded. */
    public static final int ENGINE_NOT_LOADED = -3;

    private static final TbsFileInterfaceImpl instance = new TbsFileInterfaceImpl();
    private static final Set<String> FILE_EXTS = new HashSet<>(Arrays.asList(
            "doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt"));
    private static volatile String licenseKey;

    public static TbsFileInterfaceImpl getInstance() {
        return instance;
    }

    public static void setLicenseKey(String key) {
        licenseKey = key;
    }

    /** The local check before the engine starts: a key must have been set. */
    public static boolean fileEnginePreCheck(Context context) {
        return licenseKey != null && !licenseKey.isEmpty();
    }

    /** Asks the licence server to accept the key set; this stand-in's server refuses every key. */
    public static int initEngine(Context context) {
        return LICENSE_REFUSED;
    }

    /** The engine loads only after the licence server accepted a key, which never happens here. */
    public static boolean isEngineLoaded() {
        return false;
    }

    public static boolean canOpenFileExt(String ext) {
        return ext != null && FILE_EXTS.contains(ext.toLowerCase(Locale.ROOT));
    }

    /** No engine loads here, so no document renders into the parent. */
    public int openFileReader(Context context, Bundle params, ITbsReaderCallback callback, FrameLayout parent) {
        return ENGINE_NOT_LOADED;
    }

    public void closeFileReader() {
        // openFileReader never opens a reader without a loaded engine, so none is left to close.
    }
}
