/*
 * Shows one forum thread in a WebView that loads a local HTML page and fills it by running
 * JavaScript calls on the page's app object. Each finished page load calls refresh_thread, which
 * fetches page 1 through Api and pushes the token, base URL and post list into the page;
 * reload_thread appends later pages. The page calls back through the BBS interface (JSToNative) to
 * refresh, page, view images, quote, follow, unfollow or log in. The ThreadPostPublicView panel
 * sends replies and reports back through a listener, and successful replies are added to the page.
 * The token (null means logged out), pageIndex and the page-1 postList and thread are shared by
 * these paths.
 */
package cn.evtavio.bbs.Handler;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evtavio.bbs.R;
import cn.evtavio.bbs.core.lib.Api;
import cn.evtavio.bbs.core.lib.DB;
import cn.evtavio.bbs.core.lib.RoundImageView;
import cn.evtavio.bbs.core.lib.Util;
import cn.evtavio.bbs.core.models.BBSThread;
import cn.evtavio.bbs.core.models.FollowUser;
import cn.evtavio.bbs.core.models.ForumPost;
import cn.evtavio.bbs.core.models.ThreadDetailMessage;
import cn.evtavio.bbs.core.models.ThreadExtInfo;
import cn.evtavio.bbs.core.models.Token;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.zhihu.matisse.Matisse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.http.AjaxCallBack;

public class ThreadDetail extends BbsBaseFragmentActivity {
    /**
     * Read from the "tid" and "fid" extras in onCreate; a missing key gives 0 because
     * Bundle.getInt defaults to 0.
     */
    private int threadId;
    private int forumId;
    /**
     * Number of the last page requested; refresh_thread resets it to 1 and reload_thread moves it
     * forward.
     */
    private int pageIndex = 1;
    private BBSThread bbsThread;

    private ThreadDetailMessage message;
    private BBSThread thread;
    /**
     * Holds only the page-1 posts, because reload_thread keeps later pages in a local list. The
     * share button reads its first entry.
     */
    private List<ForumPost> postList;
    private ThreadExtInfo extInfo;
    /**
     * These two are matched against the result code, not the request code, so a login result is
     * handled whatever request started it.
     */
    private static final int LOGIN_SUCESS = 100;
    private static final int LOGIN_FAILED = 101;
    /**
     * Request code for the image picker; onActivityResult passes the picked Uris to the reply
     * panel only when this code comes back with RESULT_OK.
     */
    private static final int  REQUEST_CODE_CHOOSE = 23;
    //region views
    private LinearLayout leftMenuButton;
    private TextView threadTitle;
    private TextView extPl;
    private TextView extZan;
    private RoundImageView avator;
    private FrameLayout shareBtn;

    private Button btn_switch_public;
    private ThreadPostPublicView publicView;

    private WebView webView;
    private Handler quote_replay_handler;

    //endregion

