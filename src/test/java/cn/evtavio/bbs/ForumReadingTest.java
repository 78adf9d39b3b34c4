/*
 * Checks the reading screens against the forum server's own data. expected() rebuilds each list
 * from server.data(), sorted newest first by a key, and the test compares it tid by tid with what
 * the list's adapter holds. pageToTheEnd drives paging ten rows at a time through the swipe
 * layout, using pullUp and pullDown from AppTestBase. assertOpens checks clicks by reading the
 * intent Robolectric recorded and its extras, given as name and value pairs. glideModel checks
 * pictures by reading the address Glide was given from the request kept in each ImageView's tag.
 */
package cn.evtavio.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.evtavio.bbs.Handler.BbsSwiperRefreshLayout;
import cn.evtavio.bbs.Handler.FaTie;
import cn.evtavio.bbs.Handler.ForumDetail;
import cn.evtavio.bbs.Handler.LoginReg;
import cn.evtavio.bbs.Handler.MainTabActivity;
import cn.evtavio.bbs.Handler.ThreadDetail;
import cn.evtavio.bbs.core.lib.Util;
import cn.evtavio.bbs.core.models.BBSThread;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.request.Request;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Home, forums, forum detail, recommend. */
public class ForumReadingTest extends AppTestBase {

    @Test
    public void homePageOneWithPicturesOpensThreads() throws Exception {
        MainTabActivity a = tab(0);
        ListView list = a.findViewById(R.id.homepage_thred_listview);
        // Page 1 is the first ten threads a guest may see, newest dateline first.
        waitFor("page 1", () -> tids(list).equals(expected("dateline", 0, false).subList(0, 10)));
        List<ImageView> all = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            BBSThread t = (BBSThread) list.getAdapter().getItem(i);
            // getView with no recycled view builds a fresh row, so its picture layout reflects
            // this thread alone.
            View row = list.getAdapter().getView(i, null, list);
            View one = row.findViewById(R.id.forum_pic);
            ViewGroup box = row.findViewById(R.id.forum_picsbox);
            int n = t.getAtta().size();
            // One attachment uses the single forum_pic view, and more than one fills forum_picsbox
            // with one child each. The -1 means there is no box: with n = 1 the box must be null
            // (-1 equals -1), and with n = 3 it must hold 3 children.
            assertEquals(n == 1, one != null);
            assertEquals(n > 1 ? n : -1, box != null ? box.getChildCount() : -1);
            for (int k = 0; k < n; k++) {
                ImageView pic = (ImageView) (n == 1 ? one : box.getChildAt(k));
                assertEquals(t.getAtta().get(k).getAttachment(), glideModel(pic));
                all.add(pic);
            }
        }
        // Glide keeps its Request in the view's tag; the wait lasts until every row picture's
        // request has completed.
        waitFor("pictures", () -> all.stream().allMatch(v -> ((Request) v.getTag()).isComplete()));

