/* Stand-in for the Alivc live-push SDK, which no registry serves: keeps state, records what it is given and calls the listeners the app sets. No video. */
package com.alivc.live.pusher;

public enum AlivcLivePushCameraTypeEnum {
    CAMERA_TYPE_BACK, CAMERA_TYPE_FRONT
}
