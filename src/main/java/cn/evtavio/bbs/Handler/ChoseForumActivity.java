/*
 * Shows the cached forum list grouped into sections, and a pull-down gesture replaces that cache
 * with a fresh copy from the server. At creation the list is filled from the local database
 * through ForumGroup.getForumGroup, so it appears without a network call. refresh() fetches the
 * forums, overwrites the stored ones, re-reads them and passes the regrouped list to the adapter
 * through updateListView(). The swipe layout's spinner is stopped on both success and failure. The
 * top-left menu only closes the screen, and the load-more callback does nothing.
 */
package cn.evtavio.bbs.Handler;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.evtavio.bbs.R;
import cn.evtavio.bbs.core.lib.Api;
import cn.evtavio.bbs.core.lib.DB;
import cn.evtavio.bbs.core.lib.Util;
import cn.evtavio.bbs.core.models.Forum;
import cn.evtavio.bbs.core.models.ForumGroup;

import com.alibaba.fastjson.JSON;
import com.tencent.smtt.sdk.WebView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxCallBack;

public class ChoseForumActivity extends BbsBaseActivity {

    private LinearLayout forumBox;
    private LinearLayout resultBox;

    private TextView titleBar;

    private List<ForumGroup> forumGroupList;
    private AdapterPublicThreadBanKuai adapter;
    private ListView groupListView;
    private BbsSwiperRefreshLayout swiper;
    private WebView webView;
    private LinearLayout leftTopMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout depends on the API level: KITKAT (19) and above use the _v19 variant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setContentView(R.layout.activity_chose_forum_v19);
        } else {
            setContentView(R.layout.activity_chose_forum);
        }
        // initView must run before initEvent, because initEvent attaches a listener to
        // leftTopMenu, which is only looked up at the end of initView.
        initView();
        initEvent();
    }

    public void initView() {
        forumBox = (LinearLayout) findViewById(R.id.forum_box);
        resultBox = (LinearLayout) findViewById(R.id.result_box);
        titleBar = (TextView) findViewById(R.id.public_thread_step1_title);

        // The adapter starts with an empty list. A few lines below, the field is replaced by the
        // grouped cache, and setGroupList hands that new list to the adapter.
        forumGroupList = new ArrayList<>();
        adapter = new AdapterPublicThreadBanKuai(this, forumGroupList);

        groupListView = (ListView) findViewById(R.id.forum_group_list);
        groupListView.setAdapter(adapter);

        swiper = (BbsSwiperRefreshLayout) findViewById(R.id.forum_swipercontainer);
        swiper.setDistanceToTriggerSync(100);
        swiper.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        swiper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The isRefreshing check means a request is only sent while the spinner is
                // showing.
                if (swiper.isRefreshing()) {
                    refresh();
                }
            }
        });

        swiper.setOnLoadListener(new BbsSwiperRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // here is no load
            }
        });

        // Both indicators are cleared so the screen opens idle, showing the cached data.
        swiper.setRefreshing(false);
        swiper.setLoading(false);

        List<Forum> _forums = DB.getForumList(this);
        forumGroupList = ForumGroup.getForumGroup(_forums);
        adapter.setGroupList(forumGroupList);
        adapter.notifyDataSetChanged();

        leftTopMenu = (LinearLayout) findViewById(R.id.frg_hp_tophead_left);
    }

    public void refresh() {
        Api.getBanKuai(new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                // The stored forums are cleared before the new ones are saved and then read back
                // from the database. The list therefore shows exactly what was stored, not the raw
                // response.
                List<Forum> _fs = JSON.parseArray(o.toString(), Forum.class);
                DB.clearForum(ChoseForumActivity.this);
                DB.saveForumList(ChoseForumActivity.this, _fs);
                List<Forum> _forums = DB.getForumList(ChoseForumActivity.this);
                forumGroupList = ForumGroup.getForumGroup(_forums);
                updateListView();
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Util.alert(ChoseForumActivity.this, "获取信息失败，请检查您的网络连接。");
                // Only the spinner is stopped here; the list keeps whatever groups it already
                // showed.
                swiper.setRefreshing(false);
            }
        });
    }

    public void initEvent() {
        leftTopMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public void updateListView() {
        adapter.setGroupList(forumGroupList);
        adapter.notifyDataSetChanged();
        // Both indicators are cleared after the adapter has the new groups, which ends the
        // pull-down started in onRefresh.
        swiper.setRefreshing(false);
        swiper.setLoading(false);
    }
}
