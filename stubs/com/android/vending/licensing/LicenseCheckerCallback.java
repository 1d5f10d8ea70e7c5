// Stand-in for the licence library's callback interface (the licence server cannot be had here).
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

	public enum ApplicationErrorCode {
		INVALID_PACKAGE_NAME, NON_MATCHING_UID, NOT_MARKET_MANAGED, CHECK_IN_PROGRESS,
		INVALID_PUBLIC_KEY, MISSING_PERMISSION
	}

	public void allow();

	public void dontAllow();

	public void applicationError(ApplicationErrorCode errorCode);
}
