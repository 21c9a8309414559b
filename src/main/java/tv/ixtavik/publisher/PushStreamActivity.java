/*
 * Lets the user pick a push target and encoding settings, then opens MainActivity with them. Each
 * choice is written into the shared ScreamConfiguration singleton, which also seeds the widgets at
 * start, so this page and the next activity read the same state. onCreate runs customInitilizer
 * before installUI. The first handles permissions, the token, the cached rtmp url and
 * registrations; the second finds widgets, sets listeners and restores widget states from the
 * configuration. The segment view switches between a channel list hosted in a fragment and a free
 * rtmp url, and the static arrow angles are shared by every path that opens or closes that list.
 */
package tv.ixtavik.publisher;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.Map;

import tv.ixtavik.publisher.customviews.SegmentView;
import tv.ixtavik.publisher.data.ScreamDataManager;
import tv.ixtavik.publisher.data.ScreenParameters;
import tv.ixtavik.publisher.data.UserInformationDataAccessor;
import tv.ixtavik.publisher.settings.ScreamConfiguration;
import tv.ixtavik.publisher.tools.ExitThisApp;
import tv.ixtavik.publisher.tools.LogManager;
import tv.ixtavik.publisher.tools.Tools;

/**
 * This activity is the configuration page shown before pushing a live stream:
 * the segment view selects a live channel or an input rtmp url,
 * the page sets bit rate, resolution, frame rate and orientation,
 * and the OK button enters the main activity.
 */
public class PushStreamActivity extends AppCompatActivity{

    //Record the start degree of up-down arrow
    private static int startDegree = 0;

    //Record the end degree of up-down arrow
    private static int endDegree = 180;

