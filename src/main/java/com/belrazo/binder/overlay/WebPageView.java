/*
 * Page layer that shows web content in a TouchWebView held inside an ImageLayerView. loadContent
 * chooses the source by page type: a URL page loads its address directly, while a web page loads
 * either its vector URI with the user's session cookies or an HTML file read from disk. Zoom is
 * turned off, a web-link icon is set as the overlay, and stopWebView detaches the web view when
 * the page stops.
 */
package com.belrazo.binder.overlay;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.livemeet.MXMeetIndicatorFloatView;
import com.belrazo.binder.widget.TouchWebView;
import com.belrazo.jhk.R;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebPageView extends PageLayerView {
    private final static String TAG = WebPageView.class.getSimpleName();
    private static Logger LOGGER = LoggerFactory.getLogger(WebPageView.class);

    public WebPageView(Context context, boolean keepScale) {
        super(context, keepScale);

        // Set after the base constructor so it overrides whatever the base set there.
        zoomEnabled = false;
    }

    /**
     * Detaches the web view when both the holder and its web view exist; otherwise does nothing.
     */
    @Override
    public void stopWebView() {
        if (webViewHolder != null) {
            TouchWebView webView = (TouchWebView) webViewHolder.getWebView();
            if (webView != null) {
                webView.detach();
            }
        }
    }

    /**
     * The meet indicator created here is the meetManager that DelayedCallback refreshes.
     */
    @Override
    protected void createViews(Context context) {
        webViewHolder = new WebViewHolder(context);
        meetManager = new MXMeetIndicatorFloatView(context);
    }

    @Override
    protected void initChildViews(Context context) {
        // The base call runs first so the overlay frame is set up before its image is set.
        super.initChildViews(context);
        overlayFrame.setOverlayImage(R.drawable.pages_thumb_icon_weblink);
    }

    @Override
    protected void layoutChildren(int left, int top, int right, int bottom) {
        super.layoutChildren(left, top, right, bottom);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The gesture detector sees every intercepted event, but its result is only logged;
        // whether to intercept is left to the base class.
        boolean consumed = gestureDetector.onTouchEvent(ev);
        if (consumed) {
            LOGGER.debug(TAG, "onInterceptTouchEvent gesture is detected");
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void loadContent(boolean forced) {
        super.loadContent(forced);
        BinderTypes.PageType type = pageItem.getPageType();
        if (type == BinderTypes.PageType.PAGE_TYPE_URL) {
            loadPath(pageItem.getUrl(), true);
        } else if (type == BinderTypes.PageType.PAGE_TYPE_WEB) {
            String path = pageItem.getFileName();
            if (path != null && (path.endsWith(".eml") || path.endsWith(".html") )){
                loadUri(pageItem.getVectorUri());
            } else {
                loadHtmlOrText(pageItem.loadVector());
            }
        }
    }

    /**
     * Session cookies are cleared, then each ';'-separated part of the session cookie header is
     * set for the URI's host, e.g. "a=1; b=2" sets "a=1" and " b=2", and synced before loading so
     * the request carries them. A null URI loads nothing.
     */
    private void loadUri(URI uri) {
        if (uri != null) {
            CookieSyncManager.createInstance(getContext());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.removeSessionCookie();

            String session = BinderApplicationDelegate.getSession().getUserSession().buildCookieHeader();
            String[] cookiesKV = session.split(";");
            for (int i = 0; i < cookiesKV.length; i++) {
                cookieManager.setCookie(uri.getHost(), cookiesKV[i]);
            }
            CookieSyncManager.getInstance().sync();

            webViewHolder.getWebView().getSettings().setLoadsImagesAutomatically(true);
            webViewHolder.getWebView().loadUrl(uri.toString());
        }
    }

    private void loadHtmlOrText(String path) {
        if (!TextUtils.isEmpty(path)) {
            loadWebDocument(path);
        }
    }

    /**
     * An IOException is logged and leaves the web view unchanged.
     */
    private void loadWebDocument(String path) {
        if (path != null) {
            try {
                String strHtml = org.apache.commons.io.IOUtils.toString(new File(path).toURI());
                webViewHolder.getWebView().getSettings().setLoadsImagesAutomatically(true);
                // Not base64, so the data is read as a URL: '%' and '#' are escaped or the text is
                // garbled or cut at the first '#'.
                webViewHolder.getWebView().loadData(strHtml.replace("%", "%25").replace("#", "%23"),
                        "text/html; charset=UTF-8", null);
            } catch (IOException e) {
                LOGGER.error(TAG, "Error when loadWebDoc.", e);
            }
        }
    }

    private void loadPath(final String url, boolean format) {
        if (format && !TextUtils.isEmpty(url)) {
            String tempURL = url.trim();
            if (!(tempURL.toLowerCase().startsWith("http://") || tempURL.toLowerCase()
                    .startsWith("https://"))) {
                tempURL = "http://" + tempURL;
            }

            webViewHolder.getWebView().loadUrl(tempURL);
        } else {
            try {
                String origHtml = org.apache.commons.io.FileUtils.readFileToString(new File(url), "utf-8");
                if (origHtml.length() > 0) {
                    String trimmedHtml;
                    if (origHtml.startsWith("<")) {
                        trimmedHtml = origHtml.replaceAll("\\\"", "\"").replaceAll("\\n", "");
                    } else {
                        // Remove leading and trailing quotes
                        trimmedHtml = origHtml.substring(1, origHtml.length() - 1);
                        trimmedHtml = trimmedHtml.replaceAll("\\\"", "\"")
                                .replaceAll("\\n", "");
                    }
                    LOGGER.debug(TAG, "raw html: " + trimmedHtml);
                    webViewHolder.getWebView().loadDataWithBaseURL(null, trimmedHtml, "text/html",
                            "utf-8", null);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clearing content just resets the views through the base class.
     */
    @Override
    protected void clearContent() {
        super.resetViews();
    }

    /**
     * Layer whose only child is a TouchWebView filling it, set up with the outer page's keepScale;
     * getWebView hands it out to the page.
     */
    private class WebViewHolder extends ImageLayerView {

        @Override
        public WebView getWebView() {
            return getContentWebView();
        }

        public WebViewHolder(Context context) {
            super(context);
        }

        @Override
        protected void initViews(Context context) {
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            webView = new TouchWebView(context);
            webView.initWebView(WebPageView.this.keepScale);

            webView.setLayoutParams(fl);

            addView(webView);
        }

        public TouchWebView getContentWebView() {
            return webView;
        }
    }

}
