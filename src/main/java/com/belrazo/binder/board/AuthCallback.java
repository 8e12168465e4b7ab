/*
 * Declares the events an authentication flow reports: token receipt, login and registration
 * outcomes, upgrade demands, and loading of single sign-on options.
 */
package com.belrazo.binder.board;

public interface AuthCallback {

	public void	onTokenReceived(String token, String openId, long expiresIn);

	public void	onAccessTokenFailed(int code, String message);

	public void	onLoginFailed(int code, String message);

	public void	onRegisterFailed(int code, String message);

	public void	onLoginSucceeded();
	public void	onRegisterSucceeded();

	public void onUpgradeRequired();

    public void	onSsoOptionsLoaded(Member sso);

    public void	onSsoOptionsFailed(int code, String message);
}
