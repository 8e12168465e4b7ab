package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.board.BinderTypes.PreviewType;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages.FileMessage;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * FileEntry describes a file or folder in the Binder tree.
 * 
 */
public class FileEntry extends TreeNode {
	private static final Logger LOG = LoggerFactory.getLogger(FileEntry.class);

	private Object data = null;
	private String agentId = null;
	private FileMessage file = null;
	private boolean expanded;
	private MeetProvider urlResolver = null;
	private String displayName = null;
	private String alternateName = null;
	private BinderManager context = null;

	/**
	 * Create an empty file entry.
	 * 
	 * @param context
	 *            binder manager.
	 */
	public FileEntry(BinderManager context) {
		super();
		this.context = context;
	}

	/**
	 * Install URL resolution policy.
	 * 
	 * @param urlResolver
	 *            See {@link MeetProvider}.
	 */
	public void setUrlResolver(MeetProvider urlResolver) {
		this.urlResolver = urlResolver;
	}

	/**
	 * @return Agent ID which manages the File.
	 */
	public String getAgentId() {
		return this.agentId;
	}

	/**
	 * Load the entry from a protobuf description, or, when expanding, build child entries from its children.
	 * 
	 * @param file
	 *            protobuf description.
	 * @param agentId
	 *            agent ID.
	 * @param expand
	 *            true to build child entries instead of attaching the description.
	 */
	public void load(FileMessage file, String agentId, boolean expand) {
		// Without expanding, only the description and agent ID are stored. Expanding reads neither
		// argument's agent ID; it uses what this entry already holds, so it must have been loaded
		// without expanding first.
		if (!expand) {
			this.agentId = agentId;
			this.file = file;
		} else {
			this.clearChildren();
			// Existing children were cleared above, so expanding twice rebuilds the list rather
			// than appending duplicates.
			for (FileMessage child : file.getChildrenList()) {
				FileEntry subfolder = new FileEntry(context);
				subfolder.setUrlResolver(urlResolver);
				FileMessage.Builder subfile = child.toBuilder();
				// Each child gets this entry's current path as its parent path. If no description
				// is attached yet, that path is null.
				subfile.setParentPath(this.getPath());
				subfolder.load(subfile.build(), this.agentId, false);
				this.addChild(subfolder);
			}
		}
		// This flag alone decides whether getChildren exposes the child list. Loading without
		// expanding hides any children again.
		this.expanded = expand;
	}

	/**
	 * Build a name from the given prefix and the file name and register it in the cache store.
	 * 
	 * @param value
	 *            name prefix.
	 */
	public void setAlternateName(String value) {
		// Generate alternate name.
		String suffix = value + "_" + file.getName();

		// Put into cache storage.
		context.getCacheStore().put(value, suffix);

		// Install.
		alternateName = suffix;
	}

	/**
	 * Build a name from the given prefix and the file name, register it in the cache store and use it as preview URL.
	 * 
	 * @param value
	 *            name prefix.
	 */
	public void setDisplayName(String value) {
		// Generate display name.
		String suffix = value + "_" + file.getName();

		// Put into cache storage.
		context.getCacheStore().put(value, suffix);

		// Install.
		displayName = suffix;
	}

	/**
	 * @return Preview URL for 100 x 100 pixels.
	 */
	public String getPreviewUrl() {
		String tempUrl = null;
		// A display name wins over a generated URL. Without a resolver the result is an empty
		// string, and if encoding fails it is null.
		if (displayName != null) {
			tempUrl = displayName;
		} else {
			if (urlResolver == null) {
				tempUrl = "";
			} else {
				String refUrl = null;
				try {
					refUrl = "/agent/" + this.agentId + "/preview?path="
							+ StringUtils.encodeUrl(this.getPath(), "utf-8") + "&width=100&height=100";
				} catch (UnsupportedEncodingException e) {
					LOG.error(e.getMessage());
					refUrl = null;
				}
				if (refUrl != null) {
					tempUrl = urlResolver.buildMeetLink(null, refUrl, this);
				}
			}
		}
		return tempUrl;
	}

	@Override
	public List<TreeNode> getChildren() {
		// Until expanded, this returns null rather than an empty list.
		return expanded ? super.getChildren() : null;
	}

	/**
	 * @return Path for current entry.
	 */
	public String getPath() {
		// Joins parent path and name with a backslash, so parent "docs" and name "a.pdf" give
		// "docs\a.pdf". An empty parent path gives the bare name.
		return file != null ? (file.hasParentPath() && !StringUtils.isEmpty(file.getParentPath()) ?
				file.getParentPath() + '\\' + file.getName() : file.getName()) : null;
	}

	/**
	 * @return Final name of the file
	 */
	public String getName() {
		return file != null ? (file.hasAlternateName() && !StringUtils.isEmpty(file.getAlternateName()) ?
				file.getAlternateName() : file.getName()) : null;
	}

	/**
	 * @return true if file can be previewed.
	 */
	public boolean isPreviewable() {
		boolean retValue = false;
		if (file != null) {
			retValue = file.getPreviewable();
		} else {
			LOG.debug("ENTRY: isPreviewable, name=" + this.getName() + ", previewable=" + retValue);
		}
		return retValue;
	}

	/**
	 * 
	 * @return Preview type, or null if none is set.
	 */
	public PreviewType getPreviewType() {
		// Maps by constant name; valueOf throws IllegalArgumentException if PreviewType has no
		// constant of that name.
		return file != null && file.hasPreviewType() ? PreviewType.valueOf(file.getPreviewType()) : null;
	}

	/**
	 * @return Size of the file, or 0 if there is no file.
	 */
	public long getSize() {
		return file != null ? file.getFileSize() : 0;
	}

	/**
	 * @return Last modification time in milliseconds, or 0 if there is no file.
	 */
	public long getLastModified() {
		// Seconds to milliseconds in long arithmetic, so 1500 becomes 1500000.
		return file != null ? file.getLastModifiedSeconds() * 1000L : 0;
	}
}
