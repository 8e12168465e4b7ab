/*
 * Base fragment for a plain text page: it inflates a fixed layout, puts the subclass's
 * getContent() text into the content view and supplies an action bar callback that shows
 * getTitle(). Subclasses provide only those two strings and may bind more views after calling
 * super.onViewCreated.
 */
package com.belrazo.binder.landingpage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.PendingTaskFragment;
import com.belrazo.jhk.R;

/**
 * Fragment Base Class for display some text on this page.
 */

public abstract class TextContentFragment extends PendingTaskFragment implements ActionBarProvider {

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_version, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);

    }

    /**
     * Private, so a subclass method of the same name does not replace it; a layout without
     * tv_content is skipped.
     */
    private void bindViews(View root){
        TextView tv = (TextView) root.findViewById(R.id.tv_content);
        if(tv!=null)
            tv.setText(getContent());

    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean onCreate) {
        return new ActionBarTitleCallback(this);
    }

    protected abstract String getTitle();
    protected abstract String getContent();
}
