/*
 * Drives an AgentView that browses and uploads files on one computer. After bindContext registers
 * it on the bus, numbered messages load the top level or a folder's children, refresh previews,
 * hide progress or report errors, until unbindContext unregisters it. For a read-only computer it
 * manages the passcode through PasscodeCache. The prompt is a dialog whose confirm goes to
 * PasscodeDialogListener, or a token event carrying the text input. A correct passcode is applied
 * with ContactManager.updateItem and the view is refreshed.
 */
package com.belrazo.binder.ae;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.apps.agent.AgentItem;
import com.belrazo.binder.apps.agent.AgentPresenter;
import com.belrazo.binder.apps.agent.AgentRequest;
import com.belrazo.binder.apps.agent.AgentView;
import com.belrazo.binder.apps.agent.PasscodeHandler;
import com.belrazo.binder.board.AbstractDownloadManager;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.ContactManager;
import com.belrazo.binder.board.FileEntry;
import com.belrazo.binder.board.FolderEntry;
import com.belrazo.binder.board.TreeNode;
import com.belrazo.binder.message.EmptyMessage;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.MimeTypes;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages;

import java.util.ArrayList;
import java.util.List;

public class DesktopUploadPresenter
		implements AgentPresenter, PasscodeHandler
{
	FolderEntry computer = null;
	AgentView view = null;
	/**
	 * Items whose preview URL was still empty when updateEntry saw them, kept so a type 5 message
	 * can fill it in later.
	 */
	private List<AgentItem> entries = null;
	PasscodeCache passcodeCache = null;
	private Context context;

	DesktopUploadPresenter(FolderEntry platform, AgentView v) 
	{
		computer = platform;
		view = v;
		if (view != null) {
			// The view shows loading until a message delivers the first listing.
			view.setLoading(true);
		}
		entries = new ArrayList<AgentItem>();
		
		passcodeCache = new PasscodeCache(platform);
	}
	
	@Override
	public ArrayList<AgentItem> onEvent(String path, Object data ) 
	{
		if (computer != null) {
			// A null payload at path "/" removes the computer from ContactManager. Any non-null
			// payload is added as a FileEntry group. The method always returns null.
			if (path.equals("/") && data == null) {
				ContactManager.getInstance().deleteItem(computer);
			} else if (data != null) {
				ContactManager.getInstance().addGroup((FileEntry) data);
			}
		}
		return null;
	}
	
	@Override
	public ExecutionMode getExecutionMode() 
	{
		return ExecutionMode.Asynchronous;
	}

	@Override 
	public void attachAgent(AgentItem item, String folder, AgentRequest request, Bundle saveState) 
	{
		AbstractDownloadManager downloadService = ContactManager.getInstance().getStore();
		if (downloadService != null) {
			// Nothing is uploaded unless both the store and the session held by DesktopManager
			// exist.
			BoardState session = DesktopManager.getSession();
			if (session != null) {
				downloadService.uploadResource((FileEntry) item.entry, session);
			}
		}
		
	}
	
	@Override
	public void updateEntry(AgentItem item, String path)
	{
		FileEntry f = (FileEntry) item.entry;
		if (f != null) {
			String url = f.getPreviewUrl();
			if (TextUtils.isEmpty(url)) {
				// keep the item so it can be updated once its preview url arrives
				boolean found = false;
				// The list is matched by identity, so the same item object is stored at most once,
				// but equal copies can each be added.
				for (AgentItem entry : entries) {
					if (entry == item) {
						found = true;
						break;
					}
				}
				
				if (!found) {
					entries.add(item);
				}
			} else {
				item.previewUrl = url;
			}
		}
	}
	
	@Override
	public ExecutionMode getCallbackMode() 
	{
		return ExecutionMode.Asynchronous;
	}

	@Override
	public void bindContext(Context context) 
	{
		BusHolder.getInstance().register(this);
		this.context = context;
	}

	@Override
	public void unbindContext() 
	{
		BusHolder.getInstance().unregister(this);
		this.context = null;
	}
	
	/************************************ BUS EVENT ******************************************/
	@SuppressWarnings("incomplete-switch")
	@Subscribe
	public void onXeAgentViewEvent(EmptyMessage msg) 
	{
		switch (msg.getType()) {
            case 1:
               	loadEntries(null);
               	break;
               
            case 2:
            	// Types 2 and 4 are both reported through the same error handling.
            	onAgentError(msg.getCode(), msg.getMessage());
            	break;
            	
            case 3:
           		loadEntries((FileEntry) msg.getData());
               	break;
               
            case 4:
            	onAgentError(msg.getCode(), msg.getMessage());
            	break;
            
            case 5:
            	refreshEntry( (FileEntry) msg.getData() );
            	break;
            	
            case 6:
            	if (view != null) {
            		view.hideProgress();
            	}
            	break;
            	
            case 7:
            	if (view != null) {
            		// Any type 7 message first marks the cached passcode unverified. An
            		// invalid-passcode code then reopens the prompt, and every other code shows a
            		// generic upload failure.
            		passcodeCache.setVerified(false);
            		if (msg.getCode() == BelrazoMessages.AgentError.AGENT_ERROR_INVALID_PASSCODE.getNumber()) {
            			view.dismissPasscodeDialog();
            			showPasscodeDialog();
            		} else {
            			view.showMessage( BinderApplicationDelegate.getString(R.string.failed_to_upload_a_file));
            		}
            	}
            	break;
        }
	}
	
	private void onAgentError(int code, String message)
	{
		if (view != null) {
			// On an invalid passcode the cached entry is marked unverified before
			// showPasscodeDialog runs, so the verified-passcode path in that method is not taken.
			if (code == BelrazoMessages.AgentError.AGENT_ERROR_INVALID_PASSCODE.getNumber()) {
				passcodeCache.setVerified(false);
				showPasscodeDialog();
				view.dismissPasscodeDialog();
			} else {
				view.showError(message);
			}
		}
	}
	
	private void refreshEntry(FileEntry entry)
	{
		for (AgentItem ae : entries) {
			// Matches by object identity against the stored items; every match gets the entry's
			// current preview URL and is redrawn.
			if (ae.entry == entry) {
				ae.previewUrl = entry.getPreviewUrl();
				if (view != null) {
					view.refreshItem(ae);
				}
			}
		}
	}
	
	private void loadEntries(FileEntry entry)
	{	
		// A listing only arrives once access works, so the cached passcode is marked verified
		// first. That only has an effect when the cache holds an entry for this read-only
		// computer.
		passcodeCache.setVerified(true);
		
		if (computer != null) {
			List<TreeNode> nodes = null;
			// A null entry means the root: the computer's own children are listed.
			if (entry == null) {
				nodes = computer.getChildren();
			} else {
				nodes = entry.getChildren();
			}
			
			if (nodes != null) {
				ArrayList<AgentItem> items = toEntries(nodes);
				if (view != null) {
					view.setEntries(items);
				}
			}
		}
	}
	
	private ArrayList<AgentItem> toEntries(List<TreeNode> nodes)
	{
		ArrayList<AgentItem> items = new ArrayList<AgentItem>();
		
		for (TreeNode entry : nodes) {
			AgentItem item = new AgentItem();
			// Every node is cast to FileEntry, so the tree is expected to hold FileEntry nodes
			// only.
			FileEntry fileEntry = (FileEntry)entry;
			item.name = fileEntry.getName();
			BinderTypes.PreviewType previewType = fileEntry.getPreviewType();
			switch (previewType) {
				case ENTRY_DRIVE:
					item.type = AgentItem.EntryType.ENTRY_DRIVE;
					break;
				case ENTRY_FOLDER:
					item.type = AgentItem.EntryType.ENTRY_FOLDER;
					break;
				case ENTRY_FILE:
					item.type = AgentItem.EntryType.ENTRY_FILE;
					break;
				default:
					break;
			}
			// Only files are leaves. Drives, folders and any preview type left unmatched above can
			// be expanded.
			item.expandable = (item.type != AgentItem.EntryType.ENTRY_FILE);
			item.modified = AndroidUtils.formatDateTime(BinderApplicationDelegate.getContext(), fileEntry.getLastModified());
			item.size = fileEntry.getSize();
			item.path = fileEntry.getPath();
			item.previewable = fileEntry.isPreviewable();
			item.selected = false;
			// The MIME type is looked up from the lower-cased name, so "Report.PDF" and
			// "report.pdf" give the same result.
			item.mimeType = MimeTypes.getMimeType(fileEntry.getName().toLowerCase());
			
			item.enabled = true;
			item.entry = entry;
			
			items.add(item);
		}
		
		return items;
	}
 	
	@Override
	public boolean isPasscodeVerified() 
	{
		// Delegates to the cache. A read-only computer with a recent passcode gets it applied as
		// the auth key, and this returns false. Without one the key is cleared and this returns
		// true.
		return passcodeCache.tryAutoLogin();
	}
	
	@Override
	public void retry()
	{
		showPasscodeDialog();
	}
	
	private void showPasscodeDialog() 
	{
		if (computer != null) {
			// For a read-only computer whose cached passcode is under five minutes old and marked
			// verified, that passcode is applied again without asking, and the method returns
			// early.
			if (computer.isReadOnly()) {
				String validPass = passcodeCache.getValidPasscode();
				if (!StringUtils.isEmpty(validPass) && passcodeCache.isUnlocked()) {
					ContactManager.getInstance().updateItem(computer, validPass);
					passcodeCache.touchEntry();
					view.dismissPasscodeDialog();
					view.refreshDisplay();
					return;
				}
			}
			
			View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_with_edit, null);
			final EditText input = (EditText) contentView.findViewById(R.id.editText);
			// The password variation masks the typed passcode.
			input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			
			MXAlertDialog.showCustomViewDialog( getContext(), BinderApplicationDelegate.getString( R.string.Enter_Passcode), contentView, R.string.Unlock
					, new PasscodeDialogListener(this, input));
		}
	}

	final Context getContext()
	{
		// Falls back to the application context while no context is bound, so dialogs and
		// inflation still have one after unbindContext.
		return (context == null ? BinderApplicationDelegate.getContext() : context);
	}
	
	@Subscribe
	public void processEvent( Token token ) 
	{
		switch ( token.getType() ) {
			case 1:
				view.dismissPasscodeDialog();
				break;

			case 109:
				// The typed text arrives under the "textInput" key and is handled like
				// PasscodeDialogListener.onConfirm. An empty or missing value skips saving, but
				// the dialog is still dismissed and the view refreshed.
				String passcode = token.getBundle().getString( "textInput" );
				if (passcode != null && passcode.length() != 0) {
					passcodeCache.savePasscode( passcode );
					ContactManager.getInstance().updateItem( computer, passcode );
					passcodeCache.touchEntry();
				}
				view.dismissPasscodeDialog();
				view.refreshDisplay();
				break;
		}
	}
	
} /*** End of the class ***/
