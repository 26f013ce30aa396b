/*
 * Keeps one shared Camera for the app: Initialize creates the instance once and caches the screen
 * size, and get returns it. A caller sets a SurfaceHolder, calls OpenDriver to open the camera and
 * apply orientation and picture-size parameters, then calls StartPreview. Focus and picture
 * results reach the caller through one stored Handler: RequestCameraFocus or RequestPicture stores
 * it while previewing, then RequestAutoFocus or GetPicture triggers the camera, whose callbacks
 * post message ids to that Handler. CloseDriver releases the camera and forgets the holder, so
 * SetSurfaceHolder must be called again before the next OpenDriver(int).
 */
package com.dordetec;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This object wraps the Camera service object and expects to be the only one
 * talking to it.
 */
final class CameraManager
{
	private static final String LOG_TAG = "CameraManager: ";

	private final Context m_Context;
	private SurfaceHolder m_ParentSurfaceHolder = null;
	private Camera m_Camera;
	/**
	 * Guards the first-open step in both OpenDriver overloads; it is never reset, even by
	 * CloseDriver.
	 */
	private boolean m_bInitialized;
	/**
	 * Tracks whether startPreview has run, so StartPreview and StopPreview each act at most once
	 * per state change.
	 */
	private boolean m_bPreviewing;
	private Point m_ptScreenResolution;
	private Rect m_FramingRect;
	private static CameraManager m_CameraManager;
	/**
	 * One handler shared by the picture and focus callbacks; whichever request stored it last
	 * receives the messages.
	 */
	private Handler m_ParentMessageHandler;

	/**
	 * Only stores the handler that m_PictureCallbackJPG will notify; nothing is captured until
	 * GetPicture runs. When the camera is closed or not previewing, the earlier handler stays in
	 * place.
	 */
	public void RequestPicture(Handler handler)
	{
		if(m_Camera != null)
		{
			if(m_bPreviewing)
				m_ParentMessageHandler = handler;
		}
	}

	/**
	 * Stores the handler for m_AutoFocusCallback; focus runs only when RequestAutoFocus is called.
	 */
	public void RequestCameraFocus(Handler handler)
	{
		if(m_Camera != null)
		{
			if(m_bPreviewing)
				m_ParentMessageHandler = handler;
		}
	}

	/**
	 * Creates the shared instance only on the first call, so later contexts are ignored; get
	 * returns null until this has run.
	 */
	public static void Initialize(Context context)
	{
		if(m_CameraManager == null)
			m_CameraManager = new CameraManager(context);
	}
	public static CameraManager get()
	{
		return m_CameraManager;
	}

	private CameraManager(Context context)
	{
		m_Context = context;
		// SetCameraParameters does nothing while the resolution is null, so it is filled here
		// before any driver opens.
		GetScreenResolution();	// Force init screen resolution.
		m_Camera = null;
		m_bInitialized = false;
		m_bPreviewing = false;
	}
	public void SetSurfaceHolder(SurfaceHolder surfaceHolder) { m_ParentSurfaceHolder  = surfaceHolder; }

	/**
	 * Opens the camera driver and initializes the hardware parameters.
	 *
	 * @param iScreenOrientation The screen orientation used to set up the camera parameters.
	 * @return boolean indicating whether driver was opened properly.
	 */
	public boolean OpenDriver(int iScreenOrientation)
	{
		// Without a holder from SetSurfaceHolder the camera is not opened. An already open camera
		// returns true without reapplying parameters.
		if(m_ParentSurfaceHolder == null) return false;
		if(m_Camera == null)
		{
			m_Camera = Camera.open();
			try
			{
				m_Camera.setPreviewDisplay(m_ParentSurfaceHolder);
			}
			catch (Exception e)
			{
				// Any failure releases the camera and resets m_Camera to null so the next call
				// starts over.
				my.log(LOG_TAG + "OpenDriver", e.getMessage());
				if(m_Camera != null) m_Camera.release();
				m_Camera = null;
				return false;
			}

			// The resolution is already cached by the constructor, so this first-open call only
			// logs it.
			if(!m_bInitialized)
			{
				m_bInitialized = true;
				GetScreenResolution();
			}
			SetCameraParameters(iScreenOrientation);
		}
		return true;
	}

