/*
 * Four states of an upload: idle, uploading, completed and failed.
 */
package app.upload;

/**
 * Where CosUploadManager's current upload stands.
 */
public enum UploadState {
    IDLE,
    UPLOADING,
    COMPLETED,
    FAILED
}
