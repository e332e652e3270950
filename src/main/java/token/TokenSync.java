package token;

import android.content.Context;
import android.webkit.CookieManager;

/** Puts the auth token into the page's cookies. */
public class TokenSync {
    public static final TokenSync INSTANCE = new TokenSync();

    public void syncToken(Context context, String appId, String authToken, String url) {
        CookieManager.getInstance().setCookie(url, "auth_token=" + authToken);
    }
}
