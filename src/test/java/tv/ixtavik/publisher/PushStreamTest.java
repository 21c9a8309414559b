/*
 * Drives the push-stream settings page under Robolectric, reaching it either through the login
 * screen's push button without an account or by logging in against the local Backend. Each test
 * changes widgets on the page and reads the results back from the shared ScreamConfiguration
 * singleton, from saved data, or from the intent the page starts. When a test confirms, it builds
 * MainActivity from the started intent and reads the streamUrl it received. Lists filled from the
 * backend are awaited with Backend.loopUntil before their adapters are read, and dialog buttons
 * are followed by a main-looper idle so their posted work finishes first.
 */
package tv.ixtavik.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tv.ixtavik.publisher.customviews.SegmentView;
import tv.ixtavik.publisher.data.ScreamDataManager;
import tv.ixtavik.publisher.settings.ScreamConfiguration;

@RunWith(RobolectricTestRunner.class)
public class PushStreamTest {

    /**
     * Rebuilt in setUp for every test; both page helpers start from its buttons and read the
     * intents it records.
     */
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        // The backend has to be running before any helper logs in or any channel list loads, since
        // those tests wait on its replies.
        Backend.start();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Logs in through the login screen and opens the page it starts. */
    private PushStreamActivity loggedInPage(String email, String password) throws Exception {
        ((EditText) login.findViewById(R.id.login_accountedittext)).setText(email);
        ((EditText) login.findViewById(R.id.login_passwordedittext)).setText(password);
        login.findViewById(R.id.login_loginbutton).performClick();
        // performClick does not wait for the login reply, so the started activity is read only
        // after loopUntil sees one recorded; reading it at once could give null.
        Backend.loopUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(PushStreamActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    /**
     * Opens the page without logging in, straight from the login screen's push button, and reads
     * the started intent at once with no wait.
     */
    private PushStreamActivity loggedOutPage() {
        login.findViewById(R.id.login_pushstreambutton).performClick();
        return Robolectric.buildActivity(PushStreamActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * A list with no adapter yet counts as empty, so loopUntil can poll a list before its data has
     * arrived.
     */
    private static int count(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    /**
     * Builds the row through the adapter and passes the position as the row id too, so item
     * listeners see both values equal.
     */
    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Idling the main looper after the click runs work the button posted, such as finishing
     * activities, before the test asserts.
     */
    private static void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsSetResolutionBitRateFrameRateAndOrientation() {
        PushStreamActivity page = loggedOutPage();
        ScreamConfiguration config = ScreamConfiguration.shareScreamConfiguration();
        SeekBar bitRate = page.findViewById(R.id.pushscream_seekbar);

        // Bit rate follows progress plus 500 in each checked case: 720 gives progress 1000 and
        // 1500kbps, 480 gives 0 and 500, and progress 300 gives 800kbps.
        page.findViewById(R.id.pushscream_resolution720).performClick();
        assertEquals(ScreamConfiguration.ResolutionEnum.Preset1080x720, config.getResolutionType());
        assertEquals(1000, bitRate.getProgress());
        assertEquals("1500kbps", text(page.findViewById(R.id.pushscream_currentprogresstextview)));
        page.findViewById(R.id.pushscream_resolution480).performClick();
        assertEquals(0, bitRate.getProgress());
        assertEquals(500, config.getBitRate());
        // Setting progress from code, with no touch, is enough to update both the label and the
        // stored bit rate.
        bitRate.setProgress(300);
        assertEquals("800kbps", text(page.findViewById(R.id.pushscream_currentprogresstextview)));
        assertEquals(800, config.getBitRate());

        View minus = page.findViewById(R.id.button3);
        View plus = page.findViewById(R.id.button2);
        minus.performClick();
        assertEquals(20, config.getFrameRate());
        // After seven minus presses the rate reads 8 and the label matches; one plus then gives
        // 10, and six more give 30.
        for (int i = 0; i < 6; i++) {
            minus.performClick();
        }
        assertEquals(8, config.getFrameRate());
        assertEquals("8", text(page.findViewById(R.id.pushscream_frameratetextview)));
        plus.performClick();
        assertEquals(10, config.getFrameRate());
        for (int i = 0; i < 6; i++) {
            plus.performClick();
        }
        assertEquals(30, config.getFrameRate());

        // Each orientation button writes its own enum into the shared configuration as soon as it
        // is clicked.
        page.findViewById(R.id.pushscream_orientation_portrait).performClick();
        assertEquals(ScreamConfiguration.OrientationEnum.OrientationPortrait, config.getOrientationType());
        page.findViewById(R.id.pushscream_orientation_homeleft).performClick();
        assertEquals(ScreamConfiguration.OrientationEnum.OrientationHomeLeft, config.getOrientationType());
    }

    @Test
    public void typedAddressIsCheckedSavedPushedToAndCleared() {
        PushStreamActivity page = loggedOutPage();
        EditText address = page.findViewById(R.id.textView3);
        // An http address is refused with a toast, and no activity starts.
        address.setText("http://127.0.0.1/live");
        page.findViewById(R.id.pushscream_surebutton).performClick();
        assertEquals("非法流媒体地址", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());

        // An rtmp address passes. It is saved through ScreamDataManager and reaches MainActivity's
        // streamUrl field.
        address.setText("rtmp://127.0.0.1/live/typed");
        page.findViewById(R.id.pushscream_surebutton).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("rtmp://127.0.0.1/live/typed", new ScreamDataManager(page).gainInputRtmpUrl());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("rtmp://127.0.0.1/live/typed", ReflectionHelpers.getField(main, "streamUrl"));

        // Nulling the singleton forces the next page to rebuild its configuration, so the address
        // it shows must come from saved data rather than memory.
        ReflectionHelpers.setStaticField(ScreamConfiguration.class, "screamConfiguration", null);
        PushStreamActivity nextTime = loggedOutPage();
        EditText savedAddress = nextTime.findViewById(R.id.textView3);
        assertEquals("rtmp://127.0.0.1/live/typed", savedAddress.getText().toString());
        // Clear empties both the field and the configuration's address.
        nextTime.findViewById(R.id.pushscream_clearbutton).performClick();
        assertEquals("", savedAddress.getText().toString());
        assertEquals("", ScreamConfiguration.shareScreamConfiguration().getRtmpUrl().toString());
    }

    @Test
    public void channelListPagesMarksLiveChannelsAndOpensThePushForThePickedOne() throws Exception {
        // Logging in opens the channel side, whose container starts visible.
        PushStreamActivity page = loggedInPage("host@example.com", "secret1");
        ListView list = page.findViewById(R.id.listview);
        assertEquals(View.VISIBLE, page.findViewById(R.id.fragment_container).getVisibility());

        // Seven channels arrive. Row 0 shows the live marker, and row 6 keeps the marker hidden.
        Backend.loopUntil(() -> count(list) == 7);
        View live = list.getAdapter().getView(0, null, list);
        assertEquals("Morning News Live", text(live.findViewById(R.id.pushscream_listviewitemtextview)));
        assertEquals(View.VISIBLE, live.findViewById(R.id.textView9).getVisibility());
        assertEquals("正在直播", text(live.findViewById(R.id.textView9)));
        View idle = list.getAdapter().getView(6, null, list);
        assertEquals("Evening Sports Roundup", text(idle.findViewById(R.id.pushscream_listviewitemtextview)));
        assertEquals(View.INVISIBLE, idle.findViewById(R.id.textView9).getVisibility());

        // Tapping a channel that is already live selects nothing, so confirming shows a toast
        // instead of starting a push.
        click(list, 0);
        assertNull(ScreamConfiguration.shareScreamConfiguration().getCurrentChannelMap());
        page.findViewById(R.id.pushscream_surebutton).performClick();
        assertEquals("没有选择直播频道", ShadowToast.getTextOfLatestToast());

        // Picking an idle channel puts its name in the field and hides the list. Confirming then
        // hands MainActivity the address the backend gave for that channel.
        click(list, 1);
        assertEquals("产品发布会直播", text(page.findViewById(R.id.textView3)));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.fragment_container).getVisibility());
        page.findViewById(R.id.pushscream_surebutton).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        assertEquals("rtmp://127.0.0.1/live/102", ReflectionHelpers.getField(main, "streamUrl"));
    }

    @Test
    public void anHtmlErrorPageForTheNextPageEndsTheLoading() throws Exception {
        PushStreamActivity page = loggedInPage("host@example.com", "secret1");
        ListView list = page.findViewById(R.id.listview);
        Backend.loopUntil(() -> count(list) == 7);

        // Port 0 lets the system choose a free port. The server answers every path with a 502 and
        // an HTML body instead of channel data.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", exchange -> {
            byte[] body = "<html><body>502 Bad Gateway</body></html>".getBytes();
            exchange.sendResponseHeaders(502, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        gateway.start();
        try {
            // Pointing the next-page address at this server and clearing the last-page flag leaves
            // one more page to load.
            ScreamConfiguration.shareScreamConfiguration().setNextPageUrl(
                    new StringBuilder("http://127.0.0.1:" + gateway.getAddress().getPort() + "/v1/activities?page=3"));
            ScreamConfiguration.shareScreamConfiguration().setLastPage(false);
            // Moving to the last of the seven rows is expected to start loading that page.
            list.setSelection(6);
            // The failed load must show its toast and also leave the latest dialog closed.
            Backend.loopUntil(() -> "列表获取失败".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // stop(0) shuts the server down without a grace period, and the finally block runs it
            // even when an assertion fails.
            gateway.stop(0);
        }
    }

    /**
     * NATIVE graphics measures text for real, and shortening a name to its box depends on that.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void longChannelNameIsShortenedToTheBox() throws Exception {
        PushStreamActivity page = loggedInPage("host@example.com", "secret1");
        ListView list = page.findViewById(R.id.listview);
        // Only row 2 is needed, so the wait ends once at least five rows have loaded.
        Backend.loopUntil(() -> count(list) >= 5);

        // Row 2 holds the long title. The field shows a prefix of it ending in three dots.
        click(list, 2);
        String shown = text(page.findViewById(R.id.textView3));
        assertTrue(shown, shown.endsWith("..."));
        assertTrue(shown, "Weekly Product Launch Livestream with Extended Q&A Session".startsWith(shown.replace("...", "")));
    }

    @Test
    public void subAccountsLeadToTheirChannelsAndBack() throws Exception {
        // This account has sub-accounts, so the page fills an account list and keeps a separate
        // channel list.
        PushStreamActivity page = loggedInPage("boss@example.com", "secret2");
        ListView accounts = page.findViewById(R.id.subaccounts);
        ListView channels = page.findViewById(R.id.channels);
        // Row 0 is the logged-in account itself and row 1 a sub-account; each item is a map keyed
        // by username.
        Backend.loopUntil(() -> count(accounts) == 3);
        assertEquals("boss@example.com", text(accounts.getAdapter().getView(0, null, accounts).findViewById(R.id.subaccountname)));
        assertEquals("SubThree", text(accounts.getAdapter().getView(1, null, accounts).findViewById(R.id.subaccountname)));
        assertEquals("SubThree", ((Map) accounts.getItemAtPosition(1)).get("username"));

        // Opening a sub-account loads four rows. Row 0 is a back header named after the account,
        // and channel rows follow as maps keyed by name.
        click(accounts, 1);
        Backend.loopUntil(() -> channels.getVisibility() == View.VISIBLE);
        assertEquals(4, count(channels));
        View header = channels.getAdapter().getView(0, null, channels);
        assertEquals("SubThree", text(header.findViewById(R.id.back)));
        assertEquals("Sub Channel Alpha",
                text(channels.getAdapter().getView(1, null, channels).findViewById(R.id.pushscream_listviewitemtextview)));
        assertEquals("Sub Channel Alpha", ((Map) channels.getItemAtPosition(1)).get("name"));

        // Tapping the header swaps the account list back in and hides the channels.
        click(channels, 0);
        assertEquals(View.VISIBLE, accounts.getVisibility());
        assertEquals(View.INVISIBLE, channels.getVisibility());

        click(accounts, 1);
        Backend.loopUntil(() -> channels.getVisibility() == View.VISIBLE);
        // Row 2 picks nothing, while row 1 fills the field and sets live channel id 301.
        click(channels, 2);
        assertNull(ScreamConfiguration.shareScreamConfiguration().getCurrentChannelMap());
        click(channels, 1);
        assertEquals("Sub Channel Alpha", text(page.findViewById(R.id.textView3)));
        assertEquals(301, ScreamConfiguration.shareScreamConfiguration().getLiveChannelId());
    }

    @Test
    public void logOutClearsTheUserChannelAndSavedAddress() throws Exception {
        PushStreamActivity page = loggedInPage("host@example.com", "secret1");
        // A saved address is written first so the test can see log-out remove it.
        new ScreamDataManager(page).writeInputRtmpUrl("rtmp://127.0.0.1/live/saved");
        // The log-out dialog shows the account email, and its negative button is the one that logs
        // out.
        page.findViewById(R.id.pushstreamlayout_backtologinbutton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("host@example.com", shadowOf(dialog).getMessage().toString());
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);

        // Log-out clears the USERDATA token, the saved address, the login flag and the chosen
        // channel. It also changes the button's text and moves the segment to its right side.
        assertEquals("", page.getSharedPreferences("USERDATA", 0).getString("TOKEN", ""));
        assertEquals("", new ScreamDataManager(page).gainInputRtmpUrl());
        assertFalse(ScreamConfiguration.shareScreamConfiguration().isLoginStatus());
        assertNull(ScreamConfiguration.shareScreamConfiguration().getCurrentChannelMap());
        assertEquals("登录示例直播>>", text(page.findViewById(R.id.pushstreamlayout_backtologinbutton)));
        assertEquals(SegmentView.SideEnum.RightSide, ScreamConfiguration.shareScreamConfiguration().getSegmentSide());
    }

    @Test
    public void channelSideWhileLoggedOutAsksToLogInAndGoesBackToLogin() {
        PushStreamActivity page = loggedOutPage();
        SegmentView segments = page.findViewById(R.id.pushstreamlayout_segmentview);
        // Child 0 is the channel side. Without a login it opens a dialog, and the selection stays
        // on index 1.
        segments.getChildAt(0).performClick();

        assertEquals("您还没有登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, segments.getSelectedIndex());
        // The dialog's negative button finishes this page.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(page.isFinishing());
    }

    @Test
    public void backKeyReturnsToLoginWhenLoggedOutAndAsksBeforeClosingEveryScreenWhenLoggedIn() throws Exception {
        PushStreamActivity loggedOut = loggedOutPage();
        // When logged out, back finishes only this page and leaves the login activity open.
        loggedOut.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(loggedOut.isFinishing());
        assertFalse(login.isFinishing());

        PushStreamActivity page = loggedInPage("host@example.com", "secret1");
        // When logged in, back first asks. Confirming with the negative button finishes both this
        // page and the login activity.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(page.isFinishing());
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(page.isFinishing());
        assertTrue(login.isFinishing());
    }
}
