/*
 * Stand-in for the QuickAction library's ActionItem (net.londatiga.android), which no registry
 * here serves. Written from the app's calls: one menu entry, an action id and a title string
 * resource, shown by QuickAction and by the action sheet.
 */
package net.londatiga.android;

public class ActionItem {
    private final int actionId;
    private final int titleResId;

    public ActionItem(int actionId, int titleResId) {
        this.actionId = actionId;
        this.titleResId = titleResId;
    }

    public int getActionId() {
        return actionId;
    }

    /** The title's string resource id. */
    public int getTitleResId() {
        return titleResId;
    }
}
