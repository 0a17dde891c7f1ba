/*
 * Shows the info screen, whose version line joins the delegate's build version with the tag set on
 * the inflated layout's content view.
 */
package com.oblatix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class cici_info extends BT_frag_base {

	private String fragmentName = "cici_info";

	private TextView txtVersion;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		BT_debugger.showIt( this.fragmentName +":onCreateView");
		View thisScreensView = inflater.inflate(R.layout.cici_info, container, false);

		RelativeLayout contentView = (RelativeLayout) thisScreensView.findViewById(R.id.contentView);
		// Each cici_info layout must set a tag on contentView, since toString() on an absent tag
		// throws.
		String layoutFolderTag = contentView.getTag().toString();

		// the text about the app (txtInfo) comes with the layout
		this.txtVersion = (TextView) thisScreensView.findViewById(R.id.txtVersion);
		// With build version "2.1" and tag "large" the line reads "@2018 CiCi 2.1 (large)".
		this.txtVersion.setText("@2018 CiCi " + cici_appDelegate.appBuildVersion + " (" + layoutFolderTag + ")");

		return thisScreensView;
	}

	@Override
	public void onStart() {
		super.onStart();
		BT_debugger.showIt(this.fragmentName +":onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		BT_debugger.showIt(this.fragmentName +":onResume");
	}
}
