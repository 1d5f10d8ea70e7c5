// Stand-in for the licence library's obfuscator: it only carries what the policy is built with.
package com.android.vending.licensing;

public class AESObfuscator {

	/**
	 * Ignores all arguments; the library derives an AES key from them.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
