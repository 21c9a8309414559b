/* Stand-in for the Alivc live-push SDK, which no registry serves: keeps state, records what it is given and calls the listeners the app sets. No video. */
package com.alivc.component.custom;

public interface AlivcLivePushCustomFilter {
    void customFilterCreate();

    void customFilterUpdateParam(float k1, float k2, float k3, float k4, float k5, float k6, float k7);

    void customFilterSwitch(boolean on);

    int customFilterProcess(int inputTexture, int textureWidth, int textureHeight, long extra);

    void customFilterDestroy();
}
