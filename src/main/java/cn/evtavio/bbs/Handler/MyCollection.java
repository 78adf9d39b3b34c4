/*
 * Shows the user's favourites from the server in a list with pull-to-refresh, which reloads page 1
 * and replaces the list, and load-more, which requests the next page and appends it. The token is
 * read once from the cache, and without one both actions only stop the indicators. pageIndex
 * records the last page shown and is shared by both requests. Tapping a favourite whose idtype is
 * "tid" opens ThreadDetail for it; other favourites do nothing.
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
import cn.evtavio.bbs.core.models.Favorite;
import cn.evtavio.bbs.core.models.Token;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxCallBack;

public class MyCollection extends BbsBaseActivity {

    private LinearLayout leftTopMenu;
    private ListView listView;
    private AdapterCollect adapter;
    private BbsSwiperRefreshLayout swiper;
    /**
     * Last page shown; reset to 1 by a successful refresh and raised only when a load-more returns
     * items.
     */
    private int pageIndex = 1;
    private Token token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setContentView(R.layout.activity_my_collection_v19);
        } else {
            setContentView(R.layout.activity_my_collection);
        }

        initView();
        initEvent();
        // The first page is fetched once on creation, with no refresh indicator shown.
        re_fresh();
    }

    public void initView() {
        // Read once; later changes to the stored token do not reach this instance.
        token = DB.getTokenFromCache(this);
        leftTopMenu = (LinearLayout) findViewById(R.id.frg_hp_tophead_left);
        adapter = new AdapterCollect(this, new ArrayList<Favorite>());
        listView = (ListView) findViewById(R.id.collectListView);
        listView.setAdapter(adapter);

        swiper = (BbsSwiperRefreshLayout) findViewById(R.id.collectSwiperRefreshLayout);
        swiper.setDistanceToTriggerSync(100);
        swiper.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        swiper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only refreshes while the layout reports it is refreshing.
                if (swiper.isRefreshing()) {
                    re_fresh();
                }
            }
        });
        swiper.setOnLoadListener(new BbsSwiperRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                if (swiper.isLoading) {
                    re_load();
                }
            }
        });

        // Both indicators start off; every request path below turns them off again when it ends.
        swiper.setRefreshing(false);
        swiper.setLoading(false);
    }

    public void initEvent() {
        leftTopMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Favorite favorite = (Favorite) adapter.getItem(i);
                // Only "tid" favourites open a thread; getObjid is passed as the tid and fid is
                // fixed at 0.
                if (favorite.getIdtype().equals("tid")) {
                    Intent intent = new Intent(MyCollection.this, ThreadDetail.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("tid", favorite.getObjid());
                    bundle.putInt("fid", 0);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
    }

    public void re_fresh() {
        if (token != null) {
            Api.getMyFavorite(token.getAccess_token(), Integer.valueOf(token.getUid()), 1, new AjaxCallBack() {
                @Override
                public void onSuccess(Object o) {
                    super.onSuccess(o);
                    // Any successful response resets paging to page 1, even an empty one, which
                    // keeps the old list and shows an alert.
                    pageIndex = 1;
                    List<Favorite> res = JSON.parseArray(o.toString(), Favorite.class);
                    // The check covers both a null parse result and an empty array.
                    if (res != null && res.size() > 0) {
                        adapter.setFavoriteList(res);
                        adapter.notifyDataSetChanged();
                    } else {
                        Util.alert(MyCollection.this, "没有更新数据了");
                    }
                    swiper.setLoading(false);
                    swiper.setRefreshing(false);
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);
                    swiper.setLoading(false);
                    swiper.setRefreshing(false);
                }
            });
        } else {
            swiper.setLoading(false);
            swiper.setRefreshing(false);
        }
    }

    public void re_load() {
        if (token != null) {
            // Requests the page after the last one shown: with pageIndex 3 it asks for 4, and
            // pageIndex becomes 4 only if items come back, so an empty page leaves 3 and the next
            // load asks for 4 again.
            Api.getMyFavorite(token.getAccess_token(), Integer.valueOf(token.getUid()), pageIndex + 1, new AjaxCallBack() {
                @Override
                public void onSuccess(Object o) {
                    super.onSuccess(o);
                    List<Favorite> res = JSON.parseArray(o.toString(), Favorite.class);
                    if (res != null && res.size() > 0) {
                        pageIndex = pageIndex + 1;
                        adapter.addFavoriteList(res);
                        adapter.notifyDataSetChanged();
                    } else {
                        Util.alert(MyCollection.this, "没有更多数据了");
                    }
                    // Both indicators are cleared on success, on failure and without a token, so
                    // neither keeps spinning whichever gesture started the request.
                    swiper.setLoading(false);
                    swiper.setRefreshing(false);
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);
                    swiper.setLoading(false);
                    swiper.setRefreshing(false);
                }
            });
        } else {
            swiper.setLoading(false);
            swiper.setRefreshing(false);
        }
    }
}
