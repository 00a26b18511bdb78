package cn.tallezo.jxgj.data;

/** The signed-in user, the customer row that OauthActivity writes. */
public class User {
    private final String username;
    private final String openid;

    public User(String username, String openid) {
        this.username = username;
        this.openid = openid;
    }

    public String getUsername() {
        return username;
    }

    public String getOpenid() {
        return openid;
    }
}
