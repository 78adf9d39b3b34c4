// Stand-in for MobSDK: init does nothing; the share service is not rebuilt
// (sharing goes through Android's own share chooser).
package com.mob;

import android.content.Context;

public class MobSDK {

    public static void init(Context context, String appKey, String appSecret) {
    }
}
