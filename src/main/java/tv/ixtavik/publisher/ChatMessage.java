/*
 * Holds one chat line: sender name, message text and a display timestamp string.
 */
package tv.ixtavik.publisher;

public class ChatMessage {
    public String name;
    public String msg;
    public String dateline;

    public ChatMessage( String name, String msg, String dateline)
    {
        this.name = name;
        this.msg = msg;
        this.dateline = dateline;

    }
}
