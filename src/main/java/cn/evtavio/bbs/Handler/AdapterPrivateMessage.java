/*
 * Renders the private message list. Each row shows the sender's avatar, fetched through Glide from
 * a URL built by Util.getAvator, together with the subject and a relative date. Rows are read from
 * privateMessageList by position, and addMessage appends further messages to that same list.
 */
package cn.evtavio.bbs.Handler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evtavio.bbs.R;
import cn.evtavio.bbs.core.lib.Util;
import cn.evtavio.bbs.core.models.PrivateMessage;

import com.bumptech.glide.Glide;

import java.util.List;

public class AdapterPrivateMessage extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private List<PrivateMessage> privateMessageList;

    @Override
    public int getCount() {
        return privateMessageList.size();
    }

    @Override
    public Object getItem(int position) {
        return privateMessageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public List<PrivateMessage> getPrivateMessageList() {
        return privateMessageList;
    }

    public void setPrivateMessageList(List<PrivateMessage> privateMessageList) {
        this.privateMessageList = privateMessageList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PrivateMessage msg = privateMessageList.get(position);
        View view = inflater.inflate(R.layout.listview_privatemessage, parent, false);
        ImageView img = (ImageView) view.findViewById(R.id.privatemsg_usericon);
        // Sets the bundled small avatar first, so the row shows it until Glide replaces it with
        // the downloaded image.
        img.setImageResource(R.drawable.avatorsmall);
        // The avatar URL is built from the author id turned into a String, with the "big" size
        // argument.
        String avatorUrl = Util.getAvator(String.valueOf(msg.getAuthorid()), "big");
        Glide.with(getContext()).load(avatorUrl).into(img);
        TextView subject = (TextView)view.findViewById(R.id.privatemsg_subject);
        subject.setText(msg.getSubject());
        TextView message = (TextView)view.findViewById(R.id.privatemsg_message);
        // The message text view is filled with the relative date from Util.dateDiff, not with the
        // message body.
        message.setText(Util.dateDiff(msg.getDateline()));
        return view;
    }

    public void addMessage(List<PrivateMessage> privateMessageList) {
        // Appends in place to the list passed in at construction, so that list must be non-null
        // and modifiable. No refresh happens here.
        this.privateMessageList.addAll(privateMessageList);
    }

    public AdapterPrivateMessage(Context context, List<PrivateMessage> privateMessageList) {
        setContext(context);
        setPrivateMessageList(privateMessageList);
        // The inflater is taken from the context argument once, and every getView call reuses it.
        inflater = LayoutInflater.from(context);
    }
}
