/*
 * Shows a list of forum groups, one row per group with the group's name and one tappable TextView
 * for each child forum. Each tap goes through onForumClick, which here opens ForumDetail and which
 * AdapterPublicThreadBanKuai overrides to hand the choice back instead. The adapter keeps the
 * caller's list as it is, so after setGroupList or any change to that list, notifyDataSetChanged
 * must be called before the list redraws.
 */
package cn.evtavio.bbs.Handler;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evtavio.bbs.R;
import cn.evtavio.bbs.core.models.Forum;
import cn.evtavio.bbs.core.models.ForumGroup;

import java.util.List;

/**
 * One row per forum group, holding its child forums; tapping a forum opens ForumDetail with the
 * int extra "fid".
 */
public class AdapterBanKuai extends BaseAdapter {

    private List<ForumGroup> groupList;
    private Context context;
    private LayoutInflater inflater;

    public AdapterBanKuai(List<ForumGroup> groupList, Context context, LayoutInflater inflater) {
        this.groupList = groupList;
        this.context = context;
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        // A null list shows as empty, so the adapter can be built before the groups arrive.
        return groupList == null ? 0 : groupList.size();
    }

    @Override
    public Object getItem(int position) {
        return groupList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call, so no child forum views from an earlier row carry
        // over. Passing parent with attachToRoot false gives the row the parent's layout params
        // without adding it to the list.
        View view = inflater.inflate(R.layout.listview_forum_group, parent, false);
        ForumGroup group = groupList.get(position);
        ((TextView) view.findViewById(R.id.forum_group_name)).setText(group.getName());
        LinearLayout children = (LinearLayout) view.findViewById(R.id.forum_group_children);
        if (group.getChildForums() != null) {
            // forum is final so that the listener made for it keeps that forum. A null child list
            // leaves the row with only its name.
            for (final Forum forum : group.getChildForums()) {
                TextView item = (TextView) inflater.inflate(R.layout.listview_forum_item, children, false);
                item.setText(forum.getName());
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onForumClick(forum);
                    }
                });
                children.addView(item);
            }
        }
        return view;
    }

    // 进入版块详情
    protected void onForumClick(Forum forum) {
        // Starts the screen from the adapter's context. Subclasses replace this whole step.
        Intent intent = new Intent(context, ForumDetail.class);
        intent.putExtra("fid", forum.getFid());
        context.startActivity(intent);
    }

    public void setGroupList(List<ForumGroup> groupList) {
        this.groupList = groupList;
    }
}
