/* Stand-in for the Alivc live-push SDK, which no registry serves: keeps state, records what it is given and calls the listeners the app sets. No video. */
package com.alivc.live.detect;

import android.content.Context;

/** Face detection stand-in: it detects nothing and answers 0. */
public class TaoFaceFilter {
    public TaoFaceFilter(Context context) {
    }

    public void customDetectCreate() {
    }

    public long customDetectProcess(long data, int format, int width, int height, int rotation, long extra) {
        return 0;
    }

    public void customDetectDestroy() {
    }
}
