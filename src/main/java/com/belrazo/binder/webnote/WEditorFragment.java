/*
 * Rich-text note editor built on a WebView that edits the HTML held by the shared
 * WebContentManager and injects editor.js after each page load. Toolbar buttons map to mx_editor
 * commands, and the page calls back through the "HtmlEditor" JavaScript bridge to save HTML,
 * toggle the keyboard and report active formatting. Saving copies the page's HTML into the manager
 * and marks it ready when its visible text changed. When exit was requested, it writes the HTML to
 * a cache file and finishes the activity with that file's URI. The static launch methods prime the
 * manager and start the hosting activity with action and title arguments.
 */
package com.belrazo.binder.webnote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Selection;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.BasePage;
import com.belrazo.binder.board.PageNode;
import com.belrazo.binder.board.WebContentManager;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.PendingTaskFragment;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.TextUtil;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import yuku.ambilwarna.AmbilWarnaDialog;

public class WEditorFragment extends PendingTaskFragment implements View.OnClickListener, ActionBarProvider, AmbilWarnaDialog.OnAmbilWarnaListener {

    static final String TAG = WEditorFragment.class.getSimpleName();

    static Logger log = LoggerFactory.getLogger(WEditorFragment.class);

    /**
     * Resolved in onCreateView; its resourceId resets toolbar button backgrounds before active
     * commands are highlighted.
     */
    TypedValue selectableBackground;

    MXWebView webView;

    /**
     * Last picked colours; zero means none picked yet, and showColorPicker then falls back to a
     * default.
     */
    private int foreColor;

    private int backColor;
    /**
     * Id of the last clicked view, read later by showColorPicker, onOk and restoreFocus to tell
     * foreground from background colour.
     */
    private int clickedButtonId;

    /**
     * Set by the action bar's right-text button so the next saveHtml writes the file and finishes;
     * saveWebDoc clears it.
     */
    private boolean exitAfterSave = false;

    /**
     * Volatile because saveAndWait polls it on its own thread while saveHtml clears it from the
     * JavaScript bridge thread.
     */
    private volatile boolean syncWaiting = false;

    /**
     * Every id must exist in fragment_we_editor, since onCreateView casts and uses each lookup
     * without a null check.
     */
    private static final int[] toolbarButtonIds = new int[]{
            R.id.cw_btn_h1,
            R.id.cw_btn_h2,
            R.id.cw_btn_unordered_list,
            R.id.cw_btn_ordered_list,
            R.id.cw_btn_fg_color,
            R.id.cw_btn_bg_color,
            R.id.cw_btn_bold,
            R.id.cw_btn_italic,
            R.id.cw_btn_strike_through,
            R.id.cw_btn_underline,
            R.id.cw_btn_hr,
            R.id.cw_btn_left_align,
            R.id.cw_btn_center_align,
            R.id.cw_btn_right_align,
            R.id.cw_btn_full_align,
            R.id.cw_btn_indent,
            R.id.cw_btn_outdent,
            R.id.cw_btn_link
    };

    /**
     * The multiply colour zeroes the RGB channels and the add colour then fills them, so each icon
     * becomes flat blue (enabled) or grey (disabled) with its alpha kept.
     */
    private LightingColorFilter enabledFilter = new LightingColorFilter(0xFF000000, 0x000D6FC7);
    private LightingColorFilter disabledFilter = new LightingColorFilter(0xFF000000, 0x00888888);

    private Map<Integer, ImageButton> buttons = new HashMap<>();

    private Map<Integer, String> commands = new HashMap<>();

    /**
     * Reverse of commands, used to highlight a button from a state name; list buttons are left out
     * in onCreateView.
     */
    private Map<String, ImageButton> buttonsByCommand = new HashMap<>();

    /**
     * States that updateButtonStates never highlights: the two headers and the four
     * justifications.
     */
    private static List<String> alignCommands = Arrays.asList(
            "h1",
            "h2",
            "justifyLeft",
            "justifyCenter",
            "justifyRight",
            "justifyFull");

