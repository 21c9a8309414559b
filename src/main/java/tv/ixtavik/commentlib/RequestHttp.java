/*
 * Posts one comment as a JSON body to the given URL and returns the server's response text. If
 * forming the body, connecting or reading fails, it returns the exception text instead, so a
 * caller cannot tell the two apart by type.
 */
package tv.ixtavik.commentlib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHttp {

    //发送评论
    public static String sendCommentRequest(String sendCommentUrl, String content, String user, String visitorId, String avatar) {
        try {
            URL url = new URL(sendCommentUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            byte[] params = ("user=" + URLEncoder.encode(user, "UTF-8") + "&visitorId=" + URLEncoder.encode(visitorId, "UTF-8") + "&mid=" + 0 + "&msg=" +
                    URLEncoder.encode(content, "UTF-8") + "&ava=" + URLEncoder.encode(avatar, "UTF-8")).getBytes();
            // The JSON body carries the user, message, avatar and visitor id, with isdmin fixed to
            // false and an empty title.
            JSONObject object = new JSONObject();
            object.put("username",user);
            object.put("message",content);
            object.put("avatar",avatar);
            object.put("visitor_id",visitorId);
            object.put("isdmin",false);
            object.put("title","");
            conn.setRequestMethod("POST");
            // Only the connect timeout is set, at 5000 ms.
            conn.setConnectTimeout(5000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type","application/json");
            conn.setRequestProperty("Content-Length",String.valueOf(object.toString().getBytes().length));

            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(object.toString());
            writer.flush();
            // Reading the input stream performs the request. An error status makes it throw
            // IOException, which is caught below and returned as text.
            return getStringFromInputStream(conn.getInputStream());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return e.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return e.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return e.toString();
        }
    }

    private static String getStringFromInputStream(InputStream is) throws IOException {

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // 缓存
        byte[] buffer = new byte[1024];
        int len;
        // 开始读取数据
        while ((len = is.read(buffer)) != -1) {
            // Only the len bytes actually read are copied, so a short final chunk adds no leftover
            // buffer bytes.
            os.write(buffer, 0, len);
        }
        is.close();
        String state = os.toString();// 把流中的数据转换成字符串,采用的编码是utf-8(模拟器默认编码)
        os.close();
        return state;
    }
}
