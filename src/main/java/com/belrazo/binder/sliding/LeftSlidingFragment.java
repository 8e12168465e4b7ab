/*
 * Adds an organisation logo and a version line below the base menu, inflating both into a
 * ViewStub. onViewCreated first shows a logo cached in the app cache directory under its stored
 * MD5 name, then downloads the logo URL held in preferences. The downloaded body reaches loadLogo
 * through LogoLoadCallback and a LogoUpdateTask posted on handler. loadLogo caches new bytes as a
 * PNG named by their hash, then displays the file. The three @Subscribe overrides put the bus
 * annotations on this class, while the base class does the work.
 */
package com.belrazo.binder.sliding;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.preference.AppPreferences;
import com.belrazo.binder.http.HttpManager;
import com.belrazo.binder.message.ErrorMessage;
import com.belrazo.binder.message.PauseMessage;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.image.FileType;
import com.belrazo.binder.settings.SettingsFragment;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.BitmapUtils;
import com.belrazo.jhk.R;

import java.io.File;
import java.io.IOException;

public class LeftSlidingFragment extends BaseSlidingFragment {
    /**
     * Bound to the looper of the thread that constructs the fragment; LogoLoadCallback posts on it
     * so loadLogo runs on that thread.
     */
    Handler handler = new Handler();

    private ImageView logoView;

    private HttpManager logoLoader;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The placeholder stub is replaced by the jhk_settings layout, which holds the logo image
        // and the version text.
        ViewStub stub = (ViewStub) view.findViewById(R.id.partner_placeholder);
        stub.setLayoutResource(R.layout.jhk_settings);
        View child = stub.inflate();
        logoView = (ImageView) child.findViewById(R.id.partner_logo2);

        String version = SettingsFragment.getVersionString();
        TextView tv = (TextView) child.findViewById(R.id.tv_version);
        tv.setText(version);

        // Shows the previously cached logo at once. The system can clear the cache directory, so
        // the file's existence is checked first.
        String logoHash = AppPreferences.getString("org_logo_hash", null);
        if (!TextUtils.isEmpty(logoHash)) {
            Context context = BinderApplicationDelegate.getContext();
            File cacheDir = context.getCacheDir();
            File logoFile = new File(cacheDir, logoHash);
            if (logoFile.exists()) {
                Picasso.with(BinderApplicationDelegate.getContext())
                        .load(FileType.FILE.wrap(logoFile.getAbsolutePath()))
                        .placeholder(android.R.color.transparent)
                        .into(logoView);
            }
        }

        // The logo is fetched again on every view creation; loadLogo discards the result when its
        // hash matches the stored one.
        String urlStr = AppPreferences.getString("org_logo", null);
        if (!TextUtils.isEmpty(urlStr)) {
            logoLoader = new HttpManager();
            logoLoader.get(urlStr, null, new LogoLoadCallback(this), null);
        }
    }

    void loadLogo(byte[] bytes) {
        // Drops the result when the fragment is detached or finishing, or when the body is null or
        // empty.
        if(super.isDetachedOrFinishing() || bytes == null || bytes.length <= 0) {
            return;
        }

        // Both the file name and the stored hash are the MD5 of the downloaded bytes, not of the
        // PNG written below.
        String newHash = BinderUtils.md5Hex(bytes);
        String oldHash = AppPreferences.getString("org_logo_hash",null);
        if(TextUtils.isEmpty(newHash)) {
            return;
        }
        if(TextUtils.equals(newHash,oldHash)) {
            //the same one
            return;
        }
        Context context = BinderApplicationDelegate.getContext();
        File cacheDir = context.getCacheDir();
        File logoFile = new File(cacheDir,newHash);
        String path = logoFile.getAbsolutePath();
        // A file already on disk under this hash is reused as it is; only a missing file is
        // created and written.
        boolean isOK = logoFile.exists();
        if(!isOK) {
            try {
                // Either a false return or an IOException leaves isOK false, so nothing is
                // written.
                isOK = logoFile.createNewFile();
            } catch(IOException e) {
                e.printStackTrace();
            }

            if(isOK) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // A null path from saveBitmap counts as failure. The empty file is then deleted so
                // a later run does not treat it as a valid logo.
                path = BitmapUtils.saveBitmap(bitmap, logoFile, Bitmap.CompressFormat.PNG);
                if (bitmap != null) {
                    // The bitmap is only needed for encoding, since Picasso loads the saved file,
                    // so it is recycled straight away.
                    bitmap.recycle();
                }
                if (path == null) {
                    logoFile.delete();
                    isOK = false;
                }
            }
        }

        if(isOK) {
            // The hash is stored only once its file is in place, so the start-up path in
            // onViewCreated finds a file for it.
            AppPreferences.putString("org_logo_hash", newHash);
            Picasso.with(BinderApplicationDelegate.getContext())
                    .load(FileType.FILE.wrap(path))
                    .placeholder(android.R.color.transparent)
                    .into(logoView);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A response still in flight can reach loadLogo, which checks isDetachedOrFinishing before
        // touching views.
        logoLoader = null;
    }

    @Override
    @Subscribe
    public void processEvent(Token token) {
        super.processEvent(token);
    }

    @Override
    @Subscribe
    public void onMeetListViewEvent(PauseMessage token) {
        super.onMeetListViewEvent(token);
    }

    @Override
    @Subscribe
    public void onUserProfileEvent(ErrorMessage token) {
        super.onUserProfileEvent(token);
    }
}