    //region token
    private Token token;
    //endregion


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // API 19 (KITKAT) and above get the v19 layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            setContentView(R.layout.activity_thread_detail_v19);
        }else{
            setContentView(R.layout.activity_thread_detail);
        }

        Bundle bundle = getIntent().getExtras();
        this.threadId = bundle.getInt("tid");
        this.forumId = bundle.getInt("fid");

        // initView must run first: it reads the cached token and finds the avatar view and reply
        // panel that checkAvator and initEvent use.
        this.initView();
        this.checkAvator();
        this.initEvent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The switch is on resultCode. A successful login (100) reloads the cached token and
        // pushes it to the panel, the page and the avatar through setToken.
        switch (resultCode){
            case LOGIN_SUCESS:
                Util.debug("登录回调，登录成功");
                //从缓存中获取token
                Token tk = DB.getTokenFromCache(ThreadDetail.this);
                this.setToken(tk);
                break;
            case LOGIN_FAILED:
                Util.debug("登录回调，登录失败");
                break;
            case RESULT_OK:
                if (requestCode == REQUEST_CODE_CHOOSE){
                    List<Uri> results = Matisse.obtainResult(data);
                    // An empty or null picker result leaves the panel's images as they are.
                    if (results != null && results.size() != 0){
                        this.publicView.addReviewPics(results);
                    }
                }
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Pauses every video and audio element in the page so media does not keep playing once
            // the activity is no longer visible. Any exception thrown by the call is only printed.
            webView.loadUrl("javascript:(function(){" +
                    "var videos=document.getElementsByTagName(\"video\");" +
                    "if(videos!=null&&videos.length>0){" +
                    "var vd=null;" +
                    "for(var i=0;i<videos.length;i++){" +
                    "vd=videos[i];" +
                    "vd.pause();" +
                    "vd=null;" +
                    "console.log(\"pause video -> \"+i)" +
                    "}" +
                    "}else{" +
                    "console.log(\"no video tag\")" +
                    "}" +
                    "var audios=document.getElementsByTagName(\"audio\");" +
                    "if(audios!=null&&audios.length>0){" +
                    "var ad=null;" +
                    "for(var i=0;i<audios.length;i++){" +
                    "ad=audios[i];" +
                    "ad.pause();" +
                    "ad=null;" +
                    "console.log(\"pause audio -> \"+i)" +
                    "}" +
                    "}else{" +
                    "console.log(\"no audio tag\")" +
                    "}" +
                    "})();");
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void initView(){
        this.token = DB.getTokenFromCache(this);
        this.thread = new BBSThread();
        this.postList = new ArrayList<>();

        this.avator = findViewById(R.id.thread_detail_avator);
        // The panel gets the ids and this activity before initEvent attaches its listener.
        this.publicView = (ThreadPostPublicView)findViewById(R.id.postpublicer);

        this.publicView.setForumId(this.forumId);
        this.publicView.setThreadId(this.threadId);
        // The subject here comes from the empty BBSThread just created. refresh_thread sets it
        // again from the loaded thread.
        this.publicView.setSubject("RE:" + this.thread.getSubject());
        this.publicView.setRefActivity(this);

        this.threadTitle = findViewById(R.id.thread_title);
        this.extPl = findViewById(R.id.thread_extinfo_pl);
        this.extZan = findViewById(R.id.thread_extinfo_zan);
        this.leftMenuButton = findViewById(R.id.frg_hp_tophead_left);
        this.leftMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThreadDetail.this.finish();
            }
        });
        this.btn_switch_public = findViewById(R.id.thraddetail_switch_public);
        this.shareBtn = (FrameLayout) findViewById(R.id.thread_detail_btn_share);

        this.webView = findViewById(R.id.thraddetail_webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        // JavaScript must be on for both the app.* calls and the BBS interface. Local files may be
        // read, but file URLs may not reach other origins.
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webView.requestFocus();
        webSettings.setUseWideViewPort(true);
        webSettings.setUseWideViewPort(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        webSettings.setLoadWithOverviewMode(true);
        // getDir creates the private "database" directory if needed, and its path is used as the
        // geolocation database location.
        String appCachePath = getApplicationContext().getDir("database",MODE_PRIVATE).getPath();
        webSettings.setGeolocationEnabled(true);
        webSettings.setGeolocationDatabasePath(appCachePath);
        webSettings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https links open in OutLinkBrowser with an empty title. Any other
                // scheme loads in this view. Returning true in both cases stops the WebView from
                // navigating on its own.
                if (url.startsWith("http://") || url.startsWith("https://")){
                    Intent intent = new Intent(ThreadDetail.this, OutLinkBrowser.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("title","");
                    bundle.putString("link",url);
                    intent.putExtras(bundle);
                    ThreadDetail.this.startActivity(intent);
                }else{
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Util.debug("redirect:" + url);
                // Runs after every finished load, including the first load of index.html, so the
                // thread is fetched only once the page script exists to receive the data.
                ThreadDetail.this.refresh_thread();
            }
        });

        webView.setWebChromeClient(new WebChromeClient(){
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
                boolean result = false;
                // Empty console messages are dropped and reported as not handled. Others are
                // logged with their level and then passed to the default handler.
                if (consoleMessage.message() != null && consoleMessage.message().length() != 0){
                    Util.jsdebug(consoleMessage.messageLevel() + " : " + consoleMessage.message());
                    result = super.onConsoleMessage(consoleMessage);
                }
                return result;
            }
        });

        // The page reaches JSToNative as the global BBS object, e.g. BBS.refresh().
        webView.addJavascriptInterface(new JSToNative(), "BBS");
        webView.loadUrl("file:///android_asset/index.html");

    }

    public void checkAvator(){
        // With no token the avatar view keeps whatever the layout gives it.
        if(this.token!=null) {
            String avatorPic = Util.getAvator(this.token.getUid(), "middle");
            Glide.with(this).load(avatorPic).into(avator);
        }
    }

    /**
     * Works out both directions of following between the logged-in user and the thread author from
     * the locally stored lists, then passes the two flags to app.initFollow. A match anywhere in a
     * list sets its flag, and an empty list leaves it false. This uses this.thread, so it is
     * useful only after refresh_thread has loaded the real thread.
     */
    public void checkFollow(){
        if(this.token!=null){
            Boolean isFollowit = false;
            List<FollowUser> followingList = DB.getMyFollow(this, Integer.valueOf(this.token.getUid()));
            for (FollowUser u : followingList){
                if (u.getFollowuid() == this.thread.getAuthorid()){
                    isFollowit = true;
                }
            }

            Boolean isFollowme = false;
            List<FollowUser> followerList = DB.getFollowMe(this, Integer.valueOf(this.token.getUid()));
            for (FollowUser u : followerList){
                if (u.getUid() == this.thread.getAuthorid()){
                    isFollowme = true;
                }
            }

            webView.loadUrl("javascript:(function() { app.initFollow(" + isFollowit + "," + isFollowme + "); })()");
        }
    }

    public void initEvent(){
        this.publicView.setListener(new IPluginPostPublicListener() {
            @Override
            public void afterReplayPostSucess(ForumPost replayPost, HashMap<String,String> quoteInfo,Boolean needAuth) {
                // When the reply needs approval the page is not updated. Only the notice is shown.
                if (needAuth){
                    Util.alert(ThreadDetail.this,getResources().getString(R.string.replay_thread_needauth));
                }else{
                    Util.alert(ThreadDetail.this,getResources().getString(R.string.replay_thread_sucessed));

                    // For a quoted reply, a link to the quoted post is put before the reply text.
                    // For example, postid "12" in thread 5 links to
                    // WebViewBaseUrl/forum.php?mod=redirect&goto=findpost&pid=12&ptid=5, with the
                    // author and quoted text shown in grey.
                    if (quoteInfo != null){
                        String qHtml = "<div class=\"reply_wrap\"><font size=\"2\">" +
                                "<a href=\"" + Api.WebViewBaseUrl +  "/forum.php?mod=redirect&goto=findpost&pid=" + quoteInfo.get("postid") + "&ptid="+ ThreadDetail.this.threadId + "\">" +
                                "<font color=\"#999999\">" + quoteInfo.get("author") + " \t" + quoteInfo.get("message") + "</font>" +
                                "</a>" +
                                "</font></div>";

                        replayPost.setMessage(qHtml + replayPost.getMessage());
                    }

                    ThreadDetail.this.webView.loadUrl("javascript:(function() { app.addReplay("+ JSON.toJSONString(replayPost) + "); })()");
                }

                // The panel is hidden and its picked images cleared in both branches, so the next
                // reply starts empty.
                ThreadDetail.this.publicView.setVisibility(View.INVISIBLE);
                ThreadDetail.this.publicView.clearImageSelectCache();
            }

            @Override
            public void afterReplayPostFailed(int errorNo, String strMsg) {
                // 404 shows the banned message. 402 shows nothing. 500 and every other code show
                // the general failure message.
                switch (errorNo){
                    case 404:
                        Util.alert(ThreadDetail.this,getResources().getString(R.string.public_bannded_message));
                        break;
                    case 402:

                        break;
                    case 500:
                        Util.alert(ThreadDetail.this,getResources().getString(R.string.replay_failed));
                        break;
                    default:
                        Util.alert(ThreadDetail.this,getResources().getString(R.string.replay_failed));
                        break;
                }
            }
        });

        this.btn_switch_public.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When logged out, checkLogin opens the login screen and the panel stays closed.
                // The tap is not repeated after login.
                if (ThreadDetail.this.checkLogin()){
                    ThreadDetail.this.publicView.setVisibility(View.VISIBLE);
                    // postid 0 with empty author and text opens the panel for a plain reply. The
                    // quote path passes the quoted post's values instead.
                    ThreadDetail.this.publicView.setMessage(0,"","");
                }
            }
        });

        // Created here on the main thread, so messages sent from the JavaScript bridge change the
        // panel's visibility on that thread. what 1 opens the panel with the quote data from the
        // bundle, and what 0 hides it.
        this.quote_replay_handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 1:
                        ThreadDetail.this.publicView.setVisibility(View.VISIBLE);
                        Bundle bundle = msg.getData();

                        ThreadDetail.this.publicView.setMessage(bundle.getInt("postid"),bundle.getString("authorInfo"),bundle.getString("message"));
                        break;
                    case 0:
                        ThreadDetail.this.publicView.setVisibility(View.GONE);
                        break;
                }
            }
        };

        this.shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // thread starts as an empty BBSThread, so sharing before the first load uses empty
                // values.
                if (ThreadDetail.this.thread != null){
                    String shareTitle = ThreadDetail.this.thread.getSubject();
                    // The link has the form WebViewBaseUrl/thread-<tid>-1-1.html, and the picture
                    // is the first attachment when one exists.
                    String shareUrl = Api.WebViewBaseUrl + "/thread-" + ThreadDetail.this.thread.getTid() + "-1-1.html";
                    String sharePic = "";
                    if (ThreadDetail.this.thread.getAtta() != null && ThreadDetail.this.thread.getAtta().size() > 0){
                        sharePic = ThreadDetail.this.thread.getAtta().get(0).getAttachment();
                    }

                    String shareDesc = "";
                    if (ThreadDetail.this.postList != null && ThreadDetail.this.postList.size() >0){
                        // The description is the first page-1 post with HTML stripped, cut to 100
                        // characters. A 250-character post gives its first 100 characters, and an
                        // empty result falls back to the title.
                        shareDesc = Util.StripHT(ThreadDetail.this.postList.get(0).getMessage());
                        if (shareDesc.length() > 100){
                            shareDesc = shareDesc.substring(0,100);
                        }
                    }
                    if (shareDesc.equals("")){
                        shareDesc = shareTitle;
                    }

                    Util.debug("share-title => " + shareTitle);
                    Util.debug("share-link => " + shareUrl);
                    Util.debug("share-desc => " + shareDesc);

                    Util.debug("share-pic => " + sharePic);

                    ThreadDetail.this.share(shareTitle,shareDesc,shareUrl,sharePic);
                }
            }
        });

    }

    /**
     * Fetches page 1 and replaces the page's post list. It is called on each page load and from
     * the page's refresh request.
     */
    public void refresh_thread(){
        this.pageIndex =1;

        Api.getThreadDetail(this.threadId,"",this.pageIndex, new AjaxCallBack(){
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                ThreadDetail.this.message = JSON.parseObject(o.toString(), ThreadDetailMessage.class);
                ThreadDetail.this.postList = ThreadDetail.this.message.getPostlist();
                ThreadDetail.this.thread = ThreadDetail.this.message.getThread();
                ThreadDetail.this.extInfo = ThreadDetail.this.message.getExtinfo();

                // The page shows plnum minus one when plnum is positive, so 8 shows 7. A count of
                // 0 is shown as 0, not -1.
                if (ThreadDetail.this.extInfo.getPlnum() > 0){
                    ThreadDetail.this.extPl.setText(String.valueOf(ThreadDetail.this.extInfo.getPlnum()-1));
                }else{
                    ThreadDetail.this.extPl.setText(String.valueOf(ThreadDetail.this.extInfo.getPlnum()));
                }

                if (ThreadDetail.this.thread != null){
                    ThreadDetail.this.threadTitle.setText(ThreadDetail.this.thread.getSubject());
                    ThreadDetail.this.publicView.setSubject("RE:" + ThreadDetail.this.thread.getSubject());

                    // An empty page 1 first reports endrefresh(true). The calls below still run,
                    // so the page then also gets the empty list and endrefresh(false).
                    if (ThreadDetail.this.postList == null || ThreadDetail.this.postList.size() == 0){
                        ThreadDetail.this.webView.loadUrl("javascript:(function() { app.endrefresh(true); })()");
                    }

                    // The token and base URL are sent before the post list in every successful
                    // refresh. The token call is skipped when logged out.
                    if (ThreadDetail.this.token != null) {
                        ThreadDetail.this.webView.loadUrl("javascript:(function() { app.setToken(" + JSON.toJSONString(ThreadDetail.this.token) + "); })()");
                    }

                    ThreadDetail.this.webView.loadUrl("javascript:(function() { app.setBaseUrl('" + Api.WebViewBaseUrl + "'); })()");
                    ThreadDetail.this.webView.loadUrl("javascript:(function() { app.setPostList(" + JSON.toJSONString(ThreadDetail.this.postList) + "); })()");
                    ThreadDetail.this.webView.loadUrl("javascript:(function() { app.endrefresh(false); })()");

                    // Follow flags are pushed only after the real thread, and so its author id,
                    // has been loaded.
                    ThreadDetail.this.checkFollow();
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                // On failure the page is told the refresh ended, and the posts already shown stay.
                ThreadDetail.this.webView.loadUrl("javascript:(function() { app.endrefresh(false); })()");
            }
        });
    }

    /**
     * Loads the next page and appends it. thread and extInfo are overwritten with the newer
     * response, but the page-1 postList is left alone.
     */
    public void reload_thread(){
        this.pageIndex += 1;

        Api.getThreadDetail(this.threadId,"",this.pageIndex, new AjaxCallBack(){
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                ThreadDetail.this.message = JSON.parseObject(o.toString(), ThreadDetailMessage.class);
                // 只是这一页的回复，帖子首页的回复列表留给分享使用
                List<ForumPost> postList = ThreadDetail.this.message.getPostlist();
                ThreadDetail.this.thread = ThreadDetail.this.message.getThread();
                ThreadDetail.this.extInfo = ThreadDetail.this.message.getExtinfo();

                // An empty page reports endreload(true), and then the same calls as a full page
                // follow, ending with endreload(false).
                if (postList == null || postList.size() == 0){
                    ThreadDetail.this.webView.loadUrl("javascript:(function() { app.endreload(true); })()");
                }
                Util.debug(JSON.toJSONString(postList));
                if (ThreadDetail.this.token != null) {
                    ThreadDetail.this.webView.loadUrl("javascript:(function() { app.setToken(" + JSON.toJSONString(ThreadDetail.this.token) + "); })()");
                }
                ThreadDetail.this.webView.loadUrl("javascript:(function() { app.setBaseUrl('" + Api.WebViewBaseUrl + "'); })()");
                ThreadDetail.this.webView.loadUrl("javascript:(function() { app.addPostList(" + JSON.toJSONString(postList) + "); })()");
                ThreadDetail.this.webView.loadUrl("javascript:(function() { app.endreload(false); })()");
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                // 下次仍然加载这一页
                ThreadDetail.this.pageIndex -= 1;
                ThreadDetail.this.webView.loadUrl("javascript:(function() { app.endreload(false); })()");
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res;
        // Back with the reply panel open only hides the panel. Returning without calling super
        // keeps the activity open. Any other key, or Back with the panel closed, gets the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            //按下的如果是BACK，且回复框可见则先关闭回复框
            if (this.publicView.getVisibility()== View.VISIBLE){
                this.publicView.setVisibility(View.GONE);
                res = false;
            }else{
                res = super.onKeyDown(keyCode, event);
            }
        }else{
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    //检查登录
    private boolean checkLogin(){
        boolean isLogin = true;
        if (this.token == null){
            //去登录
            Util.debug("请先登录");
            Intent intent = new Intent(this,LoginReg.class);
            startActivityForResult(intent,1);
            isLogin=false;
        }
        return  isLogin;
    }

    public Token getToken() {
        return this.token;
    }

    /**
     * Keeps the panel, the page and the avatar using the same token. webView must already exist,
     * so this is valid only after initView.
     */
    public void setToken(Token token) {
        this.token = token;
        if (this.publicView != null){
            this.publicView.setToken(token);
        }

        this.webView.loadUrl("javascript:(function() { app.setToken(" + JSON.toJSONString(token) + "); })()");
        this.checkAvator();
    }

    /**
     * Methods the page calls through the BBS object. Each one maps a page action to an activity
     * method or screen.
     */
    private class JSToNative{

        @JavascriptInterface
        public void refresh() {
            ThreadDetail.this.refresh_thread();
        }

        @JavascriptInterface
        public void reload(){
            ThreadDetail.this.reload_thread();
        }

        @JavascriptInterface
        public void showPicReviewer(String listStr, int index) {
            // The list string and index are passed to ImageViewer unchanged. Parsing them is left
            // to that screen.
            Intent intent = new Intent(ThreadDetail.this, ImageViewer.class);
            Bundle bundle = new Bundle();
            bundle.putInt("index", index);
            bundle.putString("listStr",listStr);
            intent.putExtras(bundle);
            ThreadDetail.this.startActivity(intent);
        }

        @JavascriptInterface
        public void QuoterReplay(int postid,String authorInfo,String message){
            if (ThreadDetail.this.checkLogin()) {
                Message rep_message = new Message();
                rep_message.what=1;
                Bundle data = new Bundle();
                data.putInt("postid",postid);
                data.putString("authorInfo",authorInfo);
                data.putString("message",message);
                rep_message.setData(data);

                ThreadDetail.this.quote_replay_handler.sendMessage(rep_message);

            }
        }

        @JavascriptInterface
        public void Follow(int followUid,String followName){
            if (ThreadDetail.this.checkLogin()){
                // The logged-in uid is stored as a string and parsed here before comparing, so
                // following yourself is refused before any request is made.
                if (Integer.valueOf(ThreadDetail.this.token.getUid()) == followUid){
                    Util.alert(ThreadDetail.this,"不能收听自己");
                }else{
                    Api.followUser(ThreadDetail.this.token.getAccess_token(), Integer.valueOf(ThreadDetail.this.token.getUid()), ThreadDetail.this.token.getUser(), followUid, followName, new AjaxCallBack() {
                        @Override
                        public void onSuccess(Object o) {
                            super.onSuccess(o);
                            // The local follow list is updated only after the server accepts the
                            // request. checkFollow then sends the new flags to the page.
                            DB.follow(ThreadDetail.this, Integer.valueOf(ThreadDetail.this.token.getUid()), ThreadDetail.this.token.getUser(), followUid, followName);
                            Util.alert(ThreadDetail.this, "收听成功");
                            ThreadDetail.this.checkFollow();
                        }

                        @Override
                        public void onFailure(Throwable t, int errorNo, String strMsg) {
                            super.onFailure(t, errorNo, strMsg);
                            Util.alert(ThreadDetail.this, "收听失败");
                            // On failure the flags are sent again from the unchanged local lists,
                            // so the page shows the state as it was.
                            ThreadDetail.this.checkFollow();
                        }
                    });
                }
            }
        }

        @JavascriptInterface
        public void UnFollow(int UnFollowUid){
            if (ThreadDetail.this.checkLogin()){
                Api.unFollowUser(ThreadDetail.this.token.getAccess_token(), Integer.valueOf(ThreadDetail.this.token.getUid()), UnFollowUid, new AjaxCallBack() {
                    @Override
                    public void onSuccess(Object o) {
                        super.onSuccess(o);
                        // The local record is removed only on success, and checkFollow refreshes
                        // the page's flags in both outcomes.
                        DB.unfollow(ThreadDetail.this, Integer.valueOf(ThreadDetail.this.token.getUid()), UnFollowUid);
                        Util.alert(ThreadDetail.this, "取消收听成功");
                        ThreadDetail.this.checkFollow();
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        super.onFailure(t, errorNo, strMsg);
                        Util.alert(ThreadDetail.this, "取消收听失败");
                        ThreadDetail.this.checkFollow();
                    }
                });
            }
        }

        @JavascriptInterface
        public void Login(){
            // Opens the login screen only when no token is cached. The boolean result is ignored.
            ThreadDetail.this.checkLogin();
        }
    }

}
