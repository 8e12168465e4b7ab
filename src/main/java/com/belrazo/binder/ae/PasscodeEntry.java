/*
 * Plain mutable record for one cached passcode: the computer id, the passcode, when it was last
 * used in epoch milliseconds, and whether it was accepted. Fields are null, 0 or false until set.
 */
package com.belrazo.binder.ae;

public class PasscodeEntry 
{
	private String computerId;
	private String passcode;
	
	private long lastUsed;
	private boolean verified;
	
	public boolean isVerified() 
	{
		return verified;
	}
	
	public void setVerified(boolean verified) 
	{
		this.verified = verified;
	}
	
	public String getComputerId() 
	{
		return computerId;
	}
	
	public void setComputerId(String computerId) 
	{
		this.computerId = computerId;
	}
	
	public String getPasscode() 
	{
		return passcode;
	}
	
	public void setPasscode(String passcode) 
	{
		this.passcode = passcode;
	}
	
	public long getLastUsed() 
	{
		return lastUsed;
	}
	
	public void setLastUsed(long lastUsed) 
	{
		this.lastUsed = lastUsed;
	}
	
}
