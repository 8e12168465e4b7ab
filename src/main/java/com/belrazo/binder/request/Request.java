/*
 * Describes one resource request: source URL, destination path and file name, resource type, the
 * caller's tag, the listener and an optional OfflineRequest body. It also holds active and paused
 * flags. A new request starts active and not paused. The flags are plain fields with no
 * synchronization, so a reader on another thread may not see a change at once.
 */
package com.belrazo.binder.request;

import com.belrazo.proto.BelrazoMessages.OfflineRequest;

public class Request {

    protected String url;
    protected String path;
    protected String fileName;
    protected ResourceType type;
    protected Object tag;
    protected RequestListener listener;
    /**
     * The constructor leaves this null; only setBody or a subclass such as MultipartRequest fills
     * it.
     */
    protected OfflineRequest body;

    private boolean active;
    private boolean paused;

    public Request(String url, String path, String fileName, ResourceType type,
            RequestListener listener, Object tag) {

        // Goes through the setters, so a subclass overriding them sees these calls before its own
        // fields are initialized.
        this.setActive(true);
        this.setPaused(false);

        this.url = url;
        this.path = path;
        this.fileName = fileName;
        this.type = type;
        this.listener = listener;
        this.tag = tag;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    /**
     * The file name is the only destination value that can change after construction; url and path
     * cannot.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public ResourceType getType() {
        return type;
    }

    public Object getTag() {
        return tag;
    }

    public RequestListener getListener() {
        return listener;
    }

    public OfflineRequest getBody() {
        return body;
    }

    public void setBody(OfflineRequest body) {
        this.body = body;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
