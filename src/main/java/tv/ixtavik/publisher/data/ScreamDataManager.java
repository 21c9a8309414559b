/*
 * Persists one RTMP URL string in a private SharedPreferences file, writing it synchronously and
 * reading it back as an empty string when nothing has been stored.
 */
package tv.ixtavik.publisher.data;

import android.content.Context;
import android.content.SharedPreferences;

public class ScreamDataManager
{
    private SharedPreferences sharedPreferences;
    private Context context;

    final private static String rtmpData = "RTMP_DATA";
    final private static String inputRtmpKey = "INPUT_RTMP_KEY";

    public ScreamDataManager(Context applicationContext)
    {
        context = applicationContext;
        // Every instance opens the same named preferences file, so separate instances share the
        // stored URL.
        sharedPreferences = context.getSharedPreferences(rtmpData, context.MODE_PRIVATE);
    }

    public void writeInputRtmpUrl(String inputRtmpUrl)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(inputRtmpKey, inputRtmpUrl);
        // commit blocks until the value is written to storage.
        editor.commit();
    }
    public String gainInputRtmpUrl()
    {
        String temporaryString = sharedPreferences.getString(inputRtmpKey, "");
        if((temporaryString == "") || (temporaryString == null))
        {
            return "";
        }
        else
        {
            return temporaryString;
        }

    }
}
