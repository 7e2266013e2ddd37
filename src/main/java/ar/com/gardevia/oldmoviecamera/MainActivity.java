package ar.com.gardevia.oldmoviecamera;

import static org.bytedeco.opencv.global.opencv_core.IPL_DEPTH_8U;
import static org.bytedeco.opencv.global.opencv_core.cvPoint;
import static org.bytedeco.opencv.global.opencv_imgproc.cvCircle;
import static org.bytedeco.opencv.global.opencv_imgproc.cvLine;
import static org.bytedeco.opencv.global.opencv_imgproc.CV_BLUR;
import static org.bytedeco.opencv.global.opencv_imgproc.CV_BLUR_NO_SCALE;
import static org.bytedeco.opencv.global.opencv_imgproc.cvSmooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.opencv.opencv_core.CvPoint;
import org.bytedeco.opencv.opencv_core.CvScalar;
import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.opencv.global.opencv_imgproc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ShortBuffer;

import unnamed.AdListener;
import unnamed.AdListener.AdType;
import unnamed.AirPlayManager;

public class MainActivity extends Activity implements View.OnClickListener {
	private static final String APP_LABEL = "OldMovieCamera";
	public static final boolean DEBUG = false;
	private static final String APP_NAME = "Old Movie Camera";
	
	private int screenHeight;
	private int screenWidth;
	
	private CameraView cameraView;
	private FilteredView filteredView;

	/**
	 * convertYuvToArgb walks preview rows but only recordHeight of them. So recordWidth must equal
	 * previewWidth and recordHeight must not exceed previewHeight. Here that is 640x360 taken from
	 * a 640x480 frame.
	 */
	private int previewWidth = 640;
	private int previewHeight = 480;
	private int recordWidth = 640;
	private int recordHeight = 360;
	
	//Preview and recording frame rate
	private int frameRate = 30;

	//Sampling rate used to encode the audio track
	private int sampleRate = 44100;
	
	/* audio data getting thread */
	private AudioRecord audioRecord;
	private AudioRecordTask audioTask;

	private Camera camera;
	
	private Thread audioThread;
	volatile boolean runAudioThread = true;
	private volatile FFmpegFrameRecorder recorder;
	private boolean recordingActive = false;
	
	//Background video
	private IplImage frameImage = null;
	
	private boolean previewRunning = false;
	private Button recordButton;
	
	private PowerManager.WakeLock wakeLock;

	private Chronometer chronometer;

	private String outputPath = null;

	private long recordStartTime = 0;

	private boolean effectsOn = false;
	private ToggleButton effectsButton;
	
	private long lastTimestamp = 0;

	public int[] randomTable = null;
	public int randomTableSize = 1000;
	public int randomIndex = 0;

	public boolean adShown = false;

	public MainActivity activityRef = null;
	
	public Bitmap splashBitmap = null;
	
	public long startTime = 0;

	public AirPlayManager adHelper;

	public boolean backPressed = false;

	MediaPlayer effectsPlayer = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Let's count our 3 seconds of splash here!
		startTime = System.currentTimeMillis();
		
		//Switch to landscape mode
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		setContentView(R.layout.activity_main);

