/*
 * Downloads an image URL, decodes it, inserts it into the device gallery and reports the outcome
 * through the callback. run() blocks on network I/O, so it belongs on a worker thread, and the
 * callback runs on that same thread. Success is reported only when the bitmap decodes and the
 * gallery insert returns a URI. Every other path, including any exception, ends in
 * onDownLoadFailed.
 */
package cn.evtavio.bbs.Handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.io.InputStream;
import java.net.URL;

/**
 * Fetches a picture and saves it to the gallery (MediaStore); run it on a worker thread.
 */
public class DownLoadImageService implements Runnable {

    private Context context;
    private String url;
    private ImageDownLoadCallBack callBack;

    public DownLoadImageService(Context context, String url, ImageDownLoadCallBack callBack) {
        this.context = context;
        this.url = url;
        this.callBack = callBack;
    }

    @Override
    public void run() {
        try {
            InputStream in = new URL(url).openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            // The gallery title carries the current time in milliseconds, and the description is
            // left empty.
            if (bitmap != null && MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "bbs_" + System.currentTimeMillis(), "") != null) {
                callBack.onDownLoadSuccess(bitmap);
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        callBack.onDownLoadFailed();
    }
}
