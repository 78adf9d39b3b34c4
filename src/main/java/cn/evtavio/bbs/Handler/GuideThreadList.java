/*
 * Lists the forum guide threads of one guideType in a pull-to-refresh list, loading pages through
 * Api.getGuide and parsing each response into GuidePageInfo. guideType and dateType must be set
 * through the setters before the view is created, because initView gives dateType to the adapter
 * and calls refresh straight away. refresh loads page 1 and replaces the list. reload requests
 * maxIndex + 1, appends the results, then takes maxIndex from the page index the response reports.
 * Every callback ends by clearing both swiper indicators. Tapping a row opens ThreadDetail with
 * that thread's tid and fid.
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
import android.widget.ListView;

import cn.evtavio.bbs.R;
import cn.evtavio.bbs.core.lib.Api;
import cn.evtavio.bbs.core.lib.Util;
import cn.evtavio.bbs.core.models.BBSThread;
import cn.evtavio.bbs.core.models.GuidePageInfo;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxCallBack;

public class GuideThreadList extends Fragment {

    private View view;
    /**
     * Guide category passed unchanged to every Api.getGuide call; it must be set before
     * onCreateView.
     */
    private String guideType;
    /**
     * Holds DATE_TYPE_DATELINE or DATE_TYPE_LASTPOST. It is copied to the adapter only once, in
     * initView, so setDateType after the view exists does not reach the adapter.
     */
    private int dateType;
    private ListView listView;
    private AdapterGuideList adapter;
    private BbsSwiperRefreshLayout swiper;
    private List<BBSThread> threadList;
    /**
     * Default value until the first successful page arrives; after that it is overwritten from
     * each response.
     */
    private int pageSize = 10;
    /**
     * A value of -1 means no page has loaded yet, and refresh sets both to 1. If reload runs
     * before any successful refresh, it requests page 0 (-1 + 1).
     */
    private int minIndex = -1;
    private int maxIndex = -1;
    /**
     * recordCount and totalPages are copied from each successful response.
     */
    private int recordCount = 0;
    private int totalPages = 0;
    /**
     * The two values accepted for dateType.
     */
    public static final int DATE_TYPE_DATELINE = 1;
    public static final int DATE_TYPE_LASTPOST = 2;

    public GuideThreadList() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_guide_thread_list, container, false);

        initView();

        return view;
    }

    public void initView() {

        threadList = new ArrayList<>();
        listView = (ListView)view.findViewById(R.id.guide_thread_list);
        adapter = new AdapterGuideList(getContext(), threadList);
        // The only point where dateType reaches the adapter.
        adapter.setDateType(this.dateType);
        listView.setAdapter(adapter);


        swiper = (BbsSwiperRefreshLayout)view.findViewById(R.id.guide_swipercontainer);
        swiper.setDistanceToTriggerSync(100);// 设置手指在屏幕下拉多少距离会触发下拉刷新
        swiper.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        swiper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (swiper.isRefreshing()) {
                    refresh();
                }
            }});
        swiper.setOnLoadListener(new BbsSwiperRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                if (swiper.isLoading) {
                    reload();
                }
            }});
        swiper.setRefreshing(false);
        swiper.setLoading(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any exception from the cast or from starting the activity is only logged, so a
                // bad tap never crashes the list.
                try {
                    BBSThread bbsThread = (BBSThread) adapter.getItem(position);
                    if (bbsThread != null) {
                        Intent intent = new Intent(getActivity(), ThreadDetail.class);
                        Bundle bundle = new Bundle();
                        // tid and fid tell ThreadDetail which thread and forum to show.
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

        // The first load starts as soon as the views are wired, so guideType must already be set.
        refresh();

    }

    public void refresh() {
        Util.debug("refresh");
        // Always requests page 1, whatever minIndex and maxIndex hold.
        Api.getGuide(guideType, 1, new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                GuidePageInfo info = JSON.parseObject(o.toString(), GuidePageInfo.class);
                if (info.getData() != null && info.getData().size() > 0) {
                    // A refresh resets the loaded range to page 1 alone, matching setThreadList,
                    // which drops any pages appended earlier.
                    minIndex = 1;
                    maxIndex = 1;
                    totalPages = info.getTotalPage();
                    recordCount = info.getRecordCount();
                    pageSize = info.getPageSize();
                    adapter.setThreadList(info.getData());
                    adapter.notifyDataSetChanged();
                } else {
                    // Empty data leaves both the list and the page range unchanged.
                    Util.alert(getActivity(), "没有更新数据了");
                }
                swiper.setRefreshing(false);
                swiper.setLoading(false);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                swiper.setRefreshing(false);
                swiper.setLoading(false);
            }
        });
    }

    public void reload() {
        Util.debug("reload");
        // Requests the page after the highest one loaded; for example, after a refresh maxIndex is
        // 1, so page 2 is requested.
        Api.getGuide(guideType, maxIndex + 1, new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                GuidePageInfo info = JSON.parseObject(o.toString(), GuidePageInfo.class);
                if (info.getData() != null && info.getData().size() > 0) {
                    // maxIndex comes from the page index in the response, not from the number
                    // requested. After an empty or failed response it is unchanged, so the same
                    // page is requested next time.
                    maxIndex = info.getPageIndex();
                    totalPages = info.getTotalPage();
                    recordCount = info.getRecordCount();
                    pageSize = info.getPageSize();
                    adapter.addThreads(info.getData());
                    adapter.notifyDataSetChanged();
                } else {
                    Util.alert(getActivity(), "没有更多数据了");
                }
                swiper.setRefreshing(false);
                swiper.setLoading(false);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                // Failures show no alert; the indicators are just cleared.
                swiper.setRefreshing(false);
                swiper.setLoading(false);
            }
        });
    }

    public String getGuideType() {
        return guideType;
    }

    public void setGuideType(String guideType) {
        this.guideType = guideType;
    }

    public int getDateType() {
        return dateType;
    }

    public void setDateType(int dateType) {
        this.dateType = dateType;
    }
}
