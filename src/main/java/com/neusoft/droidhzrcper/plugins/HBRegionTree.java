/*
 * Opens SelectHBRegionActivity with size, code and name from the first JSON argument and returns
 * the code and name chosen there. execute keeps the callback in a field because the answer arrives
 * later in onActivityResult. Missing or mistyped keys fail before the activity starts and are
 * reported through the error callback.
 */
package com.neusoft.droidhzrcper.plugins;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.neusoft.droidhzrcper.ui.tree.region.SelectHBRegionActivity;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HBRegionTree extends CordovaPlugin {
	/**
	 * These keys name the fields of the JSON argument and the intent extras in both directions.
	 */
	public static final String CODE = "code";
	public static final String NAME = "name";
	public static final String SIZE = "size";

	private static final String OPEN = "open";
	/**
	 * Request code 1, matched in onActivityResult.
	 */
	private final static int requestCode = 1;

	private CallbackContext callbackContext = null;

	private static final String TAG = "HBRegionTree";

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		this.callbackContext = callbackContext;

		boolean result = false;
		if (OPEN.equals(action)) {
			JSONObject params = args.getJSONObject(0);
			openWorkTypeTree(params);
			result = true;
		} else {
			callbackContext.error("打开方法出错");
		}
		return result;
	}

	private void openWorkTypeTree(JSONObject params) {
		try {
			// getInt and getString throw when a key is absent, e.g. {"code":"x","name":"y"}
			// without size goes to the catch and nothing is opened.
			int size = params.getInt(SIZE);
			String code = params.getString(CODE);
			String name = params.getString(NAME);
			Intent intent = new Intent(cordova.getActivity(),
					SelectHBRegionActivity.class);
			intent.putExtra(SIZE, size);
			intent.putExtra(CODE, code);
			intent.putExtra(NAME, name);
			cordova.startActivityForResult(this, intent,
					requestCode);
		} catch (JSONException e) {
			Log.e(TAG, "json类型错误", e);
			callbackContext.error(e.toString());
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == Activity.RESULT_OK
				&& HBRegionTree.requestCode == requestCode) {
			// The result is {code, name} read from the activity's extras.
			String code = intent.getExtras().getString(CODE);
			String name = intent.getExtras().getString(NAME);
			JSONObject result = new JSONObject();
			try {
				result.put(CODE, code);
				result.put(NAME, name);
				callbackContext.success(result);
			} catch (JSONException e) {
				Log.e(TAG, "返回回调出错", e);
				callbackContext.error(e.getMessage());
			}
		} else if (HBRegionTree.requestCode == requestCode) {
			// Any non-OK result for this request is reported as a cancel error.
			callbackContext.error("取消选择");
		}
	}

}
