/*
 * Shows the forum sections, grouped, as a pull-to-refresh list. initView first fills the list from
 * the local database so it shows before any network call; a pull-down then calls refresh, which
 * fetches the section list, replaces the stored forums and regroups them. updateListView hands the
 * new groups to the adapter and stops the refresh spinner. onActivityResult swaps the forum list
 * for the result panel when a screen started with request code 1 returns result code 1. initEvent
 * relies on leftTopMenu, so it must run after initView, as onCreate does.
 */
package cn.evtavio.bbs.Handler;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.evtavio.bbs.R;
import cn.evtavio.bbs.core.lib.Api;
import cn.evtavio.bbs.core.lib.DB;
import cn.evtavio.bbs.core.lib.Util;
import cn.evtavio.bbs.core.models.Forum;
import cn.evtavio.bbs.core.models.ForumGroup;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxCallBack;

/*
* 论坛板块列表页面
* */
public class PublicThreadStep1 extends BbsBaseActivity {

    private LinearLayout forumBox;
    private LinearLayout resultBox;

    private List<ForumGroup> forumGroupList;
    private AdapterPublicThreadBanKuai adapter;
    private ListView groupListView;

    private BbsSwiperRefreshLayout swiper;
    private LinearLayout leftTopMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // KitKat (API 19) and newer get a separate layout; both must contain every view id that
        // initView looks up.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            setContentView(R.layout.activity_public_thread_step1_v19);
        }else{
            setContentView(R.layout.activity_public_thread_step1);
        }

        initView();
        initEvent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Util.debug("rq-code:" + requestCode + " rs-code:" + resultCode);
        // Only the pair request 1 / result 1 switches panels; any other code leaves the forum list
        // visible.
        if(requestCode == 1 && resultCode == 1){
            showResultBox();
        }
    }

    public void showResultBox(){
        forumBox.setVisibility(View.GONE);
        resultBox.setVisibility(View.VISIBLE);
    }

    public void initView(){
        forumBox = (LinearLayout) findViewById(R.id.forum_box);
        resultBox = (LinearLayout) findViewById(R.id.result_box);

        //初始化群组适配器，在创建适配器前需要初始化群组列表内容
        forumGroupList = new ArrayList<ForumGroup>();
        // The adapter starts with an empty list and gets real data later through setGroupList, so
        // the ListView can be bound before any data exists.
        adapter = new AdapterPublicThreadBanKuai(PublicThreadStep1.this, forumGroupList);

        //加载群组列表
        groupListView = (ListView) findViewById(R.id.forum_group_list);
        groupListView.setAdapter(adapter);

        //获取frame refresh对象
        swiper = (BbsSwiperRefreshLayout) findViewById(R.id.forum_swipercontainer);
        swiper.setDistanceToTriggerSync(100);

        swiper.setColorSchemeResources(
                android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        swiper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                // refresh runs only while the swiper is in its refreshing state, which
                // updateListView or onFailure later clear.
                if(swiper.isRefreshing()) {
                    refresh();
                }
            }
        });

        //加载更多，这个默认也要有，哪怕不开放接口
        swiper.setOnLoadListener(new BbsSwiperRefreshLayout.OnLoadListener(){
            @Override
            public void onLoad() {

            }
        });

        // Both indicators start off so no spinner shows on first display.
        swiper.setRefreshing(false);
        swiper.setLoading(false);

        //更新列表，注意这个地方需要从获去本地数据库适配内容
        List<Forum> _forums = DB.getForumList(PublicThreadStep1.this);
        // Local data builds the first view; it may be stale or empty until a refresh succeeds.
        forumGroupList = ForumGroup.getForumGroup(_forums);
        adapter.setGroupList(forumGroupList);
        adapter.notifyDataSetChanged();

        //左上角菜单键
        leftTopMenu = (LinearLayout) findViewById(R.id.frg_hp_tophead_left);


    }

    public void refresh(){
        Api.getBanKuai(new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                // The response text is parsed as a JSON array of Forum objects.
                List<Forum> _fs = JSON.parseArray(o.toString(), Forum.class);
                // The old rows are cleared before saving, so sections missing from the response do
                // not linger; the list is then read back so the screen shows exactly what is
                // stored.
                DB.clearForum(PublicThreadStep1.this);
                DB.saveForumList(PublicThreadStep1.this, _fs);
                List<Forum> _forums = DB.getForumList(PublicThreadStep1.this);
                forumGroupList = ForumGroup.getForumGroup(_forums);

                updateListView();
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Util.alert(PublicThreadStep1.this, "获取信息失败，请检查您的网络连接。");
                // The success path stops the spinner in updateListView; without this line a failed
                // request would leave it spinning.
                swiper.setRefreshing(false);
            }
        });
    }

    public void updateListView(){
        // Assigning a new list alone would not update the screen; the adapter needs the new
        // reference and a change notification.
        adapter.setGroupList(forumGroupList);
        adapter.notifyDataSetChanged();

        swiper.setRefreshing(false);
        swiper.setLoading(false);
    }

    public void initEvent(){
        leftTopMenu.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Closing this activity returns to whichever screen started it.
                finish();
            }
        });
    }
}