	/**
	 * Unlike OpenDriver(int), this uses the given holder without storing it, and an IOException
	 * from setPreviewDisplay is only logged: the camera stays open and parameters are still
	 * applied.
	 */
	public void OpenDriver(SurfaceHolder surfaceHolder, int iScreenOrientation)
	{
		if(m_Camera == null)
		{
			m_Camera = Camera.open();
			try
			{
				m_Camera.setPreviewDisplay(surfaceHolder);
			}
			catch (IOException e)
			{
				my.log(LOG_TAG + "OpenDriver(2)", e.getMessage());
			}

			if(!m_bInitialized)
			{
				m_bInitialized = true;
				GetScreenResolution();
			}
			SetCameraParameters(iScreenOrientation);
		}
	}

	/**
	 * Closes the camera driver if still in use.
	 */
	public void CloseDriver()
	{
		if (m_Camera != null)
		{
			m_Camera.release();
			m_Camera = null;
			m_bPreviewing = false;
			// With the holder dropped, OpenDriver(int) returns false until SetSurfaceHolder is
			// called again.
			m_ParentSurfaceHolder = null;		// Delete the reference to this surfaceholder
		}
	}

	public  void StartPreview()
	{
		if(m_Camera !=  null && !m_bPreviewing)
		{
			m_Camera.startPreview();
			m_bPreviewing = true;
		}
	}

	public void StopPreview()
	{
		if(m_Camera != null && m_bPreviewing)
		{
			// Clears any preview callback before stopping so no frame is delivered after
			// previewing ends.
			m_Camera.setPreviewCallback(null);
			m_Camera.stopPreview();
			m_bPreviewing = false;
		}
	}

	/**
	 * Receives the JPEG bytes requested by GetPicture. Preview is restarted in both branches
	 * because taking a picture stops it, and m_bPreviewing stays true. On success the bytes go to
	 * the stored handler as cm_request_picture and the handler is cleared, so each picture needs a
	 * fresh RequestPicture.
	 */
	Camera.PictureCallback m_PictureCallbackJPG = new Camera.PictureCallback()
	{
		public void onPictureTaken(byte[] data, Camera camera)
		{
			if(data == null)
			{
				my.log(LOG_TAG + "m_PictureCallbackJPG", "Picture is null");
				m_Camera.startPreview();
			}
			else
			{
				m_ParentMessageHandler.obtainMessage(R.id.cm_request_picture, data).sendToTarget();
				m_ParentMessageHandler = null;
				m_Camera.startPreview();
			}
		}
	};

	private Camera.AutoFocusCallback m_AutoFocusCallback = new Camera.AutoFocusCallback()
	{
		// The handler is not cleared here, so later focus requests reuse the one stored by
		// RequestCameraFocus.
		public void onAutoFocus(boolean bSuccess, Camera camera)
		{
			if(bSuccess)
				m_ParentMessageHandler.sendEmptyMessage(R.id.cm_focus_succeded);
			else
				m_ParentMessageHandler.sendEmptyMessage(R.id.cm_focus_failed);
		}
	};

	public void RequestAutoFocus()
	{
		if (m_Camera != null && m_bPreviewing)
		{
			// Exceptions from autoFocus are logged and swallowed, and then no focus message is
			// posted.
			try
			{
				m_Camera.autoFocus(m_AutoFocusCallback);
			}
			catch(Exception e)
			{
				my.logd(LOG_TAG, "RequestAutoFocus Fail: " + e.getMessage());
			}
		}
	}

	/**
	 * Calculates the framing rect which the UI should draw on screen.
	 *
	 * @param bFull true=small framing rect. false=full screen
	 * @return The rectangle to draw on screen in window coordinates.
	 */
	public Rect GetFramingRect(boolean bFull)
	{
		// Example for an 800x480 screen: width 160 and height 96 give Rect(160, 96, 360, 156), a
		// fixed 200x60 box offset a fifth into the screen. Below API level 8 the box is always
		// Rect(100, 60, 300, 120). Each call also replaces m_FramingRect.
		if(bFull)
		{
			int x = m_ptScreenResolution.x;
			int y = m_ptScreenResolution.y;
			int width = x / 5;
			int height = y / 5;
			if( my.get_api_level() < 8 ) // pre 2.2
			{
				width  = 100;
				height = 60;
			}
			m_FramingRect = new Rect(width, height, width +  200, height +  60);
		}
		else
		{
			m_FramingRect = new Rect(0, 0,  m_ptScreenResolution.x, m_ptScreenResolution.y);
		}
		return m_FramingRect;
	}

