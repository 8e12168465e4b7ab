package com.belrazo.standin;

import static com.belrazo.standin.StandIn.until;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.AccountManager;
import com.belrazo.binder.landingpage.SignedOutActivity;
import com.belrazo.binder.profile.ProfileActivity;
import com.belrazo.binder.profile.ProfileAvatarFragment;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.binder.widget.MXAvatarImageView;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The profile picture: picked in the settings' avatar screen, it goes up to the server and shows; Delete photo clears it. */
@RunWith(RobolectricTestRunner.class)
public class ProfileAvatarTest extends Screens {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** The next screen the activity started with this action or of this class (others before it dropped), or null. */
    private static Intent next(Activity a, String what) {
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (what.equals(i.getAction()) || (i.getComponent() != null && i.getComponent().getClassName().equals(what))) return i;
        }
        return null;
    }

    /** The settings screen, from the main screen's side menu. */
    private ProfileActivity settingsFromSideMenu(MainActivity main) throws Exception {
        sideMenu(main, 7);
        return openScreen(ProfileActivity.class, next(main, ProfileActivity.class.getName()));
    }

    @Test
    public void aPickedAvatarShowsInTheAvatarScreenAndTheSettingsHeaderUntilDeleted() throws Exception {
        String email = "ava@example.com";
        StandIn.start().signUp(UserInfo.newBuilder().setEmail(email).setPassword("s3cret").setFirstName("Ada").setLastName("King").build());
        SignedOutActivity out = openScreen(SignedOutActivity.class, null);
        tap(out.findViewById(R.id.btn_login));
        View login = out.getSupportFragmentManager().findFragmentById(R.id.login_fragment).getView();
        ((EditText) login.findViewById(R.id.edt_email)).setText(email);
        ((EditText) login.findViewById(R.id.edt_password)).setText("s3cret");
        tap(login.findViewById(R.id.button_login));
        until("log-in", () -> next(out, MainActivity.class.getName()) != null);
        MainActivity main = openScreen(MainActivity.class, null);

        // the settings header's avatar (the initials) opens the avatar screen; Pick photo
        ProfileActivity settings = settingsFromSideMenu(main);
        MXAvatarImageView header = (MXAvatarImageView) settings.findViewById(R.id.iv_avatar);
        assertEquals(View.GONE, header.getAvatarView().getVisibility());
        tap(header);
        shadowOf(Looper.getMainLooper()).idle();
        MXAvatarImageView avatar = (MXAvatarImageView) settings.getSupportFragmentManager().findFragmentByTag(ProfileAvatarFragment.TAG).getView().findViewById(R.id.iv_avatar);
        tap(settings.findViewById(R.id.btn_pick_photo));

        // the gallery hands back a photo; the system's crop writes its square where the app asked
        File photo = new File(settings.getCacheDir(), "photo.png");
        try (FileOutputStream o = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        shadowOf(settings).receiveResult(next(settings, Intent.ACTION_PICK), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = next(settings, "com.android.camera.action.CROP");
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(photo.toPath(), new File(cropped.getPath()).toPath());
        shadowOf(settings).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(cropped));

        // the server keeps it, and the app's copy of the user names it
        Hub.Account me = StandIn.start().accountByEmail(email);
        until("the picture in the app's copy of the user", () -> me.info.getPicture() != 0
                && BinderApplicationDelegate.getSession().getUserSession().getUserInfo().getUser().getPicture() == me.info.getPicture());

        // the open avatar screen shows the picture; back, the settings header too, downloaded from the server
        until("the avatar screen shows the picture", () -> avatar.getAvatarView().getVisibility() == View.VISIBLE);
        settings.onBackPressed();
        until("the header shows the picture", () -> header.getAvatarView().getVisibility() == View.VISIBLE
                && new File(AccountManager.getInstance().getThumbnailPath()).exists());
        assertArrayEquals(StandIn.start().resource(Long.toString(me.info.getPicture())).bytes,
                Files.readAllBytes(new File(AccountManager.getInstance().getThumbnailPath()).toPath()));

        // Delete photo, in the avatar screen again: the server and the app's copy of the user keep no picture, the
        // initials stay there and in the header, also in the settings opened again
        tap(header);
        shadowOf(Looper.getMainLooper()).idle();
        MXAvatarImageView again = (MXAvatarImageView) settings.getSupportFragmentManager().findFragmentByTag(ProfileAvatarFragment.TAG).getView().findViewById(R.id.iv_avatar);
        tap(settings.findViewById(R.id.btn_delete_photo));
        until("no picture on the server nor in the app's copy of the user", () -> me.info.getPicture() == 0
                && BinderApplicationDelegate.getSession().getUserSession().getUserInfo().getUser().getPicture() == 0);
        assertEquals(View.GONE, again.getAvatarView().getVisibility());
        settings.onBackPressed();
        until("the header shows the initials", () -> header.getAvatarView().getVisibility() == View.GONE);
        settings.finish();
        MXAvatarImageView reopened = (MXAvatarImageView) settingsFromSideMenu(main).findViewById(R.id.iv_avatar);
        until("the reopened header shows the initials", () -> reopened.isShown() && reopened.getAvatarView().getVisibility() == View.GONE);
    }
}
