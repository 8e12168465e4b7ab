package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.board.BinderTypes.OsType;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages.FileMessage;
import com.belrazo.proto.BelrazoMessages.UserAgent;

import java.util.List;

/**
 * 
 * FolderEntry is a wrapper to build one entry out of protobuf messages reflecting the User
 * Folder.
 * 
 */
public class FolderEntry extends TreeNode {
	private BinderManager context = null;
	private UserAgent item = null;
	private boolean loaded = false;
	private MeetProvider urlResolver = null;
	private Object agentId = null;

	/**
	 * Create a new entry for top-level tree.
	 * 
	 * @param context
	 *            binder manager.
	 */
	public FolderEntry(BinderManager context) {
		super();
		this.context = context;
	}

	/**
	 * Customize URL resolver.
	 * 
	 * @param urlResolver
	 *            URL processing policy handed to child file entries.
	 */
	public void setUrlResolver(MeetProvider urlResolver) {
		this.urlResolver = urlResolver;
	}

	/**
	 * Create a top-level tree item.
	 * 
	 * @param item
	 *            protobuf representation for User Folder.
	 */
	public void setItem(UserAgent item) {
		this.item = item;
	}

	/**
	 * Load child file entries from the given folder description.
	 * 
	 * @param folder
	 *            protobuf description.
	 */
	public void load(FileMessage folder) {
		this.clearChildren();
		for (FileMessage child : folder.getChildrenList()) {
			FileEntry subfolder = new FileEntry(this.context);
			subfolder.setUrlResolver(this.urlResolver);
			// Children are loaded unexpanded and take this folder's user ID as their agent ID.
			subfolder.load(child, this.getId(), false);
			this.addChild(subfolder);
		}
		// Until load runs, getChildren returns null rather than an empty list.
		loaded = true;
	}

	/**
	 * @return OS type of the computer the folder belongs to.
	 */
	public OsType getType() {
		// Requires setItem first. valueOf throws IllegalArgumentException if OsType has no
		// constant of that name.
		return OsType.valueOf(this.item.getUser().getType());
	}

	/**
	 * @return True if the folder ID is set and that user is online, False otherwise.
	 */
	public boolean isStarred() {
		// An empty ID gives false without asking the heartbeat manager.
		return StringUtils.isEmpty(this.getId()) ?
				false : this.context.getHeartbeatManager().isMemberOnline(this.getId());
	}

	/**
	 * Compare this folder name to the other folder name and retrieve result.
	 * 
	 * @param other
	 *            to compare to.
	 * @return -n, 0, n, depending on comparison result.
	 */
	public int compareByName(FolderEntry other) {
		// An empty own name sorts first whatever the other is. A null name on the other side makes
		// compareToIgnoreCase throw.
		return StringUtils.isEmpty(this.getName()) ? -1 : this.getName().compareToIgnoreCase(other.getName());
	}

	@Override
	public List<TreeNode> getChildren() {
		return loaded ? super.getChildren() : null;
	}

	/**
	 * @return folder ID.
	 */
	public String getId() {
		// Requires setItem first; with no item this throws NullPointerException.
		return this.item.getUser().getUserId();
	}

	/**
	 * @return true if the folder is read-only.
	 */
	public boolean isReadOnly() {
		return this.item != null && this.item.hasUser() ? this.item.getUser().getReadOnly() : false;
	}

	/**
	 * @return folder name.
	 */
	public String getName() {
		return this.item.getUser().getDisplayName();
	}

}
