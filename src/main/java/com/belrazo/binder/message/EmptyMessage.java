package com.belrazo.binder.message;

import com.belrazo.binder.board.FileEntry;
import com.belrazo.binder.board.FolderEntry;

/**
 * Has only the implicit no-argument constructor, so its type starts at 0.
 */
public class EmptyMessage extends Message2
{
    /**
     * The folder the event is about travels as the data.
     */
    public void setFolderEntry(FolderEntry folder)
    {
        setPayload(folder);
    }

    /**
     * The file the event is about travels as the data.
     */
    public void setFileEntry(FileEntry file)
    {
        setPayload(file);
    }
}
