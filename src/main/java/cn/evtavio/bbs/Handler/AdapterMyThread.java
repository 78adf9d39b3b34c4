/*
 * Lists the current user's threads, one freshly inflated row per BBSThread, showing the subject, a
 * replies/views counter and who posted last and when. All reads go through the threadList given to
 * the constructor, and addThreadList appends to that same list.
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
import cn.evtavio.bbs.core.models.BBSThread;

import java.util.List;

public class AdapterMyThread extends BaseAdapter {

    private Context context;

    private List<BBSThread> threadList;

    private LayoutInflater inflater;

    @Override
    public int getCount() {
        return threadList.size();
    }

    @Override
    public Object getItem(int position) {
        return threadList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a new row on every call and ignores convertView.
        View view = inflater.inflate(R.layout.listview_my_thread, parent, false);
        BBSThread thread = (BBSThread) this.getItem(position);
        TextView thread_title = (TextView) view.findViewById(R.id.mythread_title);
        thread_title.setText(thread.getSubject());
        TextView thread_views = (TextView) view.findViewById(R.id.mythread_views);
        // Shows replies before views in brackets, so 3 replies and 120 views display as "[3/120]".
        thread_views.setText("[" + thread.getReplies() + "/" + thread.getViews() + "]");
        TextView thread_review = (TextView) view.findViewById(R.id.mythread_review);
        // Combines the last poster's name with the relative time that Util.dateDiff derives from
        // the lastpost value.
        thread_review.setText("最后发帖：" + thread.getLastposter() + "/" + Util.dateDiff(thread.getLastpost()));

        return view;
    }

    public AdapterMyThread(Context context, List<BBSThread> threadList) {
        setContext(context);
        setThreadList(threadList);
        // The inflater comes from the context argument, not from getContext().
        inflater = LayoutInflater.from(context);
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public List<BBSThread> getThreadList() {
        return threadList;
    }

    public void setThreadList(List<BBSThread> threadList) {
        this.threadList = threadList;
    }

    public void addThreadList(List<BBSThread> threadList) {
        // Appends in place to the list set earlier, so that list must be non-null and modifiable.
        // No refresh is triggered here.
        this.threadList.addAll(threadList);
    }
}
