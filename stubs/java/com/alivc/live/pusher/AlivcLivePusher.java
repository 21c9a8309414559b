/* Stand-in for the Alivc live-push SDK, which no registry serves: keeps state, records what it is given and calls the listeners the app sets. No video. */
package com.alivc.live.pusher;

import android.content.Context;
import android.view.SurfaceView;

import com.alivc.component.custom.AlivcLivePushCustomDetect;
import com.alivc.component.custom.AlivcLivePushCustomFilter;

/**
 * Keeps preview, push, flash, beauty, mute and camera state, the config it was given and the
 * address it pushes to, and tells the listeners as a real pusher would.
 */
public class AlivcLivePusher {
    public AlivcLivePushConfig config;
    public String pushUrl;
    public boolean previewing, pushing, flash, beautyOn, mute, destroyed;
    public AlivcLivePushCameraTypeEnum cameraType;
    public AlivcLivePushInfoListener infoListener;
    public AlivcLivePushNetworkListener networkListener;
    public AlivcLivePushErrorListener errorListener;
    private AlivcLivePushCustomDetect customDetect;
    private AlivcLivePushCustomFilter customFilter;

    public void init(Context context, AlivcLivePushConfig config) {
        this.config = config;
        this.cameraType = config.cameraType;
    }

    public void setLivePushInfoListener(AlivcLivePushInfoListener listener) {
        infoListener = listener;
    }

    public void setLivePushNetworkListener(AlivcLivePushNetworkListener listener) {
        networkListener = listener;
    }

    public void setLivePushErrorListener(AlivcLivePushErrorListener listener) {
        errorListener = listener;
    }

    public void setCustomDetect(AlivcLivePushCustomDetect detect) {
        customDetect = detect;
    }

    public void setCustomFilter(AlivcLivePushCustomFilter filter) {
        customFilter = filter;
    }

    /**
     * Nothing is drawn on the surface view, which this stub ignores, whereas the Alivc pusher
     * shows the camera preview on it.
     */
    public void startPreview(SurfaceView surfaceView) {
        if (previewing) {
            return;
        }
        previewing = true;
        if (customDetect != null) customDetect.customDetectCreate();
        if (customFilter != null) customFilter.customFilterCreate();
        if (infoListener != null) infoListener.onPreviewStarted(this);
    }

    public void stopPreview() {
        if (!previewing) {
            return;
        }
        previewing = false;
        if (infoListener != null) infoListener.onPreviewStoped(this);
    }

    /**
     * The address is only recorded and no stream is sent to it, whereas the Alivc pusher sends the
     * captured video there.
     */
    public void startPush(String url) {
        pushUrl = url;
        pushing = true;
        if (infoListener != null) infoListener.onPushStarted(this);
    }

    public void reconnectPushAsync(String url) {
        pushUrl = url;
        if (networkListener != null) networkListener.onReconnectStart(this);
    }

    public void stopPush() {
        if (!pushing) {
            return;
        }
        pushing = false;
        if (infoListener != null) infoListener.onPushStoped(this);
    }

    public boolean isPushing() {
        return pushing;
    }

    public void setFlash(boolean on) {
        flash = on;
    }

    public void setBeautyOn(boolean on) {
        beautyOn = on;
        if (customFilter != null) customFilter.customFilterSwitch(on);
    }

    public void setMute(boolean on) {
        mute = on;
    }

    public void switchCamera() {
        cameraType = cameraType == AlivcLivePushCameraTypeEnum.CAMERA_TYPE_FRONT
                ? AlivcLivePushCameraTypeEnum.CAMERA_TYPE_BACK : AlivcLivePushCameraTypeEnum.CAMERA_TYPE_FRONT;
    }

    public void destroy() {
        if (previewing) stopPreview();
        if (customDetect != null) customDetect.customDetectDestroy();
        if (customFilter != null) customFilter.customFilterDestroy();
        destroyed = true;
    }
}
