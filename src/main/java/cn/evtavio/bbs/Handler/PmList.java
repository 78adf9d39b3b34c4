package cn.evtavio.bbs.Handler;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evtavio.bbs.R;
import cn.evtavio.bbs.core.lib.Api;
import cn.evtavio.bbs.core.lib.DB;
import cn.evtavio.bbs.core.lib.Util;
import cn.evtavio.bbs.core.models.PmMessage;
import cn.evtavio.bbs.core.models.Token;

import com.alibaba.fastjson.JSON;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.List;

import net.tsz.afinal.http.AjaxCallBack;

public class PmList extends BbsBaseActivity {

    private WebView webView;

    /**
     * Conversation id taken from the launching intent's plid extra; it is sent with every list
     * request.
     */
    private int plid;
    private Token token;
    /**
     * Page number of the most recent request. re_fresh resets it to 1 and re_load raises it before
     * asking.
     */
    private int pageIndex = 1;
    private LinearLayout leftMenuButton;
    private TextView pmTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setContentView(R.layout.activity_pm_list_v19);
        } else {
            setContentView(R.layout.activity_pm_list);
        }
        initView();
        initEvent();
    }

    public void initView() {
        this.token = DB.getTokenFromCache(this);
        this.pmTitle = (TextView)findViewById(R.id.pm_title);
        this.leftMenuButton = (LinearLayout)findViewById(R.id.frg_hp_tophead_left);
        // All web setup depends on a login. Without a token only the title and back button are
        // wired, and webView stays null.
        if (this.token != null) {
            Intent intent = getIntent();
            this.plid = intent.getExtras().getInt("plid");

            this.webView = (WebView)findViewById(R.id.pmlist_webview);
            WebSettings webSettings = this.webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            this.webView.requestFocus();
            webSettings.setUseWideViewPort(true);// 设置此属性，可任意比例缩放到最大
            webSettings.setUseWideViewPort(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setLoadWithOverviewMode(true);
            String dir = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();

            //启用地理定位
            webSettings.setGeolocationEnabled(true);
            webSettings.setGeolocationDatabasePath(dir);

            //启用mWebView的DomStorage
            webSettings.setDomStorageEnabled(true);

            this.webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    // 外部链接用内置浏览器打开
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        webView.loadUrl(url);
                    } else {
                        Intent intent = new Intent(PmList.this, OutLinkBrowser.class);
                        Bundle bundle = new Bundle();
                        // An empty title makes OutLinkBrowser keep its default bar text until the
                        // page reports its own title.
                        bundle.putString("title", "");
                        bundle.putString("link", url);
                        intent.putExtras(bundle);
                        PmList.this.startActivity(intent);
                    }
                    // Returned in both branches, so this view never follows a web link itself.
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    Util.debug("redirect:" + url);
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
                    // Empty console messages are ignored and reported as not handled; non-empty
                    // ones are logged with their level first.
                    if(consoleMessage.message() != null && consoleMessage.message().length() != 0){
                        Util.jsdebug(consoleMessage.messageLevel() + " : " + consoleMessage.message());
                        return super.onConsoleMessage(consoleMessage);
                    }
                    return false;
                }
            });
            // The bundled page reaches native code through this name. It is added before the page
            // loads so the page's first call can reach it.
            this.webView.addJavascriptInterface(new JSToNative(), "BBS");
            // The page comes from the app's assets and drives all fetching through the bridge.
            this.webView.loadUrl("file:///android_asset/pmlist.html");
        }
    }

    public void initEvent() {
        this.leftMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PmList.this.finish();
            }
        });
    }

    /**
     * Loads page 1 for this conversation and replaces what the page shows. It needs a non-null
     * token, which holds whenever the bridge can call it, because the bridge is only registered
     * after a token was found.
     */
    public void re_fresh() {
        this.pageIndex = 1;
        Api.getPmList(this.token.getAccess_token(), Integer.valueOf(this.token.getUid()), this.plid, this.pageIndex, new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                // Parsed only to detect an empty answer; the page receives the raw response text,
                // not this list.
                List<PmMessage> messages = JSON.parseArray(o.toString(), PmMessage.class);
                if (messages == null || messages.size() == 0) {
                    // endrefresh gets true after an empty result and false after a normal refresh
                    // or a failure.
                    webView.loadUrl("javascript:(function() { app.endrefresh(true); })()");
                    return;
                }

                // The response JSON is inserted directly into the script as the argument, so the
                // page receives the same array the server sent.
                PmList.this.webView.loadUrl("javascript:(function() { app.setpmlist(" + o.toString() + ") })()");

                PmList.this.webView.loadUrl("javascript:(function() { app.endrefresh(false); })()");
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Util.debug(errorNo + " " + strMsg);
                // Only refresh failures show an alert; load failures just end the page's loading
                // state.
                Util.alert(PmList.this, getResources().getString(R.string.alert_get_private_message_failed));
                PmList.this.webView.loadUrl("javascript:(function() { app.endrefresh(false); })()");
            }
        });
    }

    public void re_load() {
        // Incremented before the request, so the call asks for the next page. For example, 1
        // becomes 2 and page 2 is requested.
        this.pageIndex++;
        Api.getPmList(this.token.getAccess_token(), Integer.valueOf(this.token.getUid()), this.plid, this.pageIndex, new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                List<PmMessage> messages = JSON.parseArray(o.toString(), PmMessage.class);
                if (messages == null || messages.size() == 0) {
                    // After an empty page pageIndex keeps its raised value, so the next load asks
                    // for the page after it. For example, an empty page 3 leads the next call to
                    // request page 4.
                    webView.loadUrl("javascript:(function() { app.endreload(true); })()");
                    return;
                }

                // addpmlist appends to what is shown, unlike setpmlist in re_fresh.
                PmList.this.webView.loadUrl("javascript:(function() { app.addpmlist(" + o.toString() + ") })()");

                PmList.this.webView.loadUrl("javascript:(function() { app.endreload(false); })()");
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // The decrement below undoes the increment from re_load. For example, if a request
                // for page 3 fails, pageIndex returns to 2 and the next load requests page 3
                // again.
                super.onFailure(t, errorNo, strMsg);
                // 下次仍然加载这一页
                PmList.this.pageIndex--;
                PmList.this.webView.loadUrl("javascript:(function() { app.endreload(false); })()");
            }
        });
    }

    /* JS与Java交互的接口 */
    private class JSToNative {

        /**
         * Page-facing entry points; each one just forwards to the matching method of the activity.
         */
        @JavascriptInterface
        public void refresh() {
            PmList.this.re_fresh();
        }

        @JavascriptInterface
        public void reload() {
            PmList.this.re_load();
        }
    }
}
