package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.reactor.ResponseCallback;
import com.belrazo.binder.request.RequestListener;

import java.util.List;

/**
 * Contract for listing agent folders, importing files into a board and keeping a key per folder.
 * Results reach the listener set through setListener.
 */
public abstract class AbstractDownloadManager extends UserItem
    implements ResponseCallback, MeetProvider, RequestListener
{

    public AbstractDownloadManager(BinderManager client)
    {
        super(client);
    }

    /**
     * Returns a request result code.
     */
    public abstract int listFolder(FileEntry fileentry);

    public abstract int uploadResource(FileEntry fileentry, BoardState boardstate);

    public abstract String getDownloadUrl();

    public abstract void clearAuthKey(FolderEntry folderentry);

    public abstract void setAuthKey(FolderEntry folderentry, String s);

    public abstract void setListener(DownloadListener downloadlistener);

    public abstract int listSubFolder(FolderEntry folderentry);

    public abstract List<FolderEntry> getItems();
}
