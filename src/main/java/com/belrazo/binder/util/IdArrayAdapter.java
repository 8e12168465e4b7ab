/*
 * String ArrayAdapter whose getItemId returns the entry at the same position in the supplied id
 * array, so every position must fall within that array.
 */
package com.belrazo.binder.util;

import android.content.Context;
import android.widget.ArrayAdapter;

final class IdArrayAdapter extends ArrayAdapter<String> {
    final int[] itemIds;

    IdArrayAdapter(Context context, int i, int[] newItemIds) {
        super(context, i);
        itemIds = newItemIds;
    }

    @Override
    public long getItemId(int position) {
        return itemIds[position];
    }
}
