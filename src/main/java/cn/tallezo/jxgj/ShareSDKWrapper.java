/*
 * Opens a one-key share panel on the current Cordova activity. The title, image, text and link
 * come from a JSON object, or from the saved preferences under the same keys when no object is
 * given. The link fills the title URL, URL and site URL, and the description fills both the text
 * and the comment.
 */
package cn.tallezo.jxgj;

import cn.tallezo.jxgj.data.MyApplication;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareSDKWrapper {
    public static void showShare(JSONObject jsonObject) {
        ShareSDK.initSDK(MyApplication.lastCordovaViewActivity);
        OnekeyShare oks = new OnekeyShare();
        try {
            String title, imgUrl, content, url;
            // With no JSON, the stored values are used, and any missing key yields an empty
            // string.
            if (jsonObject == null) {
                title = MyApplication.getInstance().settings.getString(MyApplication.TAG_SHARE_TITLE, "");
                imgUrl = MyApplication.getInstance().settings.getString(MyApplication.TAG_SHARE_IMAGE_URL, "");
                content = MyApplication.getInstance().settings.getString(MyApplication.TAG_SHARE_DESC, "");
                url = MyApplication.getInstance().settings.getString(MyApplication.TAG_SHARE_URL, "");
            } else {
                // getString throws JSONException when a key is absent. Because all four reads come
                // before any setter, one missing key leaves every field of the panel unset.
                title = jsonObject.getString(MyApplication.TAG_SHARE_TITLE);
                imgUrl = jsonObject.getString(MyApplication.TAG_SHARE_IMAGE_URL);
                content = jsonObject.getString(MyApplication.TAG_SHARE_DESC);
                url = jsonObject.getString(MyApplication.TAG_SHARE_URL);
            }
            oks.setImageUrl(imgUrl);
            oks.setTitle(title);
            oks.setTitleUrl(url);
            oks.setText(content);
            oks.setUrl(url);
            oks.setComment(content);
            // The site name is the app_name string resource, not a value from the input.
            oks.setSite(MyApplication.getInstance().getString(R.string.app_name));
            oks.setSiteUrl(url);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This sits outside the try, so the panel still opens after a JSON failure, just without
        // content.
        oks.show(MyApplication.lastCordovaViewActivity);
    }
}
