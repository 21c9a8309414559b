/* Stand-in for the Alivc live-push SDK, which no registry serves: keeps state, records what it is given and calls the listeners the app sets. No video. */
package com.alivc.component.custom;

public interface AlivcLivePushCustomDetect {
    void customDetectCreate();

    long customDetectProcess(long data, int format, int width, int height, int rotation, long extra);

    void customDetectDestroy();
}
