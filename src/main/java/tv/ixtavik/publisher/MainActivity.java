/*
 * Runs the camera live-streaming screen: it reads stream, resolution, frame-rate, bitrate and
 * orientation settings from ScreamConfiguration, builds an AlivcLivePushConfig, and drives an
 * AlivcLivePusher that previews on a SurfaceView it creates itself and pushes to the publish URL.
 * Alongside it, a Commenter subscription passes chat messages through a Handler into a list
 * adapter shown over the preview. The control buttons toggle flash, beauty, mute, camera, comments
 * and pushing, all sharing the flags isPreviewed and isPushing. Editing watermarks shows draggable
 * overlay views, then replaces the pusher and surface so the images are baked into a new config.
 */
package tv.ixtavik.publisher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alivc.component.custom.AlivcLivePushCustomDetect;
import com.alivc.component.custom.AlivcLivePushCustomFilter;
import com.alivc.live.detect.TaoFaceFilter;
import com.alivc.live.filter.TaoBeautyFilter;
import com.alivc.live.pusher.AlivcBeautyLevelEnum;
import com.alivc.live.pusher.AlivcFpsEnum;
import com.alivc.live.pusher.AlivcLivePushCameraTypeEnum;
import com.alivc.live.pusher.AlivcLivePushConfig;
import com.alivc.live.pusher.AlivcLivePushError;
import com.alivc.live.pusher.AlivcLivePushErrorListener;
import com.alivc.live.pusher.AlivcLivePushInfoListener;
import com.alivc.live.pusher.AlivcLivePushNetworkListener;
import com.alivc.live.pusher.AlivcLivePusher;
import com.alivc.live.pusher.AlivcPreviewOrientationEnum;
import com.alivc.live.pusher.AlivcResolutionEnum;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ixtavik.commentlib.Commenter;
import tv.ixtavik.publisher.customviews.SegmentView;
import tv.ixtavik.publisher.customviews.SelfListView;
import tv.ixtavik.publisher.customviews.WaterImage;
import tv.ixtavik.publisher.data.UserInformationDataAccessor;
import tv.ixtavik.publisher.settings.ScreamConfiguration;
import tv.ixtavik.publisher.tools.ExitThisApp;
import tv.ixtavik.publisher.tools.LogManager;
import tv.ixtavik.publisher.tools.Tools;

/**
 * Every SDK callback that touches views goes through runOnUiThread; chat messages reach the UI
 * through messageHandler instead. The pusher and the camera surface are replaced together whenever
 * the watermark setup changes, so fields holding them must be re-read, never cached.
 */
public class MainActivity extends Activity implements View.OnClickListener {
    private Commenter commenter;
    private Handler messageHandler;
    /**
     * messageCounter trails newMessageCounter: OnMessage bumps the latter, and the layout listener
     * scrolls and catches the former up once the list has laid out the new rows.
     */
    private int messageCounter = 0;
    private int newMessageCounter = 0;

    private SurfaceView _CameraSurface;
    private ConstraintLayout constraintLayout;
    private FrameLayout fl_surfaceview_container;
    private Button startBtn;
    /**
     * Read by mapConfigCameraType, so a rebuilt pusher opens the same camera the user last
     * switched to.
     */
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT; //1-前置摄像头   0-后置摄像头
    private AlivcLivePushConfig mLivePushConfig;

    private AlivcLivePusher mLivePusher;
    private Button flashBtn, beautyBtn, swtBtn, btnShowComment, soundBtn, backButton, picturesBtn;
    private Button addPicturesBtn, surePicturesBtn;
    private LinearLayout picturesButtonGroup;
    private FrameLayout mainLayout;
    private SelfListView mLVComments;
    private TaoBeautyFilter taoBeautyFilter;
    private TaoFaceFilter taoFaceFilter;

    private ArrayList<ChatMessage> mChatMessages;
    private ChatMessageAdapter mChatMessageAdapter;
    /**
     * These flags mirror what was last sent to the pusher; surfaceCreated replays beauty, flash
     * and mute from them onto each freshly built pusher.
     */
    private boolean mShowComment = false, mFlashOpen = false, mBeautyOpen = true, hasSound = true;
    private boolean isFullScreen = false, isPushing = false;
    private int screenWidth, screenHeight;
    /**
     * Width in pixels of a watermark overlay view; getSavePicture stores images at twice this
     * width, so the 200 px overlay shows a 400 px wide image scaled down.
     */
    private float initWidth = 200;
    private GestureDetector mDetector;
    private String streamUrl;

    private boolean isPreviewed = false; //是否是已经预览
    private boolean isEditPictures = false; //是否是编辑水印图片的状态
    private int waterMarkAmount = 0; //添加的水印图片的数量，最多只能添加三个水印图片
    /**
     * Slot i stays non-null from the time an image is picked until its delete button clears it;
     * addImageView fills the first null slot, and waterMarkAmount counts the filled ones.
     */
    private WaterImage[] waterMarkArr = new WaterImage[3]; //创建一个水印图片的数组，最多只能添加三个水印图片
    private String waterMarkDir = "/sdcard/mudu_watermark/"; //创建一个水印图片的文件夹地址
    /**
     * Keys are decimal strings so mapConfigFps can compare them with the configured integer rate;
     * any rate missing here falls back to FPS_25.
     */
    Map<String, AlivcFpsEnum> frameMap = new HashMap<String, AlivcFpsEnum>() {
        {
            put("8", AlivcFpsEnum.FPS_8);
            put("10", AlivcFpsEnum.FPS_10);
            put("12", AlivcFpsEnum.FPS_12);
            put("15", AlivcFpsEnum.FPS_15);
            put("20", AlivcFpsEnum.FPS_20);
            put("25", AlivcFpsEnum.FPS_25);
            put("30", AlivcFpsEnum.FPS_30);
        }
    };

