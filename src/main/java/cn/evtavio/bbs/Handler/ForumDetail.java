package cn.evtavio.bbs.Handler;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evtavio.bbs.R;
import cn.evtavio.bbs.core.lib.DB;
import cn.evtavio.bbs.core.lib.Util;
import cn.evtavio.bbs.core.models.Forum;
import cn.evtavio.bbs.core.models.Token;

/**
 * Shows one forum: a title bar, a three-tab nav bar and a ViewPager whose cursor strip follows the
 * swipe.
 */
public class ForumDetail extends BbsBaseFragmentActivity {
    private static final int REQUEST_CODE_FATIE_SUCCESS = 300;//发帖成功后回调
    private static final int REQUEST_CODE_FATIE_FAILED = 301;//发帖失败后回调

    private Forum forum = null;
    private ViewPager viewPager;
    private AdapterForumDetailViewPager adapter;
    private FrameLayout cursorBar;
    private LinearLayout cursor;
    private int screenWidth;
    LinearLayout.LayoutParams params;

    private TextView forumTitleView;

    private LinearLayout tophead_btn_left;
    private LinearLayout tophead_btn_right;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setContentView(R.layout.activity_forum_detail_v19);
        } else {
            setContentView(R.layout.activity_forum_detail);
        }

        Bundle extras = getIntent().getExtras();
        // A missing or non-positive fid, or a forum absent from the local DB, skips initView, so
        // the layout shows with no title and no listeners.
        if (extras.containsKey("fid") && extras.getInt("fid") > 0) {
            int fid = extras.getInt("fid");

            forum = DB.getForum(this, fid);
            if (forum != null) {
                initView();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Both screens are started with request code 1, so only the result code tells a login
        // outcome (100/101) from a posting outcome.
        switch (resultCode) {
            case 100:
                Util.debug("登录回调，登录成功");
                break;

            case 101:
                Util.debug("登录回调，登录失败");
                break;

            // After a successful post, the new thread is opened using the fid and tid that the
            // posting screen returned.
            case REQUEST_CODE_FATIE_SUCCESS:
                Util.debug("发帖成功");
                Bundle bundle = intent.getExtras();
                int fid = bundle.getInt("fid");
                int tid = bundle.getInt("tid");

                Intent intent1 = new Intent(this, ThreadDetail.class);
                Bundle extras = new Bundle();
                extras.putInt("tid", tid);
                extras.putInt("fid", fid);
                intent1.putExtras(extras);
                startActivity(intent1);
                break;

            case REQUEST_CODE_FATIE_FAILED:

                break;

            default:
                break;
        }
    }

    public void initView() {
        forumTitleView = (TextView) findViewById(R.id.forum_title);
        forumTitleView.setText(forum.getName());

        tophead_btn_left = (LinearLayout) findViewById(R.id.frg_hp_tophead_left);
        tophead_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tophead_btn_right = (LinearLayout) findViewById(R.id.frg_hp_tophead_right);
        tophead_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A cached token decides the path: without one the login screen opens; with one
                // the posting screen opens, taking the forum id under the key "forumid".
                Token token = DB.getTokenFromCache(ForumDetail.this);
                if (token == null) {
                    Util.debug("发布帖子前请先登录");
                    Intent it = new Intent(ForumDetail.this, LoginReg.class);
                    startActivityForResult(it, 1);
                } else {
                    Intent intent1 = new Intent(ForumDetail.this, FaTie.class);
                    Bundle extras = new Bundle();
                    extras.putInt("forumid", forum.getFid());
                    intent1.putExtras(extras);
                    startActivityForResult(intent1, 1);
                }
            }
        });

        screenWidth = Util.getScreenWidth(this);

        LinearLayout navbar = (LinearLayout) findViewById(R.id.navbar);
        for (int i = 0; i < navbar.getChildCount(); i++) {
            LinearLayout v = (LinearLayout) navbar.getChildAt(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    v.getLayoutParams());
            // Every nav child gets one third of the screen width, matching the cursor width set
            // below.
            params.width = screenWidth / 3;

            v.setLayoutParams(params);
            // The child's id is replaced by its index so the click handler can use it directly as
            // the pager page number.
            v.setId(i);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id =  v.getId();
                    viewPager.setCurrentItem(id);
                }
            });
        }


        cursor = (LinearLayout)findViewById(R.id.forum_detail_cursor);
        params = new LinearLayout.LayoutParams(
                cursor.getLayoutParams());
        params.width = screenWidth / 3;
        cursor.setLayoutParams(params);

        viewPager = (ViewPager) findViewById(R.id.forum_detail_pager);
        adapter = new AdapterForumDetailViewPager(getSupportFragmentManager(), forum);
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // A full page swipe moves positionOffsetPixels across one screen width, so
                // dividing by 3 moves the cursor one tab width. Example: screenWidth 1080,
                // position 1, offset 540 gives 360 + 180 = 540.
                params.setMargins(screenWidth * position / 3 + positionOffsetPixels / 3, 0, 0, 0);
                cursor.setLayoutParams(params);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
}
