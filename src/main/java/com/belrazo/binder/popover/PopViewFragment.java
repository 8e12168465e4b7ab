package com.belrazo.binder.popover;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.belrazo.binder.fragment.BaseDialogFragment;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.jhk.R;

/**
 * Implements a fragment that can be used in a pop-view widget,
 * has a header bar which can have two buttons and a title label
 * 
 */
public abstract class PopViewFragment extends BaseDialogFragment implements OnClickListener {
	
	/**
	 * These stay null when the layout lacks the views or hasButtonBar() is false, so every setter
	 * below checks for null.
	 */
	protected TextView titleView = null;
	protected Button leftButton = null;
	protected Button rightButton = null;
	protected View headerBar = null;	

	/**
	 * fullScreen needs the content view to already carry layout params, since getLayoutParams() is
	 * null for a view inflated without a parent.
	 */
	protected boolean fullScreen = false;
	protected CloseListener closeListener = null;

	/**
	 * must override.
	 * @return the content view of this fragment
	 */
	protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	/**
	 * must override
	 */
	protected abstract void bindViews(LayoutInflater inflater, View view);

	
	/**
	 * Override this method and return false to make this fragment not having the header bar.
	 * @return true
	 */
	protected boolean hasButtonBar()
	{
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.belrazo.binder.widget.popover_content_changed"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("PopViewFragment", "onCreateView");
		View view = createContentView(inflater, container, savedInstanceState);
		if (fullScreen) {
			LayoutParams lp = view.getLayoutParams();
			lp.width = LayoutParams.MATCH_PARENT;
			lp.height = LayoutParams.MATCH_PARENT;
			view.setLayoutParams(lp);
		}
		// A null content view skips header setup and binding and is returned as is.
		if(view!=null)
		{
			initHeaderBar(view);
			bindViews(inflater, view);
		}
		return view;
	}
	
	@Override
    public void onClick(View view) {
    	 int id = view.getId();
         // Clicks from any other view are ignored.
         if(id == R.id.btn_bar_left) {
             onLeftButtonClicked();
         } else if (id == R.id.btn_bar_right){
             onRightButtonClicked();
         }
    }
	
	/**
	 * Find button within header bar by id directly
	 * @param view
	 */
	private void initHeaderBar(View view)
	{
		headerBar = view.findViewById(R.id.layout_header_bar);
		if(hasButtonBar())
		{
			leftButton = (Button) view.findViewById(R.id.btn_bar_left);
			if(leftButton != null){
				leftButton.setOnClickListener(this);
			}
			rightButton = (Button) view.findViewById(R.id.btn_bar_right);
			if(rightButton != null){
				rightButton.setOnClickListener(this);
			}
			titleView = (TextView) view.findViewById(R.id.tv_title);
		}
		else if(headerBar != null)
		{
			// Without a button bar the header stays in the layout but takes no space.
			headerBar.setVisibility(View.GONE);
		}
	}

	public void setTitle(CharSequence title) {
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	public void setLeftButtonVisible(boolean visible) {
		if (leftButton != null) {
			leftButton.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
		}
	}

	public void setRightButtonVisible(boolean visible) {
		if (rightButton != null) {
			rightButton.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
			// Each call also relabels the button Cancel, whatever it showed before.
			rightButton.setText(R.string.Cancel);
		}
	}

	public void popFragment() {
		FragmentManager manager = getFragmentManager();
		final FragmentTransaction transaction = manager.beginTransaction();
		transaction.setCustomAnimations(R.anim.slidein_from_right, R.anim.slideout_to_left, R.anim.slidein_from_left, R.anim.slideout_to_right);
		manager.popBackStack();
		transaction.commit();
		manager.executePendingTransactions();
	}
	
	/**
	 * Override this method to do your work on left button click
	 */
	protected void onLeftButtonClicked()
	{
		AndroidUtils.hideSoftInput(getActivity(), getView());
		popFragment();
    }
	
	/**
	 * Override this method to do your work on right button click
	 */
	protected void onRightButtonClicked() {
		AndroidUtils.hideSoftInput(getActivity(), getView());

		// On phones l() is finished. Elsewhere closing is left to closeListener, and nothing
		// happens when it is unset.
		if(AndroidUtils.isPhone(getActivity())){
			getActivity().finish();
		}else if (closeListener != null) {
			closeListener.onClose(this);
		}
	}
	
}
