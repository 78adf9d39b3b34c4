package cn.evtavio.bbs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import forumstub.ForumServer;

/**
 * The start command's launcher (not a test): starts the stand-in forum server, then MainActivity
 * under Robolectric, the app's host here. It follows each screen the app opens, taps through the
 * guide pages as a first-time user does, and saves a picture of the last screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ForumServer.start();
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("screen: " + screen.getClass().getSimpleName());
        long end = System.currentTimeMillis() + 12000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(cls, next).setup().get();
                System.out.println("screen: " + cls.getSimpleName());
                if (screen.getClass().getSimpleName().equals("SplashActivity")) {
                    // 引导页：翻到最后一页并点击
                    ViewPager pager = (ViewPager) screen.findViewById(R.id.splashPager);
                    pager.setCurrentItem(pager.getAdapter().getCount() - 1);
                    shadowOf(Looper.getMainLooper()).idle();
                    for (int i = 0; i < pager.getChildCount(); i++) {
                        if (pager.getChildAt(i).hasOnClickListeners()) {
                            pager.getChildAt(i).performClick();
                        }
                    }
                }
            }
            Thread.sleep(50);
        }
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // the pictures cross-fade in: draw once to start the fade, let the clock run, draw again
        root.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture of " + screen.getClass().getSimpleName() + ": target/app-start.png");
    }
}
