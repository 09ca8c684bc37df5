// 替代品: Cordova 的回调 CallbackContext(插件所写版本，无仓库提供)。
// 没有网页可回调，故保存最后一次结果(成功或失败及其消息)，供宿主读取。
package org.apache.cordova.api;

import org.json.JSONObject;

public class CallbackContext {
	private Boolean ok;
	private Object message;

	public void success() {
		result(true, null);
	}

	public void success(String message) {
		result(true, message);
	}

	public void success(JSONObject message) {
		result(true, message);
	}

	public void error(String message) {
		result(false, message);
	}

	public void error(int message) {
		result(false, message);
	}

	/**
	 * Overwrites any earlier result; Cordova's CallbackContext instead sends each result to the
	 * web page.
	 */
	private synchronized void result(boolean ok, Object message) {
		this.ok = ok;
		this.message = message;
	}

	/** 是否成功，尚无结果时为null */
	public synchronized Boolean isOk() {
		return ok;
	}

	public synchronized Object getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return ok == null ? "无结果" : (ok ? "success: " : "error: ") + message;
	}
}
