/*
 * Lists cell items from getItems in a menu, with an optional banner above them. The adapter is
 * created and filled in onCreate, so it exists before any view does and survives when the view is
 * rebuilt. Once the view exists, the footer and header hooks run and the adapter is attached. On
 * onDestroyView the adapter is detached again. The banner views are looked up in bindViews and
 * stay null when the inflated layout lacks them.
 */
package com.belrazo.binder.popover;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belrazo.binder.adapter.CellItem;
import com.belrazo.binder.adapter.FilterableRowAdapter;
import com.belrazo.jhk.R;

import java.util.List;

public abstract class SimpleCellMenuFragment extends PopViewFragment {
    protected View bannerLayout;
    protected TextView bannerText;
    protected ImageView bannerLogo;
    protected FilterableRowAdapter adapter;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // contentView keeps the inflated layout, which is also returned for the base class to wire
        // up.
        contentView = inflater.inflate(R.layout.fragment_simple_cell_menu, container, false);
        return contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getItems runs before the adapter exists, so an override must not touch adapter; a null
        // list leaves the adapter empty.
        List<CellItem> cellItems = getItems();
        createAdapter();
        if (cellItems != null) {
            adapter.setItems(cellItems);
        }
    }

    /**
     * Subclasses can override this to use another FilterableRowAdapter, which onCreate then fills.
     */
    protected void createAdapter() {
        adapter = new FilterableRowAdapter(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The footer and header hooks run before the adapter is attached, so anything they add is
        // already in place when the list first binds.
        setUpFooter(LayoutInflater.from(getActivity()));
        setUpHeader(LayoutInflater.from(getActivity()));
        super.setListAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        // Detaching here lets the dying list view drop the adapter while the field keeps it for
        // the next onViewCreated.
        setListAdapter((ListAdapter) null);
        super.onDestroyView();
    }

    @Override
    protected void bindViews(LayoutInflater inflater, View view) {
        bannerLogo = (ImageView) view.findViewById(R.id.iv_banner_logo);
        bannerText = (TextView) view.findViewById(R.id.tv_banner_text);
        bannerLayout = view.findViewById(R.id.layout_banner);
    }

    protected void setUpHeader(LayoutInflater inflater) {

    }

    protected void setUpFooter(LayoutInflater inflater) {

    }

    protected abstract List<CellItem> getItems();

    /**
     * Does nothing if the layout has no banner text view.
     */
    public void setBannerText(int resourceId) {
        if (bannerText != null)
            bannerText.setText(resourceId);
    }

}
