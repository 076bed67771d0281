/*
 * Message carrying a single file id, set once at construction.
 */
package cn.norvofen.bigcaption.event;

public class DeleteFileEvent {
    private long mFileId;

    public DeleteFileEvent(long fileId) {
        mFileId = fileId;
    }

    public long getFileId() {
        return mFileId;
    }
}
