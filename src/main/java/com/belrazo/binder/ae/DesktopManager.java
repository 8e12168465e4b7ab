/*
 * Lazily created singleton that serves as the agent provider for one selected computer. The list
 * fragment stores the tapped computer with setComputer, and createPresenter later builds a
 * DesktopUploadPresenter from it. A static session, set from outside, is read by the presenter
 * when it uploads. The title falls back to the Desktops string until a computer is set.
 */
package com.belrazo.binder.ae;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.apps.agent.AgentPresenter;
import com.belrazo.binder.apps.agent.AgentRegistry;
import com.belrazo.binder.apps.agent.AgentView;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.FolderEntry;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

public class DesktopManager 
	implements AgentRegistry.AgentProvider
{

	/**
	 * Static, so every user of the class shares it; it stays null until setSession is called.
	 */
	private static BoardState session;
	private static volatile DesktopManager instance = null;
	private FolderEntry computer = null;

	public static BoardState getSession()
	{
		return DesktopManager.session;
	}
	
	public static void setSession(BoardState state)
	{
		if (session != state) {
			session = state;
		}
		
	}

	
	public static DesktopManager getInstance() 
	{
		// Double-checked locking: the volatile field lets the common path skip the lock, and the
		// second check inside the lock stops two threads from each creating an instance.
		if (instance == null) {
			synchronized (DesktopManager.class) {
				if (instance == null) {
					instance = new DesktopManager();
				}
			}
		}
		
		return instance;
	}

	/************************************ AGENT PROVIDER CALLBACK **************************************/
	@Override
	public String getTitle()
	{
		return (computer != null ? computer.getName() : BinderApplicationDelegate.getString(R.string.Desktops));
	}
	
	@Override
	public int getBackLabelRes()
	{
		return R.string.Back;
	}
	
	@Override
	public void closeActivity(Activity host)
	{
		// Closing pops the current fragment instead of finishing the host activity.
		UiUtils.popFragment(host);
	}
	
	@Override
	public AgentPresenter createPresenter(AgentView view) 
	{
		// Each presenter gets the computer stored at the time of the call, so setComputer must run
		// before the agent view asks for a presenter.
		return new DesktopUploadPresenter(computer, view);
	}
	
	@Override
	public void onLoad(FragmentManager fm, Context context, String bid, String uid)
	{
	}
	
	public void setComputer( FolderEntry computer )
	{
		this.computer = computer;
	}

	
}
