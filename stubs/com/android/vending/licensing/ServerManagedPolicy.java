// Stand-in for the licence library's policy: the licence server cannot be had here, so it
// holds nothing and allows nothing.
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
