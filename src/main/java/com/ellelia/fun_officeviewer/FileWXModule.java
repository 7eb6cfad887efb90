/*
 * Exposes file viewing and X5 core installation to JavaScript through the Weex module bridge,
 * reporting each outcome as a JSON object with a numeric code and a message. openfile checks the
 * file extension with QbSdk. It then either starts FileDisplayActivity at once or, when the core
 * cannot load, polls on a background thread and opens the viewer once the core loads.
 * installLocalTbs installs a core from a local tbs or apk file and polls the same way until the
 * core loads or the attempts run out. The volatile flags isloading and isinstalling are shared
 * between the calling thread and the pollers, so only one poll of each kind runs at a time.
 */
package com.ellelia.fun_officeviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.smtt.sdk.QbSdk;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.security.MessageDigest;

public class FileWXModule extends WXSDKEngine.DestroyableModule {
    private static final String TAG = "FileWXModule";
	private static final int REQUEST_CODE_PICK_IMAGE = 10000;
	private JSCallback gJsCallback;


    /**
     * FUN-OfficeViewer.dismiss();
     */
    @UniJSMethod(uiThread = true)
    public void dismiss() {
        destroy();
    }
    /**
     * FUN-OfficeViewer.openfile(path,function(result){...});
     */

	private volatile boolean isloading = false;
    @UniJSMethod(uiThread = true)
    public void openfile(String path,final JSCallback function) {
		Log.d("=======================",path);
		JSONObject result;
		// Code 500 is reported when there is no SDK instance or its context is not an Activity,
		// and nothing else is attempted.
		if (mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
			if (function != null) {
				result = new JSONObject();
				result.put("code", 500);
				result.put("msg", "mUniSDKInstance error");
				function.invoke(result);
			}
			return;
		}
 		// The extension is passed as returned, without lowercasing, so "report.PDF" is checked as
 		// "PDF"; code 11 is reported when QbSdk says that type cannot be opened.
 		String ext=getFileType(path);
		boolean canOpen=QbSdk.isSuportOpenFile(ext, 1);
		if (!canOpen) {
			if (function != null) {
				result = new JSONObject();
				result.put("code", 11);
				result.put("msg", "不支持的文件类型");
				function.invoke(result);
			}
			return;
		}
        boolean canLoadX5 = QbSdk.canLoadX5(mWXSDKInstance.getContext());
		Log.e(TAG, "bool==" + canLoadX5);
		// With the core already loadable, the viewer starts immediately and code 0 is sent with
		// invoke, which ends the callback.
		if (canLoadX5){
			Intent intent = new Intent(mWXSDKInstance.getContext(), FileDisplayActivity.class);
			intent.putExtra("path",path);
			mWXSDKInstance.getContext().startActivity(intent);

			if (function != null) {
                result = new JSONObject();
                result.put("code", 0);
				result.put("msg", "ok");
				function.invoke(result);
            }
		}else{
			if (isloading) {
				return;
			} else {
				isloading = true;
			}
			// invokeAndKeepAlive keeps the callback usable, so the same function later receives
			// each poll result: 501 with the attempt count, then 0 or 505.
			if (function != null) {
				result = new JSONObject();
				result.put("code", 501);
				result.put("msg", "X5内核未能加载，正在尝试安装");
				function.invokeAndKeepAlive(result);
			}
			// Poll once per second until the X5 core loads or 90 attempts have passed
			new Thread(new Runnable() {
				public void run() {
					// The field controls the loop, so a later call polls again once this poll ends.
					int times = 0;
					while (isloading) {
						Log.d(TAG, "当前X5内核尝试安装中...");
						times += 1;
						// On success the flag is cleared first, which ends the while loop after
						// this pass's sleep, and the viewer is started from the background thread
						// with the path captured from openfile.
						if (QbSdk.canLoadX5(mWXSDKInstance.getContext())) {
							isloading = false;
							Intent intent = new Intent(mWXSDKInstance.getContext(), FileDisplayActivity.class);
							intent.putExtra("path", path);
							mWXSDKInstance.getContext().startActivity(intent);
							if (function != null) {
								JSONObject result = new JSONObject();
								result.put("code", 0);
								result.put("msg", "ok");
								function.invokeAndKeepAlive(result);
							}
						} else {
							// Environment initialisation is retried, with no callback, only when
							// QbSdk reports a downloaded core file size above 1.
							if (QbSdk.getApkFileSize(mWXSDKInstance.getContext()) > 1) {
								QbSdk.initX5Environment(mWXSDKInstance.getContext(), null);
							}
							Log.e(TAG, "当前X5内核未能加载");
							if (function != null) {
								JSONObject result = new JSONObject();
								result.put("code", 501);
								result.put("msg", "X5内核未能加载，正在尝试安装,请保证网络连接...");
								result.put("time", times);
								function.invokeAndKeepAlive(result);
							}
						}
						// After 90 attempts, about 90 seconds at one per second, without the core
						// loading, code 505 is sent and the loop ends; the viewer is not opened.
						if (isloading && times >= 90) {
							isloading = false;
							if (function != null) {
								JSONObject result = new JSONObject();
								result.put("code", 505);
								result.put("msg", "X5内核未能加载，请重试或手动本地安装...");
								result.put("time", times);
								function.invokeAndKeepAlive(result);
							}
						}
						// The one second sleep runs on every pass, including the last one, so the
						// loop exits about a second after the flag is cleared.
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
    }
    /**
     * FUN-OfficeViewer.canLoadX5();返回X5内核是否可加载
     */
	@UniJSMethod(uiThread = false)
	public boolean canLoadX5() {
		// Runs off the UI thread and returns the current answer synchronously to JavaScript.
		return QbSdk.canLoadX5(mWXSDKInstance.getContext());
	}

	/**
	 * FUN-OfficeViewer.installLocalTbs(path, function(result){...});
	 * @param path 地址由运行环境决定 对应的就是本地文件的路径
	 */
	@UniJSMethod(uiThread = false)
	public void installLocalTbs(String path,final JSCallback function) {
		Log.d(TAG, "installLocalTbs---> " + path);
		JSONObject result = new JSONObject();
        // Each early rejection (101 empty path, 102 missing file, 103 wrong extension, 201 core
        // already loadable, 99 install already running) uses invoke, which finishes the callback.
        if(TextUtils.isEmpty(path)) {
			result.put("code", 101);
			result.put("msg", "文件路径不能空");
            if (function != null) function.invoke(result);
            return;
        }
		File file = new File(path);
		if(!file.exists()) {
			result.put("code", 102);
			result.put("msg", "文件不存在");
			if (function != null) function.invoke(result);
			return;
		}

		boolean canLoadX5 = QbSdk.canLoadX5(mWXSDKInstance.getContext());

		// Lowercased so "core.TBS" and "core.Apk" are accepted; canLoadX5 is read above but acted
		// on only after this check, so a wrong extension gives 103 even when the core is loaded.
		String extName = getFileType(path).toLowerCase();
		if (!extName.equals("tbs")&&!extName.equals("apk")){
			result.put("code", 103);
			result.put("msg", "文件类型仅支持tbs/apk");
			if (function != null) function.invoke(result);
			return;
		}

		if (canLoadX5){
			result.put("code", 201);
			result.put("msg", "X5内核安装无需重复安装");
			if (function != null) function.invoke(result);
			return;
		}

		// Cleared when the polling for this install ends, either way.
		if (isinstalling){
			result.put("code", 99);
			result.put("msg", "X5内核安装中，无需重复操作");
			if (function != null) function.invoke(result);
			return;
		}else {
			isinstalling = true;
		}

		// Code 200 is sent with invokeAndKeepAlive before the install starts, so the same callback
		// later gets 0 or -6.
		result.put("code", 200);
		result.put("msg", "X5内核安装中...");
		if (function != null) function.invokeAndKeepAlive(result);

		QbSdk.installLocalTbsCore(mWXSDKInstance.getContext(), 0, path);

		// Poll once per second until the core loads, giving up after 30 attempts
		new Thread(new Runnable() {
			@Override
			public void run() {
				int times = 0;
				// The failure branch fires only when times reaches 31, so the core is checked 31
				// times over about 30 seconds; both exits clear isinstalling before reporting.
				while (true){
					times+=1;
					if (QbSdk.canLoadX5(mWXSDKInstance.getContext())){
						JSONObject status = new JSONObject();
						status.put("code", 0);
						status.put("msg", "X5内核安装成功");
						isinstalling = false;
						if (function != null) function.invokeAndKeepAlive(status);
						break;
					}else if(times>30){
						JSONObject status = new JSONObject();
						status.put("code", -6);
						status.put("msg", "X5内核安装失败");
						isinstalling = false;
						if (function != null) function.invokeAndKeepAlive(status);
						break;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	/**
	 * Returns the text after the last dot, or an empty string for a null or empty path or one with
	 * no dot; "/sdcard/a.b/file.docx" gives "docx", "/sdcard/a.b/file" gives "b/file", and "name."
	 * gives "".
	 */
	static String getFileType(String path) {
		String str = "";

		if (TextUtils.isEmpty(path)) {
			return str;
		}
		int i = path.lastIndexOf('.');
		if (i <= -1) {
			return str;
		}

		str = path.substring(i + 1);
		return str;
	}

	/**
	 * Guards installLocalTbs against a second install while its poller runs; it is separate from
	 * isloading, so an openfile poll and an install poll can run at the same time.
	 */
	private volatile boolean isinstalling = false;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void destroy() {

	}

	/**
	 * Returns the literal string "null", not a null reference, when the package lookup throws.
	 */
	public static synchronized String getPackageName(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			return packageInfo.packageName;
		} catch (Exception e) {
			e.printStackTrace();
			return "null";
		}
	}

	/**
	 * Concatenates the character form of every signing signature with no separator; on any
	 * exception it returns the string "null".
	 */
	public static synchronized String getSignature(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signatures = packageInfo.signatures;

			StringBuilder builder = new StringBuilder();
			for (int j = 0; j < signatures.length; j++)
				builder.append(signatures[j].toCharsString());
			Log.d("===signature===", "getSignature:" + builder.toString());
			return builder.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "null";
	}

	/**
	 * Hashes only the first signature of the given package; each digest byte becomes two lowercase
	 * hex digits, so 0x0A gives "0a" and a successful result is 32 characters long.
	 */
	public static String getMD5MessageDigest(Context context, String packageName) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES);
			Signature signature = packageInfo.signatures[0];
			MessageDigest messageDigest = MessageDigest.getInstance("md5");
			messageDigest.update(signature.toByteArray());
			byte[] digest = messageDigest.digest();

			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < digest.length; i++) {
				String str = Integer.toHexString(digest[i] & 0xFF);
				if (str.length() == 1)
					str = "0" + str;
				builder.append(str);
			}
			return builder.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "null";
	}

	/**
	 * Lines are joined with no separator, so an asset holding "a\nb" is returned as "ab"; any
	 * failure to open or read gives the string "null".
	 */
	public String getFromAssets(String fileName) {
		try (InputStreamReader inputReader = new InputStreamReader(mWXSDKInstance.getContext().getResources().getAssets().open(fileName));
			BufferedReader bufReader = new BufferedReader(inputReader)) {
			String line = "";
			String result = "";
			while((line = bufReader.readLine()) != null)
				result += line;
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "null";
	}
}
