/*
 * Lets the user draw a signature and restores earlier strokes from the SignatureStore singleton.
 * Touch events pass straight to the signature view, and the colour panel's callbacks change its
 * stroke colour and width. Done saves points, colour and width to the store, writes the drawing as
 * a PNG in the user temp directory and posts a Token(214) carrying the file path. Cancel posts the
 * same token with a null spare. Both paths dismiss the progress HUD and finish the hosting stack
 * activity. Orientation is locked in onCreate and unlocked in onDestroy only when the activity is
 * finishing.
 */
package com.belrazo.binder.pageview;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.board.SignatureStore;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.BaseFragment;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.overlay.EditorState;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.BitmapUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.binder.widget.MXColorPenPanel;
import com.belrazo.binder.widget.MXSignatureView;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

import java.io.File;
import java.io.IOException;

public class SignatureFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener, ActionBarProvider, MXColorPenPanel.OnPanelListener {

    private static final String logTag = SignatureFragment.class.getSimpleName();

    private MXSignatureView signatureView;
    private MXColorPenPanel colorPanel;
    private TextView hintText;
    /**
     * These defaults apply to a fresh signature. They are also the fallback when the store reports
     * a width of 0.
     */
    private int strokeColor = MXColorPenPanel.COLORS[0];
    private int strokeWidth = 12;

    /**
     * The helper's configureActionBar calls back into setupActionBar on this fragment.
     */
    @Override
    public ActionBarConfigurator createActionBarCallback(boolean showAtStart) {
        return new SignatureActionBarHelper(this);
    }

    /**
     * onClick treats btn_left_text as cancel and btn_right_text as save.
     */
    protected void setupActionBar(ActionBarView actionBar) {
        actionBar.setTitle(R.string.Signature);
        actionBar.setLeftText(R.string.Cancel);
        actionBar.setRightBoldText(R.string.Done);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidUtils.lockOrientation(true, this.getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Orientation is unlocked only when the activity is finishing. If the fragment is
        // destroyed for recreation, the lock stays and onCreate applies it again.
        if (this.getActivity().isFinishing()) {
            AndroidUtils.lockOrientation(false, this.getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.contentView = inflater.inflate(R.layout.fragment_signature, container, false);
        this.contentView.findViewById(R.id.btn_reset).setOnClickListener(this);

        // find views
        this.hintText = (TextView) this.contentView.findViewById(R.id.tv_sign_here);
        this.signatureView = (MXSignatureView) this.contentView.findViewById(R.id.mxv_draw);
        this.signatureView.setOnTouchListener(this);

        // color panel
        this.colorPanel = (MXColorPenPanel) this.contentView.findViewById(R.id.mx_colorpanel);
        this.colorPanel.setOnPanelListener(this);
        this.colorPanel.setStrokeWidth(this.strokeWidth);

        // signature view
        this.signatureView.setStrokeWidth(this.strokeWidth);
        this.signatureView.setStrokeColor(this.strokeColor);

        // Stored points are replayed only when some exist, and then the hint is hidden. A stored
        // width of 0 is treated as unset, so both colour and width fall back to this fragment's
        // defaults.
        if (SignatureStore.getInstance().getPoints().size() > 0) {
            this.hintText.setVisibility(View.GONE);
            int color = SignatureStore.getInstance().getColor();
            int width = SignatureStore.getInstance().getWidth();
            if (width == 0) {
                color = this.strokeColor;
                width = this.strokeWidth;
            }
            this.signatureView.setPoints(SignatureStore.getInstance().getPoints(), color, width);
        }

        this.contentView.findViewById(R.id.btn_reset).setOnClickListener(this);
        return this.contentView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns what the signature view reports for down, move and up. Any other action returns
        // false.
        boolean result = false;
        Log.d(logTag, "onTouch event=" + event.getAction());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The hint disappears on the first touch and comes back only through the reset
                // button.
                this.hintText.setVisibility(View.GONE);
                result = this.signatureView.touchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                result = this.signatureView.touchMove(event);
                break;
            case MotionEvent.ACTION_UP:
                result = this.signatureView.touchUp(event);
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            this.cancelSignature();
        } else if (id == R.id.btn_right_text) {
            this.saveSignature();
        } else if (id == R.id.btn_reset) {
            // Reset clears only the strokes in the view. SignatureStore keeps the last saved
            // signature until Done saves again.
            if (this.signatureView != null) {
                this.signatureView.clear();
            }
            this.hintText.setVisibility(View.VISIBLE);
        }
    }

    protected void cancelSignature() {
        // The token carries a null spare, in contrast to the file path that saveSignature posts.
        Token token = new Token(214);
        token.setSpare(null);
        BusHolder.getInstance().post(token);
        ProgressHud.dismissLocked();
        UiUtils.finishStackActivity(this.getActivity());
    }

    protected void saveSignature() {
        // The store is updated before the bitmap is written, so it holds the new points even if no
        // file results. The int cast truncates the width, for example 12.7 becomes 12.
        SignatureStore.getInstance().save(this.signatureView.getAllPoints(), this.signatureView.getStrokeColor(), (int) this.signatureView.getStrokeWidth());

        Bitmap bitmap = this.signatureView.getSignatureBitmap();
        if (bitmap != null) {
            // The file name is the current time in milliseconds plus ".png", appended directly to
            // the temp directory string. That string therefore has to end with a separator.
            String path = BinderApplicationDelegate.getUserTmpDir() + String.valueOf(System.currentTimeMillis()) + ".png";
            File file = new File(path);
            // A failure to create the file is only printed. saveBitmap still runs, and its return
            // value alone decides whether a path is stored.
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            String filePath = BitmapUtils.saveBitmap(bitmap, file, Bitmap.CompressFormat.PNG);
            // The bitmap is recycled right after writing because nothing below uses it.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            // The path is stored and posted only when it is non-null. With a null bitmap or a null
            // save result, no token is sent, yet the screen still closes below.
            if (filePath != null) {
                Log.d(logTag, "onSave filePath=" + filePath);
                SignatureStore.getInstance().setFilePath(filePath);
                Token token = new Token(214);
                token.setSpare(filePath);
                BusHolder.getInstance().post(token);
            }
        }
        ProgressHud.dismissLocked();
        UiUtils.finishStackActivity(this.getActivity());
    }

    /*
     * MXColorPenPanel.OnPanelListener
     * (non-Javadoc)
     * @see
     * com.belrazo.binder.widget.MXColorPenPanel.OnPanelListener#onColorChanged(int)
     */
    @Override
    public void onColorChanged(int color) {
        // signatureView is null until onCreateView runs. The chosen colour is applied to the view
        // only and not kept in strokeColor.
        if (this.signatureView != null) {
            this.signatureView.setStrokeColor(color);
        }
    }

    /*
     * MXColorPenPanel.OnPanelListener
     * (non-Javadoc)
     * @see
     * com.belrazo.binder.widget.MXColorPenPanel.OnPanelListener#onStrokeWidthChanged(int)
     */
    @Override
    public void onStrokeWidthChanged(int width) {
        // The width is also pushed into the shared EditorState singleton, so it outlives this
        // screen, while colour changes are not stored there.
        this.strokeWidth = width;
        EditorState.getInstance().setStrokeWidth(this.strokeWidth);
        if (this.signatureView != null) {
            this.signatureView.setStrokeWidth(width);
        }
    }
}
