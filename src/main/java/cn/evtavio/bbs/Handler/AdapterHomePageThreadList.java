/*
 * Builds each row of the home page thread list from a List of BBSThread, picking one of three row
 * layouts by how many attachments a thread has: none, exactly one, or more than one. getView reads
 * the shared threadList by position, fills in subject, author, view count and a relative date,
 * then loads attachment images with Glide into one fixed-size view or into a row of thumbnails
 * sized from the screen width. The constructor must set the context before the inflater, because
 * the inflater is built from getContext(). addThreadList appends pages to the same list, and the
 * caller then refreshes the view.
 */
package cn.evtavio.bbs.Handler;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evtavio.bbs.R;
import cn.evtavio.bbs.core.lib.Util;
import cn.evtavio.bbs.core.models.BBSThread;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

// 首页帖子列表Adapter
public class AdapterHomePageThreadList extends BaseAdapter {

    private Context context;

    /**
     * Backing list for every position. getCount, getItem and getView read it directly, so it must
     * be non-null before the adapter is attached to a list view.
     */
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
        // The row id is just the position, so ids shift when threads are added or removed ahead of
        // a row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BBSThread t = threadList.get(position);
        // A null or empty attachment list selects the text-only layout. Exactly one attachment
        // selects the single-picture layout, and two or more select the multi-picture strip.
        if (threadList.get(position).getAtta() == null || threadList.get(position).getAtta().size() == 0) {
            // Each branch inflates a new row, so the passed convertView is replaced and never
            // reused.
            convertView = inflater.inflate(R.layout.listview_homepage_thread_nopic, parent, false);
            TextView title = (TextView) convertView.findViewById(R.id.forum_title);
            title.setText(t.getSubject());
            TextView author = (TextView) convertView.findViewById(R.id.forum_author);
            author.setText(t.getAuthor());
            TextView threadviews = (TextView) convertView.findViewById(R.id.forum_views);
            // The view count gets the suffix "阅读", so 120 views shows as "120阅读".
            threadviews.setText(String.valueOf(t.getViews()) + "阅读");
            TextView date = (TextView) convertView.findViewById(R.id.forum_date);
            // The raw dateline is handed to Util.dateDiff, and whatever string it returns is shown
            // as is.
            date.setText(Util.dateDiff(t.getDateline()));
        } else {
            if (threadList.get(position).getAtta().size() == 1) {
                convertView = inflater.inflate(R.layout.listview_homepage_thread, parent, false);
                TextView title = (TextView) convertView.findViewById(R.id.forum_title);
                title.setText(t.getSubject());
                TextView author = (TextView) convertView.findViewById(R.id.forum_author);
                author.setText(t.getAuthor());
                TextView threadviews = (TextView) convertView.findViewById(R.id.forum_views);
                threadviews.setText(String.valueOf(t.getViews()) + "阅读");
                TextView date = (TextView) convertView.findViewById(R.id.forum_date);
                date.setText(Util.dateDiff(t.getDateline()));
                ImageView pic = (ImageView) convertView.findViewById(R.id.forum_pic);

                pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (t.getAtta() != null && t.getAtta().size() > 0) {
                    // Only the first attachment's URL is used in the single-picture layout.
                    String picUrl = t.getAtta().get(0).getAttachment();
                    try {
                        // The requested decode size is the width and height that pic's layout
                        // params carry from the XML layout.
                        ViewGroup.LayoutParams params = pic.getLayoutParams();
                        // Glide shows the success placeholder while loading and the failed
                        // placeholder if the load fails. DiskCacheStrategy.ALL keeps both the
                        // source image and the resized result on disk. Any exception thrown while
                        // setting up the request is only printed, and the row is still returned.
                        Glide.with(getContext()).load(picUrl).override(params.width, params.height).crossFade().placeholder(R.drawable.placeholderpic_sucess).error(R.drawable.placeholderpic_failed).diskCacheStrategy(DiskCacheStrategy.ALL).into(pic);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (threadList.get(position).getAtta().size() > 1) {
                convertView = inflater.inflate(R.layout.listview_homepage_thread_multipic, parent, false);
                TextView title = (TextView) convertView.findViewById(R.id.forum_title);
                title.setText(t.getSubject());
                TextView author = (TextView) convertView.findViewById(R.id.forum_author);
                author.setText(t.getAuthor());
                TextView threadviews = (TextView) convertView.findViewById(R.id.forum_views);
                threadviews.setText(String.valueOf(t.getViews()) + "阅读");
                TextView date = (TextView) convertView.findViewById(R.id.forum_date);
                date.setText(Util.dateDiff(t.getDateline()));
                // The box is cleared before thumbnails are added so that its children match only
                // this thread's attachments.
                LinearLayout picboxs = (LinearLayout) convertView.findViewById(R.id.forum_picsbox);
                // 移除所有子view
                picboxs.removeAllViews();

                // 图片宽度计算
                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics dm = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(dm);
                int screen_width = dm.widthPixels;
                // Each thumbnail takes a bit under a third of the screen width. For a 1080 px
                // screen, 1080 / 3.2 = 337.5, cast to 337, minus 10 gives 327, and 327 / 1.5 gives
                // a height of 218.
                final int width = (int) (screen_width / 3.2) - 10;
                final int height = (int) (width / 1.5);

                LinearLayout.LayoutParams multi_img_layout_params = new LinearLayout.LayoutParams(width, height);
                // The same params object, with a 20 px right margin, is shared by every thumbnail
                // in this row.
                multi_img_layout_params.setMargins(0, 0, 20, 0);

                if (t.getAtta() != null && t.getAtta().size() > 0) {
                    FinalBitmap.create(getContext());

                    // One ImageView is created per attachment with no upper bound, so every
                    // picture of the thread is added to the strip in order.
                    for (int i = 0; i < t.getAtta().size(); i++) {
                        ImageView pic = new ImageView(getContext());
                        Glide.with(getContext()).load(t.getAtta().get(i).getAttachment()).override(width, height).crossFade().placeholder(R.drawable.placeholderpic_sucess).error(R.drawable.placeholderpic_failed).diskCacheStrategy(DiskCacheStrategy.ALL).into(pic);
                        pic.setLayoutParams(multi_img_layout_params);
                        pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        picboxs.addView(pic);
                    }
                }
            }
        }


        return convertView;
    }

    /**
     * setContext must run first, because the inflater is created from getContext().
     */
    public AdapterHomePageThreadList(Context context, List<BBSThread> threadList) {
        setContext(context);
        setInflater(LayoutInflater.from(getContext()));
        setThreadList(threadList);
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

    /**
     * Creates an empty list if none was set, then appends in place. This method does not call
     * notifyDataSetChanged, so the caller must.
     */
    public void addThreadList(List<BBSThread> threadList) {
        if (this.threadList == null) {
            this.threadList = new ArrayList<>();
        }
        this.threadList.addAll(threadList);
    }
}
