/*
 * Full-screen, swipeable image pager whose URLs arrive as a single "|"-separated string extra,
 * opening at a given index. iniView splits the string into picUriList, builds one zoomable
 * PhotoView per URL and loads it with Glide, and updates the "n/total" label whenever the page
 * changes. The download button passes the current page's URL to DownLoadImageService on a new
 * thread. That service's callbacks post a message to a Handler, which shows a success or failure
 * alert.
 */
package cn.evtavio.bbs.Handler;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evtavio.bbs.R;
import cn.evtavio.bbs.core.lib.Util;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class ImageViewer extends BbsBaseActivity {

    //变量
    private ViewPager pager;
    /**
     * Icon that starts saving the image currently shown.
     */
    private ImageView btn_download;
    private picViewerPageAdapter adapter;
    private TextView textview_index;


    /**
     * Zero-based starting page, taken from the "index" extra.
     */
    private int iniIndex;
    /**
     * Zero-based page now on screen. The page-change listener updates it and the download button
     * reads it.
     */
    private int currentIndex;
    /**
     * Kept in the same order as the pager pages, so position i maps to URL i.
     */
    private List<String> picUriList;

    /**
     * Message codes; the handler compares only against MSG_SAVED.
     */
    private static int MSG_ERROR = 0;
    private static int MSG_SAVED = 1;

    /**
     * Delay in milliseconds passed to sendMessageDelayed.
     */
    private static int delayTime = 1;        //定义Message延迟时间
    /**
     * Created with the no-argument Handler constructor in iniView, so it handles messages on the
     * thread that ran iniView, whichever thread posts them.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        iniView();
    }

    public void iniView() {
        //组件
        btn_download = (ImageView)findViewById(R.id.picview_download);
        textview_index = (TextView)findViewById(R.id.picview_index);

        //图片列表
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The intent must carry the "listStr" and "index" extras.
        String listStr = bundle.getString("listStr");
        iniIndex = bundle.getInt("index");

        // The "|" is escaped because split takes a regular expression; for example, "a.jpg|b.jpg"
        // gives two pages.
        String[] piclist = listStr.split("\\|");

        //pager
        List<ImageView> imageViews = new ArrayList<>();
        picUriList = new ArrayList<>();

        //pager add imageview
        for (int i = 0; i < piclist.length; i++) {
            picUriList.add(piclist[i]);
            PhotoView imageView = new PhotoView(this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(params);
            imageViews.add(imageView);

            // Glide caches everything on disk, cross-fades the image in, shows the placeholder
            // while loading and shows the error drawable if loading fails.
            Glide.with(this)
                    .load(piclist[i])
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .crossFade()
                    .placeholder(R.drawable.placeholderpic_sucess_big)
                    .error(R.drawable.placeholderpic_failed_big)
                    .into(imageView);
        }

        //文字序号
        currentIndex = iniIndex;
        // The label counts from 1; for example, index 0 of 5 images shows "1/5".
        textview_index.setText((iniIndex + 1) + "/" + picUriList.size());

        //pager
        pager = (ViewPager)findViewById(R.id.picviewpager);
        adapter = new picViewerPageAdapter(imageViews);
        pager.setAdapter(adapter);
        // Opens at the requested page, so the index must lie within the list.
        pager.setCurrentItem(iniIndex);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                textview_index.setText((position + 1) + "/" + picUriList.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });



        btn_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentIndex makes the saved image the one on screen.
                String downloadUrl = picUriList.get(currentIndex);
                downLoad(downloadUrl);
            }
        });

        // Built at the end of iniView, before the download button can be tapped, so it already
        // exists when a download callback posts to it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Any message other than MSG_SAVED is reported as a failed save.
                if (msg.what == MSG_SAVED) {
                    Util.alert(ImageViewer.this, "图片已经成功保存到相册");
                } else {
                    Util.alert(ImageViewer.this, "图片保存失败");
                }

            }
        };
    }

    private void downLoad(String url) {
        DownLoadImageService service = new DownLoadImageService(getApplicationContext(),
                url,
                new ImageDownLoadCallBack() {
                    @Override
                    public void onDownLoadSuccess(File file) {
                    }

                    @Override
                    public void onDownLoadSuccess(Bitmap bitmap) {
                        Message message = new Message();
                        message.what = MSG_SAVED;
                        // The result is routed through handler, so the alert is shown on the
                        // handler's thread rather than on the download thread.
                        handler.sendMessageDelayed(message, delayTime);
                    }

                    // 获取失败的时候调用
                    @Override
                    public void onDownLoadFailed() {
                        Message message = new Message();
                        message.what = MSG_ERROR;
                        handler.sendMessageDelayed(message, delayTime);
                    }
                });

        // 开始执行下载任务
        new Thread(service).start();
    }

    public List<String> getPicUriList() {
        return picUriList;
    }

    public void setPicUriList(List<String> picUriList) {
        this.picUriList = picUriList;
    }

    /**
     * Pager adapter over image views built in advance; each page's key object is its view itself.
     */
    private class picViewerPageAdapter extends PagerAdapter {

        public List<ImageView> getImageViews() {
            return imageViews;
        }

        public void setImageViews(List<ImageView> imageViews) {
            this.imageViews = imageViews;
        }

        private List<ImageView> imageViews;
        public picViewerPageAdapter(List<ImageView> imageViewList) {
            setImageViews(imageViewList);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return imageViews == null ? 0 : imageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The key is the view itself, so comparing identities matches a page to its view.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView(imageViews.get(position));

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the prebuilt view to the pager and returns that same view as the page key.
            ImageView v = imageViews.get(position);
            ((ViewPager) container).addView(v);


            return imageViews.get(position);
        }
    }
}
