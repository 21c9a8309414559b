/*
 * Scans an HTML string for single-quoted img tags and downloads each image on an AsyncTask into
 * EmojiCache. Once every download has reported back, it builds a Spanned from the HTML, with
 * images served from that cache, and hands it to the registered listener. All work starts in the
 * constructor, so the listener must be set right after construction on the same thread, before
 * queued messages are handled. With no img tag, no download starts and the listener is never
 * called; callers can check isContainsTag.
 */
package tv.ixtavik.publisher.tools;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.ixtavik.publisher.data.EmojiCache;
import tv.ixtavik.publisher.data.ScreenParameters;

public class URLImageParserCache {
	private String html = "";
	private CacheImageInterface cacheImageCompleteListener = null;
	private int imgTagCounter = 0;
	private ArrayList<String> imgUrlList = new ArrayList<>();
	private boolean isContainsTag = false;
	private boolean isContainsSpanTag = false;


	public URLImageParserCache(String html) {
		this.html = html;
		groupByRegularExpression();
		contentSpanTag();
	}

	public String gainImageUrl(String imageTag) {
		// Takes the text between the first two single quotes: for <img src='a.png'> it returns
		// a.png.
		return imageTag.split("'")[1];
	}

	private void groupByRegularExpression() {
		Matcher matcher = Pattern.compile("<img src='.*?'>",Pattern.CASE_INSENSITIVE).matcher(html);
		// This find consumes the first match, which is why findMatches resets the matcher before
		// looping.
		isContainsTag = matcher.find();
		if(isContainsTag){
			findMatches(matcher);
		}
	}

	private void contentSpanTag(){
		Pattern p = Pattern.compile("<span style='.*?'</span>",Pattern.CASE_INSENSITIVE);
		isContainsSpanTag = p.matcher(html).find();
	}


	/**
	 * 为每个图片标签启动下载，全部完成后回调生成的Spanned
	 */
	private void findMatches(Matcher m) {
		m.reset();

		while (m.find()) {
			String imageUrl = gainImageUrl(m.group(0));
			imgUrlList.add(imageUrl);
			ImageDownLoads asyncTask = new ImageDownLoads();
			// A no-argument Handler binds to the constructing thread's Looper, so the constructor
			// must run on a thread that has one, such as the main thread.
			asyncTask.completesHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// A failed download counts down too, so the span is still built once every image
					// has ended; a failed image shows as Html's placeholder. Messages are handled on
					// the constructing thread after this loop ends, so the counter already holds the
					// total before any decrement.
					imgTagCounter--;
					if(imgTagCounter<=0){
						Spanned span = Html.fromHtml(html,new Html.ImageGetter(){
							@Override
							public Drawable getDrawable(String source) {
								return EmojiCache.shareSingleton().gainEmoji(source);
							}
						},null);
						cacheImageCompleteListener.imageCacheComplete(span);
					}
				}
			};
			// The counter still equals the index of the URL just added, so this executes that URL
			// before the increment moves the counter on.
			asyncTask.execute(imgUrlList.get(imgTagCounter));
			imgTagCounter++;
		}

	}

	public boolean isContainsTag() {
		return isContainsTag;
	}


	public boolean isContainsSpanTag() {
		return isContainsSpanTag;
	}

	public void setCacheImageCompleteListener(CacheImageInterface cacheImageCompleteListener) {
		this.cacheImageCompleteListener = cacheImageCompleteListener;
	}

	public interface CacheImageInterface{
		public void imageCacheComplete(CharSequence span);

	}


	public class ImageDownLoads extends AsyncTask<String, Void, Drawable>{

		public Handler completesHandler;


		@Override
		protected Drawable doInBackground(String... urlString) {
			return fetchDrawable(urlString[0]);
		}

		public Drawable fetchDrawable(String urlString) {

			// Every path sends exactly one completion message: a cache hit, a successful download
			// or any exception.
			if(EmojiCache.shareSingleton().gainEmoji(urlString)==null){
				try {
					InputStream is = fetch(urlString);
					Drawable drawable = Drawable.createFromStream(is, "");
					EmojiCache.shareSingleton().insertEmoji(urlString,drawable);
					// Bounds are set to a square whose side comes from ScreenParameters for an
					// input of 20, with zero margin.
					int targetHeight = ScreenParameters.shareSingleton().gainPhysicalHeightFromInputInt(20);
					int margin = 0;
					drawable.setBounds(margin, margin, targetHeight+margin, targetHeight+margin);
					handCallbackMessage();
					return drawable;
				} catch (Exception e) {
					handCallbackMessage();
					return null;
				}
			}
			handCallbackMessage();
			return EmojiCache.shareSingleton().gainEmoji(urlString);
		}

		private void handCallbackMessage(){
			completesHandler.sendMessage(new Message());
		}

		private InputStream fetch(String urlString) throws MalformedURLException, IOException {
		// Opens a fresh client per image and hands back the response body stream; IO failures
		// propagate to the catch in fetchDrawable.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(urlString);
		HttpResponse response = httpClient.execute(request);
		return response.getEntity().getContent();
	}
	}
}
