/*
 * Shows a music control panel whose buttons, volume slider and track label all drive the shared
 * audio helper taken from the application object. Each time the fragment resumes, it looks up its
 * views, shows the current track, registers a track-change listener and wires the buttons and
 * slider. On pause it clears that listener again. Track-change callbacks are posted to the main
 * looper before the label is touched. The play and pause icons are swapped by the click handlers
 * and by updateButtons, which takes the helper's playing state.
 */
package com.brirolio.cardiosurprise.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brirolio.cardiosurprise.CSApplication;
import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.utils.AudioUtils;

public class AudioPanelFragment extends Fragment {
	
	private ImageButton ibPrevious;
	private ImageButton ibPlay;
	private ImageButton ibPause;
	private ImageButton ibNext;
	private ImageButton ibMute;
	private TextView tvTrackName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null root means layout params from the container are not applied to the
		// panel's root view.
		return inflater.inflate(R.layout.fragment_audio_panel, null);
	}
	
	private void setupOnTrackChange(View view) {
		tvTrackName = (TextView) view.findViewById(R.id.tfArtist);
		tvTrackName.setText(CSApplication.getApp().getAudioUtils().getCurrentTrack());
		
		CSApplication.getApp().getAudioUtils().setOnTrackChangeListener(
			new AudioUtils.OnTrackChangeListener() {
				@Override
				public void OnTrackChange(final String trackName) {
					// Posting to the main looper runs setText on the UI thread, whichever thread
					// the callback arrives on.
					Handler handler = new Handler(CSApplication.getApp().getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							tvTrackName.setText(trackName);
						}
					});
				}
			}
		);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		View view = getView();
		
		// Wiring happens in onResume, not onCreateView, so the listener that onPause removes is
		// registered again on every resume. getView() is non-null here because onCreateView
		// returned the inflated panel.
		setupOnTrackChange(view);
		setupButtons(view);
		setupVolume(view);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Clearing the listener stops track changes from updating the label while the fragment is
		// paused.
		CSApplication.getApp().getAudioUtils().setOnTrackChangeListener(null);
	}

	private void setupVolume(View view) {
		SeekBar volume = (SeekBar) view.findViewById(R.id.seekVol);
		volume.setMax(100);
		// Volume 0.0 to 1.0 maps onto progress 0 to 100, and the cast truncates: 0.357 gives 35.
		// This runs before the listener is attached, so it does not write the volume back.
		volume.setProgress((int) (100 * CSApplication.getApp().getAudioUtils().getMusicVolume()));
		volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress 40 becomes volume 0.4. fromUser is not checked, so any progress change
				// sets the volume.
				float volume = ((float) progress) / 100;
				CSApplication.getApp().getAudioUtils().setMusicVolume(volume);
			}
		});
	}

	private void setupButtons(View view) {
		ibPrevious = (ImageButton) view.findViewById(R.id.ibPrevious);
		ibPlay = (ImageButton) view.findViewById(R.id.ibPlay);
		ibPause = (ImageButton) view.findViewById(R.id.ibPause);
		ibNext = (ImageButton) view.findViewById(R.id.ibNext);
		ibMute = (ImageButton) view.findViewById(R.id.ibMute);
		
		// Sets the initial icons from the current playing state before any click.
		updateButtons(CSApplication.getApp().getAudioUtils().isPlaying());
		
		ibPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CSApplication.getApp().getAudioUtils().prev();
			}
		});
		ibPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the same icon pair as updateButtons(true), then starts playback.
				ibPause.setImageResource(R.drawable.workout_pause);
				ibPlay.setImageResource(R.drawable.workout_play_active);
				
				CSApplication.getApp().getAudioUtils().play();
			}
		});
		ibPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ibPause.setImageResource(R.drawable.workout_pause_active);
				ibPlay.setImageResource(R.drawable.workout_play);
				
				CSApplication.getApp().getAudioUtils().pause();
			}
		});
		ibNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CSApplication.getApp().getAudioUtils().next();
			}
		});
		ibMute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CSApplication.getApp().getAudioUtils().mute();
			}
		});
	}

	/**
	 * The button fields must already be set by setupButtons, or they are still null here.
	 */
	public void updateButtons(boolean isPlaying) {
		if (isPlaying) {
			ibPause.setImageResource(R.drawable.workout_pause);
			ibPlay.setImageResource(R.drawable.workout_play_active);
		} else {
			ibPause.setImageResource(R.drawable.workout_pause_active);
			ibPlay.setImageResource(R.drawable.workout_play);
		}
	}
}
