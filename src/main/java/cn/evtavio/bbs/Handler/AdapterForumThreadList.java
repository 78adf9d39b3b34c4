/*
 * Builds the rows of a thread list and picks one of three layouts by how many attachments a thread
 * has: none, one, or more. Every layout shows the subject, author, view count and a time, and
 * dateType decides whether that time is the post time or the last-reply time. Glide loads
 * pictures, either into the layout's single image view or into a row of image views sized from the
 * screen width. The list is supplied at construction and can grow through addThreadList, but the
 * list view only redraws after notifyDataSetChanged.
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

public class AdapterForumThreadList extends BaseAdapter {

    private Context context;

    private LayoutInflater inflater;

    /**
     * Backing list that getCount and getView index directly, so it must be non-null before the
     * adapter is attached.
     */
    private List<BBSThread> threadList;

    // 最新回复(2) or 最新发布(1)
    private int dateType;

    @Override
    public int getCount() {
        return threadList.size();
    }

    @Override
    public Object getItem(int i) {
        return threadList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so a row's id changes when items are inserted or removed
        // before it.
        return i;
    }

    /**
     * Inflates a fresh row on every call. The recycled view argument is only returned by the final
     * else branch. Each branch repeats the same text binding before its own picture handling.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        View view1;
        final BBSThread t = threadList.get(i);

        // 无图片的列表动态
        if (threadList.get(i).getAtta() == null || threadList.get(i).getAtta().size() == 0) {

            // A null attachment list and an empty one share the text-only layout. The null test
            // must run first, because the later branches call size() directly.
            view1 = inflater.inflate(R.layout.listview_forum_thread_nopic, viewGroup, false);

            // 标题
            TextView title = (TextView) view1.findViewById(R.id.forum_title);
            title.setText(t.getSubject());

            // 作者
            TextView author = (TextView) view1.findViewById(R.id.forum_author);
            author.setText(t.getAuthor());

            // 阅读数
            TextView threadviews = (TextView) view1.findViewById(R.id.forum_views);
            threadviews.setText(String.valueOf(t.getViews()) + "阅读");

            // 发布时间: 根据是 最新回复 还是 最新发布 显示发表时间或者是最后回复时间
            TextView date = (TextView) view1.findViewById(R.id.forum_date);
            // An int field starts at 0, so an unset dateType, or any value matching neither
            // constant, falls to default and shows the post time.
            switch (dateType) {
                // 最新发布
                case ForumThreadList.DATE_TYPE_DATELINE:
                    Util.debug("最新发布");
                    date.setText(Util.dateDiff(t.getDateline()));
                    break;
                // 最新回复
                case ForumThreadList.DATE_TYPE_LASTPOST:
                    Util.debug("最新回复");
                    date.setText(Util.dateDiff(t.getLastpost()));
                    break;
                default:
                    Util.debug("默认-最新发布");
                    date.setText(Util.dateDiff(t.getDateline()));
                    break;
            }

        }

        // 一张图片的列表动态
        else if (threadList.get(i).getAtta().size() == 1) {

            // A thread with one attachment reuses the image view declared in the layout instead of
            // creating one.
            view1 = inflater.inflate(R.layout.listview_forum_thread, viewGroup, false);

            // 标题
            TextView title = (TextView) view1.findViewById(R.id.forum_title);
            title.setText(t.getSubject());

            // 作者
            TextView author = (TextView) view1.findViewById(R.id.forum_author);
            author.setText(t.getAuthor());

            // 阅读数
            TextView threadviews = (TextView) view1.findViewById(R.id.forum_views);
            threadviews.setText(String.valueOf(t.getViews()) + "阅读");

            // 发布时间: 根据是 最新回复 还是 最新发布 显示发表时间或者是最后回复时间
            TextView date = (TextView) view1.findViewById(R.id.forum_date);
            switch (dateType) {
                // 最新发布
                case ForumThreadList.DATE_TYPE_DATELINE:
                    Util.debug("最新发布");
                    date.setText(Util.dateDiff(t.getDateline()));
                    break;
                // 最新回复
                case ForumThreadList.DATE_TYPE_LASTPOST:
                    Util.debug("最新回复");
                    date.setText(Util.dateDiff(t.getLastpost()));
                    break;
                default:
                    Util.debug("默认-最新发布");
                    date.setText(Util.dateDiff(t.getDateline()));
                    break;
            }

            ImageView pic = (ImageView) view1.findViewById(R.id.forum_pic);
            pic.setScaleType(ImageView.ScaleType.CENTER_CROP); //设置图片居中显示在ImageView中

            if (t.getAtta() != null && t.getAtta().size() > 0) {
                String picUrl = t.getAtta().get(0).getAttachment();
                try {

                    // The override size is read from the image view's layout params, so Glide
                    // decodes the picture at the size the layout declares. Any exception raised
                    // while building the request is printed, and the row is still returned without
                    // a picture.
                    ViewGroup.LayoutParams params=pic.getLayoutParams();
                    int width=params.width;
                    int height=params.height;

                    // Glide 处理图片显示
                    Glide.with(context)
                            .load(picUrl)
                            .override(width, height)
                            .crossFade()
                            .placeholder(R.drawable.placeholderpic_sucess)
                            .error(R.drawable.placeholderpic_failed)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(pic);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }

        else if (threadList.get(i).getAtta().size() > 1) {

            view1 = inflater.inflate(R.layout.listview_forum_thread_multipic, viewGroup, false);

            // 标题
            TextView title = (TextView) view1.findViewById(R.id.forum_title);
            title.setText(t.getSubject());

            // 作者
            TextView author = (TextView) view1.findViewById(R.id.forum_author);
            author.setText(t.getAuthor());

            // 阅读数
            TextView threadviews = (TextView) view1.findViewById(R.id.forum_views);
            threadviews.setText(String.valueOf(t.getViews()) + "阅读");

            // 发布时间: 根据是 最新回复 还是 最新发布 显示发表时间或者是最后回复时间
            TextView date = (TextView) view1.findViewById(R.id.forum_date);
            switch (dateType) {
                // 最新发布
                case ForumThreadList.DATE_TYPE_DATELINE:
                    Util.debug("最新发布");
                    date.setText(Util.dateDiff(t.getDateline()));
                    break;
                // 最新回复
                case ForumThreadList.DATE_TYPE_LASTPOST:
                    Util.debug("最新回复");
                    date.setText(Util.dateDiff(t.getLastpost()));
                    break;
                default:
                    Util.debug("默认-最新发布");
                    date.setText(Util.dateDiff(t.getDateline()));
                    break;
            }

            LinearLayout picboxs = (LinearLayout) view1.findViewById(R.id.forum_picsbox);
            // Clears any children the layout itself declares, so that the box ends up holding
            // exactly one image per attachment.
            picboxs.removeAllViews();

            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            int screen_width = dm.widthPixels; //屏幕的宽
            // Each thumbnail is about a third of the screen. For a 1080 px wide screen: 1080 / 3.2
            // - 10 = 327.5, truncated to 327, and the height is 327 / 1.5 = 218. Three images plus
            // their 20 px margins then take 1041 px.
            int width = (int) (screen_width / 3.2 - 10);
            int height = (int) (width / 1.5);

            LinearLayout.LayoutParams multi_img_layout_params =
                    new LinearLayout.LayoutParams(width, height);
            // Every image in this row shares the same params object, including its 20 px right
            // margin.
            multi_img_layout_params.setMargins(0, 0, 20, 0);

            if (t.getAtta() != null && t.getAtta().size() > 0) {
                FinalBitmap.create(getContext());
                // Each attachment gets its own new image view, and there is no upper limit on how
                // many.
                for (int j = 0; j < t.getAtta().size(); j++) {
                    ImageView pic = new ImageView(getContext());
                    pic.setScaleType(ImageView.ScaleType.CENTER_CROP); //设置图片居中显示在ImageView中

                    // Glide 处理图片显示
                    Glide.with(context)
                            .load(t.getAtta().get(j).getAttachment())
                            .override(width, height)
                            .crossFade()
                            .placeholder(R.drawable.placeholderpic_sucess)
                            .error(R.drawable.placeholderpic_failed)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(pic);

                    pic.setLayoutParams(multi_img_layout_params);
                    picboxs.addView(pic);
                }
            }
        }

        // 其他情况沿用传入的View
        else {
            view1 = view;
        }

        return view1;
    }

    /**
     * The inflater is passed in by the caller, whereas the other adapters derive theirs from the
     * context.
     */
    public AdapterForumThreadList(Context context, List<BBSThread> bbsThreads, LayoutInflater inflater) {
        this.setThreadList(bbsThreads);
        this.setContext(context);
        this.setInflater(inflater);
    }

    /**
     * Creates the list on first use, so appending works even when the adapter was constructed with
     * null.
     */
    public void addThreadList(List<BBSThread> threads) {
        if (this.threadList == null) {
            this.threadList = new ArrayList<>();
        }
        this.threadList.addAll(threads);
    }

    public List<BBSThread> getThreadList() {
        return threadList;
    }

    public void setThreadList(List<BBSThread> threadList) {
        this.threadList = threadList;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public int getDateType() {
        return dateType;
    }

    /**
     * getView reads this on every bind, so a change only affects rows bound afterwards.
     */
    public void setDateType(int dateType) {
        this.dateType = dateType;
    }
}
