package com.belrazo.binder.widget.uitableview.model;

/**
 * What a section's header shows.
 */
public class HeaderInfo {

    private String title;

    public HeaderInfo() {
    }

    public HeaderInfo(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
