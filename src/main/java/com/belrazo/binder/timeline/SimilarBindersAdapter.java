/*
 * Lists existing binders as suggestions; each row shows a cover thumbnail, a title and an Open
 * button. newView inflates a row and stores a holder in its tag. bindView fetches that holder and
 * points it at the item for the position, so one row can be reused for other binders. Open makes
 * the held binder current in BinderManager and restarts MainActivity with the open action and
 * FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.belrazo.binder.timeline;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.adapter.BaseListAdapter;
import com.belrazo.binder.board.BinderManager;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.ImageLoadHelper;
import com.belrazo.jhk.R;

public class SimilarBindersAdapter extends BaseListAdapter<BoardState> {

    public SimilarBindersAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        BoardState binder = super.getItem(position);
        // Assumes the view came from newView; any other view would have no holder tag.
        SimilarBinderViewHolder holder = (SimilarBinderViewHolder) view.getTag();
        holder.bind(binder);
    }

    @Override
    protected View newView(Context context, int viewType, ViewGroup parent, int position) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_similar_binder,
                parent, false);
        view.setTag(new SimilarBinderViewHolder(view));
        return view;
    }

    /**
     * An inner class, so onClick can call the adapter's getContext().
     */
    private class SimilarBinderViewHolder implements View.OnClickListener {

        private ImageView coverView;
        private TextView nameView;
        private Button openButton;
        /**
         * Rebound on each bind, so a reused row opens the binder it currently shows.
         */
        private BoardState binder;

        public SimilarBinderViewHolder(View view) {
            coverView = (ImageView) view.findViewById(R.id.iv_binder_cover);
            nameView = (TextView) view.findViewById(R.id.tv_binder_name);
            openButton = (Button) view.findViewById(R.id.btn_open);
            // The listener is set once here, and onClick reads binder at click time.
            openButton.setOnClickListener(this);
        }

        public void bind(BoardState binder) {
            this.binder = binder;
            String url = binder.getThumbnailUrl();
            ImageLoadHelper.loadHomeThumb(coverView, url, false);
            nameView.setText(BinderUtils.getBoardTitle(this.binder));
        }

        @Override
        public void onClick(View v) {
            BinderManager.getInstance().setCurrentBinder(binder);
            Intent i = new Intent(getContext(), MainActivity.class);
            i.setAction("com.belrazo.action.OPEN_BINDER");
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getContext().startActivity(i);
        }
    }
}
