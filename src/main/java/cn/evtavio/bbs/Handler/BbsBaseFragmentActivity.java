package cn.evtavio.bbs.Handler;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the screens that hold support fragments. share() hands the thread to Android's own
 * share chooser as text: title, description and link.
 */
public class BbsBaseFragmentActivity extends FragmentActivity {

    public void share(String title, String desc, String url, String pic) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + desc + "\n" + url);
        startActivity(Intent.createChooser(intent, "分享到"));
    }
}
