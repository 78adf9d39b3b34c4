/*
 * Tests the private-message screens under Robolectric against the shared test server: the messages
 * tab of MainTabActivity and a single conversation in PmList. The first test goes from the guest
 * box through the login round trip to page 1 of the conversations, checks the first row's text and
 * its Glide avatar, and then taps a row to launch PmList with that plid. The second pulls up on
 * the list three times and gets an appended page, the end notice and then a refused request,
 * checking the rows and the swiper's loading flag after each. The third drives PmList's JavaScript
 * bridge through page(). page() calls a BBS method by reflection and turns the javascript: URLs
 * the activity loads back into short app calls.
 */
package cn.evtavio.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.evtavio.bbs.Handler.BbsSwiperRefreshLayout;
import cn.evtavio.bbs.Handler.FragmentXiaoXi;
import cn.evtavio.bbs.Handler.LoginReg;
import cn.evtavio.bbs.Handler.MainTabActivity;
import cn.evtavio.bbs.Handler.PmList;
import cn.evtavio.bbs.core.lib.Util;
import cn.evtavio.bbs.core.models.PmMessage;
import cn.evtavio.bbs.core.models.PrivateMessage;
import cn.evtavio.bbs.core.models.Token;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.tencent.smtt.sdk.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** The messages tab (FragmentXiaoXi) and one conversation (PmList with pmlist.html). */
@Config(shadows = AppTestBase.RecordingWebView.class)
public class MessagesTest extends AppTestBase {

    @Test
    public void loginThenConversationsThenTapOpensConversation() throws Exception {
        // setup() takes the activity through create, start and resume, so the tabs exist before
        // ShowTab picks one.
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        main.ShowTab(3);
        // xiaoxi() idles the main looper before the tag lookup, so the fragment added by
        // ShowTab(3) is found.
        FragmentXiaoXi frag = xiaoxi(main);
        // With no token the login box is shown and the list box is hidden.
        assertEquals(View.VISIBLE, frag.getView().findViewById(R.id.xiaoxi_loginbox).getVisibility());
        assertEquals(View.GONE, frag.getView().findViewById(R.id.xiaoxi_listbox).getVisibility());

        frag.getView().findViewById(R.id.xiaoxi_btn_login).performClick();
        // The login button must have started LoginReg; nextStarted gives back the intent that was
        // started.
        Intent toLogin = nextStarted(main);
        assertEquals(LoginReg.class.getName(), toLogin.getComponent().getClassName());
        Token token = login("tester", "pass123");
        // Hands back a result as LoginReg would: the request intent, result code 100 and the token
        // as JSON under "token". The fragment must then switch boxes and load page 1.
        shadowOf(main).receiveResult(toLogin, 100, new Intent().putExtra("token", JSON.toJSONString(token)));

        final ListView list = (ListView) frag.getView().findViewById(R.id.xiaoxi_listview);
        // Awaited rather than asserted, since the count reaches 10 only after the page arrives.
        waitFor("page 1 of the conversations", () -> list.getAdapter().getCount() == 10);
        assertEquals(View.GONE, frag.getView().findViewById(R.id.xiaoxi_loginbox).getVisibility());
        assertEquals(View.VISIBLE, frag.getView().findViewById(R.id.xiaoxi_listbox).getVisibility());
        // newest first: plid 1 with 海风 (uid 2001), 40 minutes ago
        waitFor("rows laid out", () -> list.getChildCount() > 0);
        // Child 0 is position 0 because the list has not scrolled.
        View row = list.getChildAt(0);
        assertEquals("周末一起去朱家尖吗", ((TextView) row.findViewById(R.id.privatemsg_subject)).getText().toString());
        // The privatemsg_message field shows the relative time rather than a message body.
        assertEquals("40分钟前", ((TextView) row.findViewById(R.id.privatemsg_message)).getText().toString());
        final ImageView avatar = (ImageView) row.findViewById(R.id.privatemsg_usericon);
        // The avatar is checked only once Glide has put its drawable in the view. glideModel then
        // reads the requested model from the view's tag.
        waitFor("the avatar picture", () -> avatar.getDrawable() instanceof GlideDrawable);
        // The expected model is the big-size avatar address built for uid 2001.
        assertEquals(Util.getAvator("2001", "big"), glideModel(avatar));

        // Position 1 is the second row. Rows run in plid order, so the started intent must carry
        // plid 2.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent toPm = nextStarted(main);
        assertEquals(PmList.class.getName(), toPm.getComponent().getClassName());
        assertEquals(2, toPm.getExtras().getInt("plid"));
    }

