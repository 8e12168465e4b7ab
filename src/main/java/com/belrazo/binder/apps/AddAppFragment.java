/*
 * Builds the screen where app types are switched on and off. onCreate has AppManager load the
 * saved selection first, which sets the selected flag on the shared AppType constants.
 * onViewCreated then builds the adapter from the available types, and each row's switch reads that
 * flag when it is bound. Because every row holds an enum constant and not a copy, the flag is the
 * single shared state between this screen, the adapter and AppManager.
 */
package com.belrazo.binder.apps;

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
import com.belrazo.binder.apps.AppManager.AppType;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.BaseDialogFragment;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

import java.util.ArrayList;

/**
 * Lists the app types the user can switch on or off. A tap on a row flips the selected flag on the
 * shared AppType constants (the row's switch shows it), and the right action bar button saves that
 * state through AppManager.
 */
public class AddAppFragment extends BaseDialogFragment implements View.OnClickListener, ActionBarProvider {

    /**
     * Created by populateApps during onViewCreated and null before that, which is why
     * onListItemClick checks it.
     */
    protected AppAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the list is built so the saved selection is already set on the flags the
        // switches read; later calls do nothing until AppManager.reset() clears its loaded flag.
        AppManager.getInstance().loadSelectedApps();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Collects the constants whose flag is on, in row order. Because the flags live on
            // shared enum constants, the row taps already changed them globally; this step copies
            // them into the manager and persists them.
            case R.id.btn_right_text:
                ArrayList<AppType> selectedApps = new ArrayList<AppType>();
                int size = adapter.getCount();
                for (int i = 0; i < size; i++) {
                    AppType appType = adapter.getItem(i);
                    if (appType != null && appType.isSelected()) {
                        selectedApps.add(appType);
                    }
                }
                // With no row on, the list is empty and setSelectedApps ignores it, so the manager
                // keeps its previous list and the save writes only those entries of that list
                // whose flag is still on.
                AppManager.getInstance().setSelectedApps(selectedApps);
                AppManager.getInstance().saveSelectedApps();

                UiUtils.finishStackActivity(getActivity());
                break;
        }
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean leftNav) {
        // Each call makes a new configurator that keeps a reference to this fragment.
        return new AddAppActionBarConfig(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceStatel) {
        // contentView is inherited from the base dialog fragment; the layout is inflated without
        // attaching, since the fragment framework adds the returned view to container.
        contentView = inflater.inflate(R.layout.fragment_add_app, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before setAdapter below because it replaces adapter with a new instance; each
        // view creation rebuilds the rows from the current availability.
        populateApps();

        super.getListView().setAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        if (adapter != null) {
            // position indexes rows in the order populateApps added them.
            AppType appType = adapter.getItem(position);
            if (appType != null) {
                // The flag lives on the enum constant, so the change is visible to the rest of the
                // app at once, even if the screen is left without pressing Done.
                appType.setSelected(!appType.isSelected());
                // Rebinds the rows so each switch's checked state is read again from the flags.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Adds available types in a fixed order: Note, Whiteboard, Local, Gallery, Camera, Web,
     * Desktop, Binder page, Dropbox. Local is added without an availability check, and Kuaipan is
     * never listed.
     */
    protected void populateApps() {
        adapter = new AppAdapter(getActivity());

        if (AppType.APP_NOTE.isAvailable()) {
            adapter.add(AppType.APP_NOTE);
        }
        if (AppType.APP_WHITEBOARD.isAvailable()) {
            adapter.add(AppType.APP_WHITEBOARD);
        }
        adapter.add(AppType.APP_LOCAL_SD); // always show Local file

        if (AppType.APP_GALLERY.isAvailable()) {
            adapter.add(AppType.APP_GALLERY);
        }
        if (AppType.APP_CAMERA.isAvailable()) {
            adapter.add(AppType.APP_CAMERA);
        }
        if (AppType.APP_WEB.isAvailable()) {
            adapter.add(AppType.APP_WEB);
        }
        if (AppType.APP_DESKTOP.isAvailable()) {
            adapter.add(AppType.APP_DESKTOP);
        }
        if (AppType.APP_BINDER_PAGE.isAvailable()) {
            adapter.add(AppType.APP_BINDER_PAGE);
        }
        if (AppType.APP_DROPBOX.isAvailable()) {
            adapter.add(AppType.APP_DROPBOX);
        }
        if (AppType.APP_GDRIVE.isAvailable()) {
        }
    }

    /**
     * Binds AppType constants to rows; each row's view holder is created once in newView and found
     * again in bindView through the view's tag.
     */
    private static class AppAdapter extends BaseListAdapter<AppType> {

        public AppAdapter(Context context) {
            super(context);
        }

        @Override
        public long getItemId(int position) {
            // Uses the type's fixed id, for example 2 for Local, as the row id, so ids do not
            // depend on position.
            return super.getItem(position).getId();
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            // The tag is set in newView, so every view that reaches here, new or recycled, already
            // carries a holder.
            AppViewHolder holder = (AppViewHolder) view.getTag();
            AppType appType = super.getItem(position);
            holder.bind(appType);
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int viewType) {
            // Inflated with no parent, so layout params declared on the row's root are not
            // resolved against the list.
            View view = LayoutInflater.from(context).inflate(R.layout.row_app, null);
            view.setTag(new AppViewHolder(view));
            return view;
        }

        private static class AppViewHolder {
            public ImageView icon;
            public TextView text;
            public Switch stateSwitch;

            public AppViewHolder(View view) {
                icon = (ImageView) view.findViewById(R.id.icon);
                text = (TextView) view.findViewById(R.id.text);
                stateSwitch = (Switch) view.findViewById(R.id.switch_app_state);
            }

            public void bind(AppType appType) {
                icon.setImageResource(appType.getIconRes());
                text.setText(appType.getTitleRes());
                // Only shows the flag; the flag itself is changed in onListItemClick, which then
                // refreshes the rows.
                stateSwitch.setChecked(appType.isSelected());
            }
        }
    }
}
