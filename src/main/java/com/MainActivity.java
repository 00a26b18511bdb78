/*
 * Main screen: a two-page pager (a local Cordova home page at index 0, a web community page at
 * index 1) with tab labels, a left drawer holding a Cordova user-center view, and the Cordova host
 * callbacks. onCreate builds views and pager and publishes itself in MyApplication.mainActivity.
 * The first window focus schedules deferred startup work on the UI handler and the shared thread
 * pool. onActivityResult routes JavaScript snippets to a page, then forwards to the plugin that
 * started the activity. finish tears down the shared static references in MyApplication.
 */
package com;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.tallezo.jxgj.R;
import cn.tallezo.jxgj.data.MyApplication;
import cn.tallezo.jxgj.data.User;
import cn.tallezo.jxgj.data.UserPlugin;
import cn.tallezo.jxgj.push.Utils;
import cn.tallezo.jxgj.util.CommonUtil;
import cn.tallezo.jxgj.util.HttpRequestUtil;

import com.baidu.android.pushservice.PushManager;
import com.baidu.mobstat.StatService;
import com.renvovia.plugins.barcodescanner.CaptureActivityPortrait;
import com.util.NetWorkUtil;
import com.view.MyViewPager;
import com.view.RoundImageView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity  implements CordovaInterface{   

	/**
	 * Index 0 is the home fragment and index 1 the community fragment; txListener, onKeyDown and
	 * onActivityResult all rely on this order.
	 */
	public ArrayList<Fragment> fragmentList;
	public MyViewPager mPager;
    public TextView view1 ,view2,view3;
	/**
	 * Last page reported by onPageSelected; onActivityResult uses it to choose which fragment gets
	 * the JavaScript.
	 */
	private int currIndex;
	private DrawerLayout  leftView; 
	private RoundImageView menuButton;
    public CordovaWebView userCenterView;
	public static boolean mPagerFlag = true ;
	/**
	 * Time of the back press that showed the exit toast; a second press within 2000 ms finishes.
	 */
	private long mExitTime;
    /**
     * Plugin that receives onActivityResult; a later startActivityForResult or
     * setActivityResultCallback replaces it, so only one plugin waits at a time.
     */
    protected CordovaPlugin activityResultCallback = null;
    private UserPlugin userPlugin = new UserPlugin();
    public final static Integer FILECHOOSER_RESULTCODE= 5; 
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		MyApplication.clearOldActivity();
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_main);	
		handler = new Handler();
		
		leftView = (DrawerLayout)findViewById(R.id.leftView);
		menuButton = (RoundImageView)findViewById(R.id.menuImage);
		content = (LinearLayout) findViewById(R.id.content);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				leftView.openDrawer(Gravity.LEFT);
			}
		});
		
		// When no school is bound, the button opens the portrait barcode scanner and finishes this
		// activity.
		ImageView btn_bind_school = (ImageView) findViewById(R.id.btn_bind_school);
		if(MyApplication.isBindedSchool()){
			//已经扫描学校二维码绑定了，不需要再绑定了，则把此按钮隐藏！
			btn_bind_school.setVisibility(View.INVISIBLE);
		}else{
			//没有绑定，需要显示出绑定按钮：点击需要调用到扫描二维码页面！
			btn_bind_school.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent tintent = new Intent(MainActivity.this , CaptureActivityPortrait.class);
					
					startActivity(tintent);
					finish();
				}
			});
		}
		
		InitTextView();
		InitViewPager();
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Published so other code, such as CommonUtil.getChannel, can reach this instance; finish
		// resets it to null.
		MyApplication.mainActivity  = this;
		
		// Network access runs on the pool thread, off the UI thread. If the fetched JSON has
		// test_force_end true, the exit dialog is shown. A network error, a parse error or a
		// missing key is only logged, and the app carries on.
		MyApplication.threadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String  got = HttpRequestUtil.reqGet("http://www.vendor-site.example/verification/jxgj.json", "utf-8");
					Boolean  force_end = new JSONObject(got).getBoolean("test_force_end");
					
					if(force_end){						
						//强制性的退出系统!
						promptNotAuthorized();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Called from the pool thread, so the dialog is built on the UI thread. It cannot be
	 * cancelled, and its one button ends the process with System.exit(0).
	 */
	private void  promptNotAuthorized(){
		final Activity  activity = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
				.setMessage("授权失败！")
				.setPositiveButton("确定", new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialogInterface,
							int which) {
						//退出程序
						System.exit(0);
					}
				}).setCancelable(false).show();
			}
		}) ;
	}
	
	/**
	 * The first label shows the stored school_name when it is non-empty. The labels select pages 0
	 * and 1.
	 */
	public void InitTextView(){
		view1 = (TextView) findViewById(R.id.tv_guid1);
		SharedPreferences settings = MyApplication.getInstance().settings;
		String school_name = settings.getString("school_name", "");
		if(!school_name.isEmpty()){
			view1.setText(school_name);
		}
		
		view3 = (TextView) findViewById(R.id.tv_guid3);
		view1.setOnClickListener(new txListener(0));
		view3.setOnClickListener(new txListener(1));
		
		setTextViewColorWhite();
    }
	/**
	 * Reloads the target fragment through refreshUrl before switching to its page.
	 */
	public class txListener implements View.OnClickListener{
		private int index = 0;
		
		public txListener(int i) {
			index = i;
		}
		@Override
		public void onClick(View v) {
			MyFragment myFragment = ((MyFragment)fragmentList.get(index));
			if(myFragment!=null){
				myFragment.refreshUrl();
			}
			mPager.setCurrentItem(index);
		}		
	}

	@SuppressLint("NewApi")
	public void InitViewPager() {
		mPager = (MyViewPager) findViewById(R.id.viewpager);
		fragmentList = new ArrayList<Fragment>();
		//未绑定学校时加载 -noschool 版本的首页
		 SharedPreferences  settings = MyApplication.getInstance().settings;
		 String schoolId = settings.getString(MyApplication.TAG_SCHOOL_ID, "");
		 String htmlSuffix = "-noschool";
		 if(!schoolId.isEmpty()){
			 htmlSuffix = "";
		 }
		
		Fragment homeFragment = MyFragment.newInstance(MyFragment.CORDOVA_VIEW_TYPE , String.format("file:///android_asset/www/home/index%s.html", htmlSuffix));
		Fragment communityFragment = MyFragment.newInstance(MyFragment.WEB_VIEW_TYPE , "http://xiaoqu.qq.com/mobile/barindex.html?_bid=128&_wv=1027&bid=101210");

		fragmentList.add(homeFragment);
		fragmentList.add(communityFragment);
		 
        mPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentList));
        mPager.setOnPageChangeListener(new MyOnPageChangeListener());
        mPager.setOffscreenPageLimit(2);
        mPager.setCurrentItem(0);
	}

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {  
    	@Override  
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {  
        }  
        @SuppressLint({ "NewApi", "ResourceAsColor" })
        @Override  
        public void onPageSelected(int position) {
        	currIndex = position;       			
			switch (currIndex) {
    		case 0:
    			view1.setBackgroundResource(R.drawable.corners_left);
    			view1.setTextColor(Color.parseColor("#2FABD8"));
    			view3.setTextColor(Color.WHITE);
    			view3.setBackgroundResource(0);
    			break;
    		case 1:
    			view1.setBackgroundResource(0);
    			view1.setTextColor(Color.WHITE);
    			view3.setTextColor(Color.parseColor("#2FABD8"));
    			view3.setBackgroundResource(R.drawable.corners_right);
    			break;
    		case 2:
    			view1.setBackgroundResource(0);
    			view1.setTextColor(Color.WHITE);
    			view3.setTextColor(Color.parseColor("#2FABD8"));
    			view3.setBackgroundResource(R.drawable.corners_right);
    			break;
    		default :
    			break;
			}
		}
        @Override  
        public void onPageScrollStateChanged(int state) {
        }  
    } 
	
	/**
	 * Sets the label colors for page 0 being selected, leaving backgrounds as they are.
	 */
	public void setTextViewColorWhite(){
		view1.setTextColor(Color.parseColor("#2FABD8"));
		view3.setTextColor(Color.WHITE);
	}
	
	
    @Override 
    public void onPause() { 
    	super.onPause();  
         // The statistics calls are paired: onPause here, onResume below.
         StatService.onPause(this);
    }
    
    @Override  
    protected void onResume() {  
        super.onResume(); 
        StatService.onResume(this);
        // The user-center view only exists once the delayed task in onWindowFocusChanged has run;
        // after that it reloads on every resume.
        if(userCenterView != null){
        	userCenterView.reload();
        }
        // Only drops the static references; it does not finish those activities.
        clearLastCordovaActivity();
    }  
	 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}	
	 /**
	  * Cordova plugins run their background work on the app-wide pool.
	  */
	 @Override
	public ExecutorService getThreadPool() {
			return MyApplication.threadPool;
	}
	@Override
	public Object onMessage(String id, Object data) {
		return null;
	}

	/**
	 * Remembers the plugin so onActivityResult can forward the result to it.
	 */
	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent,
			int requestCode) {
		  this.activityResultCallback = command;
		  super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
        this.activityResultCallback = plugin;
	}

	@Override
	public Activity getActivity() {
		return  this;
	}
	
	/**
	 * Back on the community page first strips any query string from the current URL. If the page
	 * is not the community base page, the web view goes back instead of exiting. Otherwise there
	 * are two presses: the first at t=10000 shows the toast, and a second at t=11500 (1500 ≤ 2000)
	 * finishes. Any exception falls through to the default key handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			try {
				int currentIndex = mPager.getCurrentItem();
				if (currentIndex == 1) {
					MyFragment community = (MyFragment) fragmentList.get(1);
					String wsqUrl = "http://xiaoqu.qq.com/mobile/barindex.html";
					int index = community.webView2.getUrl().indexOf("?");
					String curUrl = community.webView2.getUrl();
					if (index != -1) {
						curUrl = curUrl.substring(0, index);
					}

					if (!curUrl.equals(wsqUrl)) {
						community.webView2.goBack();
						return true;
					}
				}

				if (System.currentTimeMillis() - mExitTime > 2000) {
					Toast.makeText(this, "再按一次返回键退出程序。", Toast.LENGTH_SHORT)
							.show();
					mExitTime = System.currentTimeMillis();
				} else {
					finish();
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	    return super.onKeyDown(keyCode, event);  
	}
	
	/**
	 * Turns swiping between pages on or off in MyViewPager.
	 */
	public void setmPagerScrollble(boolean scrollble){
		mPager.setScrollble(scrollble);
	}

	/**
	 * The "jsStr" extra is a comma-separated list of JavaScript expressions, so no single
	 * expression may contain a comma. "a(),b()" becomes two loads, "javascript:a()" and
	 * "javascript:b()". Result code 1 sends them to the current page's web view, code 2 to the
	 * user center, and other codes send nothing. The result is then always passed on to the stored
	 * plugin.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data != null){
			String  str = (String)data.getSerializableExtra("jsStr");			
			if(str != null){
				String[] funcs = str.split(",");				
				if(resultCode==1){
					MyFragment  myFragment = (MyFragment)fragmentList.get(currIndex);
					for (String func : funcs) {
						if(myFragment.webView != null){
							myFragment.webView.loadUrl("javascript:"+ func);
						}
					}
				}else if (resultCode==2){
					for (String func : funcs) {
						if(userCenterView != null){
				    		userCenterView.loadUrl("javascript:"+ func);
						}
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
		if (activityResultCallback != null) {
			activityResultCallback.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * When logged in and the avatar file exists, it is shown round. When logged out, the menu icon
	 * comes back. When logged in with no file, the image is left unchanged.
	 */
	public void updateLoginUser(){
		User   loginUser = userPlugin.getUser();
		if(loginUser != null){
			File  headImageFile = new File("/data/data/cn.tallezo.jxgj/files/user");
			if(headImageFile.exists()){
				menuButton.isRound = true ;				
				Uri  imageUri = Uri.fromFile(headImageFile);
				menuButton.setImageURI(imageUri);
			}
		}else{
			menuButton.isRound = false;
			menuButton.setImageDrawable(getResources().getDrawable(R.drawable.menu)) ;
		}
	}
	

    private  Handler   handler ;
    private  LinearLayout  content ;
	/**
	 * Runs once, on the first gain of focus: isFirst is cleared at the end. The content stays
	 * hidden until the user-center view is loaded 3 s later.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(isFirst){
			if(hasFocus)
			{
				content.setVisibility(View.INVISIBLE);
				 handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								content.setVisibility(View.VISIBLE) ;
								userCenterView = (CordovaWebView)findViewById(R.id.userCenterView);					
								userCenterView.loadUrl("http://app-portal.example/app/user-center/index");
								userCenterView.bringToFront() ;
					    		MyApplication.webView = userCenterView;	  
					    		leftView.setBackgroundResource(0) ;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} , 3000l) ;
				 
				 // Five seconds after focus, the push service starts only when a network is
				 // present and push is not already connected.
				 handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (NetWorkUtil.isNetWork(getApplicationContext())) {									
							if (!PushManager.isConnected(getApplicationContext())) {
								PushManager.startWork(getApplicationContext(),
										0, Utils.getMetaValue(MainActivity.this, "api_key")); 										
							} 
						}
					}
				}, 5000l)  ;
				 //处理头像
				handler.post(new Runnable() {
					public void run() {
						User   loginUser = userPlugin.getUser();
						if(loginUser != null){
							File  headImageFile = new File("/data/data/cn.tallezo.jxgj/files/user");
							if(headImageFile.exists()){
								menuButton.isRound = true ;							
								Uri  imageUri = Uri.fromFile(headImageFile);
								menuButton.setImageURI(imageUri);
							}
						}				
					}
				});
				

				
				//绑定服务端设备号
				MyApplication.threadPool.execute(new Runnable() {
					@Override
					public void run() {
						try {
							if (NetWorkUtil.isNetWork(getApplicationContext())) {
								User  user = userPlugin.getUser();
								if(user !=null){
									JSONObject obj = new JSONObject() ;
									obj.put("userid", user.getOpenid()) ;
									obj.put("imei", CommonUtil.getIMEI()) ;
									HttpRequestUtil.reqGet("http://api-portal.example/user/imei/bind?data="+obj.toString(), "utf-8");
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}						
					}
				}) ;
				
				
				
	            // Registration runs on the pool; any failure is only logged.
	            MyApplication.threadPool.execute(new Runnable() {
					@Override
					public void run() {
						try {
							userPlugin.registration();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}) ;
	            
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						 handleUpdate();
					}
				}, 5000l) ;
				
				isFirst = false;
			}
		}
	}
	
	
	/**
	 * Calls getLoginUser in the user-center page, so that page refreshes its own login state; this
	 * does nothing before that view exists.
	 */
	public void updateUserStatus(){
		if(userCenterView != null){
    		userCenterView.loadUrl("javascript:getLoginUser()");
		}
	}
	
	private boolean   isFirst = true ;
	private void   handleUpdate(){
	}
	
	
	@Override
	public void finish() {  
		super.finish();
		if(userCenterView != null){
			userCenterView.destroyDrawingCache();
			userCenterView.destroy();
		}
		MyApplication.mainActivity  = null ;
		if(MyApplication.webView != null){
			MyApplication.webView.destroyDrawingCache();
			MyApplication.webView.destroy();
		}
		MyApplication.webView = null ;
		if(MyApplication.lastCordovaViewActivity != null && !MyApplication.lastCordovaViewActivity.isFinishing()){
			MyApplication.lastCordovaViewActivity.finish(); 
		}
		MyApplication.lastCordovaViewActivity = null ;
		if(MyApplication.loginActivity != null && !MyApplication.loginActivity.isFinishing()){
			MyApplication.loginActivity.finish();
		}
		MyApplication.loginActivity = null ;
		if(fragmentList  != null){
			for (Fragment fr : fragmentList) {
				MyFragment myFragment = (MyFragment)fr;
				if(myFragment != null){
					myFragment.free();
				}
			}
		}
		fragmentList = null ;
		mPager = null ;
		userCenterView = null;
	}
	
	@Override  
	protected void onDestroy() {   
	    super.onDestroy();    
	}
	
    /** 
     * 以最省内存的方式读取本地资源的图片 
     */  
    public static Bitmap readBitMap(Context context, int resId){
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565; 
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        //获取资源图片
        InputStream is = context.getResources().openRawResource(resId);
         return BitmapFactory.decodeStream(is,null,opt);
    }  
    
    /**
     * Unlike finish, this only forgets the activities and never finishes them; onResume calls it
     * each time this screen returns.
     */
    public static  void  clearLastCordovaActivity(){
    	if(MyApplication.lastCordovaViewActivity != null){
    		MyApplication.lastCordovaViewActivity = null;
    	}
    	if(MyApplication.loginActivity != null){
    		MyApplication.loginActivity = null;
    	}
    }
}
