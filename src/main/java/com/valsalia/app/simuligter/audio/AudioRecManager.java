/*
 * Measures microphone loudness by switching one MediaRecorder on and off each time the counter
 * advanced by sampleAudio passes the sampling interval. Each stop first reads the recording's peak
 * amplitude into a ten-slot ring buffer, and getFilteredAmplitude smooths that buffer with weights
 * that shrink for older samples. The recorder, the active flag and the ring index and count are
 * shared by these methods. After releaseAudioRecording the recorder is null, so clearAudioSamples
 * does nothing and the amplitude getters return 0 until the next start.
 */
package com.valsalia.app.simuligter.audio;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

public class AudioRecManager 
{
    private static final String OUTPUT_PATH = "/sdcard/ilightr/ilightr.3gpp";
    
    private MediaRecorder  mRecorder;
    boolean                mIsRecordingActive;
    int                    mAudioSamples[];
    int                    mAudioSampleIndex;
    int                    mNumAudioSamples;
    int                    mMaxNumAudioSamples;
    int                    mIntervalCounter;
    
    public AudioRecManager()
    {
    	Log.i("AudioRecManager","AudioRecManager( ) called!");
    	
    	// No recorder exists until the first startAudioRecording, so the getters return 0 until
    	// then.
    	mRecorder           = null;
    	mNumAudioSamples    = 0;
    	mMaxNumAudioSamples = 10;
    	mAudioSamples       = new int[mMaxNumAudioSamples];
        mAudioSampleIndex   = 0;
        mIntervalCounter    = 0;
        mIsRecordingActive  = false;
    }
    
    public void clearAudioSamples()
    {
    	// The buffer is cleared only while a recorder exists.
    	if( mRecorder == null )
    		return;
    	    
        Log.i("AudioRecManager","clearAudioSamples( ) called!");
    	
        for( int ii=0; ii < mMaxNumAudioSamples; ii++ )
    	    mAudioSamples[ii] = 0;
    	
        mAudioSampleIndex = 0;
        mNumAudioSamples  = 0;
    }
    
    public void playAudioRecording()
    {
    }
    
    public int getFilteredAmplitude()
    {
    	if( mRecorder == null )
    		return 0;
    
        Log.i("AudioRecManager","getFilteredAmplitude( ) called!");
    
        float result        = 0;
        float totalWeight   = 0;
        float nextWeight    = 1;
        int   sampleIndex   = mAudioSampleIndex;

        // Weighted average over the ring buffer, newest sample first
        for( int ii=0; ii < mNumAudioSamples; ii++ )
        {
        	sampleIndex--;
        	
        	if( sampleIndex < 0 )
        		sampleIndex = mMaxNumAudioSamples - 1;

        	result += ((float)mAudioSamples[sampleIndex]) * nextWeight;
        	totalWeight += nextWeight;
    		nextWeight = nextWeight * 0.75f;
        }
        
        // With no samples this is 0f/0f, which is NaN, and casting NaN to int gives 0.
        int filteredAmplitude = (int)(result / totalWeight);
        
    	return filteredAmplitude;
    }

    public int getMaxRecordedAmplitude()
    {
    	int maxAmplitude = 0;
    	
    	if( mRecorder == null )
    		return 0;
    	    
        Log.i("AudioRecManager","getMaxRecordedAmplitude( ) called!");

        if( mRecorder != null )
        	maxAmplitude = mRecorder.getMaxAmplitude();
        
    	return maxAmplitude;
    }

    public void releaseAudioRecording()
    {
        if( mRecorder != null )
        {
            Log.i("AudioRecManager","releaseAudioRecording( ) called!");
            
	        // A released MediaRecorder cannot be reused, so the field is nulled and the flag
	        // cleared: the next timeout builds and starts a new one.
	        mRecorder.reset();
	        mRecorder.release();
	        mRecorder = null;
	        mIsRecordingActive = false;
        }
    }
    
