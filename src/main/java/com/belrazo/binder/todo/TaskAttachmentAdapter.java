/*
 * List adapter for a task's attachments. Position 0 is always a header row for adding a file, and
 * each later position shows one BoardContents from an internal list. getView inflates a row of the
 * right type once per recycled view and keeps a view holder in its tag, then rebinds the row on
 * every call. File rows resolve their BoardContents to a PageItem through the callback's
 * BinderSession to get a thumbnail and a title. Clicks go through three listener objects shared by
 * all rows; these call back into this adapter's callback, getItem and resolveFile.
 */
package com.belrazo.binder.todo;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BoardContents;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.ImageLoadHelper;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TaskAttachmentAdapter extends BaseAdapter {

    /**
     * One listener instance each for header clicks, file clicks and long clicks is shared by every
     * row. Rows are told apart through their holder's position, not by giving each row its own
     * listener.
     */
    private final View.OnClickListener headerClickListener = new AttachmentAddClickListener(this);

    private final View.OnClickListener fileClickListener = new AttachmentFileClickListener(this);

    private final View.OnLongClickListener longClickListener = new AttachmentFileLongClickListener(
            this);

    /**
     * Package-visible so the listener classes can reach it. While it is null, clicks and file
     * resolution do nothing.
     */
    AttachmentCallback callback = null;

    /**
     * When true, the header row and its add label are disabled. File rows are not affected by it.
     */
    private boolean readOnly;

    /**
     * Attachments in display order: list index i appears at adapter position i + 1.
     */
    private List<BoardContents> attachments = new ArrayList<BoardContents>();

    /**
     * Hooks supplied by the host: the session used to turn attachments into files, the add and
     * open actions, and the lock state that disables labels.
     */
    public interface AttachmentCallback {
        BinderSession getFileManager();

        void onAddClick(View v);

        boolean isLocked();

        void onFileClick(PageItem file);
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public TaskAttachmentAdapter(AttachmentCallback callback) {
        this.callback = callback;
        notifyDataSetChanged();
    }

    /**
     * Duplicates, judged by contains and therefore by equals, are skipped so each attachment shows
     * once, and no redraw is triggered for them.
     */
    public void addAttachment(BoardContents contents) {
        if (!attachments.contains(contents)) {
            attachments.add(contents);
            notifyDataSetChanged();
        }
    }

    /**
     * Notifies even when the item was not in the list.
     */
    public void removeAttachment(BoardContents contents) {
        attachments.remove(contents);
        notifyDataSetChanged();
    }

    /**
     * A null list is ignored and keeps the current attachments. Otherwise the elements are copied
     * into the adapter's own list, so later changes to the caller's list do not show.
     */
    public void setAttachments(List<BoardContents> attachments) {
        if (attachments != null) {
            this.attachments.clear();
            this.attachments.addAll(attachments);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // Adds one for the header row, so with no attachments the count is 1.
        return attachments.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        Object ret = null;
        if (attachments != null) {
            // position 0 is the "add file" header
            int attPos = (position - 1);
            // Out-of-range positions yield null. For example, with 2 attachments, position 2 gives
            // index 1 and position 3 gives null.
            if (attPos >= 0 && attPos < attachments.size()) {
                ret = attachments.get(attPos);
            }
        }

        return ret;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The list passes back a recycled view of the same type, because getViewTypeCount and
        // getItemViewType describe the types. Only the binding is redone for such a view.
        if (convertView == null) {
            convertView = createItemView(parent.getContext(), position, parent);
        }
        bindItemView(convertView, parent.getContext(), position);
        return convertView;
    }

    private void bindItemView(View view, Context context, int position) {

        // Type 0 is a file row and type 1 is the header, as chosen by getItemViewType.
        switch (getItemViewType(position)) {
            case 0: {
                FileViewHolder fileViewHolder = (FileViewHolder) view.getTag();
                // Without this, a recycled row would open the attachment it showed before.
                fileViewHolder.position = position;
                BoardContents file = (BoardContents) getItem(position);

                PageItem page = resolveFile(file);

               // The title stays null when the file can't be resolved, which leaves the name empty
               // below.
               String title = null;
                if (page != null) {
                    if (page.loadThumbnail() != null) {
                        ImageLoadHelper.loadThumbnail(fileViewHolder.thumbView, page.loadThumbnail());
                    } else {
                        fileViewHolder.thumbView
                                .setImageResource(R.drawable.home_default_thumb_image);
                    }
                    title = BinderUtils.getPageName(page);
                    // A page without a name falls back to its type label.
                    if (TextUtils.isEmpty(title)) {
                        title = BinderUtils.getPageTypeLabel(page);
                    }
                } else {
                    fileViewHolder.thumbView.setImageResource(R.drawable.home_default_thumb_image);
                }
                if (!TextUtils.isEmpty(title)) {
                    fileViewHolder.nameView.setText(title);
                } else {
                    fileViewHolder.nameView.setText("");
                }

                // Names are greyed out while the callback reports the task as locked.
                fileViewHolder.nameView.setEnabled(!callback.isLocked());

            }
                break;
            case 1: {
                // In read-only mode the whole header row and its add label are disabled. Otherwise
                // the label's enabled state follows the lock state.
                view.setEnabled(!readOnly);

                HeaderViewHolder headerViewHolder = (HeaderViewHolder) view.getTag();
                if (headerViewHolder.addTextView != null && callback != null) {
                    if (readOnly) {
                        headerViewHolder.addTextView.setEnabled(false);
                    } else {
                        headerViewHolder.addTextView.setEnabled(!callback.isLocked());
                    }
                }
            }
                break;
            default:
                break;
        }

    }

    private View createItemView(Context context, int position, ViewGroup parent) {
        View ret = null;
        switch (getItemViewType(position)) {
            case 0: {
                ret = LayoutInflater.from(context).inflate(R.layout.task_attachment_file, null);
                // The holder attaches the shared click listeners to the row root once, when the
                // row is created.
                FileViewHolder fileViewHolder = new FileViewHolder(ret, fileClickListener,
                        longClickListener);
                fileViewHolder.position = position;
                ret.setTag(fileViewHolder);
                break;
            }
            case 1: {
                ret = LayoutInflater.from(context).inflate(R.layout.task_attachment_file_header,
                        null);
                HeaderViewHolder headerViewHolder = new HeaderViewHolder(ret, headerClickListener);
                ret.setTag(headerViewHolder);
            }
                break;
            default:
                break;
        }

        return ret;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 maps to type 1 (header), and every other position maps to type 0 (file).
        return ((position == 0) ? 1 : 0);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Resolves in a fixed order. If the contents carry attachment ids, the first record fetched
     * for them is used. Only when there are no ids does it try the first entry of "pages", then
     * the first entry of "pagegroups". When ids exist but the fetch returns nothing, it returns
     * null without trying pages. It also returns null when the callback, the session or every
     * source is missing or empty.
     */
    final PageItem resolveFile(BoardContents boardContents) {
        PageItem retFile = null;

        if (callback != null && boardContents != null) {
            BinderSession binderSession = callback.getFileManager();
            if (binderSession != null) {
                List<Long> attIDs = boardContents.getAttachmentIds();
                if (attIDs != null && !attIDs.isEmpty()) {
                    List<PageGroupItem> files = binderSession.fetchRecordsByIds(attIDs);
                    retFile = (files != null && !files.isEmpty()) ? files.get(0) : null;
                } else {
                    // fall back to the referenced pages, then page groups
                    Map<String, List> attachments = boardContents.getBoardItems();
                    if (attachments != null) {
                        List pList = attachments.get("pages");
                        if (pList != null && !pList.isEmpty()) {
                            retFile = binderSession.resolveHandle(pList.get(0));
                        }

                        if (retFile == null) {
                            List fList = attachments.get("pagegroups");
                            if (fList != null && !fList.isEmpty()) {
                                retFile = binderSession.findRecord((fList.get(0)));
                            }
                        }
                    }
                }
            }
        }

        return retFile;
    }

    /**
     * Both listeners go on the row root. The row is identified by the position field, which is set
     * each time the view is bound.
     */
    static class FileViewHolder extends BaseViewHolder {

        public FileViewHolder(View root, View.OnClickListener lsn, View.OnLongClickListener lsn2) {
            thumbView = (ImageView) root.findViewById(R.id.iv_file_thumbnail);
            nameView = (TextView) root.findViewById(R.id.tv_file_name);
            root.setOnClickListener(lsn);
            root.setOnLongClickListener(lsn2);
        }
    }

    /**
     * Holds the add label that bindItemView enables or disables. The icon view is looked up but
     * not bound here.
     */
    private static class HeaderViewHolder {
        public TextView addTextView;
        public ImageView iconView;

        public HeaderViewHolder(View root, View.OnClickListener lsn) {
            addTextView = (TextView) root.findViewById(R.id.add_file_text_view);
            root.setOnClickListener(lsn);
            iconView = (ImageView) root.findViewById(R.id.iv_file_thumbnail);
        }
    }

    /**
     * Fields shared by file rows; position is the adapter position the row was last bound to.
     */
    private static class BaseViewHolder {
        public TextView nameView;
        public ImageView thumbView;
        public int position;
    }
}
