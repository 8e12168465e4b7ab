/*
 * Feeds a pager with one page per category entry, kept in an ordered list that callers add to,
 * replace in and remove from. Each page is a BinderCategoryFragment built from a key derived from
 * the entry plus its list index. getItemPosition later checks the fragment's current category and
 * stored index against the list, which tells the pager whether to keep the page or rebuild it. Two
 * entries count as the same category when they share a kind (empty, selected, expanded or plain)
 * and, for expanded ones, a sort key, or for plain ones, a count. No method here calls
 * notifyDataSetChanged after changing the list.
 */
package com.belrazo.binder.category;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.CategoryEntry;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinderCategoryAdapter extends FragmentStatePagerAdapter {
    private static Logger LOG = LoggerFactory.getLogger(BinderCategoryAdapter.class);

    private List<CategoryEntry> categories = new ArrayList<>();
    /**
     * Last fragment the pager reported as primary, recorded by setPrimaryItem.
     */
    private Fragment currentFragment;

    public BinderCategoryAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Inserts the whole collection at pos without any duplicate check; pos must lie between 0 and
     * the current size or List.addAll throws.
     */
    public void addCategories(int pos, Collection<CategoryEntry> list) {
        categories.addAll(pos, list);
    }

    /**
     * Linear search using isSameCategory rather than equals, so a separately built entry of the
     * same kind and key is found; a null argument or no match gives -1.
     */
    public int indexOfCategory(CategoryEntry category) {
        if (categories == null || category == null) {
            return -1;
        }
        int idx = 0;
        for (CategoryEntry c : categories) {
            if (isSameCategory(c, category)) {
                return idx;
            }

            idx++;
        }

        return -1;
    }

    /**
     * Removes only the first entry matching by isSameCategory; a null argument or no match leaves
     * the list unchanged.
     */
    public void removeCategory(CategoryEntry category) {
        if (category != null) {
            Iterator<CategoryEntry> it = categories.iterator();
            while (it.hasNext()) {
                if (isSameCategory(category, it.next())) {
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * Puts newC in the slot of the first entry of the same category and returns that slot, or -1
     * when newC is null or nothing matches; the slot is looked up with List.indexOf on the matched
     * element.
     */
    public int replaceCategory(CategoryEntry newC) {
        if (newC != null) {
            for (CategoryEntry c : categories) {
                if (isSameCategory(newC, c)) {
                    int idx = categories.indexOf(c);
                    categories.set(idx, newC);
                    return idx;
                }
            }
        }

        return -1;
    }

    // Page title.
    @Override
    public CharSequence getPageTitle(int position) {

        // An index at or past the end gives an empty title instead of throwing; the position is
        // expected to be non-negative.
        if (categories == null || position >= getCount()) {
            return "";
        }

        CategoryEntry entry = categories.get(position);
        // Selected entries show a fixed localized label instead of their own name.
        if (entry.isSelected()) {
            return BinderApplicationDelegate.getString(R.string.Business_Library);
        }

        return entry.getCategoryName();
    }

    // Add a category if it doesn't exist.
    // Return true if the category is not found and added.
    // Return false if the category is found and ignored.
    public boolean addCategoryIfAbsent(CategoryEntry category) {

        boolean duplicate = false;

        for (CategoryEntry c : categories) {
            // Matching uses isSameCategory, so a different object of the same kind and key counts
            // as already present and is not added.
            if (isSameCategory(c, category)) {
                duplicate = true;
                break;
            }
        }

        if (!duplicate) {
            categories.add(category);
        }

        return !duplicate;
    }

    public CategoryEntry getCategory(int position) {
        // Returns null instead of throwing for any index outside 0 to size-1.
        if (position < 0 || position >= categories.size()) {
            return null;
        } else {
            return categories.get(position);
        }

    }

    // Item position: -2 means the page has moved or is gone, -1 means unchanged.
    @Override
    public int getItemPosition(Object object) {

        if (categories == null) {
            return -2;
        }

        BinderCategoryFragment f = (BinderCategoryFragment) object;
        // The fragment resolves its stored key through the dispatcher, so this is the current
        // entry, or null while the fragment is being removed.
        CategoryEntry c = f.getCategory();
        if (c == null) {
            return -2;
        }

        // The page is kept (-1) only if its category is still in the list at the same index the
        // fragment was created with. For example, a fragment made for index 2 whose category now
        // sits at index 1 gets -2 and is rebuilt. indexOf here uses equals, not isSameCategory.
        int pos = categories.indexOf(c);
        int cIdx = f.getCategoryIndex();
        if (pos != -1 && cIdx == pos) {
            return -1;
        }

        return -2;
    }

    // Page fragment for the given position.
    @Override
    public Fragment getItem(int position) {
        CategoryEntry category;

        category = categories.get(position);

        if (category == null) {
            return new Fragment();
        } else {
            // The fragment receives only a string key and its index, not the entry, and looks the
            // entry up again when it is created.
            return BinderCategoryFragment.newInstance(categoryKey(category), position);
        }
    }

    /**
     * Expanded entries are keyed by their sort key and all others by their count as a string, the
     * same fields isSameCategory compares.
     */
    private String categoryKey(CategoryEntry category) {
        String key;

        if (category.isExpanded()) {
            key = category.getSortKey();
        } else {
            key = String.valueOf(category.getCount());
        }

        return key;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        try {
            // An IllegalStateException from the base class while it removes the fragment is logged
            // and swallowed, so paging carries on.
            super.destroyItem(container, position, object);
        } catch (IllegalStateException e) {
            LOG.error("BinderCategoryAdapter", "destroyItem()", e);
        }
    }

    // Page count.
    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        Fragment fragment = (Fragment) object;
        if (fragment != currentFragment) {
            currentFragment = fragment;
        }
    }

    /**
     * Kinds are checked first. Within the same kind, empty or selected entries always match,
     * expanded ones compare sort keys with equals, and plain ones compare counts. Both arguments
     * must be non-null.
     */
    public boolean isSameCategory(CategoryEntry category1, CategoryEntry category2) {
        boolean ret;

        if (isSameType(category1, category2)) {
            // Special categories ( empty/selected ) treated the same.
            if ((category1.isEmpty() && category2.isEmpty())
                    || (category1.isSelected() && category2.isSelected())) {
                ret = true;
            } else if (category1.isExpanded() && category2.isExpanded()) {
                ret = category1.getSortKey().equals(category2.getSortKey());
            } else {
                ret = category1.getCount() == category2.getCount();
            }

        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * True when both entries fall in the same one of four groups: empty, selected, expanded, or
     * none of these. An entry with several flags set can match in more than one group.
     */
    public boolean isSameType(CategoryEntry category1, CategoryEntry category2) {
        return (category1.isEmpty() && category2.isEmpty())
                || (category1.isSelected() && category2.isSelected())
                || (category1.isExpanded() && category2.isExpanded())
                || (!category1.isEmpty() && !category1.isSelected() && !category1.isExpanded()
                && !category2.isEmpty() && !category2.isSelected() && !category2.isExpanded());
    }

}
