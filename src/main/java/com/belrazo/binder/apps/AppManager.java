/*
 * Keeps the user's chosen app types and stores them in the "apps" SharedPreferences file as a
 * string of ids, each followed by ";". The selection lives in two places that must agree: the
 * selected flag on each AppType constant and the selectedApps list in the single AppManager
 * instance. loadSelectedApps reads the stored ids once, or builds a default from availability.
 * setSelectedApps replaces the list and notifies observers, saveSelectedApps writes the flagged
 * entries back, and reset clears the flags, the list and the file. Whether a type is available
 * comes from a feature-toggle bit mask.
 */
package com.belrazo.binder.apps;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.FeatureToggles;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppManager extends Observable {

    private static Logger LOG = LoggerFactory.getLogger(AppManager.class);

    /**
     * volatile together with the second null check in getInstance means the instance is built once
     * and other threads see it fully constructed.
     */
    private static volatile AppManager instance = null;

    /**
     * Maps stored ids back to constants; APP_MORE and APP_INVALID are not registered, so their ids
     * resolve to null and are skipped on load.
     */
    private SparseArray<AppType> idToApp;
    private ArrayList<AppType> selectedApps;

    /**
     * Set by the first loadSelectedApps call and cleared only by reset, so the preferences are
     * read at most once between resets.
     */
    private boolean loaded;

    private AppManager() {
        idToApp = new SparseArray<AppType>();
        selectedApps = new ArrayList<AppType>();
        idToApp.put(AppType.APP_NOTE.getId(), AppType.APP_NOTE);
        idToApp.put(AppType.APP_WHITEBOARD.getId(), AppType.APP_WHITEBOARD);
        idToApp.put(AppType.APP_LOCAL_SD.getId(), AppType.APP_LOCAL_SD);
        idToApp.put(AppType.APP_GALLERY.getId(), AppType.APP_GALLERY);
        idToApp.put(AppType.APP_CAMERA.getId(), AppType.APP_CAMERA);
        idToApp.put(AppType.APP_WEB.getId(), AppType.APP_WEB);
        idToApp.put(AppType.APP_DESKTOP.getId(), AppType.APP_DESKTOP);
        idToApp.put(AppType.APP_BINDER_PAGE.getId(), AppType.APP_BINDER_PAGE);
        idToApp.put(AppType.APP_DROPBOX.getId(), AppType.APP_DROPBOX);
        idToApp.put(AppType.APP_KUAIPAN.getId(), AppType.APP_KUAIPAN);
        idToApp.put(AppType.APP_GDRIVE.getId(), AppType.APP_GDRIVE);
    }

    public static AppManager getInstance() {
        if (instance == null) {
            synchronized (AppManager.class) {
                if (instance == null) {
                    instance = new AppManager();
                }
            }
        }
        return instance;
    }

    public ArrayList<AppType> getSelectedApps() {
        // Returns a new list so callers cannot change the manager's list, but the AppType
        // constants in it are still the shared ones.
        return new ArrayList<AppType>(selectedApps);
    }

    public void setSelectedApps(ArrayList<AppType> selectedApps) {
        // A null or empty list is ignored, which leaves the previous selection in place and
        // notifies no one.
        if (selectedApps == null || selectedApps.isEmpty()) {
            return;
        }

        this.selectedApps.clear();
        this.selectedApps.addAll(selectedApps);

        // Observable delivers to observers only after setChanged, and notifyObservers clears the
        // changed mark again. Observers receive the caller's list, not the internal one.
        super.setChanged();
        super.notifyObservers(selectedApps);
    }

    /**
     * Writes only the list entries whose flag is still on; for example, with Note and Local
     * selected the stored value is "0;2;". Nothing new is written when the list is empty or no
     * entry is on, so the old ids stay.
     */
    public void saveSelectedApps() {
        SharedPreferences settings = BinderApplicationDelegate.getSharedPreferences("apps", Context.MODE_PRIVATE);
        if (settings == null || selectedApps.isEmpty()) {
            return;
        }

        SharedPreferences.Editor editor = settings.edit();
        StringBuffer sb = new StringBuffer();
        for (AppType appType : selectedApps) {
            if (appType.isSelected()) {
                sb.append(appType.getId());
                sb.append(";");
            }
        }
        LOG.debug("AppManagement: save(), ids = {}", sb);

        if (sb.length() > 0) {
            editor.putString("ids", sb.toString());
        }

        // commit writes to storage before returning.
        editor.commit();
    }

    public void loadSelectedApps() {

        if (loaded) {
            LOG.trace("AppManagement", "already loaded");
            return;
        }

        // Set before the preferences lookup, so even a null settings object counts as loaded until
        // reset.
        loaded = true;

        SharedPreferences settings = BinderApplicationDelegate.getSharedPreferences("apps", Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }

        // The list is rebuilt, but flags of constants not named in the ids are left as they were;
        // this method only turns flags on.
        selectedApps.clear();
        String ids = settings.getString("ids", "");
        // With no stored ids, the default is built from availability in the picker's order,
        // without Dropbox. Example: if only Note and Gallery are available, ids becomes "0;2;3;"
        // because Local is always added.
        if (TextUtils.isEmpty(ids)) {
            StringBuffer sb = new StringBuffer();
            if (AppType.APP_NOTE.isAvailable()) {
                sb.append(AppType.APP_NOTE.getId());
                sb.append(";");
            }
            if (AppType.APP_WHITEBOARD.isAvailable()) {
                sb.append(AppType.APP_WHITEBOARD.getId());
                sb.append(";");
            }
            sb.append(AppType.APP_LOCAL_SD.getId()); // always show
            sb.append(";");
            if (AppType.APP_GALLERY.isAvailable()) {
                sb.append(AppType.APP_GALLERY.getId());
                sb.append(";");
            }
            if (AppType.APP_CAMERA.isAvailable()) {
                sb.append(AppType.APP_CAMERA.getId());
                sb.append(";");
            }
            if (AppType.APP_WEB.isAvailable()) {
                sb.append(AppType.APP_WEB.getId());
                sb.append(";");
            }
            if (AppType.APP_DESKTOP.isAvailable()) {
                sb.append(AppType.APP_DESKTOP.getId());
                sb.append(";");
            }
            if (AppType.APP_BINDER_PAGE.isAvailable()) {
                sb.append(AppType.APP_BINDER_PAGE.getId());
            }
            ids = sb.toString();
        }

        // Example: "0;2;3;" splits into "0", "2" and "3", because String.split drops trailing
        // empty pieces. This is also why the Binder page id can be appended without its own ";".
        String[] idArray = ids.split(";");
        if (idArray.length > 0) {
            for (String id : idArray) {
                // Ids must be decimal integers. A found constant is selected only if it is still
                // available, so a stored id whose toggle bit is now off drops out of the list.
                AppType appType = idToApp.get(Integer.valueOf(id).intValue());
                if (appType != null) {
                    if (appType.isAvailable()) {
                        appType.setSelected(true);
                        selectedApps.add(appType);
                    }
                }
            }
        }
    }

    /**
     * Clears the loaded flag, the list, every constant's flag and the whole "apps" preferences
     * file, so the next loadSelectedApps falls back to the default selection.
     */
    public void reset() {
        this.loaded = false;
        this.selectedApps.clear();
        for (AppType appType : AppType.values()) {
            appType.setSelected(false);
        }
        SharedPreferences settings = BinderApplicationDelegate.getSharedPreferences("apps", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.clear();
            editor.commit();
        }
    }

    /**
     * Each constant carries an id, an icon, a title and a mutable selected flag. Enum constants
     * are single shared instances, so that flag is process-wide state read by both the picker and
     * AppManager.
     */
    public enum AppType {
        //@formatter:off
        APP_NOTE(0, R.drawable.menu_add_note, R.string.Note, false),
        APP_WHITEBOARD(1, R.drawable.menu_add_newpage, R.string.Whiteboard, false),
        APP_LOCAL_SD(2, R.drawable.menu_add_local_sd, R.string.Local, false),
        APP_GALLERY(3, R.drawable.menu_add_gallery, R.string.Gallery, false),
        APP_CAMERA(4, R.drawable.menu_add_photo, R.string.Camera, false),
        APP_WEB(5, R.drawable.menu_add_browser, R.string.web, false),
        APP_DESKTOP(6, R.drawable.menu_add_desktop, R.string.Desktop, false),
        APP_BINDER_PAGE(7, R.drawable.menu_add_binderpage, R.string.Binder, false),
        APP_DROPBOX(8, R.drawable.cloud_dropbox, R.string.Dropbox, false),
        APP_KUAIPAN(9, R.drawable.kuaipan_logo, R.string.Kingsoft_KuaiPan, false),
        APP_GDRIVE(10, R.drawable.cloud_gdrive, R.string.Google_Drive, false),
        APP_MORE(11, R.drawable.menu_add_more, R.string.More, false),
        APP_INVALID(-1, 0, 0, false);
        //@formatter:on

        private int id;
        private int iconRes;
        private int titleRes;
        private boolean selected;

        AppType(int id, int iconRes, int titleRes, boolean selected) {
            this.id = id;
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.selected = selected;
        }

        public int getId() {
            return id;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getTitleRes() {
            return titleRes;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        /**
         * Reads the current mask on each call and chooses by id, so the case values must match the
         * constants' ids. Local (2) is always available, while Kuaipan (9), More, Invalid and any
         * other id never are. Example: a mask of 0x0B has bits 8, 2 and 1 set, so Note, Gallery
         * and Whiteboard are available besides Local.
         */
        public boolean isAvailable() {
            int addPageOptionMask = FeatureToggles.getInstance().getAddPageOptionMask();
            switch (id) {
                case 0:
                    return (addPageOptionMask & 8) > 0;
                case 1:
                    return (addPageOptionMask & 1) > 0;
                case 2:
                    return true;
                case 3:
                    return (addPageOptionMask & 2) > 0;
                case 4:
                    return (addPageOptionMask & 4) > 0;
                case 5:
                    return (addPageOptionMask & 0x2000) > 0;
                case 6:
                    return (addPageOptionMask & 0x10) > 0;
                case 7:
                    return (addPageOptionMask & 0x20) > 0;
                case 8:
                    return (addPageOptionMask & 0x200) > 0;
                case 9:
                    return false;
                case 10:
                    return (addPageOptionMask & 0x800) > 0;
                default:
                    return false;
            }
        }
    }
}
