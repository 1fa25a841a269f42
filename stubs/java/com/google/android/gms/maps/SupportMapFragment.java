/*
 * Stand-in for Google Play services' SupportMapFragment: a support-library fragment that holds a
 * map. With no renderer here its view is a plain frame in a solid colour; getMap() gives the
 * GoogleMap stand-in that works from that view's size.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	/** Light beige, the colour of the empty map. */
	private static final int MAP_COLOR = 0xFFE8E0D0;

	private GoogleMap map;

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(MAP_COLOR);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (map != null) {
			map.onViewCreated();
		}
	}

	/**
	 * The map of this fragment, made on the first call.
	 */
	public GoogleMap getMap() {
		// Never null here; the real getMap can return null before the map is ready.
		if (map == null) {
			map = new GoogleMap(this);
		}
		return map;
	}
}
