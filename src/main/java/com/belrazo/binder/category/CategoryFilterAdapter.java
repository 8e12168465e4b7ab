/*
 * Lists the categories held by ActionDispatcher, ranks them with CategoryComparator and draws each
 * row's icon, name and count. loadItems fills and sorts the list once at construction and again on
 * each refresh. The showAll flag given at construction decides whether selected and expanded
 * entries are left out. getItemViewType places each entry in one of four kinds, and bindView
 * styles the row by kind while asking Observer2 separately whether to use the selected colors.
 */
package com.belrazo.binder.category;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.adapter.BaseListAdapter;
import com.belrazo.binder.adapter.Observer2;
import com.belrazo.binder.board.ActionDispatcher;
import com.belrazo.binder.board.CategoryEntry;
import com.belrazo.jhk.R;

import java.util.Comparator;

public class CategoryFilterAdapter extends BaseListAdapter<CategoryEntry> {
    private Comparator<? super CategoryEntry> comparator;
    /**
     * Fixed at construction and reused by refresh, so one adapter keeps the same filtering for its
     * whole life.
     */
    private boolean showAll = false;

    public CategoryFilterAdapter(Context context, boolean showAll) {
        super(context);
        this.showAll = showAll;

        // The comparator looks up view types through this adapter, so it must exist before
        // loadItems sorts.
        comparator = new CategoryComparator(this);
        loadItems(showAll);
    }

    private void loadItems(boolean showAll) {

        // When true, only entries that are neither expanded nor selected are added, so every row
        // is of kind 2 or 3. When false, every category is added.
        if (showAll) {
            for (CategoryEntry entry : ActionDispatcher.getInstance().getCategories()) {
                if (!entry.isExpanded() && !entry.isSelected()) {
                    super.add(entry);
                }
            }
        } else {
            super.addAll(ActionDispatcher.getInstance().getCategories());
        }
        // Sorting after all the adds lets the comparator find both entries through indexOf.
        super.sort(comparator);
    }

    @Override
    public int getViewTypeCount() {
        return 7;
    }

    @Override
    public int getItemViewType(int position) {
        CategoryEntry category = getItem(position);
        // Checked in order: selected gives 0, else expanded gives 1, else the exact name
        // "Undefined category" gives 2, else 3. Example: an entry that is both selected and
        // expanded is kind 0.
        return category.isSelected() ? 0 : (getItem(position).isExpanded() ? 1 : (getItem(position).getCategoryName().equals("Undefined category") ? 2 : 3));
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        CategoryEntry selectedCategory = super.getItem(position);
        // The holder was attached as this view's tag in newView.
        CategoryFilterViewHolder holder = (CategoryFilterViewHolder) view.getTag();
        if (selectedCategory != null) {
            // Every kind uses blue text and the selected icon when Observer2 reports the entry
            // selected, and dark gray with the plain icon otherwise. The count always comes from
            // ActionDispatcher's counter.
            switch (getItemViewType(position)) {
                case 0:
                    holder.icon.setImageResource(isSelected(selectedCategory) ? R.drawable.filter_team_selected : R.drawable.filter_team);
                    // Kind 0 shows the name followed by the Business string in parentheses.
                    holder.nameView.setText(selectedCategory.getCategoryName() + "(" + BinderApplicationDelegate.getString(R.string.Business) + ")");
                    holder.nameView.setTextColor(isSelected(selectedCategory) ? BinderApplicationDelegate.getColorResource(R.color.belrazo_blue) : BinderApplicationDelegate.getColorResource(R.color.belrazo_darkgray));
                    holder.countView.setText(String.valueOf(ActionDispatcher.getInstance().getCounter().getCount(selectedCategory)));
                    holder.countView.setTextColor(isSelected(selectedCategory) ? BinderApplicationDelegate.getColorResource(R.color.belrazo_blue) : BinderApplicationDelegate.getColorResource(R.color.belrazo_darkgray));
                    break;
                case 1:
                    holder.icon.setImageResource(isSelected(selectedCategory) ? R.drawable.filter_team_selected : R.drawable.filter_team);
                    holder.nameView.setTextColor(isSelected(selectedCategory) ? BinderApplicationDelegate.getColorResource(R.color.belrazo_blue) : BinderApplicationDelegate.getColorResource(R.color.belrazo_darkgray));
                    holder.nameView.setText(selectedCategory.getCategoryName());
                    holder.countView.setText(String.valueOf(ActionDispatcher.getInstance().getCounter().getCount(selectedCategory)));
                    holder.countView.setTextColor(isSelected(selectedCategory) ? BinderApplicationDelegate.getColorResource(R.color.belrazo_blue) : BinderApplicationDelegate.getColorResource(R.color.belrazo_darkgray));
                    break;
                case 2:
                    holder.icon.setImageResource(isSelected(selectedCategory) ? R.drawable.filter_category_selected : R.drawable.filter_category);
                    holder.nameView.setTextColor(isSelected(selectedCategory) ? BinderApplicationDelegate.getColorResource(R.color.belrazo_blue) : BinderApplicationDelegate.getColorResource(R.color.belrazo_darkgray));
                    // Kind 2 shows the Default_Category string instead of the stored name.
                    holder.nameView.setText(R.string.Default_Category);
                    holder.countView.setText(String.valueOf(ActionDispatcher.getInstance().getCounter().getCount(selectedCategory)));
                    holder.countView.setTextColor(isSelected(selectedCategory) ? BinderApplicationDelegate.getColorResource(R.color.belrazo_blue) : BinderApplicationDelegate.getColorResource(R.color.belrazo_darkgray));
                    break;
                case 3:
                    holder.icon.setImageResource(!isSelected(selectedCategory) ? R.drawable.filter_category
                            : R.drawable.filter_category_selected);
                    holder.nameView.setTextColor(isSelected(selectedCategory) ? BinderApplicationDelegate.getColorResource(R.color.belrazo_blue) : BinderApplicationDelegate.getColorResource(R.color.belrazo_darkgray));
                    holder.nameView.setText(selectedCategory.getCategoryName());
                    holder.countView.setText(String.valueOf(ActionDispatcher.getInstance().getCounter().getCount(selectedCategory)));
                    holder.countView.setTextColor(isSelected(selectedCategory) ? BinderApplicationDelegate.getColorResource(R.color.belrazo_blue) : BinderApplicationDelegate.getColorResource(R.color.belrazo_darkgray));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Styling selection comes from Observer2, which is a separate source from the entry's own
     * isSelected flag used by getItemViewType.
     */
    private boolean isSelected(CategoryEntry categoryEntry) {
        return Observer2.getInstance().isCategorySelected(categoryEntry);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        // Every kind shares one layout, so viewType is not consulted here.
        View view = inflater.inflate(R.layout.timeline_filter_item, null);
        view.setTag(new CategoryFilterViewHolder(view));
        return view;
    }

    /**
     * Caches the three child views of timeline_filter_item, so bindView does not call findViewById
     * on each bind.
     */
    private class CategoryFilterViewHolder {
        private final ImageView icon;
        private final TextView nameView;
        private final TextView countView;

        public CategoryFilterViewHolder(View base) {
            this.icon = (ImageView) base.findViewById(R.id.filter_icon);
            this.nameView = (TextView) base.findViewById(R.id.filter_name);
            this.countView = (TextView) base.findViewById(R.id.filter_num);
        }
    }


    public void refresh() {
        // Clearing before reloading avoids duplicates. The change notice comes last so the list
        // view redraws from the refilled, sorted data.
        super.clear();
        loadItems(showAll);
        super.notifyDataSetChanged();

    }


}