    @Test
    public void pullUpAppendsNextPageThenNoMoreThenFailure() {
        // Logging in before the activity is built means the tab loads page 1 straight away, with
        // no login box.
        login("tester", "pass123");
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        main.ShowTab(3);
        View root = xiaoxi(main).getView();
        final ListView list = (ListView) root.findViewById(R.id.xiaoxi_listview);
        final BbsSwiperRefreshLayout swiper = (BbsSwiperRefreshLayout) root.findViewById(R.id.xiaoxi_swiper);
        waitFor("page 1", () -> list.getAdapter().getCount() == 10);

        // The second page adds four conversations, bringing the total from 10 to 14.
        pullUp(list);
        waitFor("page 2 appended", () -> list.getAdapter().getCount() == 14);
        // Appended rows must follow page 1 with no gap or repeat, so position i holds plid i + 1.
        for (int i = 0; i < 14; i++) {
            assertEquals(i + 1, ((PrivateMessage) list.getAdapter().getItem(i)).getPlid());
        }
        // isLoading is checked after each of the three outcomes: a new page, no more pages and a
        // failed request.
        assertFalse(swiper.isLoading);

        pullUp(list);
        waitFor("the no-more notice", () -> "没有更多消息了".equals(lastToast()));
        // The end notice leaves the 14 rows in place.
        assertEquals(14, list.getAdapter().getCount());
        assertFalse(swiper.isLoading);

        // the cached access token stops being live, so the next page is refused (401)
        server.reset();
        pullUp(list);
        waitFor("the failure notice", () -> "获取消息失败，请检查您的网络连接".equals(lastToast()));
        // A failed page keeps every row already shown.
        assertEquals(14, list.getAdapter().getCount());
        assertFalse(swiper.isLoading);
    }

    @Test
    public void conversationPageGetsMessagesPageByPage() throws Exception {
        // The same intent serves both the guest start and the logged-in start.
        Intent intent = intentFor(PmList.class).putExtra("plid", 1);
        // not logged in: an empty screen that closes
        PmList guest = startActivity(PmList.class, intent);
        // Even for a guest, the top-left button finishes the activity.
        guest.findViewById(R.id.frg_hp_tophead_left).performClick();
        assertTrue(guest.isFinishing());

        login("tester", "pass123");
        PmList pm = startActivity(PmList.class, intent);
        // The shadow records loads on the system WebView, which getView() returns from the SDK
        // wrapper.
        android.webkit.WebView inner = (android.webkit.WebView) ((WebView) pm.findViewById(R.id.pmlist_webview)).getView();
        assertEquals("file:///android_asset/pmlist.html", shadowOf(inner).getLastLoadedUrl());
        // the messages' own markup runs in the page, which may not reach other files or hosts
        assertFalse(inner.getSettings().getAllowUniversalAccessFromFileURLs());
        // Expected pmids of conversation 1 are taken in stored order. The app must deliver them in
        // that order: 10 on the first page, then 6.
        List<Integer> pmids = new ArrayList<>();
        for (Object o : server.data().getJSONArray("pmMessages")) {
            if (((JSONObject) o).getIntValue("plid") == 1) {
                pmids.add(((JSONObject) o).getIntValue("pmid"));
            }
        }
        // 16 messages make one full page of 10 and a partial page of 6, so a third request comes
        // back empty.
        assertEquals(16, pmids.size());

        // refresh gives one setpmlist call and then endrefresh. The end flag is false here and
        // turns true only when a page comes back empty, as the final reload below shows.
        List<String> calls = page(inner, "refresh", "endrefresh");
        assertEquals(2, calls.size());
        assertEquals(pmids.subList(0, 10), pmidsIn(calls.get(0), "setpmlist"));
        assertEquals("endrefresh(false)", calls.get(1));

        // a failed next page ends the loading and is asked for again
        offline(() -> assertEquals("[endreload(false)]", page(inner, "reload", "endreload").toString()));
        calls = page(inner, "reload", "endreload");
        assertEquals(2, calls.size());
        assertEquals(pmids.subList(10, 16), pmidsIn(calls.get(0), "addpmlist"));
        assertEquals("endreload(false)", calls.get(1));

        // The third page is empty, so the only call is endreload(true).
        assertEquals("[endreload(true)]", page(inner, "reload", "endreload").toString());

        pm.findViewById(R.id.frg_hp_tophead_left).performClick();
        assertTrue(pm.isFinishing());
    }

