/*
 * Shows three full-screen guide images in a swipeable pager, and tapping the last one starts
 * MainTabActivity. init_view builds the ImageViews once, and the inner adapter adds and removes
 * those same instances as pages enter and leave the pager instead of creating new views.
 */
package cn.evtavio.bbs.Handler;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.evtavio.bbs.R;
import cn.evtavio.bbs.core.lib.Util;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends BbsBaseActivity {

    private splashPageAdapter adapter;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        init_view();
    }

    private void init_view(){
        pager = (ViewPager)findViewById(R.id.splashPager);
        List<ImageView> imageViews = new ArrayList<ImageView>();
        // The images appear in the order they are added; the last one added becomes the clickable
        // page.
        imageViews.add(getSplashItem(R.drawable.bbsapp1));
        imageViews.add(getSplashItem(R.drawable.bbsapp2));
        imageViews.add(getSplashItem(R.drawable.bbsapp3));

        adapter = new splashPageAdapter(imageViews);

        pager.setAdapter(adapter);
    }

    private ImageView getSplashItem(int resourceID){
        ImageView p = new ImageView(this);
        // FIT_XY stretches each image to fill the whole page and ignores its aspect ratio.
        p.setScaleType(ImageView.ScaleType.FIT_XY);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        p.setLayoutParams(params);
        p.setImageResource(resourceID);
        return p;
    }

    /**
     * Each position maps to one prebuilt ImageView, so a page's view is also the key object the
     * pager tracks it by.
     */
    private class splashPageAdapter extends PagerAdapter {

        private List<ImageView> imageViews;

        public List<ImageView> getImageViews() {
            return imageViews;
        }

        public void setImageViews(List<ImageView> imageViews) {
            this.imageViews = imageViews;
        }

        public splashPageAdapter(List<ImageView> imageViewList){
            setImageViews(imageViewList);
        }

        @Override
        public int getItemPosition(Object object) {
            // Uses the PagerAdapter default, which reports pages as unchanged, so a data change
            // does not reorder or drop existing pages.
            return super.getItemPosition(object);
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return imageViews == null ? 0 : imageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Works because instantiateItem returns the very view it added to the container.
            return view==object;
        }

        /**
         * Removes the same reused view from the pager so it can be added again when the page
         * returns.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager)container).removeView(imageViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView v = imageViews.get(position);
            ((ViewPager)container).addView(v);

            //点击最后一页的图片时进入论坛首页
            if(position == imageViews.size()-1){
                v.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Util.debug("点击最后一张图片的时候进入到论坛首页");
                        gotoTabPage();
                    }
                });
            }
            return imageViews.get(position);
        }
    }

    private void gotoTabPage(){
        // The splash activity is not finished here, so going back from the tab page returns to it.
        Intent intent = new Intent(SplashActivity.this, MainTabActivity.class);
        startActivity(intent);
    }
}
