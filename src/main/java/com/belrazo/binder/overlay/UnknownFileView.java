/*
 * Placeholder page for a file it cannot render, showing the file name and a readable size from an
 * inflated layout. bindPage fills both only for PageGroupItem pages; any other page leaves the
 * text as it was.
 */
package com.belrazo.binder.overlay;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.belrazo.binder.board.BasePage;
import com.belrazo.binder.board.BoardPage;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.jhk.R;

public class UnknownFileView extends ZoomFrameLayout {
    private final TextView fileNameView;
    private final TextView fileSizeView;

    private BasePage pageModel;

    public UnknownFileView(Context context) {
        super(context);

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Inflated with attach set to true so the layout's views become children and the lookups
        // below find them.
        layoutInflater.inflate(R.layout.unknown_file_view, this, true);

        fileNameView = (TextView) super.findViewById(R.id.tv_file_name);
        fileSizeView = (TextView) super.findViewById(R.id.tv_file_size);
    }

    public void setPageViewModel(BasePage model) {
        this.pageModel = model;
    }

    /**
     * The size comes from the BoardPage built by createGroupView and is formatted by
     * Formatter.formatFileSize into units such as kB or MB; with no BoardPage the size text is
     * left unchanged.
     */
    public void bindPage(PageItem pageItem) {
        if (pageItem instanceof PageGroupItem) {
            if (fileNameView != null) {
                fileNameView.setText(BinderUtils.getPageName(pageItem));
            }
            if (fileSizeView != null) {
                BoardPage bp = ((PageGroupItem) pageItem).createGroupView();
                if (bp != null) {
                    long size = bp.getResourceSize();
                    fileSizeView.setText(Formatter.formatFileSize(getContext(), size));
                }
            }
        }
    }

}