		//Power manager needed to avoid dim/shutdown of device
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        this.wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, APP_LABEL);
        this.wakeLock.acquire();
        
		//Store our screen width and height so we can resize the camera dynamically
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		//Load controls from our layout
        LayoutInflater controlInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
        //The parent view and layout
    	RelativeLayout mainRelativeLayout = new RelativeLayout(this);
        setContentView(mainRelativeLayout);
        
        //The actual controls layout
        RelativeLayout.LayoutParams controlsLayout = new RelativeLayout.LayoutParams(screenWidth,screenHeight);
        // The layout is inflated again into mainRelativeLayout, so the findViewById calls below
        // resolve controls inside the current content view.
        View controlsView = controlInflater.inflate(R.layout.activity_main, null);
        mainRelativeLayout.addView(controlsView, controlsLayout);
        
        //The record control
		recordButton = (Button) findViewById(R.id.recorder_control);
		recordButton.setBackgroundResource(R.drawable.record);
		recordButton.setOnClickListener(this);
		recordButton.setVisibility(View.GONE);
		
		//The chronometer to show recording time
		chronometer = (Chronometer) findViewById(R.id.chronometer);
		chronometer.setVisibility(View.INVISIBLE);
		
		// Values are 0..999 and fixed at startup, so the effect sequence repeats every 1000
		// nextRandom() calls.
		randomTable = new int[randomTableSize];
		for(int c=0; c<randomTableSize; c++){
			randomTable[c] = (int)(Math.random()*1000);
		}
		
		//The effects control
		effectsButton =  (ToggleButton) findViewById(R.id.effects_control);
		effectsButton.setOnClickListener(this);
		effectsButton.setVisibility(View.GONE);
		
		//Setup our filtered image view control
		filteredView = (FilteredView) findViewById(R.id.filteredview);
		
		//Hidden 1x1 camera preview control, all
		//processing is done manually
		RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(1,1);
		previewLayoutParams.topMargin = 1;
		previewLayoutParams.leftMargin = 1;
		
		// Opened on the main thread, so preview callbacks are delivered on it. That lets
		// onPreviewFrame change button visibility.
		camera = Camera.open();
		cameraView = new CameraView(this, camera);
		mainRelativeLayout.addView(cameraView, previewLayoutParams);
		
		//Allocate only once
		if (frameImage == null) {
			//Four channel image at the recording size
            frameImage = IplImage.create(recordWidth, recordHeight, IPL_DEPTH_8U, 4);
        }
		
		avutil.av_log_set_level(avutil.AV_LOG_QUIET);
		
		try {
			getWindow().setFormat(PixelFormat.RGBA_8888); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//Setup the splash/ads handler!
		adHelper = new AirPlayManager(this, new AdListener(){
				@Override
				public void onAdStarted() {}
				@Override
				public void onAdCached(AdType adType) {
					// Only a cached ad enables the extra back-press step and the ad shown after
					// the intro.
					adShown = true;
				}
				@Override
				public void onAdError(String error) {}
				@Override
				public void onAdClosed() {}
				@Override
				public void onSdkError(String error) {}
				@Override
				public void onAdClicked() {}
				@Override
				public void onAdExpanded() {}
			},true);
		
		adHelper.showAppWall();
		
		activityRef = this;
		
		InputStream splash = getResources().openRawResource(R.raw.splash);
		splashBitmap =  BitmapFactory.decodeStream(splash);
		try {
			splash.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Destroy the activity, release fds etc
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		//Do not do any recording at this point, and finish the movie being recorded
		if(recordingActive){
			stopRecording();
		}
		recordingActive = false;
		
	    if(cameraView!=null){
	    	//Release our camera!
	    	cameraView.stopPreview();
			camera.release();
			camera = null;
	    }
	    
	    //Release the wake lock
	    if(wakeLock!=null){
	    	wakeLock = null;
	    }
	}

	/**
	 * Captures the back button and exits gracefully
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// The first back press with an ad cached shows the wall and stays. The next one exits.
	    	// backPressed is reset whenever a camera surface is created or destroyed.
	    	if (!backPressed && adShown){
	    		backPressed = true;
	    		if(adHelper!=null){
					adHelper.showAd(this, AdType.appwall);
	    		}
				
				return false;
			}
	    	
	       	try {
	       		//Stop our recording
		    	if(recordingActive){
		    		stopRecording();
		    	}
		    	
		    	//Finish the activity
		    	finish();
		    	
			} catch (RuntimeException e) {
				//NEVER crash, exit!
			}
	       
	       //Unregister our pictures callback
		    camera.setPreviewCallback(null);
		    return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		//Release the wake lock
	    if(wakeLock!=null){
	    	// onResume reacquires the lock only when this field is null, so clearing it here keeps
	    	// acquire and release paired.
	    	wakeLock.release();
	    	wakeLock = null;
	    }
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(this.wakeLock==null){
			//Power manager needed to avoid dim/shutdown of device
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	        this.wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, APP_LABEL);
	        this.wakeLock.acquire();    
		}
	}

	//---------------------------------------
	// video recording functions
	//---------------------------------------
	
	/*
	 * AudioRecordTask 
	 */
	class AudioRecordTask implements Runnable {
		/* start audio recording */
		public void run() {
			// Urgent priority keeps reads up with the 44100 Hz microphone stream.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			int bufferSize;
			short[] audioData;
			int bufferReadResult;
			
			// Audio
			bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			// Reads are counted in 16-bit samples, so the array holds bufferSize samples.
			audioData = new short[bufferSize];

			// Start recording
			audioRecord.startRecording();

			/* ffmpeg_audio encoding loop */
			while (runAudioThread) {
				// Reads keep going while not recording. Samples are encoded only while
				// recordingActive is true.
				bufferReadResult = audioRecord.read(audioData, 0, audioData.length);
				// Checked and written under the activity's lock, which stopRecording holds, so
				// the recorder cannot be stopped or cleared in between.
				synchronized (MainActivity.this) {
					if (bufferReadResult > 0 && recordingActive) {
						try {
							// Record the audio samples
							ShortBuffer[] data = {ShortBuffer.wrap(audioData, 0, bufferReadResult)};
							recorder.recordSamples(data);
						} catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
							e.printStackTrace();
						} 
					}
				}
			}

			/* encoding finish, release the audio recorder */
			if (audioRecord != null) {
				audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
			}
		}
	}
		
	
	/**
	 * Handles our camera and preview callbacks
	 */
	public class CameraView extends SurfaceView implements Camera.PreviewCallback
            , SurfaceHolder.Callback {

		/**
		 * These sizes come from the outer fields when the view is built: 307200 preview pixels and
		 * 230400 recorded pixels.
		 */
		int previewPixelCount = previewWidth * previewHeight;
        int recordPixelCount = recordWidth * recordHeight;
		int[] argbBuffer = new int[recordPixelCount];
		
		Bitmap outputBitmap = Bitmap.createBitmap(recordWidth, recordHeight, Bitmap.Config.ARGB_8888);
		IplImage grayImage = IplImage.create(recordWidth, recordHeight, IPL_DEPTH_8U, 1);
		CvPoint pointA = new CvPoint();
		CvPoint pointB = new CvPoint();
		
		private SurfaceHolder holder;
		private Camera camera;

		public CameraView(Context context, Camera camera) {
			super(context);
			this.camera = camera;
			holder = getHolder();
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			this.camera.setPreviewCallback(this);
		}
		
		public void startPreview() {
	        if (!previewRunning && camera != null) {
	    		previewRunning = true;
	    		camera.startPreview();
	        }
		}
		
		public void stopPreview() {
	        if (previewRunning && camera != null) {
	    		previewRunning = false;
	    		camera.stopPreview();
	        }
		}

		//---------------------------------------------
		// camera preview callback
		//---------------------------------------------
		
        boolean introPhase = true;
		
		@Override
		public synchronized void onPreviewFrame(byte[] data, Camera camera) {
			//Nothing to do until the frame image exists
	        if (frameImage == null) {
	            return;
	        }
        
	        //Load our byte buffer into our actual buffer
	        //that needs to be converted to ARGB
	        convertYuvToArgb(argbBuffer, data, previewWidth, previewHeight, previewPixelCount, recordHeight);
	        
	        //Fill in our ipl image directly
	        frameImage.getIntBuffer().put(argbBuffer);
	        
	        //End the intro after 3 seconds
    		if(introPhase){
    			// The splash lasts 3000 ms from onCreate. The buttons appear only after that.
    			if(System.currentTimeMillis()>startTime+3000){
    				introPhase = false;
    				recordButton.setVisibility(View.VISIBLE);
    				effectsButton.setVisibility(View.VISIBLE);
    				
    				if(adHelper!=null && adShown){
    					adHelper.showAd(activityRef, AdType.appwall);
    				}
    			}
    			
    			// Overwrites the camera pixels. copyPixelsToBuffer needs room for the whole
    			// bitmap, so the splash must fit in 640x360 at four bytes per pixel.
    			splashBitmap.copyPixelsToBuffer(frameImage.getIntBuffer());
    		}
	        
	        //We got the filter on?
	        if(effectsOn || introPhase){
	        	//Convert to grayscale
	        	opencv_imgproc.cvCvtColor(frameImage, grayImage, opencv_imgproc.CV_BGRA2GRAY);
		        
		        //Random vertical line
		        if(nextRandom()>=600){
		        	// nextRandom() values are 0..999, so each ">= 600" test passes for about 40%
		        	// of values.
		        	int x = nextRandom() % recordWidth;
 					cvLine(grayImage, cvPoint(x,0), cvPoint(x,recordHeight), nextRandom()>500 ? CvScalar.BLACK : CvScalar.WHITE, 1, 8, 0); 
		        }
		        
		        //Random short scratch
		        if(nextRandom()>=250){
		        	// With a 640x360 frame, x falls in 50..589 and y in 50..309. The end point is
		        	// offset by -45..44 on each axis.
		        	pointA.x(nextRandom() % (recordWidth - 100) + 50);
		        	pointA.y(nextRandom() % (recordHeight - 100) + 50);
		        	pointB.x(pointA.x() + nextRandom() % 90 - 45);
		        	pointB.y(pointA.y() + nextRandom() % 90 - 45);
		        	
		        	//Draw the scratch
			        cvLine(grayImage, pointA, pointB, nextRandom()>500 ? CvScalar.BLACK : CvScalar.WHITE, 1, 8, 0);
		        }
		        
		        //Dark vignette around the frame
		        if(!introPhase){
			        pointA.x(recordWidth/2);
			        pointA.y(recordHeight/2);
			        // For 640 wide, the radius is 355..364 around (320,180). With stroke 100 the
			        // black ring spans radii of about 305 to 414, darkening the corners.
			        cvCircle(grayImage, pointA, (recordWidth/2)+35+(nextRandom()%10), CvScalar.BLACK, 100, 8, 0);
		        }
		        
		        //Equalize the histogram
		        opencv_imgproc.cvEqualizeHist(grayImage, grayImage);
		        
		        //Soften the image
		        if(nextRandom()>200)
		        	cvSmooth(grayImage, grayImage, CV_BLUR_NO_SCALE, 1, 1, 0, 0);
		        // Each kernel side is chosen separately, so the blur can be 5x5, 5x7, 7x5 or 7x7.
		        cvSmooth(grayImage, grayImage, CV_BLUR, nextRandom()>=600 ? 5 : 7, nextRandom()>=600 ? 5 : 7, 0, 0);

		        //Re-convert to the frame image for the capture/preview
		        opencv_imgproc.cvCvtColor(grayImage, frameImage, opencv_imgproc.CV_GRAY2RGBA);
	        }
	        
		    //Show the frame on the filtered view
	        outputBitmap.copyPixelsFromBuffer(frameImage.getByteBuffer());
	        filteredView.setFilteredImage(outputBitmap);
	        
	        // Let's check if we're recording
			if (recordingActive) {
				try {
			        //Only move the timestamp forward
					long timestamp = 1000 * (System.currentTimeMillis() - recordStartTime + 150);

					// The timestamp only moves forward, so frames never get an earlier time than
					// the recorder already holds.
					if(timestamp > recorder.getTimestamp()){
				        recorder.setTimestamp(timestamp);
					}
			        recorder.record(new OpenCVFrameConverter.ToIplImage().convert(frameImage));
				}catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
					e.printStackTrace();
				}
			}
		}
	
		@Override
		public void surfaceChanged(SurfaceHolder _holder, int format, int width, int height) {
			Camera.Parameters camParams = camera.getParameters();
			// convertYuvToArgb assumes exactly this size: 307200 luma bytes followed by the
			// interleaved chroma.
			camParams.setPreviewSize(previewWidth, previewHeight);
			camParams.setPreviewFrameRate(frameRate);
			camera.setParameters(camParams);
			
			//Start the preview with the new parameters
			startPreview();
			
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				stopPreview();
				camera.setPreviewDisplay(holder);
				
				backPressed = false;
			} catch (IOException exception) {
				camera.release();
				camera = null;
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			try {
				backPressed = false;
		    	
				// Effects and their music are switched off whenever the preview surface goes away.
				if(effectsOn){
					effectsButton.setChecked(false);
			        effectsOn = false;
			        
			        if(effectsPlayer!=null && effectsPlayer.isPlaying()){
			        	effectsPlayer.stop();
			        }
				}
				
			} catch (RuntimeException e) {
				//Never crash!
			}
		}
	}

	/**
	 * Utility to start recording
	 */
	public void startRecording(){
		try {
			if (android.os.Environment.MEDIA_MOUNTED
					.equals(android.os.Environment.getExternalStorageState())) {
				//Use the recording stop image
		        recordButton.setBackgroundResource(R.drawable.stop);
		        
		        //Store the movie in the public movies folder
		        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
	    		boolean fileExists = true;
	    		int fileCount = 1;
	    		File outputFile = null;
	    		
	    		//Find the first unused file name
	    		while(fileExists){
	    			// Names run OldMovieCamera_0001.mp4, _0002 and so on. The first unused number
	    			// is taken, and past 9999 the number grows to five digits.
	    			outputFile = new File(directory, APP_LABEL + "_" + String.format("%04d", fileCount) + ".mp4");
	    			if(!outputFile.exists()){
	    				 break;
	    			}else{
	    				fileCount++;	
	    			}
	    		}
		        
		        directory.mkdirs();
		        
		        //The output file path
		        outputPath = outputFile.getAbsolutePath();
		        
		        // One audio channel, matching the mono AudioRecord.
		        recorder = new FFmpegFrameRecorder(outputPath, recordWidth, recordHeight, 1);
		        
				recorder.setFormat("mp4");
		        
		        recorder.setSampleRate(sampleRate);
		        recorder.setFrameRate(frameRate);

		        // Start recording
				recorder.start();
				// The recorder is started and recordStartTime set before recordingActive turns
				// true. This way frames and samples only reach a started recorder with a valid
				// start time.
				recordStartTime = System.currentTimeMillis();
				recordingActive = true;
				audioTask = new AudioRecordTask();
				audioThread = new Thread(audioTask);
				// stopRecording leaves this false, so it must be set again before the audio thread
				// starts.
				runAudioThread = true;
				audioThread.start();

				//Show the chronometer
				chronometer.setBase(SystemClock.elapsedRealtime());
				chronometer.setVisibility(View.VISIBLE);
				chronometer.start();
				
			} else {
				Toast.makeText(getApplicationContext(), "Storage not available.", Toast.LENGTH_LONG).show();
			}
		} catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
			e.printStackTrace();
			//Nothing records: back to the record image, and let the recorder go
			recordButton.setBackgroundResource(R.drawable.record);
			Toast.makeText(getApplicationContext(), "Recording could not start.", Toast.LENGTH_LONG).show();
			try {
				recorder.release();
			} catch (org.bytedeco.javacv.FrameRecorder.Exception re) {
				re.printStackTrace();
			}
		}
	}
	
	//Converts the YUV preview frame to 32 bit pixels for the frame image.
	//Each pair of chroma bytes is shared by two pixels and two rows.
	protected void convertYuvToArgb(int[] argbOut, byte[] yuv, int width,int height, int frameSize, int rows) {
		final int lumaFactor = 1192;
		final int redFactor = 1634;
		final int greenUFactor = 833;
		final int greenVFactor = 400;
		final int blueFactor = 2066;
		
		int u = 0;
		int v = 0;
		int ri = 0;
		for (int y = 0; y < rows; ++y) {
			//Chroma row for this pixel row
			int uv = (y >> 1) * width + frameSize;
			for (int x = 0, luma; x < width; ++x, ++ri) {
				//Luma byte
				luma=(yuv[ri] & 0xff) - 16;
				
				//Filter underflow of the luma value
				luma=luma<0?0:((luma>0x3FF)?0x3FF:luma)&0x3FF;
				
				//-------------------------------
				// Read the chroma pair on even pixels
				//-------------------------------
				if((x&1)==0){
					// Each chroma pair is read on even x and reused for the following odd pixel.
					u = (yuv[uv++] & 0xff) - 0x80;
					v = (yuv[uv++] & 0xff) - 0x80;
				}
				
				//-------------------------------
				// Sort ranges 
				//-------------------------------
				luma=lumaFactor*luma;
				// The products are scaled by 1024. Clamping to 0x3FFFF keeps 18 bits, so shifting
				// right by 10 yields 0..255.
				int r = (luma + redFactor * u);
				int g = (luma - greenUFactor * u - greenVFactor*v);
				int b = (luma + blueFactor * v);
				
				//-------------------------------
				// Filter data to not mix RGB pixels
				// we filter underflow and overflow of rgb
				//-------------------------------
				r = r < 0 ? 0 : r>0x3FFFF ? 0x3FFFF : r;
				g = g < 0 ? 0 : g>0x3FFFF ? 0x3FFFF : g;
				b = b < 0 ? 0 : b>0x3FFFF ? 0x3FFFF : b;
				

				//-------------------------------
				// RGB pixel mix
				//-------------------------------
				argbOut[ri] = (0xff000000 | ((b<<6)&0xff0000) | ((g>>2)&0xff00) | ((r>>10)&0xff));
			}
		}
	}
	
	/**
	 * Utility to stop recording
	 */
	public synchronized void stopRecording(){
		//No longer recording
        recordButton.setBackgroundResource(R.drawable.record);
		//Stop the audio thread
		runAudioThread = false;

		//Stop and release the recorder
		if (recorder != null && recordingActive) {
			// Cleared before stopping so the frame callback and audio loop stop feeding the
			// recorder first.
			recordingActive = false;
			try {
				// Finished
				recorder.stop();
				recorder.release();
			} catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
				e.printStackTrace();
			}
			recorder = null;
			chronometer.stop();
			chronometer.setVisibility(View.INVISIBLE);
		}
	}

	protected int nextRandom() {
		// The index is advanced before reading, so slot 0 is reached only after a wrap.
		randomIndex++;
		if(randomIndex==randomTableSize) randomIndex=0;
			
		return randomTable[randomIndex];
	}

	/**
	 * Handle button click events
	 */
	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {
		//Record
		case R.id.recorder_control:
			// Toggle between starting and stopping the recording
			if (!recordingActive) {
				//Start recording
				startRecording();
			}else{
				//stop the actual record
				stopRecording();
				
				new AlertDialog.Builder(this)
				    .setTitle("Movie saved as " + outputPath)
				    .setMessage("Share it?")
				    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) { 
				        	  // The file is scanned first so the share intent gets a media-store
				        	  // Uri for it.
				        	  MediaScannerConnection.scanFile(getApplicationContext(),
				        			  new String[] { outputPath }, null,
				        			  new MediaScannerConnection.OnScanCompletedListener() {
				        	    public void onScanCompleted(String path, Uri uri) {
				        	    	//Share the file
				        	        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);  
				        	        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);  
				        	        shareIntent.setType("video/mp4");  
				        	        shareIntent.putExtra(Intent.EXTRA_SUBJECT, APP_NAME);  
				        	        shareIntent.putExtra(Intent.EXTRA_TEXT, APP_NAME);  
				        	        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);  
					        	    startActivityForResult(Intent.createChooser(shareIntent, null), 0);
				        	    }
				        	  }); 
				        }
				     })
				     .setNegativeButton("No", new DialogInterface.OnClickListener() {
					     public void onClick(DialogInterface dialog, int which) { 
							if(adHelper!=null && adShown){
								adHelper.showAd(activityRef, AdType.appwall);
							}
					     }
				     }).show();
			}
			break;
		
			
		//Effects
		case R.id.effects_control:
			//Toggle effects
			if(effectsOn){
				effectsOn = false;

		        if(effectsPlayer!=null && effectsPlayer.isPlaying()){
		        	effectsPlayer.stop();
		        }
			}else{
				effectsOn = true;
		        // A new looping player is created each time effects are turned on; the last one is
		        // released first.
		        if(effectsPlayer!=null){
		        	effectsPlayer.release();
		        }
		        effectsPlayer = MediaPlayer.create(getApplicationContext(), R.raw.mapleleafrag);
		        effectsPlayer.setLooping(true); 
		        effectsPlayer.start();
			}
		// The effects case falls through to here, which only breaks.
		default:
			break;
		}
	}
	
}
