/*
 * Sends analytics events through MobclickAgent and tags each one with the stored patient id; the
 * event id strings below are what callers pass as the event argument.
 */
package com.belterix.home.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 友盟统计的EventID
 */
public class UmengEvent
{
	public static String REQUEST = "request";

	public static String ADD_SERVICE_NEXT = "add_service_next";

	public static String ADD_SERVICE = "add_service";

	public static String CONFIRM_BUTTON = "confirm_button";

	public static String ADD_SERVICE_SUCCESS = "add_service_success";

	public static void sendUmeng(Context context, String event)
	{
		Map<String, String> maps = new HashMap<String, String>();
		// Every event carries the stored patient id under the key patient_id.
		maps.put("patient_id", Utils.getSharedString(context, Utils.STRING_PATIENT_ID));

		MobclickAgent.onEvent(context, event, maps);
	}

}
