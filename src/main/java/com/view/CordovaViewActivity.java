/*
 * Hosts a single Cordova web page in its own screen, with an action bar that has back, share and
 * title views, and adds a loading dialog, offline and error handling only when the starting URL is
 * on the remote app host. onCreate sets up the bar, works out the starting URL and loads it; init
 * installs a web view client whose page callbacks drive the shared isLoadDone, thread and clear
 * fields. A failed or timed-out remote load reaches the handler as a -1 message, which swaps in a
 * local error page. For some practice-page URLs the client pauses navigation behind a yes/no
 * dialog.
 */
package com.view;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tallezo.jxgj.R;
import cn.tallezo.jxgj.ShareSDKWrapper;
import cn.tallezo.jxgj.data.DBHelper;
import cn.tallezo.jxgj.data.MyApplication;

import com.baidu.mobstat.StatService;
import com.dialog.CustomDialog;
import com.util.NetWorkUtil;

import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

public class CordovaViewActivity extends CordovaActivity {

	/**
	 * Set false when a remote page starts loading and true when it finishes; the handler reads it
	 * to skip error pages for loads that already ended.
	 */
	public boolean isLoadDone = false;
	/**
	 * At most one TimeoutThread runs at a time: it is started only when this is null, and cleared
	 * again by the handler or when a remote page finishes.
	 */
	private TimeoutThread thread;
	/**
	 * Non-null only when the starting URL is remote, so startLoad and endLoad do nothing for local
	 * pages.
	 */
	private Dialog loadDialog;
	private View shareView;
	private TextView titleView;

	private String url;
	public String jsStr;
	/**
	 * Set after an error page is shown, so the next non-error page to finish wipes the history and
	 * back cannot return to the error page.
	 */
	private boolean clear = false;

	/**
	 * Returned by getThreadPool so that Cordova work for this activity runs on a cached pool.
	 */
	private final ExecutorService threadPool = Executors.newCachedThreadPool();

	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// These properties are set before super.onCreate, so they are in place when the Cordova
		// activity sets itself up.
		super.setIntegerProperty("loadUrlTimeoutValue", 20000);
		super.setIntegerProperty("backgroundColor",
				Color.parseColor("#69b6ec"));
		super.onCreate(savedInstanceState);

