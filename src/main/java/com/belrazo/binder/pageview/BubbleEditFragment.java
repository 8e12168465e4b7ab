/*
 * Editor screen for a speech bubble: the user types text and may record a voice clip on the chosen
 * bubble style, then confirms or cancels. The arguments give the style index, an existing clip
 * path and text, and onCreate copies them into bubbleConfig as the starting state. Done builds a
 * new Annotation from the current text and clip, attaches bubbleConfig with setOriginal and posts
 * it on the bus as a Token with code 221. Cancel posts code 223 instead. Both stop playback and
 * recording first, then close the stack activity.
 */
package com.belrazo.binder.pageview;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.c.Annotation;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.MXAudioRecorderPanel;
import com.belrazo.binder.widget.MXResizeLinearLayout;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

public class BubbleEditFragment extends AudioRecordFragment implements View.OnClickListener {
    private static final String logTag = BubbleEditFragment.class.getSimpleName();
    /**
     * Row 0 holds the styles without voice and row 1 the styles with voice. Columns are the style
     * index 0 to 5, and any other index throws ArrayIndexOutOfBoundsException.
     * BubbleSelectFragment also reads row 0.
     */
    public static final int[][] bubbleDrawables = new int[][]{
        {
                R.drawable.speech_bubble_1_noaudio,
                R.drawable.speech_bubble_2_noaudio,
                R.drawable.speech_bubble_3_noaudio,
                R.drawable.speech_bubble_4_noaudio,
                R.drawable.speech_bubble_5_noaudio,
                R.drawable.speech_bubble_6_noaudio
        },
        {
                R.drawable.speech_bubble_1,
                R.drawable.speech_bubble_2,
                R.drawable.speech_bubble_3,
                R.drawable.speech_bubble_4,
                R.drawable.speech_bubble_5,
                R.drawable.speech_bubble_6
        }
    };
    private MXResizeLinearLayout resizeLayout;
    private FrameLayout voiceTextPanel;
    EditText textInput;
    private ImageButton leftButton;
    private ImageButton rightButton;
    /**
     * Stays 0 when no arguments are given.
     */
    private int initItemIndex = 0;
    private String initText = "";

    /**
     * Starting state from the arguments, kept unchanged and handed to the result as its original.
     */
    Annotation bubbleConfig = new Annotation(true);

    @Override
    protected int getTitleResId() {
        return R.string.Speech_Bubble;
    }

    @Override
    protected void hideInputPanel() {
        // Guarded because the handler may run these before onCreateView has found the panel.
        if (null != voiceTextPanel) {
            voiceTextPanel.setVisibility(View.GONE);
        }
    }

    @Override
    protected void showInputPanel() {
        if (null != voiceTextPanel) {
            voiceTextPanel.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation stays locked from here until onDestroy unlocks it.
        AndroidUtils.lockOrientation(true, getActivity());
        if (null != getArguments()) {
            // getInt gives 0 when the key is absent.
            initItemIndex = getArguments().getInt("@bubble_init_item_index@");
            recordPath = getArguments().getString("@bubble_voice_path@");
            initText = getArguments().getString("@bubble_text_string@");
            // hasVoice follows only whether a path was passed, not whether the file exists.
            bubbleConfig.hasVoice = recordPath != null;
            bubbleConfig.index = initItemIndex;

            if (null != initText) {
                bubbleConfig.text = new String(initText);
            }
            if (null != recordPath) {
                bubbleConfig.voicePath = new String(recordPath);
            }
        }
    }

    @Override
    public void onDestroy() {
        AndroidUtils.lockOrientation(false, getActivity());
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_bubble_edit, container, false);
        resizeLayout = (MXResizeLinearLayout) contentView.findViewById(R.id.rll_root);
        if (null != resizeLayout) {
            // Resizes go to AudioRecordFragment.onResize, which hides or shows voiceTextPanel.
            resizeLayout.setOnResizeListener(this);
        }

        voiceTextPanel = (FrameLayout) contentView.findViewById(R.id.fl_voice_text);
        textInput = (EditText) contentView.findViewById(R.id.edt_bubble_text);
        recordPanel = (MXAudioRecorderPanel) contentView.findViewById(R.id.audio_rec_panel);
        if (null != recordPanel) {
            // Panel events go to the record, play and delete handlers inherited from
            // AudioRecordFragment.
            recordPanel.setOnEventListener(this);
            recordPanel.setVisibility(View.VISIBLE);
        }
        textInput.setText(initText);
        if (recordPath != null) {
            // Runs after recordPanel is assigned above, which loadRecordDuration needs.
            loadRecordDuration();
        }
        //hide the text style menu
        contentView.findViewById(R.id.ll_text_font_menu).setVisibility(View.GONE);
        return contentView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        leftButton = (ImageButton) view.findViewById(R.id.btn_left);
        if (null != leftButton) {
            leftButton.setOnClickListener(this);
            leftButton.setSelected(true);
        }

        rightButton = (ImageButton) view.findViewById(R.id.btn_right);
        if (null != rightButton) {
            rightButton.setOnClickListener(this);
        }

        if (recordPath != null) {
            loadRecordDuration();
        }
        if (initText != null) {
            textInput.setText(initText);
        }

        // The field always shows the no-voice style of the chosen index, even when a clip exists.
        textInput.setBackgroundResource(bubbleDrawables[0][initItemIndex]);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (textInput != null) {
            textInput.requestFocus();
            // Focus is taken now, and FocusTextRunnable opens the keyboard 500 ms later.
            new Handler().postDelayed(new FocusTextRunnable(this), 500);
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            sendCancel();
        } else if (id == R.id.btn_right_text) {
            sendBubbleResult();
        }
    }

    private void sendCancel() {
        stopPlayback();
        Token token = new Token(223);
        BusHolder.getInstance().post(token);
        dismissEditor();
    }

    private void sendBubbleResult() {
        stopPlayback();
        Annotation annotation = new Annotation(true);
        annotation.voicePath = recordPath;
        // The row follows whether a clip remains at confirm time: style 2 with a clip uses
        // bubbleDrawables[1][2], and after a delete it uses bubbleDrawables[0][2].
        annotation.hasVoice = null != recordPath;
        annotation.text = textInput.getText().toString();
        annotation.resId = bubbleDrawables[annotation.hasVoice ? 1 : 0][initItemIndex];
        annotation.index = initItemIndex;
        // Attaches the starting state captured in onCreate alongside the edited values.
        annotation.setOriginal(bubbleConfig);
        Token token = new Token(221);
        token.data = annotation;
        BusHolder.getInstance().post(token);
        dismissEditor();
    }

    protected void dismissEditor() {
        // Dismisses any progress overlay before finishing the activity that hosts the editor.
        ProgressHud.dismissLocked();
        UiUtils.finishStackActivity(getActivity());
    }
}
