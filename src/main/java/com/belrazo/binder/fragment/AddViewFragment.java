/*
 * Pager of selectable apps, shown either embedded or as a bottom dialog, depending on a
 * show_as_dialog argument fixed by newInstance. onCreate loads the selected apps from the
 * AppManager singleton and subscribes to it, onViewCreated builds the pager, its icon indicator
 * and the add-page button, and onDestroy unsubscribes. Item clicks with ids 3 and 4 open gallery
 * or camera popup menus, and the menu listeners finish the selection. Other ids post a Token of
 * type 160 and report the id to the AddViewListener. Observer updates that carry an app list push
 * it into the pager adapter.
 */
package com.belrazo.binder.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.PopupMenu;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.adapter.AppPagerAdapter;
import com.belrazo.binder.apps.AppManager;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.widget.CheckableImageButton;
import com.belrazo.binder.widget.IconPageIndicator;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class AddViewFragment extends android.support.v4.app.DialogFragment implements AdapterView.OnItemClickListener, Observer {
    private ViewPager viewPager;
    private AppPagerAdapter adapter;
    private View titleBar;
    private IconPageIndicator pageIndicator;

    /**
     * Set only through newInstance or setListener and kept in a plain field, not in the arguments,
     * so a fragment recreated by the system has a null listener until one is set again; the menu
     * listeners read this field directly.
     */
    AddViewListener listener;

    public static AddViewFragment newInstance(AddViewListener listener) {
        // Same as newInstance(listener, false), the embedded form.
        return newInstance(listener, false);
    }

    public static AddViewFragment newInstance(AddViewListener listener, boolean showAsDialog) {
        AddViewFragment fragment = new AddViewFragment();
        fragment.setListener(listener);

        Bundle args = new Bundle();
        // Read back by isShowAsDialog in onCreate, onStart, onCreateView and onViewCreated;
        // arguments survive recreation, unlike the listener.
        args.putBoolean("show_as_dialog", showAsDialog);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads before subscribing, so onViewCreated can read getSelectedApps for the adapter;
        // later changes to the list arrive through update.
        AppManager.getInstance().loadSelectedApps();
        AppManager.getInstance().addObserver(this);
        if (isShowAsDialog()) {
            // 1: dialog style without title
            setStyle(1, android.R.style.Theme_Holo_Light_Dialog);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the size, the 0.6 dim amount and the animation are applied again
        // each time the dialog returns; the transparent window background leaves only the layout's
        // own background visible.
        if (isShowAsDialog()) {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.6f;
            // Uses the full available width, and the height is only as tall as the content.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;

            window.setAttributes(params);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setWindowAnimations(R.style.DialogAnimation);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_addview_viewpager, container, false);
        if (isShowAsDialog()) {
            setupDialogWindow();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPager = (ViewPager) view.findViewById(R.id.vp_mainview);
        // The adapter starts from the list loaded in onCreate; update later swaps in new apps.
        adapter = new AppPagerAdapter(AppManager.getInstance().getSelectedApps(), this);
        viewPager.setAdapter(adapter);

        pageIndicator = (IconPageIndicator) view.findViewById(R.id.addview_indicator);
        pageIndicator.setViewPager(viewPager);
        viewPager.setCurrentItem(0);

        titleBar = view.findViewById(R.id.add_page_titlebar);
        // The title bar shows only in dialog mode; onSaveInstanceState records this visibility.
        titleBar.setVisibility(isShowAsDialog() ? View.VISIBLE : View.GONE);

        CheckableImageButton btnAddPage = (CheckableImageButton) view.findViewById(R.id.btn_add_page);
        btnAddPage.setOnClickListener(new AddButtonClickListener(this));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Unsubscribes from the singleton so update is no longer called on a destroyed fragment.
        AppManager.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // titleBar stays null until onViewCreated; before that, nothing is written.
        if (titleBar != null) {
            outState.putBoolean("show_add_button", titleBar.getVisibility() == View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ids 3 and 4 only open a popup anchored at the tapped view; the Token and the listener
        // call come later, from GalleryMenuListener or CameraMenuListener, once a menu item is
        // picked.
        if (id == 3L) {
            PopupMenu menu = new PopupMenu(getActivity(), view);
            menu.setOnMenuItemClickListener(new GalleryMenuListener(this, view));
            menu.inflate(R.menu.menu_addview_gallery);
            menu.show();
        } else if (id == 4L) {
            PopupMenu menu = new PopupMenu(getActivity(), view);
            menu.setOnMenuItemClickListener(new CameraMenuListener(this, view));
            menu.inflate(R.menu.menu_addview_camera);
            menu.show();
        } else {
            // Example: id 11 skips the Token but still reaches the listener as onSelected(11,
            // view, args); id 7 posts Token(160) carrying the arguments and then calls
            // onSelected(7, view, args).
            if (id != 11L) {
                Token token = new Token(160);
                token.setBundle(super.getArguments());
                BusHolder.getInstance().post(token);
            }
            if (listener != null) {
                // The long id is narrowed to int, so only its low 32 bits are kept.
                listener.onSelected((int) id, view, super.getArguments());
            }
        }
    }

    private boolean isShowAsDialog() {
        // False when no arguments were set, as for a fragment built with the plain constructor
        // instead of newInstance.
        return super.getArguments() == null ? false : super.getArguments().getBoolean("show_as_dialog");
    }

    /**
     * Called from onCreateView in dialog mode to set the gravity; onStart later sets the size, dim
     * and animation.
     */
    private void setupDialogWindow() {
        Window window = getDialog().getWindow();

        // Place the dialog at the bottom, centered horizontally
        window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        // Retrieve the current layout params
        WindowManager.LayoutParams params = window.getAttributes();
        window.setAttributes(params);
    }

    public void setListener(AddViewListener listener) {
        this.listener = listener;
    }

    /**
     * token is either the clicked item's id or a menu code: 12 or 13 from the gallery menu, 14 or
     * 15 from the camera menu, and 0 for an unknown menu item. data is the fragment's arguments.
     */
    public interface AddViewListener {
        void onSelected(int token, View view, Bundle data);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only an ArrayList payload is handled, and any other notification data is ignored; the
        // adapter and the indicator are refreshed together so the page icons match the new list.
        if (data instanceof ArrayList<?>) {
            ArrayList apps = (ArrayList) data;
            if (apps != null) {
                adapter.setApps(apps);
                adapter.refresh();
            }
            if (pageIndicator != null) {
                pageIndicator.refresh();
            }

        }
    }
}
