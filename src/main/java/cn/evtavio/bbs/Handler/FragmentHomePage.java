/*
 * Shows the forum's home thread list in a pull-to-refresh list with paged loading, plus a button
 * for posting a thread and an avatar shortcut to the user tab. onCreateView inflates a layout
 * chosen by SDK level, wires the views in initView, attaches click handlers in initEvent, then
 * calls refresh to load page 1. refresh replaces the adapter's rows and resets the page counter,
 * while reload asks for the page after maxIndex and appends it, so both rely on totalPage and
 * maxIndex. Both network callbacks finish by clearing the swiper's refreshing and loading flags so
 * the next gesture can start a new request. onResume reloads the avatar from the cached token each
 * time the fragment comes back.
 */
package cn.evtavio.bbs.Handler;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.evtavio.bbs.R;
import cn.evtavio.bbs.core.lib.Api;
import cn.evtavio.bbs.core.lib.DB;
import cn.evtavio.bbs.core.lib.RoundImageView;
import cn.evtavio.bbs.core.lib.Util;
import cn.evtavio.bbs.core.models.BBSThread;
import cn.evtavio.bbs.core.models.HomePageThreadPageInfo;
import cn.evtavio.bbs.core.models.Token;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxCallBack;

public class FragmentHomePage extends Fragment {

    private View view;
    private BbsSwiperRefreshLayout swiper;
    private ListView listView;
    private AdapterHomePageThreadList adapter;

    /**
     * totalPage and maxIndex decide whether reload may fetch more; maxIndex is the highest page
     * loaded so far and is reset to 1 by refresh.
     */
    private int totalPage, minIndex, maxIndex, pageSize, recordCount;

    private List<BBSThread> threadList;

    /**
     * Matched against resultCode, not requestCode, in onActivityResult; when this code arrives the
     * returned extras carry the new thread's fid and tid.
     */
    private static final int REQUEST_CODE_FATIE_SUCCESS = 300;
    private static final int REQUEST_CODE_FATIE_FAILED = 301;

