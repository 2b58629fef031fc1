package com.belterix.home.stub;

import android.content.Context;

import com.belterix.home.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Test steps that set up an account on the backend stand-in the way the app's own calls do. */
public final class Accounts {

	private Accounts() {
	}

	/** Registers a user with a fresh verification code, as the registration screen does. */
	public static void register(String name, String phone, String password) throws Exception {
		post("http://api.vendor-service.example/message/" + phone + "/register", "");
		post("http://api.vendor-service.example/user/userRegister", "userName=" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "&userPhone=" + phone
				+ "&userPwd=" + password + "&code=" + Backend.codeFor(phone));
	}

	/** Logs in with the v2 call and keeps what the login screen keeps (token, patient id). */
	public static void logIn(Context context, String phone, String password) throws Exception {
		JSONObject answer = post("http://api.example/index.php/v2/ClientLogin/patientLogin",
				"phone=" + phone + "&password=" + password);
		Utils.setSharedString(context, Utils.STRING_TOKEN, answer.getString("token"));
		Utils.setSharedString(context, Utils.STRING_PATIENT_ID, answer.getJSONObject("msg").getString("patient_id"));
	}

	/** A form POST to the stand-in; returns its JSON answer. */
	public static JSONObject post(String url, String form) throws IOException, org.json.JSONException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