    /**
     * Keeps the editor on its loaded page and injects the editing script after every load.
     */
    class EditorWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Block all navigation away from the editor page
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(view.getContext(), "Error: " + description, Toast.LENGTH_SHORT).show();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Reads the whole editor.js asset and runs it as a javascript: URL before calling
            // init; init is queued even if reading failed.
            InputStream is = null;
            BufferedReader r = null;
            StringBuilder total = new StringBuilder();
            try {
                is = view.getContext().getAssets().open("editor.js");
                r = new BufferedReader(new InputStreamReader(is));
                for (String line; (line = r.readLine()) != null; ) {
                    // readLine strips terminators, so each line gets its newline back to keep the
                    // script's line structure.
                    total.append(line).append("\n");
                }

                view.loadUrl("javascript:" + total.toString());

            } catch (IOException e) {
                log.error(TAG, "Error when loading editor.js.", e);
                e.printStackTrace();
            } finally {
                try {
                    if (r != null)
                        r.close();
                    if (is != null)
                        is.close();
                } catch (IOException e) {
                }
            }

            // Queued after the asset script so that mx_editor is defined by the time init runs.
            view.loadUrl("javascript:mx_editor.init();");
            super.onPageFinished(view, url);
        }
    }

    /**
     * Exposed to the page as window.HtmlEditor; bridge calls arrive off the UI thread, so view
     * work is posted with runOnUiThread.
     */
    class CWJavaScriptInterface {

        private Context context;
        /** The fragment whose page this interface serves; the runnables call back into it. */
        final WEditorFragment editorFragment = WEditorFragment.this;

        CWJavaScriptInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void showIME(boolean show) {
            getActivity().runOnUiThread(new ScriptFlagRunnable(this, show));
        }

        @JavascriptInterface
        public void saveHtml(String html) {
            // ready only flips from false to true, and only on a change of visible text: stored
            // "<p>Hi</p>" and incoming "<p><b>Hi</b></p>" both extract to "Hi", so ready stays
            // false.
            if (!WebContentManager.getInstance().ready && html != null) {
                if (!extractText(html).equals(extractText(WebContentManager.getInstance().getContent()))) {
                    WebContentManager.getInstance().ready = true;
                }
            }
            log.debug(TAG, "set html: " + html);
            WebContentManager.getInstance().setContent(html);
            // Cleared only after ready and the content are updated, so a caller released from
            // saveAndWait sees both.
            syncWaiting = false;

            // On a requested exit, a changed note is written and returned; an unchanged one
            // finishes as cancelled.
            if (exitAfterSave) {
                if (WebContentManager.getInstance().ready) {
                    saveWebDoc();
                } else {
                    finishWithResult(null);
                }
            }
        }

        @JavascriptInterface
        public void updateButtonStatus(String alignCommands, int height) {
            // The first argument is the page's comma-separated state string despite its name; both
            // values go to a runnable on the UI thread.
            getActivity().runOnUiThread(new CheckCursorRunnable(this, alignCommands, height));
        }

        /**
         * With no range selected and the caret offset below height, moves the caret to the end:
         * height 3, caret at 1 in a 10-character editable gives selection 10,10.
         */
        final void checkCursor(int height) {
            if (webView != null && webView.inputConnection != null) {
                if (webView.inputConnection.getEditable() != null) {
                    int length = webView.inputConnection.getEditable().length();
                    int cursor = Selection.getSelectionStart(webView.inputConnection.getEditable());
                    if (cursor == Selection.getSelectionEnd(webView.inputConnection.getEditable())) {
                        if (cursor < height) {
                            log.debug(TAG, "Adjust the position from " + cursor + " to " + length);
                            webView.inputConnection.setSelection(length, length);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        log.debug(TAG, "onResume");

        // Registers this view with the manager, then reloads the stored HTML on every resume.
        WebContentManager.getInstance().webView = webView;
        // loadData treats the text as URL-encoded, so '%' must become %25 before '#' becomes %23;
        // the reverse order would turn %23 into %2523.
        webView.loadData(WebContentManager.getInstance().getContent().replace("%", "%25").replace("#", "%23"),
                "text/html; charset=UTF-8", "UTF-8");

        super.onResume();
    }

    @Override
    public void onPause() {
        log.debug(TAG, "onPause");

        // Asynchronous: the page's HTML reaches the manager only when saveHtml is called back.
        requestSave();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AndroidUtils.hideSoftInput(getActivity(), webView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_we_editor, container, /*attachToRoot*/false);
        webView = (MXWebView) layout.findViewById(R.id.cw_wv_editor);
        for (int id : toolbarButtonIds) {
            ImageButton button = (ImageButton) layout.findViewById(id);
            button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            button.setColorFilter(enabledFilter);
            // 40dp converted to pixels for this screen, e.g. 80 px at density 2.0.
            button.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
            button.requestLayout();
            button.setOnClickListener(this);
            buttons.put(id, button);
            // The colour and link entries are mapped here too, but onClick routes those buttons to
            // their dialogs instead of running the mapped command.
            if (id == R.id.cw_btn_h1) {
                commands.put(id, "h1");
            } else if (id == R.id.cw_btn_h2) {
                commands.put(id, "h2");
            } else if (id == R.id.cw_btn_unordered_list) {
                commands.put(id, "insertUnorderedList");
            } else if (id == R.id.cw_btn_ordered_list) {
                commands.put(id, "insertOrderedList");
            } else if (id == R.id.cw_btn_fg_color) {
                commands.put(id, "foreColor");
            } else if (id == R.id.cw_btn_bg_color) {
                commands.put(id, "hiliteColor");
            } else if (id == R.id.cw_btn_bold) {
                commands.put(id, "bold");
            } else if (id == R.id.cw_btn_italic) {
                commands.put(id, "italic");
            } else if (id == R.id.cw_btn_strike_through) {
                commands.put(id, "strikeThrough");
            } else if (id == R.id.cw_btn_underline) {
                commands.put(id, "underline");
            } else if (id == R.id.cw_btn_hr) {
                commands.put(id, "insertHorizontalRule");
            } else if (id == R.id.cw_btn_left_align) {
                commands.put(id, "justifyLeft");
            } else if (id == R.id.cw_btn_center_align) {
                commands.put(id, "justifyCenter");
            } else if (id == R.id.cw_btn_right_align) {
                commands.put(id, "justifyRight");
            } else if (id == R.id.cw_btn_full_align) {
                commands.put(id, "justifyFull");
            } else if (id == R.id.cw_btn_indent) {
                commands.put(id, "indent");
            } else if (id == R.id.cw_btn_outdent) {
                commands.put(id, "outdent");
            } else if (id == R.id.cw_btn_link) {
                commands.put(id, "insertHtml");
            }
        }

        // List buttons get no entry, so they are never highlighted; their states instead disable
        // the header buttons in updateButtonStates.
        for (Integer id : commands.keySet()) {
            if (id == R.id.cw_btn_ordered_list || id == R.id.cw_btn_unordered_list) {
                continue;
            }

            buttonsByCommand.put(commands.get(id), buttons.get(id));
        }

        WebSettings settings = webView.getSettings();
        // JavaScript must be on for editor.js and the bridge calls to run.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLightTouchEnabled(true);
        // The name must match the window.HtmlEditor used by the save scripts and the injected
        // editor script.
        webView.addJavascriptInterface(new CWJavaScriptInterface(getActivity()), "HtmlEditor");
        webView.setWebViewClient(new EditorWebViewClient());

        selectableBackground = new TypedValue();
        getActivity().getTheme().resolveAttribute(
                android.R.attr.selectableItemBackground, selectableBackground, true);

        return layout;
    }

    /**
     * Marks an update as pending and asks the page to call saveHtml with the whole document
     * wrapped in html tags; it returns before saveHtml runs.
     */
    public void requestSave() {
        WebContentManager.getInstance().pendingUpdate = true;
        runJavascriptWithCallback("window.HtmlEditor.saveHtml('<html>' + " +
                                          "document.getElementsByTagName('html')[0].innerHTML + '</html>');",
                                  new SaveHtmlCallback(this));
    }

    public void saveAndWait() {
        // Set before the script is issued so that a fast callback cannot clear it before the wait
        // starts.
        syncWaiting = true;
        runJavascriptWithCallback("window.HtmlEditor.saveHtml('<html>' + " +
                                          "document.getElementsByTagName('html')[0].innerHTML + '</html>');",
                                  null);
        // Block until saveHtml() has been called back from the page
        while (syncWaiting) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                syncWaiting = false;
                log.error(TAG, "updateModelSync", e);
            }
        }
    }

    void runJavascript(String javascriptCode) {
        runJavascriptWithCallback(javascriptCode, null);
    }

    private void runJavascriptWithCallback(final String javascriptCode, final ValueCallback<String> resultCallback) {
        log.debug(TAG, "runJavascriptCode: " + javascriptCode);
        // From KitKat, evaluateJavascript runs the code and delivers the result; older versions go
        // through a javascript: URL and the callback is never called.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(javascriptCode, resultCallback);
        } else {
            webView.loadUrl("javascript:" + javascriptCode);
        }
    }

    private void focusEditor() {
        webView.requestFocusFromTouch();
        // Runs a RefreshTitleRunnable 200 ms after focusing.
        webView.postDelayed(new RefreshTitleRunnable(this), 200);
    }

    void restoreFocus(boolean immediate) {
        if (immediate) {
            focusEditor();
        } else {
            // From KitKat a delayed restore refocuses only after the colour buttons; before KitKat
            // it always refocuses.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                if (clickedButtonId == R.id.cw_btn_fg_color || clickedButtonId == R.id.cw_btn_bg_color) {
                    focusEditor();
                }
            } else {
                focusEditor();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Recorded first because showColorPicker and the later onOk callback decide between
        // foreground and background from it.
        clickedButtonId = v.getId();
        if (clickedButtonId == R.id.cw_btn_fg_color) {
            showColorPicker();
        } else if (clickedButtonId == R.id.cw_btn_bg_color) {
            showColorPicker();
        } else if (clickedButtonId == R.id.cw_btn_link) {
            showLinkDialog();
        } else if (clickedButtonId == R.id.btn_right_text) {
            // The action bar's right-text button: save, then write and finish once saveHtml
            // arrives.
            exitAfterSave = true;
            requestSave();
        } else {
            // Every remaining toolbar button runs its mapped command name directly.
            runJavascript("mx_editor.execCommand('" + commands.get(clickedButtonId) + "');");
        }
    }

    @Override
    public void onCancel(AmbilWarnaDialog dialog) {

    }

    @Override
    public void onOk(AmbilWarnaDialog dialog, int color) {
        dialog.getDialog().dismiss();
        // Drops the alpha byte and prints six hex digits: 0xFF1E90FF gives "#1E90FF".
        String colorCmd = String.format("#%06X", (0xFFFFFF & color));
        if (clickedButtonId == R.id.cw_btn_fg_color) {
            foreColor = color;
            runJavascript("mx_editor.execCommand('foreColor', '" + colorCmd + "');");
        } else if (clickedButtonId == R.id.cw_btn_bg_color) {
            backColor = color;
            runJavascript("mx_editor.execCommand('hiliteColor', '" + colorCmd + "');");
        }
    }

    private void showColorPicker() {
        // Zero stays only when the clicked id is neither colour button.
        int color = 0x00000000;
        if (clickedButtonId == R.id.cw_btn_bg_color) {
            // -1 is 0xFFFFFFFF, opaque white, for the highlight default; the text default is
            // opaque black.
            color = backColor != 0 ? backColor : -1;
        } else if (clickedButtonId == R.id.cw_btn_fg_color) {
            color = foreColor != 0 ? foreColor : 0xFF000000;
        }
        AmbilWarnaDialog colorPickerDialog = new AmbilWarnaDialog(getActivity(), color, this);
        colorPickerDialog.show();
    }

    public void insertLink(String URL, String linkText) {
        // An empty link text falls back to the URL; both parts are escaped because they are placed
        // inside a quoted href and a single-quoted script string.
        runJavascript("mx_editor.execCommand('insertHTML', '<a href=\"" + escapeForScript(URL) + "\">"
                              + escapeForScript(TextUtils.isEmpty(linkText) ? URL : linkText) + "</a>');");
    }

    // HTML-encodes the text and escapes it for a single-quoted script string
    private static String escapeForScript(String text) {
        if (text == null) {
            return null;
        }
        // HTML encoding turns quotes into entities; backslashes are doubled before \n and \r are
        // added so those new escapes are not doubled again.
        return TextUtils.htmlEncode(text).replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    private void showLinkDialog() {
        FragmentTransaction fm = getActivity().getSupportFragmentManager().beginTransaction();
        // The dialog receives this fragment as its target.
        InsertLinkDialogFragment linkDialogFragment = InsertLinkDialogFragment.newInstance(this);
        linkDialogFragment.show(fm, "link_edit_dialog");
    }

    /**
     * Expects a comma-separated list of command names; "bold,insertOrderedList,justifyLeft"
     * highlights bold, greys out both headers, and highlights neither the list nor the justify
     * button.
     */
    private void updateButtonStates(String state) {
        log.debug(TAG, state);

        // Reset all button backgrounds
        String[] states = state.split(",");
        // Every mapped button is reset first, so only states in this call stay highlighted.
        for (ImageButton button : buttonsByCommand.values()) {
            button.setBackgroundResource(selectableBackground.resourceId);
        }

        // Enable Header1/Header2 by default
        buttons.get(R.id.cw_btn_h1).setEnabled(true);
        buttons.get(R.id.cw_btn_h2).setEnabled(true);
        buttons.get(R.id.cw_btn_h1).setColorFilter(enabledFilter);
        buttons.get(R.id.cw_btn_h2).setColorFilter(enabledFilter);

        // Highlight the active commands
        for (String s : states) {

            // Headers can't be applied inside an ordered or unordered list
            if (s.equals(commands.get(R.id.cw_btn_ordered_list)) ||
                    s.equals(commands.get(R.id.cw_btn_unordered_list))) {
                buttons.get(R.id.cw_btn_h1).setEnabled(false);
                buttons.get(R.id.cw_btn_h2).setEnabled(false);
                buttons.get(R.id.cw_btn_h1).setColorFilter(disabledFilter);
                buttons.get(R.id.cw_btn_h2).setColorFilter(disabledFilter);
            }

            // Headers and alignments don't get a highlighted background
            if (alignCommands.contains(s)) {
                continue;
            }

            // Names with no mapped button are ignored.
            ImageButton button = buttonsByCommand.get(s);
            if (button != null) {
                button.setBackgroundResource(R.drawable.we_round_corner_bg);
            }
        }
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean exitMode) {
        // exitMode is not used; the same configurator is returned in both cases.
        return new EditorActionBarConfigurator(this);
    }

    private String removeBodyEditable(String text) {
        // Matches only this exact tag text; a body with other attributes or spacing is left as is.
        return text.replace("<body contenteditable=\"true\">", "<body>");
    }

    private String ensureWebDocMarker(String text) {
        // Adds the marker once at the start; text that contains it anywhere is returned unchanged.
        int index = text.indexOf("<!--WEBDOCFORMOXTRA-->");
        if (index == -1)
            return "<!--WEBDOCFORMOXTRA-->" + text;
        else
            return text;
    }

    private String extractText(String text) {
        // Jsoup's visible text with whitespace collapsed, used both for change detection and for
        // deriving file names.
        Document doc = Jsoup.parse(text);
        return doc.text();
    }

    /**
     * Precedence: a title argument, with ".html" added unless it already ends so in any case
     * ("Plan" gives "Plan.html"); then the first body child with non-blank text, trimmed, cut to
     * 50 characters and made file-safe; else "Note" plus a 14-digit yyyyMMddHHmmss timestamp.
     */
    private String buildFileName(String content) {
        final String title = getTitleArg();
        if (!TextUtils.isEmpty(title))
            return title.toLowerCase().endsWith(".html") ? title : title + ".html";

        Document doc = Jsoup.parse(content);
        Element body = doc.body();
        List<Node> nodes = body.childNodes();
        for (Node node : nodes) {
            String html = node.toString();
            // Whitespace-only children are also skipped below, since their trimmed text is empty.
            if (TextUtils.isEmpty(html))
                continue;
            String text = extractText(html);
            if (text != null && !TextUtils.isEmpty(text.trim())) {
                text = text.trim();
                int max = 50;
                if (text.length() > max)
                    text = text.substring(0, max);
                return TextUtil.toSafeFileName(text) + ".html";
            }
        }

        String datetime = new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
        return "Note" + datetime + ".html";
    }

    private void saveWebDoc() {
        // Cleared first so that a later saveHtml does not write the file again.
        exitAfterSave = false;

        // Written to the app cache directory; a note with the same derived name overwrites the
        // earlier file.
        File file = new File(BinderApplicationDelegate.getContext().getCacheDir(),
                             buildFileName(WebContentManager.getInstance().getContent()));
        FileOutputStream fos = null;
        boolean written = false;
        try {
            fos = new FileOutputStream(file);
            fos.write(
                    ensureWebDocMarker(removeBodyEditable(WebContentManager.getInstance().getContent())).getBytes());
            written = true;
        } catch (IOException e) {
            log.error(TAG, "Error when saveWebDoc", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    log.error(TAG, "Error when saveWebDoc - finally", e);
                }
            }

            // Runs in finally; if writing failed, the result is RESULT_CANCELED.
            if (!written) {
                finishWithResult(null);
                return;
            }
            // The result carries the launch action, when there is one, and the file URI, and is
            // returned as RESULT_OK.
            Intent intent = new Intent();
            final String action = getAction();
            if (!TextUtils.isEmpty(action)) {
                // Only the update action calls updateContent before returning the file.
                if ("com.belrazo.action.UPDATE_WEB_NOTE".equals(action)) {
                    WebContentManager.getInstance().updateContent(file);
                }
                intent.setAction(action);
            }
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            finishWithResult(intent);
        }
    }

    public void finishWithResult(Intent result) {
        // A null result means RESULT_CANCELED; any intent means RESULT_OK.
        UiUtils.setResultAndFinishKeepingAnimation(getActivity(), result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }

    public static void launchCreate(Context context, Fragment fragment, int requestCode, PageNode pageNode) {
        // Starts from an empty note with no title argument, so the file name comes from the typed
        // text or the timestamp.
        WebContentManager.getInstance().reset();
        WebContentManager.getInstance().setListener(pageNode);
        WebContentManager.getInstance().setContent("");
        Bundle args = new Bundle();
        args.putString("action_type", "com.belrazo.action.CREATE_WEB_NOTE");
        UiUtils.startFragmentForResult(context, fragment, requestCode, MXWebNoteActivity.class,
                                       WEditorFragment.class.getName(), args, "WEditorFragment");
    }

    public static void launchUpdate(Context context, Fragment fragment, int requestCode,
                                    String content, String title, BasePage basePage) {
        // The reset happens even when nothing is launched: empty content or a null page returns
        // without starting the editor.
        WebContentManager.getInstance().reset();
        if (TextUtils.isEmpty(content))
            return;
        if (basePage != null) {
            basePage.requestEditor();
            WebContentManager.getInstance().setContentHandler(basePage);
            WebContentManager.getInstance().setContent(content);

            Bundle args = new Bundle();
            args.putString("action_type", "com.belrazo.action.UPDATE_WEB_NOTE");
            args.putString("title", title);
            UiUtils.startFragmentForResult(context, fragment, requestCode, MXWebNoteActivity.class,
                                           WEditorFragment.class.getName(), args, "WEditorFragment");
        }
    }

    private String getAction() {
        // Null when the fragment has no arguments; the same holds for getTitleArg.
        if (super.getArguments() == null) {
            return null;
        }

        return super.getArguments().getString("action_type");
    }

    final String getTitleArg() {
        if (super.getArguments() == null) {
            return null;
        }

        return super.getArguments().getString("title");
    }
}
