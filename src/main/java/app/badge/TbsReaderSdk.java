/*
 * Finds the TBS reader's file-interface class once, caches the outcome, and drives the library
 * through public methods looked up by name and parameter types at run time. Engine setup runs in
 * order: licence key, pre-check, an early exit if the engine is already loaded, then
 * initialisation confirmed by a load check. Opening a file sends a Bundle of options and a
 * callback proxy that returns default values. Failures in engine setup, file-type checks, opening
 * and closing become false, -1 or a silent return, with a log message.
 */
package app.badge;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.tencent.tbs.reader.ITbsReaderCallback;
import com.tencent.tbs.reader.TbsFileInterfaceImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;

/**
 * Thin wrapper around the TBS Reader SDK. All SDK calls go through reflection,
 * and any failure is logged and mapped to a neutral result.
 */
public final class TbsReaderSdk {

    public static final Companion Companion = new Companion();

    private static final String TAG = "TbsReaderSdk";

    private final Context context;
    private final Object readerClassLock = new Object();
    /**
     * The volatile flag lets getReaderClass skip the lock once the lookup is done. It is set even
     * when the lookup yields null, so a missing SDK is never retried.
     */
    private volatile boolean readerClassResolved;
    private Class<?> readerClass;

    public TbsReaderSdk(Context context) {
        this.context = context;
    }

    /**
     * Null tells callers the library is absent. Throwable is caught because a missing class
     * surfaces as an Error.
     */
    private static Class<?> loadReaderClass() {
        try {
            // Touching a static field fails here when the SDK is missing at runtime.
            int componentVersion = TbsFileInterfaceImpl.FILE_COMPONENT_VERSION;
            return TbsFileInterfaceImpl.class;
        } catch (Throwable t) {
            return null;
        }
    }

    public boolean isAvailable() {
        return getReaderClass() != null;
    }

    /**
     * Applies the licence key, runs the engine pre-check, and initialises the
     * reader engine. Returns true when the engine is ready to open files.
     */
    public boolean initReaderEngine(String licenseKey) {
        final Class<?> cls = getReaderClass();
        if (cls == null) return false;
        // licenseKey must be non-null, since isBlank reads its length; an empty or all-whitespace
        // key stops before any SDK call.
        if (isBlank(licenseKey)) {
            log("TBS file license key is blank", true);
            return false;
        }

        // Key failures are only logged, so the pre-check still runs.
        applyLicenseKey(cls, licenseKey);
        try {
            final Method pre = findMethod(cls, "fileEnginePreCheck", Context.class);
            final Object checked = pre != null ? pre.invoke(null, context) : null;
            // A missing pre-check method or a non-Boolean result counts as a pass.
            final boolean ok = (checked instanceof Boolean) ? (Boolean) checked : true;
            if (!ok) {
                log("TBS fileEnginePreCheck failed", true);
                return false;
            }

            // An engine that is already loaded is ready without calling initEngine again.
            if (checkEngineLoaded(cls)) return true;

            final Method init = findMethod(cls, "initEngine", Context.class);
            if (init == null) return false;

            final Object ret = init.invoke(null, context);
            final int code = (ret instanceof Integer) ? (Integer) ret : -1;
            final boolean loaded = checkEngineLoaded(cls);
            if (code != 0 || !loaded) {
                log("TBS initEngine failed: ret=" + code + ", loaded=" + loaded, true);
            }
            // A non-Integer ret became -1; for example, ret=0 with isEngineLoaded false still
            // returns false after logging.
            return code == 0 && loaded;
        } catch (Throwable e) {
            log("TBS initEngine failed: " + e.getMessage(), true);
            return false;
        }
    }

    public void applyLicenseKey(Class<?> cls, String licenseKey) {
        try {
            final Method setLicenseKey = findMethod(cls, "setLicenseKey", String.class);
            if (setLicenseKey == null) {
                log("TBS setLicenseKey method not found", true);
                return;
            }
            setLicenseKey.invoke(null, licenseKey);
        } catch (Throwable e) {
            log("TBS setLicenseKey failed: " + e.getMessage(), true);
        }
    }

    public boolean canOpenFile(String fileExt) {
        final Class<?> cls = getReaderClass();
        if (cls == null) return false;
        // For example, " ..DOCX " trims to "..DOCX", drops its dots to "DOCX" and lowers to
        // "docx"; a null fileExt throws here, outside the try.
        final String ext = trimLeadingDots(trim(fileExt)).toLowerCase(Locale.ROOT);
        // Input made only of spaces or dots, such as "...", ends up empty and is rejected without
        // an SDK call.
        if (ext.isEmpty()) return false;

        try {
            final Method canOpenFile = findMethod(cls, "canOpenFileExt", String.class);
            if (canOpenFile == null) return false;
            final Object can = canOpenFile.invoke(null, ext);
            return (can instanceof Boolean) ? ((Boolean) can) : false;
        } catch (Throwable e) {
            log("TBS canOpenFileExt failed: " + e.getMessage(), true);
            return false;
        }
    }

    public void closeReader() {
        final Class<?> cls = getReaderClass();
        if (cls == null) return;
        try {
            // closeFileReader runs on the getInstance singleton; without one there is nothing to
            // close.
            final Object reader = getReaderInstance(cls);
            if (reader == null) return;

            final Method close = findMethod(cls, "closeFileReader");
            if (close != null) close.invoke(reader);
        } catch (Throwable t) {
            // This failure goes only to AppLog, not to the Android log.
            AppLog.error(TAG, "closeFileReader failed: " + t.getMessage());
        }
    }

