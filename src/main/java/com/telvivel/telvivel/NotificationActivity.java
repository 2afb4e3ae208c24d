/*
 * Relays a notification tap: it copies the "url" extra, a site path, into Config.override_url,
 * starts MainActivity to load that path and then finishes.
 */
package com.telvivel.telvivel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            final String Url=getIntent().getExtras().getString("url");
            setContentView(R.layout.activity_notification);
            Intent main_intent = new Intent(this, MainActivity.class);
            Config.override_url = Url;
            startActivity(main_intent);
            finish();
        }catch (Exception ignored){}
    }
}
