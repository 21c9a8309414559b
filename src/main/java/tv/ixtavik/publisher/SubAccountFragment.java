/*
 * Shows the signed-in account and its sub-accounts, and after a tap shows that account's channels
 * in a second list that takes the first list's place. gainLiveChannels fills the sub-account list.
 * A tap calls getChannelsByAccountId, which replaces the channel list and stores paging data.
 * Scrolling to the end calls gainMoreChannels, which appends the next page. All lists and paging
 * fields live in the ScreamConfiguration singleton, and each adapter is rebuilt from it after a
 * response; a tap on a selectable channel sends its index through the inherited callback and
 * switches back to the sub-account list.
 */
package tv.ixtavik.publisher;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.ixtavik.publisher.customviews.ChannelAdapter;
import tv.ixtavik.publisher.customviews.Hud;
import tv.ixtavik.publisher.customviews.SubaccountAdapter;
import tv.ixtavik.publisher.data.UserInformationDataAccessor;
import tv.ixtavik.publisher.network.ActivityChannel;
import tv.ixtavik.publisher.network.JsonResponseHandler;
import tv.ixtavik.publisher.settings.ScreamConfiguration;
import tv.ixtavik.publisher.tools.JsonSerialization;
import tv.ixtavik.publisher.tools.LogManager;

public class SubAccountFragment extends BaseListFragment {
    private Context context;
    private ListView channelListView;
    private TextView nochannelView;
    private ListView subAccountListView;
    //当前选中的账号名，传给频道列表适配器
    private String currentAccount;
    /**
     * 标记当前的频道列表的开头，用于自动加载更多加载完毕后调转到之前的位置
     */
    private int currentChannelRow = 0;

