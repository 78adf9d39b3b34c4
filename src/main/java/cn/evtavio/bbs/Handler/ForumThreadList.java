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
import cn.evtavio.bbs.core.models.Forum;
import cn.evtavio.bbs.core.models.ForumThreadMessage;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxCallBack;

/**
 * A pull-to-refresh thread list for one forum, paged from the server. forum and dataType must be
 * set before the view is created, because onCreateView and refresh read them.
 */
public class ForumThreadList extends Fragment {
    public static final int DATE_TYPE_DATELINE = 1;//发表时间
    public static final int DATE_TYPE_LASTPOST = 2;//回复时间

    private String dataType;
    private Forum forum;

    private boolean hasInit;
    private BbsSwiperRefreshLayout swiper;
    private ListView threadListView;
    private List<BBSThread> threadList;

    private int pageSize = 10;
    /**
     * -1 means no page has been loaded yet.
     */
    private int minIndex = -1;
    private int maxIndex = -1;
    private int recordCount = 0;
    private int totalPages = 0;

    private View view;

    private AdapterForumThreadList adapter;
    private int dateType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_forum_thread_list, container, false);

        swiper = (BbsSwiperRefreshLayout) view.findViewById(R.id.forum_thrad_list_swipercontainer);
        swiper.setDistanceToTriggerSync(100);
        swiper.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        swiper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (swiper.isRefreshing()) {
                    refresh();
                }
            }
        });
        swiper.setOnLoadListener(new BbsSwiperRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                if (swiper.isLoading) {
                    reload();
                }
            }
        });
        swiper.setRefreshing(false);
        swiper.setLoading(false);

        threadListView = (ListView) view.findViewById(R.id.forum_thread_listview);
        threadList = new ArrayList<BBSThread>();
        adapter = new AdapterForumThreadList(getContext(), threadList, LayoutInflater.from(getContext()));
        // dateType is copied to the adapter only here, so it must be set before onCreateView;
        // later calls to setDateType do not reach the adapter.
        adapter.setDateType(dateType);
        threadListView.setAdapter(adapter);
        threadListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    BBSThread bbsThread= (BBSThread) adapter.getItem(position);
                    if (bbsThread != null) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), ThreadDetail.class);
                        Bundle extras = new Bundle();
                        extras.putInt("tid", bbsThread.getTid());
                        extras.putInt("fid", bbsThread.getFid());
                        intent.putExtras(extras);
                        startActivity(intent);
                    }
                } catch (Exception ex) {
                    // Any failure while opening a thread is only logged, so a bad row click does
                    // nothing visible.
                    Util.debug(ex.toString());
                }
            }
        });

        // Only a fragment whose hasInit is false loads page 1 on view creation. This class never
        // sets the flag itself; callers use setHasInit.
        if (!isHasInit()) {
            Util.debug(forum.getName() + "初次加载，刷新首页");
            refresh();
        } else {
            Util.debug(forum.getName() + "再次加载，不刷新首页");
        }

        return view;
    }

    public void refresh() {
        // Refresh always requests page 1 and replaces the list. An empty or null data list leaves
        // the current rows in place and shows an alert.
        Api.getForumThreads(dataType, forum.getFid(), 1, new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                ForumThreadMessage msg = JSON.parseObject(o.toString(), ForumThreadMessage.class);
                if (msg.getData() != null && msg.getData().size() > 0) {
                    setRecordCount(msg.getRecordCount());
                    setTotalPages(msg.getTotalPage());
                    // Pages are appended one after another from page 1, so minIndex stays 1 and
                    // maxIndex takes the page number the server reports.
                    setMinIndex(1);
                    setMaxIndex(msg.getPageindex());
                    setPageSize(msg.getPagesize());
                    adapter.setThreadList(msg.getData());
                    adapter.notifyDataSetChanged();
                } else {
                    Util.alert(getActivity(), "没有更新数据了");
                }

                // Both indicators are cleared on every response so the next pull or load gesture
                // can start again.
                swiper.setRefreshing(false);
                swiper.setLoading(false);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Util.alert(getContext(), "获取数据失败，请检查您的网络连接");

                swiper.setRefreshing(false);
                swiper.setLoading(false);
            }
        });
    }

    public void reload() {
        // Stops once the last loaded page reaches the server's page count. Example: totalPages 5
        // with maxIndex 3 requests page 4; with maxIndex 5 it alerts instead. Before any load, 0
        // <= -1 is false, so page 0 is requested.
        if (getTotalPages() <= getMaxIndex()) {
            Util.alert(getContext(), "没有更多数据了");
            swiper.setLoading(false);
        } else {
            Api.getForumThreads(getDataType(), forum.getFid(), getMaxIndex() + 1, new AjaxCallBack() {
                @Override
                public void onSuccess(Object o) {
                    super.onSuccess(o);
                    ForumThreadMessage msg = JSON.parseObject(o.toString(), ForumThreadMessage.class);
                    if (msg.getData() != null && msg.getData().size() > 0) {
                        setRecordCount(msg.getRecordCount());
                        setTotalPages(msg.getTotalPage());
                        setMinIndex(1);
                        setMaxIndex(msg.getPageindex());
                        setPageSize(msg.getPagesize());
                        // Unlike refresh, the new page is appended to the rows already shown.
                        adapter.addThreadList(msg.getData());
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
                    Util.alert(getContext(), "获取数据失败，请检查您的网络连接");

                    swiper.setRefreshing(false);
                    swiper.setLoading(false);
                }
            });
        }
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public Forum getForum() {
        return forum;
    }

    public void setForum(Forum forum) {
        this.forum = forum;
    }

    public int getMinIndex() {
        return minIndex;
    }

    public void setMinIndex(int minIndex) {
        this.minIndex = minIndex;
    }

    public int getMaxIndex() {
        return maxIndex;
    }

    public void setMaxIndex(int maxIndex) {
        this.maxIndex = maxIndex;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public boolean isHasInit() {
        return hasInit;
    }

    public void setHasInit(boolean hasInit) {
        this.hasInit = hasInit;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getDateType() {
        return dateType;
    }

    public void setDateType(int dateType) {
        this.dateType = dateType;
    }
}
