/*
 * Provides an overlay with a play/pause button, a fullscreen button and a seek bar, bound to one
 * CustomVideoView. Each constructor injects the SignalFactory, creates two signals and inflates
 * the layout. Button clicks only dispatch requests on those signals, while callbacks from the
 * video view update the seek bar and icons. Dragging the seek bar seeks the video directly. Each
 * interaction restarts a 4-second timer that hides the overlay.
 */
package com.syvatro.staug.content.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.R;
import com.syvatro.staug.content.delegates.IPlayable;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.SignalFactory;

import javax.inject.Inject;

public class CustomVideoControls extends FrameLayout implements
		SeekBar.OnSeekBarChangeListener,
		CustomVideoView.OnPlayStateChangeListener,
		CustomVideoView.OnProgressListener, CustomVideoView.OnReadyListener {

	public enum FullscreenState {
		YES, NO
	};

	private ImageButton _togglePlayButton;
	private ImageButton _fullscreenButton;
	private SeekBar _seekBar;
	@Inject SignalFactory _signalFactory;
	
	/**
	 * Records whether playback was running when a drag began, so onStopTrackingTouch resumes only
	 * in that case.
	 */
	private boolean _wasPlaying;
	private CustomVideoView _videoView;
	/**
	 * Holds a requested position until onReady sets the real maximum. A SeekBar's default max is
	 * 100, so setSeekBarProgress(30000) is clamped to 100 at first, and onReady then restores
	 * 30000.
	 */
	private int _seekToWhenReady = 0;
	
	private final SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;
	private final SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;
	
	private Runnable _hideControlsRunnable = new Runnable() {
		@Override
		public void run() {
			setVisibility(INVISIBLE);
		}
	};

	public CustomVideoControls(Context context) {
		super(context);
		// Injection must come first, because _signalFactory stays null until the graph fills it
		// in.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_togglePlayClickedSignal = _signalFactory.createSignal();
		_fullscreenClickedSignal = _signalFactory.createSignal();
		initView();
	}

	public CustomVideoControls(Context context, AttributeSet attrs) {
		super(context, attrs);
		((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
		_togglePlayClickedSignal = _signalFactory.createSignal();
		_fullscreenClickedSignal = _signalFactory.createSignal();
		initView();
	}

	private void initView() {
		inflate(getContext(), R.layout.overlay_custom_video_controls, this);
		_togglePlayButton = (ImageButton) findViewById(R.id.toggle_play);
		_togglePlayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (_videoView != null) {
					// Only the requested state is signalled; the signal's
					// listeners perform the actual play/pause
					if (_videoView.isPlaying()){
						_togglePlayClickedSignal.dispatch(IPlayable.PlayState.PAUSED);
					}
					else{
						_togglePlayClickedSignal.dispatch(IPlayable.PlayState.PLAYING);
					}
					setHideTimerEnabled(true);
				}
			}
		});

		_fullscreenButton = (ImageButton) findViewById(R.id.fullscreen);
		_fullscreenButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				_fullscreenClickedSignal.dispatch(null);
				setHideTimerEnabled(true);
			}
		});

		_seekBar = (SeekBar) findViewById(R.id.video_seek_bar);
		_seekBar.setOnSeekBarChangeListener(this);
	}

	public void setCustomVideoView(CustomVideoView view) {
		if (_videoView != null) {
			// Detach from previous CustomVideoView if necessary.
			_videoView.removeOnReadyListener(this);
			_videoView.removeOnProgressListener(this);
			_videoView.removeOnPlayStateChangeListener(this);
		}
		// The view must be non-null, because the add calls below would throw a
		// NullPointerException.
		_videoView = view;
		_videoView.addOnReadyListener(this);
		_videoView.addOnProgressListener(this);
		_videoView.addOnPlayStateChangeListener(this);
	}

	public int getSeekBarProgress() {
		return _seekBar.getProgress();
	}
	
	public void setSeekBarProgress(int progress) {
		// Also stored for onReady, because setProgress alone may be clamped before the duration is
		// known.
		_seekToWhenReady = progress;
		_seekBar.setProgress(progress);
	}
	
	/**
	 * Does nothing while the overlay is not visible. Enabling removes any pending hide before
	 * posting a new one, so calls do not stack: taps at 0 s and 3 s hide the overlay at 7 s.
	 */
	public void setHideTimerEnabled(boolean enabled) {
		if (getVisibility() == View.VISIBLE) {
			if (enabled) {
				removeCallbacks(_hideControlsRunnable);
				postDelayed(_hideControlsRunnable, 4000);
			} else {
				removeCallbacks(_hideControlsRunnable);
			}
		}
	}

	void setFullscreenState(FullscreenState state) {
		if (state == null) {
			// A null state is rejected here, because it would otherwise silently pick the
			// enter-fullscreen icon.
			throw new IllegalArgumentException("State must be non-null!");
		}
		if (state == FullscreenState.YES) {
			_fullscreenButton.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_fullscreen_exit));
		} else {
			_fullscreenButton.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_fullscreen));
		}
	}
	
	Signal<IPlayable.PlayState> getTogglePlayClickedSignal() {
		return _togglePlayClickedSignal;
	}
	
	Signal<Void> getFullscreenClickedSignal() {
		return _fullscreenClickedSignal;
	}

	@Override
	public void onReady() {
		if (_videoView != null) {
			// The duration becomes the maximum, so progress values share units with seekTo and
			// onProgress.
			_seekBar.setMax(_videoView.getDuration());
			_seekBar.setProgress(_seekToWhenReady);
		}
	}

	@Override
	public void onProgress(int progress) {
		_seekBar.setProgress(progress);
	}

	@Override
	public void onPlayStateChange(Playing playing) {
		Resources resources = getResources();
		if (playing == Playing.YES) {
			_togglePlayButton.setImageDrawable(resources
					.getDrawable(R.drawable.ic_pause));
		} else {
			_togglePlayButton.setImageDrawable(resources
					.getDrawable(R.drawable.ic_play));
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// setProgress calls from onReady and onProgress arrive with fromUser false. This check
		// keeps them from seeking, which would otherwise create a loop.
		if (_videoView != null && fromUser) {
			_videoView.seekTo(_seekBar.getProgress(), true);
			setHideTimerEnabled(true);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (_videoView != null) {
			// Playback is paused while the thumb is dragged, so progress callbacks don't move the
			// bar under the finger.
			if (_videoView.getState() == CustomVideoView.State.PLAYING) {
				_wasPlaying = true;
			}
			_videoView.pause();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (_videoView != null) {
			if (_wasPlaying) {
				_videoView.play();
			}
			// The flag is reset, so a later drag that starts while paused does not resume
			// playback.
			_wasPlaying = false;
		}
	}
}
