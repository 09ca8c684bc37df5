// 替代品: 身份证识别SDK的拍照识别界面。这里没有摄像头和识别引擎，故立即以RESULT_CANCELED结束。
package com.wintone.passportreader.sdk;

import android.app.Activity;
import android.os.Bundle;

public class CameraActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
