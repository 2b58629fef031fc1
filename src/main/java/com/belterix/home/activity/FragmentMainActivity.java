/*
 * Main screen with three bottom tabs, each backed by a fragment created on first use and later
 * only hidden or shown. Selecting the second or third tab asks its fragment to load data and shows
 * a loading dialog. That dialog closes after three seconds or on a DATAFINISH event. EventBus
 * events can also switch to the second tab or slide the bottom bar in and out. Pressing back twice
 * within two seconds exits the application.
 */
package com.belterix.home.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belterix.home.ApplicationEx;
import com.belterix.home.R;
import com.belterix.home.event.EventDispatch;
import com.belterix.home.fragment.Tab1Fragment;
import com.belterix.home.fragment.Tab2Fragment;
import com.belterix.home.fragment.Tab3Fragment;
import com.belterix.home.util.Utils;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

/**
 * 三个Fragment的切换。
 * 
 */
public class FragmentMainActivity extends Activity implements View.OnClickListener
{

	// 底部三个Tab的声明
	private LinearLayout mTab1;
	private LinearLayout mTab2;
	private LinearLayout mTab3;

	private RelativeLayout ly_main_tab_bottom;

	// 三个Fragment的声明
	private Tab1Fragment fragmentTab1;
	private Tab2Fragment fragmentTab2;
	private Tab3Fragment fragmentTab3;

	private FragmentManager fragmentManager;

	/**
	 * Reused for each tab switch; every setTabSelection or GOTOHISTORY event begins a fresh
	 * transaction here.
	 */
	FragmentTransaction transaction;

	/**
	 * The current loading dialog, or null before the first one is shown.
	 */
	ProgressDialog dialog = null;

	private Handler mHandler = new Handler();
	
	/**
	 * Timeout task posted by dialogSetting; it dismisses the dialog if it is still showing.
	 */
	private Runnable runnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (dialog.isShowing())
			{
				dialog.dismiss();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hardware_fragment_main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 初始化控件
		initViews();
		// Must be assigned before the first setTabSelection call, which begins a transaction on
		// it.
		fragmentManager = getFragmentManager();
		// 第一次启动时选中第0个tab
		setTabSelection(0);
		ApplicationEx.getInstance().addActivity(this);
		// Registration lets onEventMainThread receive events; onDestroy unregisters it.
		EventBus.getDefault().register(this);
		MobclickAgent.openActivityDurationTrack(false);
	}

