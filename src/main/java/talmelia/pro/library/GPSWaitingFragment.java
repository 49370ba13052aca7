/*
 * Fragment showing a waiting message whose status line pulses in colour. onCreateView inflates the
 * layout and keeps the status TextView, and onActivityCreated then builds and starts the animator
 * on it, so it must run after onCreateView. stopAnimation ends the pulse and needs the animator
 * that onActivityCreated created.
 */
package talmelia.pro.library;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;


import app.util.AppUtils;

/**
 * Waiting view whose status line pulses between the theme's text colour and green.
 */
public class GPSWaitingFragment extends Fragment {

	TextView statusText;

	public ObjectAnimator pulseAnimator;

 	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Pulses from the text's current colour to green and back, one second each way, without
		// end. ArgbEvaluator blends each colour channel, since interpolating the packed int
		// directly would give unrelated colours.
		pulseAnimator = ObjectAnimator.ofInt(
			statusText,
			"textColor",
			statusText.getCurrentTextColor(),
			Color.parseColor("#00cc00"));
		pulseAnimator.setDuration(1000);
		pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
		pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
		pulseAnimator.setEvaluator(new ArgbEvaluator());
		pulseAnimator.start();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView=inflater.inflate(R.layout.gps_waiting_fragment, container, false);

		statusText=(TextView)rootView.findViewById(R.id.gps_waiting_fragment_msg_p4);
		statusText.setTypeface(AppUtils.appTypeface);
		TextView whereAreYouText=(TextView)rootView.findViewById(R.id.gps_waiting_fragment_msg_p3);
		whereAreYouText.setTypeface(AppUtils.appTypeface);

		return rootView;

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	public void stopAnimation(){
		// Valid only after onActivityCreated has created the animator; stops the endless pulse.
		pulseAnimator.end();
	}

}
