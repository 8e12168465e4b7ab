/*
 * Shows twelve annotation tools in a list, each with an on/off switch, and lets the user choose
 * which are enabled. The enabled flag lives on the shared AnnotationTool enum constants, while
 * AnnotationToolsManager keeps the saved list. onCreate loads that list, and a row tap flips a
 * constant's flag and redraws the list. A click on the action bar's right text button collects the
 * enabled rows, hands them to the manager, saves them and closes the screen. onDestroy then puts
 * the flags back in line with the saved list.
 */
package com.belrazo.binder.pageview;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.belrazo.binder.adapter.BaseListAdapter;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.BaseDialogFragment;
import com.belrazo.binder.pageview.AnnotationToolsManager.AnnotationTool;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

import java.util.ArrayList;

/**
 *
 * Retrieve and update status of available annotation tools
 */
public class AddAppFragment extends BaseDialogFragment
    implements View.OnClickListener, ActionBarProvider {

    /**
     * Built in addToolsToAdapter from onViewCreated and null until then; onListItemClick checks
     * for that, while saveSelectedTools expects it to be set.
     */
    protected AppListAdapter adapter;

    @Override
    public void onCreate( Bundle state ) {

        super.onCreate( state );
        // Load the stored tool states
        AnnotationToolsManager.getInstance().loadTools();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Unsaved toggles are returned to the saved tool list; a rotation keeps them.
        if( !getActivity().isChangingConfigurations() ) {
            // A constant ends up enabled only if the saved list contains it; for example, if only
            // TOOL_PEN was saved, every other tool is switched off here.
            ArrayList<AnnotationTool> saved = AnnotationToolsManager.getInstance().getEnabledTools();
            for( AnnotationTool tool : AnnotationTool.values() ) {
                tool.setEnabled( saved.contains( tool ) );
            }
        }
    }

    @Override
    public void onClick( View v ) {

        switch( v.getId() ) {
            case R.id.btn_right_text:
                saveSelectedTools();
                break;
        }
    }

    private void saveSelectedTools() {

        // Walks the rows in list order, so the saved list follows the order set in
        // addToolsToAdapter rather than the enum's order.
        ArrayList<AnnotationTool> toolList = new ArrayList<AnnotationTool>();
        int count = adapter.getCount();
        for( int i = 0; i < count; i++ ) {
            AnnotationTool tool = adapter.getItem( i );
            if( tool != null && tool.isEnabled() ) {
                toolList.add( tool );
            }
        }

        // The new list is handed to the manager before saveTools is called, and the activity is
        // finished only after both steps.
        AnnotationToolsManager.getInstance().setEnabledTools( toolList );
        AnnotationToolsManager.getInstance().saveTools();
        UiUtils.finishStackActivity( getActivity() );
    }

    @Override
    public ActionBarConfigurator createActionBarCallback( boolean hasTabs ) {

        return new AddAppActionBarConfigurator( this );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        contentView = inflater.inflate( R.layout.fragment_add_app, container, false );
        return contentView;
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState ) {

        super.onViewCreated( view, savedInstanceState );
        // The adapter must exist before it is set on the list; a new one is built each time the
        // view is created, so the switches show the constants' current flags.
        addToolsToAdapter();
        super.getListView().setAdapter( adapter );
    }

    @Override
    public void onListItemClick( ListView l, View v, int position, long id ) {

        if( adapter != null ) {
            AnnotationTool app = adapter.getItem( position );
            if( app != null ) {
                // Flips the flag on the enum constant itself, so the change is seen by
                // saveSelectedTools and by every other reader of that constant;
                // notifyDataSetChanged redraws the switch.
                app.setEnabled( !app.isEnabled() );
                adapter.notifyDataSetChanged();
            }
        }
    }

    protected void addToolsToAdapter() {

        // This fixes which tools appear and their order; a tool not added here can't be toggled on
        // this screen and is never part of the saved list.
        adapter = new AppListAdapter( getActivity() );
        adapter.add( AnnotationTool.TOOL_PEN );
        adapter.add( AnnotationTool.TOOL_TEXT );
        adapter.add( AnnotationTool.TOOL_RECT );
        adapter.add( AnnotationTool.TOOL_ARROW );
        adapter.add( AnnotationTool.TOOL_SIGNATURE );
        adapter.add( AnnotationTool.TOOL_ERASER );
        adapter.add( AnnotationTool.TOOL_HIGHLIGHT );
        adapter.add( AnnotationTool.TOOL_SPEECH_BUBBLES );
        adapter.add( AnnotationTool.TOOL_IMAGE );
        adapter.add( AnnotationTool.TOOL_OVAL );
        adapter.add( AnnotationTool.TOOL_LINE );
        adapter.add( AnnotationTool.TOOL_SELECT );
    }

    /* AppListAdapter */
    private static class AppListAdapter extends BaseListAdapter< AnnotationTool > {

        public AppListAdapter( Context context ) {

            super( context );
        }

        @Override
        public long getItemId( int position ) {

            return super.getItem( position ).getId();
        }

        @Override
        protected void bindView( View view, Context context, int position ) {

            // Every row view comes from newView, which always attaches a holder, so the cast finds
            // one.
            AppRowHolder holder = ( AppRowHolder ) view.getTag();
            holder.bind( super.getItem( position ) );
        }

        @Override
        protected View newView( Context context, int position, ViewGroup group, int viewType ) {

            View row = LayoutInflater.from( context ).inflate( R.layout.row_app, null );
            row.setTag( new AppRowHolder( row ) );
            return row;
        }

        /* AppRowHolder */
        private static class AppRowHolder {

            public ImageView icon;
            public TextView title;
            public Switch toggle;

            public AppRowHolder( View view ) {

                this.icon = ( ImageView ) view.findViewById( R.id.icon );
                this.title = ( TextView ) view.findViewById( R.id.text );
                this.toggle = ( Switch ) view.findViewById( R.id.switch_app_state );
            }

            public void bind( AnnotationTool app ) {

                this.icon.setImageResource( app.getIconRes() );
                this.title.setText( app.getTitleRes() );
                this.toggle.setChecked( app.isEnabled() );
            }
        }
    }
}
