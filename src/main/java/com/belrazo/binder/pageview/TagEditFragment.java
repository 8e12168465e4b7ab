/*
 * Edits a text or voice tag chosen from five bubble types shown as pages of a ViewPager. The
 * fragment arguments set the mode, the starting page, whether the icons are flipped, and either
 * the initial text or the recording path. The left and right buttons set the flip state of every
 * TagItemState and refresh the adapter. Its getItemPosition then rebuilds only the pages whose
 * side no longer matches. Done builds an Annotation from the current page's type index, the mode,
 * the flip state and the text or recording, and posts it in a Token(221). Cancel posts Token(223),
 * and both paths close the hosting stack activity.
 */
package com.belrazo.binder.pageview;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.c.Annotation;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.MXAudioRecorderPanel;
import com.belrazo.binder.widget.MXResizeLinearLayout;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagEditFragment extends AudioRecordFragment implements View.OnClickListener {

    /**
     * Rows are indexed by side: row 0 holds plain icons and row 1 the "_right" icons used when
     * flipped. Columns are indexed by bubble type 0 to 4, and both tables need five columns
     * because the type index addresses them directly.
     */
    public static final int[][] voiceTagIcons = {
            {R.drawable.voice_tag_voice, R.drawable.good_tag_voice, R.drawable.warning_tag_voice, R.drawable.question_tag_voice,
                    R.drawable.like_tag_voice},
            {R.drawable.voice_tag_voice_right, R.drawable.good_tag_voice_right, R.drawable.warning_tag_voice_right,
                    R.drawable.question_tag_voice_right, R.drawable.like_tag_voice_right} };
    /**
     * Has the same layout as voiceTagIcons but holds text bubbles. confirmTagEdit and
     * BubbleFragment choose between the two tables by mode.
     */
    public static final int[][] textTagIcons = {
            {R.drawable.text_tag_text, R.drawable.good_tag_text, R.drawable.warning_tag_text, R.drawable.question_tag_text,
                    R.drawable.like_tag_text},
            {R.drawable.text_tag_text_right, R.drawable.good_tag_text_right, R.drawable.warning_tag_text_right,
                    R.drawable.question_tag_text_right, R.drawable.like_tag_text_right} };
    private static final String logTag = TagEditFragment.class.getSimpleName();
    private static Logger logger = LoggerFactory.getLogger(TagEditFragment.class);
    private ImageButton leftButton;
    private ImageButton rightButton;
    private ViewPager viewPager;
    private TagPagerAdapter pagerAdapter;
    /**
     * Package-visible so that ShowKeyboardTask can pass it to the keyboard helper.
     */
    EditText tagTextInput;
    /**
     * Filled only in text mode. In voice mode the same argument fills recordPath instead.
     */
    private String initialText;
    private boolean isVoiceMode = false;
    /**
     * The page to open on. It has to be in 0 to 4, since the pager always has five items.
     */
    private int initialItemIndex = 0;
    private FrameLayout bubbleTypesFrame;
    private MXResizeLinearLayout rootLayout;
    /**
     * Read from the arguments, changed by the two side buttons, and copied into the annotation on
     * Done.
     */
    private boolean isImageFlipped = false;

    @Override
    protected int getTitleResId() {
        // The title follows the mode read from the arguments in onCreate.
        int resID = -1;
        if (!isVoiceMode) {
            resID = R.string.Text_Tag;
        } else {
            resID = R.string.Voice_Tag;
        }
        return resID;
    }

    @Override
    protected void hideInputPanel() {
        // bubbleTypesFrame is assigned in onCreateView, so these calls do nothing until the view
        // exists.
        if (bubbleTypesFrame != null) {
            this.bubbleTypesFrame.setVisibility(View.GONE);
        }
    }

    @Override
    protected void showInputPanel() {
        if (bubbleTypesFrame != null) {
            this.bubbleTypesFrame.setVisibility(View.VISIBLE);
        }
    }

    //
    // Overrides
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // lock orientation
        AndroidUtils.lockOrientation(true, this.getActivity());

        // Both modes share the "@bubble_res_string@" key: it holds the recording path in voice
        // mode and the initial text otherwise. Without arguments the fragment keeps text mode,
        // page 0 and unflipped icons.
        if (this.getArguments() != null) {
            this.isVoiceMode = this.getArguments().getBoolean("@bubble_edit_fragment_type@");
            this.initialItemIndex = this.getArguments().getInt("@bubble_init_item_index@");
            this.isImageFlipped = this.getArguments().getBoolean("@bubble_imge_flip@");
            if (this.isVoiceMode) {
                this.recordPath = this.getArguments().getString("@bubble_res_string@");
            } else {
                this.initialText = this.getArguments().getString("@bubble_res_string@");
            }
        }
    }

    @Override
    public void onDestroy() {
        // unlock orientation
        AndroidUtils.lockOrientation(false, this.getActivity());

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.contentView = inflater.inflate(R.layout.fragment_tag_edit, container, false);

        // for IME resize
        this.rootLayout = (MXResizeLinearLayout) this.contentView.findViewById(R.id.rll_root);
        if (this.rootLayout != null) {
            // This fragment becomes the root layout's resize listener, so it hears when the layout
            // changes size.
            this.rootLayout.setOnResizeListener(this);
        }

        // bubble type panel
        this.bubbleTypesFrame = (FrameLayout) this.contentView.findViewById(R.id.fl_bubble_types);

        // find views
        this.recordPanel = (MXAudioRecorderPanel) this.contentView.findViewById(R.id.audio_rec_panel);
        if (this.recordPanel != null) {
            this.recordPanel.setOnEventListener(this);
            // The recorder panel shows only in voice mode, and the text input is hidden there, so
            // each mode offers one input.
            this.recordPanel.setVisibility(this.isVoiceMode ? View.VISIBLE : View.GONE);
        }

        this.viewPager = (ViewPager) this.contentView.findViewById(R.id.pager);
        this.tagTextInput = (EditText) this.contentView.findViewById(R.id.edt_tag_text);
        if (this.tagTextInput != null) {
            if (this.isVoiceMode) {
                this.tagTextInput.setVisibility(View.GONE);
            }
        }

        // hide the font menu
        this.contentView.findViewById(R.id.ll_text_font_menu).setVisibility(View.GONE);
        return this.contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // prepare type buttons
        this.leftButton = (ImageButton) view.findViewById(R.id.btn_left);
        if (this.leftButton != null) {
            this.leftButton.setOnClickListener(this);
            this.leftButton.setSelected(true);
        }

        this.rightButton = (ImageButton) view.findViewById(R.id.btn_right);
        if (this.rightButton != null) {
            this.rightButton.setOnClickListener(this);
        }

        // There is one page per bubble type, all starting unflipped. Each item's index equals its
        // position, which getItemPosition relies on when it looks a state up by type index.
        List<TagItemState> items = new ArrayList<TagItemState>();
        items.add(new TagItemState(0, false));
        items.add(new TagItemState(1, false));
        items.add(new TagItemState(2, false));
        items.add(new TagItemState(3, false));
        items.add(new TagItemState(4, false));

        this.pagerAdapter = new TagPagerAdapter(this.getChildFragmentManager());
        this.pagerAdapter.setItems(items);
        this.viewPager.setAdapter(this.pagerAdapter);
        // The start page is set after the adapter is attached, so the index applies to these five
        // pages.
        this.viewPager.setCurrentItem(this.initialItemIndex);

        if (this.isVoiceMode) {
            // Voice mode loads the duration of the recording passed in. Text mode prefills the
            // input when text was given.
            this.loadRecordDuration();
        } else {
            if (this.initialText != null) {
                this.tagTextInput.setText(this.initialText);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.tagTextInput != null) {
            this.tagTextInput.requestFocus();
            // Focus is requested at once, but the keyboard is shown 500 ms later through
            // ShowKeyboardTask, posted on a Handler of the current thread.
            new Handler().postDelayed(new ShowKeyboardTask(this), 500);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // btn_left_text cancels and btn_right_text confirms. btn_left and btn_right only change
        // the icon side.
        if (id == R.id.btn_left_text) {
            this.cancelTagEdit();
        } else if (id == R.id.btn_right_text) {
            this.confirmTagEdit();
        } else if (id == R.id.btn_left) {
            this.selectTextMode();
        } else if (id == R.id.btn_right) {
            this.selectVoiceMode();
        }
    }

    //
    // private methods
    //

    private void cancelTagEdit() {
        this.hideInputPanels();
        this.stopPlayback();
        Token token = new Token(223);
        BusHolder.getInstance().post(token);
    }

    private void confirmTagEdit() {
        // In voice mode with no recording yet, Done only logs a warning and the screen stays open.
        if (this.isVoiceMode && this.recordPath == null) {
            logger.warn("{}: onDone, don't have voice", logTag);
            return;
        }
        this.hideInputPanels();
        this.stopPlayback();
        Annotation annotation = new Annotation(false);
        // The type comes from the pager's primary fragment, which setPrimaryItem records. This
        // relies on the pager having chosen a primary item.
        BubbleFragment fragment = (BubbleFragment) this.pagerAdapter.getCurrentFragment();
        int index = fragment.getTypeIndex();
        Token token = new Token(221);
        token.setSpare(this.isVoiceMode);
        annotation.flipped = this.isImageFlipped;
        annotation.hasVoice = this.isVoiceMode;
        annotation.type = index;
        // Example: text mode, flipped, with page 2 current, gives type 2 and resId
        // textTagIcons[1][2], which is warning_tag_text_right. The token's data carries the same
        // index.
        token.data = index;
        if (!this.isVoiceMode) {
            annotation.text = this.tagTextInput.getText().toString();
            if (this.isImageFlipped) {
                annotation.resId = textTagIcons[1][index];
            } else {
                annotation.resId = textTagIcons[0][index];
            }
        } else {
            if (this.isImageFlipped) {
                annotation.resId = voiceTagIcons[1][index];
            } else {
                annotation.resId = voiceTagIcons[0][index];
            }
            annotation.voicePath = this.recordPath;
        }
        token.setSpare(annotation);
        BusHolder.getInstance().post(token);
    }

    /**
     * Exit path shared by cancel and confirm: dismiss the HUD, hide the keyboard from the text
     * input, then finish the stack activity. Both callers run it before posting their token.
     */
    protected void hideInputPanels() {
        ProgressHud.dismissLocked();
        UiUtils.hideSoftKeyboard(this.getActivity(), this.tagTextInput);
        UiUtils.finishStackActivity(this.getActivity());
    }

    /**
     * Selects the right button and flips every bubble to the row 1 icons. The mode read in
     * onCreate is not changed.
     */
    private void selectVoiceMode() {
        this.leftButton.setSelected(false);
        this.rightButton.setSelected(true);
        this.setImageFlipped(true);
    }

    /**
     * Selects the left button and returns every bubble to the row 0 icons. The mode stays as it
     * is.
     */
    private void selectTextMode() {
        this.leftButton.setSelected(true);
        this.rightButton.setSelected(false);
        this.setImageFlipped(false);
    }

    /**
     * Does nothing when the adapter has no items. Otherwise it sets every state's flag and calls
     * notifyDataSetChanged, which makes the pager ask getItemPosition about each live page.
     */
    private void setImageFlipped(boolean flip) {
        if (this.pagerAdapter.getItems() != null) {
            this.isImageFlipped = flip;
            Iterator<TagItemState> items = this.pagerAdapter.getItems().iterator();
            while (items.hasNext()) {
                items.next().flipped = flip;
            }
            this.pagerAdapter.refresh();
        }
    }

    /**
     * One pager page: a bare ImageView showing the icon for its type, side and mode, all read from
     * the arguments that newBubbleFragment sets.
     */
    public static class BubbleFragment extends Fragment {

        private int typeIndex;
        private boolean isLeft;
        private boolean isVoiceType;
        private ImageView bubbleImage = null;

        public boolean isLeft() {
            return this.isLeft;
        }

        public int getTypeIndex() {
            return this.typeIndex;
        }

        /**
         * Without a bundle the defaults stay: type 0, not flipped, and text icons.
         */
        private void readArguments() {
            Bundle bundle = this.getArguments();
            if (bundle != null) {
                this.typeIndex = bundle.getInt("BUBBLE_TYPE_INDEX");
                this.isLeft = bundle.getBoolean("BUBBLE_TYPE_IS_LEFT");
                this.isVoiceType = bundle.getBoolean("FRAGMENT_TYPE");
            }
        }

        private void applyBubbleIcon(int typeIndex, boolean isLeft) {
            // isLeft true selects row 1, the "_right" icons. Example: type 3, isLeft true, text
            // mode gives textTagIcons[1][3], question_tag_text_right.
            int pos = isLeft ? 1 : 0;
            int largeRes = TagEditFragment.voiceTagIcons[pos][typeIndex];
            if (!this.isVoiceType) {
                largeRes = TagEditFragment.textTagIcons[pos][typeIndex];
            }
            this.bubbleImage.setImageResource(largeRes);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            this.bubbleImage = new ImageView(this.getActivity());
            return this.bubbleImage;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Arguments are read only here, so getTypeIndex and isLeft return their defaults until
            // the view has been created.
            if (this.bubbleImage != null) {
                this.readArguments();
                this.applyBubbleIcon(this.typeIndex, this.isLeft);
            }
        }

    }

    /**
     * Model of one page: index is both the bubble type and the pager position, and flipped is the
     * side the page should show.
     */
    private class TagItemState {

        public boolean flipped;
        public int index;

        public TagItemState(int theIndex, boolean isFlipped) {
            this.index = theIndex;
            this.flipped = isFlipped;
        }

    }

    public class TagPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Set by setPrimaryItem and read by confirmTagEdit.
         */
        Fragment currentFragment;
        List<TagItemState> items = null;

        public TagPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setItems(List<TagItemState> theItems) {
            this.items = theItems;
        }

        public void refresh() {
            this.notifyDataSetChanged();
        }

        public List<TagItemState> getItems() {
            return this.items;
        }

        public Fragment getCurrentFragment() {
            return this.currentFragment;
        }

        /**
         * Each call builds a fresh fragment from the state at that position and the outer
         * fragment's current mode.
         */
        @Override
        public Fragment getItem(int position) {
            TagItemState state = this.items.get(position);
            return this.newBubbleFragment(state.index, state.flipped, isVoiceMode);
        }

        /**
         * POSITION_NONE makes FragmentStatePagerAdapter destroy the page and call getItem for a
         * new one, and POSITION_UNCHANGED keeps it. For example, after flipping to true, a page
         * built with isLeft false is replaced. With no items every page is removed.
         */
        @Override
        public int getItemPosition(Object object) {
            if (this.items == null) {
                return POSITION_NONE;
            }
            BubbleFragment fragment = (BubbleFragment) object;
            TagItemState state = this.items.get(fragment.getTypeIndex());
            if (fragment.isLeft() != state.flipped) {
                return POSITION_NONE;
            }
            return POSITION_UNCHANGED;
        }

        @Override
        public int getCount() {
            return this.items == null ? 0 : this.items.size();
        }

        /**
         * Records the pager's primary page each time the pager reports it.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            this.currentFragment = (Fragment) object;
        }

        /**
         * These argument keys have to match the ones readArguments reads.
         */
        public BubbleFragment newBubbleFragment(int index, boolean isLeft, boolean voiceType) {
            logger.debug("{}: newInstance mIndex={} mIsLeft={}", logTag, index, isLeft);
            BubbleFragment fragment = new BubbleFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("BUBBLE_TYPE_IS_LEFT", isLeft);
            bundle.putInt("BUBBLE_TYPE_INDEX", index);
            bundle.putBoolean("FRAGMENT_TYPE", voiceType);
            fragment.setArguments(bundle);
            return fragment;
        }
    };

}
