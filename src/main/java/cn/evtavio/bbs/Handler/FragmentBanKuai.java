package cn.evtavio.bbs.Handler;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Lists forum groups. On creation it shows the forums stored locally; only a pull-to-refresh
 * fetches them from the server.
 */
public class FragmentBanKuai extends Fragment {
    private View view;
    private ListView groupListView;
    private List<ForumGroup> forumGroupList;
    private AdapterBanKuai adapterBanKuai;
    private BbsSwiperRefreshLayout swiper;

    private LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before initView, because the adapter is built with getInflater().
        setInflater(inflater);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view = inflater.inflate(R.layout.fragment_fragment_ban_kuai_v19, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_fragment_ban_kuai, container, false);
        }

        initView();

        return view;
    }

    public void initView() {
        forumGroupList = new ArrayList<ForumGroup>();
        // The adapter gets this empty list first; updateListView later hands it the grouped list
        // built from the DB.
        adapterBanKuai = new AdapterBanKuai(forumGroupList, getContext(), getInflater());

        groupListView = (ListView) view.findViewById(R.id.forum_group_list);
        groupListView.setAdapter(adapterBanKuai);

        swiper = (BbsSwiperRefreshLayout) view.findViewById(R.id.forum_swipercontainer);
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
        // Load-more does nothing; the group list is not paged.
        swiper.setOnLoadListener(new BbsSwiperRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
            }
        });
        // The spinner is turned on here and cleared at once by updateListView after the stored
        // forums are shown.
        swiper.setRefreshing(true);
        swiper.setLoading(false);

        List<Forum> forums = DB.getForumList(getContext());
        forumGroupList = ForumGroup.getForumGroup(forums);
        updateListView();
    }

    public void refresh() {
        Api.getBanKuai(new AjaxCallBack() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                List<Forum> forumList = JSON.parseArray(o.toString(), Forum.class);
                // The local forum table is cleared before saving, so forums missing from the
                // server response disappear. The list is then read back from the DB, so the
                // display shows what was stored.
                DB.clearForum(getContext());
                DB.saveForumList(getContext(), forumList);

                List<Forum> forums = DB.getForumList(getContext());
                forumGroupList = ForumGroup.getForumGroup(forums);
                updateListView();
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Util.alert(getContext(), "获取信息失败，请检查您的网络连接。");
                swiper.setRefreshing(false);
            }
        });
    }

    /**
     * Resets both indicators, ending the spinner for both the stored-data path and a network
     * answer; a failed request ends it in its own callback.
     */
    public void updateListView() {
        adapterBanKuai.setGroupList(forumGroupList);
        adapterBanKuai.notifyDataSetChanged();

        swiper.setRefreshing(false);
        swiper.setLoading(false);
    }

    public List<ForumGroup> getForumGroupList() {
        return forumGroupList;
    }

    public void setForumGroupList(List<ForumGroup> forumGroupList) {
        this.forumGroupList = forumGroupList;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }
}
