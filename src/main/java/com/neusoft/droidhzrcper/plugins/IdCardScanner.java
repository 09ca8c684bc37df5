/*
 * Launches the passport reader CameraActivity and turns the ID-card fields it recognizes into a
 * JSON object for JavaScript. execute stores the callback, and onActivityResult answers it with
 * the fields or a cancel error. Result codes other than OK and CANCELED send no answer.
 */
package com.neusoft.droidhzrcper.plugins;

import android.app.Activity;
import android.content.Intent;

import com.wintone.passportreader.sdk.CameraActivity;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdCardScanner extends CordovaPlugin{
	/**
	 * Request code that picks out this scan's result in onActivityResult.
	 */
	public static final int REQUEST_CODE = 195543260;

	private static final String SCAN = "scan";
	private CallbackContext cbContext;
	private static final String RESULT_FLAG = "result_flag";	

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		boolean result = false;

		cbContext = callbackContext;

		if (action.equals(SCAN)) {
			scan();

			result = true;
		}
		else {
			callbackContext.error("Invalid Action");
			result = false;
		}

		return result;
	}

	public void scan() {
		Intent intentScan = new Intent(cordova.getActivity(), CameraActivity.class);
		cordova.startActivityForResult(this, intentScan,
				REQUEST_CODE);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				this.parseResult(intent);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// A cancelled scan answers with an error, so the JavaScript caller is not left
				// waiting.
				cbContext.error("Scan Cancelled");
			}
		}
	}

	private void parseResult(Intent intent) {
		if (intent == null) {
			cbContext.error("Invalid Intent");
		} else {
			// Each field is read from its own string extra and may be null if the scanner did not
			// set it.
			String scan_result_text = intent.getStringExtra("SCAN_RESULT_TEXT");
			String name = intent.getStringExtra("NAME");
			String sex = intent.getStringExtra("SEX");
			String nation = intent.getStringExtra("NATION");
			String addr = intent.getStringExtra("ADDR");
			String birth = intent.getStringExtra("BIRTH");
			String idnum = intent.getStringExtra("IDNUM");
			JSONObject obj = new JSONObject();
			try {
				// Sex becomes "1" only for 男; any other value, including a missing one, becomes
				// "2".
				if (sex != null && "男".equals(sex)) {
					sex = "1";
				} else {
					sex = "2";
				}
				// The raw recognition text goes under result_flag, next to the parsed fields.
				obj.put(RESULT_FLAG, scan_result_text);
				obj.put("name", name);
				obj.put("sex", sex);
				obj.put("nation", nation);
				obj.put("addr", addr);
				obj.put("birth", birth);
				obj.put("idnum", idnum);
				cbContext.success(obj);
			} catch (JSONException e) {
				e.printStackTrace();
				cbContext.error(e.getMessage());
			}
		}
	}
}
