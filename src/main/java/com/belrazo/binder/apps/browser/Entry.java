package com.belrazo.binder.apps.browser;

/**
 * A file or folder of a cloud storage account, as listed by its DataProvider.
 */
public class Entry {

    public enum Type {
        ENTRY_FILE,
        ENTRY_FOLDER
    }

    public String name;
    public Type type;
    public boolean folder;
    /** Last change, formatted as yyyy-MM-dd HH:mm; "" when unknown. */
    public String modified;
    /** The path within the account; a folder's path lists its content. */
    public String path;
    public String revision;
    /** In bytes. */
    public long size;
    public boolean thumbnailable;
    public String iconName;
    public boolean selectable;
}
