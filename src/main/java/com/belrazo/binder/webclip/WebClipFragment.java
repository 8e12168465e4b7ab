/*
 * Runs an in-app browser that clips web content into a binder session. open stores the session and
 * page node in DownloadContext and starts the stack activity, and onCreateView wires the web view,
 * its clients and the toolbar and reopens the last URL. The clip button adds a
 * SelectionOverlayView, and its selections show a popup with snap-area, snap-page and cancel
 * actions. A snap renders the web view into a bitmap, which clipBitmap saves and turns into a
 * timed record, while the bookmark button records the URL. Each recorded item is posted on the
 * bus, after which the activity finishes and DownloadContext is reset.
 */
package com.belrazo.binder.webclip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.DownloadContext;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageNode;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.PendingTaskFragment;
import com.belrazo.binder.preference.AppPreferences;
import com.belrazo.binder.util.BitmapUtils;
import com.belrazo.binder.util.ImageUtil;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

/**
 * Implements the click, keyboard and selection callbacks itself, so the buttons, the popup, the
 * web view and the overlay all report back here.
 */
public class WebClipFragment extends PendingTaskFragment implements View.OnClickListener, ActionBarProvider, MXClipWebView.KeyboardStateListener, SelectionOverlayView.SelectionListener {

    /**
     * Package-private, so PageClient and AddressEditorListener can reach it.
     */
    MXClipWebView webView;
    private Button clipButton;
    private Button bookmarkButton;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    /**
     * Package-private for the same helper classes, which write the current URL into it.
     */
    EditText addressField;
    private FrameLayout overlayContainer;
    /**
     * Non-null only while an overlay is attached; hideSelection clears it.
     */
    private SelectionOverlayView selectionView;
    /**
     * Built anew in each onRectSelected and null before the first selection.
     */
    private PopupWindow popupWindow;
    /**
     * Last rectangle reported by the overlay, which the snap-area action crops.
     */
    private Rect selectionRect;

    /**
     * The session and node travel through the DownloadContext singleton, not the bundle, which is
     * passed empty. onClick and clipBitmap read them back, and DownloadContext is reset after a
     * clip or bookmark.
     */
    public static void open(BinderSession session, PageNode node) {
        DownloadContext.getInstance().setSession(session);
        DownloadContext.getInstance().setSettings(node);

        Bundle bundle = new Bundle();
        Context context = BinderApplicationDelegate.getContext();
        UiUtils.startStackActivity(context, MXWebClipActivity.class, WebClipFragment.class.getName(), bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_webclip, container, false);

        webView = (MXClipWebView) v.findViewById(R.id.webview);
        clipButton = (Button) v.findViewById(R.id.btnClip);
        bookmarkButton = (Button) v.findViewById(R.id.btnBookmark);
        backButton = (ImageButton) v.findViewById(R.id.btnBack);
        forwardButton = (ImageButton) v.findViewById(R.id.btnForward);
        refreshButton = (ImageButton) v.findViewById(R.id.btnRefresh);
        addressField = (EditText) v.findViewById(R.id.txtAddress);
        overlayContainer = (FrameLayout) v.findViewById(R.id.clipFrameLayout);

        clipButton.setOnClickListener(this);
        bookmarkButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        // Keyboard changes reported by the web view hide the clip and bookmark buttons while the
        // keyboard is up.
        webView.setListener(this);

        // set callbacks
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new PageClient(this));
        webView.setWebChromeClient(new ChromeClient(this));

        // On KitKat and later, cached content is used when present and the network otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        // Restore the latest URL
        String lastUrl = AppPreferences.getString("WEBCLIP_LAST_URL", "");
        // An empty saved URL, as on first use, leaves the web view with nothing loaded.
        if (!TextUtils.isEmpty(lastUrl)) {
            addressField.setText(lastUrl);
            webView.loadUrl(lastUrl);
        }

        addressField.setOnEditorActionListener(new AddressEditorListener(this));
        addressField.addTextChangedListener(new AddressTextWatcher(this));

