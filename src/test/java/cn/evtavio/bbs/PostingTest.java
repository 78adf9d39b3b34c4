/*
 * Tests thread posting in FaTie, with the forum either chosen in ChoseForumActivity or passed in
 * by the caller. It covers picture upload from a ClipData picker and the approval, ban and
 * refused-token outcomes. It also covers the forum lists of ChoseForumActivity and
 * PublicThreadStep1. Each activity is started on its own, so results are relayed by hand with
 * receiveResult, and server.data() confirms what was stored. loadForums fills the local forum
 * table first in the tests that need forum names and types.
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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import cn.evtavio.bbs.Handler.*;
import cn.evtavio.bbs.core.lib.Api;
import cn.evtavio.bbs.core.lib.DB;
import cn.evtavio.bbs.core.models.Forum;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import net.tsz.afinal.http.AjaxCallBack;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

/** New thread (FaTie), choose forum (ChoseForumActivity), forum list step 1 (PublicThreadStep1). */
public class PostingTest extends AppTestBase {

    // the forum list into the DB, as MainActivity loads it at start
    private void loadForums() {
        // A one-element array lets the anonymous callback set a flag that the waiting lambda
        // reads.
        final boolean[] done = new boolean[1];
        // onSuccess parses the reply as a Forum list and saves it with DB.saveForumList. Only
        // success is handled, so the wait finishes only on success.
        Api.getBanKuai(new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                DB.saveForumList(RuntimeEnvironment.getApplication(), JSON.parseArray(o.toString(), Forum.class));
                done[0] = true;
            }
        });
        waitFor("forum list", () -> done[0]);
    }


    // "group:forum,forum;" for each row of a forum list, or taps the forum named tap
    private static String forums(ListView list, String tap) {
        // Builds text such as "groupA:f1,f2;groupB:f3;" and taps the child whose text equals tap.
        String s = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built from the adapter rather than read from the screen, so rows that are
            // off screen are included.
            View row = list.getAdapter().getView(i, null, list);
            s += ((TextView) row.findViewById(R.id.forum_group_name)).getText() + ":";
            ViewGroup children = row.findViewById(R.id.forum_group_children);
            for (int j = 0; j < children.getChildCount(); j++) {
                TextView f = (TextView) children.getChildAt(j);
                // A comma goes between forums and a semicolon after the last one in a group.
                s += f.getText() + (j + 1 < children.getChildCount() ? "," : ";");
                // With tap null, equals never matches and nothing is clicked.
                if (f.getText().toString().equals(tap)) {
                    f.performClick();
                }
            }
        }
        return s;
    }

    /**
     * When junk is above zero the file holds that many 'x' bytes instead of a picture.
     */
    private static Uri picture(String name, int junk) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        if (junk > 0) {
            byte[] b = new byte[junk];
            Arrays.fill(b, (byte) 'x');
            out.write(b);
            ShadowBitmapFactory.setAllowInvalidImageData(false); // a decoder refuses it, so yasuoPic sends it as it is
        } else {
            // Otherwise the file is a valid 40 by 30 PNG.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        out.close();
        return Uri.fromFile(f);
    }

    private static void type(Activity a, String subject, String message) {
        ((EditText) a.findViewById(R.id.public_thread_subject)).setText(subject);
        ((EditText) a.findViewById(R.id.public_thread_message)).setText(message);
    }

    private JSONObject thread(int tid) {
        // get() throws if no thread has this tid.
        return server.data().getJSONArray("threads").toJavaList(JSONObject.class).stream()
                .filter(t -> t.getIntValue("tid") == tid).findFirst().get();
    }

    // the caller hands FaTie's result back and opens the new thread
    private static void opensNewThread(Activity caller, Intent toFaTie, FaTie fatie) {
        // FaTie reports a successful post with result code 300.
        assertEquals(300, shadowOf(fatie).getResultCode());
        Intent result = shadowOf(fatie).getResultIntent();
        // The caller receives FaTie's result, and must then start ThreadDetail for the new thread.
        shadowOf(caller).receiveResult(toFaTie, 300, result);
        Intent opened = nextStarted(caller);
        assertEquals(ThreadDetail.class.getName(), opened.getComponent().getClassName());
        assertEquals(result.getIntExtra("tid", -1), opened.getIntExtra("tid", 0));
        // Both posting tests post to forum 10.
        assertEquals(10, opened.getIntExtra("fid", 0));
    }

    @Test
    public void newThreadFromHomeChoosesForumAndOpensIt() throws Exception {
        login("tester", "pass123");
        loadForums();
        MainTabActivity main = startActivity(MainTabActivity.class, null);
        // The top-right button opens FaTie with no forum, so FaTie starts ChoseForumActivity at
        // once.
        main.findViewById(R.id.frg_hp_tophead_right).performClick();
        Intent toFaTie = nextStarted(main);
        FaTie fatie = startActivity(FaTie.class, toFaTie);
        Intent toChose = nextStarted(fatie);
        ChoseForumActivity chose = startActivity(ChoseForumActivity.class, toChose);
        // Tapping the forum finishes the chooser with its result set.
        forums((ListView) chose.findViewById(R.id.forum_group_list), "城市论坛");
        // The chooser's code and intent are relayed to FaTie.
        shadowOf(fatie).receiveResult(toChose, shadowOf(chose).getResultCode(), shadowOf(chose).getResultIntent());

        assertEquals("版块：城市论坛", ((TextView) fatie.findViewById(R.id.public_thread_forum_name)).getText().toString());
        // The thread type box becomes visible once the chosen forum's types have loaded.
        waitFor("thread types", () -> fatie.findViewById(R.id.thread_types_box).getVisibility() == View.VISIBLE);
        Spinner type1 = fatie.findViewById(R.id.thread_type1), type2 = fatie.findViewById(R.id.thread_type2);
        assertEquals("交流", type1.getItemAtPosition(2));
        assertEquals("二手", type2.getItemAtPosition(1));
        // Positions 2 and 1 are stored as typeid 2 and typeid2 4. Idling delivers the selection
        // callbacks before sending.
        type1.setSelection(2);
        type2.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();

        type(fatie, "新帖标题", "新帖内容");
        fatie.findViewById(R.id.thread_public_btn_public).performClick();
        // A second tap while the first send is under way is refused with the do-not-repeat toast.
        fatie.findViewById(R.id.thread_public_btn_public).performClick();
        assertEquals(fatie.getString(R.string.donot_repeat_public_thread), lastToast());
        // The activity finishes when the post succeeds.
        waitFor("post sent", fatie::isFinishing);
        Intent result = shadowOf(fatie).getResultIntent();
        JSONObject t = thread(result.getIntExtra("tid", 0));
        assertEquals("新帖标题", t.getString("subject"));
        assertEquals(2, t.getIntValue("typeid"));
        assertEquals(4, t.getIntValue("typeid2"));
        // The result's tid and pid must name a stored post of the new thread.
        assertTrue(server.data().getJSONArray("posts").toJavaList(JSONObject.class).stream()
                .anyMatch(p -> p.getIntValue("tid") == t.getIntValue("tid") && p.getIntValue("pid") == result.getIntExtra("pid", 0)));
        opensNewThread(main, toFaTie, fatie);
    }

    @Test
    public void picturesUploadOneByOneAfterTheThread() throws Exception {
        login("tester", "pass123");
        loadForums();
        // Started from ForumDetail with fid 10, FaTie gets its forum and so opens no chooser.
        ForumDetail detail = startActivity(ForumDetail.class, intentFor(ForumDetail.class).putExtra("fid", 10));
        detail.findViewById(R.id.frg_hp_tophead_right).performClick();
        Intent toFaTie = nextStarted(detail);
        FaTie fatie = startActivity(FaTie.class, toFaTie);
        assertNull(nextStarted(fatie));
        assertEquals("版块：城市论坛", ((TextView) fatie.findViewById(R.id.public_thread_forum_name)).getText().toString());

        // Storage permission is granted so the camera button goes straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        fatie.findViewById(R.id.thread_public_btn_camera).performClick();
        Intent picker = nextStarted(fatie);
        ClipData clip = ClipData.newRawUri("", picture("a.png", 0));
        // 1048577 bytes is one byte over 1 MiB. This picture is expected to fail with the
        // out-of-range toast.
        clip.addItem(new ClipData.Item(picture("big.png", 1048577)));
        clip.addItem(new ClipData.Item(picture("c.png", 0)));
        Intent picked = new Intent();
        picked.setClipData(clip);
        // The picker returns RESULT_OK with three URIs in its ClipData, and the grid shows all
        // three, including the large one.
        shadowOf(fatie).receiveResult(picker, Activity.RESULT_OK, picked);
        GridView grid = fatie.findViewById(R.id.pic_review_grid);
        assertEquals(3, grid.getAdapter().getCount());

        type(fatie, "带图的帖子", "三张图");
        fatie.findViewById(R.id.thread_public_btn_public).performClick();
        // The activity finishes only after the pictures have been handled.
        waitFor("uploads", fatie::isFinishing);
        assertTrue(ShadowToast.showedToast(fatie.getString(R.string.upload_attachemnts_outof_range)));
        // The expected mark for each picture in order: uploaded, failed, uploaded.
        int[] marks = {R.id.review_pic_status_ok, R.id.review_pic_status_failed, R.id.review_pic_status_ok};
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, grid.getAdapter().getView(i, null, grid).findViewById(marks[i]).getVisibility());
        }
        // Only the two pictures that uploaded are stored as attachments.
        assertEquals(2, thread(shadowOf(fatie).getResultIntent().getIntExtra("tid", 0)).getJSONArray("atta").size());
        opensNewThread(detail, toFaTie, fatie);
    }

    @Test
    public void emptyFieldsRefusedAndApprovalForumClosesWithoutResult() throws Exception {
        // not logged in: the login screen opens instead
        FaTie guest = startActivity(FaTie.class, intentFor(FaTie.class).putExtra("forumid", 13));
        // As a guest, FaTie finishes immediately and starts LoginReg.
        assertTrue(guest.isFinishing());
        assertEquals(LoginReg.class.getName(), nextStarted(guest).getComponent().getClassName());

        login("tester", "pass123");
        loadForums();
        FaTie fatie = startActivity(FaTie.class, intentFor(FaTie.class).putExtra("forumid", 13));
        // Baseline thread count, used to show that the refused sends stored nothing.
        int threads = server.data().getJSONArray("threads").size();
        View send = fatie.findViewById(R.id.thread_public_btn_public);
        type(fatie, "", "内容");
        send.performClick();
        assertEquals(fatie.getString(R.string.please_enter_thread_title), lastToast());
        type(fatie, "标题", "");
        send.performClick();
        assertEquals(fatie.getString(R.string.please_enter_thread_content), lastToast());
        // settle(200) leaves time for any stray request before the count is compared.
        settle(200);
        assertEquals(threads, server.data().getJSONArray("threads").size());

        type(fatie, "新人报到", "大家好");
        send.performClick();
        waitFor("post sent", fatie::isFinishing);
        // Forum 13 needs approval. FaTie shows the approval toast and finishes canceled without an
        // intent, and the new tid appears in pendingTids.
        assertEquals(fatie.getString(R.string.public_thread_needauth), lastToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fatie).getResultCode());
        assertNull(shadowOf(fatie).getResultIntent());
        assertEquals(View.GONE, fatie.findViewById(R.id.thread_types_box).getVisibility());
        JSONObject t = thread(server.data().getJSONArray("pendingTids").getIntValue(0));
        assertEquals(13, t.getIntValue("fid"));
        assertEquals("新人报到", t.getString("subject"));
    }

    @Test
    public void bannedUserAndRefusedTokenGetTheirMessages() throws Exception {
        login("banned", "pass789");
        loadForums();
        FaTie fatie = startActivity(FaTie.class, intentFor(FaTie.class).putExtra("forumid", 10));
        type(fatie, "标题", "内容");
        fatie.findViewById(R.id.thread_public_btn_public).performClick();
        // The banned account's send ends in the banned toast.
        waitFor("404", () -> fatie.getString(R.string.public_bannded_message).equals(lastToast()));

        server.reset(); // the cached token is no longer live
        fatie.findViewById(R.id.thread_public_btn_public).performClick();
        // The start toast is shown at once on send, before any reply arrives.
        assertEquals(fatie.getString(R.string.start_public_thread), lastToast());
        waitFor("401", () -> fatie.getString(R.string.public_thread_now_in_auth).equals(lastToast()));
        // After the refused token the activity stays open.
        assertFalse(fatie.isFinishing());
    }

    @Test
    public void choseForumRefreshesFromServerAndReturnsFid() throws Exception {
        ChoseForumActivity chose = startActivity(ChoseForumActivity.class, intentFor(ChoseForumActivity.class));
        ListView list = chose.findViewById(R.id.forum_group_list);
        // The list is empty until the first refresh.
        assertEquals(0, list.getAdapter().getCount());
        // A failed pull-down comes first, so the following pull-down must still work.
        pullDownOffline(list);
        pullDown(list);
        waitFor("forums", () -> list.getAdapter().getCount() == 2);
        // Tapping the food forum finishes the chooser with code 201 and fid 11.
        assertEquals("舟山生活:城市论坛,美食;站务:新人报到;", forums(list, "美食"));
        assertTrue(chose.isFinishing());
        assertEquals(201, shadowOf(chose).getResultCode());
        assertEquals(11, shadowOf(chose).getResultIntent().getIntExtra("fid", 0));
    }

    @Test
    public void forumListStep1RefreshesAndShowsResultBox() throws Exception {
        login("tester", "pass123");
        PublicThreadStep1 step = startActivity(PublicThreadStep1.class, intentFor(PublicThreadStep1.class));
        ListView list = step.findViewById(R.id.forum_group_list);
        assertEquals(0, list.getAdapter().getCount());
        pullDownOffline(list);
        pullDown(list);
        waitFor("forums", () -> list.getAdapter().getCount() == 2);
        // This list has one more forum in the second group than the chooser's list. Passing null
        // taps nothing.
        assertEquals("舟山生活:城市论坛,美食;站务:内部交流,新人报到;", forums(list, null));

        // On request 1, result code 2 shows forum_box, and result code 1 hides it and shows
        // result_box.
        shadowOf(step).callOnActivityResult(1, 2, null);
        assertEquals(View.VISIBLE, step.findViewById(R.id.forum_box).getVisibility());
        shadowOf(step).callOnActivityResult(1, 1, null);
        assertEquals(View.GONE, step.findViewById(R.id.forum_box).getVisibility());
        assertEquals(View.VISIBLE, step.findViewById(R.id.result_box).getVisibility());
    }
}