    /** Calls the bridge as the page does; gives the app.x(...) calls loaded until one starting with last. */
    private static List<String> page(android.webkit.WebView inner, String method, final String last) throws Exception {
        // Clearing the recorded loads first means only the calls made by this invocation are
        // collected.
        loaded(inner).clear();
        Object bbs = shadowOf(inner).getJavascriptInterface("BBS");
        // getDeclaredMethod is given no parameter types, so only no-argument bridge methods such
        // as refresh and reload can be called this way.
        Method m = bbs.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(bbs);
        final List<String> calls = new ArrayList<>();
        // The list is rebuilt on every check, since more loads can arrive between checks. Waiting
        // ends when the last call starts with last.
        waitFor("app." + last, () -> {
            calls.clear();
            for (String url : loaded(inner)) {
                // Each load wraps app.x(...) in an immediately invoked function. Stripping the
                // wrapper and any trailing semicolon turns "javascript:(function() {
                // app.endrefresh(false); })()" into "endrefresh(false)".
                calls.add(url.replaceFirst("^javascript:\\(function\\(\\) \\{ app\\.", "").replaceFirst(";? \\}\\)\\(\\)$", ""));
            }
            return !calls.isEmpty() && calls.get(calls.size() - 1).startsWith(last);
        });
        return calls;
    }

    private static List<Integer> pmidsIn(String call, String name) {
        // The call must have the form name(...); the assertion message shows the call if it does
        // not.
        assertTrue(call, call.startsWith(name + "("));
        List<Integer> ids = new ArrayList<>();
        // The text between "name(" and the final ")" is parsed as a PmMessage array. For setpmlist
        // the substring starts at index 10, which is 9 letters plus the parenthesis.
        for (PmMessage m : JSON.parseArray(call.substring(name.length() + 1, call.length() - 1), PmMessage.class)) {
            // Every delivered message must belong to conversation 1.
            assertEquals(1, m.getPlid());
            ids.add(m.getPmid());
        }
        return ids;
    }


    /** The address Glide was asked to load into the view (its request is the view's tag). */
    private static Object glideModel(View v) throws Exception {
        // Reads the private "model" field of the request object held as the view's tag. This
        // throws NoSuchFieldException if the tag is of another type.
        Field f = v.getTag().getClass().getDeclaredField("model");
        f.setAccessible(true);
        return f.get(v.getTag());
    }

    private FragmentXiaoXi xiaoxi(MainTabActivity main) {
        // Idling runs the pending fragment transaction, so findFragmentByTag can see the fragment
        // added under this tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (FragmentXiaoXi) main.getSupportFragmentManager().findFragmentByTag("消息");
    }
}
