/*
 * Shows one web page inside a support-library fragment, in either a Cordova web view or a plain
 * WebView, depending on the type set by newInstance. onCreateView picks the start address, builds
 * and configures the matching view, and stores it in a field. refreshUrl, the handler and free use
 * that field later. The start address is a bundled error page when url is null, or when it points
 * at certain hosts and there is no network. As the Cordova host, the fragment routes activity
 * results to the registered plugin and completes any pending file-upload callback from them.
 * onDestroy stops the plugins, then destroys the views.
 */
package com;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.tallezo.jxgj.R;
import cn.tallezo.jxgj.data.MyApplication;
import cn.tallezo.jxgj.oauth.OauthActivity;

import com.util.NetWorkUtil;
import com.view.MyWebviewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;

public class MyFragment extends Fragment implements CordovaInterface {



    /**
     * Set by newInstance. onCreateView replaces it with the error page when null, and refreshUrl
     * reloads it.
     */
    public String url;
    public Integer type;//判断类型 1 是cordova的web view  2是普通的 web view
    /**
     * onCreateView sets at most one of these two views, the one matching type; free sets both back
     * to null.
     */
    public CordovaWebView webView = null;
    public WebView webView2 = null;
    // Plugin to call when activity result is received
    protected CordovaPlugin activityResultCallback = null;
    protected boolean activityResultKeepRunning;

    /**
     * Pending upload callback from the plain view's file chooser. While it is non-null, further
     * chooser requests are ignored; onActivityResult delivers the result and clears it.
     */
    private ValueCallback<Uri> mUploadMessage;
    public static final  Integer CORDOVA_VIEW_TYPE= 1;
    public static final  Integer WEB_VIEW_TYPE =2;

