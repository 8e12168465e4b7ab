/*
 * Lets the user change their avatar by taking a camera photo, picking an image or clearing it, and
 * shows the current one. Camera and gallery results arrive in onActivityResult, which starts a
 * crop; the cropped bitmap is saved at three sizes and the paths go to the user stats object taken
 * from the session. photoPath links doTakePhoto to the later camera result and is kept in the
 * saved state. The fragment listens to that same stats object, and onReset redraws the avatar from
 * it; onDestroy cleans the object up and nulls it, after which every profile call is skipped.
 */
package com.belrazo.binder.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.UserEventListener;
import com.belrazo.binder.board.UserStatsBase;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.BaseFragment;
import com.belrazo.binder.util.BitmapUtils;
import com.belrazo.binder.util.CameraUtils;
import com.belrazo.binder.util.MediaUtil;
import com.belrazo.binder.util.PageSourceHelper;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.MXAvatarImageView;
import com.belrazo.jhk.R;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages user's avatar
 */
public class ProfileAvatarFragment extends BaseFragment implements View.OnClickListener,
        ActionBarProvider, UserEventListener {

    public final static String TAG = ProfileAvatarFragment.class.getSimpleName();
    private static Logger LOG = LoggerFactory.getLogger(ProfileAvatarFragment.class);

    /**
     * The last avatar URI read from profileSource in onReset; only its path is passed to the view.
     */
    private URI photoUri = null;
    private MXAvatarImageView avatarView = null;
    private Button takePhotoButton = null;
    private Button pickPhotoButton = null;
    private Button deletePhotoButton = null;

    private UserStatsBase profileSource = null;
    /**
     * Absolute path of the file handed to the camera; it is set in doTakePhoto and read when
     * request code 3 returns.
     */
    private String photoPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched once per fragment creation. The listener registration lets the stats object call
        // onReset and the other callbacks below.
        profileSource = BinderApplicationDelegate.getSession().getUserStats();
        profileSource.addListener(this);

        // Restores the camera file path if the fragment was recreated before the camera result
        // arrived, so a code 3 result can still be cropped.
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString("photo_path");
            LOG.info("onCreate(), mPhotoTakenPath = " + photoPath);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null or empty path is not saved, so after a restore photoPath stays null and the code
        // 3 branch skips cropping.
        if (!TextUtils.isEmpty(photoPath)) {
            LOG.info("onSaveInstanceState(), mPhotoTakenPath = " + photoPath);
            outState.putString("photo_path", photoPath);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cleanup runs once and the field is then nulled, so later crop or delete handling skips
        // its profile calls.
        if (profileSource != null) {
            profileSource.cleanup();
            profileSource = null;
        }

        if (avatarView != null) {
            avatarView.setAvatarPictureResource(0);
        }
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean isRoot) {
        return new AvatarActionBarConfig(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_profile_avatar, container, false);

        avatarView = (MXAvatarImageView) contentView.findViewById(R.id.iv_avatar);
        // Called after avatarView is found, so the first drawing uses the current URI and
        // initials; before this point onReset skips the view.
        onReset();

        takePhotoButton = (Button) contentView.findViewById(R.id.btn_take_photo);
        takePhotoButton.setOnClickListener(this);

        pickPhotoButton = (Button) contentView.findViewById(R.id.btn_pick_photo);
        pickPhotoButton.setOnClickListener(this);

        deletePhotoButton = (Button) contentView.findViewById(R.id.btn_delete_photo);
        deletePhotoButton.setOnClickListener(this);

        return contentView;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_take_photo) {
            doTakePhoto();
        } else if (id == R.id.btn_pick_photo) {
            doPickPhoto();
        } else if (id == R.id.btn_delete_photo) {
            doDeletePhoto();
        } else if (id == R.id.btn_left_text) {
            // Pops this fragment from the host activity when the left text view is clicked.
            UiUtils.popFragment(getActivity());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LOG.debug("onActivityResult(), requestCode = " + requestCode + ", resultCode = "
                + resultCode);

        // Cancelled or failed results are ignored, and photoPath keeps its value. Codes 3 and 2
        // match doTakePhoto and doPickPhoto. Each of them starts a crop, and the crop result
        // arrives with Crop.REQUEST_CROP.
        if (resultCode == Activity.RESULT_OK) {
            // Example: taking a photo returns code 3, which crops the file at photoPath; the crop
            // then returns Crop.REQUEST_CROP, which loads the bitmap and saves it. A gallery pick
            // returns code 2 and crops the chosen URI instead.
            if (requestCode == 3) {
                // crop the photo taken by the camera
                if (!TextUtils.isEmpty(photoPath)) {
                    CameraUtils.cropImagePath(ProfileAvatarFragment.this, photoPath);
                }
            } else if (requestCode == 2) {
                // get the selected image uri
                Uri uri = data.getData();
                // crop the selected image
                CameraUtils.cropImage(ProfileAvatarFragment.this, uri);
            } else if (requestCode == Crop.REQUEST_CROP) {
                LOG.debug("crop completed");
                try {
                    // Loads the cropped image from the URI that Crop.getOutput reads from the
                    // result intent; an IOException is logged and nothing is saved.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(),
                            Crop.getOutput(data));
                    handleCroppedBitmap(bitmap);
                } catch (IOException e) {
                    LOG.error("Error when get bitmap from data.", e);
                }
            }

        }
    }

    /**
     * A null bitmap is only logged. Otherwise the same bitmap is saved three times in small,
     * medium and large forms, the three paths go to profileSource.getCountByKeyTriple if the
     * source still exists, and the bitmap is then recycled.
     */
    private void handleCroppedBitmap(Bitmap bitmap) {
        if (null == bitmap) {
            LOG.error("onSelectPhoto(), REQUEST_CODE_CROP_FROM_CAMERA does not work");
        } else {
            String smallPath = BitmapUtils.saveSmallBitmap(bitmap);
            String mediumPath = BitmapUtils.saveMediumBitmap(bitmap);
            String largePath = BitmapUtils.saveLargeBitmap(bitmap);

            if (profileSource != null) {
                profileSource.getCountByKeyTriple(smallPath, mediumPath, largePath);
            }

            // Recycled only after all three saves, because each save reads the same bitmap.
            ViewRecycler.recycleBitmap(bitmap);

        }
    }

    private void doDeletePhoto() {

        LOG.debug("doDeletePhoto()");

        //Reset avatar URL
        if (avatarView != null) {
            // The view is reset to resource 0 with initials from the first and last name; the
            // initials are null once profileSource is gone.
            String initials = (profileSource != null) ? ContactItem.getInitials(
                    profileSource.getFirstName(), profileSource.getLastName()) : null;
            avatarView.setAvatarResource(0, initials);
        }

        if (profileSource != null) {
            // The value returned by getTotalCount is used only in the log line.
            int ret = profileSource.getTotalCount();
            LOG.debug("nRet =" + ret);
        }
    }

    private void doPickPhoto() {
        LOG.debug("doPickPhoto");
        // Request code 2 must match the pick branch in onActivityResult.
        MediaUtil.pickImage(this, 2);
    }

    private void doTakePhoto() {
        LOG.debug("doTakePhoto()");
        // If no file can be created, nothing is launched and photoPath keeps its previous value.
        File file = PageSourceHelper.createCameraImageFile();
        if (file != null) {
            photoPath = file.getAbsolutePath();
            LOG.info("doTakePhoto(), mPhotoTakenPath = " + photoPath);
            // photoPath is set before the launch so that the code 3 result can find the file,
            // whose URI is passed as the target.
            CameraUtils.takePhotoTo(ProfileAvatarFragment.this,
                    3, Uri.fromFile(file));
        } else {
            LOG.error("Failed to call PageSourceHelper.createPhotoFile()");
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.belrazo.binder.board.UserEventListener#onSync()
     */
    @Override
    public void onSync() {

    }

    /*
     * (non-Javadoc)
     * @see com.belrazo.binder.board.UserEventListener#onRefresh()
     */
    @Override
    public void onRefresh() {

    }

    /*
     * (non-Javadoc)
     * @see com.belrazo.binder.board.UserEventListener#onDone()
     */
    @Override
    public void onDone() {

    }

    /*
     * (non-Javadoc)
     * @see com.belrazo.binder.board.UserEventListener#onReset()
     */
    @Override
    public void onReset() {

        // Runs from onCreateView and whenever profileSource reports a reset; it needs both the
        // source and the view, and otherwise does nothing.
        if (profileSource != null) {
            photoUri = profileSource.getAvatarUri();
            if (avatarView != null) {
                // A null URI passes a null path to the view together with the initials.
                String path = (photoUri == null) ? null : photoUri.getPath();
                avatarView.setAvatarPath(path, ContactItem.getInitials(profileSource.getFirstName(),
                        profileSource.getLastName()));
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.belrazo.binder.board.UserEventListener#onClear()
     */
    @Override
    public void onClear() {

    }

    /*
     * (non-Javadoc)
     * @see com.belrazo.binder.board.UserEventListener#onItemMoved(int, java.lang.String)
     */
    @Override
    public void onItemMoved(int fromPosition, String wid) {

    }

    /*
     * (non-Javadoc)
     * @see com.belrazo.binder.board.UserEventListener#onItemAdded(int, java.lang.String)
     */
    @Override
    public void onItemAdded(int position, String wid) {

    }

    /*
     * (non-Javadoc)
     * @see com.belrazo.binder.board.UserEventListener#onItemRemoved(int, java.lang.String)
     */
    @Override
    public void onItemRemoved(int position, String wid) {

    }

    /*
     * (non-Javadoc)
     * @see com.belrazo.binder.board.UserEventListener#onItemChanged(int, java.lang.String)
     */
    @Override
    public void onItemChanged(int position, String wid) {

    }

    /*
     * (non-Javadoc)
     * @see com.belrazo.binder.board.UserEventListener#onItemPinned(int, java.lang.String)
     */
    @Override
    public void onItemPinned(int position, String wid) {

    }

    /*
     * (non-Javadoc)
     * @see
     * com.belrazo.binder.board.UserEventListener#onCountsChanged(java.util.Map)
     */
    @Override
    public void onCountsChanged(Map<String, Long> countMap) {

    }

    /*
     * (non-Javadoc)
     * @see com.belrazo.binder.board.UserEventListener#onCountsLoaded(java.util.Map)
     */
    @Override
    public void onCountsLoaded(Map<String, Long> countMap) {

    }

    @Override
    public void onItemHidden(int position, String wid) {

    }

    @Override
    public void onItemShown(int position, String wid) {

    }

    /*
     * (non-Javadoc)
     * @see
     * com.belrazo.binder.board.UserEventListener#onCountsUpdated(java.util.Map)
     */
    @Override
    public void onCountsUpdated(Map<String, Long> countMap) {

    }
}