        return v;
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btnBack) {
            if (webView.canGoBack()) {
                webView.goBack();
            }

        } else if (i == R.id.btnForward) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        } else if (i == R.id.btnRefresh) {
            webView.loadUrl(webView.getUrl());

        } else if (i == R.id.btnClip) {
            Log.d("ClipActivity", "clip now");
            startSelection();

        } else if (i == R.id.btnBookmark) {
            Log.d("ClipActivity", "bookmark: " + webView.getUrl());
            // Bookmarking passes the current URL, the stored page node and the Web_Page string to
            // createRecordFor. Without a session nothing is recorded, but the activity still
            // finishes and DownloadContext is reset.
            BinderSession session = DownloadContext.getInstance().getSession();
            if (session != null) {
                PageGroupItem pgi = session.createRecordFor(webView.getUrl(), DownloadContext.getInstance().getSettings(),
                        BinderApplicationDelegate.getString(R.string.Web_Page));
                if (pgi != null) {
                    postClipEvent(pgi);
                }
            }
            UiUtils.finishStackActivity(getHostActivity());
            DownloadContext.getInstance().reset();
        } else if (i == R.id.btnSnapArea) {
            Log.d("ClipActivity", "Snap Area");

            // Renders the web view at its current size into an ARGB_8888 bitmap and crops
            // selectionRect out of it, offset by the web view's left and top. For example,
            // Rect(115,240,305,680) with the web view at left 0 and top 100 crops 190 by 440
            // starting at (115,140).
            Bitmap b = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            webView.draw(c);
            clipBitmap(Bitmap.createBitmap(b,
                    selectionRect.left - webView.getLeft(),
                    selectionRect.top - webView.getTop(),
                    selectionRect.width(),
                    selectionRect.height()
            ));
            // The full render is recycled once clipBitmap has handled the crop.
            b.recycle();
            hideSelection();
            popupWindow.dismiss();

        } else if (i == R.id.btnSnapPage) {
            Log.d("ClipActivity", "Snap Page");

            // Snap page passes the whole visible render uncropped to clipBitmap.
            Bitmap b = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            webView.draw(c);
            clipBitmap(b);
            hideSelection();
            popupWindow.dismiss();

        } else if (i == R.id.btnCancel) {
            hideSelection();
            popupWindow.dismiss();
        } else if (i == R.id.btn_right_text) {
            UiUtils.finishStackActivity(getHostActivity());
        }
    }

    @Override
    public void onKeyboardStateChanged(final boolean state) {
        if (state) {
            clipButton.setVisibility(View.GONE);
            bookmarkButton.setVisibility(View.GONE);
        } else {
            clipButton.setVisibility(View.VISIBLE);
            bookmarkButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRectSelected(Rect emum) {
        Log.d("ClipActivity", "Rect = " + emum);
        selectionRect = emum;
        popupWindow = new PopupWindow(getHostActivity());

        View v = getHostActivity().getLayoutInflater().inflate(R.layout.popup_clip_control, null);
        popupWindow.setContentView(v);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(false);

        // Measuring with UNSPECIFIED specs gives the popup's natural size, which the placement
        // below needs.
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Centres the popup on the selection, just above its top handle. For example, left 115,
        // right 305 and a popup 200 wide give x (420-200)/2 = 110, and top 240 with a 40 px ball
        // gives y 220.
        int popupPositionX = (emum.right + emum.left - v.getMeasuredWidth()) / 2;
        int popupPositionY = emum.top - selectionView.ballHeight / 2;
        int arrowHeight = v.getMeasuredHeight() / 2;
        // y never drops below half the popup's height. For example, with a 120 px popup, a
        // selection at the very top still gets y 60.
        popupPositionY = popupPositionY >= arrowHeight ? popupPositionY : arrowHeight;
        popupWindow.showAtLocation(webView, Gravity.LEFT | Gravity.TOP, popupPositionX, popupPositionY);

        v.findViewById(R.id.btnSnapArea).setOnClickListener(this);
        v.findViewById(R.id.btnSnapPage).setOnClickListener(this);
        v.findViewById(R.id.btnCancel).setOnClickListener(this);

        ((ImageView) v.findViewById(R.id.arrow)).setColorFilter(
                new LightingColorFilter(0xFF000000, getHostActivity().getResources().getColor(android.R.color.background_dark))
        );
    }

    @Override
    public void onSelectionCancelled() {
        // The overlay sends this on each touch down, and the next touch up shows a fresh popup.
        if (popupWindow != null && popupWindow.isShowing())
            popupWindow.dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A popup still showing is dismissed, so it is not left up after the fragment's views are
        // destroyed.
        if (popupWindow != null && popupWindow.isShowing())
            popupWindow.dismiss();
    }

    /**
     * Replaces any current overlay with a new one filling overlayContainer.
     */
    private void startSelection() {
        hideSelection();
        FrameLayout.LayoutParams fllp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        selectionView = new SelectionOverlayView(getHostActivity());
        overlayContainer.addView(selectionView, fllp);
        selectionView.setOnRectSelectedListener(this);

        // The bounds are the web view's position in its parent, and they must be set before
        // createHandles reads them.
        Rect at = new Rect(webView.getLeft(), webView.getTop(), webView.getRight(), webView.getBottom());
        selectionView.setBounds(at);

        // Creating the handles reports the first rectangle at once, which shows the popup.
        selectionView.createHandles();
    }

    private void hideSelection() {
        // With no overlay this returns at once; otherwise it dismisses any showing popup and
        // removes the overlay.
        if (selectionView == null) return;

        if (popupWindow != null && popupWindow.isShowing())
            popupWindow.dismiss();

        overlayContainer.removeView(selectionView);
        selectionView = null;
    }

    /**
     * Saves the bitmap and a thumbnail. If either path comes back empty, an error toast is shown
     * and the screen stays open.
     */
    private void clipBitmap(Bitmap bmp) {
        String localPath = BitmapUtils.saveToFile(bmp, false);
        String thumbPath = BitmapUtils.saveThumbnail(bmp);

        if (TextUtils.isEmpty(localPath) || TextUtils.isEmpty(thumbPath)) {
            Log.e("ClipActivity", "Can't process the bitmap for webclip.");
            Toast.makeText(getHostActivity(), R.string.Error, Toast.LENGTH_LONG).show();
        } else {
            BinderSession session = DownloadContext.getInstance().getSession();
            if (session != null) {
                // The dimensions are read back from the saved file and passed, with both paths and
                // the stored page node, to createTimedRecord.
                Pair<Integer, Integer> pair = ImageUtil.getImageDimensions(localPath);
                PageGroupItem pgi = session.createTimedRecord(localPath, null, pair.first, pair.second,
                        thumbPath, DownloadContext.getInstance().getSettings());
                if (pgi != null) {
                    postClipEvent(pgi);
                }
            }
            // The bitmap is recycled only after both files are written. The activity finishes and
            // DownloadContext is reset even when there is no session.
            bmp.recycle();
            UiUtils.finishStackActivity(getHostActivity());
            DownloadContext.getInstance().reset();
        }
    }

    /**
     * Posts the new record on the shared bus as the spare of a Token built with 224, so
     * subscribers to that token receive it.
     */
    private void postClipEvent(PageGroupItem pgi) {
        Token token = new Token(224);
        token.setSpare(pgi);
        BusHolder.getInstance().post(token);
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean isRoot) {
        return new WebClipActionBar(this);
    }

}
