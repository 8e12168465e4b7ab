package com.belrazo.binder.filedialog;

class SpanSizeLookup extends android.support.v7.widget.GridLayoutManager.SpanSizeLookup {
    final FilesFragment fragment;

    SpanSizeLookup(FilesFragment fragment) {
        this.fragment = fragment;
    }

    // header rows span the whole grid, other items take one cell
    @Override
    public int getSpanSize(int position) {
        // With no adapter, every position spans the full count returned by gridLayoutManager.b().
        return fragment.filesAdapter != null && !fragment.filesAdapter.isHeader(position) ? 1 : fragment.gridLayoutManager.getSpanCount();
    }
}
