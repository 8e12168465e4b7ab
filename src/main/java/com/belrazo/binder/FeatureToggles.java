/*
 * Answers UI feature questions from the signed-in account's config, read through AccountManager on
 * every call with nothing cached here. Most flags read an integer setting with default 1, so a
 * missing key leaves the feature on and only an explicit 0 turns it off. getAddPageOptionMask
 * folds a JSON setting into a bitmask of add-page options, and the watermark and branding methods
 * read the account object directly. The methods ending in 2, isClipWatermarkEnabled and
 * getClipWatermarkPath only forward to the methods they call.
 */
package com.belrazo.binder;

import android.text.TextUtils;
import android.util.Log;

import com.belrazo.binder.board.AccountManager;
import com.belrazo.binder.board.UserStatsBase;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureToggles {
    private static FeatureToggles instance;
    private static Logger logger = LoggerFactory.getLogger(FeatureToggles.class);

    /**
     * Double-checked lazy singleton: the class lock is taken only while no instance exists yet.
     */
    public static FeatureToggles getInstance() {
        if(instance == null) {
            synchronized(FeatureToggles.class) {
                if(instance == null) {
                    instance = new FeatureToggles();
                }
            }
        }

        return instance;
    }

    public boolean isAppReviewEnabled() {
        return AccountManager.getInstance().getConfigInt("Show_App_Review", 1) != 0;
    }

    public boolean isSendFeedbackEnabled() {
        return AccountManager.getInstance().getConfigInt("Show_Send_Feedback", 1) != 0;
    }

    public boolean isBinderOptionsEnabled() {
        return AccountManager.getInstance().getConfigInt("Show_Binder_Options", 1) != 0;
    }

    public boolean isBinderEmailAddressEnabled() {
        return AccountManager.getInstance().getConfigInt("Show_Binder_Email_Address", 1) != 0;
    }

    /**
     * Fixed false, like isReservedFeatureTwo, with no config lookup.
     */
    public boolean isReservedFeatureOne() {
        return false;
    }

    public boolean isReservedFeatureTwo() {
        return false;
    }

    public boolean isMeetFromBinderEnabled() {
        return AccountManager.getInstance().getConfigInt("Start_Meet_From_Binder", 1) != 0;
    }

    public boolean isTodoEnabled() {
        return AccountManager.getInstance().getConfigInt("Show_Todo", 1) != 0;
    }

    public boolean isNewBinderEnabled() {
        return AccountManager.getInstance().getConfigInt("Show_New_Binder", 1) != 0;
    }

    public boolean isAddFileEnabled() {
        return AccountManager.getInstance().getConfigInt("Show_Add_File", 1) != 0;
    }

    /**
     * Starts with the low 16 bits set and clears one bit for each option whose JSON key is present
     * with value 0; each negative constant is the complement of one bit, e.g. -2 clears the 1 bit
     * and -33 the 32 bit. Nothing is cleared from config when the account is not connected or the
     * JSON is empty.
     */
    public int getAddPageOptionMask() {
        int optionMask = '\uffff';
        if(AccountManager.getInstance().isConnected()) {
            String json = AccountManager.getInstance().getConfig("JSON_Android_Add_File_Options", (String)null);
            logger.debug("branding", "getAddPageOptionMask(), json = " + json);
            if(!TextUtils.isEmpty(json)) {
                try {
                    JSONObject jSONObject = new JSONObject(json);
                    if(jSONObject.has("plusNewPage") && jSONObject.getInt("plusNewPage") == 0) {
                        optionMask &= -2;
                    }

                    if(jSONObject.has("plusBinderPage") && jSONObject.getInt("plusBinderPage") == 0) {
                        optionMask &= -33;
                    }

                    if(jSONObject.has("plusDesktopRemote") && jSONObject.getInt("plusDesktopRemote") == 0) {
                        optionMask &= -17;
                    }

                    if(jSONObject.has("plusGallery") && jSONObject.getInt("plusGallery") == 0) {
                        optionMask &= -3;
                    }

                    if(jSONObject.has("plusCamera") && jSONObject.getInt("plusCamera") == 0) {
                        optionMask &= -5;
                    }

                    if(jSONObject.has("plusWebClip") && jSONObject.getInt("plusWebClip") == 0) {
                        optionMask &= -8193;
                    }

                    if(jSONObject.has("plusWebDoc") && jSONObject.getInt("plusWebDoc") == 0) {
                        optionMask &= -9;
                    }

                    if(jSONObject.has("plusBox") && jSONObject.getInt("plusBox") == 0) {
                        optionMask &= -257;
                    }

                    if(jSONObject.has("plusDropbox") && jSONObject.getInt("plusDropbox") == 0) {
                        optionMask &= -513;
                    }

                    if(jSONObject.has("plusEvernote") && jSONObject.getInt("plusEvernote") == 0) {
                        optionMask &= -1025;
                    }

                    if(jSONObject.has("plusGoogleDrive") && jSONObject.getInt("plusGoogleDrive") == 0) {
                        optionMask &= -2049;
                    }

                    if(jSONObject.has("plusWebDAV") && jSONObject.getInt("plusWebDAV") == 0) {
                        optionMask &= -4097;
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // The plusDropbox bit (512) and plusGoogleDrive bit (2048) are cleared whatever the config
        // says. Example: with no config the result is 65535 - 512 - 2048 = 62975, and plusCamera
        // set to 0 gives 62971.
        optionMask &= -513;
        optionMask &= -2049;
        return optionMask;
    }

    public boolean hasClipWatermark() {
        // Defaults to true when there is no account, while the path getters below return null in
        // that case.
        boolean hasWatermark = true;
        UserStatsBase account = AccountManager.getInstance().getAccount();
        if(account != null) {
            hasWatermark = account.shouldShowWatermark();
            Log.d("Branding", "hasClipWatermark(), value:" + hasWatermark);
        }

        return hasWatermark;
    }

    public boolean isMeetVideoEnabled() {
        return AccountManager.getInstance().getConfigInt("Show_Meet_Video", 1) != 0;
    }

    public String getClipWatermarkImagePath() {
        String imgPath = null;
        UserStatsBase account = AccountManager.getInstance().getAccount();
        if(account != null) {
            imgPath = account.getNoteWatermarkImage();
            Log.d("Branding", "getClipWatermarkImagePath(), path:" + imgPath);
        }

        return imgPath;
    }

    public String getDefaultBrandingCoverPath() {
        String defaultCoverPath = null;
        UserStatsBase account = AccountManager.getInstance().getAccount();
        if(account != null) {
            defaultCoverPath = account.getBrandingLogo();
            Log.d("Branding", "getDefaultBrandingCoverPath(), path:" + defaultCoverPath);
        }

        return defaultCoverPath;
    }

    public String getDefaultBrandingCoverPath2() {
        return getDefaultBrandingCoverPath();
    }

    public boolean isClipWatermarkEnabled() {
        return hasClipWatermark();
    }

    public String getClipWatermarkPath() {
        return getClipWatermarkImagePath();
    }

    public int getAddPageOptionMask2() {
        return getAddPageOptionMask();
    }

    /**
     * The toggles are read from the account's config on every call, so refreshing them refreshes
     * the account they come from.
     */
    public void refresh() {
        AccountManager.getInstance().refresh();
    }
}
