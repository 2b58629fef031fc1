/*
 * Keeps the app's small persistent settings in one private preferences file named config, read and
 * written through the public key constants that callers pass to the get and set methods, and adds
 * device, network, time, size, image and toast helpers. Setters write with commit, so a value is
 * on disk before they return and a read right after sees it. getIMEI keeps its fallback identifier
 * in the same file, so it returns one stable value across calls. The head-image helpers can be
 * chained: getThumbnail decodes a downsampled picture from a content Uri, zoomBitmap scales it,
 * and saveTempHeadBitmap writes it to one fixed file inside the directory that getHeadDir creates.
 */
package com.belterix.home.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * 工具类：SharedPreferences的键和读写、设备标识、网络状态、时间格式、头像图片处理、提示
 */
public class Utils {

	/** SharedPreferences文件名 */
	private static final String PREFS_NAME = "config";

	/** 取不到ANDROID_ID时保存的随机设备标识 */
	private static final String KEY_UUID = "device_uuid";

	/** 登录令牌 (X-Token-Header) */
	public static final String STRING_TOKEN = "token";
	public static final String STRING_PATIENT_ID = "patient_id";
	public static final String STRING_NAME = "name";
	public static final String STRING_PHONE = "phone";
	public static final String STRING_HOSPITAL_ID = "hospital_id";
	public static final String STRING_HOSPITAL_NAME = "hospital_name";
	public static final String STRING_DOCTOR_NAME = "doctor_name";
	/** 生日 */
	public static final String STRING_DAY = "birthday";
	/** 预产期 */
	public static final String STRING_PREGDAY = "expected_birth_date";
	/** 孕周 */
	public static final String STRING_WEEK = "pregnant_day";
	/** 可用判读次数 */
	public static final String STRING_SERVICE_COUNT = "usable_service_count";
	/** 判读单价 */
	public static final String STRING_FEE = "diagnosis_fee";
	public static final String STRING_MONITOR = "monitor_id";
	/** 设备蓝牙名称 */
	public static final String STRING_SN = "device_sn";
	/** 设备蓝牙地址 */
	public static final String STRING_KEY = "device_key";
	/** 自动停止时长：0/1/2 对应 20/30/40 分钟 */
	public static final String STRING_CHECKED = "checked";
	/** 自动停止开关：0 为开 */
	public static final String STRING_CHECKED_2 = "checked_2";

	/**
	 * Every accessor goes through this, so all keys, KEY_UUID included, share one file that only
	 * this app can open.
	 */
	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 读取字符串，没有时返回""
	 */
	public static String getSharedString(Context context, String key) {
		// A stored empty string and a missing key read the same, so callers such as getIMEI test
		// length() == 0 to cover both.
		return getPrefs(context).getString(key, "");
	}

	public static void setSharedString(Context context, String key, String value) {
		// commit writes synchronously, so a getSharedString right after returns the new value; its
		// boolean result is ignored, so a failed write goes unnoticed.
		getPrefs(context).edit().putString(key, value).commit();
	}

	/**
	 * 读取整数，没有时返回0
	 */
	public static int getSharedInt(Context context, String key) {
		// A key that was never written reads 0, the same as a stored 0.
		return getPrefs(context).getInt(key, 0);
	}

	public static void setSharedInt(Context context, String key, int value) {
		getPrefs(context).edit().putInt(key, value).commit();
	}

	/**
	 * 设备标识：ANDROID_ID；取不到时用一次生成并保存的随机UUID
	 */
	public static String getIMEI(Context context) {
		// ANDROID_ID can come back null or empty, and both cases take the fallback below.
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.length() == 0) {
			id = getSharedString(context, KEY_UUID);
			// Only the first fallback call creates a UUID; later calls read the stored one, so the
			// identifier stays the same until the app's data is cleared.
			if (id.length() == 0) {
				id = UUID.randomUUID().toString();
				setSharedString(context, KEY_UUID, id);
			}
		}
		return id;
	}

	/**
	 * 是否有可用的网络连接
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo gives null when there is no default network, which is reported as
		// not connected.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 秒数转为 mm:ss
	 */
	public static String timeFormat(int second) {
		String time = "";
		// Minutes are not capped at 60 and there is no hour field, e.g. 125 gives 2 and 5 and so
		// "02:05", while 3725 gives "62:05".
		int min = second / 60;
		int sec = second % 60;
		if (min < 10) {
			time += "0" + min + ":";
		} else {
			time += min + ":";
		}
		if (sec < 10) {
			time += "0" + sec;
		} else {
			time += sec;
		}
		return time;
	}

	/**
	 * 毫秒时间按pattern格式化
	 */
	public static String getTime(long time, String pattern) {
		// A new formatter is built on every call, using the default locale and time zone; an
		// invalid pattern throws IllegalArgumentException.
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds a positive result to the nearest pixel, e.g. 3 dp at
		// density 1.5 gives 4.5 + 0.5 = 5.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 本地头像所在目录
	 */
	public static String getHeadDir(Context context) {
		File dir = new File(context.getFilesDir(), "head");
		if (!dir.exists()) {
			// The directory sits in the app's internal files area; the result of mkdirs is not
			// checked.
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * 保存头像到 getHeadDir/temphead.jpg
	 */
	public static void saveTempHeadBitmap(Bitmap bitmap, Context context) {
		// The name is fixed, so each save replaces the previous temporary head image.
		File file = new File(getHeadDir(context) + File.separator + "temphead.jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 缩放图片到 width x height
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
		// Width and height are taken as given, so the aspect ratio is kept only if the caller
		// passes matching sizes; true turns on filtering.
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * 读取uri对应的图片（缩小采样）
	 */
	public static Bitmap getThumbnail(Uri uri, Context context) throws IOException {
		// The decoded picture is kept at no less than this on each side whenever the source is at
		// least that large.
		final int size = 400;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only the picture's dimensions into options and allocates no
		// pixels.
		options.inJustDecodeBounds = true;
		InputStream input = context.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(input, null, options);
		input.close();

		int sample = 1;
		// The sample doubles while both sides would still be at least 400 after one more halving,
		// so it is always a power of two; e.g. 3000x2000 goes 1 to 2 (1500x1000) to 4 (750x500)
		// and stops because 3000/8 = 375. If the bounds could not be read, outWidth is negative
		// and the sample stays 1.
		while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
			sample *= 2;
		}
		// Fresh options so inJustDecodeBounds is off and the second pass really decodes the
		// pixels.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		// The stream is opened again because the first pass has consumed the previous one.
		input = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
		input.close();
		return bitmap;
	}

	/**
	 * 是否有外部存储(sd卡)
	 */
	public static boolean hasExternalStorage() {
		// Only MEDIA_MOUNTED counts, so storage mounted read-only reports false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static void displayMsg(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
