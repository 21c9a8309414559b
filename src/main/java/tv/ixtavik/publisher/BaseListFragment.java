/*
 * Abstract base for fragments that load a list of live channels and report the row a user picks.
 * Subclasses implement loading and view creation, and the host registers the callback that
 * receives the position.
 */
package tv.ixtavik.publisher;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseListFragment extends Fragment {
    protected IChannelSelectCallback callback;

    public void setChannelSelectCallback(IChannelSelectCallback cb) {
        callback = cb;
    }

    public abstract void gainLiveChannels(Context context);

    @Override
    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public interface IChannelSelectCallback {
        void handle(int position);
    }
}
