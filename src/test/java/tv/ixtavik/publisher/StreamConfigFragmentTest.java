/*
 * Checks the stream-config dialog fragment against a small host activity that implements its
 * listener. Each test shows the fragment with a url and a quality in its arguments, works the url
 * field, quality spinner and two buttons, then reads what the host recorded. The checked mappings
 * are: quality 4 opens at spinner position 1, position 3 reports 1, and quality 3 opens at
 * position 0, which reports 5. A host without the listener is refused with a ClassCastException.
 */
package tv.ixtavik.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamConfigFragmentTest {

    /** The host activity the dialog reports to. */
    public static class Host extends Activity implements StreamConfigFragment.OnStreamConfigChangeListener {
        /**
         * Each callback appends the url and then the quality, so one confirm leaves two entries
         * and index 1 is the quality.
         */
        final List<Object> changes = new ArrayList<>();

        @Override
        public void OnStreamConfigChange(String url, int quality) {
            changes.add(url);
            changes.add(quality);
        }
    }

    /**
     * JUnit creates a new test instance for every test, so each test gets its own host and an
     * empty change list.
     */
    private final Host host = Robolectric.buildActivity(Host.class).setup().get();

    private static Dialog show(Activity host, String url, int quality) {
        StreamConfigFragment fragment = new StreamConfigFragment();
        Bundle arguments = new Bundle();
        arguments.putString("url", url);
        arguments.putInt("quality", quality);
        fragment.setArguments(arguments);
        // executePendingTransactions makes the show take effect now, so getDialog returns the
        // created dialog instead of null.
        fragment.show(host.getFragmentManager(), "config");
        host.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.getDialog();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void okHandsTheUrlAndQualityToTheHost() {
        // Quality 4 opens the spinner at position 1, and the url field starts with the given
        // address.
        Dialog dialog = show(host, "rtmp://127.0.0.1/live/a", 4);
        EditText url = dialog.findViewById(R.id.editStreamUrl);
        Spinner quality = dialog.findViewById(R.id.spinner);
        assertEquals("rtmp://127.0.0.1/live/a", url.getText().toString());
        assertEquals(1, quality.getSelectedItemPosition());

        url.setText("rtmp://127.0.0.1/live/b");
        // Position 3 is reported as quality 1. Idling lets the spinner's selection reach the
        // fragment before OK is pressed.
        quality.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        click(dialog, R.id.btn_set_stream_config);
        // OK reports the edited url and the chosen quality exactly once, then dismisses.
        assertEquals(Arrays.asList("rtmp://127.0.0.1/live/b", 1), host.changes);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelOnlyDismisses() {
        Dialog dialog = show(host, "rtmp://127.0.0.1/live/a", 2);
        click(dialog, R.id.btn_cancel_set_stream_config);
        assertTrue(host.changes.isEmpty());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void eachSpinnerEntryGivesTheQualityItNamesAndAnUnknownQualityOpensOnTheFirst() {
        // For each of the five entries, the reported quality must be the number shown after the
        // entry's label prefix.
        for (int position = 0; position < 5; position++) {
            Dialog dialog = show(host, "", 2);
            Spinner quality = dialog.findViewById(R.id.spinner);
            quality.setSelection(position);
            shadowOf(Looper.getMainLooper()).idle();
            click(dialog, R.id.btn_set_stream_config);
            assertEquals("画质 " + host.changes.get(1), quality.getSelectedItem().toString());
            host.changes.clear();
        }
        // Quality 3 opens on position 0, and confirming from there reports 5.
        Dialog dialog = show(host, "", 3);
        assertEquals(0, ((Spinner) dialog.findViewById(R.id.spinner)).getSelectedItemPosition());
        click(dialog, R.id.btn_set_stream_config);
        assertEquals(5, host.changes.get(1));
    }

    @Test
    public void aHostWithoutTheListenerIsRefusedByName() {
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            // Showing the fragment on a host without the listener must throw, with a message
            // ending in the required interface name.
            show(plain, "", 2);
            fail();
        } catch (ClassCastException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith(" must implement OnStreamConfigChangeListener"));
        }
    }
}
