/*
 * Table cell with a title and an optional subtitle, both taken from the table_cell_text layout.
 * The base constructor inflates that layout and then calls initViews, which looks up the two text
 * views. The subtitle setters hide the subtitle when given no text and show it otherwise.
 */
package com.belrazo.binder.widget.uitableview.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.widget.uitableview.model.IndexPath;
import com.belrazo.jhk.R;

public class TextTableCell extends TableCell {
    private TextView  subtitleView;
    private TextView titleView;

    public TextTableCell(Context context, IndexPath indexPath) {
        super(context, indexPath);
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        // The enabled state is passed on to the title view; the subtitle keeps its own state.
        super.setEnabled(enabled);
        titleView.setEnabled(enabled);
    }

    public TextView getTitleView() {
        return titleView;
    }
    
    @Override
    protected void initViews() {
        // Runs from the base constructor, so both fields are set before any setter in this class
        // can be called.
        super.initViews();
        titleView = (TextView) findViewById(R.id.title);
        subtitleView = (TextView) findViewById(R.id.subtitle);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.table_cell_text;
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public void setTitleTextColor(int color) {
        titleView.setTextColor(color);
    }
    
    public void setTitle(String title) {
        titleView.setText(title);
    }
    
    public void setTitle(int label) {
        titleView.setText(label);
    }
    
    public String getSubtitle() {
        return subtitleView.getText().toString();
    }
    
    public void setSubtitleTextColor(int color) {
        subtitleView.setTextColor(color);
    }
    
	public void setSubtitle(String subtitle) {
        // Null or empty text hides the view and leaves its old text in place; a later non-empty
        // call shows it again with the new text.
        if (TextUtils.isEmpty(subtitle)) {
        	subtitleView.setVisibility(View.GONE);
        } else {
        	subtitleView.setVisibility(View.VISIBLE);
        	subtitleView.setText(subtitle);
        }
    }
	
    public void setSubtitle(int subtitle) {
        // Resource id 0 is never a valid Android resource, so it means no subtitle.
        if(subtitle == 0) {
        	subtitleView.setVisibility(View.GONE);
        } else {
        	subtitleView.setVisibility(View.VISIBLE);
        	subtitleView.setText(subtitle);
        }
    }
}
