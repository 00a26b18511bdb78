/*
 * Runs a portrait QR scan screen that turns a scanned code into a stored school binding. Camera
 * preview frames go through previewCb to processImage, where ZBar decodes them. Images picked from
 * the gallery go through onActivityResult to the same method. A QR hit goes to onGetScannedImage,
 * which fetches JSON on a pool thread, copies every field into the app settings and opens
 * MainActivity. The flags IsScanned and IsPreview, shared across the UI thread and the camera
 * callbacks, decide whether preview and autofocus restart.
 */
package com.renvovia.plugins.barcodescanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.tallezo.jxgj.R;
import cn.tallezo.jxgj.data.MyApplication;
import cn.tallezo.jxgj.util.HttpRequestUtil;

import com.MainActivity;
import com.baidu.mobstat.StatService;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.view.GeneralCordovalActivity;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.json.JSONObject;

/**
 * @package com.renvovia.plugins.barcodescanner
 * @description 扫码页面
 */
public class CaptureActivityPortrait extends Activity
{

	/**
	 * Camera handle from getCameraInstance; null if opening failed or after releaseCamera, and the
	 * preview helpers then return early.
	 */
	private Camera mCamera;
	private CameraPreview mPreview;
	private Handler mAutoFocusHandler;

	private ImageScanner mScanner;

	/**
	 * Set when processImage finds a QR symbol and cleared by every startPreview call, so
	 * onActivityResult can tell whether a picked image already produced a result.
	 */
	private boolean IsScanned = false;
	/**
	 * Gates the autofocus loop: doAutoFocus only asks for focus again while this is true.
	 */
	private boolean IsPreview = true;
	private boolean IsShowPopup = false;
	private static final String TAG = CaptureActivityPortrait.class
			.getSimpleName();
	/**
	 * Request code for the gallery pick, matched again in onActivityResult.
	 */
	private static int RESULT_LOAD_IMAGE = 1;
	private Activity mActivity;

	static {
		// Runs once when the class is initialised, so the native library is loaded before
		// prepareScanner builds an ImageScanner.
		System.loadLibrary("iconv");
	}

	/**
	 * Each call creates its own MediaPlayer, and the completion listener releases it once the
	 * sound has played.
	 */
	private void playBeepSoundAndVibrate() {
		MediaPlayer mp = MediaPlayer.create(getApplicationContext(),
				R.raw.qrcode_found);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		mp.start();
		Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		v.vibrate(200);
	}

