/*
 * Shows a circuit's picture in an image view. The circuit is passed in through the fragment
 * arguments, and the picture comes from an image cache. onCreate reads the circuit before
 * onCreateView builds the cache for it and displays the first image. Taps reported through the
 * activity's listener ask the cache to display again.
 */
package com.brirolio.cardiosurprise.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.activity.InCircuitActivity;
import com.brirolio.cardiosurprise.model.Circuit;
import com.brirolio.cardiosurprise.utils.ImageCache;

public class CircuitGraphicFragment extends Fragment implements InCircuitActivity.CircuitTouchListener {
	private Circuit circuit;
	private ImageCache iCache;
	private ImageView ivCircuitImage;
	
	/**
	 * Stores the circuit under "extra_circuit" in the arguments, which onCreate reads back, so the
	 * circuit survives fragment recreation.
	 */
	public static CircuitGraphicFragment getInstance(Circuit circuit) {
		CircuitGraphicFragment fr = new CircuitGraphicFragment();
		Bundle bundle = new Bundle(1);
		bundle.putSerializable("extra_circuit", circuit);
		fr.setArguments(bundle);
		return fr;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.in_circuit_graphic, null);
		ivCircuitImage = (ImageView) view.findViewById(R.id.ivCircuitImage);
		iCache = new ImageCache();
		iCache.loadImages(circuit);
		iCache.displayImage(ivCircuitImage);
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		circuit = (Circuit) getArguments().getSerializable("extra_circuit");
	}

	/**
	 * Each tap calls displayImage again on the same cache and view; what appears is decided by
	 * ImageCache.
	 */
	@Override
	public void onCircuitImageTap() {
		iCache.displayImage(ivCircuitImage);
	}	
}
