/*
 * Reports how an image download ended: success delivers either a File or a Bitmap, otherwise
 * failure is reported.
 */
package cn.evtavio.bbs.Handler;

import android.graphics.Bitmap;

import java.io.File;

public interface ImageDownLoadCallBack {
    // 下载成功
    void onDownLoadSuccess(File file);
    void onDownLoadSuccess(Bitmap bitmap);

    // 下载失败
    void onDownLoadFailed();
}
