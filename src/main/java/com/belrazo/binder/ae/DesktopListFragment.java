/*
 * Shows the user's computers from ContactManager in a one-section table, or a screen suggesting
 * the desktop app when there are none. The adapter copies ContactManager's entries once, and bus
 * messages then add or remove computers from that copy and reload the table. Tapping an enabled
 * (starred) computer hands it to the DesktopManager singleton and pushes an AgentView to browse
 * it. The fragment receives bus events between its registration in onCreate and its unregistration
 * in onDestroy.
 */
package com.belrazo.binder.ae;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.apps.agent.AgentRegistry;
import com.belrazo.binder.apps.agent.AgentView;
import com.belrazo.binder.board.ContactManager;
import com.belrazo.binder.board.FolderEntry;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.PendingTaskFragment;
import com.belrazo.binder.message.EmptyMessage;
import com.belrazo.binder.util.MailUtil;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.uitableview.adapter.UITableViewAdapter;
import com.belrazo.binder.widget.uitableview.listener.OnCellClickListener;
import com.belrazo.binder.widget.uitableview.model.AccessoryType;
import com.belrazo.binder.widget.uitableview.model.CellInfo;
import com.belrazo.binder.widget.uitableview.model.HeaderInfo;
import com.belrazo.binder.widget.uitableview.model.IndexPath;
import com.belrazo.binder.widget.uitableview.view.TableCellView;
import com.belrazo.binder.widget.uitableview.view.TableHeaderView;
import com.belrazo.binder.widget.uitableview.view.UITableView;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.List;

