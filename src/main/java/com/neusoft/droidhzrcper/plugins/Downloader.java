/*
 * Downloads a file over HTTP into the download folder on external storage and shows its progress,
 * first in a dialog and then, if the user sends it to the background, in an ongoing status-bar
 * notification. When the name ends in apk, it then opens the system installer. execute dispatches
 * the JavaScript action, and updateApp builds a Params, shows the dialog and starts one
 * DownFileTask. That task streams the response to disk on a background thread and publishes JSON
 * progress objects, which onProgressUpdate applies on the UI thread. The dialog, notification,
 * task and BLOCK_SIZE are instance fields shared by the task and the UI callbacks, and
 * hideDialogOrNotification runs on success, error and cancel.
 */
package com.neusoft.droidhzrcper.plugins;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.RemoteViews;

import com.neusoft.maf.plugin.ResourceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.Locale;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Downloader extends CordovaPlugin {

	/**
	 * Logs under the fully qualified class name.
	 */
	private final String TAG = Downloader.class.getName();
	/**
	 * Action name that stops the running download and removes its dialog or notification.
	 */
	private final String CANCEL_DOWNDLOAD_FILE = "cancelDownload";
	/** plugins暴露给Html可以调用的接口 **/
	private final String INSTALL_APK_FILE = "installApk";
	/**
	 * The "update" and "downloader" actions both go through updateApp with the URL as the first
	 * argument.
	 */
	private final String UPDATE_APP = "update";
	private final String DOWNLOADER = "downloader";
	/**
	 * Action that sends the UPDATE_URL meta-data value, possibly null, to the success callback.
	 */
	private final String GET_UPDATE_URL = "getUpdateUrl";

	// Application的Context
	private Context applicationContext;
	// 状态栏notification写法
	private NotificationManager mNotificationManager;
	// 下载的进度条
	private ProgressDialog progressDialog;
	/**
	 * Built only by showNotification, after the user picks background download; updateNotification
	 * reuses its RemoteViews to redraw the progress bar.
	 */
	private Notification noti;

	// 块数量
	private int BLOCK_COUNT = 15;
	// 每个数据块的大小
	private long BLOCK_SIZE;
	/**
	 * Used as both the connection timeout and the socket read timeout, in milliseconds (10 000).
	 */
	private int DEFAULT_TIMEOUT = 10 * 1000;
	// 假设下载文件为这种后缀，只要涉及到后续的安装过程
	private final String APK_EXTENSION = "apk";

	/**
	 * The single download task; updateApp starts a new one only when this is null or FINISHED, and
	 * cancelDownload stops it through this field.
	 */
	DownFileTask task;

	/**
	 * plugin的方法执行入口
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Unknown actions leave this false, which tells Cordova the action was not handled, and no
		// callback is sent for them.
		boolean result = false;
		// Cached on the first call because the meta-data lookup, dialog texts and notification
		// resource lookups all read it.
		if (applicationContext == null) {
			applicationContext = cordova.getActivity().getApplicationContext();
		}
		if (GET_UPDATE_URL.equals(action)) {
			callbackContext.success(getUpdateUrl());
			result = true;
		} else if (CANCEL_DOWNDLOAD_FILE.equals(action)) {
			cancelDownload();
			result = true;
		} else if (INSTALL_APK_FILE.equals(action)) {
			String dirName = args.getString(0);
			String fileName = args.getString(1);
			// An empty directory argument falls back to the external storage root.
			if (dirName == null || dirName.equals("")) {
				dirName = Environment.getExternalStorageDirectory().getPath();
			}
			installApk(dirName, fileName);
			// Success means the install screen was started, or skipped for a non-apk name, not
			// that the user finished installing.
			callbackContext.success();
			result = true;
		} else if (UPDATE_APP.equals(action)) {
			String fileUrl = args.getString(0);
			// No callback is answered here; the outcome only shows in the dialog or notification.
			updateApp(fileUrl);
			result = true;
		} else if (DOWNLOADER.equals(action)) {
			String fileUrl = args.getString(0);
			updateApp(fileUrl);
			result = true;
		}
		return result;
	}

	private void updateApp(String fileUrl) {
		// A request that arrives while a download is pending or running is ignored, so two tasks
		// never share the task field.
		if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
			// 先创建一个参数
			int index = fileUrl.lastIndexOf("/");
			// The file name is the text after the last slash, e.g. a URL ending in /pkg/app.apk
			// gives app.apk.
			String fileName = fileUrl.substring(index + 1);
			Params param = new Params();
			param.url = fileUrl;
			// The target folder is fixed; downloadFile creates it if it does not exist.
			param.dirName = Environment.getExternalStorageDirectory().getPath() + "/download";
			param.fileName = fileName;
			param.timeout = DEFAULT_TIMEOUT;
			// The dialog is shown before the task starts so that the first progress update finds
			// it showing.
			configureDialog(fileName);
			task = new DownFileTask();
			task.execute(param);
		}
	}

	/**
	 * 获取清单meta-data中配置的更新地址(UPDATE_URL)
	 * 
	 * @return 更新地址，未配置时为null
	 */
	private String getUpdateUrl() {
		Log.d("VersionUpdate", "------start to getUpdateUrl!!!");
		String strURL = null;
		ApplicationInfo appInfo;
		try {
			// GET_META_DATA is needed for appInfo.metaData to be filled in; a missing key leaves
			// strURL null.
			appInfo = applicationContext.getPackageManager().getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = null;
			if (appInfo != null) {
				metaData = appInfo.metaData;
			}
			if (metaData != null) {
				strURL = metaData.getString("UPDATE_URL");
				Log.d("VersionUpdate", "appKey is " + strURL);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return strURL;
	}

	/**
	 * 配置下载的进度条
	 */
	private void configureDialog(final String fileName) {
		// A dialog needs the activity as its window owner, not the application context.
		progressDialog = new ProgressDialog(cordova.getActivity());
		// 设置dialog样式
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(ResourceUtil.getText(applicationContext, "downloader_message"));
		// Range 0 to 100 matches the percentage computed in downloadFromNetwork.
		progressDialog.setMax(100);
		progressDialog.setProgress(0);
		// 不响应Back事件
		progressDialog.setCancelable(false);
		// 由于存在进度情况，故非indeterminate
		progressDialog.setIndeterminate(false);
		// 取消下载的处理情况
		progressDialog.setButton(ResourceUtil.getText(applicationContext, "downloader_canceldownload"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelDownload();
			}
		});
		// 后台下载
		progressDialog.setButton2(ResourceUtil.getText(applicationContext, "downloader_backgroundownload"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Once the dialog is gone, onProgressUpdate sees it not showing and feeds the
				// notification instead.
				progressDialog.dismiss();
				// If the task already finished there is nothing left to track, so no notification
				// is created.
				if (task.getStatus() != AsyncTask.Status.FINISHED)
					showNotification(fileName);
			}
		});
		progressDialog.show();
	}

	/**
	 * 显示后台运行的notification
	 */
	private void showNotification(String fileName) {

		Context context = cordova.getActivity().getApplicationContext();

		// 标题文字
		String title = ResourceUtil.getText(context, "downloader_progress_title") + " " + fileName;

		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// 生成一个notification并显示
		noti = new Notification(android.R.drawable.stat_sys_download_done, title, System.currentTimeMillis());
		// The ongoing flag keeps the user from clearing it; hideDialogOrNotification removes it.
		noti.flags |= Notification.FLAG_ONGOING_EVENT;
		// 使用自定义layout文件
		RemoteViews rv = new RemoteViews(context.getPackageName(), ResourceUtil.getLayoutIDByName(context, "custom_notification_layout"));
		rv.setTextViewText(ResourceUtil.getViewIDByName(context, "downloader_title"), title);
		noti.contentView = rv;

		PackageManager pm = context.getPackageManager();
		// Tapping the notification brings the app's launch activity forward, reusing it when it is
		// already on top.
		Intent notificationIntent = pm.getLaunchIntentForPackage(context.getPackageName());

		// 当点击消息时就会向系统发送openintent意图
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		noti.contentIntent = contentIntent;
		// Draws the notification right away with an empty bar.
		updateNotification(0);

	}

	private void updateNotification(int progress) {
		// The layout's resource ID doubles as the notification ID, so each update replaces the
		// same entry and cancel removes it by that ID.
		noti.contentView.setProgressBar(ResourceUtil.getViewIDByName(applicationContext, "downloader_progressbar"), 100, progress, false);
		mNotificationManager.notify(ResourceUtil.getLayoutIDByName(applicationContext, "custom_notification_layout"), noti);

	}

	private void installDownloadFile(final String dirName, final String fileName) {
		// 在UI线程上排在已发出的进度更新之后执行，以免进度更新重新显示已隐藏的notification
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideDialogOrNotification();
				installApk(dirName, fileName);
			}
		});
	}

	/**
	 * 隐藏进度条/Notification
	 */
	private void hideDialogOrNotification() {
		// The manager stays null until background download was chosen, so the cancel is skipped
		// before that.
		if (mNotificationManager != null)
			mNotificationManager.cancel(ResourceUtil.getLayoutIDByName(applicationContext, "custom_notification_layout"));
		if (progressDialog.isShowing())
			progressDialog.dismiss();
	}

	/**
	 * 下载相关参数内容
	 */
	static class Params {
		public String url;

		public String dirName;

		public String fileName;

		/**
		 * Applied to both the connection timeout and the socket read timeout.
		 */
		int timeout;
	}

	/**
	 * Constant names become JSON keys in lower case, e.g. TotalReaded becomes "totalreaded".
	 */
	private enum DonwloadStatus {
		STATUS, TOTAL, FILE, DIR, PROGRESS, MESSAGE, HttpStatusCode, TotalReaded
	}

	private String formatDonwloadStatus(DonwloadStatus status) {
		// Both informProgress and onProgressUpdate build keys through this method, so producer and
		// consumer keys match.
		return status.toString().toLowerCase(Locale.getDefault());
	}

	/**
	 * Runs the download off the UI thread, publishes JSONObject progress, and returns whether the
	 * file was fully written.
	 */
	class DownFileTask extends AsyncTask<Params, JSONObject, Boolean> {

		/** 统计相关变量 ***/
		private long lastSize;

		@Override
		protected Boolean doInBackground(Params... params) {
			Params param = params[0];
			try {
				return downloadFile(param);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached when building a progress object throws a JSONException; the task then ends
			// with false.
			return false;
		}

		/**
		 * 更新状态
		 */
		@Override
		protected void onProgressUpdate(JSONObject... values) {
			JSONObject progress = values[0];

			try {
				// Error objects carry a "message" key and only close the dialog or notification;
				// their text is not shown.
				if (progress.has("message")) {
					hideDialogOrNotification();
				} else {
					int currentProgress = progress.getInt(formatDonwloadStatus(DonwloadStatus.PROGRESS));
					if (progressDialog.isShowing()) {
						progressDialog.setProgress(currentProgress);
					} else {
						long totalSize = progress.getLong(formatDonwloadStatus(DonwloadStatus.TotalReaded));
						// The notification is redrawn only after more than BLOCK_SIZE new bytes,
						// e.g. a 1 500 000 byte file gives BLOCK_SIZE 100 000, so about 15 redraws
						// instead of one per 10 KB read.
						if ((totalSize - lastSize) > BLOCK_SIZE) {
							lastSize = totalSize;
							updateNotification(currentProgress);
						}
					}

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * 下载文件的总流程
		 * 
		 * @param param
		 *            下载文件的路径、本地保存路径、保存的名字及超时时间
		 * @return
		 * @throws JSONException
		 */
		private Boolean downloadFile(final Params param) throws JSONException {
			String urlPath = param.url;
			String downloadDir = param.dirName;
			String fileName = param.fileName;
			int timeout = param.timeout;

			Log.d(TAG, "Downloading " + urlPath + " into " + downloadDir + "/" + fileName);

			File downloadDirFile = new File(downloadDir);
			// 若下载文件夹不存在，则新建
			if (!downloadDirFile.exists()) {
				Log.d(TAG, "directory " + downloadDir + " created");
				downloadDirFile.mkdirs();
			}
			File file = new File(downloadDir, fileName);
			// 若下载文件存在，删除再重新下载
			if (file.exists()) {
				file.delete();
			}

			return downloadFromNetwork(urlPath, downloadDir, fileName, timeout, file);

		}

		/**
		 * 通过HTTP下载文件并写入本地文件，成功后安装
		 */
		private boolean downloadFromNetwork(String urlPath, String downloadDir, String fileName, int timeout, File file) throws JSONException {
			// Starts at 400 so that errors raised before any response arrives report that code.
			int statusCode = HttpStatus.SC_BAD_REQUEST;
			HttpClient httpClient = null;
			FileOutputStream fos = null;
			try {
				BasicHttpParams param = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(param, timeout);
				HttpConnectionParams.setSoTimeout(param, timeout);
				httpClient = new DefaultHttpClient(param);
				HttpGet httpGet = new HttpGet(urlPath);
				HttpResponse response = httpClient.execute(httpGet);
				StatusLine status = response.getStatusLine();
				statusCode = status.getStatusCode();
				// A 304 response is handled like a 200, and its entity is read the same way.
				if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NOT_MODIFIED) {
					HttpEntity httpEntity = response.getEntity();
					long total = httpEntity.getContentLength();
					// 设置每个BLOCK的size
					BLOCK_SIZE = total / BLOCK_COUNT;
					InputStream inStream = httpEntity.getContent();
					// Reads in 10 KB chunks, and each chunk publishes one progress object.
					byte[] bytes = new byte[1024 * 10];
					int completedLen = 0;
					int prec = 0;
					long totalReaded = 0;
					fos = new FileOutputStream(file);

					// Stops at end of stream or as soon as cancel(true) has flagged the task.
					while (inStream != null && (completedLen = inStream.read(bytes)) > 0) {
						if (!isCancelled()) {
							fos.write(bytes, 0, completedLen);
							totalReaded = totalReaded + completedLen;
							// Percentage of bytes read, e.g. 512 000 of 2 048 000 bytes gives 25.
							prec = (int) (totalReaded * 100 / total);
							// 通知状态变更
							informProgress(totalReaded, total, prec, downloadDir, fileName, 0);
						} else {
							break;
						}
					}
					// Closed here before the install is posted so the installer sees the complete
					// file; the finally block closes it again for the error paths.
					if (fos != null) {
						fos.flush();
						fos.close();
					}

					if (!isCancelled()) {
						Log.d(TAG, "Downloading success!");
						informProgress(totalReaded, total, prec, downloadDir, fileName, 1);
						// The install is posted to the UI thread and only starts for names ending
						// in apk.
						installDownloadFile(downloadDir, fileName);
						return true;
					} else {
						Log.d(TAG, "Downloading canceled!");
						// 删除掉
						file.delete();
					}
				} else {
					Log.e(TAG, "Downloading fialture, the HttpStatusCode is: " + statusCode);
					// A non-success status is reported with a localized message, which makes
					// onProgressUpdate close the dialog.
					informProgress(statusCode, ResourceUtil.getText(applicationContext, "downloader_exception"));
				}

			} catch (MalformedURLException e) {
				informProgress(statusCode, ResourceUtil.getText(applicationContext, "downloader_malformedURL"));
				Log.e(TAG, e.getMessage());
			} catch (SocketTimeoutException e) {
				informProgress(statusCode, ResourceUtil.getText(applicationContext, "downloader_timeout"));
				Log.e(TAG, e.getMessage());
			} catch (IOException e) {
				informProgress(statusCode, ResourceUtil.getText(applicationContext, "downloader_exception"));
				Log.e(TAG, e.getMessage());
			} finally {
				// Runs for every outcome, including success and cancel.
				hideDialogOrNotification();
				// 出错时也关闭文件和连接
				try {
					if (fos != null)
						fos.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
				}
				// Each download creates its own client, so its connection manager is shut down
				// here.
				if (httpClient != null)
					httpClient.getConnectionManager().shutdown();
			}
			return false;

		}

		/**
		 * Error form of the progress object: a message and the HTTP status code, with no progress
		 * key.
		 */
		private void informProgress(int httpStatusCode, String errorMessage) throws JSONException {
			JSONObject progress = new JSONObject();
			progress.put(formatDonwloadStatus(DonwloadStatus.MESSAGE), errorMessage);
			progress.put(formatDonwloadStatus(DonwloadStatus.HttpStatusCode), httpStatusCode);
			publishProgress(progress);
		}

		/**
		 * Progress form of the object, carrying the percentage and the bytes read.
		 */
		private void informProgress(long totalReaded, long totalSize, int currentProgress, String downloadDir, String fileName, int status)
				throws JSONException {
			JSONObject progress = new JSONObject();
			progress.put(formatDonwloadStatus(DonwloadStatus.PROGRESS), currentProgress);
			progress.put(formatDonwloadStatus(DonwloadStatus.TotalReaded), totalReaded);
			publishProgress(progress);
		}
	}

	/**
	 * 安装APK文件
	 * 
	 * @param dirName
	 * @param fileName
	 */
	public synchronized void installApk(String dirName, String fileName) {
		// The suffix is the text after the last dot, compared case-insensitively, e.g. App.APK
		// passes; a name with no dot is compared whole.
		String suffix = fileName.substring(fileName.lastIndexOf(".") + 1);
		if (APK_EXTENSION.equals(suffix.toLowerCase(Locale.getDefault()))) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Opens the system package installer on the file through its file URI and the APK MIME
			// type.
			intent.setDataAndType(Uri.fromFile(new File(dirName, fileName)), "application/vnd.android.package-archive");
			cordova.getActivity().startActivity(intent);
		}
	}

	/**
	 * 下载过程中取消下载的过程
	 */
	public synchronized void cancelDownload() {
		// 尚未开始过下载时没有可取消的
		if (task == null)
			return;
		AsyncTask.Status status = task.getStatus();
		if (status != AsyncTask.Status.FINISHED) {
			// cancel(true) makes isCancelled() true, so downloadFromNetwork stops writing and
			// deletes the partial file.
			task.cancel(true);
		}

		// progressDialog is always set when task is, because updateApp configures the dialog
		// before creating the task.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		} else if (mNotificationManager != null) {
			mNotificationManager.cancel(ResourceUtil.getLayoutIDByName(applicationContext, "custom_notification_layout"));
		}
	}

}
