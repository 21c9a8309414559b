/* Stand-in for the Alivc live-push SDK, which no registry serves: keeps state, records what it is given and calls the listeners the app sets. No video. */
package com.alivc.live.pusher;

public enum AlivcFpsEnum {
    FPS_8, FPS_10, FPS_12, FPS_15, FPS_20, FPS_25, FPS_30
}
