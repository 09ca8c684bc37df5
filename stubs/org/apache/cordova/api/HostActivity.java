// 替代品: Cordova 应用的宿主Activity。把自身作为cordova交给插件并执行其execute，
// 插件启动的界面的结果再交回该插件。
package org.apache.cordova.api;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

public class HostActivity extends Activity implements CordovaInterface {
	private CordovaPlugin activityResultCallback;

	/**
	 * 像网页那样调用插件
	 */
	public boolean exec(CordovaPlugin plugin, String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		plugin.cordova = this;
		return plugin.execute(action, args, callbackContext);
	}

	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		activityResultCallback = command;
		startActivityForResult(intent, requestCode);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (activityResultCallback != null) {
			activityResultCallback.onActivityResult(requestCode, resultCode, intent);
		}
	}
}
