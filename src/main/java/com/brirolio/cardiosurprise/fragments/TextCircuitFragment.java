/*
 * Shows a circuit's instructions as text, using the circuit stored in the arguments by getInstance
 * and read back in onCreate.
 */
package com.brirolio.cardiosurprise.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.model.Circuit;

public class TextCircuitFragment extends Fragment {
	private Circuit circuit;

	public static TextCircuitFragment getInstance(Circuit circuit) {
		TextCircuitFragment fr = new TextCircuitFragment();
		Bundle bundle = new Bundle(1);
		bundle.putSerializable("extra_circuit", circuit);
		fr.setArguments(bundle);
		return fr;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.in_circuit_text, null);
        TextView tvCircuitText = (TextView) view.findViewById(R.id.tvCircuitText);
        String text = circuit.getExpandedInstructions();
        // Empty expanded instructions fall back to the quick instructions. Expanded instructions
        // are expected to be non-null here.
        if(text.length() == 0) {
        	text = circuit.getQuickInstructions();
        }
		tvCircuitText.setText(text);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateView, so circuit is set by the time the text is built.
		circuit = (Circuit) getArguments().getSerializable("extra_circuit");		
	}
}
