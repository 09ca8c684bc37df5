/*
 * Opens GroupMapActivity for a result and returns the page name it hands back. execute stores the
 * callback and starts the activity, and onActivityResult later answers that stored callback.
 */
package com.neusoft.droidhzrcper.plugins;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.neusoft.droidhzrcper.ui.GroupMapActivity;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMap extends CordovaPlugin {
	private static final String TAG = "GroupMap";
	public static final String RETURN_PAGE = "return_page";
	private static final String OPEN = "openMap";
	/**
	 * Matched in onActivityResult to pick out this activity's result.
	 */
	private final int requestCode = 1;
	private CallbackContext callbackContext = null;

	@Override
	public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {
		this.callbackContext = callbackContext;

		boolean result = false;
		if (OPEN.equals(action)) {
			openMap();
			result = true;
		} else {
			// Unknown actions get error code 0 and return false.
			callbackContext.error(0);
		}
		return result;
	}

	private void openMap() {
		Intent intent = new Intent(cordova.getActivity(), GroupMapActivity.class);
		cordova.startActivityForResult(this, intent, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == Activity.RESULT_OK && requestCode == this.requestCode){
			// The return_page extra is sent back as {"return_page": value}.
			String topage = intent.getExtras().getString(RETURN_PAGE);
			JSONObject result = new JSONObject();
			Log.d(TAG, "topage: -->"+topage);
			try {
				result.put(RETURN_PAGE, topage);
				callbackContext.success(result);
			} catch (JSONException e) {
				Log.e(TAG, "返回json出错", e);
				callbackContext.error(e.getMessage());
			}
		} else if (requestCode == this.requestCode) {
			// Any non-OK result for this request, such as backing out, is reported as a cancel
			// error.
			callbackContext.error("取消选择");
		}
	}
}
