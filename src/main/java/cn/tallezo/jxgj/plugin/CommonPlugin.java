/*
 * Serves as the single native entry point for many page-called actions, dispatched in execute by
 * comparing the action string. These actions open pages in a new CordovaViewActivity, handle
 * navigation, report app version and channel, and read and write string settings in
 * MyApplication's shared preferences. Others show dialogs and toasts, configure sharing and start
 * payment. Many of them act on static state held in MyApplication, such as the main activity, the
 * last page activity and the web view. The execute method returns true for every action name. Some
 * actions never call the callback.
 */
package cn.tallezo.jxgj.plugin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import cn.tallezo.jxgj.AlipayWrapper;
import cn.tallezo.jxgj.data.MyApplication;
import cn.tallezo.jxgj.util.CommonUtil;

import com.MainActivity;
import com.MyFragment;
import com.util.NetWorkUtil;
import com.view.CordovaViewActivity;

import java.net.URLEncoder;

import org.apache.cordova.CordovaArgs;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonPlugin extends CordovaPlugin {

	private AlipayWrapper alipayWrapper = null;
	/**
	 * Context of the latest execute call, overwritten on every call; onActivityResult answers
	 * whichever call came last.
	 */
	private CallbackContext callbackContext;

	@Override
	@SuppressLint("NewApi")
	public boolean execute(String action, CordovaArgs args,
			final CallbackContext callbackContext) throws JSONException {
		this.callbackContext = callbackContext;
		Log.d("CommonPlugin",
				String.format("action %s with arguments %s", action,
						args.toString()));
		// 开启一个webview
		if (action.equals("startCordovaWebView")) {
			// Server pages get a network check. Any other URL without "://" is taken as relative
			// to the asset www folder; for example, "index.html" is resolved inside that folder.
			String url = args.getString(0);
			try {
				Intent intent = new Intent();
				if (url.indexOf("http://app.campus-portal.example") != -1) {
					if (!NetWorkUtil.isNetWork(MyApplication.getInstance())) {
						// When offline, the error page is opened instead, with the original URL as
						// its parameter. Each "?" becomes "#_#_#" before encoding, e.g. "a?b=1"
						// becomes "a#_#_#b=1".
						url = "file:///android_asset/www/statichtml/error_title.html?url="
								+ URLEncoder.encode(
										url.trim().replace("?", "#_#_#"),
										"utf-8");
						intent.putExtra("url", url);
						intent.setClass(cordova.getActivity(),
								CordovaViewActivity.class);
						this.cordova.startActivityForResult(this, intent,
								1);
						// A NO_RESULT with keepCallback is sent and then success at once, so the
						// page's success handler runs when the activity starts, not when it
						// returns.
						PluginResult mPlugin = new PluginResult(
								PluginResult.Status.NO_RESULT);
						mPlugin.setKeepCallback(true);
						callbackContext.sendPluginResult(mPlugin);
						callbackContext.success();
						return true;
					}
				} else {
					if (url.contains("://") == false) {
						url = "file:///android_asset/www/" + url;
					}
				}
				intent.putExtra("url", url);
				intent.setClass(cordova.getActivity(), CordovaViewActivity.class);
				this.cordova.startActivityForResult(this, intent, 1);
				PluginResult mPlugin = new PluginResult(
						PluginResult.Status.NO_RESULT);
				mPlugin.setKeepCallback(true);
				callbackContext.sendPluginResult(mPlugin);
				callbackContext.success();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 退出
		else if (action.equals("exitApp")) {
			// Ends the process immediately; no callback is sent.
			System.exit(0);
		}
		// 重启
		else if (action.equals("restartApp")) {
			// "Restart" only closes the last page activity.
			if (MyApplication.lastCordovaViewActivity != null) {
				MyApplication.lastCordovaViewActivity.finish();
			}
			callbackContext.success();
		}
		// 返回上一个activity
		else if (action.equals("backActivity")) {
			cordova.getActivity().finish();
			callbackContext.success();
		}
		// 应用评分
		else if (action.equals("appraisal")) {
			try {
				// If no app handles the market link, the start throws and the toast below asks the
				// user to install a market app.
				Uri uri = Uri.parse("market://details?id="
						+ this.cordova.getActivity().getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				this.cordova.startActivityForResult(this, intent, 1);
				PluginResult mPlugin = new PluginResult(
						PluginResult.Status.NO_RESULT);
				mPlugin.setKeepCallback(true);
				callbackContext.sendPluginResult(mPlugin);
				callbackContext.success();
			} catch (Exception e) {
				Toast.makeText(cordova.getActivity(), "搜索不到应用市场,请安装后,再尝试",
						Toast.LENGTH_LONG).show();
			}
		}
		else if (action.equals("conversation")) {
			// Only acknowledges the call; no other work is done for this action.
			callbackContext.success();

		}
		else if (action.equals("checkUpdate")) {
			callbackContext.success();
		}

		else if (action.equals("refresh")) {
			((CordovaViewActivity) this.cordova.getActivity()).refresh();
			callbackContext.success();
		}
		// 个人中心
		else if (action.equals("upUserCenter")) {
			MyApplication.webView.reload();
			callbackContext.success();
		}

		else if (action.equals("backbutton")) {
			// Reuses the main activity's back-key handling, run on the UI thread with a null
			// event.
			MyApplication.mainActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					MyApplication.mainActivity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
				}
			});
			callbackContext.success();
		} else if (action.equals("refreshData")) {
			/**
			 * 第一个参数 setresult的值 第二个参数 执行的javascript
			 */
			Integer resultCode = args.getInt(0);
			String jsStr = args.getString(1);
			CordovaViewActivity activity = (CordovaViewActivity) this.cordova
					.getActivity();
			Intent data = new Intent();
			data.putExtra("jsStr", jsStr);
			activity.setResult(resultCode, data);
			callbackContext.success();
		}
		// 有网络时刷新出错的页面
		else if (action.equals("errRefresh")) {
			// The index selects a fragment of the main activity. Only server pages are reloaded,
			// and only when online. No callback is sent.
			Integer i = args.getInt(0);
			MyFragment myFragment = (MyFragment) MyApplication.mainActivity.fragmentList
					.get(i);
			String url = myFragment.url;
			if (url.indexOf("http://app.campus-portal.example") != -1
					|| url.indexOf("xiaoqu.qq.com") != -1) {
				if (NetWorkUtil.isNetWork(MyApplication.getInstance())) {
					myFragment.refreshUrl();
				}
			}
		} else if (action.equals("getVersionCode")) {
			try {
				PackageInfo pi = MyApplication
						.getInstance()
						.getPackageManager()
						.getPackageInfo(
								MyApplication.getInstance().getPackageName(), 0);
				// versionCode is an integer turned into a string, e.g. 12 becomes "12".
				String versionCode = pi.versionCode + "";
				callbackContext.success(versionCode);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// 清除浏览历史
		else if (action.equals("clearHistory")) {
			if (MyApplication.lastCordovaViewActivity != null) {
				// History is cleared on the UI thread because it touches the page's web view.
				MyApplication.lastCordovaViewActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						MyApplication.lastCordovaViewActivity
								.clearHistory();
					}
				});
			}
			callbackContext.success();
		}
		// 获得应用的版本号
		else if (action.equals("getVersionName")) {
			String versionName = CommonUtil.getVersionName();
			callbackContext.success(versionName);
		} else if (action.equals("getChannelAndVersion")) {
			String versionName = CommonUtil.getVersionName();
			String channel = CommonUtil.getChannel();
			// Produces a query-style string, e.g. "version=1.2&channel=abc".
			String result = "version=" + versionName + "&channel=" + channel;
			callbackContext.success(result);
		}
		// 获取应用的渠道
		else if (action.equals("getChannel")) {
			String channel = CommonUtil.getChannel();
			callbackContext.success(channel);
		}
		else if (action.equals("showAds")) {
			if (MyApplication.lastCordovaViewActivity != null) {

			}
			callbackContext.success();
		}
		else if (action.equals("hideAds")) {
			if (MyApplication.lastCordovaViewActivity != null) {

			}
			callbackContext.success();
		} else if (action.equals("getHomeState")) {
			// Keys that are missing read as empty strings.
			String school_id = MyApplication.getInstance().settings.getString(
					"school_id", "");
			String school_name = MyApplication.getInstance().settings
					.getString("school_name", "");
			String course = MyApplication.getInstance().settings.getString(
					"course", "");
			JSONObject json = new JSONObject();
			json.put("school_name", school_name);
			json.put("course", course);
			json.put("school_id", school_id);
			callbackContext.success(json);
		} else if (action.equals("setUserDefaults")) {
			String key = args.getString(0);
			String val = args.getString(1);
			// commit writes synchronously; getUserDefaults returns "" for a key never set.
			MyApplication.getInstance().settings.edit().putString(key, val)
					.commit();
			callbackContext.success();

		} else if (action.equals("getUserDefaults")) {
			String key = args.getString(0);
			String val = MyApplication.getInstance().settings.getString(key, "");
			callbackContext.success(val);

		} else if (action.equals("log")) {
			Log.d("CommonPlugin:log", args.getString(0));
			callbackContext.success();

		} else if (action.equals("confirmBeforeBack")) {
			// The defaults cover missing arguments. If only the title is given, the second
			// getString throws after the title is set, so the default script is used.
			String title = "确认返回吗？", yes_callback = "void(0);";
			try {
				title = args.getString(0);
				yes_callback = args.getString(1);

			} catch (Exception e) {
				e.printStackTrace();
			}
			final String finalYes_callback = yes_callback;
			// The "是" button runs the script in the last page activity, while "否" only closes the
			// dialog; no callback is sent.
			new AlertDialog.Builder(MyApplication.lastCordovaViewActivity).setTitle(
					title).setPositiveButton("是",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MyApplication.lastCordovaViewActivity.sendJavascript(finalYes_callback);
						}

					}).setNegativeButton("否",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();

		} else if (action.equals("setCanGoBack")) {

			args.getBoolean(0);
		} else if (action.equals("showMenu")) {
			args.getString(0);
			String params = args.getString(1);
			if (MyApplication.lastCordovaViewActivity != null) {
				try {
					// params must contain all four share keys. Each is saved in turn, and a
					// missing key throws partway, leaving earlier keys saved. Sharing is still
					// enabled afterwards.
					JSONObject shareObj = new JSONObject(params);
					String[] keys = {MyApplication.TAG_SHARE_TITLE,
							MyApplication.TAG_SHARE_DESC,
							MyApplication.TAG_SHARE_IMAGE_URL, MyApplication.TAG_SHARE_URL};
					for (String key : keys) {
						MyApplication
								.getInstance()
								.settings
								.edit()
								.putString(key, shareObj.getString(key))
								.commit();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				MyApplication.lastCordovaViewActivity.enableShare(View.VISIBLE);
			}
			callbackContext.success();
		} else if (action.equals("returnToMain")) {
			// Clearing the static reference makes later actions skip the closed page.
			if (MyApplication.lastCordovaViewActivity != null) {
				MyApplication.lastCordovaViewActivity.finish();
				MyApplication.lastCordovaViewActivity = null;
			}
		}
		// 支付
		else if (action.equals("pay")) {
			String method = args.getString(0);
			// Only one method string is handled; the wrapper is created on first use, reused after
			// that, and given the second argument.
			if (method.equals("alipay")) {
				if (alipayWrapper == null) {
					alipayWrapper = new AlipayWrapper();
				}
				alipayWrapper.pay(args.getString(1));
			}
			callbackContext.success();
		}
		// 显示toast
		else if (action.equals("makeToast")) {
			// Uses the application context; no callback is sent.
			Toast.makeText(MyApplication.getInstance(), args.getString(0), Toast.LENGTH_LONG)
					.show();
		}else if(action.equals("enter")){
			// Switches from the school-selection activity to MainActivity; no callback is sent.
			MyApplication.showActivity(MyApplication.selectSchoolActivity, MainActivity.class, true);
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Answers the stored context from the most recent execute call, not necessarily the call
		// that started this activity.
		callbackContext.success("ok");
	}
}