	/**
	 * 在这里获取到每个需要用到的控件的实例，并给它们设置好必要的点击事件。
	 */
	private void initViews()
	{
		ly_main_tab_bottom = (RelativeLayout) findViewById(R.id.ly_main_tab_bottom);

		mTab1 = (LinearLayout) findViewById(R.id.id_tab1_bottom);
		mTab2 = (LinearLayout) findViewById(R.id.id_tab2_bottom);
		mTab3 = (LinearLayout) findViewById(R.id.id_tab3_bottom);

		mTab1.setOnClickListener(this);
		mTab2.setOnClickListener(this);
		mTab3.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.id_tab1_bottom:
			setTabSelection(0);
			break;
		case R.id.id_tab2_bottom:
			setTabSelection(1);
			break;
		case R.id.id_tab3_bottom:
			setTabSelection(2);
			break;

		default:
			break;
		}
	}

	/**
	 * 根据传入的index参数来设置选中的tab页。
	 * 
	 * @param index
	 *            每个tab页对应的下标。
	 */
	@SuppressLint("NewApi")
	private void setTabSelection(int index)
	{
		// 每次选中之前先清楚掉上次的选中状态
		resetBtn();
		// 开启一个Fragment事务
		transaction = fragmentManager.beginTransaction();
		// 先隐藏掉所有的Fragment，以防止有多个Fragment显示在界面上的情况
		hideFragments(transaction);
		// All fragments are already hidden, so only the chosen one ends up visible once the
		// transaction commits.
		switch (index)
		{
		case 0:
			((ImageButton) mTab1.findViewById(R.id.btn_tab1_bottom))
					.setImageResource(R.drawable.tab1_pressed);
			((TextView) mTab1.findViewById(R.id.text_tab1_bottom))
					.setTextColor(Color.parseColor("#e5466e"));
			if (fragmentTab1 == null)
			{
				// 如果fragmentTab1为空，则创建一个并添加到界面上
				fragmentTab1 = new Tab1Fragment();
				transaction.add(R.id.id_content, fragmentTab1);
			}
			else
			{
				// 如果fragmentTab1不为空，则直接将它显示出来
				transaction.show(fragmentTab1);
			}
			break;
		case 1:
			// Leaving for another tab closes any open dialog and cancels its pending timeout so it
			// cannot fire later.
			if (null != dialog)
			{
				if (dialog.isShowing())
				{
					dialog.dismiss();
					mHandler.removeCallbacks(runnable);
				}
			}
			((ImageButton) mTab2.findViewById(R.id.btn_tab2_bottom))
					.setImageResource(R.drawable.tab2_pressed);
			((TextView) mTab2.findViewById(R.id.text_tab2_bottom))
					.setTextColor(Color.parseColor("#e5466e"));
			if (fragmentTab2 == null)
			{
				// 如果fragmentTab2为空，则创建一个并添加到界面上
				fragmentTab2 = new Tab2Fragment();
				transaction.add(R.id.id_content, fragmentTab2);
			}
			else
			{
				// 如果fragmentTab2不为空，则直接将它显示出来
				transaction.show(fragmentTab2);
			}
			fragmentTab2.requestList();
			// The second tab shows the loading dialog only when a network is connected; the third
			// tab shows it regardless.
			if(Utils.isNetworkConnected(this)){
				dialogSetting();
			}
			break;
		case 2:
			if (null != dialog)
			{
				if (dialog.isShowing())
				{
					dialog.dismiss();
					mHandler.removeCallbacks(runnable);
				}
			}
			((ImageButton) mTab3.findViewById(R.id.btn_tab3_bottom))
					.setImageResource(R.drawable.tab3_pressed);
			((TextView) mTab3.findViewById(R.id.text_tab3_bottom))
					.setTextColor(Color.parseColor("#e5466e"));
			if (fragmentTab3 == null)
			{
				// 如果fragmentTab3为空，则创建一个并添加到界面上
				fragmentTab3 = new Tab3Fragment();
				transaction.add(R.id.id_content, fragmentTab3);
			}
			else
			{
				// 如果fragmentTab3不为空，则直接将它显示出来
				transaction.show(fragmentTab3);
			}
			fragmentTab3.requestData();
			dialogSetting();
			break;
		}
		// Adds, hides and shows queued above take effect together here.
		transaction.commit();
	}
	
	/**
	 * Shows the loading dialog and closes it after 3 * 1000 ms at the latest. A DATAFINISH event
	 * can close it sooner. A dialog still open is closed first and an earlier timeout removed.
	 */
	private void dialogSetting(){
		// Only one dialog is kept: an open one is dismissed and its earlier timeout removed before
		// a new one gets a fresh 3000 ms timeout.
		if (null != dialog)
		{
			dialog.dismiss();
		}
		mHandler.removeCallbacks(runnable);
		dialog = ProgressDialog.show(FragmentMainActivity.this, null, "数据加载中...");
		mHandler.postDelayed(runnable, 3 * 1000);
	}
	
	@Override
	public void onAttachFragment(Fragment fragment)
	{
		super.onAttachFragment(fragment);
		// When the framework re-attaches fragments, for example after the activity is recreated,
		// the references are restored. setTabSelection then shows these fragments instead of
		// adding duplicates. A field already set is left as is.
		if (fragmentTab1 == null && fragment instanceof Tab1Fragment)
		{
			fragmentTab1 = (Tab1Fragment) fragment;
		}
		else if (fragmentTab2 == null && fragment instanceof Tab2Fragment)
		{
			fragmentTab2 = (Tab2Fragment) fragment;
		}
		else if (fragmentTab3 == null && fragment instanceof Tab3Fragment)
		{
			fragmentTab3 = (Tab3Fragment) fragment;
		}
	}

	/**
	 * 清楚掉所有的选中状态。
	 */
	private void resetBtn()
	{
		((ImageButton) mTab1.findViewById(R.id.btn_tab1_bottom))
				.setImageResource(R.drawable.tab1_normal);
		((TextView) mTab1.findViewById(R.id.text_tab1_bottom))
				.setTextColor(Color.parseColor("#727272"));
		((ImageButton) mTab2.findViewById(R.id.btn_tab2_bottom))
				.setImageResource(R.drawable.tab2_normal);
		((TextView) mTab2.findViewById(R.id.text_tab2_bottom))
				.setTextColor(Color.parseColor("#727272"));
		((ImageButton) mTab3.findViewById(R.id.btn_tab3_bottom))
				.setImageResource(R.drawable.tab3_normal);
		((TextView) mTab3.findViewById(R.id.text_tab3_bottom))
				.setTextColor(Color.parseColor("#727272"));

	}

	/**
	 * 将所有的Fragment都置为隐藏状态。
	 * 
	 * @param transaction
	 *            用于对Fragment执行操作的事务
	 */
	@SuppressLint("NewApi")
	private void hideFragments(FragmentTransaction transaction)
	{
		if (fragmentTab1 != null)
		{
			transaction.hide(fragmentTab1);
		}
		if (fragmentTab2 != null)
		{
			transaction.hide(fragmentTab2);
		}
		if (fragmentTab3 != null)
		{
			transaction.hide(fragmentTab3);
		}
	}

	public void onEventMainThread(EventDispatch event)
	{
		// GOTOHISTORY repeats the second-tab branch of setTabSelection, but always shows the
		// loading dialog.
		if (event.getType() == EventDispatch.Type.GOTOHISTORY)
		{
			resetBtn();
			transaction = fragmentManager.beginTransaction();
			hideFragments(transaction);
			((ImageButton) mTab2.findViewById(R.id.btn_tab2_bottom))
					.setImageResource(R.drawable.tab2_pressed);
			((TextView) mTab2.findViewById(R.id.text_tab2_bottom))
					.setTextColor(Color.parseColor("#e5466e"));
			if (fragmentTab2 == null)
			{
				// 如果fragmentTab2为空，则创建一个并添加到界面上
				fragmentTab2 = new Tab2Fragment();
				transaction.add(R.id.id_content, fragmentTab2);
			}
			else
			{
				// 如果fragmentTab2不为空，则直接将它显示出来
				transaction.show(fragmentTab2);
			}
			fragmentTab2.requestList();
			dialogSetting();
			// commitAllowingStateLoss does not throw if the event arrives after the activity's
			// state has been saved.
			transaction.commitAllowingStateLoss();
		}
		else if (event.getType() == EventDispatch.Type.OPENTAB)
		{
			// The bar is animated in from the bottom; it is set VISIBLE when the animation ends.
			Animation openAction = AnimationUtils.loadAnimation(this,
					R.anim.enter_from_bottom);
			openAction.setAnimationListener(new Animation.AnimationListener()
			{

				@Override
				public void onAnimationStart(Animation arg0)
				{

				}

				@Override
				public void onAnimationRepeat(Animation arg0)
				{

				}

				@Override
				public void onAnimationEnd(Animation arg0)
				{
					ly_main_tab_bottom.setVisibility(View.VISIBLE);
				}
			});
			ly_main_tab_bottom.startAnimation(openAction);
		}
		else if (event.getType() == EventDispatch.Type.CLOSETAB)
		{
			// Visibility becomes GONE only after the slide-out finishes, so the bar stays drawn
			// while it animates away.
			Animation closeAction = AnimationUtils.loadAnimation(this,
					R.anim.exit_to_bottom);
			closeAction.setAnimationListener(new Animation.AnimationListener()
			{

				@Override
				public void onAnimationStart(Animation arg0)
				{

				}

				@Override
				public void onAnimationRepeat(Animation arg0)
				{

				}

				@Override
				public void onAnimationEnd(Animation arg0)
				{
					ly_main_tab_bottom.setVisibility(View.GONE);
				}
			});
			ly_main_tab_bottom.startAnimation(closeAction);
		}
		else if (event.getType() == EventDispatch.Type.DATAFINISH)
		{
			// A data-finished event closes the loading dialog before its three-second timeout.
			dialog.dismiss();
		}
	}

	/**
	 * Time of the last back press that showed the exit hint; 0 means none yet.
	 */
	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			// A back press more than 2000 ms after the previous hint shows the hint again and
			// restarts the window. With exitTime at 0, the first press always shows it. A second
			// press within 2000 ms, for example 1500 ms later, exits.
			if ((System.currentTimeMillis() - exitTime) > 2000)
			{
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT)
						.show();
				exitTime = System.currentTimeMillis();
			}
			else
			{
				ApplicationEx.getInstance().exit();
			}
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_HOME)
		{
			// The home key sends the task to the background, then still reaches the default
			// handling below.
			moveTaskToBack(true);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Unregistering stops EventBus from delivering events to this destroyed activity.
		EventBus.getDefault().unregister(this);
	}

}
