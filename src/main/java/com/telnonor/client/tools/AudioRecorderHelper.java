/*
 * Records microphone audio to 3GP files named by the current time in milliseconds, and plays voice
 * clips while keeping the isPlaying flag of the matching ChatContent up to date. startRecording
 * resets the shared recorder through stopRecording before configuring it. startPlaying resets the
 * shared player through stopPlaying and then attaches new listeners, so each new clip replaces the
 * one before it. The prepared, completion and error callbacks keep mPlayingFilePath and
 * mPlayingChatContent in step with the player, and replay uses that path when a proximity reading
 * changes the audio mode.
 */
package com.telnonor.client.tools;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaRecorder;

import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.log.L;
import com.telnonor.client.pojo.ChatContent;

import java.io.File;
import java.io.IOException;

/**
 * Owns one MediaRecorder and one MediaPlayer that are reused across calls, plus a proximity sensor
 * listener that switches the audio mode during playback. release() must be the last call, since it
 * nulls both, unregisters the listener and puts the audio mode back to normal.
 */
public class AudioRecorderHelper implements SensorEventListener {
	private MediaRecorder mRecorder = null;  
	private MediaPlayer   mPlayer = null;
	/**
	 * Set to null at the start of each startRecording call and returned by stopRecording, so the
	 * path can still be read after the recorder is reset.
	 */
	private String mRecordingFilePath;
	/**
	 * Taken over only in the prepared callback, and cleared on completion, on error or on a failed
	 * load; stopPlaying clears the flag but keeps the reference.
	 */
	private ChatContent mPlayingChatContent;
	private String mPlayingFilePath;
	private SensorManager mSensorManager;
	private Sensor mSensor;
	private AudioManager audioManager;
	
	/**
	 * Falls back to a fixed external-storage path when the application gives no directory, so the
	 * result is never null.
	 */
	public static String getAudioStoreDir() {
		File dir = SBDApplication.getInstance().getMyFilesDir("audio");
		return (dir == null ? "/sdcard/Android/data/com.telnonor.client/files/audio/" : dir.getAbsolutePath());
	}
	
