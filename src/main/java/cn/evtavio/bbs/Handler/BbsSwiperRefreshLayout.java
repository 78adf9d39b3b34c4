/*
 * Adds pull-up loading to the pull-down refresh of SwipeRefreshLayout. Every touch event is
 * watched and then passed on to the parent class, so refresh keeps working. On release, an upward
 * drag longer than the touch slop over a list whose last item is visible sets isLoading and calls
 * onLoad. isLoading blocks any further load until the caller clears it with setLoading(false) once
 * loading ends.
 */
package cn.evtavio.bbs.Handler;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Pull down refreshes (SwipeRefreshLayout); pulling up on a list that is scrolled to its end sets
 * isLoading and calls the OnLoadListener.
 */
public class BbsSwiperRefreshLayout extends SwipeRefreshLayout {

    public boolean isLoading = false;
    private OnLoadListener onLoadListener;
    private int touchSlop;
    private float downY;

    public BbsSwiperRefreshLayout(Context context) {
        this(context, null);
    }

    public BbsSwiperRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The system's scaled slop keeps taps and small jitters from counting as a drag.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // 上拉且列表已到底部时加载更多
                if (downY - event.getY() > touchSlop && !isLoading && onLoadListener != null && isListAtEnd()) {
                    setLoading(true);
                    onLoadListener.onLoad();
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    private boolean isListAtEnd() {
        // Only the first ListView among the direct children is checked. With none, the layout
        // never loads more.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ListView) {
                ListView list = (ListView) getChildAt(i);
                return list.getAdapter() != null && list.getLastVisiblePosition() == list.getAdapter().getCount() - 1;
            }
        }
        return false;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        onLoadListener = listener;
    }

    public interface OnLoadListener {
        void onLoad();
    }
}
