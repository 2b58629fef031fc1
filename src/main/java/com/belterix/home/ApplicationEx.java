/*
 * Application object that the rest of the app reaches through the static getInstance. It owns the
 * single DatabaseHelper, holds the order id between the pay request and the result check, and
 * tracks activities so that exit() can finish them all.
 */
package com.belterix.home;

import android.app.Activity;
import android.app.Application;

import com.belterix.home.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 应用程序类：保存单例、记录打开过的Activity、当前订单号和共用的数据库帮助类
 */
public class ApplicationEx extends Application {

	/**
	 * Set in onCreate, so getInstance returns null until the application object has been created.
	 */
	private static ApplicationEx instance;

	/** 打开过的Activity（getActivity()时去掉已关闭的），exit()时全部关闭 */
	private List<Activity> activityList = new ArrayList<Activity>();

	/** 当前支付的订单号 */
	private String order_id;

	/** 唯一的数据库帮助类 (fetalheart.db) */
	private DatabaseHelper db;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		db = new DatabaseHelper(this);
	}

	public static ApplicationEx getInstance() {
		return instance;
	}

	/**
	 * 记录一个Activity
	 */
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * 仍然打开的Activity：已关闭的从列表中去掉
	 */
	public List<Activity> getActivity() {
		// The iterator's own remove lets entries be dropped during the loop without a
		// ConcurrentModificationException.
		for (Iterator<Activity> it = activityList.iterator(); it.hasNext();) {
			Activity activity = it.next();
			if (activity.isFinishing() || activity.isDestroyed()) {
				it.remove();
			}
		}
		return activityList;
	}

	/**
	 * 关闭所有记录的Activity（不结束进程）
	 */
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		// Cleared after finishing, so later getActivity calls return an empty list.
		activityList.clear();
	}

	public String getOrder_id() {
		return order_id;
	}

	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}

	public DatabaseHelper getDB() {
		return db;
	}
}
