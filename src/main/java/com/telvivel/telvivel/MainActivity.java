/*
 * Shows the site in one WebView, keeps the current page's path in the default SharedPreferences as
 * last_url, and hands phone, mail, document and off-site links to other apps. The loads that
 * loadUrl starts first check connectivity through Config.isNetworkAvailable on a background
 * thread, and show the bundled error.html when that check fails. Page scripts report the theme
 * through console messages. These set the status bar colour and the stored dark_mode flag, which
 * feeds the error page. After more than an hour in the background, onResume reloads the last page.
 */
package com.telvivel.telvivel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
    /**
     * Stores "1" or "0" from onConsoleMessage; commit writes synchronously and any failure is
     * ignored.
     */
    public void SetDarkMode(String value) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("dark_mode", value);
            editor.commit();
        }catch (Exception ignored){}
    }
    /**
     * Returns "" when the value was never set and null if the preferences cannot be read; onCreate
     * treats only "1" as dark.
     */
    public String GetDarkMode() {
        try{
          return PreferenceManager.getDefaultSharedPreferences(this).getString("dark_mode","");
        }catch (Exception ex){
            return null;
        }
    }
    /**
     * last_url holds a path relative to the site root, such as "/cars/5"; "" stands for the home
     * page.
     */
    public void SetLastUrl(String value){
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("last_url", value);
            editor.commit();
        }catch (Exception ignored){}
    }
    /**
     * Returns the stored path without the origin; it is passed unencoded as the url query
     * parameter of error.html.
     */
    public String GetErrorLastUrl(){
        try{
            return PreferenceManager.getDefaultSharedPreferences(this).getString("last_url","");
        }catch (Exception ex){
            return null;
        }
    }
    public String GetLastUrl(){
        try{
            return "https://www.car.example"+PreferenceManager.getDefaultSharedPreferences(this).getString("last_url","");
        }catch (Exception ex){
            return null;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Subscribes to the "all" push topic on each launch, the same topic
        // MyFirebaseMessagingService.onNewToken uses.
        FirebaseMessaging.getInstance().subscribeToTopic("all");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final WebView webView = this.findViewById(R.id.webview);

        try{
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setSupportMultipleWindows(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setGeolocationEnabled(true);
            webView.getSettings().setDatabaseEnabled(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setAllowContentAccess(true);
            // Appends "; carapp/3.0" to the platform's default user agent for every request this
            // WebView makes.
            String userAgent=webView.getSettings().getUserAgentString()+"; carapp/3.0";
            webView.getSettings().setUserAgentString(userAgent);
            // A stored "1" restores the dark flag before the first load, so an early error page
            // gets dark=true.
            String dark_mode=GetDarkMode();
            if(dark_mode.equals("1")){
                dark=true;
            }
        }catch (Exception e){}

        // A pending override from a notification tap takes priority over the home page. It is
        // stored as last_url and then cleared, so a later onCreate starts at the home page.
        if(!Config.override_url.equals("")){
            String override_url = "https://www.car.example" + Config.override_url;
            loadUrl(webView,override_url,false);
            SetLastUrl(Config.override_url);
            Config.override_url="";
        }else{
            try{
                // Without an override, last_url is reset so refresh and the error page point at
                // the site root.
                SetLastUrl("");
                loadUrl(webView,"https://www.car.example",false);
            }catch (Exception ex) {}

        }

        // Page scripts report their theme by logging a console message that contains
        // "theme-color", then one separator character, then a digit.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                try{
                     String msg=cm.message();
                     if(msg.contains("theme-color")){
                         // "theme-color" is 11 characters long, so +12 skips it plus one separator
                         // and the substring takes the next character; "theme-color:1" yields "1".
                         String value= msg.substring(msg.indexOf("theme-color")+12, msg.indexOf("theme-color") + 13);
                         Window window = getWindow();
                         window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                         window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                         String color;
                         // Only "1" selects dark and any other character selects light; a message
                         // too short to hold that character throws and the catch ignores it.
                         if(value.equals("1")){
                             dark=true;
                             SetDarkMode("1");
                             color="#252525";
                             window.getDecorView().setSystemUiVisibility( webView.getSystemUiVisibility());
                         }else{
                             dark=false;
                             color="#f5f5f5";
                             SetDarkMode("0");
                             window.getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                         }
                         window.setStatusBarColor(Color.parseColor(color));
                     }
                }catch (Exception ignored) {}
                // Returning true marks every console message as handled.
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, android.os.Message resultMsg) {
                // With multiple windows enabled, a request for a new window gets a WebView that is
                // never added to the layout. Its URL loading is intercepted and passed to an
                // external app via ACTION_VIEW.
                WebView newWebView = new WebView(MainActivity.this);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(url));
                        startActivity(browserIntent);
                        return true;
                    }
                });
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient()

        {

            //for android 6.0 or later
            @Override
            public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error){
                if (request.isForMainFrame()) {
                    try{
                        // Check is main frame url for avoiding some sub resource like javascript or css
                        Config.check_dns_required=true;
                        // page_error stops onPageFinished from hiding the refresh button; the
                        // Config flag reset above makes the next loadUrl run the DNS probe again.
                        page_error=true;
                        // dark is appended as the text true or false, as in
                        // error.html?url=/cars/5&dark=true.
                        view.loadUrl("file:///android_asset/error.html?url=" + GetErrorLastUrl()+"&dark="+dark);
                    }catch (Exception ignored){}
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads feed one method; the platform calls the deprecated String form on
                // older API levels.
                return OverrideUrlLoading(view,request.getUrl().toString());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return OverrideUrlLoading(view,url);
            }

            // Every path returns true, so the WebView does not navigate on its own: site pages go
            // through loadUrl and everything else leaves the app.
            public boolean OverrideUrlLoading(WebView view, String url) {
                try{
                    // "copy_current_link" may appear anywhere in the URL; tel: and mailto: must be
                    // the scheme.
                    if(url.indexOf("copy_current_link")>-1){
                        ClipboardManager clipboard = (ClipboardManager)  getSystemService(CLIPBOARD_SERVICE);
                        // Copies the full address of the last site page, not the link that was
                        // tapped.
                        ClipData clip = ClipData.newPlainText("label", GetLastUrl());
                        clipboard.setPrimaryClip(clip);
                        return true;
                    }
                    if(url.startsWith("tel:")){
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                        return true;
                    }
                    if(url.startsWith("mailto:")){
                        Intent emailIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                        startActivity(emailIntent);
                        return true;
                    }
                    // The match is by substring, so off-site URLs, Play Store links and any URL
                    // containing .pdf, .doc (including .docx) or .xls open in an external app.
                    if (!isSiteUrl(url) || url.contains("play.google.com") || url.contains(".pdf")|| url.contains(".doc")|| url.contains(".xls")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } else {
                        loadUrl(webView,url,false);
                        SetLastUrl(url.substring(23));
                        return true;
                    }
                }catch (Exception ignored){}
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // Runs for each resource a page loads, so last_url follows the displayed page even
                // when a navigation did not pass through OverrideUrlLoading.
                if(isSiteUrl(view.getUrl())){
                    SetLastUrl(view.getUrl().substring(23));
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try{
                 // Each new load clears the error mark and shows the refresh button;
                 // onPageFinished hides the button again unless an error was recorded.
                 page_error=false;
                 findViewById(R.id.refresh_button).setVisibility(View.VISIBLE);
                }catch (Exception ignored){}

            }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            try{
                // In system night mode, the page's appDarkMode() script function is called after
                // every finished load.
                int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
                   webView.loadUrl("javascript:appDarkMode();");
                }
                if(!page_error){
                    findViewById(R.id.refresh_button).setVisibility(View.INVISIBLE);
                }
            }catch (Exception ignored){}
        }
    }

    );
        findViewById(R.id.refresh_button).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try{
                // Refresh reloads the last site page rather than whatever is on screen, so it also
                // leaves error.html.
                loadUrl(webView,GetLastUrl(),false);
            }catch (Exception ignored){}
        }
    });
}

    private static boolean isSiteUrl(String url) {
        Uri uri = Uri.parse(url);
        return "https".equals(uri.getScheme())
                && "www.car.example".equals(uri.getHost())
                && url.startsWith("https://www.car.example");
    }

    /**
     * page_error and dark are shared by the WebView callbacks and the error URL builders;
     * LastUrlTime and last_active_time are Unix seconds.
     */
    boolean page_error=false;
    boolean dark=false;
    int LastUrlTime=0;
    int last_active_time=(int)(System.currentTimeMillis() / 1000);

    /**
     * Builds a Referer header from the stored last page, runs the connectivity check off the UI
     * thread, then posts either the requested load or error.html back to it.
     */
    public void loadUrl(final WebView webView,final String url,final Boolean update_last_url) {
         try{

            Map headerMap = new HashMap();
            headerMap.put("Referer", GetLastUrl());
            Boolean load_url=true;
            int cur_time=(int)(System.currentTimeMillis() / 1000);

            // While a data:text/html page is showing, a call within 5 seconds of the last accepted
            // load is dropped. With loads at t=100 and t=103 the second is skipped; one at t=105
            // proceeds.
            if(webView.getUrl()!=null){
                if(webView.getUrl().contains("data:text/html")){
                    if (cur_time - LastUrlTime < 5) {
                        load_url=false;
                    }
                }
            }

            if(load_url){
                // The timestamp is taken before the check finishes, so the 5-second window counts
                // from when the previous load was requested.
                LastUrlTime=cur_time;
                // The network check can wait up to 10000 ms for DNS, so it runs on its own thread
                // and the load is posted back to the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Boolean online = Config.isNetworkAvailable(MainActivity.this, 10000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    if (online) {
                                        // headerMap is the Referer map built before the thread
                                        // started, captured by the inner classes.
                                        webView.loadUrl(url, headerMap);
                                    } else {
                                        webView.loadUrl("file:///android_asset/error.html?url=" + GetErrorLastUrl()+"&dark="+dark);
                                    }
                                }catch (Exception ignored){}
                            }
                        });
                    }
                }).start();
            }
        }catch (Exception ignored){}
    }

    @Override
    public void onBackPressed() {
        Boolean exit_app = false;
        try {
            final WebView webView = this.findViewById(R.id.webview);

            // Back walks WebView history first; with none left, the home screen is shown and the
            // activity is not finished.
            if (webView.canGoBack()) {
                webView.goBack();
            }else{
                exit_app=true;
            }
        } catch (Exception ignored) {
            exit_app=true;
        }
        if(exit_app){
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        // Records when the activity left the foreground; onResume compares against this time.
        last_active_time=(int)(System.currentTimeMillis() / 1000);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            int cur_time=(int)(System.currentTimeMillis() / 1000);
            // More than 3600 seconds away triggers a reload: paused at 1000 and resumed at 4601
            // reloads, at 4600 it does not.
            if((cur_time-last_active_time)>3600){ // 1 hour
                 // The Handler is created here on the UI thread, so the timer thread can post the
                 // WebView work back to it.
                 Handler handler_onresume=new Handler();
                 Timer timer_onresume = new Timer();
                 TimerTask timerTask_onresume = new TimerTask() {
                 @Override
                 public void run() {
                    try{
                            handler_onresume.post(new Runnable() {
                            @Override
                            public void run() {
                                WebView webView = findViewById(R.id.webview);
                                loadUrl(webView,GetLastUrl(),false);
                            }
                            });
                            // Cancelling the one-shot timer ends its background thread once the
                            // reload is posted.
                            timer_onresume.cancel();
                    }catch (Exception ignored) {}
                }
            };
            // The reload starts 500 ms after resuming.
            timer_onresume.schedule(timerTask_onresume, 500);
            }
        }catch (Exception ignored){}
    }
}
