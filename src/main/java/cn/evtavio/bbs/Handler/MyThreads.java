/*
 * Lists the threads the signed-in user has posted, with pull-to-refresh for page 1 and load-more
 * for later pages. onCreate sets the layout for the Android version, then calls initView,
 * initEvent and refresh in that order. refresh replaces the adapter's rows, reload appends the
 * next page, and both track progress in the shared pageIndex and stop both swiper indicators when
 * they finish. Tapping a row opens ThreadDetail for that thread's ids.
 */
package cn.evtavio.bbs.Handler;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.evtavio.bbs.R;
import cn.evtavio.bbs.core.lib.Api;
import cn.evtavio.bbs.core.lib.DB;
import cn.evtavio.bbs.core.lib.Util;
import cn.evtavio.bbs.core.models.BBSThread;
import cn.evtavio.bbs.core.models.Token;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxCallBack;

public class MyThreads extends BbsBaseActivity {

    private BbsSwiperRefreshLayout swiper;
    private ListView listView;
    private AdapterMyThread adapter;

    private LinearLayout leftTopMenu;

    /**
     * Last page successfully shown. The first load is page 1, and each load that returns rows
     * moves it one forward.
     */
    private int pageIndex = 1;
    /**
     * Cached login from initView. When it is null, no request is made and the gestures only clear
     * their indicators.
     */
    private Token token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Devices on API 19 and above use the _v19 layout; both layouts need the ids read in
        // initView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setContentView(R.layout.activity_my_threads_v19);
        } else {
            setContentView(R.layout.activity_my_threads);
        }
        // initView must run first because initEvent and refresh use the views, adapter and token
        // it sets.
        initView();
        initEvent();
        refresh();
    }

    public void initView() {
        this.token = DB.getTokenFromCache(this);
        this.swiper = (BbsSwiperRefreshLayout) findViewById(R.id.myThreadSwiperRefreshLayout);
        this.swiper.setDistanceToTriggerSync(100);
        this.swiper.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        this.swiper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only a swiper that is actually refreshing triggers a fetch, so a stale callback
                // after the indicator was cleared is ignored.
                if (MyThreads.this.swiper.isRefreshing()) {
                    refresh();
                }
            }
        });
        this.swiper.setOnLoadListener(new BbsSwiperRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // Mirrors the refresh guard, using the swiper's isLoading field.
                if (MyThreads.this.swiper.isLoading) {
                    reload();
                }
            }
        });
        // Both indicators start off; the initial data comes from the refresh call in onCreate.
        this.swiper.setRefreshing(false);
        this.swiper.setLoading(false);
        this.listView = (ListView) findViewById(R.id.myThreadListView);
        this.leftTopMenu = (LinearLayout) findViewById(R.id.frg_hp_tophead_left);
        // Starts with no threads; setThreadList and addThreadList fill it later.
        this.adapter = new AdapterMyThread(this, new ArrayList<BBSThread>());
        this.listView.setAdapter(this.adapter);
    }

    public void initEvent() {
        this.listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The position maps straight to an adapter item, since the list has no header rows
                // added here.
                BBSThread thread = (BBSThread)MyThreads.this.adapter.getItem(i);

                // 跳转
                Intent intent = new Intent(MyThreads.this, ThreadDetail.class);
                Bundle bundle = new Bundle();
                // Passed as int extras under the keys tid and fid.
                bundle.putInt("tid", thread.getTid());
                bundle.putInt("fid", thread.getFid());
                intent.putExtras(bundle);
                MyThreads.this.startActivity(intent);
            }
        });
        this.leftTopMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyThreads.this.finish();
            }
        });
    }

    public void refresh() {
        if (this.token != null) {
            // Always requests page 1 regardless of pageIndex.
            Api.getMyThread(this.token.getAccess_token(), Integer.valueOf(this.token.getUid()), 1, new AjaxCallBack() {
                @Override
                public void onSuccess(Object o) {
                    super.onSuccess(o);
                    List<BBSThread> res = JSON.parseArray(o.toString(), BBSThread.class);
                    if (res != null && res.size() > 0) {
                        // pageIndex is reset only when the first page has rows. An empty answer
                        // keeps both the old rows and the old paging position and just shows an
                        // alert.
                        MyThreads.this.pageIndex = 1;
                        adapter.setThreadList(res);
                        adapter.notifyDataSetChanged();
                    } else {
                        Util.alert(MyThreads.this, "没有更新数据了");
                    }
                    // Runs for both outcomes of the parse, so the indicator stops whichever
                    // gesture started it.
                    MyThreads.this.swiper.setRefreshing(false);
                    MyThreads.this.swiper.setLoading(false);
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);
                    // The error code and message are only logged; the user sees no alert on
                    // failure.
                    Util.debug(errorNo + " " + strMsg);
                    MyThreads.this.swiper.setRefreshing(false);
                    MyThreads.this.swiper.setLoading(false);
                }
            });
        } else {
            this.swiper.setRefreshing(false);
            this.swiper.setLoading(false);
        }
    }

    public void reload() {
        if (this.token != null) {
            // Asks for the page after the last one shown, e.g. pageIndex 3 requests page 4.
            Api.getMyThread(this.token.getAccess_token(), Integer.valueOf(this.token.getUid()), this.pageIndex + 1, new AjaxCallBack() {
                @Override
                public void onSuccess(Object o) {
                    super.onSuccess(o);
                    List<BBSThread> res = JSON.parseArray(o.toString(), BBSThread.class);
                    if (res != null && res.size() > 0) {
                        // Moves forward only when rows came back. On an empty page or a failure it
                        // stays, so the next load requests the same page again.
                        MyThreads.this.pageIndex = MyThreads.this.pageIndex + 1;
                        // Adds the new threads after the existing rows.
                        adapter.addThreadList(res);
                        adapter.notifyDataSetChanged();
                    } else {
                        Util.alert(MyThreads.this, "没有更多数据了");
                    }
                    MyThreads.this.swiper.setRefreshing(false);
                    MyThreads.this.swiper.setLoading(false);
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);
                    Util.debug(errorNo + " " + strMsg);
                    MyThreads.this.swiper.setRefreshing(false);
                    MyThreads.this.swiper.setLoading(false);
                }
            });
        } else {
            this.swiper.setRefreshing(false);
            this.swiper.setLoading(false);
        }
    }
}
