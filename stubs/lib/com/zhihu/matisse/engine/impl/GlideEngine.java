// Stand-in for Matisse's GlideEngine: a marker passed to imageEngine(); the system picker draws its own thumbnails.
package com.zhihu.matisse.engine.impl;

public class GlideEngine {

    public GlideEngine() {
    }
}