    private LinearLayout top_right_menu;
    private RoundImageView avator;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            view = inflater.inflate(R.layout.fragment_fragment_home_page_v19, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_fragment_home_page, container, false);
        }

        // 初始化组件
        initView();

        // 对组件设置事件Listener
        initEvent();

        refresh();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkAvator();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Switches on resultCode because FaTie is started with requestCode 1, so the request code
        // does not tell outcomes apart; login outcomes 100 and 101 are only logged here.
        switch (resultCode) {
            case 100:
                Util.debug("登录回调，登录成功");
                break;
            case 101:
                Util.debug("登录回调，登录失败");
                break;
            case REQUEST_CODE_FATIE_SUCCESS:
                Util.debug("发帖成功");
                // data and its extras must be non-null for this case; the fid and tid are
                // forwarded under the same keys the list click uses, so ThreadDetail opens the
                // thread just posted.
                Bundle bundle = data.getExtras();
                int fid = bundle.getInt("fid");
                int tid = bundle.getInt("tid");

                Intent intent = new Intent(getActivity(), ThreadDetail.class);
                Bundle b = new Bundle();
                b.putInt("tid", tid);
                b.putInt("fid", fid);
                intent.putExtras(b);
                startActivity(intent);
                break;
        }
    }

    public void initView() {
        swiper = (BbsSwiperRefreshLayout) view.findViewById(R.id.homepage_thread_swiper);
        // The list must be pulled 100 units before a refresh fires.
        swiper.setDistanceToTriggerSync(100);
        swiper.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        swiper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads page 1 only while the swiper still reports a refresh, so a late callback
                // after the flag was cleared does nothing.
                if (swiper.isRefreshing()) {
                    refresh();
                }
            }
        });
        swiper.setOnLoadListener(new BbsSwiperRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // Same guard for the load-more gesture, which goes to reload and appends the next
                // page.
                if (swiper.isLoading) {
                    reload();
                }
            }
        });
        // Both flags start cleared; refresh from onCreateView does not set them, so the first load
        // shows no spinner.
        swiper.setRefreshing(false);
        swiper.setLoading(false);

        listView = (ListView) view.findViewById(R.id.homepage_thred_listview);

        // 预先设置数据为空
        threadList = new ArrayList<>();
        // The empty list is only the adapter's starting data; later pages reach the adapter
        // through setThreadList and addThreadList rather than through this field.
        adapter = new AdapterHomePageThreadList(getContext(), threadList);
        listView.setAdapter(adapter);

        top_right_menu = (LinearLayout) view.findViewById(R.id.frg_hp_tophead_right);

        avator = (RoundImageView) view.findViewById(R.id.frg_hp_tophead_left_avator);
    }

    public void initEvent() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // The row position goes to the adapter's item; any exception from the lookup,
                    // cast or activity start is logged, and the tap is then ignored.
                    BBSThread bbsThread = (BBSThread) adapter.getItem(i);
                    if (bbsThread != null) {
                        Intent intent = new Intent(getActivity(), ThreadDetail.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("tid", bbsThread.getTid());
                        bundle.putInt("fid", bbsThread.getFid());
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                } catch (Exception ex) {
                    Util.debug(ex.toString());
                }
            }
        });

        top_right_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A cached token decides the path: without one the user is sent to LoginReg, with
                // one the post screen opens.
                Token token = DB.getTokenFromCache(getContext());
                if (token == null) {
                    Util.debug("发布帖子前请先登录");
                    Intent intent = new Intent(getActivity(), LoginReg.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), FaTie.class);
                    Bundle bundle = new Bundle();
                    // forumid 0 is passed to FaTie, and requestCode 1 makes its result return to
                    // onActivityResult.
                    bundle.putInt("forumid", 0);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1);
                }
            }
        });

        avator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches the main tab activity to tab index 4 instead of opening a new screen.
                MainTabActivity.getInstance().ShowTab(4);
            }
        });
    }

    /**
     * Loads the middle-size avatar for the cached user; with no token the current image stays as
     * it is.
     */
    public void checkAvator() {
        Token token = DB.getTokenFromCache(getContext());
        if (token != null) {
            String avatorPic = Util.getAvator(token.getUid(), "middle");
            Glide.with(getActivity()).load(avatorPic).into(avator);
        }
    }

    public void refresh() {
        // Always asks for page 1, so a pull-down drops every appended page.
        Api.getHomePageThreadList(1, new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);

                HomePageThreadPageInfo msg = JSON.parseObject(o.toString(), HomePageThreadPageInfo.class);

                totalPage = msg.getTotalPage();
                // Both indexes are fixed at 1 here rather than read from the response, so the next
                // reload requests page 2.
                minIndex = 1;
                maxIndex = 1;
                pageSize =msg.getPageSize();
                recordCount = msg.getRecordCount();

                // Replaces the adapter's rows with the first page instead of appending.
                adapter.setThreadList(msg.getData());
                adapter.notifyDataSetChanged();

                swiper.setRefreshing(false);
                swiper.setLoading(false);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // On failure only the gesture flags are cleared; the rows and page counters stay
                // unchanged.
                super.onFailure(t, errorNo, strMsg);

                swiper.setRefreshing(false);
                swiper.setLoading(false);
            }
        });
    }

    public void reload() {
        // With totalPage 3 and maxIndex 3 the user sees the "no more data" alert; with maxIndex 2
        // page 3 is requested.
        if (totalPage <= maxIndex) {
            Util.alert(getContext(), "没有更多数据了");
            swiper.setLoading(false);
        } else {
            Api.getHomePageThreadList(maxIndex+1, new AjaxCallBack() {
                @Override
                public void onSuccess(Object o) {
                    super.onSuccess(o);

                    HomePageThreadPageInfo msg = JSON.parseObject(o.toString(), HomePageThreadPageInfo.class);

                    totalPage = msg.getTotalPage();
                    // maxIndex is taken from the page index in the response, so the next reload
                    // continues from whatever page the server reports.
                    maxIndex = msg.getPageIndex();
                    pageSize = msg.getPageSize();
                    recordCount = msg.getRecordCount();

                    // Appends the new page to the rows already shown.
                    adapter.addThreadList(msg.getData());
                    adapter.notifyDataSetChanged();

                    swiper.setRefreshing(false);
                    swiper.setLoading(false);
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    // A failed load keeps maxIndex as it was, so the next load gesture asks for
                    // the same page again.
                    super.onFailure(t, errorNo, strMsg);

                    swiper.setRefreshing(false);
                    swiper.setLoading(false);
                }
            });
        }
    }

}
