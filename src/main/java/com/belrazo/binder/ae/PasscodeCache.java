/*
 * Remembers the passcode typed for each read-only computer, keyed by computer id, in one static
 * list shared by every instance. A stored passcode can be reused only within five minutes of its
 * last use. touchEntry, savePasscode and setVerified each reset that time. Separately, a verified
 * flag records whether the passcode has been accepted, and showPasscodeDialog needs it before
 * reusing a passcode without a prompt. Computers that are not read-only never get entries.
 */
package com.belrazo.binder.ae;

import com.belrazo.binder.board.AbstractDownloadManager;
import com.belrazo.binder.board.ContactManager;
import com.belrazo.binder.board.FolderEntry;
import com.belrazo.binder.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasscodeCache 
{
	private FolderEntry computer;
	private AbstractDownloadManager service;
	/**
	 * Static and created on the first non-empty save, so every cache sees the passcodes saved
	 * through any other.
	 */
	private static List<PasscodeEntry> entries = null;
	private static Logger log = LoggerFactory.getLogger(PasscodeCache.class);

	public PasscodeCache(FolderEntry computer)
	{
		// The store is captured at construction; later changes to ContactManager's store are not
		// seen by this instance.
		this.service = ContactManager.getInstance().getStore();
		this.computer = computer;
	}
	
	/**
	 * For a locked computer, applies a cached passcode that is still valid as auth key;
	 * otherwise clears the auth key and the cached passcode and returns true.
	 */
	public boolean tryAutoLogin()
	{
		boolean autoLogin = false;
		if (computer.isReadOnly()) {
			String validPass = getValidPasscode();
			if (computer != null) {
				if (StringUtils.isEmpty(validPass)) {
					service.clearAuthKey(computer);
					this.savePasscode(null);
					autoLogin = true;
				} else {
					service.setAuthKey(computer, validPass);
					this.touchEntry();;
				}
			} else {
				service.clearAuthKey(computer);
				this.savePasscode(null);				
				autoLogin = true;
			}			
		}
		return autoLogin;
	}

	/**************************** ENTRY MANIPULATION ******************************/
	public String getValidPasscode()
	{
		String passcode = null;
		if (entries != null && computer != null && computer.isReadOnly()) {
			PasscodeEntry entry = findEntry();
			if (entry != null) {
				long lastUsed = entry.getLastUsed();
				long now = System.currentTimeMillis();
				log.debug((now - lastUsed) + " millsencond past since last operation");
				// Example: an entry last used 240000 ms ago is within the window and its passcode
				// is returned; one used 360000 ms ago gives null.
				if ((now - lastUsed) <= 300000) { // 5 minutes in milliseconds
					passcode = entry.getPasscode();
				}
			}
		}
		
		return passcode;
	}
	
	public PasscodeEntry findEntry()
	{
		PasscodeEntry entry = null;
		String computerId = computer.getId();
		// Linear scan that returns the first entry whose id matches, or null when none does.
		for (PasscodeEntry pe : entries) {
			if (pe.getComputerId().equals(computerId)) {
				entry = pe;
				break;
			}
		}
		
		return entry;
	}
	
	public void savePasscode(String passcode)
	{
		if (computer != null && computer.isReadOnly()) {
			if (entries == null) {
				entries = new ArrayList<PasscodeEntry>();
			}
			
			String computerId = computer.getId();				
			PasscodeEntry entry = findEntry();				
			// An empty or null passcode removes the computer's entry. A non-empty one creates or
			// updates it and stamps it as used now. A new entry starts unverified because the
			// field defaults to false.
			if (StringUtils.isEmpty(passcode)) {
				if (entry != null) {
					entries.remove(entry);
				}
			} else {
				if (entry == null) {
					entry = new PasscodeEntry();
					entries.add(entry);
				}
				
				entry.setComputerId(computerId);
				entry.setPasscode(passcode);
				entry.setLastUsed( System.currentTimeMillis() );
			}
			
		}
	}
	
	public void touchEntry()
	{
		if (entries != null && computer != null && computer.isReadOnly()) {
			PasscodeEntry entry = findEntry();
			if (entry != null) {
				entry.setLastUsed(System.currentTimeMillis());
			}
		}
	}
	
	public void setVerified(boolean verified)
	{
		if (entries != null && computer != null && computer.isReadOnly()) {
			PasscodeEntry entry = findEntry();
			if (entry != null) {
				// A fresh copy replaces the old entry, which moves it to the end of the list and
				// also renews its five-minute window.
				PasscodeEntry newEntry = new PasscodeEntry();
				newEntry.setComputerId(entry.getComputerId());
				newEntry.setLastUsed(System.currentTimeMillis());
				newEntry.setPasscode(entry.getPasscode());
				newEntry.setVerified(verified);
				
				entries.remove(entry);
				entries.add(newEntry);;
			}
		}
	}
	
	public boolean isUnlocked()
	{
		boolean unlocked = false;
		// A computer that is not read-only counts as unlocked only once the shared list exists. A
		// read-only one needs an entry marked verified.
		if (entries != null && computer != null) {
			if (!computer.isReadOnly()) {
				unlocked = true;
			} else {			
				PasscodeEntry entry = findEntry();
				if (entry != null) {
					unlocked = entry.isVerified(); 
				}
			}
		}
		
		return unlocked;
	}
} /*** END OF THE CLASS ***/