    //Request code for the runtime permissions below
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Runtime permissions checked by permissionCheck; if any one of them is missing, this whole
     * array is passed to the request, not only the missing entries.
     */
    private static final String[] permissionManifest = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
    };

    /**
     * Top-bar widgets: the button shows the user name when logged in or a login prompt otherwise,
     * and the two images are shown or collapsed along with it by adjustBackToLoginButtonLayout.
     */
    private Button backToLoginButton = null;
    private ImageView userImageView = null;
    private ImageView userDownArrowImageView = null;

    //this is title hit to user
    private TextView screamTextView = null;

    //this the the input box
    private EditText rtmpEditText = null;

    //The last page to top page is channel list or input box textview,you can select which side you like
    private SegmentView segmentView = null;

    //when you click up-down arrow, this is the list of you channels.
    private FragmentManager fragmentManager = null;
    /**
     * Used in installUI to add the list fragment into R.id.fragment_container.
     */
    private FragmentTransaction fragmentTransaction = null;
    /**
     * Container of the channel list fragment; its visibility is the open or closed state that
     * refreshChannelList tests and that several handlers toggle.
     */
    private FrameLayout listviewlayout = null;

    //up-down arrow
    private ImageView updownImageView = null;
    /**
     * Hit area over the arrow image; its click turns the arrow and toggles the list container.
     */
    private ImageButton updownButton = null;

    //this is the bitrate of live program
    private SeekBar bateRateBar =  null;
    /**
     * Shows the bit rate in kbps; the seek bar listener writes into it, so it must be found before
     * any setProgress call.
     */
    private TextView progressTextView = null;
    private RadioGroup reslutionRadioGroup = null;
    private RadioButton radioButton480 = null;
    private RadioButton radioButton540 = null;
    private RadioButton radioButton720 = null;

    //The text view to hit frame rate
    private TextView frameRateTextView = null;

    //The minus frame rate button
    private Button minusFrameButton = null;

    //The plus frame rate button
    private Button plusFrameButton = null;

    //this is a ok button, when you click it, you will enter main activity
    private Button sureButton = null;

    //when rtmp url edit text is unenabled, user can not click it, so this is a invisible button,
    //which in the top of that (in the order of layout).
    private Button rtmpTouchView = null;

    //For In the list of channels
    private int currentChannelRow =0;

    //Whether more channel data is loading
    private boolean isLoadingMoreData = false;

    /**
     * Labels for screamTextView: the first is used in channel mode (left segment), the second in
     * rtmp url mode (right segment).
     */
    private final CharSequence screamTextChannelsText = "直播频道:";
    private final CharSequence screamTextInputUrlText = "推流地址:";
    private final String gainChannelsFailurePromotion = "列表获取失败";

    /**
     *  This button clears the rtmp url input
     */
    private Button  clearButton = null;

    /**
     * Two-choice orientation selector; its listener clears both buttons and then checks the chosen
     * one, so the chosen one is the only one left checked.
     */
    private RadioGroup orientationRadioGroup = null;
    private RadioButton radioButtonOrientationPortrait = null;
    private RadioButton radioButtonOrientationHomeLeft = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // customInitilizer must run before installUI, because installUI restores the input box
        // from the rtmp url that customInitilizer loads into the configuration.
        super.onCreate(savedInstanceState);
        customInitilizer();
        installUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogManager.LogPushStreamActivityTagClass("配置页面被释放了");
    }

    /**
     * Request the permissions that have not been granted yet.
     */
    private void permissionCheck(){

        // Set to false by any missing permission and never set back; the loop checks every entry.
        boolean allPermitted = true;

        for(String permission:permissionManifest){
            if(PermissionChecker.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED){
                allPermitted = false;
            }
        }

        //If permission has been granted, do nothing, else, try to ask user to permit
        if(!allPermitted){
            // The request is asynchronous, so the page goes on building while the system dialog is
            // shown; the answer comes back under PERMISSION_REQUEST_CODE.
            ActivityCompat.requestPermissions(this,
                    permissionManifest,
                    PERMISSION_REQUEST_CODE);
        }
    }

    //Set some parameter and some global singleton at the place
    private void customInitilizer(){

        //Enable permission check from 6.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permission requests exist only from API 23; earlier versions grant manifest
            // permissions at install time.
            permissionCheck();
        }

        //Update token
        new UserInformationDataAccessor(this).gainToken();

        //Record current activity
        ScreenParameters.shareSingleton().setTargetActivity(this);

        //Start crash report
        Fabric.with(this, new Crashlytics()); //for bug report

        LogManager.LogPushStreamActivityTagClass("配置页面被初始化");

        //Register this activity so the app can exit at once
        ExitThisApp.shareExitThisApp().addActivity(this);

        //read from cache
        String cachedInputUrl = new ScreamDataManager(this).gainInputRtmpUrl();

        //Record last input rtmp url
        ScreamConfiguration.shareScreamConfiguration().setRtmpUrl(new StringBuilder(cachedInputUrl));

    }

    //------------------------------------User Interface Initilizer-------------------------------//

    //Initialize widgets
    private void installUI(){

        //Define layout file and find widgets
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {

            // Devices at API 22 or lower get a separate layout; both layouts must declare every id
            // looked up below, or findViewById returns null and the next call on that view throws.
            setContentView(R.layout.pushstreamlayoutlowapi);

        } else {
            setContentView(R.layout.pushstreamlayout);
        }
            backToLoginButton = findViewById(R.id.pushstreamlayout_backtologinbutton);
            backToLoginButton.setOnClickListener(backToLoginButtonListener);
            userImageView = findViewById(R.id.pushscream_userimageview);
            userDownArrowImageView = findViewById(R.id.pushscream_userimagedownarrowimageview);

            screamTextView = findViewById(R.id.pushscreamlayout_urlpathtextview);
            // Runs after the three top-bar lookups above, because it changes their layout params
            // and visibility.
            adjustBackToLoginButtonLayout();

            // The box shows the chosen channel name in channel mode and holds the typed url in url
            // mode.
            rtmpEditText = findViewById(R.id.textView3);

            //Keep the configured rtmp url in sync with the input box
            rtmpEditText.addTextChangedListener(rtmpTextChangedListener);

            //Load fragment
            if(new UserInformationDataAccessor(this).gainAccountType() == 4) {
                // An account type of 4 hosts SubAccountFragment and any other type hosts
                // ListviewFragment; both are then used only through the BaseListFragment field.
                listFragment = new SubAccountFragment();
            } else {
                listFragment = new ListviewFragment();
            }
            fragmentManager = getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, listFragment);
            // commit schedules the add instead of running it at once; the calls below go straight
            // to the fragment instance.
            fragmentTransaction.commit();

            //Hide the channel list container after loading the fragment
            listviewlayout = findViewById(R.id.fragment_container);
            listviewlayout.setVisibility(View.INVISIBLE);

            //Add callback interface for list fragment
            listFragment.setUserVisibleHint(false);
            // Runs when a channel row is chosen; position indexes the channel array held by
            // ScreamConfiguration, so the list and that array must keep the same order.
            listFragment.setChannelSelectCallback(position -> {

                Map<String, Object> channelMap = ScreamConfiguration.shareScreamConfiguration().getChannelsArray().get(position);
                ScreamConfiguration.shareScreamConfiguration().setCurrentChannelMap(channelMap);
                // The full name is set first because calculateEditTextContainLength measures the
                // text currently in the box.
                rtmpEditText.setText(channelMap.get("name").toString());

                //For Ellipsize the text
                int containTextLength = calculateEditTextContainLength(rtmpEditText);
                String setText = channelMap.get("name").toString();
                // Example: if 15 characters are estimated to fit and the name has 20, the limit
                // drops to 10 and the box shows the first 10 characters plus "...".
                if(setText.length() > containTextLength)
                {
                    // Five characters are taken off to make room for the three dots.
                    containTextLength -= 5;
                    setText = setText.substring(0, containTextLength) + "...";
                }
                rtmpEditText.setText(setText);

                listviewlayout.setVisibility(View.INVISIBLE);

                //Reset the arrow to down side
                startDegree = 0;
                // Forcing 0 to 180 gives a defined half turn whatever angle the arrow was left at;
                // after the call startDegree is 180.
                endDegree = 180;
                updownImageView.startAnimation(rotationArrorAnimation());

            });

            //This is up or down arrow
            updownImageView = findViewById(R.id.pushscream_updownimagevie);

            //This is A Clear button wipe out the text in the edittext
            clearButton = findViewById(R.id.pushscream_clearbutton);
            clearButton.setOnClickListener(clearButtonListener);

            //This is a segment view, it will notify user's operations
            segmentView = findViewById(R.id.pushstreamlayout_segmentview);
            segmentView.setOnSegmentViewClickListener(new SegmentView.onSegmentViewClickListener() {
                @Override
                public void onSegmentViewClick(View view, int selectedIndex) {
                    switch (selectedIndex) {
                        case 0: {

                            // Left segment: LeftSide is stored before the login test, so a switch
                            // rejected for a missing login still records LeftSide, and
                            // checkLoginStatusWhenSegmentLeft then moves the segment view back to
                            // the right.
                            ScreamConfiguration configration = ScreamConfiguration.shareScreamConfiguration();
                            configration.setSegmentSide(SegmentView.SideEnum.LeftSide);

                            if(!configration.isLoginStatus()){
                                checkLoginStatusWhenSegmentLeft();
                                return;
                            }

                            screamTextView.setText(screamTextChannelsText);
                            rtmpEditText.setHint("点击选择直播频道");
                            // The box is disabled in channel mode, so rtmpTouchView is shown on
                            // top of it to take the taps that open the channel list.
                            rtmpEditText.setEnabled(false);
                            rtmpTouchView.setVisibility(View.VISIBLE);
                            rtmpEditText.setBackground(null);

                            //Degree 0 is for down, Degree 180 is for up
                            if (startDegree != 0) {
                                // A non-zero start means the arrow was left turned, and one more
                                // half turn brings it back down.
                                updownImageView.startAnimation(rotationArrorAnimation());
                            }
                            // With no channel chosen yet, the box is emptied instead of keeping
                            // url text; the text watcher copies text only when the selected index
                            // is 1.
                            if (ScreamConfiguration.shareScreamConfiguration().getCurrentChannelMap() == null) {
                                rtmpEditText.setText("");
                            } else {
                                rtmpEditText.setText(ScreamConfiguration.shareScreamConfiguration().getCurrentChannelMap().get("name").toString());
                            }
                            rtmpEditText.setBackgroundResource(R.drawable.pushscream_rtmptextviewnoramlstyle);

                            Button button = findViewById(R.id.pushscream_clearbutton);

                            //Reset arrow
                            updownImageView.setBackgroundResource(R.drawable.pushscream_dropdown_arrow);

                            button.setVisibility(View.INVISIBLE);
                            listviewlayout.setVisibility(View.INVISIBLE);

                            // Opens the list, or closes it if it was open, and starts loading
                            // channels, through the same routine as a tap on the box.
                            refreshChannelList();
                        }
                        break;
                        case 1: {

                            // Right segment: the box becomes an editable url field, the arrow
                            // background is removed and the clear button is shown.
                            screamTextView.setText(screamTextInputUrlText);
                            ScreamConfiguration.shareScreamConfiguration().setSegmentSide(SegmentView.SideEnum.RightSide);
                            rtmpEditText.setHint("rtmp://");
                            rtmpEditText.setEnabled(true);
                            rtmpEditText.clearFocus();
                            rtmpTouchView.setVisibility(View.INVISIBLE);

                            // Refilled from the configuration, so a url typed earlier in url mode
                            // comes back after a visit to channel mode.
                            rtmpEditText.setText(ScreamConfiguration.shareScreamConfiguration().getRtmpUrl());

                            if(rtmpEditText.hasFocus()){
                                rtmpEditText.setBackgroundResource(R.drawable.pushscream_rtmptextviewfocusstyle);
                            }else {
                                rtmpEditText.setBackgroundResource(R.drawable.pushscream_rtmptextviewnoramlstyle);
                            }

                            Button button = findViewById(R.id.pushscream_clearbutton);

                            updownImageView.setBackground(null);
                            button.setVisibility(View.VISIBLE);

                            listviewlayout.setVisibility(View.INVISIBLE);

                        }

                        break;
                        default:break;
                    }

                }
            });

            updownButton = findViewById(R.id.pushscream_updownbutton);
            updownButton.setOnClickListener(updownButtonListener);

            //Initialize bitrateBar
            bateRateBar = findViewById(R.id.pushscream_seekbar);

            //Set customise progress color for pre 6.0
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {

                // Only on API 22 and lower, the third layer of the bar's progress drawable is
                // tinted with a fixed color; the cast requires a LayerDrawable with at least three
                // layers.
                LayerDrawable layerDrawable = (LayerDrawable) bateRateBar.getProgressDrawable();
                Drawable d2 = layerDrawable.getDrawable(2);

                d2.setColorFilter(Color.parseColor("#069efc"), PorterDuff.Mode.SRC_ATOP);

            }

            bateRateBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

                    // The bar stores progress offset by 500, so progress 0 means 500kbps. A
                    // setProgress call from code that changes the value also arrives here, so
                    // resolution presets update the stored bit rate too.
                    int realProgress = gainRealProgress(progress);

                    Log.d("config-rate", ""+progress);
                    progressTextView.setText(realProgress +"kbps");
                    ScreamConfiguration.shareScreamConfiguration().setBitRate(realProgress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {

                }
            });

            //Configure reslution button
            reslutionRadioGroup = findViewById(R.id.pushscream_resolutionradiogroup);
            reslutionRadioGroup.setOnCheckedChangeListener(reslutionRadioGroupListener);
            // Found before the preset switch below, whose setProgress calls can reach the seek bar
            // listener that writes this view.
            progressTextView = findViewById(R.id.pushscream_currentprogresstextview);

            //Set current radio button at this place
            radioButton480 = findViewById(R.id.pushscream_resolution480);
            radioButton540 = findViewById(R.id.pushscream_resolution540);
            radioButton720 = findViewById(R.id.pushscream_resolution720);

            // Restores the saved resolution by checking its button and moving the bar to that
            // preset's bit rate. The group listener is already registered, so checking a button
            // can run it too; it then repeats the same writes.
            ScreamConfiguration.ResolutionEnum resolutionEnum =
                    ScreamConfiguration.shareScreamConfiguration().getResolutionType();

            switch (resolutionEnum) {
                case Preset640x480:
                    radioButton480.setChecked(true);
                    radioButton540.setChecked(false);
                    radioButton720.setChecked(false);
                    bateRateBar.setProgress(gainForgedProgress(500));
                    progressTextView.setText("500kbps");
                    break;
                case Preset960x540:
                    radioButton480.setChecked(false);
                    radioButton540.setChecked(true);
                    radioButton720.setChecked(false);
                    bateRateBar.setProgress(gainForgedProgress(1000));
                    progressTextView.setText("1000kbps");
                    break;
                case Preset1080x720:
                    radioButton480.setChecked(false);
                    radioButton540.setChecked(false);
                    radioButton720.setChecked(true);
                    bateRateBar.setProgress(gainForgedProgress(1500));
                    progressTextView.setText("1500kbps");
                    break;
            }

        //Frame rate
        frameRateTextView = findViewById(R.id.pushscream_frameratetextview);
        // Shows the stored frame rate; the step buttons later keep this text in step through
        // changeMinusPlusButtonBackground.
        frameRateTextView.setText(String.valueOf(ScreamConfiguration.shareScreamConfiguration().getFrameRate()));

        //Minus frame button in the main ui
        minusFrameButton = findViewById(R.id.button3);
        minusFrameButton.setOnClickListener(minusFrameButtonListener);

        //Plus frame button in the main ui
        plusFrameButton = findViewById(R.id.button2);
        plusFrameButton.setOnClickListener(plusFrameButtonListener);

        //Main activity button in the main ui
        sureButton = findViewById(R.id.pushscream_surebutton);
        sureButton.setOnClickListener(sureButtonListen);

        //Make sure the EditText doesn't have a touch on it
        rtmpTouchView = findViewById(R.id.pushscreamrtmptouchableview);
        // Taps on this overlay stand in for taps on the disabled box in channel mode.
        rtmpTouchView.setOnClickListener(rtmpEditTextClickListener);

        //Customize segment view from login status
        if(ScreamConfiguration.shareScreamConfiguration().isLoginStatus()){
            SegmentView.SideEnum cachedSide =
                    ScreamConfiguration.shareScreamConfiguration().getSegmentSide();
            ScreamConfiguration.shareScreamConfiguration().setSegmentSide(cachedSide);
            segmentView.setDefaultSide(cachedSide);

            screamTextView.setText(screamTextChannelsText);

            if(cachedSide ==  SegmentView.SideEnum.LeftSide){
                listviewlayout.setVisibility(View.VISIBLE);
            }
            clearButton.setVisibility(View.INVISIBLE);

        }else {

            // Logged out: channel mode needs a login, so the page is forced into url mode and the
            // list stays closed.
            ScreamConfiguration.shareScreamConfiguration().setSegmentSide(SegmentView.SideEnum.RightSide);
            segmentView.setDefaultSide(ScreamConfiguration.shareScreamConfiguration().getSegmentSide());

            screamTextView.setText(screamTextInputUrlText);
            listviewlayout.setVisibility(View.INVISIBLE);
            clearButton.setVisibility(View.VISIBLE);
        }

        //Orientation radio group
        orientationRadioGroup = findViewById(R.id.pushscream_orientationradiogroup);
        radioButtonOrientationPortrait  = findViewById(R.id.pushscream_orientation_portrait);
        radioButtonOrientationHomeLeft  = findViewById(R.id.pushscream_orientation_homeleft);

        // All the radio group are dependent by oriention enum!!!!
        orientationRadioGroup.setOnCheckedChangeListener(orientationRadioGroupListener);

        //update status
        ScreamConfiguration.OrientationEnum orientationEnum =
                ScreamConfiguration.shareScreamConfiguration().getOrientationType();

        // Both are cleared before the switch so that only the saved orientation ends up checked;
        // the listener is already registered, so checking it writes the same orientation back.
        radioButtonOrientationHomeLeft.setChecked(false);
        radioButtonOrientationPortrait.setChecked(false);

        switch (orientationEnum) {
            case OrientationHomeLeft:
                radioButtonOrientationHomeLeft.setChecked(true);
                break;
            case OrientationPortrait:
                radioButtonOrientationPortrait.setChecked(true);
                break;
            // An orientation other than the two handled leaves both buttons unchecked.
            default:
                break;
        }
    }

    /**
     * Logged in: shows the avatar and arrow and puts the user name on the button with a 12dp end
     * margin; logged out: collapses them through hideUserInformationOfBackToLoginButton.
     */
    private void adjustBackToLoginButtonLayout(){

        if(ScreamConfiguration.shareScreamConfiguration().isLoginStatus()){
            RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams)backToLoginButton.getLayoutParams();
            lp.setMarginEnd(Tools.Dp2Px(this, 12));
            backToLoginButton.setLayoutParams(lp);

            UserInformationDataAccessor dataAccessor = new UserInformationDataAccessor(this);

            userDownArrowImageView.setVisibility(View.VISIBLE);
            userImageView.setVisibility(View.VISIBLE);

            backToLoginButton.setText(dataAccessor.gainUserName());
        }else {
            hideUserInformationOfBackToLoginButton();
        }

    }


    /**
     * Collapses the arrow to zero width and zero margin so the button takes its place, hides the
     * avatar and restores the login prompt text; it is also called again after a logout.
     */
    public void hideUserInformationOfBackToLoginButton() {
        RelativeLayout.LayoutParams lp =
                (RelativeLayout.LayoutParams)userDownArrowImageView.getLayoutParams();
        lp.width = Tools.Dp2Px(this, 0);
        lp.setMarginEnd(Tools.Dp2Px(this, 0));
        userDownArrowImageView.setLayoutParams(lp);

        RelativeLayout.LayoutParams lp2 =
                (RelativeLayout.LayoutParams)backToLoginButton.getLayoutParams();
        lp2.setMarginEnd(Tools.Dp2Px(this, 12));
        backToLoginButton.setLayoutParams(lp2);

        userDownArrowImageView.setVisibility(View.INVISIBLE);
        userImageView.setVisibility(View.INVISIBLE);

        backToLoginButton.setText("登录示例直播>>");
    }

    /**
     * Called when the left segment is picked while logged out. It moves the segment view back to
     * the right side and opens a dialog: cancel only closes the dialog, and the login choice
     * finishes this page.
     */
    private void checkLoginStatusWhenSegmentLeft(){
        if(!ScreamConfiguration.shareScreamConfiguration().isLoginStatus()) {

            segmentView.setDefaultSide(SegmentView.SideEnum.RightSide);
            new AlertDialog.Builder(PushStreamActivity.this)
                    .setTitle("错误")
                    .setMessage("您还没有登录")
                    .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setNegativeButton("马上登录", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PushStreamActivity.this.finish();
                        }
                    })
                    .show();
        }

    }

    /**
     * Picks button backgrounds from where the current rate sits in frameArr. Strictly between 8
     * and 30, both are normal; at 30 or above, plus takes its 0 variant; otherwise minus does. It
     * also refreshes the rate text, so the step listeners need no separate text update.
     */
    private void changeMinusPlusButtonBackground(){
        int currentFrameRate = ScreamConfiguration.shareScreamConfiguration().getFrameRate();
        if(currentFrameRate < frameArr[frameArr.length - 1] && currentFrameRate > frameArr[0]) {
            minusFrameButton.setBackgroundResource(R.drawable.pushscreamframerateclickminus);
            plusFrameButton.setBackgroundResource(R.drawable.pushscreamframerateclickplus);
        }else if(currentFrameRate >= frameArr[frameArr.length - 1]){
            plusFrameButton.setBackgroundResource(R.drawable.pushscreamframerateclickplus0);
            minusFrameButton.setBackgroundResource(R.drawable.pushscreamframerateclickminus);
        }else {
            plusFrameButton.setBackgroundResource(R.drawable.pushscreamframerateclickplus);
            minusFrameButton.setBackgroundResource(R.drawable.pushscreamframerateclickminus0);
        }
        frameRateTextView.setText(String.valueOf(currentFrameRate));
    }


    //------------------------------------Event Response Chains-----------------------------------//

    /**
     * When the user is logged in, offer to log out; otherwise go back to the login page.
     */
    View.OnClickListener backToLoginButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Logged in: a dialog offers logout; logged out: the page is finished.
            if(ScreamConfiguration.shareScreamConfiguration().isLoginStatus()){
                final UserInformationDataAccessor userInformationDataAccessor =
                        new UserInformationDataAccessor(PushStreamActivity.this);

                new AlertDialog.Builder(PushStreamActivity.this)
                        .setTitle("已登录用户")
                        .setMessage(userInformationDataAccessor.gainUserName())
                        .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setNegativeButton("注销", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Logout clears the stored users, moves the segment view to the
                                // right, drops the chosen channel and empties the persisted url,
                                // so the next start shows an empty box.
                                userInformationDataAccessor.clearAllUser();
                                segmentView.setDefaultSide(SegmentView.SideEnum.RightSide);
                                ScreamConfiguration.shareScreamConfiguration().setCurrentChannelMap(null);
                                new ScreamDataManager(PushStreamActivity.this).writeInputRtmpUrl("");

                                // setText fires the text watcher, which writes the url only in url
                                // mode; the setRtmpUrl call below clears the url in either mode.
                                rtmpEditText.setText("");
                                ScreamConfiguration.shareScreamConfiguration().setRtmpUrl(new StringBuilder(""));
                                hideUserInformationOfBackToLoginButton();
                            }
                        }).create().show();

            }else {
                PushStreamActivity.this.finish();
            }

        }
    };

    //------------------------------------Event Response Chains-----------------------------------//

    /**
     *  Check the selected rtmp url or live channel, then enter the main activity.
     */
    View.OnClickListener sureButtonListen = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {


            if(ScreamConfiguration.shareScreamConfiguration().getSegmentSide() ==
                    SegmentView.SideEnum.RightSide) {

                if(!ScreamConfiguration.shareScreamConfiguration().getRtmpUrl().toString().
                                                toLowerCase().startsWith("rtmp://")){

                    Toast.makeText(PushStreamActivity.this, "非法流媒体地址", Toast.LENGTH_LONG).show();
                    return;
                }

                new ScreamDataManager(PushStreamActivity.this)
                        .writeInputRtmpUrl(ScreamConfiguration.shareScreamConfiguration().getRtmpUrl().toString());
            }else {

                // Channel mode: a channel must have been chosen; the channel map stays in
                // ScreamConfiguration and is not put in the intent.
                if(ScreamConfiguration.shareScreamConfiguration().getCurrentChannelMap() == null) {

                    Toast.makeText( PushStreamActivity.this, "没有选择直播频道", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // No extras are attached, so the settings reach MainActivity only through the
            // ScreamConfiguration singleton; this page is not finished here.
            Intent intent = new Intent();
            intent.setClass(PushStreamActivity.this, MainActivity.class);

            startActivity(intent);

        }//onClick

    };

    /**
     * The data change listener
     */
    TextWatcher rtmpTextChangedListener  = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only url mode copies the box into the configuration; in channel mode the box holds a
            // channel name, possibly cut short, which must not overwrite the saved url.
            if(segmentView.getSelectedIndex() ==
                    1){
                ScreamConfiguration.shareScreamConfiguration().setRtmpUrl(new StringBuilder(rtmpEditText.getText().toString()));
            }

        }
    };

    View.OnClickListener rtmpEditTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            refreshChannelList();

        }
    };

    View.OnClickListener updownButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The check below reads startDegree after rotationArrorAnimation has advanced it: a 0
            // to 180 turn leaves 180 and hides the container, and a 180 to 360 turn wraps it to 0
            // and shows the container.
            updownImageView.startAnimation(rotationArrorAnimation());

            if(startDegree == 180) {

                listviewlayout.setVisibility(View.INVISIBLE);

            } else {
                listviewlayout.setVisibility(View.VISIBLE);
            }

        }
    };

    View.OnClickListener clearButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //Clear rtmp edit text
            ScreamConfiguration.shareScreamConfiguration().setRtmpUrl(new StringBuilder(""));
            // The url is cleared directly as well, because the text watcher updates it only in url
            // mode.
            rtmpEditText.setText("");
        }
    };

    RadioGroup.OnCheckedChangeListener reslutionRadioGroupListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {

            // Each preset stores its resolution, keeps only its own button checked and moves the
            // bar to its bit rate: 480 gives 500kbps (progress 0), 540 gives 1000kbps (progress
            // 500), 720 gives 1500kbps (progress 1000).
            switch(checkedId){
                case R.id.pushscream_resolution480:
                    ScreamConfiguration.shareScreamConfiguration().setResolutionType(ScreamConfiguration.ResolutionEnum.Preset640x480);

                    radioButton480.setChecked(true);
                    radioButton540.setChecked(false);
                    radioButton720.setChecked(false);

                    bateRateBar.setProgress(gainForgedProgress(500));
                    progressTextView.setText("500kbps");
                    break;
                case R.id.pushscream_resolution540:
                    ScreamConfiguration.shareScreamConfiguration().setResolutionType(ScreamConfiguration.ResolutionEnum.Preset960x540);

                    radioButton480.setChecked(false);
                    radioButton540.setChecked(true);
                    radioButton720.setChecked(false);

                    bateRateBar.setProgress(gainForgedProgress(1000));
                    progressTextView.setText("1000kbps");
                    break;
                case R.id.pushscream_resolution720:
                    ScreamConfiguration.shareScreamConfiguration().setResolutionType(ScreamConfiguration.ResolutionEnum.Preset1080x720);

                    radioButton480.setChecked(false);
                    radioButton540.setChecked(false);
                    radioButton720.setChecked(true);

                    bateRateBar.setProgress(gainForgedProgress(1500));
                    progressTextView.setText("1500kbps");
                    break;
            }

        }

    };

    /**
     * Allowed frame rates in ascending order; the step listeners rely on that order and on the
     * first and last entries as bounds.
     */
    private int[] frameArr = {8, 10, 12, 15, 20, 25, 30};
    View.OnClickListener minusFrameButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Steps down to the largest entry below the current rate. Example: 20 becomes 19, the
            // scan from the top finds 15 as the first entry below 19, and the rate becomes 15. A
            // rate of 17 that is not in the list also becomes 15.
            int currentFrameRate = ScreamConfiguration.shareScreamConfiguration().getFrameRate() - 1;

            for(int i = frameArr.length - 1; i >= 0; i--){
                if(currentFrameRate > frameArr[i]){
                    currentFrameRate = frameArr[i];
                    break;
                }
            }

            // At the floor: 8 gives 7, no entry is below 7, so 7 stays and is clamped back to 8.
            if(currentFrameRate < frameArr[0])
            {
                currentFrameRate = frameArr[0];
            }

            ScreamConfiguration.shareScreamConfiguration().setFrameRate(currentFrameRate);
            changeMinusPlusButtonBackground();
        }
    };

    View.OnClickListener plusFrameButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Steps up to the smallest entry above the current rate. Example: 20 becomes 21, the
            // first entry above 21 is 25, and the rate becomes 25; 12 becomes 13 and then 15.
            int currentFrameRate = ScreamConfiguration.shareScreamConfiguration().getFrameRate() + 1;

            for(int i = 0; i < frameArr.length; i++){
                if(currentFrameRate < frameArr[i]){
                    currentFrameRate = frameArr[i];
                    break;
                }
            }

            // At the ceiling: 30 gives 31, no entry is above it, and it is clamped back to 30.
            if(currentFrameRate > frameArr[frameArr.length - 1])
            {
                currentFrameRate = frameArr[frameArr.length - 1];
            }

            ScreamConfiguration.shareScreamConfiguration().setFrameRate(currentFrameRate);

            changeMinusPlusButtonBackground();
        }
    };



    RadioGroup.OnCheckedChangeListener orientationRadioGroupListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            // Clearing both first makes the checked button follow checkedId; an id other than the
            // two handled leaves both unchecked and the stored orientation unchanged.
            radioButtonOrientationHomeLeft.setChecked(false);
            radioButtonOrientationPortrait.setChecked(false);

            switch(checkedId){
                case R.id.pushscream_orientation_homeleft:   // landscape turn left
                    ScreamConfiguration.shareScreamConfiguration().
                            setOrientationType(ScreamConfiguration.OrientationEnum.OrientationHomeLeft);
                    radioButtonOrientationHomeLeft.setChecked(true);
                    break;
                case R.id.pushscream_orientation_portrait : // portrait
                    ScreamConfiguration.shareScreamConfiguration().
                            setOrientationType(ScreamConfiguration.OrientationEnum.OrientationPortrait);
                    radioButtonOrientationPortrait.setChecked(true);
                    break;
            }
        }
    };

    /**
     * Acts only in channel mode. Opening shows the container, sets startDegree to 180, resets
     * currentChannelRow and asks the fragment to load channels; closing hides it and sets
     * startDegree to 0. In both cases endDegree becomes start plus 180.
     */
    private void refreshChannelList(){
        LogManager.LogPushStreamActivityTagClass("用于接受点击事件的按钮");

        if(ScreamConfiguration.shareScreamConfiguration().
                getSegmentSide() == SegmentView.SideEnum.LeftSide){

            if(listviewlayout.getVisibility() == View.INVISIBLE){
                listviewlayout.setVisibility(View.VISIBLE);
                startDegree = 180;

                currentChannelRow = 0;

                listFragment.gainLiveChannels(this);

            }else {
                listviewlayout.setVisibility(View.INVISIBLE);
                startDegree = 0;
            }
            endDegree = startDegree + 180;
            // Opening animates 180 to 360, after which rotationArrorAnimation wraps startDegree to
            // 0; closing animates 0 to 180 and leaves startDegree at 180.
            updownImageView.startAnimation(rotationArrorAnimation());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Logged in: back asks for confirmation before ExitThisApp terminates the registered
        // activities; logged out: back only finishes this page. The method returns true for every
        // key, so each key event counts as handled here.
        if(ScreamConfiguration.shareScreamConfiguration().isLoginStatus()){
            if (keyCode == KeyEvent.KEYCODE_BACK) {

                LogManager.LogPushStreamActivityTagClass("监听返回键");

                new AlertDialog.Builder(PushStreamActivity.this)
                        .setTitle("退出应用")
                        .setMessage("您确定退出吗？")
                        .setPositiveButton("否", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setNegativeButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                //Exit this app
                                ExitThisApp.shareExitThisApp().onTerminate();

                            }
                        })
                        .show();

            }

        }else {
            if(keyCode == KeyEvent.KEYCODE_BACK){
                PushStreamActivity.this.finish();
            }
        }

        return true;
    }

    /**
     * Builds a half turn from startDegree to endDegree about the view centre, then advances the
     * shared angles for the next call. Trace: 0 to 180 leaves start 180 and end 360; 180 to 360
     * makes start 360, which wraps to 0 with end 180.
     */
    private Animation rotationArrorAnimation(){
        //Start animation
        RotateAnimation ra = new RotateAnimation(startDegree, endDegree,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        //Advance the degrees for the next rotation
        startDegree += 180;
        endDegree = startDegree + 180;

        if(startDegree % 360 == 0){
            startDegree =0;
            endDegree = startDegree + 180;
        }

        // Runs for 200 ms, and fill-after holds the arrow at its final angle instead of snapping
        // back.
        ra.setDuration(200);
        ra.setFillAfter(true);
        return ra;
    }

    /**
     * Estimates how many characters of the current text fit in the box, assuming all characters
     * have about the same width. A null box gives 0, and text that measures zero width gives its
     * own length.
     */
    private int calculateEditTextContainLength(EditText editText){

        if(editText == null)
        {
            return 0;
        }

        int editTextWidth = editText.getWidth();
        String setText = editText.getText().toString();

        Paint paint = editText.getPaint();

        float setTextWidth = paint.measureText(setText);

        int setTextFontNumber = (int)setTextWidth;

        //Nothing measurable, the whole text fits
        if(setTextFontNumber == 0)
        {
            return setText.length();
        }

        // Example: a box 300 px wide holding 20 characters that measure 400 px gives 300 * 20 /
        // 400 = 15 characters.
        return editTextWidth * setText.length()
                / setTextFontNumber;

    }

    /**
     * Maps kbps to bar progress by taking off the 500 kbps floor, so 1500 becomes 1000;
     * gainRealProgress below is the inverse, and the two must stay in step.
     */
    private int gainForgedProgress(int realProgress){
        return realProgress - 500;
    }

    private int gainRealProgress(int forgedProgress){
        return forgedProgress + 500;
    }

    //------------------------------------Fragment Instance---------------------------------------//
    private BaseListFragment listFragment = null;
}
