/*
 * Runs the app's startup screen: it shows a splash image, initialises the share SDK, asks for
 * camera permission and fixes the HTTP user agent, then drives a chain of network steps in a fixed
 * order. The steps are a version check (with an optional download dialog), then config, forum
 * list, token refresh, profile, then the follow lists, and finally a timer that opens either the
 * first-run guide or the main tabs. Each async callback only posts a message code through
 * send_msg, and the handler built in init_handler decides the next step. Most failure codes
 * continue to the same next step as success, so startup still finishes when a request fails. The
 * token and newVersion fields carry data from one step to a later one, so init_handler must run
 * before any request is started.
 */
package cn.evtavio.bbs;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.evtavio.bbs.Handler.BbsBaseActivity;
import cn.evtavio.bbs.Handler.IOnCheckRefreshTokenListener;
import cn.evtavio.bbs.Handler.MainTabActivity;
import cn.evtavio.bbs.Handler.SplashActivity;
import cn.evtavio.bbs.core.lib.Api;
import cn.evtavio.bbs.core.lib.ApiHttp;
import cn.evtavio.bbs.core.lib.DB;
import cn.evtavio.bbs.core.lib.Util;
import cn.evtavio.bbs.core.models.BBSConfig;
import cn.evtavio.bbs.core.models.BBSThread;
import cn.evtavio.bbs.core.models.ClientVersion;
import cn.evtavio.bbs.core.models.FocusItem;
import cn.evtavio.bbs.core.models.FollowUser;
import cn.evtavio.bbs.core.models.Forum;
import cn.evtavio.bbs.core.models.Friend;
import cn.evtavio.bbs.core.models.GuidePageInfo;
import cn.evtavio.bbs.core.models.HomePageThreadPageInfo;
import cn.evtavio.bbs.core.models.PrivateMessage;
import cn.evtavio.bbs.core.models.PublicMessage;
import cn.evtavio.bbs.core.models.Token;
import cn.evtavio.bbs.core.models.UserAgent;
import cn.evtavio.bbs.core.models.UserProfile;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.mob.MobSDK;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;


/**
 * 主页,用来处理路由
 */
public class MainActivity extends BbsBaseActivity {

    /**
     * Message codes posted by send_msg and dispatched in init_handler. The 10–17 codes belong to
     * the app-level steps (version, config, forums) and the 100–107 codes to the user-data steps
     * (token, profile, follow lists).
     */
    public static final int INFO_GET_CONFIG_SUCESSED = 10;
    public static final int INFO_GET_CONFIG_FAILED = 11;
    public static final int INFO_GET_FORUM_SUCESSED = 12;
    public static final int INFO_GET_FORUM_FAILED = 13;
    public static final int INFO_HAS_NEWVERSION = 14;
    public static final int INFO_HAS_NO_NEWVERSION = 15;
    public static final int INFO_UPDATE_VERSION_SUCESSED = 16;
    public static final int INFO_UPDATE_VERSION_FAILED = 17;
    public static final int INFO_CHECK_TOKEN_SUCESSED = 100;
    public static final int INFO_CHECK_TOKEN_FAILED = 101;
    public static final int INFO_GET_PROFILE_SUCESSED = 102;
    public static final int INFO_GET_PROFILE_FAILED = 103;
    public static final int INFO_GET_MYFOLLOW_SUCESSED = 104;
    public static final int INFO_GET_MYFOLLOW_FAILED = 105;
    public static final int INFO_GET_FOLLOWME_SUCESSED = 106;
    public static final int INFO_GET_FOLLOWME_FAILED = 107;



    /**
     * One-shot timer made in init_timer and cancelled by its own task after it routes away.
     */
    private Timer timer;
    private TimerTask timerTask;
    private Handler handler;
    private ImageView splashImage;
    /**
     * Directory and file name of the downloaded APK. Both are filled when the update button is
     * clicked and passed to Util.installApk after the download ends.
     */
    private String apk_saveDirName = "";
    private String apk_filename = "";
    /**
     * Set by check_lastversion and read later by downloadApk for the description and the APK URL,
     * so the dialog must only open after a successful version check.
     */
    private ClientVersion newVersion;
    /**
     * Stays null until init_token's success callback calls setToken. getMyFollow and getFollowMe
     * read it directly.
     */
    private Token token;
    private UserProfile profile;
    /**
     * Milliseconds the timer waits before leaving this screen. The wait counts from the end of the
     * startup chain, not from app launch.
     */
    private int delay = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init_view looks up the splash ImageView.
        setContentView(R.layout.activity_main);