    public void sampleAudio(int theSamplingInterval, long elapsedTime )
    {
        Log.i("AudioRecManager","sampleAudio( ) called!");
    	
        // The test is strict. With an interval of 100 and steps of 30, the counter reaches 120 on
        // the fourth call and the fifth call fires. Because timeouts alternate between start and
        // stop, one sample is stored for every two timeouts.
        if( mIntervalCounter > theSamplingInterval ) //timeout
        {
            Log.i("AudioRecManager","Sampling Interval reached!");
        	
            if( mIsRecordingActive )
            {
                Log.i("AudioRecManager","Audio recording was active ... Now stopping audio recording!");

        		// Read just before stopping, while the recorder still has the peak of this recording.
        		mAudioSamples[mAudioSampleIndex] = getMaxRecordedAmplitude();
        		stopAudioRecording();
        		
        		// The index wraps at ten while the count stops at ten, so once the buffer is full
        		// the oldest slot is overwritten.
        		mAudioSampleIndex++;
        		if( mAudioSampleIndex >= mMaxNumAudioSamples )
        			mAudioSampleIndex = 0;
        		
        		if( mNumAudioSamples < mMaxNumAudioSamples )
        			mNumAudioSamples++;
            }
            else
            {
                Log.i("AudioRecManager","Audio recording was inactive ... Now starting audio recording!");
        		startAudioRecording();
            }
            
        	// Reset before the add below, so the current call's elapsed time counts toward the
        	// next interval. The compound assignment narrows the long to int.
        	mIntervalCounter = 0;
        }
        
        mIntervalCounter += elapsedTime;
    }
    
    public void startAudioRecording()
    {
    	Log.i("AudioRecManager","Begin: startAudioRecording( )");
    	
    	// Create a new instance of the recorder if there isn't one.
    	if( mRecorder == null )
    	{
    		Log.i("AudioRecManager","Creating new MediaRecorder instance!");
    	    
    		mRecorder = new MediaRecorder();
    	}

    	// An active recorder is left alone; the flag is set only after start() succeeds.
    	if( !mIsRecordingActive )
    	{
        	Log.i("AudioRecManager","initialize");
    		
    	    try
            {
        	    // MediaRecorder needs this order: source, output format, encoder, output file,
        	    // prepare, start. If a setter throws, the exception is logged and prepare() then
        	    // fails, which resets the recorder.
        	    mRecorder.setAudioSource( MediaRecorder.AudioSource.MIC );
            }
        	catch( IllegalStateException x )
        	{
        		Log.i("AudioRecManager::setAudioSource()",x.getMessage());
        	}

        	Log.i("AudioRecManager","set output format");
        	
    	    try
            {
    	    	mRecorder.setOutputFormat( MediaRecorder.OutputFormat.THREE_GPP );
    	    	mRecorder.setAudioEncoder( MediaRecorder.AudioEncoder.AMR_NB );
        	    mRecorder.setOutputFile( OUTPUT_PATH );
            }
        	catch( IllegalStateException x )
        	{
        		Log.i("AudioRecManager::setOutputFormat()",x.getMessage());
        	}
    	    
        	Log.i("AudioRecManager","prepare( )");

    	    try
            {
    	        mRecorder.prepare();
            }
        	catch( IllegalStateException x )
        	{
        		Log.i("AudioRecManager::prepare()",x.getMessage());
        		// Nothing records: back to the initial state, so the next timeout tries again.
        		mRecorder.reset();
        		return;
        	}
    	    catch( IOException io_ex )
    	    {
    	    	io_ex.printStackTrace();
        		mRecorder.reset();
        		return;
    	    }
    	    
        	Log.i("AudioRecManager","start( )");

    	    try
            {
                mRecorder.start();
                mIsRecordingActive = true;
            }
        	catch( IllegalStateException x )
        	{
        		Log.i("AudioRecManager::start()",x.getMessage());
        		mRecorder.reset();
        	}
    	}
    	
    	Log.i("AudioRecManager","End: startAudioRecording( )");
    }
    
    public void stopAudioRecording()
    {
    	if( mRecorder == null )
    		return;

    	Log.i("AudioRecManager","Begin: stopAudioRecording( )");
        
        if( mIsRecordingActive )
        {
    	    try
            {
    	    	mRecorder.stop();
            }
        	catch( IllegalStateException x )
        	{
        		Log.i("AudioRecManager::stop()",x.getMessage());
        	}
        	
    	    // The flag is cleared even if stop() threw, so the next timeout starts a new
    	    // recording. The stopped recorder is kept and reconfigured by startAudioRecording
    	    // instead of being rebuilt.
    	    mIsRecordingActive = false;
    	    Log.i("AudioRecManager","Stopped active recording!");
        }
        
    	Log.i("AudioRecManager","End: stopAudioRecording( )");
    }
}
