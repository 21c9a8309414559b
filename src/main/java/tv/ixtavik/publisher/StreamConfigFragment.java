/*
 * Dialog for editing a stream URL and choosing a quality level, filled from its arguments and
 * reporting back to the host activity. onAttach casts the host to OnStreamConfigChangeListener.
 * onCreateView then reads url and quality from the arguments, preselects the spinner row mapped
 * from that quality and fills the URL box. Spinner selections update mQuality through
 * index2Quality. OK passes the edited URL and that quality to the host before dismissing, and
 * Cancel only dismisses.
 */
package tv.ixtavik.publisher;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

public class StreamConfigFragment extends DialogFragment  implements AdapterView.OnItemSelectedListener
{
	private EditText editStreamUrl;
	private Button btnOk;
	private Button btnCancel;
	private SharedPreferences mSettings;
	/**
	 * Holds a quality code rather than a spinner row: one of 5, 4, 2, 1 or 0 as produced by
	 * index2Quality, or the raw argument value until a row is selected.
	 */
	private int mQuality;

	OnStreamConfigChangeListener mCallback;

	// Container Activity must implement this interface
	public interface OnStreamConfigChangeListener {
		public void OnStreamConfigChange(String url, int quality);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.stream_config_fragment, container,
				false);
		getDialog().setTitle("参数配置");
		// Arguments must be set before the dialog is shown; the defaults are an empty URL and
		// quality 2, which maps to row 2.
		String url = getArguments().getString("url", "");
		mQuality = getArguments().getInt("quality", 2);
		getArguments().getBoolean("showComment",false);
		int quality = quality2Index(mQuality);
		Spinner spinner = view.findViewById(R.id.spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.stream_quality, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);
		// An unmapped quality such as 3 selects row 0, and if onItemSelected then fires for that
		// row, mQuality becomes 5.
		spinner.setSelection(quality);
		editStreamUrl = view.findViewById(R.id.editStreamUrl);
		btnOk = view.findViewById(R.id.btn_set_stream_config);
		btnCancel = view.findViewById(R.id.btn_cancel_set_stream_config);
		editStreamUrl.setText(url);
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCallback.OnStreamConfigChange(editStreamUrl.getText().toString(), mQuality);
				getDialog().dismiss();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Rethrows with a message naming the host, so a host without the interface fails at
			// attach time rather than at the OK click.
			mCallback = (OnStreamConfigChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnStreamConfigChangeListener");
        }
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        mQuality = index2Quality(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }

    /**
     * Rows map top to bottom to codes 5, 4, 2, 1 and 0; code 3 has no row, and any row past 4 also
     * gives 0.
     */
    private int index2Quality(int index)
    {
    	switch (index) {
    		case 0:
    			return 5;
    		case 1:
    			return 4;
    		case 2:
    			return 2;
    		case 3:
    			return 1;
            case 4:
                return 0;
                default:
    			return 0;
    	}
    }
    /**
     * Inverse of index2Quality for the five mapped codes; any other code, such as 3, falls back to
     * row 0.
     */
    private int quality2Index(int quality)
    {
    	switch (quality) {
    		case 5:
    			return 0;
    		case 4:
    			return 1;
    		case 2:
    			return 2;
    		case 1:
    			return 3;
            case 0:
                return 4;
                default:
    			return 0;
    	}
    }
}
