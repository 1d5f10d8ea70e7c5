// Stand-in for the licence library's checker. The licence server cannot be had here, so every
// check is refused: checkAccess always answers dontAllow().
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	/**
	 * Always refuses at once; the library asks the licence server first.
	 */
	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow();
	}
}
