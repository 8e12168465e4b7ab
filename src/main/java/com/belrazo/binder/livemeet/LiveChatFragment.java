/*
 * Shows the live meeting's chat: comments from the session fill a list with separate layouts for
 * the user's own and others' messages, bus events add, refresh or remove rows, and typed text is
 * sent through the presenter. onCreate must find a presenter from MeetManager; otherwise it
 * finishes the activity, leaving the adapter null and the fragment unregistered. currentMember,
 * read from the session once in onCreate, decides both the row layout and whether the context menu
 * offers Delete or Reply. Replying, from the menu or an avatar long press, prefills the input with
 * an @mention.
 */
package com.belrazo.binder.livemeet;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.adapter.BaseListAdapter;
import com.belrazo.binder.board.BinderController;
import com.belrazo.binder.board.BoardEntry;
import com.belrazo.binder.board.CommentResource;
import com.belrazo.binder.board.LiveMeetPresenter;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.fragment.ChildFragmentHost;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.ClipboardUtil;
import com.belrazo.binder.widget.MXAvatarImageView;
import com.belrazo.jhk.R;

import java.net.URI;
import java.util.List;

public class LiveChatFragment extends ChildFragmentHost implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Uses two row layouts. Type 0 is for messages whose roster id equals the current member's
     * owner name (its roster id); type 1 is for every other message.
     */
    private class ChatAdapter extends BaseListAdapter<CommentResource> {
        public ChatAdapter(Context context) {
            super(context);
        }

        @Override
        public int getItemViewType(int position) {
            CommentResource resource = getItem(position);
            // A null resource, a null roster id or an unknown current member always falls back
            // to type 1, the sender layout.
            if (resource == null || resource.getRosterId() == null) {
                return 1;
            } else {
                if (currentMember != null) {
                    return resource.getRosterId().equals(currentMember.getOwnerName()) ? 0 : 1;
                } else {
                    return 1;
                }
            }
        }

        @Override
        public int getViewTypeCount() {
            // Has to equal the count of values getItemViewType can return, 0 and 1, so recycled
            // rows are only reused for the same layout.
            return 2;
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            CommentResource resource = super.getItem(position);
            // Reads the ChatViewHolder that newView stored as the row's tag.
            ChatViewHolder holder = (ChatViewHolder) view.getTag();

            // true selects the other-sender branch, the only layout that has a name field.
            bindViewHolder(holder, resource, getItemViewType(position) == 1);
        }

        /**
         * Nothing is bound while meetSession is null, so a reused row keeps its old contents. The
         * avatar path comes from the roster entry's upload URI when the comment maps to an entry,
         * otherwise from the comment's own URI; a null URI gives a null path.
         */
        private void bindViewHolder(ChatViewHolder holder, CommentResource resource, boolean from) {
            if (meetSession != null) {
                if (resource != null) {
                    BoardEntry entry = meetSession.getRosterForComment(resource);
                    if (from) {
                        if (holder.actorName != null && entry != null) {
                            holder.actorName.setText(entry.getDisplayTitle());
                        }
                    }
                    holder.textContent.setText(resource.getText());

                    URI uri;
                    if (entry != null) {
                        uri = entry.getUploadUri();
                    } else {
                        uri = resource.buildUri();
                    }
                    if (holder.avatar != null) {
                        // onLongClick reads this tag to build the @mention; a null entry makes
                        // that long press return false.
                        holder.avatar.setTag(entry);
                        String path = uri != null ? uri.getPath() : null;
                        holder.avatar.setAvatar(path, ContactItem.getSortLetter(entry));
                        holder.avatar.setPresenceVisible(false);
                    }

                } else {
                    // A null comment only clears the text; name and avatar keep whatever the
                    // reused row showed.
                    holder.textContent.setText("");
                }
            }
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int type) {
            RelativeLayout view = null;
            // The row type is recomputed from the position instead of taken from the type
            // argument.
            int type1 = getItemViewType(position);
            ChatViewHolder holder = new ChatViewHolder();
            switch (type1) {
                case 0:
                    view = (RelativeLayout) android.view.View.inflate(parent.getContext(), R.layout.row_chat_talk_to, null);
                    holder.textContent = (TextView) view.findViewById(R.id.tv_talk_content);
                    holder.textContent.setTextColor(0xFFFFFFFF);
                    holder.avatar = (MXAvatarImageView) view.findViewById(R.id.avatar);
                    break;
                case 1:
                    view = (RelativeLayout) android.view.View.inflate(parent.getContext(), R.layout.row_chat_talk_from, null);
                    holder.actorName = (TextView) view.findViewById(R.id.tv_actor_name);
                    holder.actorName.setTextColor(0xFFFFFFFF);
                    holder.textContent = (TextView) view.findViewById(R.id.tv_talk_content);
                    holder.textContent.setTextColor(0xFFFFFFFF);
                    holder.avatar = (MXAvatarImageView) view.findViewById(R.id.avatar);
                    // Only other senders' avatars get the long-press handler, so only their rows
                    // can start an @mention that way.
                    holder.avatar.setOnLongClickListener(LiveChatFragment.this);
                    break;
            }
            // view is null only for a type other than 0 or 1, which getItemViewType does not
            // produce.
            if (view != null) {
                view.setTag(holder);
            }
            return view;
        }

        private class ChatViewHolder {
            TextView textContent;
            MXAvatarImageView avatar;
            public TextView actorName;

        }
    }

    private LiveMeetPresenter chatController;
    private BinderController meetSession;
    private ChatAdapter chatAdapter;
    private ChatListener listener;
    private EditText commentEditText;
    View.OnCreateContextMenuListener contextMenuListener = new ChatContextMenuListener(this);
    /**
     * Package-visible for ChatContextMenuListener. It stays null when the session is missing, and
     * then every row uses the other-sender layout and the menu offers Reply, never Delete.
     */
    BoardEntry currentMember;

    public void setListener(ChatListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatController = MeetManager.getMeetModel();
        // Without a presenter the activity is finished, chatAdapter stays null and the fragment is
        // never registered on the bus.
        if (chatController == null) {
            getActivity().finish();
        } else {
            meetSession = (BinderController) chatController.getLiveModel();
            if (meetSession != null) {
                // Read only here, so rows and menus use this value for the fragment's lifetime.
                currentMember = meetSession.roundUpToHundred();
            }
            chatAdapter = new ChatAdapter(getActivity());
            MeetEventBus.registerEvents(this);
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with registerEvents in onCreate, stopping bus delivery before teardown.
        MeetEventBus.unregisterEvents(this);
        super.onDestroy();
        AndroidUtils.hideSoftInput(getActivity(), getView());
    }

    @Subscribe
    public void onBoardViewEvent(MeetEventBus.PairEvent event) {
        switch (event.getEventType()) {
            //add chat message
            case 778:
                if (chatAdapter != null) {
                    // event.first must be a CommentResource for add and delete events, or the cast
                    // throws ClassCastException.
                    chatAdapter.addItem((CommentResource) event.first);
                }
                break;
            //refresh the chat list
            case 779:
                if (chatAdapter != null) {
                    chatAdapter.notifyDataSetChanged();
                }
                break;
            case 780://delete chat message
                if (chatAdapter != null) {
                    chatAdapter.remove((CommentResource) event.first);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_live_chat, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // chatAdapter is null here if onCreate finished the activity, so the list gets no adapter.
        super.getListView().setDivider(null);
        super.getListView().setAdapter(chatAdapter);
        super.getListView().setOnCreateContextMenuListener(contextMenuListener);

        Button btnSend = (Button) view.findViewById(R.id.btn_send);
        btnSend.setOnClickListener(this);

        commentEditText = (EditText) view.findViewById(R.id.et_comments);
        // The watcher shows btnSend only while the field has text.
        commentEditText.addTextChangedListener(new ChatTextWatcher(this, btnSend));

        if (meetSession != null) {
            List<CommentResource> resources = meetSession.getSortedComments();
            // A null or empty comment list leaves the adapter untouched rather than clearing it.
            if (resources != null && !resources.isEmpty()) {
                chatAdapter.setItems(resources);
            }
        }
    }

    /**
     * Empty input sends nothing and keeps the field; otherwise the field is cleared and the text
     * goes to createChatMessage, which is skipped when there is no presenter.
     */
    private void sendMessage(View view) {
        AndroidUtils.hideSoftInput(view.getContext(), view);
        Editable comments = commentEditText.getText();
        if (comments != null && comments.length() != 0) {
            commentEditText.setText("");
            if (chatController != null) {
                chatController.createChatMessage(comments.toString());
            }
        }
    }

    private void hideKeyboardAndSend(View view) {
        AndroidUtils.hideSoftInput(view.getContext(), view);
        sendMessage(view);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_send:
                hideKeyboardAndSend(v);
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.avatar:
                BoardEntry entry = (BoardEntry) view.getTag();
                if (entry == null) {
                    return false;
                }
                commentEditText.setText("@" + entry.getBoardDescription() + " " + entry.getBoardTitle() + " ");
                // Puts the cursor at the end of the prefill: '@' and two spaces add 3 characters,
                // so description 'Ann' and title 'Lee' give '@Ann Lee ' and position 3 + 3 + 3 =
                // 9.
                commentEditText.setSelection(entry.getBoardDescription().length() + entry.getBoardTitle().length() + 3);
                showKeyboard(commentEditText);
                break;

            default:
                break;
        }
        return true;
    }

    private void showKeyboard(final TextView commentEditText) {
        InputMethodManager mImm = (InputMethodManager) commentEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT flags the request as not made explicitly by the user.
        mImm.showSoftInput(commentEditText, InputMethodManager.SHOW_IMPLICIT);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        CommentResource resource = (CommentResource) super.getListView().getItemAtPosition(info.position);
        if (resource == null) {
            return false;
        } else {

            // ChatContextMenuListener gives Copy order 0 and both Delete and Reply order 1 with
            // the same id, so the title check below tells the last two apart.
            switch (item.getOrder()) {
                case 0:
                    ClipboardUtil.copyText(getActivity(), resource.getText());
                    break;
                case 1:
                    // Matches the title against the Delete resource string used when the menu was
                    // built; any other title is treated as Reply.
                    if (item.getTitle().equals(getActivity().getString(R.string.Delete))) {
                        meetSession.deleteOfflineComment(resource);
                    } else {
                        BoardEntry entry = meetSession.getRosterForComment(resource);
                        if (entry == null) {
                            // No roster entry for the comment means no @mention; false is returned
                            // without calling the parent.
                            return false;
                        }
                        commentEditText.setText("@" + entry.getBoardDescription() + " " + entry.getBoardTitle() + " ");
                        commentEditText.setSelection(entry.getBoardDescription().length() + entry.getBoardTitle().length() + 3);
                        showKeyboard(commentEditText);
                        commentEditText.performClick();
                    }
                    break;
            }
            // The parent's result is returned even after the item has been handled here.
            return super.onContextItemSelected(item);
        }
    }

    public static interface ChatListener {
    }
}
