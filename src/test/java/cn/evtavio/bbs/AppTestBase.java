package cn.evtavio.bbs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.evtavio.bbs.core.lib.Api;
import cn.evtavio.bbs.core.lib.ApiHttp;
import cn.evtavio.bbs.core.lib.DB;
import cn.evtavio.bbs.core.models.Token;
import cn.evtavio.bbs.core.models.UserProfile;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.tsz.afinal.http.AjaxCallBack;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import forumstub.ForumServer;

/** Starts the stand-in server with fresh data and clears the app's static state before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ForumServer server;

    @Before
    public void resetAppAndServer() throws Exception {
        server = ForumServer.start();
        server.reset();
        setStatic(DB.class, "instance", null);
        ApiHttp.setUserAgent(null);
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds (the app's HTTP answers arrive on it). */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets pending answers arrive when nothing visible is expected to change. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
        }
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static <T extends Activity> T startActivity(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static Intent intentFor(Class<?> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    protected static Intent nextStarted(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    /** Logs in through the app's own API calls and stores token and profile as LoginRegView does. */
    protected Token login(String user, String pwd) {
        final Token[] token = new Token[1];
        final UserProfile[] profile = new UserProfile[1];
        Api.getToken(user, pwd, 0, "", new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                token[0] = JSON.parseObject(o.toString(), Token.class);
                Api.getUserProfile(token[0].getAccess_token(), token[0].getUid(), new AjaxCallBack() {
                    @Override
                    public void onSuccess(Object p) {
                        profile[0] = JSON.parseObject(p.toString(), UserProfile.class);
                    }
                });
            }
        });
        waitFor("login of " + user, () -> profile[0] != null);
        DB.saveToken(RuntimeEnvironment.getApplication(), token[0]);
        DB.saveProfile(RuntimeEnvironment.getApplication(), profile[0]);
        return token[0];
    }

    /** A finger drag from fromY to toY over the view, as a person pulls a list. */
    protected static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, toY, 0));
    }

    /** Scrolls the list to its end and pulls it up, as a person loads more. */
    protected static void pullUp(ListView list) {
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        View swiper = (View) list.getParent();
        drag(swiper, swiper.getHeight() * 0.8f, swiper.getHeight() * 0.2f);
    }

    /**
     * Pulls the list's swiper down at the top. Robolectric never draws, so the spinner's
     * View.onAnimationEnd (whence onRefresh) is called here as drawing would.
     */
    protected static void pullDown(ListView list) {
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup swiper = (ViewGroup) list.getParent();
        drag(swiper, 50, 650);
        View circle = swiper.getChildAt(swiper.getChildAt(0) == list ? 1 : 0);
        for (int i = 0; i < 50 && circle.getAnimation() != null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        try {
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            end.invoke(circle);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps with the network down: every request of the app finds nothing listening. */
    protected static void offline(Steps steps) throws Exception {
        String[] keys = {"http.proxyPort", "https.proxyPort"};
        String[] ports = {System.getProperty(keys[0]), System.getProperty(keys[1])};
        for (String key : keys) {
            System.setProperty(key, "1");
        }
        try {
            steps.run();
        } finally {
            for (int i = 0; i < keys.length; i++) {
                if (ports[i] == null) {
                    System.clearProperty(keys[i]);
                } else {
                    System.setProperty(keys[i], ports[i]);
                }
            }
        }
    }

    /** Pulls the forum list down with the network down: the failure notice shows and the spinner stops. */
    protected static void pullDownOffline(ListView list) throws Exception {
        ShadowToast.reset();
        offline(() -> {
            pullDown(list);
            waitFor("the failure notice", () -> "获取信息失败，请检查您的网络连接。".equals(lastToast()));
        });
        assertFalse(((SwipeRefreshLayout) list.getParent()).isRefreshing());
    }

    /** Keeps every address a WebView loads, the "javascript:app.x(...)" calls too (no JavaScript runs here). */
    @Implements(android.webkit.WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    /** The android.webkit.WebView inside the app's WebView (no X5 core here). */
    protected static android.webkit.WebView page(Activity a, int id) {
        return (android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) a.findViewById(id)).getView();
    }

    /** What the page was given so far; needs @Config(shadows = AppTestBase.RecordingWebView.class). */
    protected static List<String> loaded(android.webkit.WebView page) {
        return ((RecordingWebView) Shadow.extract(page)).loaded;
    }
}
