/*
 * Picker screen that offers five text tags, five voice tags and six speech bubble styles. A click
 * maps the button to an index within its group and posts an Annotation as a Token with code 220
 * that describes the choice. It then opens the matching editor in a new stack activity with that
 * index and closes the picker. Tags open TagEditFragment with a flag for voice, and bubbles open
 * BubbleEditFragment. The bar shows only a right-side Cancel text.
 */
package com.belrazo.binder.pageview;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.c.Annotation;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.BaseFragment;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

public class BubbleSelectFragment extends BaseFragment implements View.OnClickListener, ActionBarProvider {
    private static final String logTag = BubbleSelectFragment.class.getSimpleName();

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean b) {
        // The delegate passes the bar back to setupActionBar.
        return new SelectTitleBarDelegate(this);
    }

    protected void setupActionBar(ActionBarView actionBar) {
        actionBar.setTitle(R.string.Bubbles_and_Tags);
        actionBar.setRightRegularText(R.string.Cancel);
        actionBar.hideLeft();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_bubble, container, false);
        // All sixteen buttons share onClick, which tells them apart by id.
        contentView.findViewById(R.id.imgb_text_tag_text).setOnClickListener(this);
        contentView.findViewById(R.id.imgb_good_tag_text).setOnClickListener(this);
        contentView.findViewById(R.id.imgb_warning_tag_text).setOnClickListener(this);
        contentView.findViewById(R.id.imgb_question_tag_text).setOnClickListener(this);
        contentView.findViewById(R.id.imgb_like_tag_text).setOnClickListener(this);
        contentView.findViewById(R.id.imgb_voice_tag_voice).setOnClickListener(this);
        contentView.findViewById(R.id.imgb_good_tag_voice).setOnClickListener(this);
        contentView.findViewById(R.id.imgb_warning_tag_voice).setOnClickListener(this);
        contentView.findViewById(R.id.imgb_questions_tag_voice).setOnClickListener(this);
        contentView.findViewById(R.id.imgb_like_tag_voice).setOnClickListener(this);
        contentView.findViewById(R.id.imgb_bubble1).setOnClickListener(this);
        contentView.findViewById(R.id.imgb_bubble2).setOnClickListener(this);
        contentView.findViewById(R.id.imgb_bubble3).setOnClickListener(this);
        contentView.findViewById(R.id.imgb_bubble4).setOnClickListener(this);
        contentView.findViewById(R.id.imgb_bubble5).setOnClickListener(this);
        contentView.findViewById(R.id.imgb_bubble6).setOnClickListener(this);
        return contentView;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_right_text) {
            dismiss();
        }

        // index stays 0 for the first button of each group: imgb_text_tag_text,
        // imgb_voice_tag_voice and imgb_bubble1.
        int index = 0;
        if (id == R.id.imgb_text_tag_text
                || id == R.id.imgb_good_tag_text
                || id == R.id.imgb_like_tag_text
                || id == R.id.imgb_warning_tag_text
                || id == R.id.imgb_question_tag_text) {
            // Text tags map as text 0, good 1, warning 2, question 3, like 4, which is not the
            // order in the condition above.
            if (id == R.id.imgb_good_tag_text) {
                index = 1;
            } else if (id == R.id.imgb_warning_tag_text) {
                index = 2;
            } else if (id == R.id.imgb_question_tag_text) {
                index = 3;
            } else if (id == R.id.imgb_like_tag_text) {
                index = 4;
            }
            // The posted icon comes from row 0 of TagEditFragment.textTagIcons at the same index.
            sendSelection(false, false, TagEditFragment.textTagIcons[0][index], index);

            Bundle bd = new Bundle();
            // false marks a text tag; the voice branch passes true under the same key.
            bd.putBoolean("@bubble_edit_fragment_type@", false);
            bd.putInt("@bubble_init_item_index@", index);
            UiUtils.startStackActivity(getActivity(), MXStackActivity.class, TagEditFragment.class, bd);

        } else if (id == R.id.imgb_voice_tag_voice
                || id == R.id.imgb_good_tag_voice
                || id == R.id.imgb_like_tag_voice
                || id == R.id.imgb_warning_tag_voice
                || id == R.id.imgb_questions_tag_voice) {
            // Voice tags use the same index order as text tags, with the voice ids.
            if (id == R.id.imgb_good_tag_voice) {
                index = 1;
            } else if (id == R.id.imgb_warning_tag_voice) {
                index = 2;
            } else if (id == R.id.imgb_questions_tag_voice) {
                index = 3;
            } else if (id == R.id.imgb_like_tag_voice) {
                index = 4;
            }
            // The posted icon comes from row 0 of TagEditFragment.voiceTagIcons.
            sendSelection(false, true, TagEditFragment.voiceTagIcons[0][index], index);

            Bundle bd = new Bundle();
            bd.putBoolean("@bubble_edit_fragment_type@", true);
            bd.putInt("@bubble_init_item_index@", index);
            UiUtils.startStackActivity(getActivity(), MXStackActivity.class, TagEditFragment.class, bd);
        } else if (id == R.id.imgb_bubble1
                || id == R.id.imgb_bubble2
                || id == R.id.imgb_bubble3
                || id == R.id.imgb_bubble4
                || id == R.id.imgb_bubble5
                || id == R.id.imgb_bubble6) {
            // Bubble N maps to index N minus 1, so imgb_bubble4 gives 3 and the icon
            // bubbleDrawables[0][3].
            if (id == R.id.imgb_bubble2) {
                index = 1;
            } else if (id == R.id.imgb_bubble3) {
                index = 2;
            } else if (id == R.id.imgb_bubble4) {
                index = 3;
            } else if (id == R.id.imgb_bubble5) {
                index = 4;
            } else if (id == R.id.imgb_bubble6) {
                index = 5;
            }

            sendSelection(true, false, BubbleEditFragment.bubbleDrawables[0][index], index);

            Bundle bd = new Bundle();
            // Only the index is passed, so BubbleEditFragment opens with no clip path and no text.
            bd.putInt("@bubble_init_item_index@", index);
            UiUtils.startStackActivity(getActivity(), MXStackActivity.class, BubbleEditFragment.class, bd);
        }
        // Every click ends here, so the picker closes once an editor has been started.
        dismiss();
    }

    protected void dismiss() {
        ProgressHud.dismissLocked();
        UiUtils.finishStackActivity(getActivity());
    }

    /**
     * Builds an Annotation holding only its kind, voice flag, icon and index, with no text or clip
     * path, posts it under code 220 and logs the choice.
     */
    protected void sendSelection(boolean isBubble, boolean hasVoice, int drawableId, int mIndex) {
        Token token = new Token(220);
        Annotation annotation = new Annotation(isBubble);
        annotation.hasVoice = hasVoice;
        annotation.resId = drawableId;
        annotation.index = mIndex;
        token.data = annotation;
        BusHolder.getInstance().post(token);
        Log.d(logTag, "onSelected isBubble=" + isBubble + " mIndex=" + mIndex);
    }
}