	public AudioRecorderHelper() {
		mSensorManager = (SensorManager)SBDApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);  
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);  
        // Stays registered for the object's whole life, so every reading changes the audio mode
        // even while nothing plays, until release unregisters it.
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL); 
        
        audioManager = (AudioManager)SBDApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        
		mRecorder = new MediaRecorder();
		mPlayer = new MediaPlayer();
	}
	
	public boolean startRecording() {
		boolean result = false;
		try {
			mRecordingFilePath = null;
			String audioDir = getAudioStoreDir();
			if (audioDir != null) {
				// Two starts in the same millisecond get the same name, so any older file with
				// that name is deleted first.
				File f = new File(audioDir + "/" + System.currentTimeMillis() + ".3gp");
				if (f.exists()) {
					f.delete();
				}
				// The reset puts the recorder back into its initial state, which setAudioSource
				// requires; it also ends any recording still running and leaves that earlier file
				// on disk.
				stopRecording();
				mRecordingFilePath = f.getAbsolutePath();
				L.d("@@@@@@@@@@@@@2 startRecording " + mRecordingFilePath);
				// The order of source, format, output file and then encoder follows the
				// MediaRecorder state machine; setAudioEncoder is only valid after
				// setOutputFormat.
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mRecorder.setOutputFile(f.getAbsolutePath());
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
					@Override
					public void onError(MediaRecorder mr, int what, int extra) {
						L.d("@@@@@@@@@@@@@2 startRecording onError " + what);
					}});

				// A failed prepare only prints the trace; the start call after it then throws, and
				// the outer catch turns that into a false result.
				try {
					mRecorder.prepare();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mRecorder.start();
				result = true;
			}
		} catch (Exception e) {
			L.e(e);
		}
		return result;
	}
	
	public String stopRecording() {
		try {
			mRecorder.reset();
		} catch (Exception e) {
			L.e(e);
		}
		return mRecordingFilePath;
	}
	
	/**
	 * Unlike stopRecording, this also deletes the file, yet mRecordingFilePath still points at the
	 * deleted path.
	 */
	public void cancelRecording() {
		try {
			mRecorder.reset();
			if (mRecordingFilePath != null) {
				File f = new File(mRecordingFilePath);
				f.delete();
			}
		} catch (Exception e) {
			L.e(e);
		}
	}
	
	/**
	 * The audio mode is restored here because onSensorChanged may have left it in MODE_IN_CALL.
	 */
	public void release() {
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mSensorManager.unregisterListener(this); 
		audioManager.setMode(AudioManager.MODE_NORMAL);
	}
	
	public void startPlaying(final String file, final ChatContent data, 
			final OnPreparedListener onPreparedListener, final OnCompletionListener onCompletionListener, final OnErrorListener onErrorListener) {
		try {
			// Resetting leaves the player idle, the only state that accepts setDataSource.
			stopPlaying();
			if (file != null) {
				L.d("@@@@@@@@@@@@@2 startPlaying " + file);
				L.d("@@@@@@@@@@@@@2 startPlaying " + new File(file).length());
				mPlayer.setOnCompletionListener(new OnCompletionListener(){
					@Override
					public void onCompletion(MediaPlayer mp) {
						mPlayingFilePath = null;
						if (mPlayingChatContent != null) {
							mPlayingChatContent.isPlaying = false;
						}
						mPlayingChatContent = null;
						if (onCompletionListener != null) {
							onCompletionListener.onCompletion(mp);
						}
					}});
				mPlayer.setOnPreparedListener(new OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mPlayingFilePath = file;
						mPlayingChatContent = data;
						if (mPlayingChatContent != null) {
							mPlayingChatContent.isPlaying = true;
						}
						if (onPreparedListener != null) {
							onPreparedListener.onPrepared(mp);
						}
					}
					
				});
				mPlayer.setOnErrorListener(new OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						mPlayingFilePath = null;
						if (mPlayingChatContent != null) {
							mPlayingChatContent.isPlaying = false;
						}
						mPlayingChatContent = null;
						// Returning false makes MediaPlayer also call the completion listener,
						// which clears the same state and passes the event on to the caller's
						// completion listener.
						return (onErrorListener == null ? false : onErrorListener.onError(mp, what, extra));
					}
					
				});
				try {
					mPlayer.setDataSource(file);
					mPlayer.prepare();
					mPlayer.start();
				} catch (IOException e) {
					// Same cleanup as the error listener, for failures that throw instead of
					// calling it.
					mPlayingFilePath = null;
					if (mPlayingChatContent != null) {
						mPlayingChatContent.isPlaying = false;
					}
					mPlayingChatContent = null;
					L.e(e);
				}
			}
		} catch (Exception e) {
			L.e(e);
		}
	}
	
	public void stopPlaying() {
		try {
			if (mPlayingChatContent != null) {
				mPlayingChatContent.isPlaying = false;
			}
			mPlayer.reset();
		} catch (Exception e) {
			L.e(e);
		}
	}
	
	/**
	 * Shares mPlayer, so it stops any playback first and clears the prepared listener so the probe
	 * marks no chat item as playing. The duration is rounded down to whole seconds, but any
	 * positive length under one second counts as 1: 999 ms gives 1, 2500 ms gives 2, and 0 or an
	 * error gives 0.
	 */
	public int getAudioDurationSecond(String file) {
		try {
			stopPlaying();
			mPlayer.setDataSource(file);
			mPlayer.setOnPreparedListener(null);
			mPlayer.prepare();
			int duration = mPlayer.getDuration();
			if (duration > 0) {
				return (duration < 1000 ? 1 : duration / 1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Uses the same rounding with its own player, released in finally, so playback on the shared
	 * player is untouched.
	 */
	public static int getAudioDurationSecond2(String file) {
		MediaPlayer player = null;
		try {
			player = new MediaPlayer();
			player.setDataSource(file);
			player.prepare();
			int duration = player.getDuration();
			if (duration > 0) {
				return (duration < 1000 ? 1 : duration / 1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (player != null) {
				player.release();
			}
		}
		return 0;
	}
	
	public boolean isPlaying() {
		return mPlayer.isPlaying();
	}
	
	public String getPlayingAudioPath() {
		return mPlayingFilePath;
	}
	
	/**
	 * Acts only while a clip is playing; stop and then reset return the player to idle so the same
	 * path can be loaded again, and the listeners set in startPlaying stay attached.
	 */
	public void replay(){
		try {
			if (mPlayingFilePath != null && isPlaying()) {
				try {
					mPlayer.stop();
					mPlayer.reset();
					mPlayer.setDataSource(mPlayingFilePath);
					mPlayer.prepare();
					mPlayer.start();
				} catch (IOException e) {
					mPlayingFilePath = null;
					if (mPlayingChatContent != null) {
						mPlayingChatContent.isPlaying = false;
					}
					mPlayingChatContent = null;
					L.e(e);
				}
			}
		} catch (Exception e) {
			L.e(e);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float range = event.values[0];  
        // A reading equal to the sensor's maximum range means nothing is near, which selects
        // normal mode; any closer reading selects in-call mode, and the clip then restarts from
        // the beginning.
        if (range == mSensor.getMaximumRange()) {  
        	audioManager.setMode(AudioManager.MODE_NORMAL);
        } else{  
        	audioManager.setMode(AudioManager.MODE_IN_CALL); 
        }
        replay();
	}
}
