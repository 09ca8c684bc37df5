/*
 * Starts a HostActivity under Robolectric and calls five plugins one after another on it, printing
 * each callback's final state without asserting anything. For calls given a user lambda, call
 * takes the intent the plugin started for a result and builds that activity from the class name in
 * it. It then lets the lambda act on the screen and hands the screen's result code and intent back
 * to the host, which passes them on to the plugin.
 */
package com.neusoft.droidhzrcper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.neusoft.droidhzrcper.plugins.Downloader;
import com.neusoft.droidhzrcper.plugins.GroupMap;
import com.neusoft.droidhzrcper.plugins.HBRegionTree;
import com.neusoft.droidhzrcper.plugins.IdCardScanner;
import com.neusoft.droidhzrcper.plugins.RegionTree;

import java.util.function.Consumer;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.HostActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * 示例：启动宿主Activity，像网页那样调用各插件，打印每个回调收到的结果。
 * 运行: mvn -q test -Dtest=PluginsExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginsExample {
	/**
	 * Built once in run and shared by all calls, so each plugin's started intent is taken from
	 * this one host.
	 */
	private HostActivity host;

	@Test
	public void run() throws Exception {
		host = Robolectric.buildActivity(HostActivity.class).setup().get();
		// A null user means no screen is expected, so only the immediate callback is printed.
		call("Downloader getUpdateUrl", new Downloader(), "getUpdateUrl", new JSONArray(), null);
		// 界面打开后，用户点第一项
		call("GroupMap openMap", new GroupMap(), "openMap", new JSONArray(),
				screen -> ((ListView) screen.findViewById(android.R.id.list)).performItemClick(null, 0, 0));
		// 界面打开后，用户直接点确定
		Consumer<Activity> ok = screen -> screen.findViewById(R.id.region_ok).performClick();
		// Root "0" lists the top level; with 110000 pre-checked and OK pressed at once, the result
		// holds just that region.
		call("RegionTree open", new RegionTree(), "open", new JSONArray().put(new JSONObject()
				.put("size", 2).put("code", "110000").put("name", "北京市").put("root", "0")), ok);
		// With no root key, the Hubei picker fixes its own root.
		call("HBRegionTree open", new HBRegionTree(), "open", new JSONArray().put(new JSONObject()
				.put("size", 2).put("code", "420100").put("name", "武汉市")), ok);
		// 这里没有摄像头，识别界面立即取消
		call("IdCardScanner scan", new IdCardScanner(), "scan", new JSONArray(), screen -> {
		});
	}

	/**
	 * 调用插件；插件若打开了界面，则运行该界面，让用户操作，再把界面的结果交回宿主
	 */
	private void call(String title, CordovaPlugin plugin, String action, JSONArray args, Consumer<Activity> user) throws Exception {
		CallbackContext callbackContext = new CallbackContext();
		host.exec(plugin, action, args, callbackContext);
		if (user != null) {
			// Takes the next pending start, so the lambda must only be given for plugins that
			// actually start a screen.
			Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
			// Built with the plugin's intent so the screen sees its extras.
			Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			user.accept(screen);
			ShadowActivity shadow = shadowOf(screen);
			// Passing the original request intent lets the shadow find the matching request code
			// before calling the host's onActivityResult.
			shadowOf(host).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
		}
		// Prints success or error with the message, or a no-result text when the plugin never
		// answered.
		System.out.println(title + " -> " + callbackContext);
	}
}
