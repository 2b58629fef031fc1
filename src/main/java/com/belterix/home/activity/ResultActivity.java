/*
 * Shows one monitoring result. Every value arrives as a string extra on the launching Intent and
 * is written into a TextView of the result layout. Some values get a unit suffix, and some are
 * turned from a numeric code into a label by the three private mappers. After the views are
 * filled, changeViewSize walks the whole decor view tree and applies the one text size that
 * adjustFontSize picks from the screen's pixel size. The back view only finishes the activity.
 */
package com.belterix.home.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.belterix.home.R;

public class ResultActivity extends Activity {
	/**
	 * Each of these fields holds one view from R.layout.result, looked up once in onCreate; none
	 * is read again after onCreate.
	 */
	private TextView back;
	private TextView name;
	private TextView age;
	private TextView preg_day;
	private TextView result_record_time;
	private TextView result_record_long;
	private TextView base_line;
	private TextView zhenfubianyi;
	private TextView jiasu;
	private TextView jiasucishu;
	private TextView bianyijiansu;
	private TextView base_line_type;
	private TextView zhouqibianyi;
	private TextView jiansu;
	private TextView taidong;
	private TextView yanchangjiansu;
	private TextView taixing_type;
	private TextView score;
	private TextView advice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.result);

		this.back = (TextView)findViewById(R.id.back);
		this.back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ResultActivity.this.finish();
			}});

		this.name = (TextView)findViewById(R.id.name);
		// A missing extra makes getStringExtra return null, and setText then shows an empty view.
		this.name.setText(getIntent().getStringExtra("userName"));
		this.age = (TextView)findViewById(R.id.age);
		this.age.setText(getIntent().getStringExtra("userAge"));
		this.preg_day = (TextView)findViewById(R.id.preg_day);
		this.preg_day.setText(getIntent().getStringExtra("pregnant_day"));
		this.result_record_time = (TextView)findViewById(R.id.result_record_time);
		this.result_record_time.setText(getIntent().getStringExtra("start_time"));
		this.result_record_long = (TextView)findViewById(R.id.result_record_long);
		this.result_record_long.setText(getIntent().getStringExtra("monitor_duration"));
		this.base_line = (TextView)findViewById(R.id.base_line);
		// String concatenation turns a missing extra into the text "null" followed by the unit
		// rather than throwing.
		this.base_line.setText(getIntent().getStringExtra("fetalHeartbaseline")+" bpm");
		this.zhenfubianyi = (TextView)findViewById(R.id.zhenfubianyi);
		this.zhenfubianyi.setText(getIntent().getStringExtra("amplitudeVariation")+" bpm");
		this.jiasu = (TextView)findViewById(R.id.jiasu);
		// Only the exact string "1" selects the first label; any other value selects the second.
		// The extra must be present, because calling equals on a null result throws
		// NullPointerException.
		this.jiasu.setText(getIntent().getStringExtra("accelerationStyle").equals("1")?"周期性":"非周期性");
		this.jiasucishu = (TextView)findViewById(R.id.jiasucishu);
		this.jiasucishu.setText(getIntent().getStringExtra("accelerationCount")+"次");
		this.bianyijiansu = (TextView)findViewById(R.id.bianyijiansu);
		this.bianyijiansu.setText(getIntent().getStringExtra("variationDeceleration")+"次");
		this.base_line_type = (TextView)findViewById(R.id.base_line_type);
		this.base_line_type.setText(FetalHeartstyle(getIntent().getStringExtra("fetalHeartstyle")));
		this.zhouqibianyi = (TextView)findViewById(R.id.zhouqibianyi);
		this.zhouqibianyi.setText(getIntent().getStringExtra("cycleVariation"));
		this.jiansu = (TextView)findViewById(R.id.jiansu);
		this.jiansu.setText(DecelerationStyle(getIntent().getStringExtra("decelerationStyle")));
		this.taidong = (TextView)findViewById(R.id.taidong);
		this.taidong.setText(getIntent().getStringExtra("fetalmove_count")+"次");
		this.yanchangjiansu = (TextView)findViewById(R.id.yanchangjiansu);
		this.yanchangjiansu.setText(getIntent().getStringExtra("prolongedDeceleration")+"次");
		this.taixing_type = (TextView)findViewById(R.id.taixing_type);
		this.taixing_type.setText(DiagnosticType(getIntent().getStringExtra("diagnosticType")));
		this.score = (TextView)findViewById(R.id.score);
		this.score.setText(getIntent().getStringExtra("nst_score"));
		this.advice = (TextView)findViewById(R.id.advice);
		this.advice.setText(getIntent().getStringExtra("diagnosticResult"));
		
	    // This runs after all setText calls, so the size pass covers the filled views; it uses the
	    // raw pixel size of the default display.
	    final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);  
	    final int width = wm.getDefaultDisplay().getWidth();// 宽度，像素  
	    final int height = wm.getDefaultDisplay().getHeight();
	    final View view = this.getWindow().getDecorView(); // 获取最外层View
	    if (view instanceof ViewGroup) { // 如果是一个ViewGroup，遍历所有子节点View,动态改变字体大小。
	    	changeViewSize((ViewGroup) view, width, height);
	    }
	}
	
	/**
	 * Maps the diagnostic code. The literal text "null" gives 无, codes 0 to 5 each give a fixed
	 * label, and any other integer falls to default and returns an empty string. Text that is not
	 * a number makes Integer.parseInt throw NumberFormatException, and a null argument throws at
	 * equals.
	 */
	private String DiagnosticType(String str){
		String out_puts = "";
		if(str.equals("null")){
			out_puts = "无";
		}else {
			switch (Integer.parseInt(str)) {
			case 0:
				out_puts = "由主治医生判读";
				break;
			case 1:
				out_puts = "反应型NST";
				break;
			case 2:
				out_puts = "无反应型NST";
				break;
			case 3:
				out_puts = "可疑型NST";
				break;
			case 4:
				out_puts = "正弦型";	
				break;
			case 5:
				out_puts = "NST无法判读";
				break;
			default:
				break;
			}
		}
		return out_puts;
	}
	
	/**
	 * Uses the same scheme as DiagnosticType for deceleration codes 0 to 5, where both "null" and
	 * 0 give 无. It also prints the raw input to standard output before mapping.
	 */
	private String DecelerationStyle(String str){
		String out_puts = "";
		System.out.println("ResultActivity"+str);
		if(str.equals("null")){
			out_puts = "无";
		}else{
			switch (Integer.parseInt(str)) {
			case 0:
				out_puts = "无";
				break;
			case 1:
				out_puts = "轻度早发";
				break;
			case 2:
				out_puts = "重度早发";
				break;
			case 3:
				out_puts="轻度迟发";
				break;
			case 4:
				out_puts="轻度变化";
				break;
			case 5:
				out_puts="重度变化";
				break;
			default:
				break;
			}
		}
		return out_puts;
	}
	
	/**
	 * Uses the same scheme for the baseline type, but the codes run from 1 to 5, so 0, like any
	 * other unlisted integer, returns an empty string.
	 */
	private String FetalHeartstyle(String str){
		String out_puts = "";
		if(str.equals("null")){
			out_puts = "无";
		}else{
			switch (Integer.parseInt(str)) {
			case 1:
				out_puts="正常";
				break;
			case 2:
				out_puts="轻度过速";
				break;
			case 3:
				out_puts="重度过速";
				break;
			case 4:
				out_puts="重度过缓";
				break;
			case 5:
				out_puts="轻度过缓";
				break;
			default:
				break;
			}
		}
		return out_puts;
	}
	
	/**
	 * 动态改变字体大小。
	 * 
	 * @param root
	 *            根节点。
	 * @param w
	 *            宽度
	 * @param h
	 *            高度
	 */
	public static void changeViewSize(ViewGroup root, int w, int h) {
		// This is recomputed at every recursion level and gives the same value each time, because
		// w and h are passed down unchanged.
		int size = adjustFontSize(w, h);
	    for (int i = 0; i < root.getChildCount(); i++) {
	        View child = root.getChildAt(i);
	        if (child instanceof ViewGroup) {
	            // The walk is depth-first, so a nested group is fully resized before the later
	            // siblings at this level are visited.
	            changeViewSize((ViewGroup) child, w, h);
	        } else {
	            // Button is tested before TextView because Button is a subclass of TextView and
	            // would otherwise get the plain size. Buttons and the view with id title get two
	            // more than the rest, and views that are neither are left alone.
	            // setTextSize(float) takes scaled-pixel units.
	            if (child instanceof Button) {
	                ((Button) child).setTextSize(size + 2);
	            } else if (child instanceof TextView) {
	                if (child.getId() == R.id.title) {
	                    ((TextView) child).setTextSize(size + 2);
	                } else {
	                    ((TextView) child).setTextSize(size);
	                }
	            }
	        }
	    }
	}
	/**
	 * Uses the longer side, so portrait and landscape give the same result. rate is 5/480 of that
	 * side, truncated, and it reaches 14 from 1344 px up. Example: 1920x1080 gives 5*1920/480 =
	 * 20, so 16; 800x480 gives 8.33, truncated to 8, so 14. Only 14 and 16 can be returned.
	 */
	public static int adjustFontSize(int screenWidth, int screenHeight) {
	    screenWidth = screenWidth <= screenHeight ? screenHeight : screenWidth;
	    int rate = (int) (5 * (float) screenWidth / 480);
	    if (rate >= 14) {
	        return 16;
	    } else {
	        return 14;
	    }
	}
}
