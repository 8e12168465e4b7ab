/*
 * Popup menu of actions on one message. The caller sets a target and a listener, then passes a bit
 * set to addItemsForFlags, and each chosen item reports its id and the target back to the
 * listener. Each flag bit is also the menu item id, so the listener receives the same value that
 * added the item. The favorite and pin items need the target to be a chat feed item, so setTarget
 * must be called before addItemsForFlags.
 */
package com.belrazo.binder.conversation;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.FeatureToggles;
import com.belrazo.binder.chat.FeedItem;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

public class MessageActionMenu extends PopupMenu implements PopupMenu.OnMenuItemClickListener {

    /**
     * May be any object; only a chat FeedItem enables the favorite and pin entries.
     */
    private Object target = null;
    /**
     * Null until set; while it is null, clicks are consumed with no effect.
     */
    private ActionCallback listener = null;

    public MessageActionMenu(View anchor) {
        super(anchor.getContext(), anchor);
        setOnMenuItemClickListener(this);
    }

    public interface ActionCallback {
        void onItemSelected(int action, Object target);
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public void setListener(ActionCallback listener) {
        this.listener = listener;
    }

    // each set flag adds its menu item; to-do and download also depend on the app's settings
    public void addItemsForFlags(int flags) {
        // Bits are tested in this fixed order, which becomes the menu order, not in numeric order.
        // Example: flags 0x2005 add Favorite or Unfavorite first, then Share, then Delete.
        if ((flags & 0x2000) != 0) {
            addMenuItem(8192);
        }

        if ((flags & 1) != 0) {
            addMenuItem(1);
        }

        if ((flags & 2) != 0) {
            addMenuItem(2);
        }

        if ((flags & 0x800) != 0) {
            addMenuItem(2048);
        }

        if ((flags & 0x80) != 0) {
            // The to-do item also needs the to-do feature to be enabled, and the download item
            // needs downloads to be enabled; otherwise their flags add nothing.
            if (FeatureToggles.getInstance().isTodoEnabled())
                addMenuItem(128);
        }

        if ((flags & 0x200) != 0) {
            if (UiUtils.isDownloadsEnabled(BinderApplicationDelegate.getContext()))
                addMenuItem(512);
        }

        if ((flags & 0x1000) != 0) {
            addMenuItem(4096);
        }

        if ((flags & 4) != 0) {
            addMenuItem(4);
        }

        if ((flags & 8) != 0) {
            addMenuItem(8);
        }

        if ((flags & 0x400) != 0) {
            addMenuItem(1024);
        }

        if ((flags & 0x10) != 0) {
            addMenuItem(16);
        }

        if ((flags & 0x20) != 0) {
            addMenuItem(32);
        }

        if ((flags & 0x40) != 0) {
            addMenuItem(64);
        }

        if ((flags & 0x4000) != 0) {
            addMenuItem(16384);
        }
    }

    private void addMenuItem(int flag) {
        // Each case adds one item whose id equals the flag. A flag with no case adds nothing.
        switch (flag) {
            case 8192:
                // If the target is not a chat FeedItem, this flag is dropped without a menu item.
                if (this.target instanceof FeedItem) {
                    super.getMenu().add(Menu.NONE, 8192, Menu.NONE,
                            ((FeedItem) target).getFeed().isFavorite() ? R.string.Unfavorite : R.string.Favorite);
                }
                break;
            case 4096:
                if (this.target instanceof FeedItem) {
                    // The title is resolved to a string here, while the favorite entry passes the
                    // resource id directly.
                    super.getMenu().add(Menu.NONE, 4096, Menu.NONE,
                            BinderApplicationDelegate.getString(((FeedItem) target).getFeed().isPinned() ?
                                    R.string.Unpin_to_This_Binder : R.string.Pin_to_This_Binder));
                }
                break;

            case 1:
                super.getMenu().add(Menu.NONE, 1, Menu.NONE, R.string.Share);
                break;
            case 8:
                super.getMenu().add(Menu.NONE, 8, Menu.NONE, R.string.Annotation);
                break;
            case 2048:
                super.getMenu().add(Menu.NONE, 2048, Menu.NONE, R.string.Save_to_Album);
                break;
            case 2:
                super.getMenu().add(Menu.NONE, 2, Menu.NONE, R.string.Copy_to);
                break;
            case 1024:
                super.getMenu().add(Menu.NONE, 1024, Menu.NONE, R.string.Edit);
                break;
            case 16:
                super.getMenu().add(Menu.NONE, 16, Menu.NONE, R.string.Comments);
                break;
            case 32:
                super.getMenu().add(Menu.NONE, 32, Menu.NONE, R.string.Belrazo_Clip);
                break;
            case 64:
                super.getMenu().add(Menu.NONE, 64, Menu.NONE, R.string.Meet);
                break;
            case 128:
                super.getMenu().add(Menu.NONE, 128, Menu.NONE, R.string.Add_a_To_Do);
                break;
            case 256:
                super.getMenu().add(Menu.NONE, 256, Menu.NONE, R.string.Rotate);
                break;
            case 4:
                super.getMenu().add(Menu.NONE, 4, Menu.NONE, R.string.Delete);
                break;
            case 512:
                super.getMenu().add(Menu.NONE, 512, Menu.NONE, R.string.Download);
                break;
            case 16384:
                super.getMenu().add(Menu.NONE, 16384, Menu.NONE, R.string.Play);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returning true marks the click handled even when no listener is set.
        if (this.listener != null) {
            this.listener.onItemSelected(item.getItemId(), this.target);
        }
        return true;
    }
}
