/*
 * Shows a paged list of live channels whose data is kept in the ScreamConfiguration singleton.
 * gainLiveChannels fetches the first page and replaces the stored array. Scrolling to the last row
 * calls gainMoreChannels, which requests the next-page URL and appends. Both success handlers
 * record paging state, decide whether the last page was reached and rebuild the adapter, while
 * isLoadingMoreData keeps at most one append request running. onCreateView must run before any
 * response arrives, because loadChannelData uses the list view and context set there.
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
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;


import org.json.JSONObject;

import tv.ixtavik.publisher.customviews.ChannelAdapter;
import tv.ixtavik.publisher.customviews.Hud;
import tv.ixtavik.publisher.network.ActivityChannel;
import tv.ixtavik.publisher.network.JsonResponseHandler;
import tv.ixtavik.publisher.settings.ScreamConfiguration;
import tv.ixtavik.publisher.tools.JsonSerialization;
import tv.ixtavik.publisher.tools.LogManager;

public class ListviewFragment extends BaseListFragment {
    private ListView channelListView;
    //To show alerts
    private Context context;
    /**
     * Row index of the first visible item when the end of the list was last reached.
     * loadChannelData scrolls back to it after rebuilding the adapter.
     */
    private int currentChannelRow = 0;
    //whether more data is currently being loaded
    private boolean isLoadingMoreData = false;
    private final String gainChannelsFailurePromotion = "列表获取失败";

    AdapterView.OnItemClickListener channelListViewListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            //fire the item click event
            int liveStatus = (int)Double.parseDouble(ScreamConfiguration.shareScreamConfiguration().getChannelsArray().get(position).get("live_status").toString());
            if (liveStatus == 1) {
                return;
            }
            callback.handle(position);
        }
    };

    /**
     * 直播频道滚动加载更多
     */
    AbsListView.OnScrollListener channelListViewScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState){

        }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Fires once the last visible row reaches the end of the stored array; for example,
            // first row 10 with 5 visible and 15 stored. It compares with the singleton's size,
            // not totalItemCount, and an empty array never triggers loading.
            if (visibleItemCount + firstVisibleItem== ScreamConfiguration.shareScreamConfiguration().getChannelsArray().size() && ScreamConfiguration.shareScreamConfiguration().getChannelsArray().size() != 0) {
                if (!isLoadingMoreData) {
                    gainMoreChannels();
                }
                // Saved even while a request is already running, so the restored position follows
                // the latest scroll.
                currentChannelRow = firstVisibleItem;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The context comes from the container, so the container must not be null here.
        context = container.getContext();

        View rootView = inflater.inflate(R.layout.listview_fragment, container, false);
        channelListView = rootView.findViewById(R.id.listview);
        channelListView.setOnItemClickListener(channelListViewListener);
        channelListView.setOnScrollListener(channelListViewScrollListener);
        return rootView;
    }

    //Load channel data
    private void loadChannelData() {
        // A new adapter is set on every load, which returns the list to the top; setSelection
        // below restores the saved row.
        ChannelAdapter adapter = new ChannelAdapter(context, R.layout.pushscreamlistviewitem, ScreamConfiguration.shareScreamConfiguration().getChannelsArray());
        channelListView.setAdapter(adapter);

        // Row 0 needs no restore, because a fresh adapter already starts there.
        if (currentChannelRow != 0){
            channelListView.setSelection(currentChannelRow);
        }
    }

    /**
     * Gain live channels 获取直播频道列表
     */
    @Override
    public void gainLiveChannels(final Context context){

        // Hide loading view if exists
        Hud.hideIndeterminedHud();
        // Show the loading view
        Hud.showIndetermineHud(context);
        // The first-page request replaces the stored channel array and leaves isLoadingMoreData
        // alone.
        ActivityChannel.gainActivityChannels(context, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                commonOperations();

                try {

                    ScreamConfiguration sc = ScreamConfiguration.shareScreamConfiguration();
                    //下一页
                    sc.setNextPageUrl(new StringBuilder(response.getJSONObject("links").getString("next_url")));
                    //当前页
                    sc.setCurrentPage(response.getJSONObject("meta").getInt("current"));
                    //总页数
                    sc.setTotalPage(response.getJSONObject("meta").getInt("total"));
                    // A single page is always the last one. Otherwise the page is last when
                    // current equals total; for example, current 2 of 5 leaves more to load.
                    if (sc.getTotalPage() == 1) {
                        //1页说明已经是最后一页了
                        sc.setLastPage(true);
                    } else {
                        if (sc.getCurrentPage() == sc.getTotalPage()) {
                            //最后一页
                            sc.setLastPage(true);
                        } else {
                            //未到尾页
                            sc.setLastPage(false);
                        }
                    }

                    //频道列表
                    sc.setChannelsArray(JsonSerialization.getArray("activities", JsonSerialization.getJsonRootMap(response)));

                    loadChannelData();
                } catch (Exception e) {
                    // Any parse failure, such as a missing links or meta object, ends here and
                    // keeps whatever paging fields were already set. ListviewFragment.this.context
                    // selects the field, because the context parameter shadows it.
                    Toast.makeText(ListviewFragment.this.context, gainChannelsFailurePromotion, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                commonOperations();
                Toast.makeText(ListviewFragment.this.context, gainChannelsFailurePromotion, Toast.LENGTH_SHORT).show();
            }

            //Common operation will do after the network result
            private void commonOperations(){
                Hud.hideIndeterminedHud();
            }
        });
    }


    /**
     * Gain more channels 获取更多直播频道
     */
    private void gainMoreChannels(){
        // The flag is raised before the checks, so each early return must clear it again.
        isLoadingMoreData = true;
        //如果没有下一页地址,或者是最后一页,那么不执行请求
        if (ScreamConfiguration.shareScreamConfiguration().getNextPageUrl().toString() == null || ScreamConfiguration.shareScreamConfiguration().getNextPageUrl().toString().equals("") || ScreamConfiguration.shareScreamConfiguration().getNextPageUrl().toString().equals("null")) {
            isLoadingMoreData = false;
            return;
        }
        //最后一页不再执行请求.
        if (ScreamConfiguration.shareScreamConfiguration().isLastPage()) {
            isLoadingMoreData = false;
            return;
        }
        // The progress HUD is shown only while the list is on screen.
        if (channelListView.getVisibility() == View.VISIBLE) {
            Hud.showIndetermineHud(context);
        } else {
            // Hide loading view if exists
            Hud.hideIndeterminedHud();
        }
        ActivityChannel.gainMoreActivityChannels(context, ScreamConfiguration.shareScreamConfiguration().getNextPageUrl().toString(), new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                commonOperations();

                try {

                    ScreamConfiguration sc = ScreamConfiguration.shareScreamConfiguration();

                    sc.setNextPageUrl(new StringBuilder(response.getJSONObject("links").getString("next_url")));
                    sc.setCurrentPage(response.getJSONObject("meta").getInt("current"));
                    sc.setTotalPage(response.getJSONObject("meta").getInt("total"));

                    if (sc.getTotalPage() == 1) {
                        //1页说明已经是最后一页了
                        sc.setLastPage(true);
                    } else {
                        if (sc.getCurrentPage() == sc.getTotalPage()) {
                            //最后一页
                            sc.setLastPage(true);
                        } else {
                            //未到尾页
                            sc.setLastPage(false);
                        }
                    }

                    //频道列表
                    sc.addChannelsArray(JsonSerialization.getArray("activities", JsonSerialization.getJsonRootMap(response)));

                    loadChannelData();
                } catch (Exception e) {
                    Toast.makeText(context, gainChannelsFailurePromotion, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                commonOperations();
                LogManager.LogPushStreamActivityTagClass("加载更多直播频道失败——" + throwable.getLocalizedMessage());
                Toast.makeText(context, gainChannelsFailurePromotion, Toast.LENGTH_SHORT).show();
            }

            //Common operation will do after the network result
            private void commonOperations(){
                //clear the flag
                isLoadingMoreData = false;
                // The flag is cleared on both success and failure, so the next scroll to the end
                // can request again.
                Hud.hideIndeterminedHud();
            }
        });
    }
}
