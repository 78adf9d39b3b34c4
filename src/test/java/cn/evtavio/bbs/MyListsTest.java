/*
 * Tests three list screens of the logged-in user (saved collection, friends and own threads), each
 * backed by 13 fixture rows shown in pages of 10. Helpers open a screen and wait for page 1, pull
 * up at the list end to get either the next page or the end toast, and tap rows by adapter
 * position. row() converts that position to a child index using the first visible position. The
 * tests check row text and the ThreadDetail intents started by taps. For friends they also check
 * the listen button and the confirmed unlisten, comparing against the follows and friends the
 * server stores.
 */
package cn.evtavio.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.evtavio.bbs.Handler.MyCollection;
import cn.evtavio.bbs.Handler.MyFriend;
import cn.evtavio.bbs.Handler.MyThreads;
import cn.evtavio.bbs.Handler.ThreadDetail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** My collection, my friends, my threads: tester's lists (13 rows each, pages of 10). */
public class MyListsTest extends AppTestBase {

    /** Opens the screen logged in as tester and waits for page 1. */
    private <T extends Activity> ListView open(Class<T> cls, int listId) {
        // Logging in before the start means the first load runs as tester.
        login("tester", "pass123");
        ListView list = startActivity(cls, intentFor(cls)).findViewById(listId);
        // More than three laid-out children are required so that row(list, 3), used by the follow
        // test, exists.
        waitFor("page 1 on screen", () -> list.getCount() == 10 && list.getChildCount() > 3);
        return list;
    }

    /** Scrolls to the last row and pulls up, then waits for the next page or the "no more" alert. */
    private static void pullUp(ListView list, int expect) {
        // before is the count prior to the pull. An expected count equal to it means the data has
        // run out.
        int before = list.getCount();
        // The drag is made only once the last row is visible.
        list.setSelection(before - 1);
        waitFor("list at its end", () -> list.getLastVisiblePosition() == before - 1);
        // The list's parent is taken as the swipe layout that receives the drag.
        View swiper = (View) list.getParent();
        // An upward drag from 80% to 20% of the layout's height.
        drag(swiper, swiper.getHeight() * 0.8f, swiper.getHeight() * 0.2f);
        // When no rows are expected, the end toast is awaited first, so the unchanged count cannot
        // pass before the request has returned.
        if (expect == before) {
            waitFor("no more", () -> "没有更多数据了".equals(lastToast()));
        }
        // For example, the first pull waits for 10 to become 13, and the second expects 13 again
        // and so waits for the toast.
        waitFor(expect + " rows", () -> list.getCount() == expect);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int position) {
        // getChildAt indexes visible children only. After scrolling, position 12 maps to 12 minus
        // the first visible position.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static Intent tap(ListView list, int position) {
        // The position doubles as the item id.
        list.performItemClick(row(list, position), position, position);
        // Returns null when the tap started nothing.
        return nextStarted((Activity) list.getContext());
    }

    @Test
    public void collectionPagesToEndAndOpensThreadFavoritesOnly() {
        ListView list = open(MyCollection.class, R.id.collectListView);
        assertEquals("沈家门夜排档哪家好吃？", text(row(list, 0), R.id.collect_title));
        Intent thread = tap(list, 0);
        assertEquals(ThreadDetail.class.getName(), thread.getComponent().getClassName());
        // This favorite is expected to open with fid 0.
        assertEquals(1, thread.getIntExtra("tid", -1));
        assertEquals(0, thread.getIntExtra("fid", -1));
        // The first pull loads rows 11 to 13 and the second hits the end.
        pullUp(list, 13);
        pullUp(list, 13);
        assertEquals("新人报到", text(row(list, 12), R.id.collect_title));
        // The last favorite is a forum, and tapping it starts no activity.
        assertNull("a forum favorite opens nothing", tap(list, 12));
    }

