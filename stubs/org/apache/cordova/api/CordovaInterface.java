// 替代品: Cordova 插件接口 CordovaInterface(插件所写版本，无仓库提供)，只保留插件调用的成员。
package org.apache.cordova.api;

import android.app.Activity;
import android.content.Intent;

public interface CordovaInterface {

	/**
	 * 启动一个Activity，其结果交回给该插件的onActivityResult
	 */
	void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

	Activity getActivity();
}
