// Stand-in for MobSDK: init only remembers the context; the share service is not rebuilt
// (sharing goes through Android's own share chooser).
package com.mob;

import android.content.Context;

public class MobSDK {

    private static Context context;

    public static void init(Context context, String appKey, String appSecret) {
        MobSDK.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
