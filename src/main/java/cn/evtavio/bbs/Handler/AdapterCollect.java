/*
 * Lists favorites, each row showing the saved title and how long ago it was saved, as worded by
 * Util.dateDiff. The adapter holds the caller's list itself: setFavoriteList swaps it, and
 * addFavoriteList appends to it in place, so the list handed in must accept addAll. Neither call
 * redraws anything until notifyDataSetChanged is called.
 */
package cn.evtavio.bbs.Handler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.evtavio.bbs.R;
import cn.evtavio.bbs.core.lib.Util;
import cn.evtavio.bbs.core.models.Favorite;

import java.util.List;

/**
 * My collection rows: title and time of each favorite.
 */
public class AdapterCollect extends BaseAdapter {

    private List<Favorite> favoriteList;
    private LayoutInflater inflater;

    public AdapterCollect(Context context, List<Favorite> favoriteList) {
        this.favoriteList = favoriteList;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // The list must be non-null by the time the list view asks for a count.
        return favoriteList.size();
    }

    @Override
    public Object getItem(int position) {
        return favoriteList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = inflater.inflate(R.layout.listview_collect, parent, false);
        Favorite favorite = favoriteList.get(position);
        ((TextView) view.findViewById(R.id.collect_title)).setText(favorite.getTitle());
        ((TextView) view.findViewById(R.id.collect_date)).setText(Util.dateDiff(favorite.getDateline()));
        return view;
    }

    public void setFavoriteList(List<Favorite> favoriteList) {
        this.favoriteList = favoriteList;
    }

    public void addFavoriteList(List<Favorite> favorites) {
        // Changes the list object the caller passed in, not a copy.
        this.favoriteList.addAll(favorites);
    }
}
