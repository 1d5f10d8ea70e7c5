// Stand-in for the analytics service's session: no network. Tagged events are kept in memory
// while the session is open, and upload takes them into the uploaded list.
package com.Localytics.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LocalyticsSession {

	/** Events tagged and not yet uploaded, each "event" or "event {key=value}". */
	public final List<String> events = new ArrayList<String>();
	/** Events that upload has taken. */
	public final List<String> uploaded = new ArrayList<String>();
	private boolean open;

	public LocalyticsSession(Context context, String applicationKey) {
	}

	public void open() {
		open = true;
	}

	public void tagEvent(String event) {
		tagEvent(event, null);
	}

	public void tagEvent(String event, Map<String, String> attributes) {
		if (open) {
			events.add(attributes == null ? event : event + " " + attributes);
		}
	}

	/**
	 * Upload here only moves events into uploaded; the real session sends them to the analytics
	 * server.
	 */
	public void upload() {
		uploaded.addAll(events);
		events.clear();
	}

	public void close() {
		open = false;
	}
}
