package cn.tallezo.jxgj.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.tallezo.jxgj.util.HttpRequestUtil;

import java.net.URLEncoder;

/** The signed-in user, kept in table customer. */
public class UserPlugin {
    private final DBHelper dbHelper = new DBHelper(MyApplication.getInstance());

    /** The customer row, or null when nobody is signed in. */
    public User getUser() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // With several rows and no order, any one of them may be returned.
        Cursor cursor = db.rawQuery("select username, openid from customer limit 1", null);
        try {
            return cursor.moveToFirst() ? new User(cursor.getString(0), cursor.getString(1)) : null;
        } finally {
            // Closed on every path, also when a getString throws.
            cursor.close();
        }
    }

    /**
     * Sends the signed-in user's registration to the register address that OauthActivity uses, in the
     * same form (the stored openid carries its "@qq.com"); does nothing when nobody is signed in.
     */
    public void registration() throws Exception {
        User user = getUser();
        if (user != null) {
            String openId = user.getOpenid().replace("@qq.com", "");
            // The body is ignored; an answer other than 200 throws out of this method.
            HttpRequestUtil.reqGet("http://app.campus-portal.example/user/register?username="
                    + URLEncoder.encode(user.getUsername(), "utf-8") + "_" + openId
                    + "&email=" + user.getOpenid(), "utf-8");
        }
    }
}
