package com.dordetec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The layer over the camera preview. In line mode it dims all but the capture frame (the box that
 * CameraManager.GetFramingRect(true) crops: 200x60 at a fifth of the width and height). It shows the state
 * (ShowWaiting) at the top, the result text (SetText) at the bottom and, while a shot is read, that shot
 * (ShowImage) in the middle.
 */
public class CaptureLayout extends FrameLayout {
	private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean m_line_mode = true;
	private String m_waiting = "";
	private String m_text = "";
	private Bitmap m_image;

	public CaptureLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		m_paint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void SetLineMode(boolean lineMode) {
		m_line_mode = lineMode;
		invalidate();
	}

	/** Shows the state line and drops the shot shown. */
	public void ShowWaiting(String msg) {
		m_waiting = msg;
		m_image = null;
		invalidate();
	}

	/** Shows the shot in filePath, scaled to a third of the width, until the next ShowWaiting. */
	public void ShowImage(String filePath) {
		m_image = my.decodeFile(filePath, Math.max(getWidth() / 3, 80));
		invalidate();
	}

	public void SetText(String text) {
		m_text = text;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int w = getWidth(), h = getHeight();
		float size = m_paint.getTextSize();

		if (m_line_mode) {
			Rect f = new Rect(w / 5, h / 5, w / 5 + 200, h / 5 + 60);
			m_paint.setStyle(Paint.Style.FILL);
			m_paint.setColor(0x60000000);
			canvas.drawRect(0, 0, w, f.top, m_paint);
			canvas.drawRect(0, f.top, f.left, f.bottom, m_paint);
			canvas.drawRect(f.right, f.top, w, f.bottom, m_paint);
			canvas.drawRect(0, f.bottom, w, h, m_paint);
			m_paint.setStyle(Paint.Style.STROKE);
			m_paint.setStrokeWidth(3);
			m_paint.setColor(Color.GREEN);
			canvas.drawRect(f, m_paint);
		}
		if (m_image != null) {
			int left = (w - m_image.getWidth()) / 2, top = (h - m_image.getHeight()) / 2;
			canvas.drawBitmap(m_image, left, top, null);
		}
		m_paint.setStyle(Paint.Style.FILL);
		m_paint.setColor(Color.YELLOW);
		m_paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(m_waiting, w / 2f, size * 1.5f, m_paint);
		m_paint.setColor(Color.WHITE);
		canvas.drawText(m_text, w / 2f, h - size * 4, m_paint);
	}
}
