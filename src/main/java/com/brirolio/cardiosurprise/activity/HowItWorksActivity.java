/*
 * Loads the how-it-works sections over the network and shows them as groups of an expandable list
 * with the first one opened, or a network error toast when no sections come back.
 */
package com.brirolio.cardiosurprise.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.adapter.HowItWorksAdapter;
import com.brirolio.cardiosurprise.marshall.NetworkResult;
import com.brirolio.cardiosurprise.marshall.ResultHowToSection;
import com.brirolio.cardiosurprise.tasks.GetHowItWorksTask;
import com.brirolio.cardiosurprise.tasks.NetworkTaskListener;

import java.util.ArrayList;

public class HowItWorksActivity extends Activity {

	private ExpandableListView howToItems;
	private HowItWorksAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_howitworks);
		initControls();
	}

	private void initControls() {
		howToItems = (ExpandableListView) findViewById(R.id.lvItems);
		Drawable drawable = getResources().getDrawable(R.color.transparent);
		// A transparent drawable as the group indicator hides the default expand arrow.
		howToItems.setGroupIndicator(drawable);
		
		GetHowItWorksTask getHowItWorksTask = new GetHowItWorksTask(
				HowItWorksActivity.this, new NetworkTaskListener() {
					
					@Override
					public void OnTaskCompleted(NetworkResult result) {
						ArrayList<ResultHowToSection> howto = result.getHowItWorks();
						// A null section list is the only failure case handled; the list then
						// stays without an adapter.
						if(howto==null){
							Toast.makeText(HowItWorksActivity.this, R.string.str_network_error, Toast.LENGTH_LONG).show();
						}else{
							adapter = new HowItWorksAdapter(HowItWorksActivity.this,
									howto);
							howToItems.setAdapter(adapter);
							// The first section is expanded as soon as the adapter is set.
							howToItems.expandGroup(0);
						}	
					}
				});
		getHowItWorksTask.execute();

	}

	/**
	 * Back simply finishes; nothing is returned to the caller.
	 */
	public void btnBackClick(View v) {
		finish();
	}
}