	public void GetPicture()
	{
		// Needs an open camera; the result arrives in m_PictureCallbackJPG.
		m_Camera.takePicture(null, null, m_PictureCallbackJPG);
	}

	public void SetCameraParameters(int iScreenOrientation)
	{
		if(m_ptScreenResolution == null)
		{
			return;
		}
		my.log(LOG_TAG, "SetCameraParameters");
		try
		{
			Camera.Parameters parameters = m_Camera.getParameters();
			// h is passed as the width argument and w as the height, so the default is a 640x480
			// size.
			int h = 640;
			int w = 480;
			if(my.get_api_level() < 8) // old result for pre 2.2
			{
				parameters.setPreviewSize(m_ptScreenResolution.x, m_ptScreenResolution.y);
			}
			else
			{
				// In portrait the screen's width and height are swapped for the preview size, and
				// both the saved picture and the display are rotated 90 degrees.
				if(iScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
				{
					parameters.setPreviewSize(m_ptScreenResolution.y, m_ptScreenResolution.x);
					parameters.setRotation(90);
					parameters.set("orientation", "portrait");
					m_Camera.setDisplayOrientation(90);
				}
				else // landscape
				{
					parameters.setPreviewSize(m_ptScreenResolution.x, m_ptScreenResolution.y);
					parameters.setRotation(0);
					parameters.set("orientation", "landscape");
					m_Camera.setDisplayOrientation(0);
				}
			}
			if (my.get_api_level() > 5)
			{
				List<Camera.Size> countPictures = parameters.getSupportedPictureSizes();
				// Example: sizes 1280x720 and 320x240 give heights [720, 240] mapped to widths
				// 1280 and 320; after sorting, w = 240 and h = 320, so the picture is 320x240.
				// When two sizes share a height, the map keeps the width listed last.
				if (countPictures != null && countPictures.size() > 0) // keep 640x480 if supported, else take the smallest height
				{
					boolean bFound = false;
					int[] sizes = new int[countPictures.size()];
					Map<Integer, Integer> mapSize = new HashMap<Integer, Integer>();
					for (int i = 0; i < countPictures.size(); i++)
					{
						Camera.Size size = countPictures.get(i);
						int height = size.height;
						int width = size.width;
						if(width == 640 && height == 480)
						{
							bFound = true;
							// Breaking early leaves later slots of sizes at zero, but sizes is
							// only read when no match was found, and then every slot is filled.
							break;
						}
						sizes[i] = height;
						mapSize.put(height, width);
					}
					if(!bFound)
					{
						Arrays.sort(sizes);
						w = sizes[0];
						h = mapSize.get(sizes[0]);
					}
				}
				// On API level 8 and up this replaces the orientation-based preview size set above
				// with the chosen picture size.
				parameters.setPreviewSize(h, w);
			}
			parameters.setPictureSize(h, w);
			String s = "Picture(w, h): ";
			s += h + ", " + w;
			my.log(LOG_TAG, s);
			m_Camera.setParameters(parameters);
		}
		catch(Exception e)
		{
			my.log(LOG_TAG + "SetCameraParameters", e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Reads the default display size only once and caches it; later calls just log the cached
	 * value.
	 */
	private Point GetScreenResolution()
	{
		if(m_ptScreenResolution == null)
		{
			WindowManager manager = (WindowManager) m_Context.getSystemService(Context.WINDOW_SERVICE);
			Display display = manager.getDefaultDisplay();
			m_ptScreenResolution = new Point(display.getWidth(), display.getHeight());
		}
		String s = m_ptScreenResolution.x + "," + m_ptScreenResolution.y;
		my.log(LOG_TAG, s);
		return m_ptScreenResolution;
	}
}
