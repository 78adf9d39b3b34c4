package cn.evtavio.bbs.Handler;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;

import cn.evtavio.bbs.core.models.Forum;
import cn.evtavio.bbs.core.models.ForumGroup;

import java.util.List;

/**
 * The forum group rows of AdapterBanKuai; tapping a forum returns result 201 with the int extra
 * "fid" and closes the screen.
 */
public class AdapterPublicThreadBanKuai extends AdapterBanKuai {

    private static final int RESULT_CHOSE_FORUM = 201;
    private Activity activity;

    public AdapterPublicThreadBanKuai(Activity activity, List<ForumGroup> groupList) {
        super(groupList, activity, LayoutInflater.from(activity));
        this.activity = activity;
    }

    @Override
    protected void onForumClick(Forum forum) {
        Intent intent = new Intent();
        intent.putExtra("fid", forum.getFid());
        activity.setResult(RESULT_CHOSE_FORUM, intent);
        activity.finish();
    }
}
