/*
 * A Java front for a native audio engine in the SuperpoweredBridge library, kept as one shared
 * instance reached through getCurrent. playPlayable asks the engine to load a set of parts and
 * queues an action. onLoadedCallback runs that action on load: it starts playback, seeks if asked,
 * and starts a 100 ms polling runnable. Volumes, offsets, pitch and time stretch are kept in Java
 * fields and pushed to the engine again by update once loading is seen. The class also drives a
 * MediaRecorder that records from the microphone to a file, and the recording ends when a load or
 * end-of-track callback arrives.
 */
package org.ixvatec.superpoweredlib;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SuperpoweredAudioPlayer {
	public interface SuperpoweredAudioPlayerListener {
		void onLoaded();

		void onEndOfTrack();

		void onSeekMilliseconds(int ms);

		void onSeekPercent(int percent);
	}

	public static String sLicenseKey = "ExampleLicenseKey-WillExpire-OnNextUpdate";
	private static final String TAG= "SuperpoweredAudioPlayer";
	/**
	 * Shared instance used by the static callbacks; cleanUp nulls it so later callbacks are
	 * ignored and the next getCurrent builds a fresh engine.
	 */
	private static SuperpoweredAudioPlayer Current;
	private static final String SAMPLE_RATE= "44100";
	private static final String BUFFER_SIZE = "512";
	private File mCurrentRecordingFile = null;
	private Context mContext;
	private List<Runnable> mOnLoadedActions = new ArrayList<Runnable>();
	private boolean mPlaying = false, mAudioLoaded=false, mLooping=false;
	private String mPlayableId;
	private Handler mTimeHandler = new Handler(Looper.getMainLooper());
	private double mPitch = 0.0, mTimeStretch = 1.0, mLoopStart, mLoopEnd;
	private MediaRecorder mRecorder;
	private Map<Integer, Integer> mOffsets = new HashMap<Integer, Integer>(), mVolumes = new HashMap<Integer, Integer>();
	private List<SuperpoweredAudioPlayerListener> mListeners = new ArrayList<SuperpoweredAudioPlayerListener>();

	/**
	 * Poll loop on the main looper: each run calls update and schedules itself again 100 ms later.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			update();
			mTimeHandler.postDelayed(this, 100);
		}
	};

	private native void SuperpoweredBridge(String licenseKey, int sampleRate,
			int bufferSize);

	private native void onPlayPause(boolean play);

	private native void onStopPlayBack();

	private native void onStopAudioSystem();

	private native void onStartAudioSystem();

	private native void onForeground();

	private native void onBackground();

	private native void onCleanUp();

	private native void loadParts(String[] parts);


	private native void onSetVolumeForPart(int part, int volume);

	private native void onSetOffsetForPart(int part, int offset);

	private native void onSetMute(boolean mute);

	private native boolean isPlaying();

	private native double currentTime();

	private native void onSetPitch(double pitch);

	private native void onSetTimeStrech(double timeStretch);

	private native void onSeekTo(double percent);

	private native void onSeekToMs(int ms);

	private native void onLoopBetween(double startSeconds, double endSeconds);

	private native void onExitLoop();

	private native boolean isAudioLoaded();

	private native boolean isLooping();

	private native int totalTime();

	private native int numberOfParts();

	private native int volumeForPart(int part);

	private native int offsetForPart(int part);

	private native void onSeekNow();

	static {
		System.loadLibrary("SuperpoweredBridge");
	}

	/**
	 * The first call creates the instance and initialises the native engine with this context;
	 * later calls only swap the stored context.
	 */
	public static SuperpoweredAudioPlayer getCurrent(Context context) {
		
		if (Current == null){
			Current = new SuperpoweredAudioPlayer();
			Current.setContext(context);
			Current.init();
		
		} else{
			Current.setContext(context);
		}
		
		return Current;
	}

	public void setContext(Context context) {
		mContext = context;
		
	}
	
	public String getPlayableId(){
		return mPlayableId;
	}

	private void init() {
		/**
		 * Get the native audio sample rate and the minimum buffer size.
		 */
		String samplerateString = null, buffersizeString = null;
		// Device output properties are read only on API 17 and above; other cases fall back to
		// 44100 Hz and 512 frames. Integer.parseInt throws on a non-numeric value.
		if (Build.VERSION.SDK_INT >= 17) {
			AudioManager audioManager = (AudioManager) mContext
					.getSystemService(Context.AUDIO_SERVICE);
			samplerateString = audioManager
					.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
			buffersizeString = audioManager
					.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
		}

		// Use reasonable defaults...
		if (samplerateString == null)
			samplerateString = SAMPLE_RATE;
		if (buffersizeString == null)
			buffersizeString = BUFFER_SIZE;

		SuperpoweredBridge(sLicenseKey,
				Integer.parseInt(samplerateString), Integer.parseInt(buffersizeString));
	}
	
	
	public void playPlayable(String playableId, String[] parts, int[] volumes, int[] offsets, final double  positionMs, final boolean play){
		mPlayableId = playableId;
		// Stops polling only if earlier audio had loaded, then resets mAudioLoaded so the next
		// update re-pushes stored settings to the newly loading parts.
		if (mAudioLoaded){
			mTimeHandler.removeCallbacks(runnable);
		}
		mAudioLoaded=false;
		
		loadParts(parts);
		
		mVolumes.clear();
		// Indices of volumes and offsets are used as part numbers; the values are stored so update
		// can apply them again after loading.
		for (int i =0; i< volumes.length; i++){
			setVolume(i, volumes[i]);
		}
		mOffsets.clear();
		for (int i =0; i< offsets.length; i++){
			setOffset(i, offsets[i]);
		}
		
		// Runs from onLoaded, so playback, seeking and polling begin only after the engine reports
		// the parts loaded.
		mOnLoadedActions.add(new Runnable() {
			
			@Override
			public void run() {
				onPlayPause(play);
				if (positionMs > 0){
					seekToMs(positionMs);
				}
				
				
				mTimeHandler.postDelayed(runnable, 100);
			}
		});
		
	}
	
	public boolean playerIsLooping(){
		return isLooping();
	}
	
	public boolean serviceIsPlaying(){
		return mPlaying;
	}

	private void update() {
		
		// Runs once per load: the loop range resets to the whole track, and all stored per-part
		// and global settings are sent to the engine.
		if (!mAudioLoaded && isAudioLoaded()){
			mAudioLoaded = isAudioLoaded();
			mLoopStart = 0;
			mLoopEnd = getTotalTime();
			for(Integer part : mVolumes.keySet()){
				int volume = mVolumes.get(part);
				onSetVolumeForPart(part, volume);
			}
			for(Integer part : mOffsets.keySet()){
				int offset = mOffsets.get(part);
				onSetOffsetForPart(part, offset);
			}
		
			onSetPitch(mPitch);
			onSetTimeStrech(mTimeStretch);
			
		}
		
		// Notices when the engine stops playing on its own and clears mPlaying.
		if (mPlaying  && !getPlayingState()){
			mPlaying =false;
			mTimeHandler.removeCallbacks(runnable);
		}
	
	}

	public void setPlayPause(boolean play) {
		if (this.isAudioLoaded()) {
			onPlayPause(play);
			mPlaying = play;
		
		}
	}

	public void stopPlayBack() {
		if (this.isAudioLoaded()) {
			onStopPlayBack();
		}
	}

	public void setVolume(int part, int volume) {
		mVolumes.put(part, volume);
		onSetVolumeForPart(part, volume);
	}

	public void setMute(boolean mute) {
		onSetMute(mute);
	}

	public int getVolume(int part) {
		return volumeForPart(part);
	}
	
	public int getOffset(int part) {
		return offsetForPart(part);
	}

	public void setOffset(int part, int ms){
		mOffsets.put(part, ms);
		onSetOffsetForPart(part, ms);
	}
	
	public void setTimeStrech(double timeStrech) {

		// The value is kept even when nothing is loaded, and update applies it after the next
		// load.
		this.mTimeStretch = timeStrech;
		if (this.isAudioLoaded()) {
			onSetTimeStrech(timeStrech);
		}
	}

	public void setPitch(double pitch) {
		this.mPitch = pitch;
		if (this.isAudioLoaded()) {
			onSetPitch(pitch);

		}
	}
	
	public void seekToPercent(double pc){
		if (this.isAudioLoaded()) {
			onSeekTo(pc);
			for(SuperpoweredAudioPlayerListener listener: mListeners){
				listener.onSeekPercent((int)pc);
			}
		}
	}
	
	public void seekToMs(double ms){
		if (this.isAudioLoaded()) {
			// The engine gets the magnitude, but listeners get the signed truncated value, e.g.
			// -1500.7 sends 1500 to the engine and -1500 to listeners.
			onSeekToMs((int)Math.abs(ms));
			for(SuperpoweredAudioPlayerListener listener: mListeners){
				listener.onSeekMilliseconds((int)ms);
			}
		}
	}

	public void clearLoop(){
		mLooping = false;
		setUpLoop();
	}
	
	public void setLoopPoints(double start, double end) {
		mLooping = true;
		// Negative bounds mean "track start" and "track end", so (-1, -1) loops the whole track.
		// The engine is told only if audio is loaded.
		mLoopStart = start < 0 ? 0 : start;
		mLoopEnd = end < 0 ? getTotalTime() : end ;
		
		setUpLoop();
	}

	public boolean getPlayingState() {
		return isPlaying();
	}

	/**
	 * Returns 0 when nothing is loaded, as getNumberOfParts and getCurrentTime also do.
	 */
	public int getTotalTime() {
		int t = 0;
		if (this.isAudioLoaded()) {
			t = totalTime();
		}
		return t;
	}

	public int getNumberOfParts(){
		int p =0;
		if (this.isAudioLoaded()) {
			p = numberOfParts();
		}
		
		return p;
	}
	
	public double getCurrentTime() {
		double t = 0;
		if (this.isAudioLoaded()) {
			t = currentTime();
		}
		return t;
	}

	public void enteredForeground() {
		onForeground();
	}

	public void enteredBackground() {
		onBackground();
	}
	
	public void startAudioSystem(){
		onStartAudioSystem();
	}

	public void stopAudioSystem() {
		onStopPlayBack();
	}
	
	private void setUpLoop() {
		if (this.isAudioLoaded()) {
			if (mLooping){
				onLoopBetween(mLoopStart, mLoopEnd);
				Log.v("SuperpoweredAudio", "onLoopBetween : mLooping: " + mLooping + " start:" + mLoopStart + " end:" + mLoopEnd);
			} else{
				onExitLoop();
				Log.v("SuperpoweredAudio", "onExitLoop : mLooping: " + mLooping);
			}
			
		}
	}


	private void onEndOfTrack() {
		// Posted to the main looper, so recording cleanup and listener calls run on the main
		// thread whatever thread raised the callback.
		mTimeHandler.post(new Runnable() {
			
			@Override
			public void run() {
				finishRecording();
				for(SuperpoweredAudioPlayerListener listener: mListeners){
					listener.onEndOfTrack();
				}
			}
		});
	}

	private void onLoaded() {
		finishRecording();
		// Each action is removed before it runs, so one it queues during the drain still runs in
		// this loop.
		while(mOnLoadedActions.size() > 0){
			Runnable action = mOnLoadedActions.get(0);
			mOnLoadedActions.remove(action);
			action.run();
		}
		for(SuperpoweredAudioPlayerListener listener: mListeners){
			listener.onLoaded();
		}
	}
	
	public void addListener(SuperpoweredAudioPlayerListener listener){
		if (!mListeners.contains(listener)){
			mListeners.add(listener);
		}
	}
	
	public void removeListener(SuperpoweredAudioPlayerListener listener){
		if (mListeners.contains(listener)){
			mListeners.remove(listener);
		}
	}

	/**
	 * Any earlier recording is stopped and its file deleted first. If prepare fails, the recorder
	 * is released, and startRecording then does nothing.
	 */
	public void prepareRecording(File f) {
		cancelRecording();
		mCurrentRecordingFile = f;
		mRecorder = new MediaRecorder();
		// Records stereo AAC at 44100 Hz into an ADTS stream. The source is set before the output
		// format, and the format before the encoder, as MediaRecorder requires.
		mRecorder.setAudioEncodingBitRate(127000);
		mRecorder.setAudioChannels(2);
		mRecorder.setAudioSamplingRate(44100);
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
		mRecorder.setOutputFile(f.getAbsolutePath());
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		try {
			mRecorder.prepare();
		} catch (IOException e) {
			Log.e(TAG, "Failed to prepare audio recording", e);
			mRecorder.release();
			mRecorder = null;
		}
	}
	
	public void startRecording(){
		if (mRecorder != null){
			mRecorder.start();
		}
	}

	public static void onEndOfTrackCallback() {
		if (Current != null) {
			Current.onEndOfTrack();
		}
	}

	public static void onLoadedCallback() {
		if (Current != null) {
			Current.onLoaded();
		}
	}

	public void cleanUp() {
		Current = null;
		mTimeHandler.removeCallbacks(runnable);
		
		onCleanUp();
	}

	public void cancelRecording(){
		// Unlike finishRecording, which only drops the reference, this deletes the recorded file.
		cleanUpRecording();
		if (mCurrentRecordingFile != null){
			mCurrentRecordingFile.delete();
			mCurrentRecordingFile = null;
		}
	}
	
	private void finishRecording() {
		cleanUpRecording();
		mCurrentRecordingFile = null;
	}
	
	private void cleanUpRecording(){
		if (mRecorder == null){
			return;
		}
		// MediaRecorder.stop throws if the recorder was never started; it is released either way.
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// prepared but not started: nothing was recorded
		}
		mRecorder.release();
		mRecorder = null;
	}
	
	public void seekNow() {
		onSeekNow();
	}

	public boolean isLoaded() {
		return isAudioLoaded();
	}

}
