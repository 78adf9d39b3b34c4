/*
 * Wraps each forum server endpoint in a static method that turns typed arguments into a request
 * and hands the reply to the caller's AjaxCallBack, so every method returns at once and results
 * arrive only through the callback. Most methods resolve their path with getUrl, build an
 * AjaxParams form whose values are all strings, and send it with post; the focus pictures, forum
 * list and config calls use a plain get, and the version check uses its own absolute address. Each
 * call creates a new ApiHttp, which reads the user agent stored through ApiHttp.setUserAgent at
 * that moment, so the setter must run before a request for the agent to be sent. No state is kept
 * beyond the static address strings.
 */
package cn.evtavio.bbs.core.lib;

import android.content.Context;
import android.net.Uri;

import cn.evtavio.bbs.core.models.ForumPost;
import cn.evtavio.bbs.core.models.NewThread;

import java.io.File;
import java.util.HashMap;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class Api {

    // base host for web views
    public static String WebViewBaseUrl = "http://bbs.forum.example";
    
    // static image host
    public  static String staticHost = "http://bbs.forum.example";
    
    // api detail host address
    private static String apiHost = "https://bbs.forum.example/zsbbsapi/";
    
    // api host version
    private static String version = "v2";
    
    // auth api url
    private static String authUrl = "/auth/index.php";
    
    // remote config url
    private static String configUrl = "/config.json";
    
    // guide api url
    private static String guideUrl = "/guide/index.php";
    
    // homepage thread list
    private static String homePageThreadUrl = "/homepagethread/index.php";
    
    // forum list
    private static String forumUrl = "/forum/index.php";
    
    // myfriend api url
    private static String myFriendUrl = "/myfriend/index.php";
    
    // listen friend api
    private static String friendListenUrl = "/listenfriend/index.php";
    
    // focus pictures
    private static String focusUrl = "/focuspics/index.php";
    
    // private message
    private static String privateMsgUrl = "/myprivatemsg/index.php";
    
    // public message
    private static String publicMsgUrl = "/mypublicmsg/index.php";
    
    // forum threads
    private static String forumThreadsUrl = "/forumthreads/index.php";
    
    // thread detail
    private static String threadDetailUrl = "/threaddetail/index.php";
    
    // user profile
    private static String profileUrl = "/userprofile/index.php";
    
    // forum type api
    private static String forumtypeUrl = "/forumtypes/index.php";
    
    // create new thread
    private static String createThreadUrl = "/createthread/index.php";
    
    // create thread attachment image
    private static String createThreadAttaUrl = "/createthreadatta/index.php";
    
    // replay thread
    private static String replayThreadUrl = "/replaythread/index.php";
    
    // follow user api url
    private static String followUserUrl = "/followuser/index.php";
    
    // my thread api url
    private static String mythreadUrl = "/mythread/index.php";
    
    //  my favorite api url
    private static String myfavoriteUrl = "/myfavorite/index.php";
    
    // my message.
    private static String mypmlistUrl = "/pmlist/index.php";
    
    // last version url
    private static String lastVersionUrl = "http://www.site.example/ad/appbbs/version.json";

    // 检查android app最新版本
    public static void checkLastVersion(AjaxCallBack cb) {
        // The version file is outside the API host, so its full address is used as is rather than
        // going through getUrl.
        ApiHttp http = new ApiHttp();
        http.get(lastVersionUrl, cb);
    }
    
    // get my private message list
    public static void getPmList(String token, int userid, int plid, int pindex, AjaxCallBack cb) {
        // Every int argument is sent as its decimal string through String.valueOf, e.g. page 2
        // goes as "2" and plid 15 as "15".
        String url = getUrl(mypmlistUrl);
        ApiHttp http = new ApiHttp();
        AjaxParams params = new AjaxParams();
        params.put("token", token);
        params.put("userid", String.valueOf(userid));
        params.put("plid", String.valueOf(plid));
        params.put("pindex", String.valueOf(pindex));
        http.post(url, params, cb);
    }

    
    // get a current user's favorite
    public static void getMyFavorite(String token, int userid, int pindex, AjaxCallBack cb) {
        // Takes the same token, user and page triple as getMyThread; only the endpoint differs.
        String url = getUrl(myfavoriteUrl);
        ApiHttp http = new ApiHttp();
        AjaxParams params = new AjaxParams();
        params.put("token", token);
        params.put("userid", String.valueOf(userid));
        params.put("pindex", String.valueOf(pindex));
        http.post(url, params, cb);
    }

    
    // get my thread
    public static void getMyThread(String token, int userid, int pindex, AjaxCallBack cb) {
        String url = getUrl(mythreadUrl);
        ApiHttp http = new ApiHttp();
        AjaxParams params = new AjaxParams();
        params.put("token", token);
        params.put("userid", String.valueOf(userid));
        params.put("pindex", String.valueOf(pindex));
        http.post(url, params, cb);
    }
    
    // get my follow list, myname is me, followuid 是我的朋友
    public static void getMyFollow(String token, int myid, AjaxCallBack cb) {
        // All four follow calls share one endpoint and are told apart only by the action field.
        String url = getUrl(followUserUrl);
        ApiHttp http = new ApiHttp();
        AjaxParams params = new AjaxParams();
        params.put("token", token);
        params.put("uid", String.valueOf(myid));
        params.put("action", "get_my_follow");
        http.post(url, params, cb);
    }
    
    // 谁关注了我, myname is followme
    public static void getFollowMe(String token, int myid, AjaxCallBack cb) {
        String url = getUrl(followUserUrl);
        ApiHttp http = new ApiHttp();
        AjaxParams params = new AjaxParams();
        params.put("token", token);
        params.put("uid", String.valueOf(myid));
        params.put("followuid", String.valueOf(myid));
        params.put("action", "get_follow_me");
        http.post(url, params, cb);
    }
    
    // follow some guy
    public static void followUser(String token, int myid, String myName, int followId, String followUserName, AjaxCallBack cb) {
        // Sends both ids and both names; DB.follow takes the same four values to store a local
        // row.
        String url = getUrl(followUserUrl);
        ApiHttp http = new ApiHttp();
        AjaxParams params = new AjaxParams();
        params.put("token", token);
        params.put("uid", String.valueOf(myid));
        params.put("myname", myName);
        params.put("fuid", String.valueOf(followId));
        params.put("fusername", followUserName);
        params.put("action", "follow");
        http.post(url, params, cb);
    }
    
    // unfollow some guy
    public static void unFollowUser(String token, int uid, int fuid, AjaxCallBack cb) {
        // Only the two ids are sent to undo a follow, matching DB.unfollow, which deletes by uid
        // and followuid.
        String url = getUrl(followUserUrl);
        ApiHttp http = new ApiHttp();
        AjaxParams params = new AjaxParams();
        params.put("token", token);
        params.put("uid", String.valueOf(uid));
        params.put("fuid", String.valueOf(fuid));
        params.put("action", "unfollow");
        http.post(url, params, cb);
    }
    
    // upload thread attachment
    public static void UploadThreadAttachment(Context context, String token, String userid, int fid, int tid, int pid, Uri image, AjaxCallBack cb) {
        String url = getUrl(createThreadAttaUrl);
        ApiHttp http = new ApiHttp();
        AjaxParams params = new AjaxParams();
        params.put("token", String.valueOf(token));
        params.put("uid", userid);
        params.put("fid", String.valueOf(fid));
        params.put("tid", String.valueOf(tid));
        params.put("pid", String.valueOf(pid));
        
        // The form's file part is built from a File, so the content Uri is first resolved to a
        // filesystem path.
        String realFilePath = Util.getRealFilePath(context, image);
        
        // If building the file part throws, the failure goes to cb.onFailure with status code 0
        // and nothing is sent, so callers get the failure through the same callback as a failed
        // request.
        try {
            File f = new File(realFilePath);
            params.put("file", f);
        } catch (Exception ex) {
            ex.printStackTrace();
            // 没有可上传的文件，告诉调用者上传失败
            cb.onFailure(ex, 0, ex.getMessage());
            // Returning here keeps the request from being posted after the callback has already
            // been told of the failure.
            return;
        }
        // The form now holds the five ids and the image file, all sent in one post.
        http.post(url, params, cb);
    }
    
    // replay thread
    public static void replayThread(String token, ForumPost post, HashMap<String, String> quoteInfo, AjaxCallBack cb) {
        String url = getUrl(replayThreadUrl);
        ApiHttp http = new ApiHttp();
        AjaxParams params = new AjaxParams();
        params.put("remote", "a");
        params.put("token", token);
        params.put("fid", String.valueOf(post.getFid()));
        params.put("tid", String.valueOf(post.getTid()));
        params.put("authorid", String.valueOf(post.getAuthorid()));
        params.put("author", post.getAuthor());
        params.put("subject", post.getSubject());
        params.put("message", post.getMessage());
        // quote starts as "0"; the block below puts "1" under the same key when quoteInfo is
        // supplied.
        params.put("quote", "0");
        
        // img is "1" only for a non-empty attachment list and "0" for an empty or null one, e.g.
        // two attachments give "1" and none give "0".
        if (post.getAttachments() != null) {
            params.put("img", post.getAttachments().size() > 0 ? "1" : "0");
        } else {
            params.put("img", "0");
        }
        
        // quoteInfo is read by the keys author, message and postid; a missing key makes
        // HashMap.get return null, and that null is what gets put.
        if (quoteInfo != null) {
            params.put("quote", "1");
            params.put("qauthor", quoteInfo.get("author"));
            params.put("qmessage", quoteInfo.get("message"));
            params.put("qpostid", quoteInfo.get("postid"));
        }
        
        http.post(url, params, cb);
    }
    
    // create new thread
    public static void CreateThread(String token, NewThread newThread, AjaxCallBack cb) {
        String url = getUrl(createThreadUrl);
        ApiHttp http = new ApiHttp();
        AjaxParams params = new AjaxParams();
        
        params.put("token", token);
        params.put("fid", String.valueOf(newThread.getFid()));
        params.put("authorid", String.valueOf(newThread.getAuthorid()));
        params.put("author", newThread.getAuthor());
        params.put("subject", newThread.getSubject());
        params.put("message", newThread.getMessage());
        // String.valueOf turns date and both type ids into text whatever their declared types.
        params.put("date", String.valueOf(newThread.getDate()));
        params.put("typeid", String.valueOf(newThread.getTypeid()));
        params.put("typeid2", String.valueOf(newThread.getTypeid2()));
        // Unlike replayThread, img is always "1" here and status is fixed to "a", whatever the
        // NewThread holds.
        params.put("img", "1");
        params.put("status", "a");
        http.post(url, params, cb);
    }
    
    // 获取版块分类
    public static void getForumType(int fid, int type, AjaxCallBack cb) {
        // The server names differ from the Java ones: fid is sent as forumid and type as types.
        String url = getUrl(forumtypeUrl);
        ApiHttp http = new ApiHttp();
        AjaxParams params = new AjaxParams();
        params.put("forumid", String.valueOf(fid));
        params.put("types", String.valueOf(type));
        http.post(url, params, cb);
    }
    
    
    // 获取用户详情
    public static void getUserProfile(String token, String userid, AjaxCallBack cb) {
        String url = getUrl(profileUrl);
        ApiHttp http = new ApiHttp();
        AjaxParams params = new AjaxParams();
        params.put("token", token);
        // String.valueOf on a String returns it unchanged, and a null userid is sent as the text
        // "null".
        params.put("userid", String.valueOf(userid));
        http.post(url, params, cb);
    }
    
    // 获取帖子内容
    public static void getThreadDetail(int tid, String dataType, int pindex, AjaxCallBack cb) {
        // dataType is passed through unchanged and pindex selects the page of the thread.
        String url = getUrl(threadDetailUrl);
        ApiHttp http = new ApiHttp();
        AjaxParams params = new AjaxParams();
        params.put("datatype", dataType);
        params.put("pindex", String.valueOf(pindex));
        params.put("tid", String.valueOf(tid));
        http.post(url, params, cb);
    }
    
    // 构造forum thread 列表页面
    public static void getForumThreads(String dataType, int forumid, int pindex, AjaxCallBack cb) {
        // Same paging form as getThreadDetail, keyed by forumid instead of tid.
        String url = getUrl(forumThreadsUrl);
        ApiHttp http = new ApiHttp();
        AjaxParams params = new AjaxParams();
        params.put("datatype", dataType);
        params.put("pindex", String.valueOf(pindex));
        params.put("forumid", String.valueOf(forumid));
        http.post(url, params, cb);
    }
    
    // 获取privatemessage
    public static void getPrivateMessage(String token, String userid, int pindex, AjaxCallBack cb) {
        // userid arrives as a String here but as an int in getPublicMessage; both reach the server
        // as text.
        String url = getUrl(privateMsgUrl);
        ApiHttp http = new ApiHttp();
        AjaxParams params = new AjaxParams();
        params.put("token", token);
        params.put("pindex", String.valueOf(pindex));
        params.put("userid", String.valueOf(userid));
        http.post(url, params, cb);
    }
    
    // 获取公共消息
    public static void getPublicMessage(String token, int userid, int pindex, AjaxCallBack cb) {
        String url = getUrl(publicMsgUrl);
        ApiHttp http = new ApiHttp();
        AjaxParams params = new AjaxParams();
        params.put("token", token);
        params.put("pindex", String.valueOf(pindex));
        params.put("userid", String.valueOf(userid));
        http.post(url, params, cb);
    }

    // 获取聚焦图片
    public static void getFocusItems(AjaxCallBack cb) {
        // No parameters are needed, so a plain get is sent and the reply goes straight to cb.
        String url = getUrl(focusUrl);
        ApiHttp http = new ApiHttp();
        http.get(url, cb);
    }
    
    // 关注动作
    public static void listenFriend(String token, int userid, int fuid, AjaxCallBack cb) {
        // listen and unlisten use the same endpoint and differ only in the action value.
        String url = getUrl(friendListenUrl);
        ApiHttp http = new ApiHttp();
        AjaxParams params = new AjaxParams();
        params.put("token", token);
        params.put("action", "listen");
        params.put("userid", String.valueOf(userid));
        params.put("fuid", String.valueOf(fuid));
        http.post(url, params, cb);
    }
    
    // 取消关注
    public static void unlistenFriend(String token, int userid, int fuid, AjaxCallBack cb) {
        String url = getUrl(friendListenUrl);
        ApiHttp http = new ApiHttp();
        AjaxParams params = new AjaxParams();
        params.put("token", token);
        params.put("action", "unlisten");
        params.put("userid", String.valueOf(userid));
        params.put("fuid", String.valueOf(fuid));
        http.post(url, params, cb);
    }
    
    // 获取我的朋友列表
    public static void getMyfriend(String token, int userid, int pindex, AjaxCallBack cb) {
        // Paged like the other list calls, with token and userid sent on every page.
        String url = getUrl(myFriendUrl);
        ApiHttp http = new ApiHttp();
        AjaxParams params = new AjaxParams();
        params.put("token", token);
        params.put("userid", String.valueOf(userid));
        params.put("pindex", String.valueOf(pindex));
        http.post(url, params, cb);
    }
    
    // 获取homepage的threadlist
    public static void getHomePageThreadList(int pindex, AjaxCallBack cb) {
        // Only the page number is sent; no token goes with this request.
        String url = getUrl(homePageThreadUrl);
        ApiHttp http = new ApiHttp();
        
        AjaxParams params = new AjaxParams();
        params.put("pindex", String.valueOf(pindex));
        http.post(url, params, cb);
    }
    
    // 获取版块列表
    public static void getBanKuai(AjaxCallBack cb) {
        // A plain get with no form, like getFocusItems and getConfig.
        String url = getUrl(forumUrl);
        ApiHttp http = new ApiHttp();
        http.get(url, cb);
    }
    
    // 获取用户密码的token
    public static void getToken(String user, String userpwd32, int seqIndex, String seqString, AjaxCallBack cb){
        // Shares the auth endpoint with the refresh overload; grant_type userpwd selects password
        // mode.
        String url = getUrl(authUrl);
        ApiHttp http = new ApiHttp();
        AjaxParams params = new AjaxParams();
        params.put("user", user);
        params.put("pwd", userpwd32);
        params.put("grant_type", "userpwd");
        // sequest joins seqIndex and seqString with '#', e.g. 3 and "abc" give "3#abc".
        params.put("sequest", seqIndex+"#"+seqString);
        http.post(url,params, cb);
    }
    
    // 获取用户的token，用老的token
    public static void getToken(String token, AjaxCallBack cb) {
        // grant_type refresh_token selects this mode, and only the old token is sent.
        String url = getUrl(authUrl);
        ApiHttp http = new ApiHttp();
        AjaxParams params = new AjaxParams();
        params.put("token", token);
        params.put("grant_type", "refresh_token");
        http.post(url, params, cb);
    }
    
    // 获取服务器端的配置文件
    public static void getConfig(AjaxCallBack cb) {
        // Fetched with get from the versioned API path like any other endpoint.
        String url = getUrl(configUrl);
        ApiHttp http = new ApiHttp();
        http.get(url, cb);
    }
    
    // get news by guide name
    public static void getGuide(String guideName, int pindex, AjaxCallBack cb) {
        // guideName is sent as guidetype together with the page number.
        String url = getUrl(guideUrl);
        ApiHttp http = new ApiHttp();
        AjaxParams params = new AjaxParams();
        params.put("guidetype", guideName);
        params.put("pindex", String.valueOf(pindex));
        http.post(url, params, cb);
    }
    
    // 根据相对路径获取接口的绝对路径
    private static String getUrl(String relurl) {
        // Plain concatenation adds no separator, so apiHost must end with '/' and each path start
        // with one; with version v2 the guide path becomes the API host followed by
        // v2/guide/index.php.
        return apiHost + version + relurl;
    }
    
    // 根据相对路径获取接口的绝对路径
    private static String getUrl(String relurl, String params) {
        // Appends the query after '?', so params must already be key=value pairs joined by '&'.
        return apiHost + version + relurl + "?" + params;
    }

}
