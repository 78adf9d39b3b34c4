/*
 * Tests ThreadDetail actions that write: replies from the postpublicer panel with pictures,
 * quotes, login and approval, following the thread's author, and the share chooser. The page
 * script is not run. open() fires onPageFinished by hand, js() calls the BBS bridge methods by
 * reflection as the script would, and added() parses the reply the activity hands back from the
 * last javascript: URL. Server tables read through rows() confirm what was stored, for comparison
 * with what the page received.
 */
package cn.evtavio.bbs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import cn.evtavio.bbs.Handler.LoginReg;
import cn.evtavio.bbs.Handler.ThreadDetail;
import cn.evtavio.bbs.core.lib.DB;
import cn.evtavio.bbs.core.models.ForumPost;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Writing in a thread (ThreadDetail): reply (quote, pictures, approval), follow of the author, share. */
public class ReplyTest extends AppTestBase {

    private static WebView web(ThreadDetail d) {
        // getView() on the SDK WebView gives the system WebView whose loads the shadow records.
        return (WebView) ((com.tencent.smtt.sdk.WebView) d.findViewById(R.id.thraddetail_webview)).getView();
    }

    private static String lastJs(ThreadDetail d) {
        // The last URL loaded, including javascript: calls made into the page.
        return shadowOf(web(d)).getLastLoadedUrl();
    }

    // opens the thread; the page's load ends (onPageFinished) and the app fills it
    private static ThreadDetail open(int tid, int fid) {
        ThreadDetail d = startActivity(ThreadDetail.class, intentFor(ThreadDetail.class).putExtra("tid", tid).putExtra("fid", fid));
        // onPageFinished is fired by hand, and the app fills the page only after it. A non-empty
        // header title shows the thread has loaded.
        shadowOf(web(d)).getWebViewClient().onPageFinished(web(d), "file:///android_asset/index.html");
        waitFor("thread", () -> ((TextView) d.findViewById(R.id.thread_title)).getText().length() > 0);
        return d;
    }

