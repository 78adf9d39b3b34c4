/*
 * Checks the thread page, the picture viewer and the outside-link browser by driving their
 * WebViews through Robolectric's shadow and AppTestBase's RecordingWebView. The app talks to the
 * page by loading "javascript:(function() { app.<name>(...); })()" URLs, which loaded(page) lists
 * and call reads back. The page talks to the app through the "BBS" JavaScript interface, which
 * bridge invokes by reflection. In a thread test pageLoaded comes first: it fires onPageFinished
 * and waits for page 1, and only then do reloads fetch later pages.
 */
package cn.evtavio.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import cn.evtavio.bbs.Handler.ImageViewer;
import cn.evtavio.bbs.Handler.OutLinkBrowser;
import cn.evtavio.bbs.Handler.ThreadDetail;
import cn.evtavio.bbs.core.lib.Util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

/** Reading a thread, image viewer, outside link. */
@Config(shadows = AppTestBase.RecordingWebView.class)
public class ThreadReadingTest extends AppTestBase {

    /**
     * Page 1 is the first ten posts of tid 100 in the server's data and page 2 the next five; once
     * loaded, the page gets the token, base URL, posts and endrefresh(false).
     */
    @Test
    public void threadPageGetsTokenPostsAndNextPages() throws Exception {
        // Logging in first stores a token, which reaches the page through setToken.
        String token = login("tester", "pass123").getAccess_token();
        ThreadDetail a = thread(100);
        WebView page = page(a, R.id.thraddetail_webview);
        // The activity loads only the bundled index.html; everything else reaches the page as
        // javascript: URLs.
        assertEquals("[file:///android_asset/index.html]", loaded(page).toString());
        List<String> js = pageLoaded(page);
        // Expected pids are read in order from the server's own data, so the checks follow
        // whatever posts it holds for tid 100.
        List<Integer> pids = server.data().getJSONArray("posts").toJavaList(JSONObject.class).stream()
                .filter(p -> p.getIntValue("tid") == 100).map(p -> p.getIntValue("pid")).collect(Collectors.toList());
        // setToken's argument is JSON whose access_token must be the login's.
        assertEquals(token, JSON.parseObject(call(js, "setToken")).getString("access_token"));
        // The base URL arrives quoted, as a JavaScript string literal.
        assertEquals("'http://bbs.forum.example'", call(js, "setBaseUrl"));
        assertEquals(pids.subList(0, 10), pidsOf(call(js, "setPostList")));
        assertEquals("false", call(js, "endrefresh"));
        assertEquals("周末去朱家尖看海", ((TextView) a.findViewById(R.id.thread_title)).getText().toString());
        assertEquals("14", ((TextView) a.findViewById(R.id.thread_extinfo_pl)).getText().toString());

        // page 2 fails: the page hears the load ended, and page 2 is asked for again
        int before = js.size();
        // With the server unreachable, reload adds only endreload(false); the next reload asks for
        // page 2 again and gets posts 10 to 14.
        offline(() -> {
            bridge(page, "reload");
            // before is the size ahead of the failure, so exactly the lines the failed reload
            // added are compared.
            waitFor("the failure", () -> js.size() > before);
        });
        assertEquals("[javascript:(function() { app.endreload(false); })()]", js.subList(before, js.size()).toString());
        bridge(page, "reload");
        waitFor("page 2", () -> call(js, "addPostList") != null);
        assertEquals(pids.subList(10, 15), pidsOf(call(js, "addPostList")));
        // false tells the page more posts may follow.
        assertEquals("false", call(js, "endreload"));
        bridge(page, "reload");
        // Page 3 is empty: addPostList([]) and then endreload(true) tell the page there is nothing
        // more.
        waitFor("the end", () -> "[]".equals(call(js, "addPostList")));
        assertTrue(js.contains("javascript:(function() { app.endreload(true); })()"));
    }

    /**
     * Without a login, setToken is never sent to the page.
     */
    @Test
    public void guestThreadPagePicturesAndLinks() throws Exception {
        ThreadDetail a = thread(103);
        WebView page = page(a, R.id.thraddetail_webview);
        assertNull(call(pageLoaded(page), "setToken"));
        // Two avatar addresses joined by "|", the list format that showPicReviewer passes on to
        // ImageViewer; index 1 picks the second.
        String pics = Util.getAvator("1001", "small") + "|" + Util.getAvator("1002", "small");
        bridge(page, "showPicReviewer", pics, 1);
        Intent viewer = nextStarted(a);
        assertEquals(ImageViewer.class.getName(), viewer.getComponent().getClassName());
        assertEquals(pics, viewer.getStringExtra("listStr"));
        assertEquals(1, viewer.getIntExtra("index", 0));
        // Returning true keeps the WebView from loading the link itself; OutLinkBrowser gets it
        // instead.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.site.example/news.html"));
        Intent link = nextStarted(a);
        assertEquals(OutLinkBrowser.class.getName(), link.getComponent().getClassName());
        assertEquals("http://www.site.example/news.html", link.getStringExtra("link"));
    }

