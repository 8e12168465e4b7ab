package com.belrazo.binder.board;

/**
 * Callbacks from the download manager. The two longs in the progress methods are passed on
 * unchanged from the transfer progress report.
 */
public interface DownloadListener
{

    public abstract void onImportSuccess();

    public abstract void onFailure(int i, String s);

    public abstract void onUploaded(FileEntry fileentry);

    public abstract void onPreviewProgress(FileEntry fileentry, long l, long l1);

    public abstract void onItemAdded(FolderEntry folderentry);

    public abstract void onImportFailure(int i, String s);

    public abstract void onFileDescribed(FileEntry fileentry);

    public abstract void onDownloadProgress(FileEntry fileentry, long l, long l1);

    public abstract void onItemUpdated(FolderEntry folderentry);

    public abstract void onFileRenamed(FileEntry fileentry);

    public abstract void onItemRemoved(FolderEntry folderentry);

    public abstract void onFileUploaded(FolderEntry folderentry);
}