    @Test
    public void friendsShowNameNoteAvatarAndPage() {
        ListView list = open(MyFriend.class, R.id.friendListView);
        assertEquals("海风", text(row(list, 0), R.id.friendName));
        assertEquals("今天去沈家门吃海鲜", text(row(list, 0), R.id.recentNote));
        waitFor("avatar", () -> ((ImageView) row(list, 0).findViewById(R.id.friendAvator)).getDrawable() instanceof GlideDrawable);
        pullUp(list, 13);
        pullUp(list, 13);
        assertEquals("白沙岛", text(row(list, 12), R.id.friendName));
    }

    @Test
    public void followListensAndUnfollowAfterConfirmDropsTheFriend() {
        ListView list = open(MyFriend.class, R.id.friendListView);
        String listen = "/zsbbsapi/v2/listenfriend/index.php";
        ((ViewGroup) row(list, 3)).getChildAt(2).performClick();
        waitFor("listen to 2004", () -> follows(1001, 2004));

        ((ViewGroup) row(list, 1)).getChildAt(3).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("取消收听", shadowOf(ask).getTitle().toString());
        assertTrue(shadowOf(ask).getMessage().toString().contains("渔港老王"));
        // The negative button cancels, so nothing is removed and all 10 rows stay.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling lets the dismiss run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertEquals(10, list.getCount());

        ((ViewGroup) row(list, 1)).getChildAt(3).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming removes row 1, and the following friend moves up into its place.
        waitFor("row gone", () -> list.getCount() == 9);
        assertEquals("海风", text(row(list, 0), R.id.friendName));
        assertEquals("东极岛民", text(row(list, 1), R.id.friendName));
        // Unlistening must drop both the server's follow record and the friend link.
        assertFalse(follows(1001, 2002));
        for (Object f : server.data().getJSONArray("friends")) {
            assertFalse(((JSONObject) f).getIntValue("uid") == 1001 && ((JSONObject) f).getIntValue("fuid") == 2002);
        }
        // The listen endpoint serves both directions, so it is hit once for the listen and once
        // for the unlisten.
        assertEquals("one listen and one unlisten", 2, server.hits(listen));
    }

    /**
     * Scans the server's follows table for a uid to followuid pair.
     */
    private boolean follows(int uid, int fuid) {
        for (Object f : server.data().getJSONArray("follows")) {
            if (((JSONObject) f).getIntValue("uid") == uid && ((JSONObject) f).getIntValue("followuid") == fuid) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void myThreadsShowCountsAndLastPosterPageAndOpen() {
        ListView list = open(MyThreads.class, R.id.myThreadListView);
        // The expected first row is tester's (authorid 1001) thread with the largest dateline.
        JSONObject newest = null;
        JSONArray threads = server.data().getJSONArray("threads");
        for (int i = 0; i < threads.size(); i++) {
            JSONObject t = threads.getJSONObject(i);
            if (t.getIntValue("authorid") == 1001 && (newest == null || t.getIntValue("dateline") > newest.getIntValue("dateline"))) {
                newest = t;
            }
        }
        View first = row(list, 0);
        assertEquals(newest.getString("subject"), text(first, R.id.mythread_title));
        // The views field shows the counts as "[replies/views]".
        assertEquals("[" + newest.getIntValue("replies") + "/" + newest.getIntValue("views") + "]", text(first, R.id.mythread_views));
        // Only the prefix up to the slash after the last poster is compared.
        assertTrue(text(first, R.id.mythread_review).startsWith("最后发帖：" + newest.getString("lastposter") + "/"));
        Intent open = tap(list, 0);
        assertEquals(ThreadDetail.class.getName(), open.getComponent().getClassName());
        assertEquals(newest.getIntValue("tid"), open.getIntExtra("tid", -1));
        assertEquals(newest.getIntValue("fid"), open.getIntExtra("fid", -1));
        pullUp(list, 13);
        pullUp(list, 13);
    }
}