		ActionBar bar = getActionBar();
		if (bar != null) {

			bar.setDisplayShowTitleEnabled(false);
			View v = View.inflate(this, R.layout.web_view_action_bar,
					new RelativeLayout(this));
			bar.setCustomView(v);
			bar.setDisplayShowCustomEnabled(true);

			v.findViewById(R.id.action_back).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							goBack();
						}
					});

			View share = v.findViewById(R.id.action_share);
			share.setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							ShareSDKWrapper.showShare(null);
						}
					});

			// Share stays hidden until a page calls enableShare; onPageStarted hides it again on
			// every navigation.
			share.setVisibility(View.INVISIBLE);
			this.shareView = share;

			this.titleView = (TextView) v.findViewById(R.id.action_title);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if ((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}

		String url = (String) getIntent().getSerializableExtra("url");
		if (url == null)
			url = "";
		if (!url.contains("://"))
			url = "file:///android_asset/www/" + url;

		this.url = url;

		// Remote pages get a loading dialog, while every other page gets hardware acceleration
		// instead.
		if (url.contains("http://app.drivingapp.example")) {
			loadDialog = new CustomDialog(this, R.style.myDialog);
		} else {
			// 开启硬件加速
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		super.loadUrl(url);

		// Both here and in onResume, the shared reference points at whichever of these screens was
		// created or resumed most recently.
		MyApplication.lastCordovaViewActivity = this;
	}

	/**
	 * Moves back in the web view's history when it can; on its first page the activity closes.
	 */
	public void goBack() {
		if (appView.canGoBack()) {
			appView.goBack();
		} else {
			this.finish();
		}
	}

	/**
	 * Returning false means the options menu inflated in onCreateOptionsMenu is never shown.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Shares the -1 message path with the web view client's own error callback.
	 */
	public void onReceivedError(int errorCode, String description,
			String failingUrl) {

		Message msg = new Message();
		msg.what = -1;
		handler.sendMessage(msg);
	}

	final CordovaViewActivity me = this;

	@SuppressLint("HandlerLeak")
	public final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case -1:
				/**
				 * 处理网页很多加载问题
				 */

				try {

					// Cleared first, so the next page start or navigation can start a new
					// TimeoutThread.
					thread = null;

					// A timeout or error after the current page finished is ignored.
					if (!isLoadDone) {
						if (url.indexOf("http://app.drivingapp.example") != -1) {
							me.appView.stopLoading();
							String errUrl = "file:///android_asset/www/statichtml/error_title.html?url="
									+ URLEncoder.encode(url.trim().replace("?","#_#_#"),
											"utf-8");
							// History is cleared before the error page loads, so back does not
							// step into the failed page.
							me.clearHistory();
							me.appView.loadUrlIntoView(errUrl);
							clear = true;
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}
		}

	};

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public ExecutorService getThreadPool() {
		return threadPool;
	}

	/**
	 * Runs for each non-blank page start when the starting URL is remote. It marks the load as
	 * pending, makes sure a TimeoutThread is running, then shows the dialog.
	 */
	private void __startLoad() {
		isLoadDone = false;
		if (thread == null) {
			thread = new TimeoutThread(me);
			thread.start();
		}

		startLoad();
	}

	/**
	 * Copies the web page title into the bar. Titles containing '/' or '.' are shown blank, so a
	 * title such as "list.html" leaves the bar empty.
	 */
	private void updateTitle() {
		try {
			if (this.titleView != null) {
				String title = appView.getTitle();
				if (title != null) {
					if (title.contains("/") || title.contains(".")) {
						title = "";
					}

					titleView.setText(title);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * May be called from any thread, because the change to the view is posted to the UI thread.
	 */
	public void enableShare(final int visible) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (shareView != null) {
					shareView.setVisibility(visible);
				}
			}
		});
	}

	@Override
	public void init() {
		CordovaWebView webView = new CordovaWebView(this);
		init(webView, new CordovaWebViewClient(this, webView) {
			// While true, the next navigation is checked against the practice-page patterns;
			// onPageFinished sets it back to true.
			private boolean needConfirm = true;

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Message msg = new Message();
				msg.what = -1;
				handler.sendMessage(msg);
			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view,
					final String url) {
				if (needConfirm) {
					// Builds a key from the URL. For example, ".../kemu1/list.html" gives
					// "kemu1_seq", "kemu2/zhuanxiang.html?id=5" gives "kemu2_zhuanxiang_5", and
					// "kemu1/chapter.html?chapterId=3" gives "kemu1_chapter_3". Any other URL
					// gives null.
					Pattern p = Pattern.compile("(kemu\\d)/list.html");
					Matcher matcher = p.matcher(url);
					
					String key = null;
					needConfirm = false;
					if (matcher.find()) {
						key = matcher.group(1) + "_seq";
						needConfirm = true;
					} else {
						matcher = Pattern.compile("(kemu\\d)/zhuanxiang.html\\?id=(\\d+)").matcher(url);
						if (matcher.find()) {
							key = String.format("%s_zhuanxiang_%s", matcher.group(1), matcher.group(2));
						} else {
							matcher = Pattern.compile("(kemu\\d)/chapter.html\\?chapterId=(\\d+)").matcher(url);
							if (matcher.find()) {
								key = String.format("%s_chapter_%s", matcher.group(1), matcher.group(2));
							}
						}
					}

					final String tagKey = key;

					// Whatever the branches above set, only a non-null key decides whether the
					// dialog is shown.
					needConfirm = key != null;
					final CordovaWebView webView = (CordovaWebView) view;

					// Both buttons clear needConfirm before reloading the same URL, so that reload
					// goes through without asking again. The negative answer also deletes the tag
					// rows whose kemu column equals the key.
					if (needConfirm) {
						new AlertDialog.Builder(me).setMessage("是否回到上次做题位置?")
								.setNegativeButton("否", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										needConfirm = false;
										SQLiteDatabase db = new DBHelper(MyApplication.getInstance()).getWritableDatabase();
										db.execSQL("delete from tag where kemu = ?", new String[]{
												tagKey
										});
										db.close();
										webView.loadUrlIntoView(url);
									}
								}).setPositiveButton("是", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										needConfirm = false;
										webView.loadUrlIntoView(url);
									}
								}).show();

						// Returning true cancels this navigation, so the page changes only after
						// the user picks an answer.
						return true;
					}
				}
				
				boolean handled = true;
				if (thread == null) {
					thread = new TimeoutThread(me);
					thread.start();
				}

				// When offline, remote URLs go straight to the error page, built the same way as
				// in the handler. Everything else goes to Cordova's default handling.
				if (!NetWorkUtil.isNetWork(getApplicationContext())
						&& url.indexOf("http://app.drivingapp.example") != -1) {

					try {
						String errUrl = "file:///android_asset/www/statichtml/error_title.html?url="
								+ URLEncoder.encode(url.trim().replace("?","#_#_#"),
										"utf-8");
						me.clearHistory();
						me.appView.loadUrlIntoView(errUrl);
						clear = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					handled = super.shouldOverrideUrlLoading(view, url);
				}

				return handled;
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				needConfirm = true;

				super.onPageFinished(view, url);
				// This checks the activity's starting URL, not the page that just finished, so
				// every page opened from a remote start ends the dialog and the timeout.
				if (CordovaViewActivity.this.url.indexOf("http://app.drivingapp.example") != -1) {
					endLoad();
					isLoadDone = true;
					try {
						if (thread != null) {
							thread.interrupt();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					thread = null;
				}

				if (url.indexOf("error_title.html") == -1 && clear) {
					me.clearHistory();
					clear = false;
				}

				// Runs on every finished page: it sets window.isInApp and uses jQuery to hide the
				// page's own nav bar and remove its top padding.
				sendJavascript("window.isInApp=1;$('.bar-nav').hide().next().css('padding-top','0');");

				updateTitle();

				StatService.onPageEnd(CordovaViewActivity.this, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				enableShare(View.INVISIBLE);

				// about:blank starts are left out, so a blank page does not show the dialog or
				// start a timeout.
				if (!url.equals("about:blank")) {
					if (CordovaViewActivity.this.url
							.indexOf("http://app.drivingapp.example") != -1)
						__startLoad();
				}

				StatService.onPageStart(CordovaViewActivity.this, url);
			}

		}, new CordovaChromeClient(this, webView) {
		});
	}

	/**
	 * The returned jsStr is split on commas, and each piece runs as its own javascript: URL. For
	 * example, "a(),b()" runs a() and then b(). Result code 1 runs them on this page, and code 2
	 * runs them in the main screen's user center view.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {

		if (data != null) {
			String jsStr = (String) data.getSerializableExtra("jsStr");
			String[] funcs = null;
			if (jsStr != null) {
				funcs = jsStr.split(",");
			}

			if (resultCode == 1) {
				// 在当前页面执行
				if (funcs != null) {
					for (final String func : funcs) {
						loadUrl("javascript:" + func);
					}
				}
			} else if (resultCode == 2) {

				// 在主界面的用户中心页面执行
				if (funcs != null) {
					for (final String func : funcs) {
						if (MyApplication.mainActivity != null) {
							// Posted to the main activity's UI thread, because its web view must
							// be touched there.
							MyApplication.mainActivity
									.runOnUiThread(new Runnable() {
										public void run() {
											try {
												MyApplication.mainActivity.userCenterView
														.loadUrl("javascript:"
																+ func);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
						}
					}
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();

		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.lastCordovaViewActivity = this;

		StatService.onResume(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 刷新数据
	 * 
	 * @param jsStr
	 */
	public void refreshData(String jsStr) {
		// jsStr must be non-null. It is split on commas like the value in onActivityResult.
		String[] funcs = jsStr.split(",");
		for (final String func : funcs) {
			loadUrl("javascript:" + func);
		}
	}

	private void startLoad() {
		if (loadDialog != null) {
			if (!loadDialog.isShowing())
				loadDialog.show();
		}
	}

	/**
	 * Closes the dialog 300 ms after the page finishes. The showing check inside stops a second
	 * close if the dialog is already gone.
	 */
	private void endLoad() {
		if (loadDialog != null) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (loadDialog.isShowing()) {
						loadDialog.cancel();
						loadDialog.dismiss();
					}
				}
			}, 300);
		}
	}

	/**
	 * Clears the history and reloads the starting URL on the UI thread, so it may be called from
	 * any thread.
	 */
	public void refresh() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				clearHistory();
				loadUrl(url);
			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
