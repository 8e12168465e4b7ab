package com.belrazo.binder.apps.agent;

/**
 * A drive, folder or file of a computer reached through the desktop agent.
 */
public class AgentItem {

    public enum EntryType {
        ENTRY_DRIVE,
        ENTRY_FOLDER,
        ENTRY_FILE
    }

    public String name;
    public EntryType type;
    /** Drives and folders can be opened. */
    public boolean expandable;
    /** Last change, formatted for display. */
    public String modified;
    public long size;
    public String path;
    public boolean previewable;
    public String previewUrl;
    public boolean selected;
    public String mimeType;
    public boolean enabled;
    /** The agent's own object for this item. */
    public Object entry;
}
