// Stand-in for afinal's FinalBitmap: only create(), which the app calls and ignores (pictures load through Glide).
package net.tsz.afinal;

import android.content.Context;

public class FinalBitmap {

    private FinalBitmap() {
    }

    public static FinalBitmap create(Context context) {
        return new FinalBitmap();
    }
}
