/*
 * Holds the app-wide streaming and session settings in one lazily created instance reached through
 * shareScreamConfiguration. These cover frame rate, resolution and its matching bit rate,
 * orientation, the login flag, paging state for the channel list, the loaded channel and
 * sub-account lists, the RTMP URL and the selected channel. Most setters log the new value through
 * LogManager. Choosing a resolution overwrites the bit rate, so a custom bit rate has to be set
 * after the resolution. The live channel id is recomputed from the selected channel map on each
 * read.
 */
package tv.ixtavik.publisher.settings;

import java.util.ArrayList;
import java.util.Map;

import tv.ixtavik.publisher.customviews.SegmentView;
import tv.ixtavik.publisher.tools.LogManager;

public class ScreamConfiguration {



	public enum OrientationEnum{
		OrientationHomeLeft,
		OrientationPortrait,
		OrientationHomeRight
	}

	public enum ResolutionEnum {
		Preset640x480,
		Preset960x540,
		Preset1080x720
	}

	private static ScreamConfiguration screamConfiguration;

	private ScreamConfiguration(){

	}

	public static ScreamConfiguration shareScreamConfiguration() {
		if (screamConfiguration == null) {
			screamConfiguration = new ScreamConfiguration();
		}
		return screamConfiguration;
	}

	private int frameRate =25;                //帧率
	private ResolutionEnum resolutionType = ResolutionEnum.Preset960x540;
	private OrientationEnum orientationType = OrientationEnum.OrientationHomeLeft;
	/**
	 * Only written by getLiveChannelId, where -1 stands for no channel selected.
	 */
	private int liveChannelId = -1;          //开播频道的id
	private int bitRate =500;
	private boolean isLoginStatus = false;    //登录的状态

	//频道的array

	private StringBuilder nextPageUrl = new StringBuilder("");
	private int currentPage=0;
	private int totalPage=0;
	private boolean isLastPage =false;


	/**
	 * Setters replace these references outright and may store null; the getters then return a new
	 * empty list, which does not become the stored list.
	 */
	private ArrayList<Map<String,Object>> channelsArray = new ArrayList<>();
	private ArrayList<Map<String,Object>> subAccountArray = new ArrayList<>();
	private StringBuilder rtmpUrl = new StringBuilder("");

	//当前选中的频道
	private Map<String,Object> currentChannelMap = null;

	private SegmentView.SideEnum segmentSide = SegmentView.SideEnum.LeftSide;


	/**
	 * Only records and logs the flag; nothing else in this class reacts to it.
	 */
	public void setLoginStatus(boolean login) {
		LogManager.LogScreamConfigurationClass("登录状态为 ："+login);
		this.isLoginStatus = login;
	}


	/**
	 * 清空频道缓存
	 */
	public void clearChannelsArray(){
		// The null check is needed because setChannelsArray may have stored null.
		if(channelsArray!=null){
			channelsArray.clear();
		}
	}

	/**
	 * 清空子账号
	 */
	public void clearSubAccountArray(){
		subAccountArray.clear();
	}

	public boolean isLoginStatus() {
		return isLoginStatus;
	}

	public int getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(int frameRate) {
		// Values outside 0 to 30 are ignored without logging; for example, 60 leaves the previous
		// rate (default 25) in place.
		if((frameRate > 30) || (frameRate<0)){
			return;
		}
		LogManager.LogScreamConfigurationClass("帧率为 ： "+frameRate);
		this.frameRate = frameRate;
	}

	public ResolutionEnum getResolutionType() {
		return resolutionType;
	}

	public void setResolutionType(ResolutionEnum resolutionType) {
		this.resolutionType = resolutionType;
		// Bit rate follows resolution: 500 for 640x480, 1000 for 960x540 and 1500 for 1080x720,
		// replacing any earlier setBitRate value.
		switch (resolutionType){
			case Preset640x480:
				LogManager.LogScreamConfigurationClass("分辨率为 ："+"Preset640x480:480P");
				setBitRate(500);
				break;
			case Preset960x540:
				LogManager.LogScreamConfigurationClass("分辨率为 ："+"Preset960x540:540P");
				setBitRate(1000);
				break;
			case Preset1080x720:
				LogManager.LogScreamConfigurationClass("分辨率为 ："+"Preset1080x720:720P");
				setBitRate(1500);
				break;
		}
	}

	public OrientationEnum getOrientationType() {
		return orientationType;
	}

	public void setOrientationType(OrientationEnum orientationType) {
		this.orientationType = orientationType;
		switch (orientationType){
			case OrientationHomeLeft:
				LogManager.LogScreamConfigurationClass("推流方向为: 左横");
				break;
			case OrientationPortrait:
				LogManager.LogScreamConfigurationClass("推流方向为: 竖屏");
				break;
			case OrientationHomeRight:
				LogManager.LogScreamConfigurationClass("推流方向为: 右横");
				break;
		}
	}

	public int getLiveChannelId() {
		if(this.currentChannelMap!=null){
			// Ids are read as Double, the type Gson gives numbers in a Map<String,Object>, so 42.0
			// becomes 42. A missing id or a number of another type throws here.
			liveChannelId  = ((Double)currentChannelMap.get("id")).intValue();
		}else {
			liveChannelId = -1;
		}

		return liveChannelId;
	}


	public int getBitRate() {
		return bitRate;
	}

	public void setBitRate(int bitRate) {
		LogManager.LogScreamConfigurationClass("码率为 ： "+bitRate);
		this.bitRate = bitRate;
	}

	public StringBuilder getNextPageUrl() {
		return nextPageUrl;
	}

	/**
	 * Stores the caller's builder itself, so later edits to that builder change what
	 * getNextPageUrl returns.
	 */
	public void setNextPageUrl(StringBuilder nextPageUrl) {
		this.nextPageUrl = nextPageUrl;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

	public boolean isLastPage() {
		return isLastPage;
	}

	public void setLastPage(boolean lastPage) {
		isLastPage = lastPage;
	}

	public SegmentView.SideEnum getSegmentSide() {
		return segmentSide;
	}

	public void setSegmentSide(SegmentView.SideEnum segmentSide) {
		this.segmentSide = segmentSide;
	}

	public ArrayList<Map<String, Object>> getChannelsArray() {
		if(channelsArray==null){
			return new ArrayList<>();
		}
		return channelsArray;
	}

	public void setChannelsArray(ArrayList<Map<String, Object>> channelsArray) {
		this.channelsArray = channelsArray;
	}

	/**
	 * Appends after the existing entries, keeping their order; the list is not replaced, so pages
	 * accumulate until clearChannelsArray runs.
	 */
	public void addChannelsArray(ArrayList<Map<String,Object>> array){
		channelsArray.addAll(array);
	}


	public ArrayList<Map<String, Object>> getSubAccountArray() {
		if(subAccountArray==null){
			return new ArrayList<>();
		}
		return subAccountArray;
	}

	public void setSubAccountArray(ArrayList<Map<String, Object>> subAccountArray) {
		this.subAccountArray = subAccountArray;
	}

	public StringBuilder getRtmpUrl() {
		return rtmpUrl;
	}

	public void setRtmpUrl(StringBuilder rtmpUrl) {
		this.rtmpUrl = rtmpUrl;
		System.out.println(this.rtmpUrl);
	}

	public Map<String, Object> getCurrentChannelMap() {
		return currentChannelMap;
	}

	public void setCurrentChannelMap(Map<String, Object> currentChannelMap) {
		this.currentChannelMap = currentChannelMap;
	}
}
