package tv.ixtavik.publisher;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import tv.ixtavik.publisher.tools.URLImageParserCache;

public class ChatMessageAdapter extends ArrayAdapter<ChatMessage> {

    public ChatMessageAdapter(Context context, ArrayList<ChatMessage> chatMessages) {
        super(context, 0, chatMessages);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final ChatMessage chatMessage = getItem(position);
        // 检查现有的视图，如果我们没有，膨胀一个新的视图
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.chat_item, parent, false);
        }
        // Lookup view for data population
        final TextView tvMsg = convertView.findViewById(R.id.tvMsg);
        // Populate the data into the template view using the data object
        String name = TextUtils.htmlEncode(Html.fromHtml(chatMessage.name).toString());
        String dateline = chatMessage.dateline == null ? null : TextUtils.htmlEncode(chatMessage.dateline);
        chatMessage.msg = chatMessage.msg.replaceAll("\"/assets","\"" + System.getProperty("publisher.mediaHost", "http://media.example") + "/assets");

        final String html = "<font color=#FF9912>" +  name + ": </font> " +  "<font color=#F5F5F5>" + chatMessage.msg +  "</font>" + "<br/>" + "<font color=#CCCCCC>" + dateline+ "</font>";
        // The row remembers which message it shows, so an image that arrives after the row has been
        // reused for another message is not written into it.
        tvMsg.setTag(html);
        URLImageParserCache imageParser = new URLImageParserCache(html) ;
        if(imageParser.isContainsTag() || imageParser.isContainsSpanTag()) {
            if (imageParser.isContainsTag()) {
                    imageParser.setCacheImageCompleteListener(new URLImageParserCache.CacheImageInterface() {
                    @Override
                    public void imageCacheComplete(CharSequence sequence) {
                        if (html.equals(tvMsg.getTag())) {
                            tvMsg.setText(sequence , TextView.BufferType.SPANNABLE);
                        }
                     }
                });
            } else if (imageParser.isContainsSpanTag()) {
                tvMsg.setText(Html.fromHtml(html) , TextView.BufferType.SPANNABLE);
            }
        }
        else{
            tvMsg.setText(Html.fromHtml(html) , TextView.BufferType.SPANNABLE);
        }

        // Return the completed view to render on screen
        return convertView;
    }

}
