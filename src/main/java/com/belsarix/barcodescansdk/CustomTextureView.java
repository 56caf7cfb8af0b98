/*
 * Draws the scanner overlay on top of a camera preview and handles touches on it. A
 * BarcodeAnalyzer registered through setAnalyzer calls onResult, which stores the decoded text,
 * beeps, reports to the SDK listener and posts a redraw. onDraw then maps analyzer image
 * coordinates into the view through mapX and mapY and paints the crosshair, scan lines, code
 * outlines, a smoothed tracking label and the result text. Touches reach the torch button and the
 * softkey bar first, and only unclaimed ones reach the pinch-zoom detector, which feeds the
 * session's zoom. attach must run before drawing and touch handling matter, since it sets the
 * density, the detector, the beeper and the softkey labels.
 */
package com.belsarix.barcodescansdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.res.ResourcesCompat;

import java.lang.ref.WeakReference;

/**
 * Implements four callback interfaces: analyzer results, pinch scaling, torch button actions and
 * softkey presses. setSDKListener must come before attach, because attach reads the action labels
 * from the listener only once.
 */
public class CustomTextureView extends View implements ResultCallback,
		ScaleGestureDetector.OnScaleGestureListener, ScanButton.ButtonListener,
		SoftKeyBar.SoftKeyListener {

	// ---[ purpose: custom view for the preview ]---

	/* pinch zoom detector */
	private ScaleGestureDetector scaleDetector;

	/* current display rotation in degrees */
	protected int displayRotation= 0;

	/* reference to analyzer */
	protected WeakReference<BarcodeAnalyzer> analyzerRef= null;

	/* access to the scan session */
	protected WeakReference<ScanSession> sessionRef= null;

	/* paint object */
	protected Paint paint= new Paint(Paint.ANTI_ALIAS_FLAG);

	/* paint for drawing text */
	protected Paint textPaint= new TextPaint(Paint.ANTI_ALIAS_FLAG);

	/* drawing rect */
	protected Rect drawingRect= new Rect();

	/* for text drawing */
	protected Rect textBoundsRect= new Rect();

	/* result text */
	protected String resultText= null;

	/* result type */
	private int resultType= 0;

	/* name of the result type */
	private String resultTypeName= null;

	/* additional details of the result */
	private String resultDetails= null;

	/* zoom scale */
	private float zoomScale= 1.2f;

	/* positioning rects */
	protected Rect infoRect= new Rect();

	/* pixel multiplication factor */
	protected float density= 1.0f;

	/* size of text */
	private float textSize= 10;

	/* the torch button */
	protected IconButton torchButton= new IconButton(1);

	/* state of the torch button */
	private boolean torchOn= false;

	/* true if the torch button is shown */
	private boolean hasTorch= false;

	/* audio beeper on success */
	private BeepPlayer beepPlayer= null;

	/* the softkeys overlay */
	private SoftKeyBar overlay= new SoftKeyBar();

	/* listener to SDK events */
	private BelsarixSDKListener sdkListener= null;

	/* title label */
	private String titleText= null;

	/* description label */
	private String subtitleText= null;

	/* path for custom shape drawing */
	protected Path path= new Path();

	/**
	 * Taken from the session in attach; while null, no custom info boxes are drawn.
	 */
	private BelsarixSDKCustomInfoDraw customInfoDraw= null;

	/**
	 * Ids given to the center and right softkey segments in attach and matched again in
	 * onSegmentClicked.
	 */
	private int action1Id= 101, action2Id= 102;

	/**
	 * Placement state for the tracked info box, kept between frames so drawInfoBox can apply
	 * hysteresis.
	 */
	private boolean infoBelow= false;

	/**
	 * Last drawn label center, reused when the diagonals of a frame cannot be intersected.
	 */
	private int smoothedX= 0, smoothedY= 0;

	/**
	 * Uptime of the last tracked frame; a gap of 300 ms or more resets the averaging.
	 */
	private long lastFrameTime= 0;

	/**
	 * Together with ySamples, holds up to four recent centers, oldest at index 0.
	 */
	private int[] xSamples= new int[4]; // recent center samples

	private int[] ySamples= new int[4];

	/**
	 * Number of filled sample slots, from 0 to the array length.
	 */
	private int sampleCount= 0;

	/* last reported result */
	private String lastResult= null;

	/**
	 * The constructors only pass through to View. onDraw draws nothing until setAnalyzer supplies
	 * an analyzer, and pinch zoom stays off until attach creates the detector.
	 */
	public CustomTextureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomTextureView(Context context) {
		super(context);
	}

	/**
	 * Cuts one display line of at most 45 characters from s at minOffset, returning null once
	 * minOffset is past the end. A remainder that fits is taken whole; otherwise the line ends at
	 * the last break character found between offsets 21 and 44, or is cut hard at 45 characters.
	 */
	private String extractLine(String s, int minOffset)
	{
		String line= null;
		int maxLen= minOffset+45;
		int len= s.length();
		boolean wordBreak= false;
		char ch;

		if (minOffset >= len)
			return line;
		// The rest of the string fits within 45 characters, so no word search is needed.
		if (maxLen > len) {
			line= s.substring(minOffset);
			int pos2= line.indexOf('\n');
			if (pos2 > 0)
				line= line.substring(0, pos2) + " ";
			return line;
		}
		maxLen--;
		int trial= minOffset+20;
		// Scans backwards from the 45th character; setting maxLen to i + 1 keeps the break
		// character on this line.
		for (int i= maxLen; (i > trial) && (!wordBreak); i--) {
			ch= s.charAt(i);
			if (isWordBreak(ch))
			{
				maxLen= i + 1;
				wordBreak= true;
				break;
			}
		}
		// Undoes the decrement above so a line with no break character is exactly 45 characters
		// long.
		if (!wordBreak)
			maxLen++;
		line= s.substring(minOffset, maxLen);
		// Drops the text after the first newline and turns the newline into a space, so the length
		// still counts it and the caller's offset moves past it: "AB\nCD" yields "AB " (3
		// characters), and the next call starts at "CD". A newline at index 0 is not split here.
		int pos2= line.indexOf('\n');
		if (pos2 > 0)
			line= line.substring(0, pos2) + " ";
		return line;
	}

	/**
	 * Characters after which extractLine may end a wrapped line.
	 */
	private boolean isWordBreak(char ch)
	{
		return (ch == ' ') || (ch == '\n') ||
				(ch == '$') || (ch == '&') ||
				(ch == '*') || (ch == '?') ||
				(ch == '/') || (ch == '\\');
	}

	/**
	 * Until the arrays are full, new centers are appended; after that the oldest is dropped by
	 * shifting every entry one slot left.
	 */
	private void addSample(int x, int y) {
		int len= xSamples.length;
		if (sampleCount < len) {
			xSamples[sampleCount]= x;
			ySamples[sampleCount]= y;
			sampleCount++;
		} else {
			// shift left
			for (int i=1; i < len; i++) {
				xSamples[i-1]= xSamples[i];
				ySamples[i-1]= ySamples[i];
			}
			// save new at end
			xSamples[len-1]= x;
			ySamples[len-1]= y;
		}
	}

	/**
	 * Integer mean of the filled slots only, or 0 when none are filled; x samples 100, 104 and 109
	 * give 313 / 3 = 104.
	 */
	private int getAverageCX() {
		int len= xSamples.length;
		if (len > sampleCount)
			len= sampleCount;
		if (len <= 0)
			return 0;
		int sum= 0;
		for (int i= 0; i < len; i++) {
			sum+= xSamples[i];
		}
		return sum / len;
	}

	private int getAverageCY() {
		int len= ySamples.length;
		if (len > sampleCount)
			len= sampleCount;
		if (len <= 0)
			return 0;
		int sum= 0;
		for (int i= 0; i < len; i++) {
			sum+= ySamples[i];
		}
		return sum / len;
	}

	/**
	 * Places the custom info box beside a tracked code and hands it to customInfoDraw. onDraw
	 * passes the corner y values tl, tr, bl and br as ax, ay, bx and by. So midx1 and midy1 are
	 * the mean y of the left and right edges, and midx2 and midy2 are the mean y of the top and
	 * bottom edges.
	 */
	private void drawInfoBox(Canvas canvas, int cx, int cy, int ax, int ay,
							 int bx, int by) {
		// decide position of info rect
		int midx1= (ax + bx) / 2;
		int midy1= (ay + by) / 2;
		int midx2= (ax + ay) / 2;
		int midy2= (bx + by) / 2;
		int miny, maxy;
		// Each pair is ordered into a min and a max, and the pair with the smaller min gives the
		// vertical span the box must avoid.
		if (midy1 < midx1) {
			miny= midy1;
			maxy= midx1;
		}
		else {
			miny= midx1;
			maxy= midy1;
		}
		int minx, maxx;
		if (midx2 < midy2) {
			minx= midx2;
			maxx= midy2;
		}
		else {
			minx= midy2;
			maxx= midx2;
		}
		// use the pair with the smaller minimum
		if (miny > minx) {
			miny= minx;
			maxy= maxx;
		}
		// determine rect width and height
		int wid= drawingRect.height() / 5;
		// The box is a fifth of the view height tall and a third of its width wide; midwid, a
		// fifth of the box height, sets the hysteresis margin.
		int len= drawingRect.width() / 3;

		int midwid= wid / 5;

		// flip?
		if (infoBelow) {
			// With a as the room above miny and b as the room below maxy, the flag clears only
			// when a < b - 2*midwid and sets only when a >= b + 2*midwid. This keeps a code near
			// the middle from moving the box every frame; a view height of 1000 gives midwid 40,
			// an 80-pixel band.
			if ((miny + midwid - drawingRect.top) < (drawingRect.bottom -
					(maxy + midwid)))
				infoBelow= false;
		} else {
			if ((miny - midwid - drawingRect.top) >= (drawingRect.bottom -
					(maxy - midwid)))
				infoBelow= true;
		}
		// When the flag is set, the box ends one pixel above miny; otherwise it starts one pixel
		// below maxy. No vertical clamp to the view is applied.
		if (infoBelow) {
			infoRect.top= miny - wid;
			infoRect.bottom= miny - 1;
		} else {
			infoRect.top= maxy + 1;
			infoRect.bottom= maxy + wid;
		}
		// always center
		infoRect.left= cx - (len / 2);
		// The box is centered on cx, clamped to the left edge first, then shifted back if it
		// overruns the right edge. Since len is a third of the width, it always fits.
		if (infoRect.left < drawingRect.left)
			infoRect.left= drawingRect.left;
		infoRect.right= infoRect.left + len;
		if (infoRect.right > drawingRect.right) {
			infoRect.right= drawingRect.right;
			infoRect.left= drawingRect.right - len;
		}
		customInfoDraw.drawCustomInfo(canvas, infoRect, cx, cy);
	}

	/**
	 * Reads the display rotation, and only when it differs from displayRotation asks the engine to
	 * update the preview size before storing the new value. It does nothing without a session or
	 * context, and any exception leaves displayRotation unchanged.
	 */
	private void checkRotation() {
		int newRotation= 0;
		ScanSession session= null;
		try {
			// is session open?
			session= getSession();
			if (session == null)
				return;
			Context context= getContext();
			if (context == null)
				return;
			WindowManager wndManager=
					(WindowManager) context.getSystemService(
							Context.WINDOW_SERVICE);
			// get display rotation
			Display display= wndManager.getDefaultDisplay();
			switch (display.getRotation()) {
				case Surface.ROTATION_90:
					newRotation= 90;
					break;
				case Surface.ROTATION_180:
					newRotation= 180;
					break;
				case Surface.ROTATION_270:
					newRotation= 270;
					break;
				default:
					break;
			}
			// rotation changed? adjust camera sensor
			if (newRotation != displayRotation)
				session.getEngineCore().updatePreviewSize();
			// remember rotation
			displayRotation= newRotation;
		}
		catch (Throwable t) {
			// consume
		}
	}

	/**
	 * Empties the averaging window so the next center starts a fresh mean.
	 */
	private void clearSamples() {
		int len= xSamples.length;
		sampleCount= 0;
		for (int i= 0; i < len; i++) {
			xSamples[i]= 0;
			ySamples[i]= 0;
		}
	}

	/**
	 * Keeps the first half of resultText, rounded down, and replaces the rest with asterisks, so
	 * "ABCDE" becomes "AB***". Null or one-character text is left alone, and lastResult keeps the
	 * unmasked text.
	 */
	private void maskResultText() {
		if (resultText == null)
			return;
		int len= resultText.length();
		if (len <= 1)
			return;
		len/= 2;
		String sub= resultText.substring(0, len);
		StringBuilder builder= new StringBuilder(sub);
		int rem= resultText.length() - len;
		for (int i= 0; i < rem; i++) {
			builder.append('*');
		}
		resultText= builder.toString();
	}

	/**
	 * Flips torchOn, the button's look and the session torch together; without a session nothing
	 * changes, so the three stay in step.
	 */
	private void toggleTorch() {
		ScanSession session= getSession();
		if (session == null)
			return;
		if (torchOn) {
			torchButton.resetState();
			torchOn= false;
			session.torchOff();
		} else {
			torchButton.disable();
			torchOn= true;
			session.torchOn();
		}
	}

	/**
	 * Scales val by 160/72 and then by the display density: 25 at density 2 gives 25*160/72*2 ≈
	 * 111 pixels.
	 */
	protected float dpToPx(float val)
	{
		return ((val * 160) / 72) * density;
	}

	/**
	 * Maps an analyzer image point to a view x coordinate, using the sensor orientation minus the
	 * display rotation, normalised to 0..359 (sensor 0 with display 270 gives 90). At 90 the
	 * inverted image y axis spans the view width: with h = 480 and a width of 1080, y = 120 maps
	 * to 360*1080/480 = 810. Any other offset scales x directly.
	 */
	protected int mapX(int x, int y, int w, int h, int scannerDeg)
	{
		int offset= scannerDeg-displayRotation;
		offset+= 360;
		offset%= 360;
		switch (offset) {
			case 90:
				return ((h-y)*drawingRect.width())/h;
			case 180:
				return (((w-x)*drawingRect.width())/w);
			case 270:
				return ((y*drawingRect.width())/h);
			default:
				return ((x*drawingRect.width())/w);
		}
	}

	/**
	 * Companion of mapX for the view y coordinate, using the same offset: at 90 the image x axis
	 * spans the height, and at 270 it is inverted. Both methods divide by w and h, so callers need
	 * a positive image size.
	 */
	protected int mapY(int x, int y, int w, int h, int scannerDeg)
	{
		int offset= scannerDeg-displayRotation;
		offset+= 360;
		offset%= 360;
		switch (offset) {
			case 90:
				return ((x*drawingRect.height())/w);
			case 180:
				return (((h-y)*drawingRect.height())/h);
			case 270:
				return (((w-x)*drawingRect.height())/w);
			default:
				return ((y*drawingRect.height())/h);
		}
	}

	/**
	 * postInvalidate, unlike invalidate, also works from a non-UI thread.
	 */
	@Override
	public void onStateChanged() {
		// invalidate to repaint
		postInvalidate();
	}

	@Override
	public void onTapped(int which) {
		// not applicable
	}

	/**
	 * Only button id 1 toggles the torch, and any torch failure is swallowed here.
	 */
	@Override
	public void onAction(int id) {
		if (id != 1)
			// not the torch button
			return;
		// toggle the torch
		try {
			toggleTorch();
		} catch (Throwable t) {
			// consume
		}
	}

	/**
	 * Wires the view to an activity and session: density, scale detector, info drawer, beeper,
	 * torch icons and softkey bar. If the activity has no window manager, it returns before
	 * reading the rotation and before setting the close label and action segments.
	 */
	public void attach(Activity activityContext, ScanSession session) {
		WindowManager wndManager;
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		// remember density
		density= activityContext.getResources().getDisplayMetrics().density;
		// prep scale detector
		scaleDetector= new ScaleGestureDetector(activityContext, this);
		// set session reference
		sessionRef= new WeakReference<>(session);
		// Clears any earlier drawer, so a null session leaves info boxes off.
		customInfoDraw= null;
		if (session != null)
			customInfoDraw= session.getCustomInfoDraw();
		// prep beep
		loadBeep();
		// prep the menu items
		Drawable dlb= ResourcesCompat.getDrawable(activityContext.getResources(),
				R.drawable.torchb, null);
		torchButton.setIconDrawable(dlb);
		dlb= ResourcesCompat.getDrawable(activityContext.getResources(),
				R.drawable.torch, null);
		torchButton.setSelectedIconDrawable(dlb);
		torchButton.setLabel("torch");
		torchButton.setListener(this);
		// prep the softkeys bar
		overlay.init(activityContext);
		overlay.setListener(this);
		wndManager= activityContext.getWindowManager();
		if (null == wndManager)
			return;
		// initially we're not rotated
		displayRotation= 0;
		try {
			Display display = wndManager.getDefaultDisplay();
			// Any other rotation value keeps the 0 assigned above.
			switch (display.getRotation()) {
				case Surface.ROTATION_90:
					displayRotation = 90;
					break;
				case Surface.ROTATION_180:
					displayRotation = 180;
					break;
				case Surface.ROTATION_270:
					displayRotation = 270;
					break;
			}
			// set overlays text
			if (session != null)
			{
				String closeLabel= session.getCloseLabel();
				overlay.setLeftText(closeLabel);
			}
			// Action segments appear only if a listener was set before this call, and only for
			// non-null labels.
			if (sdkListener != null) {
				String text1= sdkListener.getAction1Text();
				String text2= sdkListener.getAction2Text();
				if (text1 != null)
					overlay.setCenterSegment(text1, action1Id);
				if (text2 != null)
					overlay.setRightSegment(text2, action2Id);
			}
		}
		catch (Throwable t) {
			// consume
			t.printStackTrace();
		}
	}

	/**
	 * Non-null text is a confirmed result. Null text with decoded set only narrows the session's
	 * focus range.
	 */
	@Override
	public void onResult(String text, int type, float focus,
			boolean decoded) {
		BarcodeAnalyzer ba;
		BelsarixSDKListener listener;
		ScanSession session= null;
		if (text != null) {
			// Every confirmed result vibrates. The beep is skipped only when the session sets
			// beepOnce and the text equals the previous result, which is why lastResult is
			// compared before it is overwritten below.
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			session= getSession();
			// new result unless it repeats the last one
			if ((session == null) || (!session.beepOnce) ||
					(lastResult == null) || (lastResult.compareTo(text) != 0))
				playBeep();
			// request garbage collection
			System.gc();

			// save result
			resultText= text;
			// Title and subtitle are cleared, so labels from setLabels for an earlier result never
			// show with this one.
			resultType= type;
			titleText= null;
			subtitleText= null;
			lastResult= resultText;

			// fetch type name and details
			ba= getAnalyzer();
			if (ba != null) {
				// Type 7 gets a fixed name and empty details. Without an analyzer, the name and
				// details keep the values of the previous result.
				if (resultType == 7) {
					resultTypeName= "QR";
					resultDetails= "";
				}
				else {
					resultTypeName= ba.formatName(
							resultType);
					resultDetails= ba.describe(resultText, resultType);
				}
			}

			if (session != null) {
				session.setLensFocus(focus);
				if (session.active) {
					// without a valid trial report the session tag and mask the shown result
					if (!session.isTrialValid()) {
						text= session.tag;
						maskResultText();
					}
				}
			}
			// report result out
			listener= sdkListener;
			// A throwing listener is logged and ignored, so the redraw below still happens.
			if (listener != null) {
				try {
					listener.onScanResult(text, resultTypeName);
				} catch (Throwable t) {
					// consume
					t.printStackTrace();
				}
			}
		}
		else {
			// an unconfirmed decode limits the focus sweep
			if (decoded) {
				session= getSession();
				if (session != null)
					session.setFocusLimit(focus);
			}
		}
		// request redraw
		postInvalidate();
	}

	/**
	 * Each size change recomputes text size and overlay bounds, resets smoothing and rechecks the
	 * rotation.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int old_w, int old_h) {
		super.onSizeChanged(w, h, old_w, old_h);
		// calc layouts
		layoutOverlays();
	}

	/**
	 * Draws nothing without an analyzer. The result fields are read once into locals, so the whole
	 * frame uses one set of values even if onResult or setLabels replace them meanwhile. Layers go
	 * from crosshair or scan zone, to code geometry, to result text, then torch button and softkey
	 * bar on top.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		BarcodeAnalyzer an= getAnalyzer();
		if (an == null)
			return;

		// grab shared values
		String pvtResultText= resultText;
		int pvtResultType= resultType;
		String pvtResultTypeName= resultTypeName;
		String pvtResultDetails= resultDetails;
		String pvtTitleText= titleText;
		String pvtSubtitleText= subtitleText;

		getDrawingRect(drawingRect);
		int scannerDeg= an.sensorOrientation;
		int overlayHeight= overlay.getHeight();
		// draw a crosshair?
		boolean invalidImgSize= (an.imageWidth <= 0) || (an.imageHeight <= 0);
		// Strict mode's crosshair takes precedence over the fast-scan lines; both are skipped for
		// a zero image size, since mapX and mapY divide by it.
		if ((an.strictMode) && (!invalidImgSize))
		{
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(3);
			// fetch center
			int midX= an.imageWidth / 2, midY= an.imageHeight / 2;
			// calc display center
			int cx= mapY(midX, midY, an.imageWidth, an.imageHeight,
					scannerDeg);
			int cy= mapX(midX, midY, an.imageWidth, an.imageHeight,
					scannerDeg);
			// middle crosshair lines
			int gap= (int)dpToPx(4);
			// mapY's result is used as the canvas y and mapX's as the canvas x, so cy is the
			// horizontal position here; each stroke is 2*gap long.
			canvas.drawLine(cy, cx-gap, cy, cx+gap, paint);
			canvas.drawLine(cy-gap, cx, cy+gap, cx, paint);
		}
		// draw the fast scan zone indicator?
		else if ((an.fastScanEnabled) && (!invalidImgSize))
		{
			// Draws lines through the image center along both image axes, each mapped end to end
			// into the view.
			paint.setColor(0x998888FF);
			paint.setStrokeWidth(3);

			// fetch center
			int midX= an.imageWidth / 2, midY= an.imageHeight / 2;

			// horizontal scan zone indicator
			int x1= mapY(0, midY, an.imageWidth, an.imageHeight, scannerDeg);
			int y1= mapX(0, midY, an.imageWidth, an.imageHeight, scannerDeg);
			int x2= mapY(an.imageWidth, midY, an.imageWidth, an.imageHeight,
					scannerDeg);
			int y2= mapX(an.imageWidth, midY, an.imageWidth, an.imageHeight,
					scannerDeg);
			canvas.drawLine(y1, x1, y2, x2, paint);
			// vertical scan zone indicator
			x1= mapY(midX, 0, an.imageWidth, an.imageHeight, scannerDeg);
			y1= mapX(midX, 0, an.imageWidth, an.imageHeight, scannerDeg);
			x2= mapY(midX, an.imageHeight, an.imageWidth, an.imageHeight,
					scannerDeg);
			y2= mapX(midX, an.imageHeight, an.imageWidth, an.imageHeight,
					scannerDeg);
			canvas.drawLine(y1, x1, y2, x2, paint);
		}
		// draw geometries
		if (pvtResultType == 7) {
			// Outlines the QR finder corners in tl, tr, br, bl order and closes the path back to
			// the first point.
			QrFinder finder= an.getQrDecoder();
			if (finder != null) {
				path.reset();
				paint.setColor(0x881485F4);
				paint.setStrokeWidth(2);
				// tl, tr, br, bl
				int x0, y0, x1, x2, y1, y2;
				x1= finder.getTopLeftX();
				y1= finder.getTopLeftY();
				x0= mapX(x1, y1, an.imageWidth, an.imageHeight, scannerDeg);
				y0= mapY(x1, y1, an.imageWidth,
						an.imageHeight, scannerDeg);
				path.moveTo(x0, y0);
				x1= finder.getTopRightX();
				y1= finder.getTopRightY();
				x2= mapX(x1, y1, an.imageWidth, an.imageHeight, scannerDeg);
				y2= mapY(x1, y1, an.imageWidth,
						an.imageHeight, scannerDeg);
				path.lineTo(x2, y2);
				x1= finder.getBottomRightX();
				y1= finder.getBottomRightY();
				x2= mapX(x1, y1, an.imageWidth, an.imageHeight, scannerDeg);
				y2= mapY(x1, y1, an.imageWidth,
						an.imageHeight, scannerDeg);
				path.lineTo(x2, y2);
				x1= finder.getBottomLeftX();
				y1= finder.getBottomLeftY();
				x2= mapX(x1, y1, an.imageWidth, an.imageHeight, scannerDeg);
				y2= mapY(x1, y1, an.imageWidth,
						an.imageHeight, scannerDeg);
				path.lineTo(x2, y2);
				// close the loop
				path.lineTo(x0, y0);
				// draw
				canvas.drawPath(path, paint);
			}
		}
		else if (!an.traceEnabled) {
			// Without tracing, a found code shows its last scan line. The info box is then a fixed
			// rect at the right edge, half the view height tall and vertically centered, with -1,
			// -1 as its center.
			paint.setColor(Color.GREEN);
			paint.setStrokeWidth(3);
			if (an.codeFound) {
				paint.setColor(Color.BLUE);
				// mind mapping
				ScanLine line= an.lastScan;
				int x1= mapY(line.startX, line.startY, an.imageWidth, an.imageHeight,
						scannerDeg);
				int y1= mapX(line.startX, line.startY, an.imageWidth,
						an.imageHeight, scannerDeg);
				// mind mapping
				int x2= mapY(line.endX, line.endY, an.imageWidth, an.imageHeight,
						scannerDeg);
				int y2= mapX(line.endX, line.endY, an.imageWidth, an.imageHeight,
						scannerDeg);
				canvas.drawLine(y1, x1, y2, x2, paint);
			}
			// draw a rect on the screen + custom view
            if ((pvtResultText != null) && (customInfoDraw != null)) {
                // center align screen area
                int wid= drawingRect.height() / 2;
                int len= drawingRect.width() / 3;
                infoRect.top= drawingRect.top +
                        (drawingRect.height() - wid) / 2;
                infoRect.bottom= infoRect.top + wid;
                infoRect.left= drawingRect.right - len;
                infoRect.right= infoRect.left + len;
                customInfoDraw.drawCustomInfo(canvas, infoRect, -1, -1);
            }
		}
		else {
			// Tracing mode draws a red line between the two track points, then the outline through
			// corners 0, 1, 3, 2, which is tl, tr, br, bl.
			if (an.hasTrackedCode()) {
				paint.setColor(0x99FF0000);
				path.reset();
				// map points
				int ix1= an.getTrackX1();
				int iy1= an.getTrackY1();
				int x1= mapX(ix1, iy1, an.imageWidth, an.imageHeight, scannerDeg);
				int y1= mapY(ix1, iy1, an.imageWidth, an.imageHeight, scannerDeg);
				int ix2= an.getTrackX2();
				int iy2= an.getTrackY2();
				int x2= mapX(ix2, iy2, an.imageWidth, an.imageHeight, scannerDeg);
				int y2= mapY(ix2, iy2, an.imageWidth, an.imageHeight, scannerDeg);
				// draw line
				paint.setStrokeWidth(6);
				canvas.drawLine(x1, y1, x2, y2, paint);
				// draw geometries
				paint.setColor(an.getOutlineColor());
				paint.setStrokeWidth(2);
				// tl
				ix1= an.getCornerX0();
				iy1= an.getCornerY0();
				int tlX= mapX(ix1, iy1, an.imageWidth, an.imageHeight, scannerDeg);
				int tlY= mapY(ix1, iy1, an.imageWidth, an.imageHeight, scannerDeg);
				path.moveTo(tlX, tlY);
				// tr
				ix1= an.getCornerX1();
				iy1= an.getCornerY1();
				int trX= mapX(ix1, iy1, an.imageWidth, an.imageHeight, scannerDeg);
				int trY= mapY(ix1, iy1, an.imageWidth, an.imageHeight, scannerDeg);
				path.lineTo(trX, trY);
				// br
				ix1= an.getCornerX3();
				iy1= an.getCornerY3();
				int brX= mapX(ix1, iy1, an.imageWidth, an.imageHeight, scannerDeg);
				int brY= mapY(ix1, iy1, an.imageWidth, an.imageHeight, scannerDeg);
				path.lineTo(brX, brY);
				// bl
				ix1= an.getCornerX2();
				iy1= an.getCornerY2();
				int blX= mapX(ix1, iy1, an.imageWidth, an.imageHeight, scannerDeg);
				int blY= mapY(ix1, iy1, an.imageWidth, an.imageHeight, scannerDeg);
				path.lineTo(blX, blY);
				// close the loop
				path.lineTo(tlX, tlY);
				// draw
				canvas.drawPath(path, paint);
				// draw the tracked result
				String text= an.getOutlineLabel();
				// smoothing
				int cx= smoothedX;
				int cy= smoothedY;
				long now= SystemClock.uptimeMillis();
				// cx and cy start from the last smoothed center, so when either diagonal is
				// vertical (dx zero) the previous center is reused.
				int dx1= brX-tlX;
				int dx2= blX-trX;
				if ((dx1 != 0) && (dx2 != 0))
				{
					// compute the diagonals from (tl) to (br) and from (tr) to (bl)
					float dy1= (brY-tlY) / (float)dx1;
					float c1= (tlY*brX - brY*tlX) / (float)dx1;
					float dy2= (blY-trY) / (float)dx2;
					float c2= (trY*blX - trX*blY) / (float)dx2;
					// compute intersection ((y2-y1)/(x2-x1))*x + ((x2y1-x1y2)/(x2-x1)) = ((y3-y4)/(x3-x4))*x + ((x3y4-x4y3)/(x3-x4))
					// get intersection
					cx= (int)((c2 - c1) / (dy1 - dy2));
					cy= (int)((dy1*c2 - dy2*c1) / (dy1 - dy2));
					// filter by time
					long msElapsed= now - lastFrameTime;
					// Frames less than 300 ms apart are averaged over up to four samples. A longer
					// gap clears the window, and the raw center is shown.
					if (msElapsed < 300) {
						addSample(cx, cy);
						cx= getAverageCX();
						cy= getAverageCY();
					}
					else {
						clearSamples();
					}
				}
				// Saved on every tracked frame, even when no new center was computed.
				smoothedX= cx;
				smoothedY= cy;
				lastFrameTime= now;
				// draw the result from the new absolute center
				if (text != null) {
					// infoRect is reused as scratch space for the text bounds, then centers the
					// label on cx at baseline cy; drawInfoBox overwrites infoRect afterwards.
					textPaint.getTextBounds(text, 0, text.length(), infoRect);
					canvas.drawText(text, cx-(infoRect.width()/2), cy, textPaint);
				}
				// draw custom info from the new absolute center
				if (customInfoDraw != null) {
					// Corner y values go in tl, tr, bl, br order, as drawInfoBox expects.
					drawInfoBox(canvas, cx, cy, tlY, trY, blY, brY);
				}
			}
		}
		// ---[ draw result text and details ]---
		if (pvtResultText != null) {
			// text related locals
			String text= pvtResultText;
			String details= pvtResultDetails;
			String tname= pvtResultTypeName;
			int baseY;
			textPaint.setTextSize(textSize);
			// handle qr delimiters
			if (pvtResultType == 7) {
				// QR text is drawn at half size and wrapped by extractLine. The block starts
				// len/45 + 3 line heights above the bottom, so 100 characters start 5 line heights
				// up. Tabs become three spaces after this estimate.
				textPaint.setTextSize(textSize / 2);
				int len= text.length();
				// extra lines due to space
				int lines= (len / 45) + 3;
				int pos, textmidy= (int)textPaint.descent();
				int xpos= drawingRect.left;
				int ypos= drawingRect.bottom - textmidy - overlayHeight;
				pos= (int)textPaint.getFontSpacing() / 4;
				xpos+= pos;
				int minOffset;
				String line;
				float lineHeight= textPaint.getTextSize();
				ypos= (int)(ypos - pos - (lines * lineHeight));
				textPaint.setColor(Color.WHITE);
				pvtResultText= pvtResultText.replaceAll("\t", "   ");
				len= pvtResultText.length();
				minOffset= 0;

				// Each pass advances by the line's length, including the space that stands for a
				// newline, until the text is used up.
				while (minOffset < len)
				{
					line= extractLine(pvtResultText, minOffset);
					if (line == null)
						break;
					minOffset+= line.length();
					canvas.drawText(line, xpos, ypos, textPaint);
					ypos+= lineHeight;
				}
				// draw the labels above the result
				baseY= drawingRect.bottom - textmidy - overlayHeight - pos;
				// Labels are placed from the bottom baseline: the subtitle two line heights above
				// baseY, and the title one line height above wherever labelY ends.
				int labelY= baseY - (int)lineHeight;
				if (pvtSubtitleText != null) {
					textPaint.setTextSize(textSize * 0.75f);
					labelY= (int)(labelY - lineHeight);
					canvas.drawText(pvtSubtitleText, xpos, labelY, textPaint);
				}
				if (pvtTitleText != null) {
					textPaint.setTextSize(textSize * 0.85f);
					canvas.drawText(pvtTitleText, xpos, (int)(labelY - lineHeight), textPaint);
				}
			}
			// normal handling
			else {
				// Non-QR text is a single line at the bottom left, above the softkey bar and inset
				// by a quarter of the font spacing.
				int textmidy= (int)textPaint.descent();
				int xpos= drawingRect.left;
				baseY= drawingRect.bottom-textmidy-overlayHeight;
				textmidy= (int)textPaint.getFontSpacing() / 4;
				xpos+= textmidy;
				baseY-= textmidy;
				// draw actual result
				float lineHeight= textPaint.getTextSize();
				textPaint.setColor(Color.WHITE);
				canvas.drawText(text, xpos, baseY, textPaint);
				int labelY= baseY - (int)lineHeight;
				if (pvtSubtitleText != null) {
					textPaint.setTextSize(textSize * 0.75f);
					labelY= (int)(labelY - lineHeight);
					canvas.drawText(pvtSubtitleText, xpos, labelY, textPaint);
				}
				if (pvtTitleText != null) {
					textPaint.setTextSize(textSize * 0.85f);
					canvas.drawText(pvtTitleText, xpos, (int)(labelY - lineHeight), textPaint);
				}
			}
			// Details and type name are right-aligned at 70% size: details on baseY, and the type
			// name one font spacing above.
			textPaint.setTextSize(textSize * .7f);
			textPaint.descent();
			int xpos= drawingRect.right -
					(int)textPaint.getFontSpacing();
			if (details != null) {
				textPaint.getTextBounds(details, 0, details.length(),
						textBoundsRect);
				int xpos2= xpos - textBoundsRect.width();
				textPaint.setColor(Color.WHITE);
				canvas.drawText(details, xpos2, baseY, textPaint);
			}
			baseY-= (int)textPaint.getFontSpacing();
			xpos= drawingRect.right -
					(int)textPaint.getFontSpacing();
			if (tname != null) {
				textPaint.getTextBounds(tname, 0, tname.length(),
						textBoundsRect);
				int xpos2= xpos - textBoundsRect.width();
				textPaint.setColor(Color.WHITE);
				canvas.drawText(tname, xpos2, baseY, textPaint);
			}
		}
        // draw the item
		if (hasTorch) {
			// draw menu
			torchButton.draw(canvas);
		}
		// draw the overlay
		overlay.draw(canvas);
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// consume!
		return true;
	}

	/**
	 * Multiplies the zoom by the gesture factor with a floor of 1.2: 1.2*1.5 = 1.8, then a factor
	 * of 0.5 gives 0.9, raised to 1.2. No upper limit is applied here.
	 */
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		ScanSession session;
		if (detector == null)
			return false;
		try {
			zoomScale*= detector.getScaleFactor();
			if (zoomScale < 1.2f)
				zoomScale= 1.2f;
			session= null;
			if (null != sessionRef)
				session= sessionRef.get();
			// notify session
			if (session != null)
				session.setZoom(zoomScale);
			return true;
		}
		catch (Throwable t) {
			// consume
			return false;
		}
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		// do nothing
	}

	/**
	 * The torch button (only when shown) and the overlay each see every event. Only an event
	 * neither claims reaches the scale detector, and any exception reports the event as consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			boolean consume= false;
			if (hasTorch) {
				if (torchButton.onTouch(event, 0))
					consume= true;
			}
			if (overlay.onTouchEvent(event))
				consume= true;
			if ((!consume) && (null != scaleDetector))
				return scaleDetector.onTouchEvent(event);
			return consume;
		}
		catch (Throwable t) {
			// consume
			return true;
		}
	}

	public BarcodeAnalyzer getAnalyzer() {
		if (null == analyzerRef)
			return null;
		return analyzerRef.get();
	}

	/**
	 * Registers this view as the analyzer's result listener; passing null only drops the weak
	 * reference.
	 */
	public void setAnalyzer(BarcodeAnalyzer analyzer) {
		analyzerRef= null;
		if (analyzer == null)
			return;
		analyzerRef= new WeakReference<>(analyzer);
		analyzer.setResultListener(this);
	}

	public void closeScanner() {
		ScanSession session= getSession();
		if (session == null)
			return;
		session.closeScanner();
	}

	/**
	 * Loads the beep as sound 0. Without a session, or on failure, the player stays null or
	 * silent, and playBeep then does nothing.
	 */
	protected void loadBeep() {
		if (getSession() == null)
			return;
		try {
			beepPlayer= new BeepPlayer(getSession().getActivity());
			beepPlayer.loadSound(0, R.raw.beep);
		} catch (Throwable t) {
			// consume
		}
	}

	protected void playBeep() {
		if (null == beepPlayer)
			return;
		try {
			beepPlayer.playSound(0, false);
		} catch (Throwable t) {
			// consume
		}
	}

	protected ScanSession getSession() {
		if (null == sessionRef)
			return null;
		return sessionRef.get();
	}

	protected void layoutOverlays() {
		try {
			// reset smoothing
			clearSamples();
			int len;
			getDrawingRect(drawingRect);
			// Text size is height/20 in landscape and width/15 otherwise, with integer division: a
			// 1080x2400 view gets 72.
			int wid= drawingRect.width();
			int hei= drawingRect.height();
			// calc text size
			if (hei < wid)
				textSize= hei / 20;
			else
				textSize= wid / 15;
			// place the torch button
			len= (int)dpToPx(25);
			// The torch button is a square of side dpToPx(25), inset from the top and right edges
			// by half that side.
			wid= (int)(len * .5f);
			infoRect.left= drawingRect.right -
					(wid + len);
			infoRect.right= infoRect.left + len;
			infoRect.top= drawingRect.top + wid;
			infoRect.bottom= infoRect.top + len;
			torchButton.setBounds(infoRect);
			// place the softkeys bar
			wid= drawingRect.width();
			// The softkey bar spans the full width at the bottom, an eighth of the shorter side
			// tall: 135 pixels for a width of 1080.
			if (hei < wid)
				wid= hei;
			hei= wid / 8;
			infoRect.left= drawingRect.left;
			infoRect.right= drawingRect.right;
			infoRect.top= drawingRect.bottom -
					hei;
			infoRect.bottom= drawingRect.bottom;
			overlay.setBounds(infoRect);
			checkRotation();
		}
		catch (Throwable t) {
			// consume
		}
	}

	public void setHasTorch(boolean hasTorch) {
		this.hasTorch= hasTorch;
	}

	public void setSDKListener(BelsarixSDKListener listener) {
		this.sdkListener= listener;
	}

	/**
	 * onResult clears these labels, so they must be set again after each result to show. The
	 * redraw is posted after 10 ms.
	 */
	public void setLabels(String newTitle, String newSubtitle) {
		titleText= newTitle;
		subtitleText= newSubtitle;
		postInvalidateDelayed(10);
	}

	@Override
	public void onPressChanged() {
		postInvalidate();
	}

	/**
	 * Segment 203 closes the scanner; other ids reach the listener only when they match an action
	 * id and a listener is set.
	 */
	@Override
	public void onSegmentClicked(int id) {
		try {
			if (id == 203) {
				// close
				closeScanner();
			}
			else {
				if (sdkListener == null)
					return;
				if (id == action1Id) {
					sdkListener.onAction1();
				} else if (id == action2Id) {
					sdkListener.onAction2();
				}
			}
		} catch (Throwable t) {
			// consume
		}
	}
}
