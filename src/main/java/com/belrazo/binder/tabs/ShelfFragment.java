/*
 * Shows binder categories as pages of a ViewPager, with a title that names the current category
 * and opens a category picker when tapped. The adapter is built in onCreate from the dispatcher's
 * categories and outlives the view, so bus events that arrive while the view is gone still update
 * it. The pager itself is notified only while a view exists. Page selection writes the category
 * back to ActionDispatcher, which the title refresh and the picker read. StartMessage actions 12,
 * 13 and 14 each end by posting token 142, which this fragment also receives to refresh its title.
 */
package com.belrazo.binder.tabs;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.ErrorHelper;
import com.belrazo.binder.UpgradeDialogFragment;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.ActionDispatcher;
import com.belrazo.binder.board.CategoryEntry;
import com.belrazo.binder.category.BinderCategoryAdapter;
import com.belrazo.binder.category.CategoryHolder;
import com.belrazo.binder.category.CategoryListFragment;
import com.belrazo.binder.fragment.BaseFragment;
import com.belrazo.binder.message.StartMessage;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

import java.util.List;

/**
 *Fragment of Shelf
 */
public class ShelfFragment extends BaseFragment
        implements ViewPager.OnPageChangeListener, View.OnClickListener {    
   /** Category ViewPager */
    private ViewPager pager;

    /** Category Adapter for ViewPager */
    private BinderCategoryAdapter pagerAdapter;

    /** Category Title to show the current category name */
    private TextView categoryText;

    /** True until the pager has been set up for the first time */
    private boolean initialLoad;

    /** Holds the selected category **/
    private CategoryEntry selectedCategory = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set per instance rather than per view, so only the first view resets the pager to page
        // 0; later views keep their restored page.
        initialLoad = true;
        pagerAdapter = new BinderCategoryAdapter(getChildFragmentManager());
        List<CategoryEntry> categories = ActionDispatcher.getInstance().getCategories();
        // A null or empty list leaves the adapter empty until add events fill it.
        if (categories != null && !categories.isEmpty()) {
            pagerAdapter.addCategories(0, categories);
        }
        // Registered from onCreate to onDestroy, so the handlers below can run while no view
        // exists and check pager and categoryText for null.
        BusHolder.getInstance().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page shown is selected again: a binder's category picker records its pick as the
        // selected category too.
        onPageSelected(pager.getCurrentItem());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusHolder.getInstance().unregister( this);
        selectedCategory = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_tab_shelf, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // get the category text
        categoryText = (TextView) view.findViewById(R.id.tv_category);
        categoryText.setOnClickListener(this);
        view.findViewById(R.id.nav_slide_button).setOnClickListener(this);
        setupPager(view);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The slide button acts only by posting token 168 for other bus subscribers.
        if (id == R.id.nav_slide_button) {
            Token token = new Token(168);
            BusHolder.getInstance().post(token);
        } else if (id == R.id.tv_category) {
            openCategoryPicker();
        }
    }

    /**
     * Handle the token sent from other component to refresh the list
     * 
     * @param token the received token
     */
    @com.squareup.otto.Subscribe
    public void processEvent(Token token) {
        switch (token.getType()) {
            // Token 134 carries a CategoryEntry in its spare field; it is kept and its page shown,
            // with a page added first if the category has none.
            case 134: {
                selectedCategory = (CategoryEntry) token.getSpare();
                selectPage(selectedCategory);
                break;
            }
            // postRefreshEvent posts this same action after a category is added, renamed or removed.
            case 142:
                refreshCategoryText();
                break;
        }

    }

    /**
     * Handle the board list event to refresh the categories
     * 
     * @param boardlistEvent the received event
     */
    @com.squareup.otto.Subscribe
    public void onBoardListViewEvent(StartMessage boardlistEvent) {
        // Actions 3, 8 and 10 carry an error code and message; the HUD is dismissed and a dialog
        // appears only if ErrorHelper builds a limit message.
        switch (boardlistEvent.getAction()) {
            case 3:
            case 8:
            case 10: {
                ProgressHud.dismissLocked();
                showBinderDialog(boardlistEvent.getErrorCode(), boardlistEvent.getErrorMessage());
                break;
            }
            case 12: {
                refreshCategory((CategoryEntry) boardlistEvent.getData());
                postRefreshEvent(boardlistEvent.getData());
                break;
            }
            case 13: {
                onCategoryRemoved((CategoryEntry) boardlistEvent.getData());
                postRefreshEvent(boardlistEvent.getData());
                break;
            }
            case 14: {
                // The title shows the dispatcher's current selection before the new category is
                // added; onCategoryAdded then jumps to page 0 and reselects from there.
                String categoryName = ActionDispatcher.getInstance().getSelectedCategory().getCategoryName();
                if(null != categoryText){
                    categoryText.setText(categoryName);
                }
                onCategoryAdded((CategoryEntry) boardlistEvent.getData());
                postRefreshEvent(boardlistEvent.getData());
                break;
            }
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int position) {
        // A position with no category leaves the dispatcher's selection unchanged but still sets
        // the title from a null category.
        if (pagerAdapter != null) {
            CategoryEntry category = pagerAdapter.getCategory(position);
            if (category != null) {
                ActionDispatcher.getInstance().setSelectedCategory(category);
            }
            if (categoryText != null) {
                categoryText.setText(BinderUtils.getCategoryName(category));
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    private void refreshCategoryText() {
        CategoryEntry category = ActionDispatcher.getInstance().getSelectedCategory();
        if (categoryText != null) {
            categoryText.setText(BinderUtils.getCategoryName(category));
        }
    }

    private void openCategoryPicker() {
        Bundle bundle = new Bundle();
        // set the current selected category in cache
        CategoryHolder.getInstance().setCategory(ActionDispatcher.getInstance().getSelectedCategory());
        UiUtils.startStackActivity(getActivity(), MXStackActivity.class, CategoryListFragment.class.getName(), bundle);
    }

    private void showBinderDialog(int errorCode, String message) {
        Bundle bundle = new Bundle();
        // Nothing is shown when putLimitMessage returns false.
        if (ErrorHelper.putLimitMessage(BinderApplicationDelegate.getContext(), errorCode, message,
                bundle)) {
            // show the dialog fragment
            UpgradeDialogFragment.newInstance(bundle).show(getFragmentManager(), null);
        }
    }

    private void setupPager(View layout) {
        pager = (ViewPager) layout.findViewById(R.id.pager);
        pager.setOnPageChangeListener(this);
        // Keeps one page on each side of the current one alive.
        pager.setOffscreenPageLimit(1);
        pager.getParent().requestDisallowInterceptTouchEvent(true);
        pager.setAdapter(pagerAdapter);
        // Once the pager holds its restored pages again, it learns of the categories removed while
        // the shelf had no view (onCategoryRemoved).
        pager.post(pagerAdapter::notifyDataSetChanged);
        // Only the first view forces page 0 and calls onPageSelected itself, so the dispatcher and
        // the title match page 0 from the start.
        if (this.initialLoad) {
            pager.setCurrentItem(0);
            onPageSelected(0);
            initialLoad = false;
        }
    }

    /**
     * selectPage relies on this to give a category a page before looking up its index; a category
     * already present changes nothing.
     */
    private void refreshCategory(final CategoryEntry category) {
        // The pager is told only of a category actually added, and only while the shelf has its
        // view: the pager of a view that is gone (another tab showing) would drop its saved pages.
        if (pagerAdapter != null && pagerAdapter.addCategoryIfAbsent(category) && getView() != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    private void onCategoryRemoved(CategoryEntry category) {
        if (pagerAdapter != null) {
            pagerAdapter.removeCategory(category);
            if (getView() != null) {
                pagerAdapter.notifyDataSetChanged();
            }
        }

        // The title is refreshed only when the removed entry is the same object the dispatcher
        // still holds as selected, compared by reference.
        CategoryEntry selectedCategory = ActionDispatcher.getInstance().getSelectedCategory();
        if (selectedCategory == category && categoryText != null) {
            categoryText.setText(BinderUtils.getCategoryName(selectedCategory));
        }
    }

    /**
     * Unlike refreshCategory, this needs a pager and notifies it even when the category was
     * already present, then jumps to page 0.
     */
    private void onCategoryAdded(CategoryEntry category) {
        if (pagerAdapter != null && pager != null) {
            pagerAdapter.addCategoryIfAbsent(category);
            pagerAdapter.notifyDataSetChanged();
            // open the first
            pager.setCurrentItem(0);
            onPageSelected(0);
        }
    }

    private void selectPage(CategoryEntry category) {
        if (pagerAdapter != null && pager != null) {
            // make sure the category(tab) exists
            refreshCategory(category);
            int index = pagerAdapter.indexOfCategory(category);
            // Scrolls smoothly only when the index differs, so reselecting the page already shown
            // does nothing further.
            if (pager.getCurrentItem() != index) {
                pager.setCurrentItem(index, true);
            }
        }
    }

    private void postRefreshEvent(Object data) {
        // The changed category rides along as the token's spare value.
        Token token = new Token(142);
        token.setSpare(data);
        BusHolder.getInstance().post(token);
    }
}
