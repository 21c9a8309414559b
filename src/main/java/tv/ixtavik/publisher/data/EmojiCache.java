/*
 * Holds one process-wide map from string keys to drawables, reached through shareSingleton;
 * insertEmoji stores or replaces an entry under a key and gainEmoji reads it back.
 */
package tv.ixtavik.publisher.data;

import android.graphics.drawable.Drawable;

import java.util.HashMap;

public class EmojiCache
{
    private HashMap<String, Drawable> emojiMap;
    /**
     * Nested holder class: the JVM creates the single instance only when shareSingleton first
     * touches it.
     */
    private static class InsideSingletion
    {
        private static final EmojiCache singletonExample = new EmojiCache();
    }
    private EmojiCache()
    {
        customInitilizer();
    }

    public static final EmojiCache shareSingleton()
    {
            return InsideSingletion.singletonExample;
    }

    private void customInitilizer()
    {
        emojiMap = new HashMap<String, Drawable>();
    }

    /**
     * Returns null for a key that was never inserted.
     */
    public Drawable gainEmoji(String information)
    {
        if (!emojiMap.containsKey(information))
        {
            return null;
        }
        else
        {
            return emojiMap.get(information);
        }
    }

    public void insertEmoji(String information, Drawable emoji)
    {
        emojiMap.put(information, emoji);
    }
}
