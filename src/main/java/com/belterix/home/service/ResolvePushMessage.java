/*
 * Parses a JSON push payload into a PushMessageBean whose Intent carries the tag and id as extras.
 */
package com.belterix.home.service;

import android.content.Intent;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 推送消息解析类
 */
public class ResolvePushMessage {

	public static PushMessageBean resolve(String message) {
		PushMessageBean pushMessageBean = new PushMessageBean();
		try {
			Intent intent = new Intent();
			JSONObject jsonObject = new JSONObject(message);
			// A missing tag defaults to "0", so only an explicit empty tag is left out; an empty
			// or missing id is left out.
			String tag = jsonObject.optString(PushMessageBean.PushMessage.TAG.key, "0");
			if (!TextUtils.isEmpty(tag))
				intent.putExtra(PushMessageBean.PushMessage.TAG.key, tag);
			String id = jsonObject.optString(PushMessageBean.PushMessage.ID.key, "");
			if (!TextUtils.isEmpty(id))
				intent.putExtra(PushMessageBean.PushMessage.ID.key, id);
			pushMessageBean.setIntent(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pushMessageBean;
	}

}
