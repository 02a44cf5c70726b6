package io.zenrivik.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opened by a zenrivik://voice?host=<server base URL>&session=<session> link: keeps host and
 * session for VoiceService, then opens the voice screen.
 */
public class HandleActivity extends Activity {
    private static final String PREFS = "link";

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Uri link = getIntent().getData();
        if (link != null) {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString("host", link.getQueryParameter("host"))
                .putString("session", link.getQueryParameter("session"))
                .apply();
        }
        startActivity(new Intent(this, VoiceActivity.class));
        finish();
    }

    static String host(Context c) { return kept(c, "host"); }
    static String session(Context c) { return kept(c, "session"); }

    private static String kept(Context c, String key) {
        return c.getSharedPreferences(PREFS, MODE_PRIVATE).getString(key, "");
    }
}
