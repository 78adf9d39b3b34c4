/*
 * Drives the app's start-up, guide pages and main tabs under Robolectric, using the server and
 * helpers that AppTestBase provides. Each test starts an activity, waits until some condition
 * holds (rows in DB, a showing dialog or a started Intent), then checks stored settings, DB
 * contents or which screen opens next. The private helpers at the end wrap the shared steps.
 * waitStarted skips the permission-request Intent, waitDialog watches ShadowDialog, page finds a
 * guide page by its drawable, and followUids picks which FollowUser column to compare.
 */
package cn.evtavio.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.evtavio.bbs.Handler.FragmentBanKuai;
import cn.evtavio.bbs.Handler.FragmentHomePage;
import cn.evtavio.bbs.Handler.FragmentTuiJian;
import cn.evtavio.bbs.Handler.FragmentUserCenter;
import cn.evtavio.bbs.Handler.FragmentXiaoXi;
import cn.evtavio.bbs.Handler.MainTabActivity;
import cn.evtavio.bbs.Handler.SplashActivity;
import cn.evtavio.bbs.core.lib.DB;
import cn.evtavio.bbs.core.lib.Util;
import cn.evtavio.bbs.core.models.BBSConfig;
import cn.evtavio.bbs.core.models.FollowUser;
import cn.evtavio.bbs.core.models.Forum;
import cn.evtavio.bbs.core.models.Token;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StartupTest extends AppTestBase {

    /**
     * The splash address expected from the server's config; both the stored BBSConfig value and
     * the cached-splash test compare against it.
     */
    private static final String SPLASH = "http://bbs.forum.example/static/splash.png";

    /**
     * Robolectric's application context; DB, Util and BBSConfig all read and write through it, so
     * what one start-up stores is seen by the next within the same test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // first run with a cached token: everything is fetched and stored, then the guide pages open
    @Test
    public void startUpFetchesAllAndOpensGuideOnFirstRun() {
        // A token minted by the server for uid 1001 is saved before start-up, so start-up sees a
        // logged-in user; old is kept to prove both tokens were replaced.
        Token old = cacheToken(1001);
        MainActivity main = startActivity(MainActivity.class, null);
        // Noting the time right after the followers rows appear lets the check below show that the
        // next screen came more than 2.5 s later.
        waitFor("my followers in the DB", () -> DB.getFollowMe(app, 1001).size() == 3);
        long end = System.currentTimeMillis();
        // Captured now, so the comparison at the end uses the agent sent by the start-up's own
        // calls.
        String seenAgent = server.lastUserAgent();
        Intent next = waitStarted(main);
        // The next screen opens over 2500 ms after the data was stored, so start-up holds the
        // splash for a delay instead of leaving as soon as fetching ends.
        assertTrue(System.currentTimeMillis() - end > 2500);
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        // The first-run flag is cleared by this start-up, so a second run goes straight to the
        // main tabs, as laterRunsOpenMainTabsWhateverTheToken checks.
        assertFalse(Util.isFirstAccessApp(app));

        assertEquals(SPLASH, BBSConfig.getConfig(app, "splash"));
        Set<Integer> fids = new HashSet<>();
        for (Forum f : DB.getForumList(app)) {
            fids.add(f.getFid());
        }
        // A HashSet compares the fetched forum ids regardless of order or repeats.
        assertEquals(set(1, 2, 10, 11, 12, 13), fids);
        Token now = DB.getTokenFromCache(app);
        assertEquals("1001", now.getUid());
        // Both tokens differ from the cached ones while the uid stays 1001, so start-up exchanged
        // the cached token for a new pair.
        assertNotEquals(old.getAccess_token(), now.getAccess_token());
        assertNotEquals(old.getRefresh_token(), now.getRefresh_token());
        assertEquals("tester", DB.getProfile(app).getUsername());
        // For users 1001 follows, the other party is getFollowuid; for followers it is getUid,
        // hence the flag passed to followUids.
        assertEquals(set(1004, 2001, 2002), followUids(DB.getMyFollow(app, 1001), false));
        assertEquals(set(1004, 2003, 2004), followUids(DB.getFollowMe(app, 1001), true));

        // the WebView's user agent is stored and the API calls carry it
        String ua = Util.getSetting(app).getString("userAgentStr", "");
        // Non-empty shows that the WebView's agent was stored when none had been set before.
        assertFalse(ua.isEmpty());
        assertEquals(ua, seenAgent);
    }

    // a stored user agent is kept and sent, not replaced by the WebView's
    @Test
    public void storedUserAgentIsSent() {
        // commit writes synchronously, so the agent is in place before MainActivity reads it.
        Util.getSettingEditor(app).putString("userAgentStr", "BbsTestAgent/1.0").commit();
        startActivity(MainActivity.class, null);
        // The forum list arriving shows an API call was made, so lastUserAgent has a value to
        // compare.
        waitFor("the forums in the DB", () -> !DB.getForumList(app).isEmpty());
        assertEquals("BbsTestAgent/1.0", server.lastUserAgent());
    }

    // the splash picture is the default one with no cached config, else the cached address's picture
    @Test
    public void splashPictureFromCachedConfig() {
        // With no splash setting, the image shows the bundled bbsapp1; getCreatedFromResId tells
        // which resource a drawable was built from.
        ImageView none = (ImageView) startActivity(MainActivity.class, null).findViewById(R.id.splashImage);
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals(R.drawable.bbsapp1, shadowOf(none.getDrawable()).getCreatedFromResId());

        // Once the splash address is stored, a fresh MainActivity loads it through Glide, so the
        // wait checks for a Glide drawable class rather than pixels.
        Util.getSettingEditor(app).putString("splash", SPLASH).commit();
        final ImageView cached = (ImageView) startActivity(MainActivity.class, null).findViewById(R.id.splashImage);
        waitFor("the cached splash picture", () -> cached.getDrawable() != null
                && cached.getDrawable().getClass().getName().startsWith("com.bumptech.glide"));
        assertEquals(View.VISIBLE, cached.getVisibility());
    }

    // later runs open the main tabs, also when the cached token is refused or there is none
    @Test
    public void laterRunsOpenMainTabsWhateverTheToken() {
        // Marks the app as already opened, so start-up skips the guide pages.
        Util.setFirstAccessFlag(app);
        // A token the server will not accept; start-up must still reach the main tabs.
        Token stale = new Token();
        stale.setUid("1001");
        stale.setAccess_token("gone");
        stale.setRefresh_token("gone");
        DB.saveToken(app, stale);
        Intent next = waitStarted(startActivity(MainActivity.class, null));
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        // A refused token leaves no profile stored.
        assertNull(DB.getProfile(app));

        // Second case: no token at all, same destination.
        DB.clearToken(app);
        next = waitStarted(startActivity(MainActivity.class, null));
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
    }

    // a newer version shows its description; cancel (or back) goes on with the start-up
    @Test
    public void newerVersionCancelGoesOn() {
        // Version code 2 on the server makes start-up show the update dialog before going on.
        server.setVersionCode(2);
        Util.setFirstAccessFlag(app);
        MainActivity main = startActivity(MainActivity.class, null);
        Dialog dialog = waitDialog();
        assertEquals("1. 修复若干问题\n2. 优化图片加载速度", text(dialog, R.id.tv_dialog_message));
        // Cancel closes the dialog and start-up goes on: the main tabs open and the config is
        // still fetched and stored.
        dialog.findViewById(R.id.btn_newversion_cancle).performClick();
        assertFalse(dialog.isShowing());
        Intent next = waitStarted(main);
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(SPLASH, BBSConfig.getConfig(app, "splash"));

        // the back key closes the dialog as cancel does
        ShadowDialog.reset();
        // After ShadowDialog.reset, waitDialog cannot return the closed dialog left from the first
        // run.
        MainActivity again = startActivity(MainActivity.class, null);
        waitDialog().onBackPressed();
        assertEquals(MainTabActivity.class.getName(), waitStarted(again).getComponent().getClassName());
    }

    // download shows its progress, saves the apk in the app's files and hands it to the installer
    @Test
    public void newerVersionDownloadsAndInstalls() throws Exception {
        // Same dialog as above, but here the go button is pressed instead of cancel.
        server.setVersionCode(3);
        MainActivity main = startActivity(MainActivity.class, null);
        Dialog dialog = waitDialog();
        // Go reveals the download box inside the same dialog; the install Intent follows only once
        // the download finishes.
        dialog.findViewById(R.id.btn_newversion_go).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.download_box).getVisibility());

        Intent install = waitStarted(main);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A content URI with read permission granted lets the installer open a file kept in the
        // app's private files; reading it back gives the full 200 × 1024 = 204800 bytes.
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream apk = app.getContentResolver().openInputStream(install.getData())) {
            assertEquals(200 * 1024, apk.readAllBytes().length);
        }
        // Both the tip text and the bar end at 100 once the download completes.
        assertEquals("下载进度：100%", text(dialog, R.id.new_version_download_tip));
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.new_version_download_apk_process)).getProgress());
    }

    // three guide pages; only tapping the last opens the main tabs
    @Test
    public void guideLastPageOpensMainTabs() {
        SplashActivity splash = startActivity(SplashActivity.class, null);
        ViewPager pager = (ViewPager) splash.findViewById(R.id.splashPager);
        // Three pages, each matched below by its drawable, because the pager's child order need
        // not follow page order.
        assertEquals(3, pager.getAdapter().getCount());
        int[] pics = {R.drawable.bbsapp1, R.drawable.bbsapp2, R.drawable.bbsapp3};
        for (int i = 0; i < 3; i++) {
            pager.setCurrentItem(i, false);
            // Idling the main looper lets the pager lay out the chosen page before it is searched.
            shadowOf(Looper.getMainLooper()).idle();
            View page = page(pager, pics[i]);
            page.performClick();
            // Tapping pages 0 and 1 starts nothing; only page 2 starts MainTabActivity.
            Intent next = nextStarted(splash);
            if (i < 2) {
                assertNull(next);
            } else {
                assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
            }
        }
    }

    // five tabs, each showing its fragment when chosen
    @Test
    public void mainTabsShowTheirFragments() {
        MainTabActivity tabs = startActivity(MainTabActivity.class, null);
        FragmentTabHost host = (FragmentTabHost) tabs.findViewById(android.R.id.tabhost);
        Class<?>[] frags = {FragmentHomePage.class, FragmentBanKuai.class, FragmentTuiJian.class, FragmentXiaoXi.class,
                FragmentUserCenter.class};
        // The first tab's fragment is already shown when the activity opens.
        assertTrue(frags[0].isInstance(tabs.getSupportFragmentManager().findFragmentById(R.id.maincontent)));
        // Walking from the last tab to the first makes every step a real change, ending back on
        // tab 0.
        for (int i = frags.length - 1; i >= 0; i--) {
            host.setCurrentTab(i);
            // The tab host swaps fragments on the main looper, so it must idle before maincontent
            // is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, host.getCurrentTab());
            // The expected fragment's class name serves as the failure message.
            assertTrue(frags[i].getSimpleName(), frags[i].isInstance(tabs.getSupportFragmentManager().findFragmentById(R.id.maincontent)));
        }
    }

    // back once shows the toast, again within 2 s moves the task back; after 2 s it is the toast again
    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws Exception {
        MainTabActivity tabs = startActivity(MainTabActivity.class, null);
        // The first back shows the exit toast, the first of the count.
        back(tabs);
        assertEquals("再按一次退出程序", lastToast());
        assertEquals(1, ShadowToast.shownToastCount());
        // Sleeping 2.1 s of wall time, past the 2 s window, makes the next back a first press
        // again: a second toast, and no move to back.
        Thread.sleep(2100);
        back(tabs);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(shadowOf(tabs).isTaskMovedToBack());
        // A back inside the window moves the task back, with no toast and without finishing the
        // activity.
        back(tabs);
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(shadowOf(tabs).isTaskMovedToBack());
        assertFalse(tabs.isFinishing());
    }

    /**
     * Turns the server's token JSON into a Token and saves it as the cached login.
     */
    private Token cacheToken(int uid) {
        Token t = JSON.toJavaObject(server.newToken(uid), Token.class);
        DB.saveToken(app, t);
        return t;
    }

    // the next started activity, past the camera permission request
    private static Intent waitStarted(final Activity from) {
        // A one-element array lets the lambda hand the Intent out.
        final Intent[] next = new Intent[1];
        waitFor("a started activity", () -> (next[0] = nextStarted(from)) != null
                && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next[0].getAction()));
        return next[0];
    }

    private static Dialog waitDialog() {
        // Only a dialog that is still showing ends the wait.
        waitFor("the new version dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void back(Activity a) {
        // Sends a full press, down then up, as a real key would.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static View page(ViewPager pager, int pic) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Every child is taken to be an ImageView, and a page is matched by the resource its
            // drawable was built from.
            ImageView v = (ImageView) pager.getChildAt(i);
            if (shadowOf(v.getDrawable()).getCreatedFromResId() == pic) {
                return v;
            }
        }
        // Fails when no laid-out child was built from that drawable.
        throw new AssertionError("no page with picture " + pic);
    }

    private static Set<Integer> set(Integer... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /**
     * With followers true each row's uid is read, otherwise its followuid; repeats fold into the
     * set.
     */
    private static Set<Integer> followUids(List<FollowUser> rows, boolean followers) {
        Set<Integer> res = new HashSet<>();
        for (FollowUser f : rows) {
            res.add(followers ? f.getUid() : f.getFollowuid());
        }
        return res;
    }
}
