package com.oblatix;

import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * Every screen's base: the item it shows (screenData) and the alert it borrows from the
 * activity.
 */
public class BT_frag_base extends Fragment {

	/**
	 * Null until setScreenData runs. Screens read it in onCreateView, so set it before the
	 * fragment is shown.
	 */
	public BT_item screenData = null;

	public void setScreenData(BT_item theScreenData) {
		this.screenData = theScreenData;
	}

	/**
	 * The cast only works while the host is a BT_activity_main.
	 */
	public void showAlert(String theTitle, String theMessage) {
		((BT_activity_main) getActivity()).showAlert(theTitle, theMessage);
	}

	// BT_activity_main calls this after it reloads the user's data; screens that care override it
	public void dataWasRefreshedInParentActivity() {
	}

	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}
}