    @SuppressLint("HandlerLeak")
    public  Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    String tempUrl = msg.obj.toString();//获取传递的值
                    if (webView != null && webView.getHandler()!=null) {
                        webView.loadUrl(tempUrl);
                    }
                    break;
            }
        }
    };
    /**
     * 调用此方法 new Fragment
     */
    public  static  MyFragment newInstance(Integer type,String url){
        MyFragment newFragment = new MyFragment();
        newFragment.type =type;
        newFragment.url=url;
        return  newFragment;
    }

    /**
     * 用来刷新url
     */
    public void refreshUrl(){

         // Reloads the stored url in whichever view exists, not any error-page address shown
         // earlier. After free both views are null, so nothing happens.
         if (webView != null) {
            webView.loadUrl(url);
        }
        if(webView2!=null){
            webView2.loadUrl(url);
        }
    }
    @Override
    @SuppressLint({"SetJavaScriptEnabled","NewApi"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        String tempUrl =url;
        // A null url becomes the bundled error page. url itself is also updated, so refreshUrl and
        // the Cordova client use the error page too.
        if(this.url==null){
            tempUrl = "file:///android_asset/www/statichtml/error.html";
            url = tempUrl;
        }else if((url.contains("http://app.example")||url.contains("xiaoqu.qq.com")) && !NetWorkUtil.isNetWork(getActivity().getApplicationContext())){
            try {
                tempUrl = "file:///android_asset/www/statichtml/error.html?url="+ URLEncoder.encode(this.url.replace("?","#_#_#"), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        View view  = null;
        // If type matches neither constant, no view is built and onCreateView returns null.
        if(type==WEB_VIEW_TYPE){
            view = inflater.inflate(R.layout.my_web_view, container, false);
            webView2 = ((WebView) view.findViewById(R.id.webView));
            webView2.clearHistory();
            webView2.loadUrl(tempUrl);
            webView2.getSettings().setJavaScriptEnabled(true);
            webView2.getSettings().setGeolocationEnabled(true);
            webView2.getSettings().setDomStorageEnabled(true);
            webView2.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // Sets the keep-screen-on flag on the host activity's window; nothing in this class
            // clears it.
            getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


            webView2.getSettings().setBuiltInZoomControls(true);
            webView2.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
            webView2.setWebViewClient(new WebViewClient() {
                @Override
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {


                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // On any load error the view switches to the error page. The page is built
                    // from the fragment's url field, not failingUrl, and encoded as in
                    // onCreateView.
                    String tempUrl = null;
                    try {
                        tempUrl = "file:///android_asset/www/statichtml/error.html?url="+ URLEncoder.encode(url.replace("?","#_#_#"), "utf-8");
                        webView2.loadUrl(tempUrl);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Addresses containing "wtloginmqq" open OauthActivity with a toast and return
                    // true. All other non-null addresses are loaded into the same view, and false
                    // is returned.
                    boolean rv = false;
                    if (url != null) {
                        if (url.contains("wtloginmqq") ){
                            Intent intent=new Intent();
                            intent.setClass(getActivity(), OauthActivity.class);
                            Toast.makeText(getActivity(), "正在登录中，请稍后...", Toast.LENGTH_LONG).show();
                            startActivity(intent);
                            rv = true;
                        } else {
                            view.loadUrl(url);
                        }
                    }
                    return rv;
                }

            });
            webView2.setWebChromeClient(new WebChromeClient(){
                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
                    // 允许网页获取位置
                    callback.invoke(origin, true, false);
                    super.onGeolocationPermissionsShowPrompt(origin,callback);
                }
                // 文件上传：打开文件选择器
                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                    // Only one chooser runs at a time. The callback is stored and a chooser for
                    // any file type is started with MainActivity.FILECHOOSER_RESULTCODE, ignoring
                    // acceptType; the result returns through onActivityResult.
                    if (mUploadMessage == null) {
                        mUploadMessage = uploadMsg;
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("*/*");
                        startActivityForResult(
                                Intent.createChooser(i, "File Chooser"), MainActivity.FILECHOOSER_RESULTCODE);
                    }

                }
                // These overloads with fewer or more arguments forward to the two-argument form;
                // capture is ignored.
                public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                    openFileChooser(uploadMsg,"");

                }
                public void openFileChooser(ValueCallback<Uri> filePathCallback,
                                            String acceptType,String capture) {
                    openFileChooser(filePathCallback,acceptType);
                }
            });
        }else if(type==CORDOVA_VIEW_TYPE){
            // The inflater is cloned onto a CordovaContext wrapping the activity and this
            // fragment, so the CordovaWebView inflated from the layout gets a context tied to this
            // fragment.
            CordovaContext cordovaContext = new CordovaContext(getActivity(),this);
            LayoutInflater inflent = inflater.cloneInContext(cordovaContext);
            view = inflent.inflate(R.layout.cordova_webview, container, false);
            webView = ((CordovaWebView) view.findViewById(R.id.cordovaView));
            Config.init(getActivity());
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.loadUrl(tempUrl);
            MyWebviewClient client = new MyWebviewClient();
            // The client gets the fragment's url, not the error address, plus the handler above,
            // so it can post addresses back for loading.
            client.url = url;
            client.handler = handler;
            webView.setWebViewClient(client);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
            webView.bringToFront();
        }



        return view;
    }

    /**
     * Called when a message is sent to plugin.
     *
     * @param id            The message id
     * @param data          The message data
     * @return              Object to stop propagation or null
     */
    @Override
    public  Object onMessage(String id, Object data) {
        // Returns an empty string for every message id.
        return ""; // Don't know what to do with this.
    }
    @Override
    public  ExecutorService getThreadPool() {
        // Plugins run their background work on the application-wide pool held by MyApplication.
        return MyApplication.threadPool;
    }
    @Override
    public  void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        // The plugin is stored before launching so onActivityResult can route the result back to
        // it.
        this.activityResultCallback = command;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public  void setActivityResultCallback(CordovaPlugin plugin) {
        this.activityResultCallback = plugin;
    }

    /**
     * Called when an activity you launched exits, giving you the requestCode
     * you started it with, the resultCode it returned, and any additional
     * data from it.
     */
    @Override
    public  void onActivityResult(int requestCode, int resultCode,
                                       Intent intent) {
        // The registered plugin receives every result, including file-chooser results.
        super.onActivityResult(requestCode, resultCode, intent);
        CordovaPlugin callback = this.activityResultCallback;
        if (callback != null) {
            callback.onActivityResult(requestCode, resultCode, intent);
        }
        if(requestCode==MainActivity.FILECHOOSER_RESULTCODE
                && mUploadMessage !=null
                ) {

            // A cancelled result or missing intent delivers null, so the page's upload finishes
            // instead of waiting. Clearing the field afterwards lets the next chooser open.
            Uri result = intent == null
                    || resultCode != Activity.RESULT_OK ? null
                    : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }

    }
    @Override
    public @Nullable
    View getView() {
        return super.getView();
    }

    /**
     * Called when the fragment is destroyed; releases the web views.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // Plugins are told to stop before free destroys the Cordova view. Any exception during
            // teardown is printed and swallowed.
            if (webView != null) {
                webView.pluginManager.onDestroy();
            }
            free();
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Destroys whichever views exist and nulls both fields. After this, refreshUrl and the
     * handler's -1 message do nothing.
     */
    public void free() {
        if(webView != null) {
            webView.destroyDrawingCache();
            webView.destroy();
        }
        if(webView2 != null) {
            webView2.destroyDrawingCache();
            webView2.destroy();
        }
        webView=null;
        webView2=null;
    }


}
