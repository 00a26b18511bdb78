/*
 * Runs the QQ sign-in flow as soon as the activity is created. initView builds the auth objects,
 * and onClickLogin opens the login UI when no session is valid. On completion, the listener
 * extracts the token and openid. On the application thread pool, it then fetches the profile from
 * the QQ graph service, saves the avatar under the app's files directory, and hands the nickname
 * to addUser. addUser registers the account with the app's server. On a 200 response it replaces
 * the single customer row and opens the main screen; on any other response it posts a toast
 * through MyApplication.loginActivity. The QQ session is logged out after cancel, error, addUser
 * and destroy, so each sign-in asks again.
 */
package cn.tallezo.jxgj.oauth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Toast;

import cn.tallezo.jxgj.data.DBHelper;
import cn.tallezo.jxgj.data.MyApplication;
import cn.tallezo.jxgj.util.CommonUtil;

import com.MainActivity;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class OauthActivity extends Activity {

	private UserInfo mInfo;

	public QQAuth mQQAuth;
	/**
	 * One id serves both auth objects and is also sent as oauth_consumer_key in the profile
	 * request.
	 */
	public String mAppid = "YOUR_QQ_APP_ID";
	private Tencent mTencent;

	private DBHelper dbHelper = new DBHelper(MyApplication.getInstance());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Published statically so code running on pool threads can post toasts onto this activity.
		MyApplication.loginActivity = this;
		initView();
		// Login starts straight away; no layout is set for this activity.
		onClickLogin();
	}

	/**
	 * Runs on a pool thread. Network or database exceptions propagate to the caller, but the
	 * finally block still logs out of the QQ session.
	 */
	public void addUser(final String username, final String openId,
			final String accessToken, final String appId) throws Exception {
		try {
			// Pool threads are reused, and Looper.prepare throws when the thread already has a
			// looper, so it is only called when none exists.
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
			// A null or empty openId is handled the same way as a rejected registration.
			if (openId != null && openId.length() > 0) {
				// The username joins the URL-encoded nickname and the openId with "_". For
				// example, nickname "Tom" and openid "ABC" give "Tom_ABC".
				String url = "http://app.campus-portal.example/user/register?username="
						+ URLEncoder.encode(username, "utf-8") + "_" + openId
						+ "&email=" + openId + "@qq.com";
				URL uri = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) uri
						.openConnection();
				conn.setRequestMethod("GET");
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// 删除表数据
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					// Clearing the table first keeps exactly one signed-in account stored.
					db.execSQL("delete from customer");
					db.execSQL(
							"insert into customer(username, openid, accessToken, appId) values(?,?, ?, ?)",
							new String[] { username, openId + "@qq.com",
									accessToken, appId });
					if (db != null) {
						db.close();
					}
					this.logout();
					Intent intent = new Intent();
					intent.setClass(this, MainActivity.class);
					// CLEAR_TOP reuses an existing MainActivity and removes any activities above
					// it.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				} else {
					if (MyApplication.loginActivity != null) {
						MyApplication.loginActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(MyApplication.loginActivity.getApplicationContext(),
										"授权失败！请重试！", Toast.LENGTH_SHORT)
										.show();
							}
						});
					}
				}
			} else {
				if (MyApplication.loginActivity != null) {
					MyApplication.loginActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MyApplication.loginActivity.getApplicationContext(), "授权失败！请重试！",
									Toast.LENGTH_SHORT).show();
						}
					});
				}
				// Returning here skips the looper lines, but the finally block still runs.
				return;
			}
			// nothing is posted to this pool thread's looper: quit it so that loop returns
			Looper.myLooper().quit();
			Looper.loop();
		} finally {
			this.logout();
		}
	}

	public void initView() {

		mQQAuth = QQAuth.createInstance(mAppid, this);
		mTencent = Tencent.createInstance(mAppid, this);

	}

	public void onClickLogin() {
		// With an already valid session, it only logs out; the activity does not finish here.
		if (!mQQAuth.isSessionValid()) {
			IUiListener listener = new BaseUIListener(getApplicationContext()) {
				@Override
				public void onCancel() {
					super.onCancel();
					// Cancel and error both end the attempt by logging out and closing the screen.
					logout();
					finish();
				}

				@Override
				public void onError(UiError e) {
					super.onError(e);
					logout();
					finish();
				}

				@Override
				public void onComplete(Object response) {
					// If either key is missing, the exception is only logged and the value stays
					// null. That null then reaches the profile request, and addUser later rejects
					// a null openId.
					JSONObject tJsonObj = (JSONObject) response;
					String tAccessToken = null;
					String tOpenId = null;
					try {
						tAccessToken = tJsonObj.getString("access_token");
						tOpenId = tJsonObj.getString("openid");
					} catch (Exception e) {
						e.printStackTrace();
					}

					final String tmpAccessToken = tAccessToken;
					final String tmpOpenId = tOpenId;
					// Network work must run off the UI thread, so the profile fetch goes to the
					// shared pool.
					MyApplication.threadPool.execute(new Runnable() {
						@Override
						public void run() {
							try {
								String url = "https://graph.qq.com/user/get_user_info?oauth_consumer_key="
										+ mAppid
										+ "&access_token="
										+ tmpAccessToken
										+ "&openid=" + tmpOpenId + "&format=json";
								URL uri = new URL(url);
								HttpURLConnection conn = (HttpURLConnection) uri
										.openConnection();
								conn.setDoInput(true);
								conn.setRequestMethod("GET");
								// Only a 200 response is parsed; any other status ends the flow
								// with no message.
								if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
									InputStream inputStream = conn
											.getInputStream();
									JSONObject obj = getJsonObj(inputStream);

									registerUser(obj, tmpAccessToken, mAppid,
											tmpOpenId);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@SuppressLint("SdCardPath")
						private void registerUser(JSONObject obj,
								String accessToken, String appId, String openId) {
							try {
								// The avatar is always saved to the same file, "user", under the
								// files directory, replacing any earlier one.
								String imageUrl = obj
										.getString("figureurl_qq_2");
								File dir = new File(
										"/data/data/cn.tallezo.jxgj/files");
								File file = new File(
										"/data/data/cn.tallezo.jxgj/files/user");
								if (!dir.exists()) {
									dir.mkdirs();
								}
								URL uri = new URL(imageUrl);
								HttpURLConnection conn = (HttpURLConnection) uri
										.openConnection();
								conn.setRequestMethod("GET");
								conn.setDoInput(true);
								// A failed avatar download does not stop registration, because the
								// nickname step below still runs.
								if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
									InputStream in = conn.getInputStream();
									OutputStream out = new FileOutputStream(
											file);
									byte[] buffer = new byte[1024];
									int len = 0;
									// Copies the image in 1 KB chunks until read returns -1 at end
									// of stream.
									while ((len = in.read(buffer)) != -1) {
										out.write(buffer, 0, len);
									}
									out.close();
									in.close();
								}
								// getString throws when "nickname" is absent; the catch below then
								// only logs it, and no registration happens.
								String username = obj.getString("nickname");
								addUser(username, openId, accessToken, appId);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						private JSONObject getJsonObj(InputStream inputStream)
								throws Exception {
							// Reads the whole response body as UTF-8 before parsing it.
							return new JSONObject(CommonUtil.streamToString(inputStream, "utf-8"));
						}
					});
				}
			};
			mTencent.loginWithOEM(this, "all", listener, "10000144",
					"10000144", "xxxx");
		} else {
			logout();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Finishing in onStop means leaving the screen for any reason closes it, and onDestroy
		// then logs out.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		logout();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	/**
	 * The null checks allow a call before initView has created the auth objects.
	 */
	private void logout() {
		if (mQQAuth != null) {
			mQQAuth.logout(this);
		}
		if (mTencent != null) {
			mTencent.logout(this);
		}
	}
}
