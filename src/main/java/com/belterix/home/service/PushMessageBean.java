/*
 * Holder for one resolved push: an Intent carrying the fields as extras, plus the enum of their
 * keys.
 */
package com.belterix.home.service;

import android.content.Intent;

/**
 * Result of ResolvePushMessage: the Intent carrying the pushed fields as extras. PushMessage names
 * the fields, and each key is used both as the JSON key of the push message and as the extra name.
 */
public class PushMessageBean {

	public static enum PushMessage {
		/** Kind of message; "0" when the push has none. */
		TAG("tag"),
		/** Id of the record the message is about (a fetal_id, read by HistoryDetail). */
		ID("id");

		public final String key;

		PushMessage(String key) {
			this.key = key;
		}
	}

	/**
	 * May be null; PushReceiver then opens nothing for the push.
	 */
	private Intent intent;

	public Intent getIntent() {
		return intent;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}
}
