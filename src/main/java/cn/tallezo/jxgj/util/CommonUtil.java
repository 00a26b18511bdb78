/*
 * Static helpers: a shared Gson for JSON output, file deletion, version and channel lookup through
 * the objects held in MyApplication, reading a stream into a string, the device id, and mapping a
 * score to a rank title.
 */
package cn.tallezo.jxgj.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import cn.tallezo.jxgj.data.MyApplication;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public final class CommonUtil {

	public static  final  Gson gson = new Gson();
	/**
	 * A missing path does nothing, and the boolean returned by delete is dropped, so a failed
	 * delete goes unreported.
	 */
	public static void  delFile(String path){
		File  f = new File(path);
		if(f.exists()){
			f.delete();
		}
		
	}
	 public static  String  toJson(Object obj){
		 
		 return gson.toJson(obj);
	 }
	 
	 /**
	  * Returns the empty string if the package lookup throws.
	  */
	 public  static  String  getVersionName(){
		  String versionName = "";
		try {
			PackageInfo pi = MyApplication.getInstance().getPackageManager().getPackageInfo(MyApplication.getInstance().getPackageName(), 0);
			versionName = pi.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		  return  versionName;
	 }
	
	 /**
	  * Reads manifest meta-data through MyApplication.mainActivity, so after MainActivity.finish
	  * clears it the lookup throws and the empty string is returned; an absent key gives null.
	  */
	 public static  String  getChannel(){
		  String channel = "";
			try {
				ApplicationInfo appInfo = MyApplication.mainActivity.getPackageManager()
						.getApplicationInfo(MyApplication.mainActivity.getPackageName(),
								PackageManager.GET_META_DATA);
				channel = appInfo.metaData.getString("BaiduMobAd_CHANNEL");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return  channel;
		 }
	 
	 /**
	  * Bytes are buffered in 1024-byte reads and decoded once at the end, so a multi-byte
	  * character split across reads still decodes; for 2500 bytes the reads are 1024, 1024 and
	  * 452. The stream is left open for the caller.
	  */
	 public static String streamToString(InputStream inputStream, String encode) throws Exception {

			ByteArrayOutputStream sbu = new ByteArrayOutputStream();

			byte[] b = new byte[1024];

			int len = 0;
			while ((len = inputStream.read(b)) != -1) {
				sbu.write(b, 0, len);
			}

			return sbu.toString(encode);
		}
	 
	 public static String getIMEI() {
			TelephonyManager tm = (TelephonyManager) MyApplication.getInstance().getSystemService(
					Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		}
	 
	 
	 /**
	  * Thresholds run in ascending order and each match overwrites the last, so the highest
	  * threshold not above score wins: 200 passes 190 but not 270 and gets the 190 title. score
	  * must not be null, since unboxing it would throw.
	  */
	 public static String getLevelName(Integer score) {
			 
			String levelName = "小科员";
			
			if(score >= 30){
				levelName = "副科长";
			}

			if(score >= 45){
				levelName = "科长";
			}
			
			if(score >= 85){
				levelName = "副处长";
			}
			
			if(score >= 130){
				levelName = "处长";
			}

			if(score >= 190){
				levelName = "副局长";
			}
			
			if(score >= 270){
				levelName = "局长";
			}

			if(score >= 350){
				levelName = "副书记";
			}
			
			if(score >= 550){
				levelName = "书记";
			}
			
			if(score >= 800){
				levelName = "长老";
			}
			
			if(score >= 1500){
				levelName = "元老";
			}
			
			return levelName;
			
		}
}
