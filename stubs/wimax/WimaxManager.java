// Stand-in for the device's "wimax" system service, which this host does not have. It keeps the
// radio's state and, like the device, broadcasts each change. The host registers it under
// "wimax".
package wimax;

import android.content.Context;
import android.content.Intent;

public class WimaxManager {

	public static final int WIMAX_STATE_DISABLED = 1;
	public static final int WIMAX_STATE_ENABLED = 3;
	public static final String WIMAX_ENABLED_CHANGED_ACTION = "com.htc.net.wimax.WIMAX_ENABLED_CHANGED";

	private final Context context;
	private int state = WIMAX_STATE_DISABLED;

	public WimaxManager(Context context) {
		this.context = context;
	}

	public int getWimaxState() {
		return state;
	}

	public boolean setWimaxEnabled(boolean enabled) {
		int newState = enabled ? WIMAX_STATE_ENABLED : WIMAX_STATE_DISABLED;
		if (newState != state) {
			state = newState;
			context.sendBroadcast(new Intent(WIMAX_ENABLED_CHANGED_ACTION));
		}
		return true;
	}
}