        BBSThread t = (BBSThread) list.getAdapter().getItem(2);
        // Clicking row 2 must open that thread, with its tid and fid as extras.
        list.performItemClick(null, 2, 2);
        assertOpens(a, ThreadDetail.class, "tid", t.getTid(), "fid", t.getFid());
    }

    @Test
    public void homePagesToTheEndAndRefreshes() {
        MainTabActivity a = tab(0);
        ListView list = a.findViewById(R.id.homepage_thred_listview);
        List<Integer> all = expected("dateline", 0, false);
        pageToTheEnd(list, all, true);
        // After paging to the end, a refresh must drop back to page 1 instead of keeping the
        // loaded rows.
        pullDown(list);
        waitFor("page 1 again", () -> tids(list).equals(all.subList(0, 10)));
    }

    @Test
    public void homePostButtonAndAvatar() throws Exception {
        MainTabActivity a = tab(0);
        // Logged out, the post button opens LoginReg and the avatar switches to tab 4.
        a.findViewById(R.id.frg_hp_tophead_right).performClick();
        assertOpens(a, LoginReg.class);
        a.findViewById(R.id.frg_hp_tophead_left_avator).performClick();
        assertEquals(4, ((TabHost) a.findViewById(android.R.id.tabhost)).getCurrentTab());

        login("tester", "pass123");
        // A fresh activity reads the token that login() stored: posting opens FaTie with forumid
        // 0, and the avatar asks Glide for the address that Util.getAvator gives for uid 1001 and
        // "middle".
        MainTabActivity b = tab(0);
        b.findViewById(R.id.frg_hp_tophead_right).performClick();
        assertOpens(b, FaTie.class, "forumid", 0);
        ImageView avatar = b.findViewById(R.id.frg_hp_tophead_left_avator);
        assertEquals(Util.getAvator("1001", "middle"), glideModel(avatar));
        waitFor("avatar", () -> ((Request) avatar.getTag()).isComplete());
    }

    @Test
    public void forumsByGroupForGuestAndMemberAndRefresh() throws Exception {
        MainTabActivity a = tab(1);
        ListView groups = a.findViewById(R.id.forum_group_list);
        // The forums tab holds no groups until it has been refreshed.
        assertEquals("", groupsText(groups));
        // A failed offline pull must leave the next pull able to load.
        pullDownOffline(groups);
        pullDown(groups);
        // As a guest, the second group lists one forum fewer than the member check further down
        // expects.
        waitFor("forums", () -> groupsText(groups).equals("舟山生活[城市论坛, 美食] 站务[新人报到]"));
        ((ViewGroup) groups.getAdapter().getView(0, null, groups).findViewById(R.id.forum_group_children)).getChildAt(0).performClick();
        assertOpens(a, ForumDetail.class, "fid", 10);

        // After login() the forum list is rebuilt from DB at once and includes the members-only
        // forum.
        login("tester", "pass123");
        ListView mine = tab(1).findViewById(R.id.forum_group_list); // from the DB
        assertEquals("舟山生活[城市论坛, 美食] 站务[内部交流, 新人报到]", groupsText(mine));
        // A rename on the server shows only after a pull, so the refresh replaces the stored list.
        server.renameForum(11, "海鲜美食");
        pullDown(mine);
        waitFor("renamed forum", () -> groupsText(mine).equals("舟山生活[城市论坛, 海鲜美食] 站务[内部交流, 新人报到]"));
    }

    @Test
    public void forumDetailListsCursorAndPostButton() {
        ListView forums = tab(1).findViewById(R.id.forum_group_list);
        pullDown(forums);
        // Two groups in the adapter mean the forums have been stored; ForumDetail then shows fid
        // 10's name as its title.
        waitFor("forums in the DB", () -> forums.getAdapter().getCount() == 2);
        ForumDetail a = startActivity(ForumDetail.class, intentFor(ForumDetail.class).putExtra("fid", 10));
        assertEquals("城市论坛", ((TextView) a.findViewById(R.id.forum_title)).getText().toString());
        ViewPager pager = a.findViewById(R.id.forum_detail_pager);
        // The three pages sort by lastpost, by dateline, and by dateline with digest threads only;
        // page == 2 turns on the digest filter in expected().
        String[] keys = {"lastpost", "dateline", "dateline"};
        for (int page = 0; page < 3; page++) {
            ((ViewGroup) a.findViewById(R.id.navbar)).getChildAt(page).performClick();
            // a smooth scroll moves as the pager is drawn; Robolectric doesn't draw
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            pager.computeScroll();
            assertEquals(page, pager.getCurrentItem());
            View cursor = a.findViewById(R.id.forum_detail_cursor);
            // The cursor moves a third of the screen width per page: on a 1080-pixel screen, page
            // 2 gives 1080 * 2 / 3 = 720.
            assertEquals(Util.getScreenWidth(a) * page / 3, ((ViewGroup.MarginLayoutParams) cursor.getLayoutParams()).leftMargin);
            List<Integer> all = expected(keys[page], 10, page == 2);
            // instantiateItem is used to reach the page's fragment and, through its view, the list
            // on that page.
            View root = ((Fragment) pager.getAdapter().instantiateItem(pager, page)).getView();
            pageToTheEnd(root.findViewById(R.id.forum_thread_listview), all, true);
        }
        // Logged out, posting opens LoginReg; after login() it opens FaTie for forum 10.
        a.findViewById(R.id.frg_hp_tophead_right).performClick();
        assertOpens(a, LoginReg.class);
        login("tester", "pass123");
        a.findViewById(R.id.frg_hp_tophead_right).performClick();
        assertOpens(a, FaTie.class, "forumid", 10);
    }

    @Test
    public void recommendListsPageAndOpenThreads() {
        MainTabActivity a = tab(2);
        ViewPager pager = a.findViewById(R.id.guide_pager);
        String[] keys = {"dateline", "views"};
        for (int page = 0; page < 2; page++) {
            // Switching without animation makes the page current at once, so no scroll has to be
            // driven.
            pager.setCurrentItem(page, false);
            View root = ((Fragment) pager.getAdapter().instantiateItem(pager, page)).getView();
            ListView list = root.findViewById(R.id.guide_thread_list);
            // These lists are paged with knowsLastPage false, so the end toast is only waited for,
            // not expected at once.
            pageToTheEnd(list, expected(keys[page], 0, false), false);
            BBSThread t = (BBSThread) list.getAdapter().getItem(1);
            list.performItemClick(null, 1, 1);
            assertOpens(a, ThreadDetail.class, "tid", t.getTid(), "fid", t.getFid());
        }
    }

    /**
     * Starts a fresh MainTabActivity on the given tab; idling lets the tab's fragment attach and
     * begin loading.
     */
    private static MainTabActivity tab(int index) {
        MainTabActivity a = startActivity(MainTabActivity.class, intentFor(MainTabActivity.class));
        ((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    // the server's threads, newest by key first: of forum fid, or (fid 0) all a guest may see
    private List<Integer> expected(String key, int fid, boolean digestOnly) {
        // Threads with the same key value keep server order, since sorted() on this ordered stream
        // is stable; when digestOnly is set, only threads with digest 1 remain.
        return server.data().getJSONArray("threads").toJavaList(JSONObject.class).stream()
                .filter(t -> (fid == 0 ? t.getIntValue("fid") != 12 : t.getIntValue("fid") == fid) && (!digestOnly || t.getIntValue("digest") == 1))
                .sorted(Comparator.comparingInt((JSONObject t) -> t.getIntValue(key)).reversed())
                .map(t -> t.getIntValue("tid")).collect(Collectors.toList());
    }

    private static List<Integer> tids(ListView list) {
        List<Integer> tids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            tids.add(((BBSThread) list.getAdapter().getItem(i)).getTid());
        }
        return tids;
    }

    // page 1, a pull up for each next page, then "no more" (at once when the list knows its last page)
    private static void pageToTheEnd(ListView list, List<Integer> all, boolean knowsLastPage) {
        // n is the row count after each page: with 23 threads the loop runs with n = 10, 20 and 30
        // and checks 10, 20 and 23 rows. Page 1 loads by itself, so only the later pages are
        // pulled up.
        for (int n = 10; n < all.size() + 10; n += 10) {
            if (n > 10) {
                pullUp(list);
            }
            List<Integer> rows = all.subList(0, Math.min(n, all.size()));
            waitFor(rows.size() + " rows", () -> tids(list).equals(rows));
        }
        // Clearing the toasts means the end toast can only come from the pull below.
        ShadowToast.reset();
        pullUp(list);
        if (knowsLastPage) {
            // The check runs before any looper idle, so the toast must have been shown
            // synchronously by the pull itself.
            assertEquals("没有更多数据了", lastToast());
        }
        waitFor("no more", () -> "没有更多数据了".equals(lastToast()));
        // The extra pull must neither add nor drop rows, and it must leave the loading flag
        // cleared.
        assertEquals(all, tids(list));
        assertFalse(((BbsSwiperRefreshLayout) list.getParent()).isLoading);
    }

    /**
     * Extras alternate between name and expected value; assertEquals compares boxed objects, so an
     * expected 10 matches only an Integer extra, not a Long one.
     */
    private static void assertOpens(Activity from, Class<?> screen, Object... extras) {
        Intent i = nextStarted(from);
        assertEquals(screen.getName(), i.getComponent().getClassName());
        for (int k = 0; k < extras.length; k += 2) {
            assertEquals(extras[k + 1], i.getExtras().get((String) extras[k]));
        }
    }

    /**
     * Renders each group as its name followed by its child forum names in list form, such as
     * 站务[新人报到], joined by spaces; an empty list gives "".
     */
    private static String groupsText(ListView groups) {
        List<String> text = new ArrayList<>();
        for (int i = 0; i < groups.getAdapter().getCount(); i++) {
            View g = groups.getAdapter().getView(i, null, groups);
            ViewGroup box = g.findViewById(R.id.forum_group_children);
            List<CharSequence> names = new ArrayList<>();
            for (int k = 0; k < box.getChildCount(); k++) {
                names.add(((TextView) box.getChildAt(k)).getText());
            }
            text.add(((TextView) g.findViewById(R.id.forum_group_name)).getText() + names.toString());
        }
        return String.join(" ", text);
    }



    // the address Glide was asked to load into the view
    private static Object glideModel(ImageView v) throws Exception {
        // getDeclaredField looks only at the tag's own class, so the field named model must be
        // declared on Glide's request class itself and not on a superclass.
        Field model = v.getTag().getClass().getDeclaredField("model");
        model.setAccessible(true);
        return model.get(v.getTag());
    }
}
