/*
 * Lists friends with their name, the recent note from the first field entry, and an avatar. It
 * wires follow and unfollow buttons to the API using the cached token. Each button carries its
 * list position as a string tag and the friend's uid as its view id, and the click handlers read
 * both back. Unfollow asks for confirmation first, and on success removes the friend from the
 * backing list and refreshes the list view. A click does nothing when no token is cached.
 */
package cn.evtavio.bbs.Handler;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.evtavio.bbs.R;
import cn.evtavio.bbs.core.lib.Api;
import cn.evtavio.bbs.core.lib.DB;
import cn.evtavio.bbs.core.lib.Util;
import cn.evtavio.bbs.core.models.Friend;
import cn.evtavio.bbs.core.models.FriendField;
import cn.evtavio.bbs.core.models.Token;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import net.tsz.afinal.http.AjaxCallBack;

public class AdapterFriend extends BaseAdapter {

    private Context context;

    private LayoutInflater inflater;

    private List<Friend> friendList;


    @Override
    public int getCount() {
        return friendList.size();
    }

    @Override
    public Object getItem(int i) {
        return friendList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A new row is inflated on every call, and the row itself also carries its position as a
        // string tag.
        View view1 = inflater.inflate(R.layout.listview_friend, viewGroup, false);

        view1.setTag(String.valueOf(i));

        Friend friend = (Friend) getItem(i);

        // 好友名称
        TextView friendName = (TextView) view1.findViewById(R.id.friendName);
        friendName.setText(friend.getUsername());

        // 好友个性签名
        TextView recentNote = (TextView) view1.findViewById(R.id.recentNote);
        List<FriendField> fields = friend.getFields();
        // The note is only set when fields exist; otherwise the layout's default text stays.
        if (fields != null && fields.size() > 0) {
            recentNote.setText(fields.get(0).getRecentnote());
        }

        // 好友头像
        ImageView avator = (ImageView) view1.findViewById(R.id.friendAvator);
        // The avatar URL comes from the uid with a "big" size key, and Glide keeps the image in
        // its disk cache.
        String avatorUrl = Util.getAvator(String.valueOf(friend.getUid()), "big");
        Glide.with(getContext())
                .load(avatorUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(avator);

        // 关注按钮: tag 为列表位置, id 为好友 uid
        RelativeLayout btn_listen = (RelativeLayout) view1.findViewById(R.id.friend_button_listen);
        btn_listen.setTag(String.valueOf(i));
        // Overwriting the view id means this button can no longer be found by
        // R.id.friend_button_listen. The handler reads the uid back through getId.
        btn_listen.setId(friendList.get(i).getUid());
        btn_listen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.debug("关注");

                final Token token = DB.getTokenFromCache(getContext());
                if (token != null) {
                    // The uid comes from the clicked view's id rather than from captured row data.
                    int friendUid = view.getId();
                    // The token's uid is a string parsed to int here, so a non-numeric value
                    // throws NumberFormatException. Success and failure are only logged, and the
                    // row does not change.
                    Api.listenFriend(token.getAccess_token(), Integer.valueOf(token.getUid()), friendUid, new AjaxCallBack() {
                        @Override
                        public void onSuccess(Object o) {
                            super.onSuccess(o);
                            Util.debug(o.toString());
                        }

                        @Override
                        public void onFailure(Throwable t, int errorNo, String strMsg) {
                            super.onFailure(t, errorNo, strMsg);
                            Util.debug(errorNo + " " + strMsg);
                        }
                    });
                }
            }
        });

        // 取消关注按钮: tag 为列表位置, id 为好友 uid
        RelativeLayout btn_unlisten = (RelativeLayout) view1.findViewById(R.id.friend_button_unlisten);
        btn_unlisten.setTag(String.valueOf(i));
        btn_unlisten.setId(friendList.get(i).getUid());
        btn_unlisten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final Token token = DB.getTokenFromCache(getContext());
                if (token != null) {

                    // The position is parsed back from the tag set at bind time. It points at the
                    // right friend only while the list is unchanged since the row was bound.
                    final int index = Integer.valueOf(view.getTag().toString());
                    final int friendUid = view.getId();

                    final Friend f = friendList.get(index);

                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getContext().getResources().getString(R.string.confirm_unlisten_friend));
                    builder.setMessage(getContext().getResources().getString(R.string.confirm_unlisten_friend_message) + " " + f.getUsername() + " 吗?");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // On success, the friend at the captured index is removed and
                            // notifyDataSetChanged redraws the list without that row. On failure
                            // the list is left as is and the error is logged.
                            Api.unlistenFriend(token.getAccess_token(), Integer.valueOf(token.getUid()), friendUid, new AjaxCallBack() {
                                @Override
                                public void onSuccess(Object o) {
                                    super.onSuccess(o);

                                    // 删除好友
                                    friendList.remove(index);
                                    // 刷新数据
                                    notifyDataSetChanged();

                                }

                                @Override
                                public void onFailure(Throwable t, int errorNo, String strMsg) {
                                    super.onFailure(t, errorNo, strMsg);
                                    Util.debug(errorNo + " " + strMsg);
                                }
                            });
                        }
                    });
                    // Cancel only closes the dialog.
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    builder.show();


                }
            }
        });

        return view1;
    }

    public AdapterFriend(Context context, List<Friend> friends) {
        this.setContext(context);
        this.setFriendList(friends);
        // The inflater is derived from the context given here, so the context must be able to
        // inflate the row layout.
        this.inflater = LayoutInflater.from(context);
    }

    public void addFriendList(List<Friend> friends) {
        // Appends to the existing list with no null guard, so a list must have been given to the
        // constructor. The view redraws only after notifyDataSetChanged.
        this.friendList.addAll(friends);
    }

    public List<Friend> getFriendList() {
        return friendList;
    }

    public void setFriendList(List<Friend> friendList) {
        this.friendList = friendList;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
