/*
 * Copies files that other apps hand over through send or view intents into a per-item folder under
 * an internal inbox, each holding a payload file and metadata.json, and notifies Dart with
 * onFileShared. The inbox on disk is the shared state: Dart can later list the pending items,
 * which are rebuilt from metadata and returned oldest first, and acknowledge one by id, which
 * deletes its folder. If attachToMessenger has not run, the notification is skipped but the item
 * stays on disk and is still returned by getPendingSharedFiles. A failed import removes its
 * partial folder.
 */
package app.badge;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Stages files shared from other applications in an inbox directory and
 * exposes them to Dart over a method channel.
 */
public final class ShareFileHandler {

    public static final Companion Companion = new Companion();

    private static final String TAG = "ShareFileHandler";
    private static final String METHOD_CHANNEL = "cn.melmevio.leadeepai/share";
    private static final String METADATA_FILE = "metadata.json";
    private static final String SOURCE_ANDROID_SHARE_INTENT = "android_share_intent";

    public final Context context;

    /**
     * Null until attachToMessenger runs; postSharedFile checks it when the posted task runs and
     * drops the notification if it is still null.
     */
    public MethodChannel channel;

    public ShareFileHandler(Context context) {
        this.context = context;
    }

    /**
     * Only ACTION_SEND and ACTION_VIEW are handled; a null intent, a null action or any other
     * action does nothing.
     */
    public void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case Intent.ACTION_SEND:
                handleSendIntent(intent);
                break;
            case Intent.ACTION_VIEW:
                Uri viewUri = intent.getData();
                if (viewUri != null) {
                    // Content URIs from the app's own FileProvider are skipped, so an app file
                    // opened for preview in another app and handed back is not imported again.
                    if (isOwnFileProviderUri(viewUri)) {
                        AppLog.info(TAG, "⏭️ 忽略 App 内部文件预览回流 URI: " + viewUri);
                        return;
                    }
                    PendingItem item = importSharedUri(viewUri);
                    if (item != null) {
                        postSharedFile(item);
                    }
                }
                break;
            default:
                break;
        }
    }

    public void handleSendIntent(Intent intent) {
        // API 33 and later use the typed overload; older releases use the untyped one. Only a
        // single EXTRA_STREAM URI is read.
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
                : intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri != null) {
            PendingItem item = importSharedUri(uri);
            if (item != null) {
                postSharedFile(item);
            }
        }
    }

    /**
     * Called on every import, listing and acknowledgement, so the folder is recreated if it has
     * been removed.
     */
    public File inboxDir() {
        File dir = new File(context.getFilesDir(), "shared_import_inbox");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Matches the exact authority "<package>.fileProvider" or one that extends it after a dot: for
     * package a.b, both a.b.fileProvider and a.b.fileProvider.x match, but a.b.fileProviderX does
     * not.
     */
    public boolean isOwnFileProviderUri(Uri uri) {
        if (!"content".equals(uri.getScheme())) {
            return false;
        }
        String authority = uri.getAuthority();
        if (authority == null) {
            return false;
        }
        String providerAuthority = context.getPackageName() + ".fileProvider";
        return providerAuthority.equals(authority) || authority.startsWith(providerAuthority + ".");
    }

    /**
     * A file URI into the app's own data directory would stage its private files as a shared
     * import, so it is refused; paths are compared after resolving "..", "." and links.
     */
    public boolean isOwnPrivateFileUri(Uri uri) {
        // Only file-scheme URIs with a path are checked here; content URIs always return false.
        if (!"file".equals(uri.getScheme()) || uri.getPath() == null) {
            return false;
        }
        try {
            String dataDir = context.getDataDir().getCanonicalPath();
            String path = new File(uri.getPath()).getCanonicalPath();
            // Appending the separator stops sibling folders from matching: with dataDir
            // /data/user/0/p, the path /data/user/0/p2/x is not matched.
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException error) {
            // If either path cannot be made canonical, the URI is treated as private and the
            // import is refused.
            return true;
        }
    }

    public void postSharedFile(PendingItem item) {
        // Posted to the main looper because Flutter channel calls must run on the platform thread;
        // the channel field is read only when the task runs.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (channel != null) {
                channel.invokeMethod("onFileShared", item.toMap());
            }
        });
    }

    /**
     * Every entry is read through readPendingItem, and folders with missing or invalid metadata,
     * or without a payload, are left out.
     */
    public List<PendingItem> listPendingItems() {
        File[] children = inboxDir().listFiles();
        if (children == null) {
            return Collections.emptyList();
        }
        List<PendingItem> items = new ArrayList<>();
        for (File child : children) {
            PendingItem item = readPendingItem(child);
            if (item != null) {
                items.add(item);
            }
        }
        Collections.sort(items, new ShareFileComparator());
        return items;
    }

    public PendingItem importSharedUri(Uri uri) {
        if (isOwnPrivateFileUri(uri)) {
            AppLog.warn(TAG, "⚠️ 拒绝导入 App 私有目录中的文件: " + uri);
            return null;
        }
        // The random UUID serves both as the item id sent to Dart and as the name of its folder.
        String id = UUID.randomUUID().toString();
        File itemDir = new File(inboxDir(), id);
        try {
            String displayName = resolveDisplayName(uri);
            String originalName = sanitizeFileName(
                    displayName == null ? "shared_file_" + System.currentTimeMillis() : displayName);
            // Only the extension of the shared name reaches disk: "Report.final.PDF" is stored as
            // payload.PDF and "notes" as payload. The full name is kept in the metadata.
            String ext = FilesKt.getExtension(new File(originalName));
            String relativePath = StringsKt.isBlank(ext) ? "payload" : "payload." + ext;
            itemDir.mkdirs();

            File payloadFile = new File(itemDir, relativePath);
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                if (input == null) {
                    // A null stream is turned into an exception so that the catch block below
                    // deletes the folder.
                    throw new IllegalStateException("无法读取分享文件");
                }
                try (FileOutputStream output = new FileOutputStream(payloadFile)) {
                    ByteStreamsKt.copyTo(input, output, ConstantsKt.DEFAULT_BUFFER_SIZE);
                }
            }

            // The size is checked after the whole copy. Zero bytes, or more than 524,288,000 bytes
            // (500 MiB), throws, and the folder is then deleted.
            long size = payloadFile.length();
            if (size <= 0L || size > 500L * 1024 * 1024) {
                throw new IllegalArgumentException("分享文件大小无效: " + size);
            }

            // The timestamp is taken after the copy, so it marks when staging finished;
            // listPendingItems sorts by it.
            long createdAt = System.currentTimeMillis();
            JSONObject object = new JSONObject()
                    .put("id", id)
                    .put("originalName", originalName)
                    .put("relativePath", relativePath)
                    .put("createdAtEpochMs", createdAt)
                    .put("fileSize", size)
                    .put("source", SOURCE_ANDROID_SHARE_INTENT);
            // Metadata is written last, so a folder left by an interrupted import has no
            // metadata.json and readPendingItem skips it.
            writeMetadata(itemDir, object);

            return new PendingItem(id, itemDir, payloadFile, originalName, size, SOURCE_ANDROID_SHARE_INTENT, createdAt);
        } catch (Exception error) {
            FilesKt.deleteRecursively(itemDir);
            AppLog.errorWithThrowable(TAG, "❌ 分享文件暂存失败: " + error.getMessage(), error);
            return null;
        }
    }

    /**
     * Tries the provider's DISPLAY_NAME first, then the file name from the URI path, then the last
     * path segment; the last two are used only if they contain a dot. A provider name without a
     * dot gets an extension from the MIME type, so "recording" with audio/mpeg becomes
     * "recording.mp3". Null means that no name was found.
     */
    public String resolveDisplayName(Uri uri) {
        String displayName = null;
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameColumn >= 0) {
                    displayName = cursor.getString(nameColumn);
                }
            }
        } catch (Exception error) {
            // A failed query is only logged, and resolution goes on with the path-based fallbacks.
            AppLog.warn(TAG, "⚠️ ContentResolver 查询文件名失败: " + error.getMessage());
        }
        if (displayName == null || StringsKt.isBlank(displayName)) {
            String path = uri.getPath();
            if (path != null) {
                displayName = new File(path).getName();
                if (!displayName.contains(".")) displayName = null;
            }
        }
        if (displayName == null || StringsKt.isBlank(displayName)) {
            displayName = uri.getLastPathSegment();
            if (displayName != null && !displayName.contains(".")) displayName = null;
        }
        if (displayName != null && !displayName.contains(".")) {
            String mimeType = context.getContentResolver().getType(uri);
            String ext = mimeToExtension(mimeType);
            if (ext != null) {
                displayName = displayName + "." + ext;
            }
        }
        return displayName;
    }

    /**
     * Known types use the table. Otherwise the text after the slash is used when it is non-blank,
     * has no "+" and is at most five characters: image/png gives "png", while image/svg+xml and
     * application/vnd.ms-excel give null. A type without a slash is checked whole.
     */
    public String mimeToExtension(String mimeType) {
        if (mimeType == null) return null;
        switch (mimeType) {
            case "audio/mpeg": return "mp3";
            case "audio/mp3": return "mp3";
            case "audio/wav": return "wav";
            case "audio/x-wav": return "wav";
            case "audio/m4a": return "m4a";
            case "audio/mp4": return "m4a";
            case "audio/aac": return "aac";
            case "audio/ogg": return "ogg";
            case "audio/flac": return "flac";
            case "audio/amr": return "amr";
            case "audio/3gpp": return "3gp";
            case "application/pdf": return "pdf";
            case "text/plain": return "txt";
            case "video/mp4": return "mp4";
            case "video/3gpp": return "3gp";
            default:
                String subtype = StringsKt.substringAfter(mimeType, '/', mimeType);
                if (!StringsKt.isBlank(subtype) && !subtype.contains("+") && subtype.length() <= 5) {
                    return subtype;
                }
                return null;
        }
    }

    /**
     * Returns null when metadata is missing or cannot be parsed, when id, relativePath or
     * originalName is blank, or when the payload file is absent. Missing optional fields fall back
     * to the payload length, the share-intent source, and a creation time of 0, which sorts first.
     */
    public PendingItem readPendingItem(File itemDir) {
        try {
            File metadata = new File(itemDir, METADATA_FILE);
            if (!metadata.isFile()) {
                return null;
            }
            String source = FilesKt.readText(metadata, Charsets.UTF_8);
            JSONObject object = new JSONObject(source);
            String id = object.optString("id");
            String relativePath = object.optString("relativePath");
            String originalName = object.optString("originalName");
            if (StringsKt.isBlank(id) || StringsKt.isBlank(relativePath) || StringsKt.isBlank(originalName)) {
                return null;
            }
            File payloadFile = new File(itemDir, relativePath);
            if (!payloadFile.isFile()) {
                return null;
            }
            return new PendingItem(
                    id,
                    itemDir,
                    payloadFile,
                    originalName,
                    object.optLong("fileSize", payloadFile.length()),
                    object.optString("source", SOURCE_ANDROID_SHARE_INTENT),
                    object.optLong("createdAtEpochMs", 0L)
            );
        } catch (Exception error) {
            AppLog.warn(TAG, "⚠️ 跳过无效分享暂存项: " + itemDir.getName() + ", " + error.getMessage());
            return null;
        }
    }

    /**
     * Rereads the whole inbox and deletes every item whose id matches; an unknown id changes
     * nothing and is not reported to Dart as an error.
     */
    public void removeAcknowledged(String id) {
        for (PendingItem item : listPendingItems()) {
            if (!item.getId().equals(id)) {
                continue;
            }
            if (FilesKt.deleteRecursively(item.getDirectory())) {
                AppLog.info(TAG, "✅ Flutter 已确认分享文件: " + item.getOriginalName());
            } else {
                AppLog.warn(TAG, "⚠️ 删除分享暂存文件失败: " + item.getDirectory().getAbsolutePath());
            }
        }
    }

    /**
     * Trims the input and keeps only its last path component, so "../../x.txt" becomes "x.txt"; a
     * blank result, "." or ".." is replaced with a timestamped name.
     */
    public String sanitizeFileName(String input) {
        String candidate = new File(StringsKt.trim(input).toString()).getName();
        if (StringsKt.isBlank(candidate) || ".".equals(candidate) || "..".equals(candidate)) {
            candidate = "shared_file_" + System.currentTimeMillis();
        }
        return candidate;
    }

    /**
     * Replaces any earlier channel; postSharedFile notifications go out through whichever channel
     * was set last.
     */
    public void attachToMessenger(BinaryMessenger messenger) {
        channel = new MethodChannel(messenger, METHOD_CHANNEL);
        channel.setMethodCallHandler((call, result) -> handleMethodCall(this, call, result));
        AppLog.info(TAG, "✅ 方法通道已初始化");
    }

    public static void handleMethodCall(ShareFileHandler handler, MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "getPendingSharedFiles":
                List<Map<String, Object>> values = new ArrayList<>();
                for (PendingItem item : handler.listPendingItems()) {
                    values.add(item.toMap());
                }
                result.success(values);
                break;
            case "acknowledgeSharedFile":
                // acknowledgeSharedFile expects the id as a bare string argument; any other type,
                // null or blank text gets INVALID_SHARED_FILE_ID.
                String id = call.arguments instanceof String ? (String) call.arguments : null;
                if (id == null || StringsKt.isBlank(id)) {
                    result.error("INVALID_SHARED_FILE_ID", "待确认的分享文件 ID 为空", null);
                } else {
                    handler.removeAcknowledged(id);
                    result.success(null);
                }
                break;
            default:
                result.notImplemented();
        }
    }

    // Writes to a temporary file first, then renames (or copies) it over the metadata file.
    public void writeMetadata(File directory, JSONObject object) throws java.io.IOException {
        File metadata = new File(directory, METADATA_FILE);
        File tmp = new File(directory, METADATA_FILE + ".tmp");
        FilesKt.writeText(tmp, object.toString(), Charsets.UTF_8);
        // renameTo reports failure by returning false. The fallback copy then overwrites any
        // existing metadata.json, and an IOException propagates to importSharedUri, which deletes
        // the item folder.
        if (!tmp.renameTo(metadata)) {
            FilesKt.copyTo(tmp, metadata, true, ConstantsKt.DEFAULT_BUFFER_SIZE);
            tmp.delete();
        }
    }

    /**
     * Immutable record of one staged file; equals and hashCode cover all seven fields.
     */
    public static final class PendingItem {

        public final String id;

        public final File directory;

        public final File payload;

        public final String originalName;

        public final long fileSize;

        public final String source;

        public final long createdAtEpochMs;

        public PendingItem(String id, File directory, File payload,
                           String originalName, long fileSize, String source, long createdAtEpochMs) {
            this.id = id;
            this.directory = directory;
            this.payload = payload;
            this.originalName = originalName;
            this.fileSize = fileSize;
            this.source = source;
            this.createdAtEpochMs = createdAtEpochMs;
        }

        public String getId() {
            return id;
        }

        public File getDirectory() {
            return directory;
        }

        public String getOriginalName() {
            return originalName;
        }

        public long getCreatedAtEpochMs() {
            return createdAtEpochMs;
        }

        /**
         * The map sent to Dart has five keys: the payload appears as an absolute path, and the
         * directory and creation time are not included.
         */
        public Map<String, Object> toMap() {
            return MapsKt.mapOf(
                    TuplesKt.to("id", id),
                    TuplesKt.to("path", payload.getAbsolutePath()),
                    TuplesKt.to("originalName", originalName),
                    TuplesKt.to("fileSize", fileSize),
                    TuplesKt.to("source", source)
            );
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof PendingItem)) {
                return false;
            }
            PendingItem other = (PendingItem) o;
            return Objects.equals(id, other.id)
                    && Objects.equals(directory, other.directory)
                    && Objects.equals(payload, other.payload)
                    && Objects.equals(originalName, other.originalName)
                    && fileSize == other.fileSize
                    && Objects.equals(source, other.source)
                    && createdAtEpochMs == other.createdAtEpochMs;
        }

        @Override
        public int hashCode() {
            // Combines the field hashes with the usual multiplier of 31, in the same field order
            // that equals compares.
            return (((((id.hashCode() * 31 + directory.hashCode()) * 31 + payload.hashCode()) * 31
                    + originalName.hashCode()) * 31 + Long.hashCode(fileSize)) * 31 + source.hashCode()) * 31
                    + Long.hashCode(createdAtEpochMs);
        }

        @Override
        public String toString() {
            return "PendingItem(id=" + id + ", directory=" + directory + ", payload=" + payload
                    + ", originalName=" + originalName + ", fileSize=" + fileSize + ", source=" + source
                    + ", createdAtEpochMs=" + createdAtEpochMs + ")";
        }
    }

    public static final class Companion {

    }
}