public class DesktopListFragment 
					extends PendingTaskFragment
					implements  View.OnClickListener, ActionBarProvider, OnCellClickListener {


	private ViewSwitcher switcher = null;
	private ComputerAdapter adapter = null;
	private UITableView tableView = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A null bundle means a fresh creation, so ContactManager is initialized only then and not
		// again when the fragment is rebuilt from saved state.
		if (savedInstanceState == null) {
			ContactManager.getInstance().initialize();
		}
		
		BusHolder.getInstance().register(this);
	}
	
	@Override
	public void onDestroy()
	{
		BusHolder.getInstance().unregister(this);
		super.onDestroy();
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
	}
	
	@Override	   
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.fragment_agent_login, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		switcher = (ViewSwitcher) view.findViewById(R.id.layout_switcher);
		// Button on the no-computer screen that emails the download link; the null check lets
		// layouts without it still work.
		View noComputerSuggestion = view.findViewById(R.id.btn_email_download_link);
		if (noComputerSuggestion != null) {
			noComputerSuggestion.setOnClickListener(this);
		}
		
		tableView = (UITableView) view.findViewById(R.id.lv_computers);
		if (tableView != null) {
			tableView.setOnCellClickListener(this);
			// The adapter outlives the view, so a recreated view gets the same list, including
			// computers added or removed by bus messages, instead of a new copy.
			if (adapter == null) {
				adapter = new ComputerAdapter();
			}
			tableView.setAdapter(adapter);
		}
		
		updateDisplayedChild();
	}
	
	/**
	 * Child 0 of the switcher is the no-computer view and child 1 the table. The choice asks
	 * ContactManager, not the adapter's own list.
	 */
	private void updateDisplayedChild()
	{
		if (switcher != null) {
			int displayedChild = 0;
			if (ContactManager.getInstance().hasEntries()) {
				displayedChild = 1;
			}
			
			switcher.setDisplayedChild(displayedChild);
		}
	}
	
	/************************************* ACTION BAR CALLBACK ******************************************/   
	@Override
	public ActionBarConfigurator createActionBarCallback( boolean isSlideMenuShown ) 
	{
		return new DesktopActionBarConfig(this);
	}

	/************************************ ONCLICK LISTENERS **********************************************/   
	@Override
	public void onClick(View view) 
	{
		int id = view.getId();
		// The right text button closes the activity stack.
		if (id == R.id.btn_right_text) {
			openSettings();
		} else if (id == R.id.btn_email_download_link) {
			/******************* SEND EMAIL ***********************************/
			sendDownloadLink();
		}
	}
	
	private void sendDownloadLink()
	{
		String subject = getString( R.string.Download_link_for_Belrazo_Desktop_App );
		String body = getString( R.string.Belrazo_Desktop_App_is_available_for_download_from, ContactManager.getInstance().getDownloadUrl() );
		// The null second argument leaves the recipient open, and the URL from ContactManager is
		// formatted into the body string.
		MailUtil.sendEmail(BinderApplicationDelegate.getContext(), null, subject, body);
	}

	private void openSettings()
	{
		UiUtils.finishStackActivity( getActivity() );		
	}
	
	@Override
	public void onCellClick(View view, IndexPath cell) 
	{
		if (adapter != null) {
			FolderEntry computer = adapter.getComputer(cell.getRow());
			if (computer != null) {
				if (computer.isStarred()) {
					// The order matters: DesktopManager becomes the agent provider and stores the
					// computer before the AgentView is pushed, because its createPresenter builds
					// the presenter from that stored computer.
					AgentRegistry.getInstance().setProvider(DesktopManager.getInstance());
					
					DesktopManager.getInstance().setComputer(computer);
					AgentView fragment = new AgentView();
					// The fragment's own arguments are passed on to the pushed AgentView.
					UiUtils.startFragmentInStack( getActivity(), fragment, super.getArguments(), true );
				} else {
					UiUtils.showToast(getActivity(), getString (R.string.This_computer_is_offline));					
				}
			}
		}
	}
	
	/************************************ BUS EVENT ******************************************/
	@SuppressWarnings("incomplete-switch")
	@Subscribe
	public void onXeAgentViewEvent(EmptyMessage msg) 
	{
		FolderEntry computer = null;
		// Type 8 adds a computer and type 10 removes one. Every message type reloads the table and
		// shows it, or the no-computer view when none is left.
		switch (msg.getType()) {
			case 8:
				computer = (FolderEntry)msg.getData();
            	if (adapter != null && computer != null) {
            		adapter.addComputer(computer);
            	}
               	break;
               
            case 10:
            	computer = (FolderEntry)msg.getData();
            	if (adapter != null && computer != null) {
            		adapter.removeComputer(computer);
            	}
            	break;
        }
		
		// The table and the switcher are refreshed after every message type, not only after type 8
		// or 10.
		if (tableView != null) {
			tableView.reloadData();
		}
		updateDisplayedChild();
	}

	/**
	 * Holds its own list of computers, filled from ContactManager when it is constructed. Rows map
	 * one to one to list indexes.
	 */
	private class ComputerAdapter extends UITableViewAdapter<TableCellView>
	{
		private List<FolderEntry> computers = null;

		public ComputerAdapter()
		{
			super();
			this.computers = new ArrayList<FolderEntry>();	
			List<FolderEntry> entries = ContactManager.getInstance().getEntries();
			if (entries != null && !entries.isEmpty()) {
				this.computers.addAll(entries);
			}
		}

		public void addComputer(FolderEntry computer)
		{
			if (this.computers != null) {
				this.computers.add(computer);
			}
		}
		
		public void removeComputer(FolderEntry computer)
		{
			if (this.computers != null) {
				this.computers.remove(computer);
			}		
		}
		
		/************************************ ADAPTER CALLBACK *******************************************/
		@Override
		public HeaderInfo createHeader(Context context, IndexPath cell) 
		{
			return new HeaderInfo();
		}

		/**
		 * A row outside the list gets a blank CellInfo. Windows and Mac computers get the locked
		 * selector when read-only and their own selector otherwise. Any other OS type, including
		 * one the checker does not know, gets the cloud image whatever its read-only flag. Only
		 * starred computers are enabled and show a disclosure arrow.
		 */
		@Override
		public CellInfo createCellInfo(Context context, IndexPath cell) 
		{
			int res = R.drawable.selector_computer_win_locked;
			int position = cell.getRow();
			CellInfo info = new CellInfo();
			if (position >= 0 && position < computers.size()) {
				FolderEntry computer = computers.get(position);
				if (OsChecker.isWindows(computer)) {
					res = (computer.isReadOnly() ?  R.drawable.selector_computer_win_locked : R.drawable.selector_computer_win);
					info.setImage(res);
				} else if (OsChecker.isMac(computer)) {
					res = ( computer.isReadOnly() ? R.drawable.selector_computer_win_locked : R.drawable.selector_computer_mac);
					info.setImage(res);
				} else {
					info.setImage(R.drawable.selector_computer_cloud);
				}
					
				info.setEnabled(computer.isStarred());
				info.setTitle(computer.getName());
				info.setAccessory(computer.isStarred() ? AccessoryType.DISCLOSURE : AccessoryType.NONE );
			}
			
			return info;
		}

		@Override
		public TableHeaderView createCellView(Context context, IndexPath cell, HeaderInfo header, TableHeaderView view) 
		{
			// An existing header view is reused as it is; one is created only when none is passed
			// in.
			return null == view ? new TableHeaderView(context, cell) : view;
		}

		@Override
		public TableCellView bindCell(Context context, IndexPath cell, CellInfo info, TableCellView view) 
		{
			// A view is created only when none can be reused, and every field is then rebound from
			// the info so a recycled cell shows no stale data.
			if (view == null) {
				view = new TableCellView(context, cell);
			}

			view.setTitle(info.getTitle());
			view.setImage(info.getImage());
			view.setEnabled(info.isEnabled());
			view.setAccessory(info.getAccessory());
			
			return view;
		}

		@Override
		public int getSectionCount() 
		{
			return 1;
		}

		@Override
		public int getRowCount(int section) 
		{
			return computers.size();
		}

		@Override
		public int getCellHeight(IndexPath cell) 
		{
			return super.getCellHeight(cell);
		}

		/************************************ LISTENER CALLBACK *******************************************/
		public FolderEntry getComputer(int position)
		{
			// Returns null for any row outside the list, so onCellClick ignores taps that no
			// longer match a computer.
			return (position > -1 && position < this.computers.size() ? computers.get(position) : null);
		}
	}

} /*** END OF THE CLASS ***/
