/*
 * Builds the rows of the guide thread list and picks a layout by attachment count: none, one, or
 * several. Every layout shows the subject, author, view count and a time, and dateType, compared
 * against GuideThreadList's constants, picks the post time or the last-reply time. Glide loads
 * pictures either into the layout's single image view or into a row of views sized from the screen
 * width. The adapter derives its inflater from the context, and addThreads appends to the list the
 * constructor received.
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

import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class AdapterGuideList extends BaseAdapter {

    private Context context;

    private LayoutInflater inflater;

    /**
     * Backing list that getCount and getView index directly and addThreads extends; it must be
     * non-null.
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
        // The position doubles as the id, so ids shift when the list changes ahead of a row.
        return i;
    }

    /**
     * Inflates a fresh row for each call. The recycled view is only returned by the final else
     * branch, and every branch repeats the same text binding.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        View view1;
        final BBSThread t = threadList.get(i);

        // 无图片的列表动态
        if (threadList.get(i).getAtta() == null || threadList.get(i).getAtta().size() == 0) {

            // A null attachment list and an empty one both use the text-only layout. The null test
            // runs first because later branches call size() directly.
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
            // An unset dateType is 0, so it, like any value matching neither GuideThreadList
            // constant, falls to default and shows the post time.
            switch (dateType) {
                // 最新发布
                case GuideThreadList.DATE_TYPE_DATELINE:
                    date.setText(Util.dateDiff(t.getDateline()));
                    break;
                // 最新回复
                case GuideThreadList.DATE_TYPE_LASTPOST:
                    date.setText(Util.dateDiff(t.getLastpost()));
                    break;
                default:
                    date.setText(Util.dateDiff(t.getDateline()));
                    break;
            }

        }

        // 一张图片的列表动态
        else if (threadList.get(i).getAtta().size() == 1) {

            // One attachment reuses the image view declared in the single-picture layout.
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
                case GuideThreadList.DATE_TYPE_DATELINE:
                    date.setText(Util.dateDiff(t.getDateline()));
                    break;
                // 最新回复
                case GuideThreadList.DATE_TYPE_LASTPOST:
                    date.setText(Util.dateDiff(t.getLastpost()));
                    break;
                default:
                    date.setText(Util.dateDiff(t.getDateline()));
                    break;
            }

            ImageView pic = (ImageView) view1.findViewById(R.id.forum_pic);
            pic.setScaleType(ImageView.ScaleType.CENTER_CROP); //设置图片居中显示在ImageView中

            if (t.getAtta() != null && t.getAtta().size() > 0) {
                String picUrl = t.getAtta().get(0).getAttachment();
                try {

                    // The decode size is read from the image view's layout params. Any exception
                    // while building the Glide request is printed, and the row is returned without
                    // a picture.
                    ViewGroup.LayoutParams params=pic.getLayoutParams();
                    int width=params.width;
                    int height=params.height;

                    // Glide 处理图片显示
                    Glide.with(context)
                            .load(picUrl)
                            .override(width, height)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .crossFade()
                            .placeholder(R.drawable.placeholderpic_sucess)
                            .error(R.drawable.placeholderpic_failed)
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
                case GuideThreadList.DATE_TYPE_DATELINE:
                    date.setText(Util.dateDiff(t.getDateline()));
                    break;
                // 最新回复
                case GuideThreadList.DATE_TYPE_LASTPOST:
                    date.setText(Util.dateDiff(t.getLastpost()));
                    break;
                default:
                    date.setText(Util.dateDiff(t.getDateline()));
                    break;
            }

            LinearLayout picboxs = (LinearLayout) view1.findViewById(R.id.forum_picsbox);
            // Removes children the layout may declare, so the box holds exactly one image per
            // attachment.
            picboxs.removeAllViews();

            WindowManager wm = (WindowManager) getContext()
                    .getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            int screen_width = dm.widthPixels; //屏幕的宽
            // For a 720 px wide screen: 720 / 3.2 - 10 = 215, and the height is (int)(215 / 1.5) =
            // 143. Three images with 20 px margins then fill 705 px.
            int width = (int)(screen_width / 3.2 - 10);
            int height = (int) (width / 1.5);

            LinearLayout.LayoutParams multi_img_layout_params =
                    new LinearLayout.LayoutParams(width, height);
            // A single params object, including its 20 px right margin, is shared by every image
            // in the row.
            multi_img_layout_params.setMargins(0, 0, 20, 0);

            if (t.getAtta() != null && t.getAtta().size() > 0) {
                FinalBitmap.create(getContext());
                // Adds one new image view per attachment, with no cap on the count.
                for (int j = 0; j < t.getAtta().size(); j++) {
                    ImageView pic = new ImageView(getContext());

                    // Glide 处理图片显示
                    Glide.with(context)
                            .load(t.getAtta().get(j).getAttachment())
                            .override(width, height)
                            .crossFade()
                            .placeholder(R.drawable.placeholderpic_sucess)
                            .error(R.drawable.placeholderpic_failed)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(pic);

                    pic.setScaleType(ImageView.ScaleType.CENTER_CROP); //设置图片居中显示在ImageView中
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

    /**
     * Appends with no null guard, so the constructor must have received a list. The list view
     * redraws only after notifyDataSetChanged.
     */
    public void addThreads(List<BBSThread> threads) {
        this.threadList.addAll(threads);
    }

    /**
     * The inflater is built from the context argument, so both are fixed at construction.
     */
    public AdapterGuideList(Context context, List<BBSThread> threads) {
        this.setContext(context);
        this.setInflater(LayoutInflater.from(context));
        this.setThreadList(threads);
    }

    public int getDateType() {
        return dateType;
    }

    /**
     * getView reads this on every bind, so a new value only affects rows bound afterwards.
     */
    public void setDateType(int dateType) {
        this.dateType = dateType;
    }
}
