/*
 * Keeps the app's persistent settings in one private shared-preferences file: one-time tip flags,
 * a launch counter, rating flags, the chosen language, audio mode, last version code and an
 * account pair. Each setter opens an editor and calls commit, so the value is written before the
 * method returns, and each getter returns a fixed default when its key is absent.
 */
package com.garvevio.enreaderpro;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
	private final SharedPreferences prefs;
	
	public AppPreferences(Context context) {
		// Restore preferences
		this.prefs = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
	}
	
	public boolean isDictTipShown() {
		// An absent key reads as false, so on a fresh install the tip counts as not yet shown.
		return prefs.getBoolean("dictTipShowed", false);
	}
	
	public void setDictTipShown() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("dictTipShowed", true);
		editor.commit();
	}
	
	public boolean isLibTipShown() {
		return prefs.getBoolean("libTipShowed", false);
	}
	
	public void setLibTipShown() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("libTipShowed", true);
		editor.commit();
	}
	
	public void incrementStartCount() {
		SharedPreferences.Editor editor = prefs.edit();
		// Reads the stored count and writes it plus one; with no stored count the first call
		// writes 1.
		editor.putLong("appStartedCount2", getStartCount() + 1);
		editor.commit();
	}
	
	public long getStartCount() {
		return prefs.getLong("appStartedCount2", 0);
	}
	
	public boolean isRated() {
		return prefs.getBoolean("applicationEstimated", false);
	}

	public void setRated() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("applicationEstimated", true);
		editor.commit();
	}

	public boolean shouldAskForRating() {
		return prefs.getBoolean("needToShowEstimate", false);
	}

	public void setAskForRating(boolean needed) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("needToShowEstimate", needed);
		editor.commit();
	}
	
	public LanguageOption getLanguage() {
		String code = prefs.getString("language", null);
		// The stored code is compared with each LanguageOption's code; null comes back when
		// nothing is stored or no option matches.
		if (code != null)
			for (LanguageOption item : LanguageOption.values())
				if (item.getCode().equals(code))
					return item;
		return null;
	}

	public void setLanguage(LanguageOption language) {
		SharedPreferences.Editor editor = prefs.edit();
		// Only the code is stored, and getLanguage maps it back to the option; getCode is called
		// on the argument, so it must not be null.
		editor.putString("language", language.getCode());
		editor.commit();
	}

	public void setAudioMode(String mode) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("var1", mode);
		editor.commit();
	}

	public void setLastVersionCode(int version) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("version", version);
		editor.commit();
	}

	public int getLastVersionCode() {
		return prefs.getInt("version", 0);
	}
	
	public String getAccountEmail() {
		return prefs.getString("acc_email", null);
	}
	
	public String getAccountId() {
            return prefs.getString("acc_id", null);
	}
	
	public void setAccount(String accountEmail, String accountId)  {
		// Both values must be non-null and non-empty, otherwise nothing is written and any earlier
		// account stays, so the two keys change together or not at all.
		if (accountEmail != null && !accountEmail.isEmpty() && accountId != null && !accountId.isEmpty()) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("acc_email", accountEmail);
			editor.putString("acc_id", accountId);		
			editor.commit();
		}
	}

	public boolean hasAccount() {
		return getAccountEmail() != null && getAccountId() != null;	
	}
	
}