    // calls the app as the page's script does
    private static void js(ThreadDetail d, String name, Object... args) throws Exception {
        Object bbs = shadowOf(web(d)).getJavascriptInterface("BBS");
        // Methods are matched by name only, so args must fit the parameters of every public method
        // with that name.
        for (Method m : bbs.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(bbs, args);
            }
        }
    }

    private static void reply(ThreadDetail d, String text) {
        View pv = d.findViewById(R.id.postpublicer);
        ((EditText) pv.findViewById(R.id.postCont)).setText(text);
        // Sends using the button inside the reply panel.
        pv.findViewById(R.id.thread_public_btn_public).performClick();
    }

    // the post the app hands to the page with app.addReplay
    private static ForumPost added(ThreadDetail d) {
        waitFor("addReplay", () -> lastJs(d).contains("app.addReplay("));
        String js = lastJs(d);
        // The JSON argument lies between "addReplay(" (10 characters) and the closing "); })()",
        // and is parsed as a ForumPost.
        return JSON.parseObject(js.substring(js.indexOf("addReplay(") + 10, js.lastIndexOf("); })()")), ForumPost.class);
    }

    private Stream<JSONObject> rows(String key) {
        return server.data().getJSONArray(key).toJavaList(JSONObject.class).stream();
    }

    private JSONObject post(int pid) {
        // get() throws if no post has this pid.
        return rows("posts").filter(p -> p.getIntValue("pid") == pid).findFirst().get();
    }

    private int replies101() {
        // Read fresh on each call, so values from before and after can be compared.
        return rows("threads").filter(t -> t.getIntValue("tid") == 101).findFirst().get().getIntValue("replies");
    }

    private static Uri picture(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(f);
    }

    @Test
    public void replyWithPicturesIsStoredAndAddedToThePage() throws Exception {
        login("tester", "pass123");
        ThreadDetail d = open(101, 10);
        // The count before posting, for the later plus-one check.
        int replies = replies101();
        // The switch button shows the panel with the subject prefilled as "RE:" plus the thread
        // title.
        d.findViewById(R.id.thraddetail_switch_public).performClick();
        View pv = d.findViewById(R.id.postpublicer);
        assertEquals(View.VISIBLE, pv.getVisibility());
        assertEquals("RE:舟山哪里的海鲜面最正宗", ((TextView) pv.findViewById(R.id.post_subject)).getText().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        pv.findViewById(R.id.thread_public_btn_camera).performClick();
        Intent picker = nextStarted(d);
        ClipData clip = ClipData.newRawUri("", picture("r1.png"));
        clip.addItem(new ClipData.Item(picture("r2.png")));
        Intent picked = new Intent();
        picked.setClipData(clip);
        // Both picked pictures appear in the panel's grid.
        shadowOf(d).receiveResult(picker, Activity.RESULT_OK, picked);
        assertEquals(2, ((GridView) pv.findViewById(R.id.pic_review_grid)).getAdapter().getCount());

        reply(d, "我也来说两句");
        ForumPost p = added(d);
        assertEquals("回复成功", lastToast());
        assertEquals("我也来说两句", p.getMessage());
        assertEquals(2, p.getAttachments().size());
        JSONObject stored = post(p.getPid());
        assertEquals("我也来说两句", stored.getString("message"));
        // The attachment the page received for the second picture must match the stored one.
        assertEquals(p.getAttachments().get(1).getAttachment(), stored.getJSONArray("attachments").getJSONObject(1).getString("attachment"));
        assertEquals(replies + 1, replies101());
        // After success the panel is INVISIBLE, not GONE, which is the state it starts in.
        assertEquals(View.INVISIBLE, pv.getVisibility());
    }

    @Test
    public void replyAsksForLoginRefusesEmptyTextAndAwaitsApproval() throws Exception {
        // As a guest, opening thread 4 in forum 13 and tapping the switch starts LoginReg and
        // leaves the panel hidden.
        ThreadDetail d = open(4, 13);
        View pv = d.findViewById(R.id.postpublicer);
        d.findViewById(R.id.thraddetail_switch_public).performClick();
        Intent toLogin = nextStarted(d);
        assertEquals(LoginReg.class.getName(), toLogin.getComponent().getClassName());
        assertEquals(View.GONE, pv.getVisibility());

        login("tester", "pass123");
        // After login, result 100 comes back with no data, and the next tap shows the panel.
        shadowOf(d).receiveResult(toLogin, 100, null);
        d.findViewById(R.id.thraddetail_switch_public).performClick();
        assertEquals(View.VISIBLE, pv.getVisibility());
        long posts = rows("posts").count();
        // An empty reply is refused with a toast, and settle shows that no post was added.
        reply(d, "");
        assertEquals("请先填写您的回复内容", lastToast());
        settle(200);
        assertEquals(posts, rows("posts").count());

        reply(d, "报到");
        // Forum 13 needs approval, so the page gets no addReplay and the post is listed in
        // pendingPids.
        waitFor("reply sent", () -> d.getString(R.string.replay_thread_needauth).equals(lastToast()));
        assertFalse(lastJs(d).contains("addReplay"));
        assertEquals("报到", post(server.data().getJSONArray("pendingPids").getIntValue(0)).getString("message"));
    }

    @Test
    public void quotedReplyCarriesAuthorAndText() throws Exception {
        login("tester", "pass123");
        ThreadDetail d = open(101, 10);
        // QuoterReplay takes the quoted pid, a header line and the quoted text. The panel shows
        // the header and the text joined.
        js(d, "QuoterReplay", 120, "海风 发表于 2024-01-01 10:00", "顶一个");
        View pv = d.findViewById(R.id.postpublicer);
        waitFor("reply view", () -> pv.getVisibility() == View.VISIBLE);
        assertEquals("海风 发表于 2024-01-01 10:00顶一个", ((TextView) pv.findViewById(R.id.quoteinfo)).getText().toString());
        reply(d, "同意");
        ForumPost p = added(d);
        // The copy sent to the page wraps the quote in a reply_wrap div holding the header, a
        // space and tab, the quoted text and a link with pid 120 and ptid 101. The reply text
        // comes last.
        assertTrue(p.getMessage(), p.getMessage().contains("海风 发表于 2024-01-01 10:00 \t顶一个") && p.getMessage().endsWith("同意"));
        assertTrue(p.getMessage(), p.getMessage().startsWith("<div class=\"reply_wrap\">") && p.getMessage().contains("pid=120&ptid=101\">"));
        String stored = post(p.getPid()).getString("message");
        // The stored copy has a single space where the page's copy has a space and tab.
        assertTrue(stored, stored.contains("海风 发表于 2024-01-01 10:00 顶一个") && stored.endsWith("同意"));
    }

    @Test
    public void followAndUnfollowTheAuthor() throws Exception {
        login("tester", "pass123");
        ThreadDetail d = open(106, 10); // by 2003
        // When the page loads, the first flag is false because tester does not follow author 2003.
        assertEquals("javascript:(function() { app.initFollow(false,false); })()", lastJs(d));

        // Follow must update the local DB and the server's follows, and then call initFollow with
        // the first flag true.
        js(d, "Follow", 2003, "东极岛民");
        waitFor("follow", () -> "收听成功".equals(lastToast()));
        assertTrue(DB.isFollow(d, 1001, 2003));
        assertTrue(rows("follows").anyMatch(f -> f.getIntValue("uid") == 1001 && f.getIntValue("followuid") == 2003));
        assertEquals("javascript:(function() { app.initFollow(true,false); })()", lastJs(d));

        js(d, "UnFollow", 2003);
        waitFor("unfollow", () -> "取消收听成功".equals(lastToast()));
        assertFalse(DB.isFollow(d, 1001, 2003));
        assertFalse(rows("follows").anyMatch(f -> f.getIntValue("uid") == 1001 && f.getIntValue("followuid") == 2003));
        assertEquals("javascript:(function() { app.initFollow(false,false); })()", lastJs(d));

        long follows = rows("follows").count();
        // Following oneself is refused at once with a toast, without waiting, and nothing is
        // stored.
        js(d, "Follow", 1001, "tester");
        assertEquals("不能收听自己", lastToast());
        settle(200);
        assertEquals(follows, rows("follows").count());
    }

    @Test
    public void shareOpensTheChooserWithSubjectTextAndAddress() {
        ThreadDetail d = open(101, 10);
        // Sharing works without login.
        d.findViewById(R.id.thread_detail_btn_share).performClick();
        Intent chooser = nextStarted(d);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("舟山哪里的海鲜面最正宗", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text joins three lines: the subject, a line from the thread, and the thread's web
        // address for tid 101.
        assertEquals("舟山哪里的海鲜面最正宗\n舟山哪里的海鲜面最正宗欢迎大家一起讨论。\nhttp://bbs.forum.example/thread-101-1-1.html",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