    View.OnClickListener backButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogManager.LogMainActivityClass("在推流页面点击退到设置页面");
            // Only an active push asks for confirmation; otherwise the screen closes at once.
            if (isPushing) {
                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                        .setMessage("是否停止直播返回设置页?")
                        .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishThisActivity();
                                LogManager.LogMainActivityClass("在推流页面点击了退出");
                            }
                        })
                        .create();
                alertDialog.show();
                // Must come after show(), because an AlertDialog builds its button and message
                // views only when first shown, and setCustomDialog looks them up by id.
                setCustomDialog(alertDialog);
            } else {
                finishThisActivity();
            }
        }
    };

    View.OnLayoutChangeListener mLVCommentsRefreshEndListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Runs after every layout of the list, but scrolls only when OnMessage has added rows
            // since the last scroll, so ordinary relayouts leave the user's scroll position alone.
            if (messageCounter < newMessageCounter){
                mLVComments.smoothScrollToPosition(mLVComments.getCount() - 1);
                messageCounter = newMessageCounter;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finishThisActivity();
        // finishThisActivity has already stopped any push and preview, so destroy is called on an
        // idle pusher.
        mLivePusher.destroy();
        LogManager.LogMainActivityClass("推流页面被释放了");
    }

    @Override
    protected void onStop() {
        Log.d("Main", "Stop");
        if (isPushing) {
            mLivePusher.stopPush();
            isPushing = false;
        }
        // The preview is stopped here but not restarted in onResume; surfaceCreated starts it
        // again when the surface is recreated.
        if (isPreviewed) {
            isPreviewed = false;
            mLivePusher.stopPreview();
        }

        // The push is not resumed on return, so the button is reset to its off state to match
        // isPushing.
        startBtn.setBackgroundResource(R.drawable.ic_push_off);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Main", "onResume");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        ExitThisApp.shareExitThisApp().addActivity(this);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Log.d("Main-屏幕分辨率", dm.widthPixels + "::" + dm.heightPixels);

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        //方向控制
        if (ScreamConfiguration.shareScreamConfiguration().getOrientationType() == ScreamConfiguration.OrientationEnum.OrientationPortrait) {
            setContentView(R.layout.activity_main_portrait);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Swaps width and height without a temporary by using their sum, e.g. 1920x1080 in
            // portrait gives temp 3000, height 1920, width 1080, so width is always the shorter
            // side here.
            if (screenHeight < screenWidth) {
                int temp = screenWidth + screenHeight;
                screenHeight = screenWidth;
                screenWidth = temp - screenHeight;
            }
        } else {
            setContentView(R.layout.activity_main);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            // Same sum-based swap for landscape: 1080x1920 becomes width 1920, height 1080, so
            // width is always the longer side.
            if (screenWidth < screenHeight) {
                int temp = screenWidth + screenHeight;
                screenHeight = screenWidth;
                screenWidth = temp - screenHeight;
            }
        }

        //删除水印图片
        new Thread(() -> {
            // Runs on a background thread so onCreate does not wait on disk; it removes plain
            // files left in the watermark folder by earlier sessions, leaving subfolders alone.
            File dir = new File(waterMarkDir);
            if (!dir.exists() || !dir.isDirectory()) {
                return;
            }
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }).start();

        // Order matters: streamUrl and the views must exist before the pusher is configured, and
        // telescopicControlBar runs with isFullScreen false, so the control bar starts slid out of
        // sight.
        getExtraData();
        initView();
        telescopicControlBar();
        initPushConfig();

        //surfaceview container
        fl_surfaceview_container = findViewById(R.id.camera_surface);
        // The surface is created in code rather than in the layout so restoreImageView and
        // attachImage can swap it for a new one when the pusher is rebuilt.
        _CameraSurface = new SurfaceView(this);
        fl_surfaceview_container.addView(_CameraSurface);
        _CameraSurface.getHolder().addCallback(_CameraSurfaceCallback);
        _CameraSurface.setOnTouchListener(cameraSurfaceTouchListener);
        // The detector is tied to this surface and is rebuilt alongside every new surface.
        mDetector = new GestureDetector(_CameraSurface.getContext(), mGestureListener);
        initChatMessage();
        initialCommenter();
        Log.d("Main", "init~");
    }

    /**
     * Only used at startup; the watermark paths replace mLivePusher and mLivePushConfig themselves
     * and then call commonConfigInit directly.
     */
    private void initPushConfig() {
        mLivePusher = new AlivcLivePusher();
        mLivePushConfig = new AlivcLivePushConfig();

        commonConfigInit();
    }

    /**
     * Applies every non-watermark setting to whatever config mLivePushConfig currently holds, then
     * initialises mLivePusher with it and attaches all listeners and the custom face-detect and
     * beauty hooks; it is rerun each time the pusher is rebuilt, so any watermarks already added
     * to that config survive.
     */
    private void commonConfigInit() {
        //分辨率设置
        mLivePushConfig.setResolution(mapConfigReslution());

        //预览方向设置
        mLivePushConfig.setPreviewOrientation(mapConfigOrientation());

        //帧率设置
        mLivePushConfig.setFps(mapConfigFps());

        //美颜设置
        mLivePushConfig.setBeautyLevel(AlivcBeautyLevelEnum.BEAUTY_Normal);
        mLivePushConfig.setBeautyRuddy(40); //美颜设置:红润[0-100]
        mLivePushConfig.setBeautyBuffing(40); //美颜设置:磨皮[0-100]
        mLivePushConfig.setBeautyWhite(70); //美颜设置:美白[0-100]

        //码率设置
        int bitRate = ScreamConfiguration.shareScreamConfiguration().getBitRate();
        // Target and initial bitrate both take the configured value, and the minimum is half of
        // it, e.g. 1200 gives a floor of 600.
        mLivePushConfig.setTargetVideoBitrate(bitRate);
        mLivePushConfig.setInitialVideoBitrate(bitRate);
        mLivePushConfig.setMinVideoBitrate((int) Math.round(bitRate * 0.5)); //minVideoBitrate为initialVideoBitrate的比例

        //曝光度
        mLivePushConfig.setExposure(20);
        mLivePushConfig.setCameraType(mapConfigCameraType());
        Log.d("Main", "fps:" + mapConfigFps() + " - bitrate:" + bitRate + " - reslution:" + mapConfigReslution());
        // init must follow every config setter, since the pusher takes the config at this point;
        // the listeners are attached to the new pusher right after.
        mLivePusher.init(this, mLivePushConfig);

        //推流状态回调
        mLivePusher.setLivePushInfoListener(mPushInfoListener);
        //推流网络状态回调
        mLivePusher.setLivePushNetworkListener(mPushNetworkListener);
        //推流错误回调
        mLivePusher.setLivePushErrorListener(mPushErrorListener);

        //人脸识别
        mLivePusher.setCustomDetect(new AlivcLivePushCustomDetect() {
            @Override
            public void customDetectCreate() {
                // The face filter exists only between the pusher's create and destroy calls, so
                // each hook below checks for null.
                taoFaceFilter = new TaoFaceFilter(getApplicationContext());
                taoFaceFilter.customDetectCreate();
            }

            @Override
            public long customDetectProcess(long inputData, int format, int width, int height, int rotation, long extra) {
                // With no filter yet, 0 is returned as the processed result.
                if (taoFaceFilter != null) {
                    return taoFaceFilter.customDetectProcess(inputData, format, width, height, rotation, extra);
                }
                return 0;
            }

            @Override
            public void customDetectDestroy() {
                if (taoFaceFilter != null) {
                    taoFaceFilter.customDetectDestroy();
                }
            }
        });
        //美颜实现
        mLivePusher.setCustomFilter(new AlivcLivePushCustomFilter() {
            @Override
            public void customFilterCreate() {
                // A new anonymous hook is registered on every rebuild, but all of them share the
                // taoBeautyFilter field of the activity.
                taoBeautyFilter = new TaoBeautyFilter();
                taoBeautyFilter.customFilterCreate();
            }

            @Override
            public void customFilterUpdateParam(float k1, float k2, float k3, float k4, float k5, float k6, float k7) {
                if (taoBeautyFilter != null) {
                    taoBeautyFilter.customFilterUpdateParam(k1, k2, k3, k4, k5, k6, k7);
                }
            }

            @Override
            public void customFilterSwitch(boolean b) {
                if (taoBeautyFilter != null) {
                    taoBeautyFilter.customFilterSwitch(b);
                }
            }

            @Override
            public int customFilterProcess(int inputTexture, int textureWidth, int textureHeight, long extra) {
                // Without a filter the input texture is handed back unchanged, so frames pass
                // through unbeautified.
                if (taoBeautyFilter != null) {
                    return taoBeautyFilter.customFilterProcess(inputTexture, textureWidth, textureHeight, extra);
                }
                return inputTexture;
            }

            @Override
            public void customFilterDestroy() {
                if (taoBeautyFilter != null) {
                    taoBeautyFilter.customFilterDestroy();
                }
                // Nulling the field after destroy makes any later process call fall back to
                // passing the texture through.
                taoBeautyFilter = null;
            }
        });
    }

    //启动聊天室
    private void initialCommenter() {
        // Built on the thread running onCreate, so handleMessage and therefore OnMessage run on
        // the UI thread, where the adapter may be changed.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String message = msg.getData().getString("message");
                OnMessage(message);
            }
        };
        UserInformationDataAccessor userInformationDataAccessor = new UserInformationDataAccessor(this);
        int channelId = ScreamConfiguration.shareScreamConfiguration().getLiveChannelId();
        String username = userInformationDataAccessor.gainUserName();
        commenter = new Commenter(channelId, username, "");
        // Subscribing happens only after a successful connect; a connect error only shows a toast
        // and is not retried.
        commenter.connectToChannel(error -> {
            if (error != null) {
                Toast.makeText(MainActivity.this, "网络断开", Toast.LENGTH_LONG).show();
            } else {
                if (commenter.isConnected()) {
                    startToSubscribe();
                }
            }
        });
    }

    /**
     * Expects JSON with string fields username, message and dateline, the last being seconds since
     * the epoch; malformed JSON is logged and the message dropped.
     */
    public void OnMessage(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String username = jsonObject.getString("username");
            String rawMessage = jsonObject.getString("message");
            String dateline = jsonObject.getString("dateline");
            // Rewrites quoted relative asset references like '/assets/x.png' to absolute ones on a
            // host read from a system property, falling back to a built-in default host when
            // unset.
            String parsedMessage = rawMessage.replaceAll("'/assets/", "'" + System.getProperty("publisher.assetsHost", "http://streamhost.example") + "/assets/");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // dateline is in seconds, so it is multiplied by 1000 to get the milliseconds Date
            // expects.
            Date date = new Date(Long.valueOf(dateline) * 1000);
            String createTime = sdf.format(date);

            ChatMessage chatMessage = new ChatMessage(username, parsedMessage, createTime);
            mChatMessageAdapter.add(chatMessage);
            // Counted after adding so mLVCommentsRefreshEndListener scrolls to the new last row on
            // the next layout.
            newMessageCounter ++;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    private void startToSubscribe() {
        // The subscriber may be called on any thread, so it only packs the text into a Bundle
        // under "message" and posts it to messageHandler for the UI thread.
        String error = commenter.startSubscribe((message, receiver) -> {
            Message messageEntry = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("message", message);
            messageEntry.setData (bundle);
            messageHandler.sendMessage(messageEntry);
        });
        // startSubscribe reports failure by returning a non-null error string rather than
        // throwing.
        if (error != null) {
            Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callbacks from the pusher; those changing views wrap their work in runOnUiThread so it runs
     * on the main thread whatever thread the SDK calls from.
     */
    private AlivcLivePushInfoListener mPushInfoListener = new AlivcLivePushInfoListener() {
        //开始预览
        @Override
        public void onPreviewStarted(AlivcLivePusher alivcLivePusher) {
            Log.d("Main", "onPreviewStarted");
            // Kept in step with the manual assignments made next to each startPreview call.
            isPreviewed = true;
        }

        //停止预览
        @Override
        public void onPreviewStoped(AlivcLivePusher alivcLivePusher) {
            isPreviewed = false;
            Log.d("Main", "onPreviewStoped");
        }

        //推流开始
        @Override
        public void onPushStarted(AlivcLivePusher alivcLivePusher) {
            // Does not set isPushing; startVideoStream sets it when startPush returns without
            // throwing.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    customToast("准备中...", Toast.LENGTH_LONG);
                    startBtn.setBackgroundResource(R.drawable.ic_push_on);
                    customToast("推流成功!", Toast.LENGTH_SHORT);
                }
            });
        Log.d("Main", "onPushStarted");
        }

        //推流暂停
        @Override
        public void onPushPauesed(AlivcLivePusher alivcLivePusher) {
        }

        //推流重新开始
        @Override
        public void onPushRestarted(AlivcLivePusher alivcLivePusher) {
        }

        //推流停止
        @Override
        public void onPushStoped(AlivcLivePusher alivcLivePusher) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startBtn.setBackgroundResource(R.drawable.ic_push_off);
                    customToast("结束推流!", Toast.LENGTH_SHORT);
                }
            });
        Log.d("Main", "onPushStoped");
        }

        //第一帧预览回调
        @Override
        public void onFirstFramePreviewed(AlivcLivePusher alivcLivePusher) {
            Log.d("Main", "onFirstFramePreviewed");
        }

        //掉帧回调
        @Override
        public void onDropFrame(AlivcLivePusher alivcLivePusher, int i, int i1) {
            Log.d("Main", "掉帧");
        }

        //推流恢复
        @Override
        public void onPushResumed(AlivcLivePusher alivcLivePusher) {

        }

        @Override
        public void onAdjustBitRate(AlivcLivePusher alivcLivePusher, int i, int i1) {
            Log.d("Main", "onAdjustBitRate");
        }

        @Override
        public void onAdjustFps(AlivcLivePusher alivcLivePusher, int i, int i1) {
            Log.d("Main", "onAdjustFps");
        }

    };

    //网络状态监听
    private AlivcLivePushNetworkListener mPushNetworkListener = new AlivcLivePushNetworkListener() {
        //网络较差回调，收到回调时，直播已经受到影响
        @Override
        public void onNetworkPoor(AlivcLivePusher alivcLivePusher) {
            // Only warns; the push keeps going and no flag changes.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    customToast("当前网络状态极差，已无法正常流畅直播，确认要继续直播吗？", Toast.LENGTH_SHORT);
                }
            });
            Log.d("LiveRecord", "=== onNetworkBusy ===");
        }

        //网络状态恢复回调，网络质量曾经变差后恢复正常会发送该回调
        @Override
        public void onNetworkRecovery(AlivcLivePusher alivcLivePusher) {
            Log.d("Main", "onNetworkRecovery");
        }

        //网络连接断开回调，SDK会主动尝试重连
        @Override
        public void onReconnectStart(AlivcLivePusher alivcLivePusher) {
            Log.d("Main", "onReconnectStart");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    customToast("尝试网络重连", Toast.LENGTH_LONG);
                    startBtn.setBackgroundResource(R.drawable.ic_push_off);
                }
            });
        }

        //网络重新连接失败，当前SDK已经放弃连接
        @Override
        public void onReconnectFail(AlivcLivePusher alivcLivePusher) {
            // Once reconnecting is given up, isPushing is cleared so the next start button press
            // calls startVideoStream again instead of stopPush.
            Log.d("Main", "onReconnectFail " + mLivePusher.isPushing());
            runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                      AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                              .setMessage("网络连接错误")
                              .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                  }
                              })
                              .create();
                      alertDialog.show();
                      setCustomDialog(alertDialog);
                      // Set inside the UI runnable so it changes on the same thread as the button
                      // handlers that read it.
                      isPushing = false;
                      startBtn.setBackgroundResource(R.drawable.ic_push_off);
                  }
              });
        }

        //网络连接成功
        @Override
        public void onReconnectSucceed(AlivcLivePusher alivcLivePusher) {
            Log.d("Main", "onReconnectSucceed");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    customToast("重连成功，开始推流!", Toast.LENGTH_SHORT);
                    isPushing = true;
                    startBtn.setBackgroundResource(R.drawable.ic_push_on);
                }
            });
        }

        //发送数据超时
        @Override
        public void onSendDataTimeout(AlivcLivePusher alivcLivePusher) {
            Log.d("Main", "onSendDataTimeout");
        }

        @Override
        public String onPushURLAuthenticationOverdue(AlivcLivePusher alivcLivePusher) {
            Log.d("Main", "onPushURLAuthenticationOverdue");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
            // Returning null supplies no new URL when the pusher reports the push URL's
            // authentication as expired.
            return null;
        }

        @Override
        public void onSendMessage(AlivcLivePusher alivcLivePusher) {

        }

        @Override
        public void onConnectFail(AlivcLivePusher alivcLivePusher) {
            Log.d("Main", "onConnectFail " + mLivePusher.isPushing());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                            .setMessage("网络连接错误")
                            .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create();
                    alertDialog.show();
                    setCustomDialog(alertDialog);
                    isPushing = false;
                    startBtn.setBackgroundResource(R.drawable.ic_push_off);
                }
            });
        }
    };

    //推流错误监听
    private AlivcLivePushErrorListener mPushErrorListener = new AlivcLivePushErrorListener() {
        @Override
        public void onSystemError(AlivcLivePusher alivcLivePusher, AlivcLivePushError alivcLivePushError) {
            // Any system error closes the screen through finishThisActivity, which also stops
            // push, preview and the chat subscription.
            Log.d("Main", "onSystemError");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    customToast("系统错误", Toast.LENGTH_SHORT);
                    finishThisActivity();
                }
            });
        }

        @Override
        public void onSDKError(AlivcLivePusher alivcLivePusher, AlivcLivePushError alivcLivePushError) {
            // Treated as a bad publish address: state is reset and the activity finishes.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    customToast("推流失败,推流地址可能不正确!", Toast.LENGTH_SHORT);
                    isPushing = false;
                    isPreviewed = false;
                    startBtn.setBackgroundResource(R.drawable.ic_push_off);
                    // Calls finish() directly; onDestroy later runs finishThisActivity, which
                    // unsubscribes the chat.
                    finish();
                }
            });
            Log.d("Main", "onSdkError");
        }
    };

    /**
     * The left segment streams to the current channel's "rtmp_publish_addr" entry, the right one
     * to a free-form RTMP URL; the start button ignores presses while this is empty.
     */
    private void getExtraData() {
        if (ScreamConfiguration.shareScreamConfiguration().getSegmentSide() == SegmentView.SideEnum.LeftSide) {
            streamUrl = ScreamConfiguration.shareScreamConfiguration().getCurrentChannelMap().get("rtmp_publish_addr").toString();
        } else {
            streamUrl = ScreamConfiguration.shareScreamConfiguration().getRtmpUrl().toString();
        }
        LogManager.LogMainActivityClass(streamUrl);
    }

    private AlivcResolutionEnum mapConfigReslution() {
        AlivcResolutionEnum resolution;
        ScreamConfiguration.ResolutionEnum resolutionType = ScreamConfiguration.shareScreamConfiguration().getResolutionType();
        // Unlisted resolution types fall back to 480P.
        switch (resolutionType) {
            case Preset640x480:
                resolution = AlivcResolutionEnum.RESOLUTION_480P;
                break;
            case Preset960x540:
                resolution = AlivcResolutionEnum.RESOLUTION_540P;
                break;
            case Preset1080x720:
                resolution = AlivcResolutionEnum.RESOLUTION_720P;
                break;
            default:
                resolution = AlivcResolutionEnum.RESOLUTION_480P;
        }

        return resolution;
    }

    private AlivcPreviewOrientationEnum mapConfigOrientation() {
        AlivcPreviewOrientationEnum previewOrientation;
        ScreamConfiguration.OrientationEnum orientationType = ScreamConfiguration.shareScreamConfiguration().getOrientationType();
        switch (orientationType) {
            case OrientationHomeLeft:
                // The setting names which way the home key points, and each is paired with the
                // opposite-named SDK value; anything unlisted gets landscape with the home key on
                // the right.
                previewOrientation = AlivcPreviewOrientationEnum.ORIENTATION_LANDSCAPE_HOME_RIGHT;
                break;
            case OrientationPortrait:
                previewOrientation = AlivcPreviewOrientationEnum.ORIENTATION_PORTRAIT;
                break;
            case OrientationHomeRight:
                previewOrientation = AlivcPreviewOrientationEnum.ORIENTATION_LANDSCAPE_HOME_LEFT;
                break;
            default:
                previewOrientation = AlivcPreviewOrientationEnum.ORIENTATION_LANDSCAPE_HOME_RIGHT; //默认Home键在右边
                break;
        }

        return previewOrientation;
    }

    private AlivcFpsEnum mapConfigFps() {
        int frameRate = ScreamConfiguration.shareScreamConfiguration().getFrameRate();
        Log.d("Main", "fps:::" + frameRate);
        AlivcFpsEnum fps = AlivcFpsEnum.FPS_25;
        // Linear scan of the seven keys; e.g. a configured 20 matches "20" and gives FPS_20, while
        // 24 matches nothing and keeps FPS_25.
        for (String keyrate : frameMap.keySet()) {
            if(Integer.valueOf(keyrate).equals(frameRate)) {
                fps = frameMap.get(keyrate);
                break;
            }
        }

        Log.d("Main", "fps:::::::" + fps);
        return fps;
    }

    /**
     * Any value other than the front-facing constant maps to the back camera.
     */
    private AlivcLivePushCameraTypeEnum mapConfigCameraType() {
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return AlivcLivePushCameraTypeEnum.CAMERA_TYPE_FRONT;
        } else {
            return AlivcLivePushCameraTypeEnum.CAMERA_TYPE_BACK;
        }
    }

    private void initView() {
        startBtn = findViewById(R.id.btn_start_capture); //开始推流btn
        flashBtn = findViewById(R.id.btn_flash);
        beautyBtn = findViewById(R.id.btn_beauty);
        swtBtn = findViewById(R.id.btn_switch_camera);
        btnShowComment = findViewById(R.id.btn_show_comment);
        backButton = findViewById(R.id.button);
        soundBtn = findViewById(R.id.btn_sound);
        picturesBtn = findViewById(R.id.btn_pictures);

        // The back button has its own listener; every other control goes to this activity's
        // onClick switch.
        backButton.setOnClickListener(backButtonListener);
        startBtn.setOnClickListener(this);
        flashBtn.setOnClickListener(this);
        beautyBtn.setOnClickListener(this);
        swtBtn.setOnClickListener(this);
        btnShowComment.setOnClickListener(this);
        soundBtn.setOnClickListener(this);
        picturesBtn.setOnClickListener(this);

        //编辑水印图片的按钮
        picturesButtonGroup = findViewById(R.id.picturesButtonGroup);
        addPicturesBtn = findViewById(R.id.btn_add_pictures);
        surePicturesBtn = findViewById(R.id.btn_sure_pictures);
        // These two buttons are visible only while watermarks are being edited (see
        // buttonDisappear and buttonAppear).
        addPicturesBtn.setOnClickListener(this);
        surePicturesBtn.setOnClickListener(this);

        constraintLayout = findViewById(R.id.main_rootconstraintlayout);
        mainLayout = findViewById(R.id.mainLayout);
    }

    private void initChatMessage() {
        mChatMessages = new ArrayList<ChatMessage>();
        mChatMessageAdapter = new ChatMessageAdapter(this, mChatMessages);
        mLVComments = findViewById(R.id.lvComment);

        // Adding rows through the adapter triggers a relayout, which is when this listener scrolls
        // to the end.
        mLVComments.addOnLayoutChangeListener(mLVCommentsRefreshEndListener);
        // 给Listview定义事件
        mLVComments.addListClickEvent(new SelfListView.ListClickEvent() {

            @Override
            public void listClick() {
                // While watermarks are being edited the control bar stays put, so taps on the list
                // do nothing.
                if (isEditPictures) return;
                telescopicControlBar();
            }
        });

        mLVComments.setAdapter(mChatMessageAdapter);
        // Hidden until the comment button is pressed; messages are still collected meanwhile.
        mLVComments.setVisibility(View.INVISIBLE);

        // Portrait makes the list half the screen each way, with quarter-height top and bottom
        // margins, centring it vertically: 1080x1920 gives 540x960 starting 480 px down.
        if (ScreamConfiguration.shareScreamConfiguration().getOrientationType() == ScreamConfiguration.OrientationEnum.OrientationPortrait) {
            FrameLayout.LayoutParams commentParams = new FrameLayout.LayoutParams(screenWidth / 2, screenHeight / 2);
            commentParams.setMargins(20, screenHeight / 4, 20, screenHeight / 4);
            mLVComments.setLayoutParams(commentParams);
        } else {
            // Landscape uses a third of the width and the height less 120 px, starting 90 px down:
            // 1920x1080 gives 640x960.
            FrameLayout.LayoutParams commentParams = new FrameLayout.LayoutParams(screenWidth / 3, screenHeight - 120);
            commentParams.setMargins(20, 90, 0, 0);
            mLVComments.setLayoutParams(commentParams);
        }
    }

    /**
     * Starts the preview if needed, checks the network, then pushes; with no network it returns
     * with the preview running and isPushing still false.
     */
    private void startVideoStream(String _url) {
        String base_url = System.getProperty("publisher.watchBaseUrl", "rtmp://video.streamhost.example/watch/");
        String url = base_url + _url;
        // A full RTMP address is used as given; anything else is treated as a path and appended to
        // a watch base URL from a system property with a built-in default.
        if (_url.contains("rtmp://")) {
            url = _url;
        }

        if (!isPreviewed) {
            mLivePusher.startPreview(_CameraSurface);
            isPreviewed = true;
        }

        if (!isNetworkConnected(this)) {
            customToast("网络断开", Toast.LENGTH_SHORT);
            return;
        }

        // isPushing is set only if startPush returns normally; if it throws, one asynchronous
        // reconnect is tried and isPushing stays false until the reconnect-success callback sets
        // it.
        try {
            mLivePusher.startPush(url);
            isPushing = true;
        } catch (Exception e) {
            Log.d("Main", e.toString() + " -- " + e.getMessage() + " -- " + e.getCause());
            try {
                mLivePusher.reconnectPushAsync(url);
            } catch (Exception e2) {
                Log.d("Main", e2.toString());
            }
        }
    }

    //关闭推流页面
    private void finishThisActivity() {
        // Each stop is wrapped in try so a failure in one still lets the rest of the teardown run
        // and the activity finish.
        if (isPushing) {
            try {
                mLivePusher.stopPush();
                isPushing = false;
            } catch (Exception ex) {
                Log.d("Main", "stopPreview error");
            }
        }

        if (isPreviewed) {
            try {
                mLivePusher.stopPreview();
                isPreviewed = false;
            } catch (Exception ex) {
                Log.d("Main", "stopPreview error");
            }
        }

        startBtn.setBackgroundResource(R.drawable.ic_push_off);
        // Ends the chat subscription started in startToSubscribe before the activity goes away.
        commenter.unsubscribe();
        finish();
    }

    /**
     * Restyles a dialog that has already been shown: button1 and button2 are the framework ids of
     * the positive and negative buttons, and the panels are fetched by their framework id names
     * through getIdentifier.
     */
    private void setCustomDialog(AlertDialog alertDialog) {
        Context context = alertDialog.getContext();
        Resources resources = context.getResources();

        // The positive button gets black text while the negative one gets the app's backsure
        // colour; in these dialogs the negative button carries the confirming action.
        Button btn1 = alertDialog.findViewById(android.R.id.button1);
        btn1.setTextColor(Color.BLACK);
        btn1.setTextSize(16);
        btn1.setBackgroundColor(Color.WHITE);
        btn1.setPadding(100, 15, 100, 15);

        Button btn2 = alertDialog.findViewById(android.R.id.button2);
        btn2.setTextColor(getResources().getColor(R.color.backsure));
        btn2.setTextSize(16);
        btn2.setBackgroundColor(Color.WHITE);
        btn2.setPadding(100, 15, 100, 15);

        TextView msgtv = alertDialog.findViewById(android.R.id.message);

        msgtv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        msgtv.setTextSize(14);
        msgtv.setPadding(0,20,0,20);
        msgtv.setTextColor(Color.BLACK);
        msgtv.setBackgroundColor(Color.WHITE);

        // parentPanel, contentPanel and buttonPanel are looked up by name in the "android"
        // package, since they have no public constants.
        LinearLayout parentPanel = alertDialog.findViewById(resources.getIdentifier(
                "parentPanel", "id", "android"));
        parentPanel.setBackgroundColor(Color.WHITE);
        parentPanel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        parentPanel.setPadding(0,0,0,0);

        LinearLayout contentPanel = alertDialog.findViewById(resources.getIdentifier(
                "contentPanel", "id", "android"));
        contentPanel.setBackgroundColor(Color.WHITE);
        contentPanel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        LinearLayout buttonPanel = alertDialog.findViewById(resources.getIdentifier(
                "buttonPanel", "id", "android"));
        // Whitens the first child of the button panel as well as the panel itself, so the dialog's
        // lower area is uniformly white.
        buttonPanel.getChildAt(0).setBackgroundColor(Color.WHITE);
        buttonPanel.setBackgroundColor(Color.WHITE);
        buttonPanel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        buttonPanel.setPadding(0,0,0,0);
    }

    /**
     * Each camera control first makes sure the preview is running, since the pusher is asked to
     * change flash, beauty, camera or mute on a live preview.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_flash: //闪光灯
                Log.d("Main", "flash");
                // Starting the preview here also covers presses that come before surfaceCreated
                // has run.
                if (!isPreviewed) {
                    mLivePusher.startPreview(_CameraSurface);
                    isPreviewed = true;
                }
                if (mFlashOpen) { //闪光灯已经打开，点击时关闭闪光灯
                    mLivePusher.setFlash(false);
                    mFlashOpen = false;
                    flashBtn.setBackgroundResource(R.drawable.ic_flash_off);
                    customToast("闪光灯关闭", Toast.LENGTH_SHORT);
                } else {
                    // Flash is refused while the front camera is active.
                    if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) { //当前使用的前置摄像头
                        customToast("闪光灯只在后置摄像头情况下有效", Toast.LENGTH_SHORT);
                        return;
                    }
                    mLivePusher.setFlash(true);
                    mFlashOpen = true;
                    flashBtn.setBackgroundResource(R.drawable.ic_flash_on);
                    customToast("闪光灯开启", Toast.LENGTH_SHORT);
                }
                break;
            case R.id.btn_beauty: //美颜
                if (!isPreviewed) {
                    mLivePusher.startPreview(_CameraSurface);
                    isPreviewed = true;
                }
                if (mBeautyOpen) {
                    mLivePusher.setBeautyOn(false);
                    mBeautyOpen = false;
                    beautyBtn.setBackgroundResource(R.drawable.ic_beauty_off);
                    customToast("美颜关闭", Toast.LENGTH_SHORT);
                } else {
                    mLivePusher.setBeautyOn(true);
                    mBeautyOpen = true;
                    beautyBtn.setBackgroundResource(R.drawable.ic_beauty_on);
                    customToast("美颜开启", Toast.LENGTH_SHORT);
                }
                break;
            case R.id.btn_pictures: //编辑水印图片
                if (isPushing) {
                    customToast("请停止推流之后再进行操作", Toast.LENGTH_SHORT);
                    return;
                }

                restoreImageView();
                buttonDisappear();
                break;
            case R.id.btn_add_pictures: //选择图片
                if (isPushing) {
                    customToast("推流中不能添加图片", Toast.LENGTH_SHORT);
                    return;
                }

                //判断图片数量
                if (waterMarkAmount >= 3) {
                    customToast("水印图片数量不能超过三个", Toast.LENGTH_SHORT);
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 1);
                break;
            case R.id.btn_sure_pictures: //确定
                attachImage();
                buttonAppear();
                break;
            case R.id.btn_switch_camera: //摄像头切换
                if (!isPreviewed) {
                    mLivePusher.startPreview(_CameraSurface);
                    isPreviewed = true;
                }

                // cameraFacing is flipped after switchCamera so it keeps naming the camera now in
                // use; it starts front-facing, so the first switch gives the back camera.
                mLivePusher.switchCamera();
                //需要判断当前摄像头位置
                cameraFacing = cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
                //如果使用前置摄像头，则将闪光灯切换成关闭
                if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // The front camera has no flash, so flash is turned off and its state and icon
                    // reset whenever the front camera becomes active.
                    mLivePusher.setFlash(false);
                    mFlashOpen = false;
                    flashBtn.setBackgroundResource(R.drawable.ic_flash_off);
                }

                break;
            case R.id.btn_sound: //静音
                if (!isPreviewed) {
                    mLivePusher.startPreview(_CameraSurface);
                    isPreviewed = true;
                }

                if (hasSound) {
                    hasSound = false;
                    soundBtn.setBackgroundResource(R.drawable.ic_sound_off);
                    customToast("静音开启", Toast.LENGTH_SHORT);
                    mLivePusher.setMute(true);
                } else {
                    hasSound = true;
                    soundBtn.setBackgroundResource(R.drawable.ic_sound_on);
                    customToast("静音关闭", Toast.LENGTH_SHORT);
                    mLivePusher.setMute(false);
                }
                break;
            case R.id.btn_show_comment: //评论显示
                // Comments come from a channel, so they are refused when streaming to a free-form
                // URL (the right segment).
                if (ScreamConfiguration.shareScreamConfiguration().getSegmentSide() == SegmentView.SideEnum.RightSide) {
                    customToast("只有频道推流才能显示评论", Toast.LENGTH_SHORT);
                    return;
                }

                if (mShowComment) {
                    mShowComment = false;
                    mLVComments.setVisibility(View.INVISIBLE);
                    btnShowComment.setBackgroundResource(R.drawable.ic_comment_off);
                    customToast("评论隐藏", Toast.LENGTH_SHORT);
                } else {
                    mShowComment = true;
                    mLVComments.setVisibility(View.VISIBLE);
                    btnShowComment.setBackgroundResource(R.drawable.ic_comment_on);
                    customToast("评论显示", Toast.LENGTH_SHORT);
                }
                break;
            case R.id.btn_start_capture: //开始推流按钮
                // With no publish address the button does nothing at all.
                if (streamUrl.equals("")){
                    return;
                }

                // Stopping clears isPushing and the icon at once, before stopPush, so the UI shows
                // stopped even if stopPush throws.
                if (isPushing) {
                    isPushing = false;
                    startBtn.setBackgroundResource(R.drawable.ic_push_off);
                    try {
                        mLivePusher.stopPush();
                    } catch (Exception ex) {
                        Log.d("Main", ex.toString());
                    }
                } else {
                    startVideoStream(streamUrl);
                }
                break;
        }
    }

    /**
     * Enters watermark editing: shows add and confirm, hides back, start and the control bar, and
     * slides the bar 60 dp up; setting isEditPictures stops taps on the preview and list from
     * toggling the bar.
     */
    private void buttonDisappear() {
        surePicturesBtn.setVisibility(View.VISIBLE);
        addPicturesBtn.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);
        constraintLayout.setVisibility(View.GONE);
        startBtn.setVisibility(View.GONE);

        // Converts 60 dp to pixels so the slide distance matches the bar on any screen density.
        float length = Tools.Dp2Px(MainActivity.this, 60f);
        TranslateAnimation translateAnimation = new TranslateAnimation(0,0, 0, -length);
        translateAnimation.setDuration(200);
        constraintLayout.startAnimation(translateAnimation);
        translateAnimation.setFillAfter(true);
        constraintLayout.startAnimation(translateAnimation);

        // In portrait the back button slides down by the same 60 dp; in landscape it reuses the
        // control bar's upward slide.
        if (ScreamConfiguration.shareScreamConfiguration().getOrientationType() == ScreamConfiguration.OrientationEnum.OrientationPortrait) {
            TranslateAnimation translateAnimation1 = new TranslateAnimation(0,0, 0, length);
            translateAnimation1.setDuration(200);
            translateAnimation1.setFillAfter(true);
            backButton.startAnimation(translateAnimation1);
        } else {
            backButton.startAnimation(translateAnimation);
        }

        // isFullScreen is set true so the next telescopicControlBar call after editing slides the
        // bar back in.
        isFullScreen = true;
        isEditPictures = true;
    }

    /**
     * Leaves watermark editing: the reverse of buttonDisappear, sliding the bar and back button
     * back to their resting positions.
     */
    private void buttonAppear() {
        Log.d("Main", "button Appear");
        constraintLayout.setVisibility(View.VISIBLE);
        addPicturesBtn.setVisibility(View.GONE);
        surePicturesBtn.setVisibility(View.GONE);

        // From -60 dp to 0, the mirror of the slide used to hide the bar.
        float length = Tools.Dp2Px(MainActivity.this, 60f);
        TranslateAnimation translateAnimation = new TranslateAnimation(0,0, -length, 0);
        translateAnimation.setDuration(200);
        constraintLayout.startAnimation(translateAnimation);
        translateAnimation.setFillAfter(true);
        constraintLayout.startAnimation(translateAnimation);

        if (ScreamConfiguration.shareScreamConfiguration().getOrientationType() == ScreamConfiguration.OrientationEnum.OrientationPortrait) {
            TranslateAnimation translateAnimation1 = new TranslateAnimation(0,0, length, 0);
            translateAnimation1.setDuration(200);
            translateAnimation1.setFillAfter(true);
            backButton.startAnimation(translateAnimation1);
        } else {
            backButton.startAnimation(translateAnimation);
        }
        // Both flags are cleared so taps on the preview and list toggle the bar again.
        isFullScreen = false;
        isEditPictures = false;

        startBtn.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
    }

    /**
     * The back key never reaches default handling, so it cannot close the screen directly; it only
     * opens a confirmation dialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LogManager.LogPushStreamActivityTagClass("监听返回键");
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setMessage("您确定退出吗？")
                    .setPositiveButton("否", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setNegativeButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LogManager.LogMainActivityClass("在推流页面点击了退出");
                            // Confirming exits through ExitThisApp, which holds the activity
                            // registered in onCreate, rather than just finishing this screen.
                            ExitThisApp.shareExitThisApp().onTerminate();
                        }
                    })
                    .create();
            alertDialog.show();
            setCustomDialog(alertDialog);
        }

        // Returns true for every key code, reporting all keys as handled here.
        return  true;
    }

    /**
     * Toggles the control bar between shown and slid-out by 60 dp, flipping isFullScreen each
     * call; view animations only move the drawing, and setFillAfter holds the final offset on
     * screen.
     */
    private void telescopicControlBar() {
        float length = Tools.Dp2Px(MainActivity.this, 60f);
        // isFullScreen true means the bar is hidden, so this branch slides it from -60 dp back to
        // 0.
        if (isFullScreen) {
            Log.d("Main x:y", flashBtn.getX() + ":" + flashBtn.getY());
            //平移动画
            TranslateAnimation translateAnimation = new TranslateAnimation(0,0, -length, 0);
            translateAnimation.setDuration(200);

            translateAnimation.setFillAfter(true);
            constraintLayout.startAnimation(translateAnimation);

            // Portrait moves the back button the opposite way from the bar; landscape moves both
            // with one shared animation.
            if (ScreamConfiguration.shareScreamConfiguration().getOrientationType() == ScreamConfiguration.OrientationEnum.OrientationPortrait) {
                TranslateAnimation translateAnimation1 = new TranslateAnimation(0,0, length, 0);
                translateAnimation1.setDuration(200);
                translateAnimation1.setFillAfter(true);
                backButton.startAnimation(translateAnimation1);
            } else {
                backButton.startAnimation(translateAnimation);
            }
            isFullScreen = false;
        } else {
            Log.d("Main x:y", flashBtn.getX() + ":" + flashBtn.getY());
            //平移动画
            TranslateAnimation translateAnimation = new TranslateAnimation(0,0, 0, -length);
            translateAnimation.setDuration(200);

            constraintLayout.startAnimation(translateAnimation);
            translateAnimation.setFillAfter(true);
            constraintLayout.startAnimation(translateAnimation);

            if (ScreamConfiguration.shareScreamConfiguration().getOrientationType() == ScreamConfiguration.OrientationEnum.OrientationPortrait) {
                TranslateAnimation translateAnimation1 = new TranslateAnimation(0,0, 0, length);
                translateAnimation1.setDuration(200);
                translateAnimation1.setFillAfter(true);
                backButton.startAnimation(translateAnimation1);
            } else {
                backButton.startAnimation(translateAnimation);
            }

            // Marks the bar hidden so the next tap on the preview or list brings it back.
            isFullScreen = true;
        }
    }

    //网络检测函数
    public boolean isNetworkConnected(Context context) {
        // Returns false for a null context or when there is no active network; otherwise it
        // reports whether the active network is available.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Handles the gallery result for request code 1, sent from the add-picture button: it resolves
     * the picked image to a file path, saves a resized copy, and shows it as a new overlay.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1 && resultCode == RESULT_OK && intent != null) {
            Uri pictureUri = intent.getData();

            // The DATA column holds the picked image's file path, which BitmapFactory needs in
            // order to decode it.
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            if (pictureUri == null) {
                customToast("图片选中出错", Toast.LENGTH_SHORT);
                return;
            }

            // A null cursor means the provider could not be queried; it is treated like a missing
            // URI.
            Cursor cursor = getContentResolver().query(pictureUri, filePathColumn, null, null, null);
            if (cursor == null) {
                customToast("图片选中出错", Toast.LENGTH_SHORT);
                return;
            }

            // Only the first row is read, since the query targets a single picked image.
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();

            //进行下一步操作
            String path = getSavePicture(picturePath);
            // A null path means saving the resized copy failed; the failure has already been
            // shown, and nothing is added or counted.
            if (path == null) return;

            //显示图片操作
            addImageView(path); //此处添加水印图片并且图片为可编辑状态
            // bringToFront moves the add and confirm button group to the top of its parent's
            // drawing order; requestLayout and invalidate make that reordering take effect.
            picturesButtonGroup.bringToFront();
            picturesButtonGroup.requestLayout();
            picturesButtonGroup.invalidate();

            //图片的数量加一
            waterMarkAmount += 1;
        }
    }

    //生成保存水印文件的位置
    private String getSavePicture(String path) {
        // mkdir creates only the last folder, so the parent folder must already exist for saving
        // to work.
        File saveDir = new File(waterMarkDir);
        if (!saveDir.exists()) {
            saveDir.mkdir();
        }
        FileOutputStream fileOut = null;

        // Files are named by the current time in milliseconds, which keeps them unique as long as
        // two images are not saved within the same millisecond.
        String path2 = waterMarkDir + new Date().getTime();
        File file = new File(path2); //根据当前时间的创建文件的名字
        // On a name clash a random fraction such as 0.42 is appended to the name, and a toast
        // reports the clash.
        if (file.exists()) {
            customToast("创建太频繁!", Toast.LENGTH_SHORT);
            path2 += Math.random();
        }

        // Written as PNG whatever the source format was.
        String resultPath = path2 + ".png";

        try {
            fileOut = new FileOutputStream(resultPath);
            //压缩原始图片
            Bitmap orginBitmap = BitmapFactory.decodeFile(path); //原始文件
            // No path, or a file that is not an image, decodes to null.
            if (orginBitmap == null) {
                fileOut.close();
                customToast("创建失败!", Toast.LENGTH_SHORT);
                return null;
            }
            // Keeps the source aspect ratio at a width of twice initWidth: a 1200x900 source gives
            // 400 * 900 / 1200 = 300, so the copy is 400x300.
            int height = (int) ((initWidth * 2) * orginBitmap.getHeight() / (orginBitmap.getWidth()));
            // OPTIONS_RECYCLE_INPUT frees the decoded original once the thumbnail is made, so only
            // the smaller bitmap stays in memory.
            Bitmap reducedBitmap = ThumbnailUtils.extractThumbnail(orginBitmap, (int) (initWidth * 2), height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

            // compress returns false when encoding fails; then the stream is closed and null is
            // returned so no overlay is added.
            if (reducedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOut)) {
                fileOut.flush();
                fileOut.close();
            } else {
                fileOut.close();
                customToast("创建失败!", Toast.LENGTH_SHORT);
                return null;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return resultPath;
    }

    /**
     * Enters editing mode: re-adds existing watermarks as on-screen overlays, then rebuilds the
     * pusher with a fresh config that has no watermarks, so the images are not drawn twice.
     */
    private void restoreImageView() {
        // Overlays were taken off the layout by attachImage but kept in their slots, which is what
        // lets them come back here for more editing.
        for (int i = 0; i < 3; i++) {
            if (waterMarkArr[i] != null) {
                mainLayout.addView(waterMarkArr[i]);
                mainLayout.addView(waterMarkArr[i].deleteBtn);
                mainLayout.addView(waterMarkArr[i].scaleBtn);
            }
        }

        //暂停预览
        if (isPreviewed) {
            // The preview is stopped before destroy so the old pusher releases the camera cleanly.
            mLivePusher.stopPreview();
            isPreviewed = false;
        }
        // A new config is made before commonConfigInit so none of the watermarks added by an
        // earlier attachImage carry over.
        mLivePushConfig = new AlivcLivePushConfig();
        mLivePusher.destroy();
        mLivePusher = new AlivcLivePusher();

        commonConfigInit();

        // The old surface belonged to the destroyed pusher; a new one is added, and its
        // surfaceCreated starts preview on the new pusher and replays beauty, flash and mute.
        fl_surfaceview_container.removeAllViews();
        _CameraSurface = new SurfaceView(this);
        fl_surfaceview_container.addView(_CameraSurface);
        _CameraSurface.getHolder().addCallback(_CameraSurfaceCallback);
        _CameraSurface.setOnTouchListener(cameraSurfaceTouchListener);
        mDetector = new GestureDetector(_CameraSurface.getContext(), mGestureListener);
    }

    /**
     * Puts the picked image into the first free slot as an overlay initWidth pixels wide, with a
     * delete button on its top-left corner and a scale button on its bottom-right corner; the
     * caller has already checked that fewer than three slots are filled.
     */
    private void addImageView(String filePath) {
        for (int i = 0; i < 3; i++) {
            // Fills only the first free slot; the break at the end stops after one image is added.
            if (waterMarkArr[i] != null) continue;
            waterMarkArr[i] = new WaterImage(this);

            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inMutable = true;
            Bitmap bitmap = BitmapFactory.decodeFile(filePath, opt); //原始文件
            int ww = bitmap.getWidth();
            int hh = bitmap.getHeight();
            // Scales height to the fixed width: a 400x300 file gives (200 / 400) * 300 = 150, so
            // the view is 200x150.
            int viewHeight =  (int) ((initWidth/ww*1.0) * hh);

            waterMarkArr[i].setImageBitmap(bitmap);
            waterMarkArr[i].addSize(ww, hh, screenWidth, screenHeight);
            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams((int) initWidth, viewHeight);
            waterMarkArr[i].setLayoutParams(imageParams);

            FrameLayout.LayoutParams closeParams = (FrameLayout.LayoutParams) waterMarkArr[i].deleteBtn.getLayoutParams();
            // Negative margins of half the button size centre the delete button on the image's
            // top-left corner, e.g. a 60 px button gets margins of -30.
            closeParams.setMargins(-waterMarkArr[i].buttonSize/2, -waterMarkArr[i].buttonSize/2, 0, 0);
            waterMarkArr[i].deleteBtn.setLayoutParams(closeParams);

            Log.d("Main~~~~~~~~~~", screenWidth + ":" +screenHeight + " == " + viewHeight);
            Log.d("Main", "ww:" + waterMarkArr[i].getWidth() + ":::hh" + waterMarkArr[i].getHeight());

            FrameLayout.LayoutParams scaleParam = (FrameLayout.LayoutParams) waterMarkArr[i].scaleBtn.getLayoutParams();
            // Centres the scale button on the bottom-right corner: for a 200x150 image and a 60 px
            // button, margins of 170 and 120.
            scaleParam.setMargins((int) initWidth - waterMarkArr[i].buttonSize / 2, viewHeight - waterMarkArr[i].buttonSize / 2, 0, 0);
            waterMarkArr[i].scaleBtn.setLayoutParams(scaleParam);

            // The listener keeps the slot index, so deleting clears exactly this slot.
            waterMarkArr[i].deleteBtn.setOnClickListener(new ImageDeleteBtnListener(i));
            waterMarkArr[i].imagePath = filePath;

            mainLayout.addView(waterMarkArr[i]);
            mainLayout.addView(waterMarkArr[i].deleteBtn);
            mainLayout.addView(waterMarkArr[i].scaleBtn);
            break;
        }
    }

    /**
     * Leaves editing mode: turns each on-screen overlay into a watermark on a fresh config,
     * positioned by screen fractions, removes the overlay views, and rebuilds pusher and surface
     * so the SDK draws the watermarks itself.
     */
    private void attachImage() {
        // The config is replaced before the loop, so the new pusher gets exactly the watermarks
        // now in the slots, and commonConfigInit later adds the other settings to this same
        // config.
        mLivePushConfig = new AlivcLivePushConfig();

        for (int i = 0; i < 3; i++) {
            if (waterMarkArr[i] == null) continue;
            int ww = waterMarkArr[i].getWidth();
            int hh = waterMarkArr[i].getHeight();
            int top_ = waterMarkArr[i].getTop();
            int bottom_ = waterMarkArr[i].getBottom();
            int left_ = waterMarkArr[i].getLeft();
            int right_ = waterMarkArr[i].getRight();
            Log.d("Main-w&h", ww + ":" + hh + " - " + left_ + ":" + top_);

            // Position and width become fractions of the screen: an overlay with left 540 and
            // width 200 on a 1080 px wide screen gives x 0.5 and w about 0.185; height is not
            // passed.
            float x = left_*1.0f / screenWidth;
            float y = top_*1.0f / screenHeight;
            float w = ww*1.0f / screenWidth;
            Log.d("Main-rate", x + "::" + y + "::" + w);

            mLivePushConfig.addWaterMark(waterMarkArr[i].imagePath,
                    x,
                    y,
                    w);

            // Only the views are removed; the slot keeps the WaterImage so restoreImageView can
            // show it again.
            mainLayout.removeView(waterMarkArr[i]);
            mainLayout.removeView(waterMarkArr[i].deleteBtn);
            mainLayout.removeView(waterMarkArr[i].scaleBtn);
        }

        // Same teardown order as restoreImageView: stop the preview, destroy the old pusher, then
        // build the new one from the config holding the watermarks.
        if (isPreviewed) {
            mLivePusher.stopPreview();
            isPreviewed = false;
        }
        mLivePusher.destroy();
        mLivePusher = new AlivcLivePusher();
        commonConfigInit();

        // A new surface is needed for the new pusher; its surfaceCreated restarts the preview with
        // the user's toggles.
        fl_surfaceview_container.removeAllViews();
        _CameraSurface = new SurfaceView(this);
        fl_surfaceview_container.addView(_CameraSurface);
        _CameraSurface.getHolder().addCallback(_CameraSurfaceCallback);
        _CameraSurface.setOnTouchListener(cameraSurfaceTouchListener);
        mDetector = new GestureDetector(_CameraSurface.getContext(), mGestureListener);
    }

    private View.OnTouchListener cameraSurfaceTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true keeps every event of the gesture coming to this surface, which the
            // detector needs in order to recognise a single tap.
            mDetector.onTouchEvent(event);
            return true;
        }
    };

    /**
     * Only single taps matter: they toggle the control bar unless watermarks are being edited, and
     * all other gestures are ignored.
     */
    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // During watermark editing taps are left unused so the bar stays hidden.
            if (isEditPictures) return false;
                telescopicControlBar();

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };

    /**
     * Every new surface, at startup or after a pusher rebuild, ends any running push and starts
     * the preview, then replays beauty, flash and mute from the activity's flags, since a new
     * pusher knows none of them.
     */
    private final SurfaceHolder.Callback _CameraSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d("Main", "surface created");
            Log.d("Main", holder.toString());
            Log.d("Main", _CameraSurface.toString());
            // Keeps the display awake while this surface is shown.
            _CameraSurface.setKeepScreenOn(true);

            // A push started against an earlier surface is stopped, so after a rebuild or return
            // the user must press start again.
            if (isPushing) {
                mLivePusher.stopPush();
                isPushing = false;
            }
            if (!isPreviewed) {
                mLivePusher.startPreview(_CameraSurface);
                isPreviewed = true;
            }
            // Each toggle is re-sent in both directions because a freshly built pusher starts from
            // its own defaults.
            if (!mBeautyOpen) {
                mLivePusher.setBeautyOn(false);
            } else {
                mLivePusher.setBeautyOn(true);
            }

            if (!mFlashOpen) {
                mLivePusher.setFlash(false);
            } else {
                mLivePusher.setFlash(true);
            }

            if (!hasSound) {
                mLivePusher.setMute(true);
            } else {
                mLivePusher.setMute(false);
            }
            Log.d("Main", "ok~");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }
    };

    /**
     * Shows a centred toast whose view is replaced by a rounded background holding white 16 sp
     * text.
     */
    public void customToast(String string, int length) {
        // The text passed here is null because setView below replaces the default text view.
        Toast toast = Toast.makeText(this, null, length);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setBackgroundResource(R.drawable.radius);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setPadding(50, 25, 50, 25);

        TextView tv = new TextView(this);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setTextColor(Color.parseColor("#ffffffff"));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setPadding(0, 0, 0, 0);
        tv.setText(string); //设定显示的字符串
        linearLayout.addView(tv);

        // setView swaps in the custom layout, and Gravity.CENTER places the toast in the middle of
        // the screen.
        toast.setView(linearLayout); //设定显示的视图 此处使用自定义的布局
        toast.setGravity(Gravity.CENTER, 0, 0); //toast.setGravity方法可以设置出现的位置，
        toast.show();
    }

    /**
     * One listener per overlay, bound to its slot index when addImageView creates it.
     */
    class ImageDeleteBtnListener implements View.OnClickListener {
        private int _index;
        public ImageDeleteBtnListener(int i) {
            _index = i;
        }

        @Override
        public void onClick(View view) {
            mainLayout.removeView(waterMarkArr[_index]);
            mainLayout.removeView(waterMarkArr[_index].deleteBtn);
            mainLayout.removeView(waterMarkArr[_index].scaleBtn);


            // Clearing the slot lets addImageView reuse it, and lowering waterMarkAmount lets the
            // add button accept another image up to the limit of three.
            waterMarkArr[_index] = null;

            //删除了这张图片，图片数量减一
            waterMarkAmount -= 1;
        }
    }
}
