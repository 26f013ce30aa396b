/*
 * An Android activity that photographs a number or an image and returns the result to its caller.
 * The type read from the static map picks the mode: "num" or "img". In "num" mode each capture is
 * cropped, turned to grayscale, saved as a JPEG and posted from a worker thread through
 * my.do_post. The trimmed reply is appended to m_val. In "img" mode the saved photo's path becomes
 * the result. Camera callbacks, worker completion and camera start-up all arrive as messages on
 * mHandler, and m_bOCRInProgress blocks new focus or capture requests while a capture is being
 * handled.
 */
package com.dordetec;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class ocr_pick extends Activity implements SurfaceHolder.Callback, OnClickListener, Runnable, OnGestureListener{
	private static final String LOG_TAG = "ocr_pick: ";

	/**
	 * Set by a tap or the camera button; the focus-success message takes a picture only while this
	 * is true, and both focus results clear it.
	 */
	private boolean m_bScreenRequestPicture = false;
	private boolean m_bHasSurface = false;
	/**
	 * Set by InitCamera before the driver is opened and cleared by StopCamera;
	 * RequestCameraTakePicture refuses to capture while it is false.
	 */
	private boolean m_bPreviewReady = false;
	private int m_orientation;
	private String m_OCRFile;
	private String m_sFileName;
	/**
	 * Set on every focus request and cleared only when the hardware focus key is released; focus
	 * result messages are ignored while it is false.
	 */
	private boolean m_bFocusButtonPressed = false;
	/**
	 * Set when a picture is requested; cleared by the finished message, a missing OCR file, a
	 * preview that is not ready, or a failure while saving.
	 */
	private boolean m_bOCRInProgress = false;
	private boolean m_bLineMode = true;
	/**
	 * After the finished message this holds the cleaned reply text in "num" mode and the saved
	 * photo's path in "img" mode.
	 */
	private String m_sResult = "";
	/**
	 * Accumulates every value read in this session, joined by the "append_text" setting; the clear
	 * button empties it.
	 */
	private String m_val = "";
	private String m_path = my.OCR_PATH;

	private CaptureLayout m_clCapture;

	private String m_type = "num";
	/**
	 * Static, so it must be set through set_map before the activity is created, because onCreate
	 * reads "type" from it.
	 */
	private static Map<String, String> m_map  = null;

	public static void set_map(Map<String, String> map) {
		ocr_pick.m_map = map;
	}

	private boolean m_ges_func = false;
	private GestureDetector m_gesture = null;

	@Override
	public void onUserInteraction(){
		super.onUserInteraction();
		my.reset_timer();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	  	my.log(LOG_TAG+"OnCreate()", "Start");
		try {
			// Any type other than "num" or "img" matches neither branch below, so the default OCR
			// path and line mode stay in effect.
			m_type = my.get_map_val(m_map, "type", "");
			if (m_type.equalsIgnoreCase("num")) {
				m_path = my.OCR_PATH;
				my.create_folder(m_path);
				// Only the "num" folder is purged at each start; the "img" folder is only created,
				// so captured photos are kept.
				my.purge_folder(m_path);
				m_bLineMode = true;
			}

			if (m_type.equalsIgnoreCase("img")) {
				m_path = my.IMG_PATH;
				my.create_folder(m_path);
				m_bLineMode = false;
			}

			// Below API level 8 landscape is forced; otherwise portrait is recorded but locked
			// only in "num" mode, and surfaceChanged later replaces this value from the real
			// surface size.
			if (my.get_api_level() < 8) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				m_orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
			else{
				if (m_type.equalsIgnoreCase("num")) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // portrait
				}
				m_orientation = Configuration.ORIENTATION_PORTRAIT;
			}

			// full screen
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// Set up before the layout; every later use goes through CameraManager.get(), and most
			// of those uses check it for null.
			CameraManager.Initialize(getApplication());
			setContentView(R.layout.ocr_pick);

			findViewById(R.id.btn_camera).setOnClickListener(btnListener);

			findViewById(R.id.btn_complete).setOnClickListener(btnListener);

			findViewById(R.id.btn_cancel).setOnClickListener(btnListener);

			findViewById(R.id.btn_clear).setOnClickListener(btnListener);

			m_clCapture = (CaptureLayout)findViewById(R.id.capturelayout_view);
			m_clCapture.SetLineMode(m_bLineMode);
			// Tapping the preview area does the same as the camera button: it marks a capture
			// request and then starts autofocus.
			m_clCapture.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					m_bScreenRequestPicture = true;
					RequestCameraFocus();
				}
			});

			m_clCapture.ShowWaiting(getString(R.string.ocr_hint));
			m_bHasSurface = false;
			// Queued rather than called directly, so InitCamera runs on the main thread after
			// onCreate returns.
			mHandler.sendEmptyMessage(R.id.ocr_start_camera);

		} catch (Exception e) {
			e.printStackTrace();
			my.log(LOG_TAG+"onCreate", e.getMessage());
		}

		if (m_gesture == null) {
			// Gestures are on when my.gesture_func contains "all" or this class's simple name.
			m_ges_func = (my.gesture_func.contains("all") || my.gesture_func.contains(this.getClass().getSimpleName()));
			if (m_ges_func) {
				m_gesture = new GestureDetector(this, this);
			}
		}
		my.show_progress(this, "", false);
	  	my.log(LOG_TAG+"OnCreate", "Complete");
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	public void onDestroy() {
		my.log(LOG_TAG, "onDestroy()");
		StopCamera();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	  	my.log(LOG_TAG+"OnResume()", "Start");
		try {
			System.gc();
			mHandler.sendEmptyMessage(R.id.ocr_start_camera);
			SurfaceHolder surfaceHolder = ((SurfaceView)findViewById(R.id.preview_view)).getHolder();
			// With a live surface the camera opens on it at once; otherwise the callback is
			// registered and surfaceCreated continues the start-up.
			if (m_bHasSurface) {
				InitCamera(surfaceHolder);
		    } else {
		        surfaceHolder.addCallback(this);
		        // Push buffers were needed for camera preview on early Android versions; later
		        // versions ignore this setting.
		        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		    }
		} catch (Exception e) {
			my.log(LOG_TAG+"OnResume", e.getMessage());
			e.printStackTrace();
		}
	  	my.log(LOG_TAG+"OnResume", "Complete");
	}

	@Override
	protected void onPause() {
		my.log(LOG_TAG, "onPause()");
		StopCamera();
		super.onPause();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		my.log(LOG_TAG+"surfaceChanged", String.valueOf(format)+": w"+width+", h"+height);
		// For example, a 1280x720 surface gives landscape; the new value takes effect the next
		// time the driver is opened.
		if (width > height) {
			m_orientation = Configuration.ORIENTATION_LANDSCAPE;
		}
		else{
			m_orientation = Configuration.ORIENTATION_PORTRAIT;
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		my.log(LOG_TAG+"surfaceChanged", "holder");
		// The holder is handed to CameraManager once per surface lifetime; surfaceDestroyed clears
		// the flag so a new surface is registered again.
		if (!m_bHasSurface) {
			m_bHasSurface = true;
			SetCameraSurfaceHolder(holder);
			mHandler.sendEmptyMessage(R.id.ocr_start_camera);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		my.log(LOG_TAG, "surfaceDestroyed()");
		m_bHasSurface = false;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		my.log(LOG_TAG, "onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
	}

	private void SetCameraSurfaceHolder(SurfaceHolder surfaceHolder)
	{
		my.log(LOG_TAG, "SetCameraSurfaceHolder()");
		if (surfaceHolder != null && CameraManager.get() != null) {
			CameraManager.get().SetSurfaceHolder(surfaceHolder);
		}
	}

	private void InitCamera(SurfaceHolder surfaceHolder)
	{
		my.log(LOG_TAG, "InitCamera().surface");
		if (CameraManager.get() == null) {
			return;
		}
		
		m_bPreviewReady = true;
		CameraManager.get().OpenDriver(surfaceHolder, m_orientation);
		CameraManager.get().StartPreview();
	}

	/**
	 * Uses the holder given earlier to SetCameraSurfaceHolder and starts the preview only if
	 * OpenDriver reports success, although the ready flag is set before that check.
	 */
	private void InitCamera()
	{
		my.log(LOG_TAG, "InitCamera()");
		if (CameraManager.get() == null) {
			return;
		}
		
		m_bPreviewReady = true;
		if (CameraManager.get().OpenDriver(m_orientation)) {
			CameraManager.get().StartPreview();
		}
	}

	/**
	 * Runs from both onPause and onDestroy, so it can run twice; the ready flag is cleared in
	 * every case.
	 */
	private void StopCamera() {
		my.log(LOG_TAG, "StopCamera()");
		if (CameraManager.get() == null) {
			my.log(LOG_TAG+"StopCamera()", "CameraManager.get null");
			m_bPreviewReady = false;
			return;
		}
		CameraManager.get().StopPreview();
		CameraManager.get().CloseDriver();
		m_bPreviewReady = false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		switch (keyCode) {
		case KeyEvent.KEYCODE_FOCUS:
			// Only the first key-down event acts; auto-repeats are consumed so that holding a key
			// does not trigger it again and again.
			if (event.getRepeatCount() == 0) {
				return RequestCameraFocus();
			}
			return true;
		case KeyEvent.KEYCODE_CAMERA:
			if (event.getRepeatCount() == 0) {
				return RequestCameraTakePicture();
			}
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	// focus the lens
	private boolean RequestCameraFocus() {
		my.log(LOG_TAG, "RequestCameraFocus()");
		if (m_bOCRInProgress){
			return false;
		}

		m_bFocusButtonPressed = true;
		my.log(LOG_TAG, "RequestCameraFocus.mHandler");
		// The handler is registered before autofocus starts, so the focus result message reaches
		// mHandler.
		CameraManager.get().RequestCameraFocus(mHandler);

		my.log(LOG_TAG, "RequestCameraFocus.RequestAutoFocus");
		CameraManager.get().RequestAutoFocus();
		return true;
	}

	// take a picture
	private boolean RequestCameraTakePicture() {
		my.log(LOG_TAG, "RequestCameraTakePicture()");
		if (m_bOCRInProgress){
			return false;
		}
		// Set before the preview check so a second request during a capture is refused; it is
		// reset if the preview is not ready.
		m_bOCRInProgress = true;

		if (m_bPreviewReady) {
			my.log(LOG_TAG, "RequestCameraTakePicture.mHandler");
			CameraManager.get().RequestPicture(mHandler);

			my.log(LOG_TAG, "RequestCameraTakePicture.GetPicture()");
	    	CameraManager.get().GetPicture();
	    	return true;
		}
		m_bOCRInProgress = false;
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_FOCUS:
			m_bFocusButtonPressed = false;
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Runs on the worker thread; m_sResult becomes empty when the reply has no content, and the
	 * main thread reads it only after ocr_finished arrives.
	 */
	public void ocr_post(String url, Hashtable<String,String> hash, ArrayList<File> filearrayList){
		my.log(LOG_TAG, "ocr_post()");

		HttpData httpdata = my.do_post(url, hash, filearrayList);
		m_sResult = "";
		if (httpdata.content != null) {
			m_sResult = httpdata.content.trim();
		}
	}

	public void do_ocr_job(){
		my.log(LOG_TAG, "do_ocr_job()");

		m_clCapture.ShowWaiting(getString(R.string.ocr_process));

	  	File file = new File(m_OCRFile);
	  	// If the file is missing, the flag is reset here so the user can capture again.
	  	if (!file.exists()){
	  		my.log(LOG_TAG+"do_ocr_job", "ocr file not found");
			m_clCapture.ShowWaiting(getString(R.string.ocr_img_fail));
	  		m_bOCRInProgress = false;
	  		System.gc();
	  		return;
	  	}

  		m_clCapture.ShowImage(m_OCRFile);

	  	// The upload runs off the main thread with this activity as the Runnable; run() posts
	  	// ocr_finished when it is done.
	  	Thread thScanOCR = new Thread(this);
	  	thScanOCR.start();
	}

	// upload
	public void run(){
		my.log(LOG_TAG, "run()");

		ArrayList<File> fileList = new ArrayList<File>();
		fileList.add(new File(m_OCRFile));

		Hashtable<String,String> hash = new Hashtable<String,String>();
		hash.put("usn", my.g_usn);
		hash.put("ukey", my.get_conf("key", ""));
		hash.put("act", "reconize");
		hash.put("acttype", "file");
		// Sends the current m_OCRFile together with the user number and stored key fields.
		ocr_post(my.URL_OCR_MGT, hash, fileList);

		System.gc();
		mHandler.sendEmptyMessage(R.id.ocr_finished);
	}

	public Bitmap rotate_bitmap(Bitmap bitmap){
		Matrix matrix = new Matrix();
		// A positive angle rotates clockwise on screen and swaps the size, so a 640x480 bitmap
		// becomes 480x640.
		matrix.setRotate( (float)90 );
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return bitmap;
	}

	/**
	 * Draws the source through a zero-saturation color filter into a new RGB_565 bitmap of the
	 * same size; the source bitmap is left as it is.
	 */
	public Bitmap bmp2grayscale(Bitmap srcBMP)
	{
		int w = srcBMP.getWidth();
		int h = srcBMP.getHeight();
		Bitmap bmpGrayScale = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(bmpGrayScale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);		//决定饱和度的高低，即图像的彩色程度
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		c.drawBitmap(srcBMP, 0, 0, paint);
		return bmpGrayScale;
	}

	/**
	 * Edits the bitmap in place; neighbours are read from the saved luminance array, so pixels
	 * already written do not affect later ones, and the border keeps its original colors.
	 */
	public void filter_bitmap(Bitmap bmpGrayScale){
	    final int BMP_WIDTH = bmpGrayScale.getWidth();   // 获得宽度
	    final int BMP_HEIGHT = bmpGrayScale.getHeight(); //获得高度

	  //sobel
	  //以下为转换彩色
	    int[][] pixels = new int[BMP_WIDTH][BMP_HEIGHT];   //定义一个二维数组, 存储像素颜色 int数组
	  	for (int x=0;x<BMP_WIDTH;x++)   //遍历图像
	    {
	        for (int y=0;y<BMP_HEIGHT;y++)
	        {
	            //获得像素
	            int localColorRGB = bmpGrayScale.getPixel(x,y);
	            int r = (localColorRGB>>16)&0xFF;  // r
	            int g = (localColorRGB>>8)&0xFF;   // g
	            int b = (localColorRGB)&0xFF;      // b

	            //grayscale here!
	            int p2 = (int)(0.299 * r + 0.587 * g + 0.114 * b);

	            pixels[x][y] = p2;
	        }
	    }

	    // edges are skipped, convolution covers [1][1] ~ [w-2][h-2]
	    for (int x=1;x<BMP_WIDTH-1;x++){
	    	for (int y=1;y<BMP_HEIGHT-1;y++){
	            int p1 = pixels[x-1][y-1];
	            int p2 = pixels[x][y-1];
	            int p3 = pixels[x+1][y-1];
	            int p4 = pixels[x-1][y];
	            int p5 = pixels[x+1][y];
	            int p6 = pixels[x-1][y+1];
	            int p7 = pixels[x][y+1];
	            int p8 = pixels[x+1][y+1];

	            // The left column minus the right column gives the horizontal gradient; the top
	            // row minus the bottom row gives the vertical one.
	            int gx =  (p4 + p1 + p6) - (p5 + p3 + p8);
	            if (gx < 0) gx = -gx;
	            int gy = (p1 + p2 + p3) - (p6 + p7 + p8);
	            if (gy < 0) gy = -gy;
	            // sum of both gradients, scaled by 1.0
	            int avg= (int)(1.0f*(gx+gy))  ; 
	            int colorC = avg;
	            // For example, a left column of 200s beside a right column of 50s gives
	            // gx=600-150=450 and gy=0, so the pixel is clamped to 255.
	            if (avg > 255){
	            	colorC = 255;
	            }
	        	bmpGrayScale.setPixel(x, y, 0xFF000000 | (colorC << 16) | (colorC << 8) | colorC);
	    	}
	    }
	}

	private void PlaySoundOnFocus()
	{
	}

	/**
	 * Called by the complete button and by a left swipe; file_name is null if no picture was taken
	 * in this session.
	 */
	private void StartResultsActivity() {
		my.log(LOG_TAG, "StartResultsActivity()");
      	Bundle bundle = new Bundle();
      	Intent intent = new Intent();

		bundle.putString("type", m_type);
		// This check is case-sensitive, unlike the equalsIgnoreCase checks used elsewhere for the
		// type.
		if (m_type.equals("num")){
			bundle.putString("ret_value", m_val);
		}
		else{
			bundle.putString("ret_value", m_sResult);
		}
		bundle.putString("file_name", m_sFileName);
      	intent.putExtras(bundle);

      	setResult(Activity.RESULT_OK, intent);
      	m_clCapture.SetText(getString(R.string.ocr_complete)); 
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		System.gc();
		finish();
	}

	/**
	 * Camera, worker and start-up messages are all handled here on the main thread; the two focus
	 * cases skip super.handleMessage when they return early.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R.id.ocr_finished:
				my.log(LOG_TAG+"mHandler", "ocr_finished");
		  		m_bOCRInProgress = false;
				System.gc();

		  		if (m_type.equalsIgnoreCase("num")) {
					// Line breaks are removed and only spaces are trimmed from the ends; for
					// example " 12 34\r\n" becomes "12 34".
					String val = m_sResult.toString().replaceAll("[\r\n]+", "");
					while (val.length() > 0 && val.charAt(0) == ' '){
						val = val.substring(1);
					}

					while (val.length() > 0 && val.charAt(val.length()-1) == ' '){
						val = val.substring(0, val.length()-1);
					}

					m_sResult = val;
					// With the default "," separator, reading "12" and then "34" makes m_val
					// "12,34".
					if (!m_val.equals("")) {
						m_val += my.get_conf("append_text", ",");
					}
					m_val += val;
					val = getString(R.string.ocr_text)+": "+m_val; 
					m_clCapture.SetText(val);
					m_clCapture.ShowWaiting(getString(R.string.ocr_hint));
				}
		  		else{
		  			m_sResult = m_OCRFile;
		  		}
				break;

			case R.id.ocr_restart_capturemode:
				my.log(LOG_TAG+"mHandler", "ocr_restart_capturemode"); 
				System.gc();
				break;

			case R.id.ocr_start_camera:
				my.log(LOG_TAG+"mHandler", "ocr_start_camera");
				InitCamera();
				break;

			case R.id.cm_focus_failed:
				my.log(LOG_TAG+"mHandler", "cm_focus_failed");
				// Focus results are ignored unless a focus request has marked the button as
				// pressed.
				if (!m_bFocusButtonPressed) {
					return;
				}

				my.my_vibrate(ocr_pick.this);
				m_bScreenRequestPicture = false;
				break;

			case R.id.cm_focus_succeded:
				my.log(LOG_TAG+"mHandler", "cm_focus_succeded");
				if (!m_bFocusButtonPressed) {
					return;
				}
				PlaySoundOnFocus();
				// A focus started by the hardware key only focuses; a tap or the camera button
				// also takes the picture.
				if (m_bScreenRequestPicture) {
					RequestCameraTakePicture();
				}

				m_bScreenRequestPicture = false;
				break;

			case R.id.cm_request_picture:
				try {
					my.log(LOG_TAG+"mHandler", "cm_request_picture: save file"); 
					String origin_file;
					String ocr_file;

					// In "num" mode the original is always written to the same fixed name; in
					// "img" mode the name is a timestamp, with kk giving the hour as 1 to 24.
					if (m_type.equalsIgnoreCase("num")) {
						ocr_file = "00_ocr.jpg";
						origin_file = my.OCR_PATH+ocr_file;
					}
					else{
						ocr_file = my.my_datetime_cur("yyyyMMddkkmmss")+".JPG";
						origin_file = my.IMG_PATH+ocr_file;
					}

					{
						FileOutputStream fos = new FileOutputStream(origin_file);
						// msg.obj carries the camera's JPEG bytes; the original is written to disk
						// before it is decoded.
						fos.write((byte[])msg.obj, 0, ((byte[])msg.obj).length);	// save origin image
						fos.close();
					}

					Bitmap bmpPicture = BitmapFactory.decodeByteArray((byte[])msg.obj, 0, ((byte[])msg.obj).length);
					// The reference to the byte array is dropped after decoding so the array can
					// be reclaimed.
					msg.obj = null;
					System.gc();

					if (m_type.equalsIgnoreCase("num")) {
						Rect rect = CameraManager.get().GetFramingRect(m_bLineMode);
						int left, top, width, height;
						my.log(LOG_TAG, "rect_s: "+rect.left+", "+rect.top+", "+rect.width()+", "+rect.height());
						// The crop starts 30 px right of the framing rect and ends 30 px before
						// the image's right edge; for example, a 1280-wide image with
						// rect.left=100 gives left 130 and width 1120.
						left = rect.left + 30;
						top = rect.top;
						width = bmpPicture.getWidth() - left - 30;
						height = bmpPicture.getHeight();
						if (height > rect.height()){
							height = rect.height();
						}
						// If the crop would pass the image's right or bottom edge, it falls back
						// to the full width or height from 0.
						if (left + width > bmpPicture.getWidth()){
							width = bmpPicture.getWidth();
							left = 0;
						}
						if (top + height > bmpPicture.getHeight()){
							height = bmpPicture.getHeight();
							top = 0;
						}
						
						my.log(LOG_TAG, "rect: "+left+", "+top+", "+width+", "+height);
						bmpPicture = Bitmap.createBitmap(bmpPicture, left, top, width, height, null, false);
						bmpPicture = bmp2grayscale(bmpPicture);

						my.log(LOG_TAG+"mHandler", "cm_request_picture: ocr file"); 
						// The grayscale crop goes to a timestamped file at JPEG quality 50;
						// m_sFileName keeps the original's name instead.
						String file_name = my.OCR_PATH+my.my_datetime_cur("yyyyMMddkkmmss")+".jpg";
						FileOutputStream fos2 = new FileOutputStream(file_name);
						bmpPicture.compress(Bitmap.CompressFormat.JPEG, 50, fos2);
						fos2.close();
						m_OCRFile = file_name;
						m_sFileName = ocr_file;

						// not get the OCR data from image, but send its image to server
						do_ocr_job();
					} 
					else{
						m_OCRFile = origin_file; 
						m_sFileName = ocr_file;
						// "img" mode skips the upload and goes straight to the finished handling.
						mHandler.sendEmptyMessage(R.id.ocr_finished);
					}

				}
				catch( Throwable e) {
					e.printStackTrace();
					my.log(LOG_TAG+"mHandler", e.getMessage());
					m_bOCRInProgress = false;
					if (!m_bLineMode) {
						// The restart message only logs and requests garbage collection.
						mHandler.sendEmptyMessage(R.id.ocr_restart_capturemode);
					}
				}
				break;

			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Does the same as the capture view's tap handler.
	 */
	public void onClick(View v){
 		m_bScreenRequestPicture = true;
		RequestCameraFocus();
	}

	View.OnClickListener btnListener = new View.OnClickListener() {
		public void onClick(View v) {
			my.my_vibrate(ocr_pick.this);
			int nId = v.getId();

			if (nId == R.id.btn_camera) {
				m_bScreenRequestPicture = true;
				RequestCameraFocus();
			}

			if (nId == R.id.btn_complete) {
				StartResultsActivity();
			}

			// Clearing resets only the accumulated values; m_sResult and the saved file names stay
			// as they are.
			if (nId == R.id.btn_clear) {
				m_val = "";
				m_clCapture.SetText(getString(R.string.ocr_text)); 
			}
			else if (nId == R.id.btn_cancel) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				System.gc();
				finish();
			}
		}
	};

	/**
	 * Holds the points of one drag, cleared on touch-down and filled by onScroll, for circle
	 * detection on finger lift.
	 */
	private ArrayList<Point> m_pts = new ArrayList<>();

    @Override
    public boolean onDown(MotionEvent arg0) {
        if (m_ges_func && my.is_ges_circle){
        	m_pts.clear();
        }
        return false;
    }
 
    @Override
    public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
            float arg3) {
    	if (arg0 == null || arg1 == null){
    		return false;
    	}
    	if (!m_ges_func){
    		return false;
    	}

        String ges = my.detect_swipe(arg0, arg1, arg2, arg3);
        if (ges.equals("")){
        	return false;
        }
        // Diagonal swipes upward call start_activity with -1 or 1; a down-left swipe shows the
        // pick page; a down-right swipe closes the activity only when is_ges_dr is set.
        if (ges.equals("SWIPE_UL")){
        	my.start_activity(this, -1);
        	return true;
        }
        if (ges.equals("SWIPE_UR")){
        	my.start_activity(this, 1);
        	return true;
        }
		if (ges.equals("SWIPE_DL")){
			my.show_pick_page(this);
        	return true;
        }
		if (ges.equals("SWIPE_DR")){
			if (my.is_ges_dr){
		        finish();
				return true;
			}
        	return false;
        }
		// A left swipe returns the result just as the complete button does; a right swipe closes
		// the activity only when is_ges_menu is set.
		if (ges.equals("SWIPE_LEFT")){
            if (!m_ges_func){
            	return false;
            }
			StartResultsActivity();
			return true;
		}
		if (ges.equals("SWIPE_RIGHT")){
			if (my.is_ges_menu){
		        finish();
				return true;
			}
			return false;
		}
    	return false;
    }
 
    @Override
    public void onLongPress(MotionEvent arg0) {
    }
 
    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
            float arg3) {
        if (m_ges_func && my.is_ges_circle){
        	m_pts.add(new Point((int)arg1.getX(), (int)arg1.getY()));
        }
        return false;
    }
 
    @Override
    public void onShowPress(MotionEvent arg0) {
    }
 
    @Override
    public boolean onSingleTapUp(MotionEvent arg0) {
        return false;
    }
 
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// dispatchTouchEvent already feeds every event to the detector.
        return super.onTouchEvent(event);
    }

    @Override
	public boolean dispatchTouchEvent(MotionEvent ev){
        // The circle check runs on finger lift before the detector sees that event; a circle
        // closes the activity without returning a result.
        if (ev.getAction() == MotionEvent.ACTION_UP && m_ges_func && my.is_ges_circle) {
        	if (my.is_circle(m_pts, my.ges_tolerance)){
		        finish();
				return true;
			}
        }

    	// When the detector handles an event, the view hierarchy does not receive it.
    	if (m_gesture != null && m_gesture.onTouchEvent(ev)){
    		return true;
    	}

		return super.dispatchTouchEvent(ev);
    }
}
