/*
 * Keeps one process-wide list of the annotation tools offered to the user and stores it in the
 * "annotation_tools" shared preferences as a semicolon-separated string of tool ids. The
 * constructor fills an id-to-tool map, and loadTools uses it to turn stored ids back into tools.
 * loadTools reads preferences once per process and falls back to a fixed default set when nothing
 * is stored; saveTools writes the current list back. setEnabledTools replaces the list and
 * notifies Observable observers. The enabled flag lives on the enum constants themselves, so it is
 * shared by every holder of a tool.
 */
package com.belrazo.binder.pageview;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnotationToolsManager extends Observable {

    private static Logger LOG = LoggerFactory.getLogger(AnnotationToolsManager.class);

    private static volatile AnnotationToolsManager instance = null;

    /**
     * Lookup used only by loadTools; TOOL_INVALID is not registered, so id -1 resolves to null.
     */
    private SparseArray<AnnotationTool> toolsById = new SparseArray<AnnotationTool>();

    private ArrayList<AnnotationTool> enabledTools = new ArrayList<AnnotationTool>();

    /**
     * Set on the first loadTools call so that only that call reads preferences.
     */
    private boolean loaded;

    private AnnotationToolsManager() {
        toolsById.put(AnnotationTool.TOOL_PEN.getId(), AnnotationTool.TOOL_PEN);
        toolsById.put(AnnotationTool.TOOL_TEXT.getId(), AnnotationTool.TOOL_TEXT);
        toolsById.put(AnnotationTool.TOOL_RECT.getId(), AnnotationTool.TOOL_RECT);
        toolsById.put(AnnotationTool.TOOL_ARROW.getId(), AnnotationTool.TOOL_ARROW);
        toolsById.put(AnnotationTool.TOOL_SIGNATURE.getId(), AnnotationTool.TOOL_SIGNATURE);
        toolsById.put(AnnotationTool.TOOL_ERASER.getId(), AnnotationTool.TOOL_ERASER);
        toolsById.put(AnnotationTool.TOOL_HIGHLIGHT.getId(), AnnotationTool.TOOL_HIGHLIGHT);
        toolsById.put(AnnotationTool.TOOL_SPEECH_BUBBLES.getId(),
                AnnotationTool.TOOL_SPEECH_BUBBLES);
        toolsById.put(AnnotationTool.TOOL_IMAGE.getId(), AnnotationTool.TOOL_IMAGE);
        toolsById.put(AnnotationTool.TOOL_OVAL.getId(), AnnotationTool.TOOL_OVAL);
        toolsById.put(AnnotationTool.TOOL_LINE.getId(), AnnotationTool.TOOL_LINE);
        toolsById.put(AnnotationTool.TOOL_SELECT.getId(), AnnotationTool.TOOL_SELECT);
    }

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the second check inside the lock stops two threads from each creating
     * one.
     */
    public static AnnotationToolsManager getInstance() {
        if (instance == null) {
            synchronized (AnnotationToolsManager.class) {
                if (instance == null) {
                    instance = new AnnotationToolsManager();
                }
            }
        }
        return instance;
    }

    public boolean hasEnabledTools() {
        return enabledTools != null && !enabledTools.isEmpty();
    }

    public ArrayList<AnnotationTool> getEnabledTools() {
        // Returns a copy, so callers can edit the result without changing the manager's list.
        return new ArrayList<AnnotationTool>(enabledTools);
    }

    /**
     * A null or empty argument leaves the list empty. Observers receive the argument as passed,
     * which can be null, not the internal list.
     */
    public void setEnabledTools(ArrayList<AnnotationTool> tools) {
        enabledTools.clear();
        if (tools != null && !tools.isEmpty()) {
            enabledTools.addAll(tools);
        }
        setChanged();
        notifyObservers(tools);
    }

    public void saveTools() {
        final SharedPreferences pref = BinderApplicationDelegate.getSharedPreferences(
                "annotation_tools", Context.MODE_PRIVATE);
        if (pref != null && enabledTools != null) {
            SharedPreferences.Editor editor = pref.edit();
            StringBuffer ids = new StringBuffer();
            // Only tools whose enabled flag is set are written. For example, pen and text give
            // "0;1;".
            for (AnnotationTool tool : enabledTools) {
                if (tool.isEnabled()) {
                    ids.append(tool.getId()).append(";");
                }
            }
            LOG.debug("AnnotationToolsManagement: save(), ids = {}", ids);
            // An empty list is stored as "-1". That is not an empty string, so loadTools keeps the
            // list empty instead of restoring defaults. A non-empty list whose tools all have the
            // flag cleared writes "", which loadTools treats as nothing stored.
            if (enabledTools.isEmpty()) {
                ids.append(-1);
            }
            editor.putString("ids", ids.toString());
            editor.commit();
        }
    }

    public void loadTools() {
        if (loaded) {
            LOG.trace("AnnotationToolsManagement", "already loaded");
            return;
        }
        // Set before the read, so later calls return early even if preferences were unavailable
        // this time.
        loaded = true;
        final SharedPreferences pref = BinderApplicationDelegate.getSharedPreferences(
                "annotation_tools", Context.MODE_PRIVATE);
        if (pref != null) {
            enabledTools.clear();
            String ids = pref.getString("ids", "");
            // With nothing stored, the default string is "3;2;0;1;4;5;", which is arrow,
            // rectangle, pen, text, signature and eraser, in that order.
            if (TextUtils.isEmpty(ids)) {
                ids = new StringBuffer().append(AnnotationTool.TOOL_ARROW.getId()).append(";")
                        .append(AnnotationTool.TOOL_RECT.getId())
                        .append(";").append(AnnotationTool.TOOL_PEN.getId()).append(";")
                        .append(AnnotationTool.TOOL_TEXT.getId())
                        .append(";").append(AnnotationTool.TOOL_SIGNATURE.getId()).append(";")
                        .append(AnnotationTool.TOOL_ERASER.getId()).append(";").toString();
            }
            // split drops the trailing empty piece, so "3;2;" yields two items. Each item must
            // parse as an integer for Integer.valueOf.
            String[] items = ids.split(";");
            if (items.length > 0) {
                for (String item : items) {
                    // Unknown ids, including the -1 marker, give null and are skipped; list order
                    // follows the stored order.
                    AnnotationTool tool = toolsById.get(Integer.valueOf(item));
                    if (tool != null && tool.isAvailable()) {
                        // Sets the flag on the shared enum constant, so saveTools writes this tool
                        // back out.
                        tool.setEnabled(true);
                        enabledTools.add(tool);
                    }
                }
            }
        }
    }



    /**
     * Each constant ties a stable id, which is what gets persisted, to a view id, an icon and a
     * title resource. The enabled flag is mutable process-wide state on the constant.
     */
    public enum AnnotationTool {
        TOOL_PEN(0, R.id.annotation_draw, R.drawable.draw_more,
                R.string.Pen, false),
        TOOL_TEXT(1, R.id.annotation_text, R.drawable.text_more,
                R.string.Text, false),
        TOOL_RECT(2, R.id.annotation_rectangle, R.drawable.rectangle_more,
                R.string.Rectangle, false),
        TOOL_ARROW(3, R.id.annotation_arrow, R.drawable.arrow_more,
                R.string.Arrow, false),
        TOOL_SIGNATURE(4, R.id.annotation_signature, R.drawable.signature_more,
                R.string.Signature, false),
        TOOL_ERASER(5, R.id.annotation_eraser, R.drawable.eraser_more,
                R.string.Eraser, false),
        TOOL_HIGHLIGHT(6, R.id.annotation_highlight, R.drawable.highlight_pen_more,
                R.string.Highlight_Pen, false),
        TOOL_SPEECH_BUBBLES(7, R.id.annotation_bubble, R.drawable.speech_bubble_more,
                R.string.Speech_Bubbles, false),
        TOOL_IMAGE(8, R.id.annotation_picture, R.drawable.picture_more,
                R.string.Image, false),
        TOOL_OVAL(9, R.id.annotation_oval, R.drawable.oval_more,
                R.string.Oval, false),
        TOOL_LINE(10, R.id.annotation_line, R.drawable.line_more,
                R.string.Line, false),
        TOOL_SELECT(11, R.id.annotation_selecttool, R.drawable.select_more,
                R.string.Select_Tool, false),
        TOOL_INVALID(-1, -1, 0, 0, false);

        private int id;
        private int viewId;
        private int iconRes;
        private int titleRes;
        private boolean enabled;

        AnnotationTool(int id, int viewId, int iconRes, int titleRes, boolean enabled) {
            this.id = id;
            this.viewId = viewId;
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.enabled = enabled;
        }

        public int getId() {
            return id;
        }

        public int getViewId() {
            return viewId;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getTitleRes() {
            return titleRes;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Always true here, so loadTools filters by id alone.
         */
        public boolean isAvailable() {
            return true;
        }
    }
}