        Util.debug("进入舟山论坛app");

        Util.debug("初始化mob分享");
        init_mob_share();

        ini_permission();

        ini_userAgent();

        init_view();

        // The handler is created before check_lastversion because every request callback posts
        // through it, and a callback running first would find handler null.
        init_handler();

        // Starts the message chain. Every later step is triggered from the handler, never called
        // directly from here.
        check_lastversion();

    }


    public void init_mob_share() {
        MobSDK.init(this, "YOUR_MOB_APP_KEY", "YOUR_MOB_APP_SECRET");
    }

    public void ini_permission(){
        // Request code 1 is the value onRequestPermissionsResult checks. Startup does not wait for
        // the answer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            //权限还没有授予，需要在这里写申请权限的代码
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        if(requestCode == 1){
            // grantResults can be empty when the request is interrupted, so the length is checked
            // before reading the first entry.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                //用户同意使用
                Util.debug("权限获取成功");
            }else{
                Util.debug("权限被拒绝");
            }

        }
    }



    public void init_view() {
        splashImage = (ImageView) findViewById(R.id.splashImage);
        // init_config runs later in the startup chain, so this lookup cannot see config saved
        // during this launch. A changed splash URL only shows on a later start.
        String splashImageUrl = BBSConfig.getConfig(this, "splash");
            // For a null or empty URL the layout's own image is simply made visible.
            if (TextUtils.isEmpty(splashImageUrl)) {
                Util.debug("启动图为空,显示默认启动图");
                this.splashImage.setVisibility(View.VISIBLE);
            } else {
                Glide
                    .with(this)//传入Activity
                    .load(splashImageUrl)//传入图片链接
                    .diskCacheStrategy(DiskCacheStrategy.ALL)//设置缓存方式
                    .into(splashImage);//显示图片的ImageView
                splashImage.setVisibility(View.VISIBLE);
            }
    }


    public void init_handler() {
        // Created on the main thread without an explicit Looper, so it binds to the main looper.
        // Every step below then starts on the UI thread, whatever thread posted the message.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Normal order: HAS_NO_NEWVERSION → init_config → CONFIG_* → init_forum → FORUM_*
                // → init_token → CHECK_TOKEN_SUCESSED → getProfile → PROFILE_* → getMyFollow →
                // MYFOLLOW_* → getFollowMe → FOLLOWME_* → init_timer.
                switch (msg.what) {
                    case INFO_GET_CONFIG_SUCESSED:
                        // 初始化板块数据
                        init_forum();
                        break;
                    case INFO_GET_CONFIG_FAILED:
                        init_forum();
                        break;
                    case INFO_GET_FORUM_SUCESSED:
                        init_token();
                        break;
                    case INFO_GET_FORUM_FAILED:
                        init_token();
                        break;
                    // The chain pauses while the update dialog is open. It only resumes through
                    // INFO_UPDATE_VERSION_FAILED, sent on cancel or on a failed download.
                    case INFO_HAS_NEWVERSION:
                        downloadApk();
                        break;
                    case INFO_HAS_NO_NEWVERSION:
                        init_config();
                        break;
                    case INFO_UPDATE_VERSION_FAILED:
                        init_config();
                        break;
                    case INFO_CHECK_TOKEN_SUCESSED:
                        getProfile(token);
                        break;
                    // Without a valid token the profile and follow-list steps are skipped and the
                    // app goes straight to the routing timer.
                    case INFO_CHECK_TOKEN_FAILED:
                        init_timer();
                        break;
                    case INFO_GET_PROFILE_SUCESSED:
                        // The follow table is cleared here, before getMyFollow, because both
                        // follow-list steps append into it. Clearing between them would lose the
                        // first list.
                        DB.cleanFollowUsers(MainActivity.this);
                        getMyFollow();
                        break;
                    case INFO_GET_PROFILE_FAILED:
                        DB.cleanFollowUsers(MainActivity.this);
                        getMyFollow();
                        break;
                    case INFO_GET_MYFOLLOW_SUCESSED:
                        getFollowMe();
                        break;
                    case INFO_GET_MYFOLLOW_FAILED:
                        getFollowMe();
                        break;
                    case INFO_GET_FOLLOWME_SUCESSED:
                        init_timer();
                        break;
                    case INFO_GET_FOLLOWME_FAILED:
                        init_timer();
                        break;
                }
            }
        };
    }


    /**
     * The task routes by first-launch state. It sets the flag before leaving so the next launch
     * goes to MainTabActivity, then cancels the timer so its thread ends, and finishes this
     * activity.
     */
    public void init_timer() {
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (Util.isFirstAccessApp(MainActivity.this)) {
                    Util.debug("第一次访问app");
                    Util.setFirstAccessFlag(MainActivity.this);
                    Util.debug("first:goto-splash");
                    Intent intent = new Intent(MainActivity.this, SplashActivity.class);
                    startActivity(intent);
                } else {
                    Util.debug("非第一次访问app");
                    Util.debug("notfirst:goto-maintab");
                    Intent intent = new Intent(MainActivity.this, MainTabActivity.class);
                    startActivity(intent);
                }
                timer.cancel();
                // 启动页不再留在返回栈里
                finish();
            }
        };
        // Single run after delay ms. For example, with 3000 the route happens three seconds after
        // the last chain step posts its message.
        timer.schedule(timerTask, delay);
    }


    /**
     * The default WebView user-agent string is read once and stored under "userAgentStr" in
     * settings. Later launches reuse the stored value, and ApiHttp gets it through a UserAgent
     * object with a fixed id of 1.
     */
    public void ini_userAgent(){
        Util.debug("初始化useragent");
        WebView myWebView = new WebView(this);
        UserAgent userAgent = new UserAgent();
        String userAgentStr;
        // An empty stored value counts as not yet stored, so the string is read from the WebView
        // and saved with commit, which writes synchronously before the first request.
        if(TextUtils.isEmpty(Util.getSetting(this).getString("userAgentStr",""))){
            userAgentStr = myWebView.getSettings().getUserAgentString();
            SharedPreferences.Editor editor = Util.getSettingEditor(this);
            editor.putString("userAgentStr",userAgentStr);
            editor.commit();
        }else{
            userAgentStr = Util.getSetting(this).getString("userAgentStr","");
        }
        userAgent.setUserAgentStr(userAgentStr);
        userAgent.setId(1);
        // 设置用户代理
        ApiHttp.setUserAgent(userAgent);
    }

    /**
     * Downloads the config list and saves each entry through its own saveToCache. Success and
     * failure both lead to init_forum through the handler.
     */
    public void init_config() {
        Util.debug("下载最新配置文件");
        Api.getConfig(new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                // The reply body is expected to be a JSON array of config objects.
                List<BBSConfig> configs = JSON.parseArray(o.toString(), BBSConfig.class);
                for (int i = 0; i < configs.size(); i++) {
                    BBSConfig c = configs.get(i);
                    c.saveToCache(MainActivity.this);
                }
                send_msg(MainActivity.INFO_GET_CONFIG_SUCESSED);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                send_msg(MainActivity.INFO_GET_CONFIG_FAILED);
            }
        });
    }

    /**
     * Fetches the forum list and replaces the local forum table. Success and failure both lead to
     * init_token.
     */
    public void init_forum() {
        Api.getBanKuai(new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                List<Forum> forumList = JSON.parseArray(o.toString(), Forum.class);
                // The old data is cleared only when the reply holds at least one forum, so an
                // empty or null list keeps the forums cached on an earlier start.
                if (forumList != null && forumList.size() > 0) {
                    // 清空原有数据,重新写入缓存
                    DB.clearForum(MainActivity.this);
                    DB.saveForumList(MainActivity.this, forumList);
                }
                send_msg(MainActivity.INFO_GET_FORUM_SUCESSED);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                send_msg(MainActivity.INFO_GET_FORUM_FAILED);
            }
        });
    }

    /**
     * CheckRefreshToken comes from BbsBaseActivity and reports through the listener. On success
     * the new token replaces the stored one and is kept in the field for the later steps.
     */
    public void init_token() {
        CheckRefreshToken(new IOnCheckRefreshTokenListener() {
            @Override
            public void onCheckTokenSucess(Token new_token) {
                Util.debug("更新token缓存");
                // 清空原有缓存,重新写入
                DB.clearToken(MainActivity.this);
                DB.saveToken(MainActivity.this, new_token);
                // Setting the field here is what lets getMyFollow and getFollowMe run without
                // reading the database again.
                setToken(new_token);
                Util.debug(JSON.toJSONString(getToken()));
                send_msg(MainActivity.INFO_CHECK_TOKEN_SUCESSED);
            }

            @Override
            public void onCheckTokenFailed() {
                // 判断一次时间跳转
                send_msg(MainActivity.INFO_CHECK_TOKEN_FAILED);
            }
        });
    }

    // 更新我的信息
    public void getProfile(Token tk) {
        // A null token posts the failure code, and the handler still goes on to getMyFollow.
        if (tk == null) {
            send_msg(INFO_GET_PROFILE_FAILED);
        } else {
            Api.getUserProfile(tk.getAccess_token(), tk.getUid(), new AjaxCallBack() {
                @Override
                public void onSuccess(Object o) {
                    super.onSuccess(o);
                    Util.debug(o.toString());
                    // The parsed profile replaces the stored one: it is cleared first, then saved.
                    profile = JSON.parseObject(o.toString(), UserProfile.class);
                    DB.clearProfile(MainActivity.this);
                    DB.saveProfile(MainActivity.this, profile);
                    send_msg(INFO_GET_PROFILE_SUCESSED);
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);
                    send_msg(INFO_GET_PROFILE_FAILED);
                }
            });
        }
    }

    // 更新我的关注
    public void getMyFollow() {
        // Loads the users this account follows and appends them to the follow table that the
        // handler cleared just before.
        Api.getMyFollow(token.getAccess_token(), Integer.valueOf(token.getUid()), new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                List<FollowUser> res = JSON.parseArray(o.toString(), FollowUser.class);
                // No clear here, because getFollowMe appends to the same table next.
                DB.saveFollowUsers(MainActivity.this, res);
                send_msg(INFO_GET_MYFOLLOW_SUCESSED);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Util.debug(errorNo + " -> " + strMsg);
                send_msg(INFO_GET_MYFOLLOW_FAILED);
            }
        });
    }

    // 更新关注我的粉丝信息
    public void getFollowMe() {
        // Loads the users following this account. Success and failure both end in init_timer.
        Api.getFollowMe(token.getAccess_token(), Integer.valueOf(token.getUid()), new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                List<FollowUser> res = JSON.parseArray(o.toString(), FollowUser.class);
                DB.saveFollowUsers(MainActivity.this, res);
                send_msg(INFO_GET_FOLLOWME_SUCESSED);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Util.debug(errorNo + " -> " + strMsg);
                send_msg(INFO_GET_FOLLOWME_FAILED);
            }
        });
    }


    // 检查最新版本
    public void check_lastversion(){
        // Compares the server's version code with the installed one. A null parse result and a
        // network failure both count as "no new version", so startup always continues.
        Api.checkLastVersion(new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                newVersion = JSON.parseObject(o.toString(),ClientVersion.class);
                // parseObject yields null for a body with no object, which means there is nothing
                // to compare.
                if(newVersion == null){
                    // 无需更新
                    send_msg(INFO_HAS_NO_NEWVERSION);
                    return;
                }
                PackageInfo info = Util.getVersionInfo(getApplicationContext());
                // Only a strictly larger code triggers the update. For example, server 12 against
                // installed 11 opens the dialog, while 11 against 11 continues startup.
                if(newVersion.getVersionCode() > info.versionCode){
                    // 有新版本,提示更新
                    send_msg(INFO_HAS_NEWVERSION);
                }else{
                    send_msg(INFO_HAS_NO_NEWVERSION);
                }

            }
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                send_msg(INFO_HAS_NO_NEWVERSION);
            }
        });
    }

    // 下载最新版本
    public void downloadApk(){
        // 弹出对话框窗口，设置页面
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is shown before its window content is replaced, because AlertDialog builds
        // its own content view on show. Setting the custom layout afterwards keeps the custom one.
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.dialog_main_info);
        // 设置标题
        TextView tv_title = (TextView) window.findViewById(R.id.tv_dialog_title);
        tv_title.setText("发现一个新版本");
        TextView tv_message = (TextView) window.findViewById(R.id.tv_dialog_message);
        tv_message.setText(newVersion.getDescription());
        final LinearLayout downloadbox = (LinearLayout) window.findViewById(R.id.download_box);

        final TextView download_tip = (TextView) window.findViewById(R.id.new_version_download_tip);
        final ProgressBar download_progressBar = (ProgressBar) window.findViewById(R.id.new_version_download_apk_process);
        Button btn_ok = (Button) window.findViewById(R.id.btn_newversion_go);
        Button btn_cancel = (Button) window.findViewById(R.id.btn_newversion_cancle);


        // 返回键或点窗口外关闭对话框，和取消一样继续进入app
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                send_msg(INFO_UPDATE_VERSION_FAILED);
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // hide only makes the dialog invisible without cancelling it, so the cancel
                // listener does not fire and the continue message is sent just once.
                alertDialog.hide();
                // 不更新版本,继续进入app
                send_msg(INFO_UPDATE_VERSION_FAILED);
            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The file name is the last "/" segment of the APK URL. For example, a/b/bbs.apk
                // becomes bbs.apk, saved under the app's internal files directory.
                apk_saveDirName = getFilesDir().getAbsolutePath();//获取本app内部存储路径
                String[] fileinfo = newVersion.getApk().split("/");
                apk_filename = fileinfo[fileinfo.length - 1];
                final String savePath = apk_saveDirName + "/" + apk_filename;


                // The hidden progress area is revealed only once the user accepts the update.
                downloadbox.setVisibility(View.VISIBLE);

                FinalHttp fh=new FinalHttp();
                fh.download(newVersion.getApk(), savePath, false, new AjaxCallBack<File>() {
                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        super.onFailure(t, errorNo, strMsg);
                        // A failed download continues startup the same way as declining the
                        // update.
                        send_msg(INFO_UPDATE_VERSION_FAILED);
                    }

                    @Override
                    public boolean isProgress() {
                        return super.isProgress();
                    }

                    @Override
                    public int getRate() {
                        return super.getRate();
                    }

                    @Override
                    public AjaxCallBack<File> progress(boolean progress, int rate) {
                        return super.progress(progress, rate);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        // The maximum of 100 matches the percentage worked out in onLoading.
                        download_progressBar.setMax(100);
                    }

                    @Override
                    public void onLoading(long count, long current) {
                        super.onLoading(count, current);
                        // The product is formed in long before the int cast. For example,
                        // 5,000,000 bytes of 20,000,000 gives 500,000,000 / 20,000,000 = 25, shown
                        // as 25%.
                        int jindu = (int) ((current * 100) / count);
                        download_tip.setText("下载进度：" + jindu + "%");
                        download_progressBar.setProgress(jindu);
                    }

                    @Override
                    public void onSuccess(File file) {
                        super.onSuccess(file);
                        // No message is posted after a successful download, so the startup chain
                        // stops here and the APK install takes over.
                        Util.installApk(MainActivity.this, apk_saveDirName, apk_filename);
                    }
                });

            }
        });



    }
    

    /**
     * Read by init_token's success callback for logging. The field itself is used by the later
     * request steps.
     */
    public Token getToken() {
        return token;
    }

    /**
     * Called by init_token so the follow-list steps can use the refreshed token.
     */
    public void setToken(Token tk) {
        this.token = tk;
    }



    //***************************************************************************************************
    //*** 发送消息
    //***************************************************************************************************

    private void send_msg(int msgWhat) {
        // Each call posts a new Message to the main-looper handler, so the next step is handled on
        // the UI thread after the current callback returns.
        Message message = new Message();
        message.what = msgWhat;
        handler.sendMessage(message);
    }






    //***************************************************************************************************
    //*** APi测试
    //***************************************************************************************************
    public void testApi() {
    }

    private void test_api_follow(){
        // Reads the cached token and discards the result.
        DB.getTokenFromCache(this);
    }

    private void test_api_bankuai(){
        // Logs each forum returned. A null or empty list returns without logging.
        Api.getBanKuai(new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                List<Forum> forumList = JSON.parseArray(o.toString(),Forum.class);
                if(forumList == null || forumList.size() == 0){
                    return;
                }else{
                    for(int i = 0 ; i < forumList.size();i++){
                        Util.debug("\t"+forumList.get(i).toString());
                    }
                }

            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Util.debug("\terror:"+strMsg);
            }
        });
    }

    private void test_api_homepage(){
        // Loads page 1 of the home thread list and logs each subject, then each attachment path
        // when a thread has any attachments.
        Api.getHomePageThreadList(1, new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                HomePageThreadPageInfo hpt = JSON.parseObject(o.toString(),HomePageThreadPageInfo.class);
                List<BBSThread> bbsThreads = hpt.getData();
                for(int i = 0 ; i < bbsThreads.size(); i++){
                    BBSThread bs = bbsThreads.get(i);
                    Util.debug(bs.getSubject());
                    if(bs.getAtta() != null && bs.getAtta().size() > 0){
                        //说明有图片
                        Util.debug("\thas atta");
                        for(int j = 0; j < bs.getAtta().size(); j++){
                            Util.debug("\t\t"+bs.getAtta().get(j).getAttachment());
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
            }
        });
    }

    private void test_api_guide(){
        // Asks for the "newthread" guide on page 1, then logs the page size, the page index and
        // each thread as [tid]:subject.
        Api.getGuide("newthread", 1, new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                GuidePageInfo guidePageInfo = JSON.parseObject(o.toString(), GuidePageInfo.class);
                Util.debug("psize:"+String.valueOf(guidePageInfo.getPageSize()));
                Util.debug("pindex:"+String.valueOf(guidePageInfo.getPageIndex()));
                for(int i = 0 ; i < guidePageInfo.getData().size();i++){
                    BBSThread t = guidePageInfo.getData().get(i);
                    Util.debug("\t["+t.getTid()+"]:"+t.getSubject());
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Util.debug(errorNo+":"+strMsg);

            }
        });
    }

    private void test_api_friend(){
        // Uses the token cached in the database, not the field, so it does not depend on the
        // startup chain having run.
        Token token = DB.getTokenFromCache(this);
        Api.getMyfriend(token.getAccess_token(), 286237, 1, new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                Util.debug(o.toString());
                List<Friend> myFriends = JSON.parseArray(o.toString(),Friend.class);
                for(int i = 0 ; i < myFriends.size();i++){
                    Friend f = myFriends.get(i);
                    Util.debug("\t"+f.getUsername());
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Util.debug(strMsg);
            }
        });
    }

    private void test_api_focus(){

        // Logs the raw reply, then the title of each parsed focus item.
        Api.getFocusItems(new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                Util.debug(o.toString());
                List<FocusItem> focusItems = JSON.parseArray(o.toString(),FocusItem.class);
                for(int i = 0 ; i < focusItems.size();i++){
                    FocusItem f = focusItems.get(i);
                    Util.debug("\t"+f.getTitle());
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);

            }
        });


    }

    private void test_api_publicmsg(){
        Token token = DB.getTokenFromCache(this);
        // Same cached-token pattern as test_api_friend, logging each public message text.
        Api.getPublicMessage(token.getAccess_token(), 286237, 1, new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                List<PublicMessage> publicMessages = JSON.parseArray(o.toString(),PublicMessage.class);
                for(int i = 0 ; i < publicMessages.size();i++){
                    PublicMessage msg = publicMessages.get(i);
                    Util.debug("\t"+msg.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Util.debug(strMsg);
            }
        });
    }


    private void test_api_privatemsg(){

        Token token = DB.getTokenFromCache(this);
        // Passes the numeric argument as a string here, unlike the friend and public-message
        // calls, then logs each parsed private message.
        Api.getPrivateMessage(token.getAccess_token(), "286237", 1, new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                Util.debug(o.toString());
                List<PrivateMessage> privateMessages = JSON.parseArray(o.toString(),PrivateMessage.class);
                for(int i = 0 ; i < privateMessages.size();i++){
                    PrivateMessage privateMessage = privateMessages.get(i);
                    Util.debug(privateMessage.toString());
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Util.debug(strMsg);
            }
        });
    }


}