	/**
	 * Handles decoded text. Only text containing "/qrcode/" is sent to the server; anything else
	 * shows a dialog whose buttons both restart preview.
	 */
	private void onGetScannedImage(final String text) {
		playBeepSoundAndVibrate();
		if (!text.contains("/qrcode/")) {
			new AlertDialog.Builder(CaptureActivityPortrait.this)
					.setMessage("无法识别此二维码")
					.setPositiveButton("重试",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface d, int a) {
									startPreview();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface d, int a) {
									startPreview();
								}
							}).show();
		} else {

			// Runs off the UI thread. A scanned value S is requested as S followed by "&from=" and
			// a tag, so S is expected to already carry a query string.
			MyApplication.threadPool.execute(new Runnable() {
				public void run() {
					String res;
					try {
						res = HttpRequestUtil.reqGet(
								String.format("%s&from=cn.tallezo.jxgj", text),
								"utf-8");
						JSONObject jobj = new JSONObject(res);
						// throws when the response has no school_name
						jobj.getString("school_name");
						// Each key in the response is written and committed on its own, so a
						// failure part way through leaves the earlier keys stored.
						Iterator<String> keys = jobj.keys();
						while (keys.hasNext()) {
							String k = keys.next();
							MyApplication
									.getInstance()
									.settings
									.edit()
									.putString(k, jobj.getString(k))
									.commit();
						}
						MyApplication.showActivity(
								CaptureActivityPortrait.this,
								MainActivity.class, true);
					} catch (Exception e) {
						// Dialogs must be shown on the UI thread, so the error path posts back
						// through mActivity.
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(
										CaptureActivityPortrait.this)
										.setTitle("绑定驾校出错")
										.setMessage("请确保网络连接正常，否则请联系客服！")
										.setPositiveButton("重试",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														startPreview();
													}
												})
										.setNegativeButton("取消",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														startPreview();
													}
												}).show();
							}
						});
						e.printStackTrace();
					}

				}
			});
		}

	}

	/**
	 * Treats the first width×height bytes of each frame as an 8-bit grey plane; a 640×480 preview
	 * gives 307200 bytes. A frame that throws is only logged and dropped.
	 */
	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			try {
				Camera.Parameters parameters = camera.getParameters();
				Camera.Size size = parameters.getPreviewSize();

				Image mImage = new Image(size.width, size.height, "Y800");
				mImage.setData(data);

				processImage(mImage, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Each focus result, success or not, schedules the next attempt one second later, which keeps
	 * the focus loop going.
	 */
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			mAutoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

	/**
	 * Asks for focus only while IsPreview is true, so stopPreview or releaseCamera ends the loop
	 * after at most one more pending post.
	 */
	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (IsPreview) {
				try {
					mCamera.autoFocus(autoFocusCB);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	private BeepManager beepManager;
	private CompoundBarcodeView barcodeView;

	/**
	 * Same handling as onGetScannedImage, but for results from the embedded barcode view. That
	 * view is paused first so no second result comes in while this one is being handled.
	 */
	private BarcodeCallback callback = new BarcodeCallback() {
		@Override
		public void barcodeResult(BarcodeResult result) {
			if (result.getText() != null) {
				beepManager.playBeepSoundAndVibrate();
				barcodeView.pause();
				final String text = result.getText();
				if (!text.contains("/qrcode/")) {
					new AlertDialog.Builder(CaptureActivityPortrait.this)
							.setMessage("无法识别此二维码")
							.setPositiveButton("重试",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface d, int a) {
											startPreview();
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface d, int a) {
											startPreview();
										}
									}).show();
				} else {

					MyApplication.threadPool.execute(new Runnable() {
						public void run() {
							String res;
							try {
								res = HttpRequestUtil.reqGet(
										String.format("%s&from=cn.tallezo.jxgj", text),
										"utf-8");
								JSONObject jobj = new JSONObject(res);
								// throws when the response has no school_name
								jobj.getString("school_name");
								Iterator<String> keys = jobj.keys();
								while (keys.hasNext()) {
									String k = keys.next();
									MyApplication
											.getInstance()
											.settings
											.edit()
											.putString(k, jobj.getString(k))
											.commit();
								}
								MyApplication.showActivity(
										CaptureActivityPortrait.this,
										MainActivity.class, true);
							} catch (Exception e) {
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										new AlertDialog.Builder(
												CaptureActivityPortrait.this)
												.setTitle("绑定驾校出错")
												.setMessage("请确保网络连接正常，否则请联系客服！")
												.setPositiveButton("重试",
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																startPreview();
															}
														})
												.setNegativeButton("取消",
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																startPreview();
															}
														}).show();
									}
								});
								e.printStackTrace();
							}

						}
					});
				}
			}
		}

		// No result points are drawn.
		@Override
		public void possibleResultPoints(List<ResultPoint> resultPoints) {
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// The statistics service is notified after super.onResume and before super.onPause, so the
		// tracked span lies inside the visible period.
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		StatService.onPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Gives the camera back to the system; releaseCamera nulls the field, so later preview
		// calls do nothing.
		releaseCamera();
		super.onDestroy();
	}

	/**
	 * Shows a dialog whose only button closes the screen when no camera handle is held.
	 */
	private void createContentView() {
		if (mCamera == null) {
			AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
			mBuilder.setTitle("ZBar4Android");
			mBuilder.setMessage("ZBar4Android获取相机失败，请重试！");
			mBuilder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface mDialogInterface,
								int mIndex) {
							CaptureActivityPortrait.this.finish();
						}
					});
			AlertDialog mDialog = mBuilder.create();
			mDialog.show();
		}

	}

	/**
	 * Opens the camera. If none is available, a dialog closes the activity when acknowledged.
	 */
	private void prepareCamera() {
		mCamera = getCameraInstance();
		if (mCamera == null) {
			AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
			mBuilder.setTitle("获取相机失败，请重试！");
			mBuilder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface mDialogInterface,
								int mIndex) {
							CaptureActivityPortrait.this.finish();
						}
					});
			AlertDialog mDialog = mBuilder.create();
			mDialog.show();
		}
	}

	private void prepareCameraView() {
		LinearLayout layout = new LinearLayout(this);
		// Needs mCamera and both callbacks, which is why onCreate calls prepareCamera before this.
		mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
		layout.addView(mPreview);

		setContentView(layout);
	}

	private void stopPreview() {
		stopPreview(false);
	}

	/**
	 * Removing the preview callback stops frames from reaching the scanner. With donotStop true
	 * the camera preview itself keeps running, as when the gallery is opened.
	 */
	private void stopPreview(boolean donotStop) {
		if (mCamera == null)
			return;
		IsPreview = false;
		mCamera.setPreviewCallback(null);
		if (!donotStop) {
			mCamera.stopPreview();
		}
	}

	private void startPreview() {
		startPreview(false);
	}

	/**
	 * IsScanned is cleared even when there is no camera. With donotStart true only the callback
	 * and autofocus are reattached to a preview that was never stopped.
	 */
	private void startPreview(boolean donotStart) {
		IsScanned = false;
		if (mCamera == null)
			return;
		mCamera.setPreviewCallback(previewCb);
		if (!donotStart) {
			mCamera.startPreview();
		}
		IsPreview = true;
		mCamera.autoFocus(autoFocusCB);
	}

	/**
	 * Clears the callback before release so no frame arrives at a released camera; the field is
	 * then nulled.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			IsPreview = false;
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Turns on QR decoding and scans every third column and row; lower densities examine more
	 * pixels but cost more time.
	 */
	private void prepareScanner() {
		mScanner = new ImageScanner();
		mScanner.setConfig(Symbol.QRCODE, Config.ENABLE, 1);
		mScanner.setConfig(Symbol.QRCODE, Config.X_DENSITY, 3);
		mScanner.setConfig(Symbol.QRCODE, Config.Y_DENSITY, 3);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Kept for the pool-thread error path, which needs an Activity to post UI work to.
		mActivity = this;

		// Marks the intro as done as soon as this screen opens.
		MyApplication.getInstance().settings.edit()
				.putBoolean(MyApplication.TAG_HAS_DONE_INTRO, true).commit();

		beepManager = new BeepManager(this);
		beepManager.setBeepEnabled(true);
		beepManager.updatePrefs();

		// Created on the UI thread, so the delayed autofocus posts run there.
		mAutoFocusHandler = new Handler();
		prepareCamera();
		prepareScanner();
		prepareCameraView();
		// The inflated overlay is added on top of the preview layout set by prepareCameraView, so
		// the buttons sit over the camera image.
		View layout = View.inflate(this, R.layout.view_capture,
				new RelativeLayout(this));
		this.addContentView(layout, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		adjustSize(layout);
		layout.findViewById(R.id.btn_select_school).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent tintent = new Intent(
								CaptureActivityPortrait.this,
								GeneralCordovalActivity.class);
						tintent.putExtra("url",
								"file:///android_asset/www/bind/index.html");
						startActivity(tintent);
						// The screen closes after starting the page so going back does not return
						// here.
						finish();
					}
				});
		layout.findViewById(R.id.btn_skip_bind).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						MyApplication.showActivity(CaptureActivityPortrait.this,
								MainActivity.class, true);
					}
				});
		layout.findViewById(R.id.open_album).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(Intent.ACTION_PICK,
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						// Only frame delivery is paused; the preview keeps running while the
						// gallery is open, and onActivityResult resumes it with
						// startPreview(true).
						stopPreview(true);
						startActivityForResult(i, RESULT_LOAD_IMAGE);
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Set only on the cursor fallback path. When false and nothing was scanned, preview
		// resumes at the end, including after a cancelled pick.
		boolean hasImage = false;
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK
				&& null != data) {
			// 选中的图片

			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Bitmap mBitmap;
			try {
				mBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),
						selectedImage);
			} catch (Exception e) {
				// If the resolver cannot load the bitmap, the file path is read from the DATA
				// column and decoded directly; with no cursor, preview resumes and the method
				// returns.
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				if (cursor != null) {
					hasImage = true;
					cursor.moveToFirst();
					int columnIndex = cursor
							.getColumnIndex(filePathColumn[0]);
					String picturePath = cursor.getString(columnIndex);
					cursor.close();
					mBitmap = BitmapFactory.decodeFile(picturePath);
				} else {
					startPreview(true);
					return;
				}
			}

			if (mBitmap == null) {
				startPreview(true);
				return;
			}

			// Buffer size is bytes per row times rows; a 100×50 bitmap with 400 bytes per row
			// needs 20000 bytes, enough for copyPixelsToBuffer.
			int mSize = mBitmap.getRowBytes() * mBitmap.getHeight();
			ByteBuffer mBuffer = ByteBuffer.allocate(mSize);
			mBitmap.copyPixelsToBuffer(mBuffer);
			Image mImage;
			mImage = new Image(mBitmap.getWidth(), mBitmap.getHeight(),
					"RGB4");
			mImage.setData(mBuffer.array());
			// alwaysAlert is true here, so a picture with no code shows a dialog instead of
			// failing silently as camera frames do.
			processImage(mImage, true);
		}
		if (!hasImage && !IsScanned)
			startPreview(true);
	}

	/**
	 * Converts to grey before scanning. A nonzero scan result stops preview, then takes the first
	 * QR symbol found; if none is a QR, preview restarts.
	 */
	private void processImage(Image mImage, boolean alwaysAlert) {
		int mResultCode = mScanner.scanImage(mImage.convert("Y800"));
		if (mResultCode != 0) {
			stopPreview();
			SymbolSet Syms = mScanner.getResults();
			for (Symbol mSym : Syms) {
				if (mSym.getType() == Symbol.QRCODE) {
					Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					vibrator.vibrate(400);
					onGetScannedImage(mSym.getData());
					// Set after onGetScannedImage, which only shows a dialog or queues pool work,
					// so it is in place before onActivityResult checks it.
					IsScanned = true;
					break;
				}
			}

			if (!IsScanned) {
				startPreview();
			}
		} else {
			if (alwaysAlert)
				new AlertDialog.Builder(this)
						.setTitle("没有识别出二维码")
						.setPositiveButton("重试",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface d, int a) {
										startPreview(true);
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface d, int a) {
										startPreview(true);
									}
								}).show();
		}
	}

	/**
	 * Tries the default camera first; if that returns null, the loop opens each front-facing index
	 * it finds and keeps the handle from the last one. Any exception leaves the result null.
	 */
	public static Camera getCameraInstance() {
		Camera mCamera = null;
		try {
			mCamera = Camera.open();
			if (mCamera == null) {
				int cameraCount = 0;
				Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
				cameraCount = Camera.getNumberOfCameras();
				for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
					Camera.getCameraInfo(camIdx, mCameraInfo);
					if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						mCamera = Camera.open(camIdx);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mCamera;
	}
	
	/**
	 * The casts require each of these ids to be an ImageView in the overlay layout. Called
	 * straight after addContentView, before any layout pass, so the width read here is still zero.
	 */
	private void adjustSize(View layout){
		ImageView scanner_bg = (ImageView) layout.findViewById(R.id.scanner_bg);
		ImageView view1 = (ImageView) layout.findViewById(R.id.btn_skip_bind);
		ImageView view2 = (ImageView) layout.findViewById(R.id.btn_select_school);
		ImageView view3 = (ImageView) layout.findViewById(R.id.scanner_title);
		
		scanner_bg.getWidth();
		
	}
}