    private final String gainChannelsFailurePromotion = "列表获取失败";
    /**
     * 用来做频道加载更多的标志位，开始加载时 isLoadingMoreData = true,
     * 加载结束或没有下一页地址时 isLoadingMoreData = false
     */
    private boolean isLoadingMoreData = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // context is taken from the container here, so it is only usable after the view is
        // created; the adapters and network callbacks below all read this field.
        context = container.getContext();
        View view = inflater.inflate(R.layout.subaccount_fragment, container, false);
        channelListView = view.findViewById(R.id.channels);
        channelListView.setOnItemClickListener(channelListViewListener);
        channelListView.setOnScrollListener(channelListViewScrollListener);
        // The channel list starts hidden and is shown only after getChannelsByAccountId succeeds.
        channelListView.setVisibility(View.INVISIBLE);
        subAccountListView = view.findViewById(R.id.subaccounts);
        subAccountListView.setOnItemClickListener(subaccountListViewListener);
        nochannelView = view.findViewById(R.id.nochannelview);
        nochannelView.setVisibility(View.INVISIBLE);
        return view;
    }

    /**
     * Rebuilds the channel adapter from the whole shared channel array, both after a first page
     * and after an appended page, so without the setSelection below the list would jump back to
     * the top.
     */
    private void loadChannelData() {
        ChannelAdapter channelAdapter = new ChannelAdapter(context, R.layout.pushscreamlistviewitem,
                currentAccount,
                ScreamConfiguration.shareScreamConfiguration().getChannelsArray(), true);
        channelListView.setAdapter(channelAdapter);
        /**
         * 如果不是第一次加载，在加载数据后将原来所在的位置显示到当前屏幕
         */
        if (currentChannelRow != 0){
            // currentChannelRow is the first visible row saved by onScroll when the end was
            // reached, e.g. 12 if rows 12 to 19 were showing, so the rebuilt list reopens there.
            channelListView.setSelection(currentChannelRow);
        }
        // The adapter is still set for an empty array, so old rows are cleared before the empty
        // message appears.
        if (ScreamConfiguration.shareScreamConfiguration().getChannelsArray().size() == 0){
            nochannelView.setVisibility(View.VISIBLE);
            return ;
        }
        nochannelView.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the sub-account adapter from the shared array that gainLiveChannels fills.
     */
    private void loadSubaccountData() {
        SubaccountAdapter subaccountAdapter = new SubaccountAdapter(context, R.layout.subaccount_listview_item,
                ScreamConfiguration.shareScreamConfiguration().getSubAccountArray());
        subAccountListView.setAdapter(subaccountAdapter);
    }


    /**
     * 子账号列表获取
     */
    @Override
    public void gainLiveChannels(Context context) {
        // Hides any indicator left from an earlier request before showing a new one.
        Hud.hideIndeterminedHud();
        Hud.showIndetermineHud(context);
        ActivityChannel.gainSubaccounts(context, new JsonResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);
                // The indicator is hidden before parsing, so it goes away even when parsing
                // throws.
                commonOperations();
                try {
                    ScreamConfiguration screamConfiguration = ScreamConfiguration.shareScreamConfiguration();
                    ArrayList<Map<String, Object>> subaccounts = new ArrayList<>();
                    // Each element becomes one map, and the new list replaces the stored one, so
                    // an empty response gives an empty list rather than keeping old entries.
                    for (int i = 0; i < response.length(); i++){
                        JSONObject rs = response.getJSONObject(i);
                        Map<String, Object> singleResultMap = JsonSerialization.getJsonRootMap(rs);
                        subaccounts.add(singleResultMap);
                    }
                    screamConfiguration.setSubAccountArray(subaccounts);
                    loadSubaccountData();
                } catch (Exception e){
                    // The stored array is only set after the loop, so a parse error leaves the
                    // previous sub-accounts in place and just shows this toast.
                    Toast.makeText(SubAccountFragment.this.context, gainChannelsFailurePromotion, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                commonOperations();
                Toast.makeText(SubAccountFragment.this.context, gainChannelsFailurePromotion, Toast.LENGTH_SHORT).show();
            }
            private void commonOperations(){
                Hud.hideIndeterminedHud();
            }
        });
    }

    /**
     * The flag is set before the checks so the scroll listener cannot start a second request;
     * every early return and both callbacks clear it again.
     */
    private void gainMoreChannels() {
        isLoadingMoreData = true;
        // No request is made when the next-page link is empty or the text "null", which is what a
        // JSON null turns into through getString.
        if (ScreamConfiguration.shareScreamConfiguration().getNextPageUrl().toString() == null ||
                ScreamConfiguration.shareScreamConfiguration().getNextPageUrl().toString().equals("") ||
                ScreamConfiguration.shareScreamConfiguration().getNextPageUrl().toString().equals("null")){
            isLoadingMoreData = false;
            return;
        }
        // isLastPage is set by the paging code in the success handlers of this method and
        // getChannelsByAccountId.
        if (ScreamConfiguration.shareScreamConfiguration().isLastPage()) {
            isLoadingMoreData = false;
            return ;
        }
        // The indicator shows only while the channel list is on screen; otherwise any indicator is
        // hidden and the page loads quietly.
        if (channelListView.getVisibility() == View.VISIBLE){
            Hud.showIndetermineHud(context);
        } else {
            Hud.hideIndeterminedHud();
        }
        ActivityChannel.gainMoreActivityChannels(context, ScreamConfiguration.shareScreamConfiguration().getNextPageUrl().toString(), new JsonResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                commonOperations();
                try {
                    ScreamConfiguration screamConfiguration = ScreamConfiguration.shareScreamConfiguration();
                    // A missing links or meta key throws into the catch, leaving the later paging
                    // fields and the channel list unchanged.
                    StringBuilder nextPageUrl = new StringBuilder(response.getJSONObject("links").getString("next_url"));
                    screamConfiguration.setNextPageUrl(nextPageUrl);
                    screamConfiguration.setCurrentPage(response.getJSONObject("meta").getInt("current"));
                    screamConfiguration.setTotalPage(response.getJSONObject("meta").getInt("total"));
                    // A single page, or current equal to total (e.g. 3 of 3), marks the last page;
                    // 2 of 3 leaves another page to load.
                    if (screamConfiguration.getTotalPage() == 1) {
                        screamConfiguration.setLastPage(true);
                    } else if (screamConfiguration.getCurrentPage() == screamConfiguration.getTotalPage()){
                        screamConfiguration.setLastPage(true);
                    } else {
                        screamConfiguration.setLastPage(false);
                    }
                    // This page's activities are appended to the stored channels, whereas
                    // getChannelsByAccountId replaces them.
                    ArrayList<Map<String, Object>> channels = JsonSerialization.getArray("activities", JsonSerialization.getJsonRootMap(response));
                    screamConfiguration.addChannelsArray(channels);
                    loadChannelData();
                } catch (Exception e){
                    Toast.makeText(SubAccountFragment.this.context, gainChannelsFailurePromotion, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                commonOperations();
                LogManager.LogPushStreamActivityTagClass("加载更多直播频道失败——" + throwable.getLocalizedMessage());
                Toast.makeText(SubAccountFragment.this.context, gainChannelsFailurePromotion, Toast.LENGTH_SHORT).show();
            }
            private void commonOperations(){
                // Clearing the flag on both success and failure lets the next scroll to the end
                // load again.
                isLoadingMoreData = false;
                Hud.hideIndeterminedHud();
            }
        });
    }


    /**
     * Checked on every scroll step: more is loaded when the first visible row plus the visible
     * count equals the stored channel count, e.g. 12 + 8 = 20 channels.
     */
    private AbsListView.OnScrollListener channelListViewScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            if (firstVisibleItem + visibleItemCount == ScreamConfiguration.shareScreamConfiguration().getChannelsArray().size()
                    && ScreamConfiguration.shareScreamConfiguration().getChannelsArray().size() != 0) {
                // The flag stops repeated scroll events from starting overlapping page requests.
                if (!isLoadingMoreData) {
                    gainMoreChannels();
                }
                // Saved even while a load is already running, so the rebuilt list can return to
                // this row.
                currentChannelRow = firstVisibleItem;
            }
        }
    };


    /**
     * Row 0 of the channel list goes back to the sub-account list; other rows map to the shared
     * channel array at position - 1.
     */
    AdapterView.OnItemClickListener channelListViewListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0) {
                subAccountListView.setVisibility(View.VISIBLE);
                channelListView.setVisibility(View.INVISIBLE);
                nochannelView.setVisibility(View.INVISIBLE);
            } else {
                ArrayList<Map<String, Object>> channelsArray = ScreamConfiguration.shareScreamConfiguration().getChannelsArray();
                // position - 1 is the index into the shared channel array, and that index, not the
                // list row, is what the callback receives further down.
                Map<String, Object> channel = channelsArray.get(position - 1);
                // Parsing the text as a double and then casting accepts both "1" and "1.0"; a
                // channel with status 1 ignores the tap and both lists stay as they are.
                int statusInt = (int) Double.parseDouble(channel.get("live_status").toString());
                if (statusInt == 1) {
                    return ;
                }
                //通过回调传出所选频道的位置
                callback.handle(position - 1);
                subAccountListView.setVisibility(View.VISIBLE);
                channelListView.setVisibility(View.INVISIBLE);
                nochannelView.setVisibility(View.INVISIBLE);
            }
        }
    };
    /**
     * Row 0 loads the signed-in user's own channels with id 0 and takes the name from stored user
     * data; other rows use the id and username of the sub-account at position - 1.
     */
    AdapterView.OnItemClickListener subaccountListViewListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            /**
             * 点击用户名的时候，根据0号获取用户名下的直播频道
             */
            if (position == 0) {
                //0， 对应用户名
                getChannelsByAccountId(0);
                // currentAccount is updated after the request is sent, and loadChannelData reads
                // it when the response arrives.
                UserInformationDataAccessor mUserDataAccessor = new UserInformationDataAccessor(SubAccountFragment.this.context);
                currentAccount = mUserDataAccessor.gainUserName();
            } else {
                ArrayList<Map<String, Object>> accounts = ScreamConfiguration.shareScreamConfiguration().getSubAccountArray();
                Map<String, Object> account = accounts.get(position - 1);
                // The id is parsed through double, so a value stored as 5.0 still gives 5.
                int accountId = (int)Double.parseDouble(account.get("id").toString());
                getChannelsByAccountId(accountId);
                currentAccount = account.get("username").toString();
            }
        }
    };
    /**
     * Loads the first page of channels for accountId and replaces the shared channel array and
     * paging state; gainMoreChannels then continues from the next_url stored here.
     */
    private void getChannelsByAccountId(int accountId) {
        Hud.hideIndeterminedHud();
        Hud.showIndetermineHud(context);
        ActivityChannel.gainChannelsBySubaccount(context, accountId, new JsonResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                commonOperations();
                try {
                    ScreamConfiguration screamConfiguration = ScreamConfiguration.shareScreamConfiguration();
                    StringBuilder nextPageUrl = new StringBuilder(response.getJSONObject("links").getString("next_url"));
                    screamConfiguration.setNextPageUrl(nextPageUrl);
                    screamConfiguration.setCurrentPage(response.getJSONObject("meta").getInt("current"));
                    screamConfiguration.setTotalPage(response.getJSONObject("meta").getInt("total"));
                    if (screamConfiguration.getTotalPage() == 1) {
                        screamConfiguration.setLastPage(true);
                    } else if (screamConfiguration.getCurrentPage() == screamConfiguration.getTotalPage()){
                        screamConfiguration.setLastPage(true);
                    } else {
                        screamConfiguration.setLastPage(false);
                    }
                    ArrayList<Map<String, Object>> channels = JsonSerialization.getArray("activities", JsonSerialization.getJsonRootMap(response));
                    // setChannelsArray replaces the list, so switching accounts drops the previous
                    // account's channels.
                    screamConfiguration.setChannelsArray(channels);
                    //初始化需要设为0
                    currentChannelRow = 0;
                    loadChannelData();
                    // The lists swap only on success; after a parse error or a failed request the
                    // sub-account list stays visible.
                    subAccountListView.setVisibility(View.INVISIBLE);
                    channelListView.setVisibility(View.VISIBLE);
                } catch (Exception e){
                    Toast.makeText(SubAccountFragment.this.context, gainChannelsFailurePromotion, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                commonOperations();
                Toast.makeText(SubAccountFragment.this.context, gainChannelsFailurePromotion, Toast.LENGTH_SHORT).show();
            }
            private void commonOperations(){
                Hud.hideIndeterminedHud();
            }
        });
    }
}
