/*
 * Abstract fragment that previews a just-recorded video clip before it is kept or thrown away. It
 * reads duration, name and path from its arguments into a VideoItem, shows a loading HUD and
 * starts an ImageLoadTask with that item. updateInfo shows the thumbnail and a "duration, size"
 * line. Back and Cancel both delete the clip file from disk. Subclasses supply the second and
 * third buttons and the Save action.
 */
package com.belrazo.binder.pageview;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.activity.DialogStackActivity.BackPressHandler;
import com.belrazo.binder.image.FileType;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.BaseFragment;
import com.belrazo.binder.media.MediaPickTask.VideoItem;
import com.belrazo.binder.util.DurationFormatter;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

import java.io.File;
import java.io.IOException;

public abstract class ClipPreviewFragment extends BaseFragment implements View.OnClickListener,
        BackPressHandler, ActionBarProvider {

    /**
     * Text line with the formatted duration and size of the clip, filled by updateInfo.
     */
    protected TextView infoText;
    private ImageView thumbnailView;

    protected TextView secondButton, thirdButton;
    /**
     * Created in loadClipInfo; thumbnailPath is read by updateInfo and the other fields come from
     * the arguments.
     */
    protected VideoItem clipInfo;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This runs after onViewCreated, so the views exist before the load task starts.
        super.onActivityCreated(savedInstanceState);

        loadClipInfo();
        loadThumbnail();
    }

    @Override
    public boolean isBackHandled() {
        // Removes the clip file before leaving, then returns false to report the press as not
        // consumed.
        deleteTempFile();
        return false;
    }

    private void loadClipInfo() {
        clipInfo = new VideoItem();

        Bundle args = super.getArguments();
        if (args != null) {
            // Missing arguments default to 0 ms and empty strings. An empty path later skips
            // playback, size lookup and deletion.
            clipInfo.duration = args.getLong("duration", 0L);
            clipInfo.name = args.getString("recordName", "");
            clipInfo.path = args.getString("path", "");
        }
    }

    private void loadThumbnail() {
        // The HUD shown here is dismissed in dismissPreview.
        ProgressHud.showLoading(getActivity());
        Message msg = Message.obtain(null, 1);
        msg.arg1 = 3;
        msg.obj = clipInfo;
        ImageLoadTask task = new ImageLoadTask(this, BinderApplicationDelegate.getContext());
        task.execute(msg);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_clip_preview, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        thumbnailView = (ImageView) view.findViewById(R.id.iv_thumbnail);

        infoText = (TextView) view.findViewById(R.id.tv_info);

        view.findViewById(R.id.image_play).setOnClickListener(this);

        secondButton = (TextView) view.findViewById(R.id.clip_preview_button2);
        secondButton.setOnClickListener(this);

        thirdButton = (TextView) view.findViewById(R.id.clip_preview_button3);
        thirdButton.setOnClickListener(this);
    }

    final void updateInfo() {
        if (clipInfo == null || super.isRemoving()) {
            return;
        }

        // Drawable.createFromPath returns null for a null path, which clears the background
        // instead of failing.
        thumbnailView.setBackgroundDrawable(Drawable.createFromPath(clipInfo.thumbnailPath));

        String fileSize = null;
        if (!TextUtils.isEmpty(clipInfo.path)) {
            // The size is shown in commons-io display units. For example, 1,500,000 bytes reads as
            // "1 MB" because the division rounds down.
            long size = org.apache.commons.io.FileUtils.sizeOf(new File(clipInfo.path));
            fileSize = org.apache.commons.io.FileUtils.byteCountToDisplaySize(size);
        }

        // An empty path shows "0" for the size.
        if (TextUtils.isEmpty(fileSize)) {
            fileSize = "0";
        }

        infoText.setText(String.format("%s, %s",
                DurationFormatter.formatDuration(BinderApplicationDelegate.getContext(),
                        clipInfo.duration),
                fileSize));
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean displayHomeAsUpEnabled) {
        return new ActionBarListener(this);
    }

    protected void setupActionBar(ActionBarView actionBar) {
        actionBar.hideLeft();
        actionBar.setTitle(R.string.Preview);
        actionBar.setLeftText(R.string.Cancel);
        // Only labels the right button; the Save action belongs to subclasses.
        actionBar.setRightRegularText(R.string.Save);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.image_play) {
            if (!TextUtils.isEmpty(clipInfo.path)) {
                UiUtils.playVideo(BinderApplicationDelegate.getContext(),
                        FileType.FILE.toUrl(clipInfo.path));
            }
        } else if (id == R.id.btn_left_text) {
            deleteTempFile();
            dismissPreview();
        }
    }

    /**
     * Dismisses the HUD from loadThumbnail before finishing the hosting stack activity.
     */
    protected void dismissPreview() {
        ProgressHud.dismissLocked();
        UiUtils.finishStackActivity(getActivity());
    }

    private void deleteTempFile() {
        if (clipInfo == null || TextUtils.isEmpty(clipInfo.path)) {
            return;
        }
        // Delete the temp movie file.
        try {
            // forceDelete throws IOException, including when the file no longer exists; that is
            // only printed, so closing goes on.
            org.apache.commons.io.FileUtils.forceDelete(new File(clipInfo.path));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
