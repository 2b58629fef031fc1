/*
 * Base for activities that report page visits: every resume and pause is passed to MobclickAgent,
 * so subclasses that override these must call super.
 */
package com.belterix.home.activity;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;

/**
 * Activity基类：友盟页面统计（自动统计已在FragmentMainActivity中关闭）
 */
public class BaseActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