    @Test
    public void imageViewerPagerAndSave() throws Exception {
        // Four addresses; saving the last one fails, which the end of the test checks.
        String pics = Util.getAvator("1001", "small") + "|" + Util.getAvator("1001", "middle") + "|" + Util.getAvator("1001", "big")
                + "|http://bbs.forum.example/data/attachment/forum/none.png";
        ImageViewer a = startActivity(ImageViewer.class, intentFor(ImageViewer.class).putExtra("listStr", pics).putExtra("index", 1));
        TextView index = a.findViewById(R.id.picview_index);
        ViewPager pager = a.findViewById(R.id.picviewpager);
        assertEquals(1, pager.getCurrentItem());
        // The counter shows index plus one over the count: index 1 of 4 reads 2/4.
        assertEquals("2/4", index.getText().toString());
        pager.setCurrentItem(2);
        assertEquals("3/4", index.getText().toString());

        // the gallery file of the first picture saved (Robolectric numbers them from 1)
        ShadowContentResolver gallery = shadowOf(a.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Only the first insert's stream is captured; the later failing save must add no second
        // insert.
        gallery.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved);
        a.findViewById(R.id.picview_download).performClick();
        waitForToast("图片已经成功保存到相册");
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getInsertStatements().get(0).getUri());
        // The saved bytes decode as an image 96 pixels wide.
        assertEquals(96, ImageIO.read(new ByteArrayInputStream(saved.toByteArray())).getWidth());

        pager.setCurrentItem(3);
        assertEquals("4/4", index.getText().toString());
        a.findViewById(R.id.picview_download).performClick();
        waitForToast("图片保存失败");
        // The failed save inserts nothing into the gallery.
        assertEquals(1, gallery.getInsertStatements().size());
    }

    @Test
    public void outLinkTitleAndBack() throws Exception {
        String link = "http://www.site.example/news.html";
        // With an empty title extra, the title is taken from the page's document.title once it has
        // loaded.
        OutLinkBrowser a = startActivity(OutLinkBrowser.class, intentFor(OutLinkBrowser.class).putExtra("link", link).putExtra("title", ""));
        WebView page = page(a, R.id.outlink_webview);
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, link);
        // onPageFinished loads a script that hands document.title back through the BBS bridge.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("window.BBS.setBrowserTitle(document.title)"));
        // the page's script calls the bridge on a thread of the WebView's own; the title changes on the main thread
        TextView title = a.findViewById(R.id.outlink_title);
        String before = title.getText().toString();
        // An exception from the script thread is kept so the main thread can assert none was
        // thrown.
        Exception[] thrown = new Exception[1];
        Thread script = new Thread(() -> {
            try {
                bridge(page, "setBrowserTitle", "舟山新闻");
            } catch (Exception e) {
                thrown[0] = e;
            }
        });
        script.start();
        script.join();
        assertNull(thrown[0]);
        // Until the main looper runs the title is unchanged: the bridge posts the change rather
        // than touching the view from the script thread.
        assertEquals(before, title.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("舟山新闻", title.getText().toString());

        // a WebView's history: the link, then a page opened from it
        shadowOf(page).pushEntryToHistory(link);
        shadowOf(page).pushEntryToHistory("http://www.site.example/more.html");
        // The first back goes back in the WebView and keeps the activity; the second, with nothing
        // left to go back to, finishes it.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertTrue(a.isFinishing());
    }

    private static ThreadDetail thread(int tid) {
        // Opens a thread by tid; fid is 10 in every test here.
        return startActivity(ThreadDetail.class, intentFor(ThreadDetail.class).putExtra("tid", tid).putExtra("fid", 10));
    }



    // ThreadDetail's page has loaded; the app answers with its "app.x(...)" calls
    private static List<String> pageLoaded(WebView page) {
        // Firing the load-finished callback by hand sets off the app's first calls; endrefresh
        // marks page 1 as delivered.
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/index.html");
        waitFor("page 1 of the posts", () -> call(loaded(page), "endrefresh") != null);
        return loaded(page);
    }

    // as the page's JavaScript calls the "BBS" bridge
    private static void bridge(WebView page, String name, Object... args) throws Exception {
        // Looks methods up by name on the object registered as BBS; every declared method with
        // that name is invoked with the same arguments.
        Object bbs = shadowOf(page).getJavascriptInterface("BBS");
        for (Method m : bbs.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                // setAccessible lets the call reach the method even when its class is not public.
                m.setAccessible(true);
                m.invoke(bbs, args);
            }
        }
    }

    // the argument of the last "javascript:(function() { app.<name>(...); })()" loaded, or null
    private static String call(List<String> loaded, String name) {
        // Searching from the end returns the latest call; for example, "javascript:(function() {
        // app.endreload(false); })()" with name endreload gives "false".
        String head = "javascript:(function() { app." + name + "(";
        for (int i = loaded.size() - 1; i >= 0; i--) {
            if (loaded.get(i).startsWith(head)) {
                // Cuts off the head and the fixed tail "); })()", leaving the raw argument text.
                return loaded.get(i).substring(head.length(), loaded.get(i).length() - "); })()".length());
            }
        }
        return null;
    }

    private static List<Integer> pidsOf(String postList) {
        // Keeps only each post's pid, in page order.
        return JSON.parseArray(postList, JSONObject.class).stream().map(p -> p.getIntValue("pid")).collect(Collectors.toList());
    }

    // ImageViewer shows its result 1 ms later, so the clock must move
    private static void waitForToast(String text) {
        waitFor(text, () -> {
            // Each try moves the clock 10 ms, past the 1 ms delay before the toast.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return text.equals(lastToast());
        });
    }
}
