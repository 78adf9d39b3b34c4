/*
 * Opens a web link inside the app with its own title bar. The caller supplies the URL and a
 * starting title as the extras "link" and "title". initView configures the WebView, registers a
 * JavaScript bridge named BBS and loads the link. When each page finishes, a script passes
 * document.title back through that bridge, and the bar text is updated on the UI thread. The Back
 * key and the top-left button step back through web history before closing, and onStop pauses
 * every video and audio element on the page.
 */
package cn.evtavio.bbs.Handler;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evtavio.bbs.R;
import cn.evtavio.bbs.core.lib.Util;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * 外部链接浏览器
 */
public class OutLinkBrowser extends BbsBaseActivity {
    private TextView titleView;
    private WebView webView;
    private String outLink;
    /**
     * Starts as the "title" extra, then is overwritten with each loaded page's document.title by
     * the bridge.
     */
    private String outLinkTitle;
    private LinearLayout leftTopMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setContentView(R.layout.activity_out_link_browser_v19);
        } else {
            setContentView(R.layout.activity_out_link_browser);
        }

        initView();
        initEvent();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down half of Back is handled. Returning true stops the default Back
        // handling from also finishing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 退出app时强制停止视频、音频播放
        try {
            // The injected script pauses each video element, then each audio element, and logs to
            // the page console, which reaches onConsoleMessage below.
            webView.loadUrl("javascript:(function(){"
                    + "var videos=document.getElementsByTagName(\"video\");if(videos!=null&&videos.length>0){var vd=null;for(var i=0;i<videos.length;i++){vd=videos[i];vd.pause();vd=null;console.log(\"pause video -> \"+i)}}else{console.log(\"no video tag\")}"
                    + "var audios=document.getElementsByTagName(\"audio\");if(audios!=null&&audios.length>0){var ad=null;for(var i=0;i<audios.length;i++){ad=audios[i];ad.pause();ad=null;console.log(\"pause audio -> \"+i)}}else{console.log(\"no audio tag\")}"
                    + "})();");
        } catch (Exception ex) {
            // A failure here is only printed; super.onStop has already run.
            ex.printStackTrace();
        }
    }


    public void initView() {
        this.titleView = (TextView)findViewById(R.id.outlink_title);
        this.webView = (WebView)findViewById(R.id.outlink_webview);
        this.leftTopMenu = (LinearLayout)findViewById(R.id.outlink_tophead_left);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // These keys match what PmList puts in the bundle: link is the URL to open, and title is
        // the text shown before the page supplies its own.
        this.outLink = bundle.getString("link");
        this.outLinkTitle = bundle.getString("title");

        WebSettings webSettings = this.webView.getSettings();
        // Scripts are needed for both the title bridge and the media pause; file access stays off
        // for this view.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        this.webView.requestFocus();
        webSettings.setUseWideViewPort(true);// 设置此属性，可任意比例缩放到最大
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        //启用数据库
        webSettings.setAppCacheEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setDatabaseEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        // App-private directory, used below as the geolocation database path.
        String dir = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();

        //启用地理定位
        webSettings.setGeolocationEnabled(true);
        webSettings.setGeolocationDatabasePath(dir);

        //启用mWebView的DomStorage
        webSettings.setDomStorageEnabled(true);

        // Registered before the loadUrl at the end of initView, so the first page can already
        // reach window.BBS.
        webView.addJavascriptInterface(new OutLinkJSToNative(), "BBS");

        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation stays in this WebView; returning true means the URL is not
                // passed on to be handled elsewhere.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // After each page load, including redirects, a script sends document.title back
                // through setBrowserTitle.
                super.onPageFinished(view, url);
                Util.debug("redirect:" + url);
                // 执行js, 获取网页标题
                view.loadUrl("javascript:(function() { window.BBS.setBrowserTitle(document.title); })()");
            }
        });
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String s, GeolocationPermissionsCallback geolocationPermissionsCallback) {
                super.onGeolocationPermissionsShowPrompt(s, geolocationPermissionsCallback);
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                super.onGeolocationPermissionsHidePrompt();
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Empty console messages are dropped and reported as not handled; others are
                // written to the app's JS log first.
                if(consoleMessage.message() != null && consoleMessage.message().length() != 0){
                    Util.jsdebug(consoleMessage.messageLevel() + " : " + consoleMessage.message());
                    return super.onConsoleMessage(consoleMessage);
                }
                return false;
            }
        });

        // An empty title extra keeps the layout's default text until the page's own title arrives;
        // PmList always passes an empty title.
        if (!this.outLinkTitle.equals("")) {
           this.titleView.setText(this.outLinkTitle);
        }

        // Loading starts last, after the settings, clients and bridge are all in place.
        this.webView.loadUrl(this.outLink);
    }

    public void initEvent() {
        this.leftTopMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rule as the Back key: go back in web history if possible, otherwise close.
                if (OutLinkBrowser.this.webView.canGoBack()) {
                    OutLinkBrowser.this.webView.goBack();
                } else {
                    OutLinkBrowser.this.finish();
                }
            }
        });
    }

    private class OutLinkJSToNative {
        @JavascriptInterface
        public void setBrowserTitle(String title) {
            // Stored on the field first so the runnable reads the latest title when it runs.
            OutLinkBrowser.this.outLinkTitle = title;
            // 页面脚本在后台线程调用，界面在主线程更新
            OutLinkBrowser.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OutLinkBrowser.this.titleView.setText(OutLinkBrowser.this.outLinkTitle);
                }
            });
        }
    }
}