    public Class<?> getReaderClass() {
        // Double-checked locking: if two threads arrive first together, only one runs
        // loadReaderClass.
        if (!readerClassResolved) {
            synchronized (readerClassLock) {
                if (!readerClassResolved) {
                    readerClass = loadReaderClass();
                    readerClassResolved = true;
                }
            }
        }
        return readerClass;
    }

    /**
     * getInstance is invoked statically with a null receiver; reflection exceptions propagate to
     * the caller.
     */
    public Object getReaderInstance(Class<?> cls) throws IllegalAccessException, InvocationTargetException {
        final Method getInstance = findMethod(cls, "getInstance");
        return getInstance != null ? getInstance.invoke(null) : null;
    }

    private Method findMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        // getMethods includes inherited public methods in no fixed order, so among several
        // matching overloads the one returned is not fixed.
        for (final Method method : cls.getMethods()) {
            if (!method.getName().equals(name)) continue;
            if (parameterTypes.length != method.getParameterTypes().length) continue;

            boolean match = true;
            for (int i = 0; i < parameterTypes.length; i++) {
                // Asking for Context also matches a parameter declared as a subtype, such as
                // Activity.
                if (!parameterTypes[i].isAssignableFrom(method.getParameterTypes()[i])) {
                    match = false;
                    break;
                }
            }
            if (match) return method;
        }
        return null;
    }

    public boolean checkEngineLoaded(Class<?> cls) {
        try {
            final Method method = findMethod(cls, "isEngineLoaded");
            final Object value = method != null ? method.invoke(null) : null;
            // A missing method, a non-Boolean result or a thrown error all read as not loaded.
            return (value instanceof Boolean) ? (Boolean) value : false;
        } catch (Throwable t) {
            return false;
        }
    }

    public void log(String message, boolean error) {
        if (error) {
            Log.w(TAG, message);
            AppLog.error(TAG, message);
        } else {
            Log.i(TAG, message);
            AppLog.debug(TAG, message);
        }
    }

    /** Open a file in the TBS reader. Returns the engine result code. */
    public int openReader(Activity activity,
                          String filePath,
                          String fileExt,
                          String tempDir,
                          FrameLayout parent) {
        final Class<?> cls = getReaderClass();
        if (cls == null) return -1;
        try {
            final Object reader = getReaderInstance(cls);
            if (reader == null) return -1;

            final Object callback = createReaderCallback();
            if (callback == null) return -1;

            final Bundle params = new Bundle();
            params.putString("filePath", filePath);
            // Uses the same extension normalisation as canOpenFile, so both see, for example,
            // "docx".
            params.putString("fileExt", trimLeadingDots(trim(fileExt)).toLowerCase(Locale.ROOT));
            params.putString("tempPath", tempDir);
            params.putBoolean("file_reader_enable_long_press_menu", true);
            params.putBoolean("file_reader_goto_last_pos", true);
            // getHeight is 0 until parent has been laid out, so call this after layout.
            params.putInt("set_content_view_height", parent.getHeight());

            // Takes the first public four-parameter openFileReader without checking its types and
            // returns its result even if non-zero; with none found, -1.
            for (final Method method : cls.getMethods()) {
                if (!method.getName().equals("openFileReader")) continue;
                if (method.getParameterTypes().length != 4) continue;

                final Object value = method.invoke(reader, activity, params, callback, parent);
                final int ret = (value instanceof Integer) ? (Integer) value : -1;
                if (ret != 0) log("TBS openFileReader returned ret=" + ret, true);
                return ret;
            }
            return -1;
        } catch (Throwable e) {
            log("TBS openFileReader failed: " + e.getMessage(), true);
            return -1;
        }
    }

    /** Builds a callback proxy that answers every call with the return type's default value. */
    public Object createReaderCallback() {
        Class<?> callbackClass;
        try {
            // A missing interface surfaces as an Error here, leaving null so that openReader
            // returns -1.
            callbackClass = ITbsReaderCallback.class;
        } catch (Throwable t) {
            callbackClass = null;
        }
        if (callbackClass == null) return null;
        return Proxy.newProxyInstance(
                callbackClass.getClassLoader(),
                new Class<?>[]{callbackClass},
                (proxy, method, args) -> {
                    // Arguments are ignored; the proxy's equals, hashCode and toString also land
                    // here, yielding false, 0 and null.
                    final Class<?> returnType = method.getReturnType();
                    return defaultValueFor(returnType);
                });
    }

    public Object defaultValueFor(Class<?> type) {
        // Primitives get a boxed zero or false, since null would fail unboxing; void and reference
        // types get null.
        if (type == boolean.class) return false;
        if (type == byte.class) return (byte) 0;
        if (type == short.class) return (short) 0;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == char.class) return (char) 0;
        return null;
    }

    private static boolean isWhitespaceChar(char c) {
        // A no-break space fails isWhitespace but passes isSpaceChar, so it still counts.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /**
     * An empty string skips the loop and counts as blank.
     */
    private static boolean isBlank(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (!isWhitespaceChar(value.charAt(i))) return false;
        }
        return true;
    }

    private static String trim(String value) {
        int start = 0;
        // For "  " the start passes the end, giving substring(2, 2), an empty string; empty input
        // gives substring(0, 0).
        int end = value.length() - 1;
        while (start <= end && isWhitespaceChar(value.charAt(start))) start++;
        while (end >= start && isWhitespaceChar(value.charAt(end))) end--;
        return value.substring(start, end + 1);
    }

    private static String trimLeadingDots(String value) {
        // Only leading dots go: ".tar.gz" becomes "tar.gz".
        int start = 0;
        while (start < value.length() && value.charAt(start) == '.') start++;
        return value.substring(start);
    }

    public static final class Companion {
    }
}
