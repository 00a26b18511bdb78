// Replacement for ShareSDK's OnekeyShare: hands the title, text and link to Android's own share
// (an ACTION_SEND chooser).
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;

public class OnekeyShare {
    private String title, text, url, site;

    /**
     * The image URL is dropped in this stub, unlike ShareSDK's OnekeyShare, which shares the
     * image.
     */
    public void setImageUrl(String imageUrl) {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setComment(String comment) {
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void setSiteUrl(String siteUrl) {
    }

    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, url == null ? text : text == null ? url : text + "\n" + url);
        context.startActivity(Intent.createChooser(send, site).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
