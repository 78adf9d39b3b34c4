/*
 * Backs a grid of picked images shown as Uri thumbnails, each with one of four overlay states:
 * none, a close cross, an OK mark or a failed mark. A parallel status list holds an int state per
 * position. Callers change it with setStatus and read it with getStatus, and getView turns it into
 * overlay visibility. Every path that adds images ends with autoRemove, which trims both lists to
 * maxCount. delItem and clearAllItem edit both lists together and refresh the grid.
 */
package cn.evtavio.bbs.Handler;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.evtavio.bbs.R;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class AdapterPicGridReview extends BaseAdapter {

    private Context context;
    private List<Uri> uriList;
    /**
     * Overlay state per grid position, holding one of the IMAGE_SHOW_ constants. getView indexes
     * it with the same position as uriList.
     */
    private List<Integer> status;

    /**
     * The four overlay states. getView compares the status against each of them in turn.
     */
    public static int IMAGE_SHOW_DEFAULT = 0;
    public static int IMAGE_SHOW_CROSS = 1;
    public static int IMAGE_SHOW_STATUS_OK = 2;
    public static int IMAGE_SHOW_STATUS_FAILED = 3;
    /**
     * Upper bound on grid entries, enforced by autoRemove. It is a mutable static, so changing it
     * affects every instance.
     */
    public static int maxCount = 5;

    private LayoutInflater inflater;

    public AdapterPicGridReview(Context context, List<Uri> uriList) {
        setContext(context);
        setUriList(uriList);
        if (status == null) {
            status = new ArrayList<>();
        }
        for (int i=0;i<uriList.size();i++) {
            status.add(IMAGE_SHOW_DEFAULT);
        }
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return uriList.size();
    }

    @Override
    public Object getItem(int position) {
        return uriList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = inflater.inflate(R.layout.grid_picreview_item, parent, false);

        ImageView _img = (ImageView) view.findViewById(R.id.review_pic);
        ImageView _closer = (ImageView) view.findViewById(R.id.review_pic_close);
        ImageView _status_ok = (ImageView) view.findViewById(R.id.review_pic_status_ok);
        ImageView _status_failed = (ImageView) view.findViewById(R.id.review_pic_status_failed);

        // 处理图片显示
        if (status.get(position) == IMAGE_SHOW_DEFAULT) {
            _closer.setVisibility(View.GONE);
            _status_ok.setVisibility(View.GONE);
            _status_failed.setVisibility(View.GONE);
        }
        if (status.get(position) == IMAGE_SHOW_CROSS) {
            _closer.setVisibility(View.VISIBLE);
            _status_ok.setVisibility(View.GONE);
            _status_failed.setVisibility(View.GONE);
        }
        if (status.get(position) == IMAGE_SHOW_STATUS_OK) {
            _closer.setVisibility(View.GONE);
            _status_ok.setVisibility(View.VISIBLE);
            _status_failed.setVisibility(View.GONE);
        }
        if (status.get(position) == IMAGE_SHOW_STATUS_FAILED) {
            _closer.setVisibility(View.GONE);
            _status_ok.setVisibility(View.GONE);
            _status_failed.setVisibility(View.VISIBLE);
        }

        try {
            Uri uri = uriList.get(position);
            if (uri != null) {
                // The thumbnail is decoded at the size fixed by the grid item layout. A null Uri
                // leaves the image view as inflated, and load errors are only printed.
                ViewGroup.LayoutParams params = _img.getLayoutParams();
                Glide.with(context).load(uri).override(params.width, params.height).into(_img);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return view;
    }

    public List<Uri> getUriList() {
        if (uriList == null) {
            uriList = new ArrayList<>();
        }
        return uriList;
    }

    /**
     * Replacing the list resets every status to IMAGE_SHOW_DEFAULT, one entry per new Uri, and
     * then trims to maxCount.
     */
    public void setUriList(List<Uri> uriList) {
        if (this.uriList == null) {
            this.uriList = new ArrayList<>();
        }
        this.uriList = uriList;

        // 新的图片列表从默认状态开始
        status = new ArrayList<>();
        for (int i=0;i<uriList.size();i++) {
            status.add(IMAGE_SHOW_DEFAULT);
        }
        autoRemove();
    }

    // 自动删除多出的图片（图片不能超过5张）
    private void autoRemove() {
        // subList returns a view over the first maxCount entries, so a list of 7 becomes its first
        // 5 and later edits go through that view.
        if (uriList.size() > maxCount) {
            uriList = uriList.subList(0, maxCount);
        }
        if (status.size() > maxCount) {
            status = status.subList(0, maxCount);
        }
    }

    public void addUriList(List<Uri> uriList) {
        if (this.uriList == null) {
            this.uriList = new ArrayList<>();
        }
        // Appends the new Uris and one IMAGE_SHOW_DEFAULT status for each of them before trimming,
        // so the extras beyond maxCount are dropped from the end.
        this.uriList.addAll(uriList);

        if (status == null) {
            status = new ArrayList<>();
        }
        for (int i=0;i<uriList.size();i++) {
            status.add(IMAGE_SHOW_DEFAULT);
        }
        autoRemove();
    }

    public void addUri(Uri uri) {
        if (this.uriList == null) {
            this.uriList = new ArrayList<>();
        }
        this.uriList.add(uri);

        if (status == null) {
            status = new ArrayList<>();
        }
        // The new Uri starts in the default state, and autoRemove then discards it if the grid is
        // already full.
        status.add(IMAGE_SHOW_DEFAULT);

        autoRemove();
    }

    public void delItem(int position) {
        // Removes the entry at the same index from both lists so that later positions stay
        // aligned, then redraws the grid.
        this.uriList.remove(position);
        this.status.remove(position);
        this.notifyDataSetChanged();
    }

    public void clearAllItem() {
        this.uriList.clear();
        this.status.clear();
        this.notifyDataSetChanged();
    }

    public int getStatus(int position) {
        return this.status.get(position);
    }

    public void setStatus(int position, int STATUS) {
        // Only stores the new state. The grid shows it after the caller calls
        // notifyDataSetChanged.
        this.status.set(position, STATUS);
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
