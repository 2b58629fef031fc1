// Stand-in for the JPush push SDK (cn.jpush.android.api.JPushInterface), which no registry here
// serves. It has getRegistrationID, which gives a random id made once per install and kept in
// SharedPreferences, and the SDK's names for the "notification opened" broadcast and its custom-JSON
// extra; it sends no broadcast itself.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for JPush's JPushInterface: a per-install registration id, and the names of the
 * "notification opened" broadcast and its custom-JSON extra.
 */
public class JPushInterface {

	/** The broadcast that the SDK sends when the user opens a notification. */
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	/** The extra of that broadcast that holds the push's custom JSON. */
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static final String PREFS_NAME = "jpush";
	private static final String KEY_REGISTRATION_ID = "registration_id";

	/**
	 * The real SDK returns the id assigned by the JPush server, which can be empty before
	 * registration ends; this one is never empty.
	 */
	public static synchronized String getRegistrationID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_REGISTRATION_ID, "");
		if (id.length() == 0) {
			id = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(KEY_REGISTRATION_ID, id).commit();
		}
		return id;
	}
}
