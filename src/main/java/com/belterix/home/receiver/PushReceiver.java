/*
 * Runs only for the opened-notification action and ignores other broadcasts. The push's extra
 * string goes to ResolvePushMessage, and the resulting Intent is retargeted at SplashActivity with
 * isPush set.
 */
package com.belterix.home.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.belterix.home.activity.SplashActivity;
import com.belterix.home.service.ResolvePushMessage;

/**
 * Reacts to the push SDK's "notification opened" broadcast: the push's custom JSON is resolved and
 * handed to SplashActivity as a push, which opens the record it names. A push whose extra is not
 * JSON opens nothing.
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Intent i = ResolvePushMessage.resolve(intent.getStringExtra(JPushInterface.EXTRA_EXTRA)).getIntent();
			// A null Intent means the message could not be resolved, so nothing starts.
			if (i == null) {
				return;
			}
			i.putExtra("isPush", true);
			i.setClass(context, SplashActivity.class);
			// Needed because a receiver's Context is not an Activity and cannot start one inside
			// an existing task.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}

}
