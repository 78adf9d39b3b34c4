/*
 * Drives the login screen and the user center through Robolectric, against the forum server that
 * AppTestBase resets before each test, and then checks both the screens and what DB holds. A login
 * is tested by typing the fields, clicking the button and pumping the looper until the screen
 * finishes; the result code, the returned token extra and the stored token, profile and follow
 * lists are then compared. Robolectric only records the intents that an activity starts, so the
 * user center tests do the login themselves with login() and hand the result back through
 * receiveResult. After each step they check which of the login box, profile box and logout button
 * are visible.
 */
package cn.evtavio.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.evtavio.bbs.Handler.FragmentUserCenter;
import cn.evtavio.bbs.Handler.LoginReg;
import cn.evtavio.bbs.Handler.MainTabActivity;
import cn.evtavio.bbs.Handler.MyCollection;
import cn.evtavio.bbs.Handler.MyFriend;
import cn.evtavio.bbs.Handler.MyThreads;
import cn.evtavio.bbs.core.lib.DB;
import cn.evtavio.bbs.core.models.Token;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Login (LoginReg) and user center (FragmentUserCenter, tab 4 of MainTabActivity). */
public class AccountTest extends AppTestBase {

    /**
     * Server path of the login request; hits and tlsHits count the requests that reached it.
     */
    private static final String AUTH = "/zsbbsapi/v2/auth/index.php";
    /**
     * Application context passed to every DB call; AppTestBase.login saves into the same one, so
     * both see the same stored rows.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Fills all four login fields and clicks login. The spinner index picks the security question:
     * with 0 an empty answer is accepted, and with 1 it is refused.
     */
    private static void type(Activity a, String user, String pwd, int question, String answer) {
        ((EditText) a.findViewById(R.id.loginview_input_user)).setText(user);
        ((EditText) a.findViewById(R.id.loginview_input_pwd)).setText(pwd);
        ((Spinner) a.findViewById(R.id.loginview_spinner)).setSelection(question);
        ((EditText) a.findViewById(R.id.loginview_input_safeAnswer)).setText(answer);
        // Spinner selection callbacks are delivered through the main looper, so idling lets the
        // selection take effect (it can show the answer box) before the click reads the fields.
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.loginview_btn_login).performClick();
    }

    /**
     * Looks the view up inside the user center fragment found by its tab tag; the fragment and its
     * view exist only once tab 4 has been made current and the looper idled, which is why callers
     * do both first.
     */
    private static View ucView(MainTabActivity main, int id) {
        return ((FragmentUserCenter) main.getSupportFragmentManager().findFragmentByTag("我的")).getView().findViewById(id);
    }

    @Test
    public void rightLoginSavesTokenProfileAndFollowsAndReturns100() {
        // Plants a follow of uid 2999, which the server's data does not return, so the assertion
        // at the end can prove that login replaces the follow list instead of adding to it.
        DB.follow(ctx, 1001, "tester", 2999, "stale");
        LoginReg a = startActivity(LoginReg.class, intentFor(LoginReg.class));
        type(a, "tester", "pass123", 0, "");
        // Login answers arrive asynchronously; the assertions below rely on the screen finishing
        // only after the token, profile and follows have been stored.
        waitFor("login screen to finish", a::isFinishing);
        assertEquals("登录成功", lastToast());
        // Equal counts mean that each request made to the login path used TLS.
        assertEquals("the login went over TLS", server.hits(AUTH), server.tlsHits(AUTH));
        // 100 is the result code the user center accepts as a login; the token comes back as a
        // JSON string extra that parses into Token.
        assertEquals(100, shadowOf(a).getResultCode());
        Token back = JSON.parseObject(shadowOf(a).getResultIntent().getStringExtra("token"), Token.class);
        Token saved = DB.getTokenFromCache(ctx);
        assertEquals("1001", back.getUid());
        assertEquals(saved.getAccess_token(), back.getAccess_token());
        assertEquals("tester", DB.getProfile(ctx).getUsername());
        // Three follows in each direction for uid 1001 come from the server's data for this user.
        assertEquals(3, DB.getMyFollow(ctx, 1001).size());
        assertEquals(3, DB.getFollowMe(ctx, 1001).size());
        assertTrue(DB.isFollow(ctx, 1001, 2002));
        assertFalse("the old follows are dropped", DB.isFollow(ctx, 1001, 2999));
    }

    @Test
    public void emptyFieldsAndUnansweredQuestionAreRefusedWithoutRequest() {
        LoginReg a = startActivity(LoginReg.class, intentFor(LoginReg.class));
        // An empty user name is refused before any request is sent, with a toast.
        type(a, "", "pass123", 0, "");
        assertEquals("用户名和密码不能为空", lastToast());
        type(a, "tester", "", 0, "");
        // The empty password shows the same text again, so it is the count of 2, not the text,
        // that proves a second refusal.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("用户名和密码不能为空", lastToast());
        // Question 1 with an empty answer must show the answer box and a different toast.
        type(a, "asker", "pass456", 1, "");
        assertEquals(View.VISIBLE, a.findViewById(R.id.safe_answer_box).getVisibility());
        assertEquals("请填写您的安全问题", lastToast());
        // Keeps idling for 300 ms, so that any request that had been sent would have reached the
        // server before the zero count is checked.
        settle(300);
        assertEquals(0, server.hits(AUTH));
        assertFalse(a.isFinishing());
        assertNull(DB.getTokenFromCache(ctx));
    }

    @Test
    public void wrongPasswordOrAnswerAlertsFailureAndRightAnswerLogsIn() {
        LoginReg a = startActivity(LoginReg.class, intentFor(LoginReg.class));
        String failed = "登录失败，请检查用户名、密码或安全问题";
        type(a, "tester", "wrong", 0, "");
        // A failed login shows only as a toast, so the wait polls the latest toast text.
        waitFor("wrong password alert", () -> failed.equals(lastToast()));
        type(a, "asker", "pass456", 1, "李四");
        // Both failures show the same text, so the count of 2 is what tells the second alert from
        // the first.
        waitFor("wrong answer alert", () -> ShadowToast.shownToastCount() == 2 && failed.equals(lastToast()));
        assertFalse(a.isFinishing());
        assertNull(DB.getTokenFromCache(ctx));
        // The same user and question with the other answer logs in as uid 1002, so the answer
        // really is checked.
        type(a, "asker", "pass456", 1, "王芳");
        waitFor("login with the answer", a::isFinishing);
        assertEquals(100, shadowOf(a).getResultCode());
        assertEquals("1002", DB.getTokenFromCache(ctx).getUid());
    }

    @Test
    public void backAreaClosesWithNothingSaved() {
        LoginReg a = startActivity(LoginReg.class, intentFor(LoginReg.class));
        ((EditText) a.findViewById(R.id.loginview_input_user)).setText("tester");
        ((EditText) a.findViewById(R.id.loginview_input_pwd)).setText("pass123");
        // The top-left back area closes the screen with RESULT_CANCELED and hides the login panel,
        // even with both fields filled, and sends no request.
        a.findViewById(R.id.plugin_loginref_tophead_left).performClick();
        assertTrue(a.isFinishing());
        assertEquals(View.GONE, a.findViewById(R.id.plugin_loginreg).getVisibility());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        settle(300);
        assertEquals(0, server.hits(AUTH));
        assertNull(DB.getTokenFromCache(ctx));
    }

    @Test
    public void userCenterLogsInShowsProfileOpensListsAndLogsOut() {
        MainTabActivity main = startActivity(MainTabActivity.class, intentFor(MainTabActivity.class));
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(4);
        shadowOf(Looper.getMainLooper()).idle();
        // Logged out, only the login box shows.
        assertEquals(View.VISIBLE, ucView(main, R.id.uc_login_box).getVisibility());
        assertEquals(View.GONE, ucView(main, R.id.uc_profile_box).getVisibility());
        assertEquals(View.GONE, ucView(main, R.id.uc_logout).getVisibility());

        // The click only records an intent for LoginReg, so login() below stands in for that
        // screen and stores the token and profile in DB before the result is delivered.
        ucView(main, R.id.uc_login_box).performClick();
        Intent started = nextStarted(main);
        assertEquals(LoginReg.class.getName(), started.getComponent().getClassName());
        Token token = login("tester", "pass123");
        shadowOf(main).receiveResult(started, 100, new Intent().putExtra("token", JSON.toJSONString(token)));
        // The profile box appears once the user center has read the profile; the name, the group
        // title and the credits line are compared verbatim.
        waitFor("profile box", () -> ucView(main, R.id.uc_profile_box).getVisibility() == View.VISIBLE);
        assertEquals("tester", ((TextView) ucView(main, R.id.uc_profile_name)).getText().toString());
        assertEquals("注册会员", ((TextView) ucView(main, R.id.uc_profile_group)).getText().toString());
        assertEquals("积分：120", ((TextView) ucView(main, R.id.uc_profile_credits)).getText().toString());
        assertEquals(View.GONE, ucView(main, R.id.uc_login_box).getVisibility());
        assertEquals(View.VISIBLE, ucView(main, R.id.uc_logout).getVisibility());
        // Glide loads the avatar; a GlideDrawable in the view means that load has finished.
        waitFor("avatar", () -> ((ImageView) ucView(main, R.id.uc_avator)).getDrawable() instanceof GlideDrawable);

        // Logged in, each of the three entries opens its own screen, in the order given by both
        // arrays.
        int[] nav = {R.id.mycollection, R.id.myfriend, R.id.mythread};
        Class<?>[] screens = {MyCollection.class, MyFriend.class, MyThreads.class};
        for (int i = 0; i < nav.length; i++) {
            ucView(main, nav[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted(main).getComponent().getClassName());
        }

        // Adds a follow so that logout can be seen clearing the follows of uid 1001 along with the
        // token and the profile.
        DB.follow(ctx, 1001, "tester", 2001, "海风");
        ucView(main, R.id.uc_logout).performClick();
        assertNull(DB.getTokenFromCache(ctx));
        assertNull(DB.getProfile(ctx));
        assertTrue(DB.getMyFollow(ctx, 1001).isEmpty());
        assertEquals(View.VISIBLE, ucView(main, R.id.uc_login_box).getVisibility());
        assertEquals(View.GONE, ucView(main, R.id.uc_profile_box).getVisibility());
        assertEquals(View.GONE, ucView(main, R.id.uc_logout).getVisibility());

        // logged out again while the profile is on its way: its answer does no harm
        login("tester", "pass123");
        String profile = "/zsbbsapi/v2/userprofile/index.php";
        // Counts the profile requests so far, so the wait below can tell when the request caused
        // by this login result has reached the server.
        int asked = server.hits(profile);
        ucView(main, R.id.uc_login_box).performClick();
        // The result carries no token extra, yet a profile request follows, so the user center
        // works from what login() saved in DB.
        shadowOf(main).receiveResult(nextStarted(main), 100, new Intent());
        // Logout happens before the looper is idled, so the profile answer can only arrive after
        // it.
        ucView(main, R.id.uc_logout).performClick();
        waitFor("the profile request", () -> server.hits(profile) > asked);
        // Lets that late answer be handled before checking that no token was written back.
        settle(300);
        assertNull(DB.getTokenFromCache(ctx));
    }

    @Test
    public void loggedOutListsOnlyAskToLogIn() {
        MainTabActivity main = startActivity(MainTabActivity.class, intentFor(MainTabActivity.class));
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(4);
        shadowOf(Looper.getMainLooper()).idle();
        int[] nav = {R.id.mycollection, R.id.myfriend, R.id.mythread};
        for (int i = 0; i < nav.length; i++) {
            ucView(main, nav[i]).performClick();
            // Logged out, each click only adds one toast; the count rising by one per click shows
            // that each entry refused on its own.
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertEquals("请先登录", lastToast());
        }
        // None of the three clicks started a screen.
        assertNull(nextStarted(main));
    }
}
