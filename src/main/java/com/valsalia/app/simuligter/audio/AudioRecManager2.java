package com.valsalia.app.simuligter.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.valsalia.app.simuligter.prefs.Preferences;

/**
 * Responsible for abstracting low-level calls to AudioRecord for microphone input. 
 *
 */
public class AudioRecManager2 implements Runnable {
	private static final String TAG = "iLightr.AudioRecManager2";
	private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_DEFAULT;	
	private static final int SAMPLE_RATE = 11025;
	
	/**
	 * This is used to signal if the main thread is in control of
	 * this instance. If it is in control, the audio recording
	 * will stop. Otherwise, recording will resume.
	 */
	private boolean pause = true;
	
	/**
	 * Signals this thread to stop
	 */
	private boolean stop = false;
	
	/**
	 * The current measure of microphone sensitivity. The higher
	 * this number is, the more sensitive the mic is to sound. A
	 * higher number will cause the current reading to be amplified.
	 */
	private int sensitivity = 0;
	
	/**
	 * The audio data buffer
	 */
	private short [] buffer;
	
	/**
	 * The audio recorder
	 */
	private AudioRecord audioRecord;
	
	/**
	 * The absolute average of the last read, scaled by the sensitivity
	 */
	public int currentMax = 0;
	
	/**
	 * Public constructor
	 */
	public AudioRecManager2(){
		// Initialize the buffer to be big enough to hold one second's worth of data
		this.buffer = new short[SAMPLE_RATE];
		
        // Read before the thread starts, so Preferences.instance must already be set.
        this.refreshSensitivity();
		
		// The worker starts at once, but pause is true, so it waits until resume() is called.
		Thread t = new Thread(this);
		t.start();
	}
	
	/**
	 * Updates the 'sensitivity' variable with the value in the
	 * Preferences class.
	 */
	private void refreshSensitivity(){
		this.sensitivity = Preferences.instance.getMicrophoneSensitivity();
	}
	
	/**
	 * Signal the recording thread to pause
	 */
	public synchronized void pause(){
        // We check the boolean in the run() method.
		this.pause = true;
	}
	
	/**
	 * Signal the recording thread to resume
	 */
	public synchronized void resume(){
        // Wake up the run() method.
        this.pause = false;
		// Only the worker thread waits on this monitor, so a single notify is enough.
		this.notify();
	}
	
	/**
	 * Signal the thread to stop immediately
	 */
	public synchronized void stop(){
        // Wake up the run() method.
		this.stop = true;
		this.notify();
	}
	
	/**
	 * The thread's worker method. It uses a boolean to control whether to
     * record audio data or not. When that flag is true, the thread just stops
     * the recording and waits to be woken up. Any exception ends the thread, and
     * the recorder is released however it ends.
	 */
	@Override
	public void run(){
		try {
            while(!this.stop){
			    // Synchronize on the current instance
			    synchronized (this) {
                    
			        // Does the main thread want us to pause?
			        if (this.pause) {
			            // Yes. We can stop the AudioRecord and let go of the microphone.
			            if (this.audioRecord != null){
    		                this.audioRecord.stop();
    		                this.audioRecord.release();
    		                this.audioRecord = null;
    		                // Readers see silence while the worker is paused.
    		                currentMax = 0;
			            }
			            
			            // Wait until resume() or stop() wakes us up
			            try {
                            // wait() releases the monitor so that resume() and stop() can acquire
                            // it. The loop then re-checks both flags.
                            this.wait();
                        } catch (InterruptedException ex) {
                            Log.e(TAG, ex.getMessage());
                        }
			        } else {
			            // Nope. Go ahead and record audio data.

		                boolean enabled = Preferences.instance.microphoneEnabled();
		                // When the microphone is disabled, nothing is read and currentMax keeps
		                // its last value.
		                if (enabled) {
		                    // If there is no recorder, build one now
		                    if (this.audioRecord == null){
		                        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
				        
		                        this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
		                                CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize);
				        
		                        // A recorder that is not initialized (microphone busy or not
		                        // permitted) never will be: let it go and wait, paused, for the
		                        // next resume to build another.
		                        if (this.audioRecord.getState() != AudioRecord.STATE_INITIALIZED){
		                            this.audioRecord.release();
		                            this.audioRecord = null;
		                            this.pause = true;
		                            continue;
		                        }
				        
		                        this.audioRecord.startRecording();

		                        // Refresh the sensitivity whenever a new recorder is built
		                        this.refreshSensitivity();
		                    }
				    
		                    long total = 0;
		                    // result is the number of shorts read, at most one second's worth.
		                    int result = this.audioRecord.read(this.buffer, 0, this.buffer.length);
				        
		                    for (int ii = 0; ii < result; ii++){
		                        total += Math.abs(this.buffer[ii]);
		                    }
				        
		                    // Calculate the average of the absolute values and
		                    // adjust it by the sensitivity. The result is not truncated.
		                    this.currentMax = (int)(total / result) * this.sensitivity;
				        
                        }
			        }
			    }

			    // We don't need a lot of CPU cycles to get audio from the microphone
			    if (!this.stop){
			        try {
                        Thread.sleep(20);
                    } catch (InterruptedException ex) {
                        Log.e(TAG, ex.getMessage());
                    }
			    }
			}
		} catch (Exception ex) {
			// The thread is started only in the constructor, so once it exits this instance
			// records nothing more.
			Log.e(TAG, ex.getMessage());
		} finally {
			// However the loop ends, let go of the microphone (release() stops it first).
			if (this.audioRecord != null){
				this.audioRecord.release();
				this.audioRecord = null;
			}
		}
	}
}
