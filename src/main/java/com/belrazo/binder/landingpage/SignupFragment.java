/*
 * Concrete sign-up fragment that uses the base sign-up layout and adds no extra views, registering
 * itself with the shared event bus while it exists.
 */
package com.belrazo.binder.landingpage;

import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.BusHolder;
import com.belrazo.jhk.R;

/**
 * Sub class of the login fragment to support Sign up with Email.
 * 
 */
public class SignupFragment extends SignupBaseFragment {
	private static final String TAG = SignupFragment.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the unregister in onDestroy, so the bus stops delivering to the fragment
		// once it is destroyed.
		BusHolder.getInstance().register(this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_signup;
	}

	@Override
	protected void initExtraViews(View root) {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		BusHolder.getInstance().unregister(this);
	}
}
