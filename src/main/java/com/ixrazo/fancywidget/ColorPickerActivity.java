/*
 * Lets the user pick the widget's text color with a hue and saturation wheel plus a brightness
 * bar, shows the pick as a hex preview, and on save stores it and starts UpdateService with
 * ACTION_UPDATE_ALL. Each custom view keeps its own HSV array. A drag in either view reports
 * through the activity's listener, which copies that view's HSV into the other and repaints the
 * preview from the shared mColor. Both views must get initColor before their first measure,
 * because onMeasure renders the wheel shader and bar bitmap from that HSV. The reset and default
 * buttons push a color into both views.
 */
package com.ixrazo.fancywidget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ixrazo.androidtrace.ExceptionHandler;
import com.flurry.android.FlurryAgent;

public class ColorPickerActivity extends Activity {

	private int mDefaultColor;
	private TextView mText;
	private ValueSlider mValueSlider;
	private HSPalette mHSPalette;

	private PreferenceStore mPrefStore = null;
	/**
	 * Color the screen opened with, or the one retained across recreation; the reset button
	 * returns to it.
	 */
	private int mInitialColor;
	/**
	 * Current unsaved pick; only the save button writes it to the preference store.
	 */
	private int mColor;
	private String mHexStr;

	/**
	 * Keeps the two views in step: a change from one is pushed into the other as HSV, so black
	 * keeps the chosen hue and saturation, and a null view only refreshes the preview. updateHSV
	 * never calls the listener, so the two views cannot ping-pong.
	 */
	private OnColorChangedListener mListener = new OnColorChangedListener() {
		public void onColorChanged(View v, int newColor) {
			if (v != null) {
				if (v == mHSPalette)
					mValueSlider.updateHSV(mHSPalette.mHSV);
				else if (v == mValueSlider)
					mHSPalette.updateHSV(mValueSlider.mHSV);
			}
			mColor = newColor;
			updatePreviewColor();
		}
	};

	private final View.OnClickListener saveListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The color is stored before the update service is started, then the screen closes.
			mPrefStore.setWidgetTextColor(mColor);
			Intent intent = new Intent(ColorPickerActivity.this, UpdateService.class);
			intent.setAction(UpdateService.ACTION_UPDATE_ALL);
			startService(intent);
			finish();
		}
	};

	/**
	 * updateColor never calls the listener, so the preview has to be refreshed here explicitly.
	 */
	private final View.OnClickListener resetListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mColor = mInitialColor;
			mHSPalette.updateColor(mColor);
			mValueSlider.updateColor(mColor);
			updatePreviewColor();
		}
	};

	private final View.OnClickListener defaultListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mColor = mDefaultColor;
			mHSPalette.updateColor(mColor);
			mValueSlider.updateColor(mColor);
			updatePreviewColor();
		}
	};

	/**
	 * Closes without storing, so the current pick is discarded.
	 */
	private final View.OnClickListener cancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExceptionHandler.register(this);		
		mPrefStore = new PreferenceStore(this);

		// Used as the fallback argument when reading the stored color, and as the target of the
		// default button.
		mDefaultColor = getResources().getColor(R.color.white);
		// A color retained across a configuration change wins over the stored preference, so
		// unsaved picks survive rotation, and reset still returns to the color first opened with.
		ColorPickerState colorPickerState = (ColorPickerState) getLastNonConfigurationInstance();
		if (colorPickerState != null) {
			mInitialColor = colorPickerState.mInitialColor;
			mColor = colorPickerState.mColor;
		} else {
			mInitialColor = mPrefStore.getWidgetTextColor(mDefaultColor);
			mColor = mInitialColor;
		}

		setContentView(R.layout.color_picker);

		mText = (TextView) findViewById(R.id.preview);

		mValueSlider = (ValueSlider) findViewById(R.id.vslider);
		// initColor runs here, before the first measure pass, which builds each view's gradient
		// from the HSV set now.
		mValueSlider.initColor(mColor);
		mValueSlider.setOnColorChangedListener(mListener);

		mHSPalette = (HSPalette) findViewById(R.id.hspalette);
		mHSPalette.initColor(mColor);
		mHSPalette.setOnColorChangedListener(mListener);
		// Focus puts the palette first in line for trackball movement.
		mHSPalette.requestFocus();

		// initColor does not call the listener, so the preview starts out filled in here.
		updatePreviewColor();
		
		View saveButton = findViewById(R.id.btn_ok);
		saveButton.setOnClickListener(saveListener);

		View resetButton = findViewById(R.id.btn_reset);
		resetButton.setOnClickListener(resetListener);

		View defaultButton = findViewById(R.id.btn_default);
		defaultButton.setOnClickListener(defaultListener);

		View cancelButton = findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(cancelListener);
	}
	
	@Override
	public void onStart() {
	 super.onStart();
	 // Each analytics session spans the visible lifetime and is closed in onStop.
	 FlurryAgent.onStartSession(this, PreferenceStore.FLURRY_API_KEY);
	}
	 
	@Override
	public void onStop() {
	 super.onStop();
	 FlurryAgent.onEndSession(this);
	}

	/**
	 * Hands the current, unsaved color and the color the screen opened with to the recreated
	 * activity.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		ColorPickerState colorPickerState = new ColorPickerState();
		colorPickerState.mColor = mColor;
		colorPickerState.mInitialColor = mInitialColor;
		return colorPickerState;
	}

	/**
	 * Plain holder passed from onRetainNonConfigurationInstance to the next onCreate.
	 */
	class ColorPickerState {
		int mColor;
		int mInitialColor;
	}

	public void onCancel(DialogInterface dialog) {
		finish();
	}

	private interface OnColorChangedListener {
		public void onColorChanged(View v, int newColor);
	}

	/**
	 * For an opaque color such as 0xFF3366CC, toHexString gives "FF3366CC", and dropping two
	 * digits leaves "3366CC", shown as "#3366CC" in that same color.
	 */
	private void updatePreviewColor() {
		mHexStr = Integer.toHexString(mColor).toUpperCase();
		mHexStr = mHexStr.substring(2, mHexStr.length());
		mText.setText("#" + mHexStr);
		mText.setTextColor(mColor);
	}

	/**
	 * True when the red and green bytes both equal the blue byte, e.g. 0xFF808080. initColor uses
	 * it to force saturation to 0 so the marker sits at the center.
	 */
	private static boolean isGray(int c) {
		return (((c >> 16) & 0xFF) == (c & 0xFF) && ((c >> 8) & 0xFF) == (c & 0xFF));
	}

	/**
	 * Round wheel where the angle from the center gives the hue and the distance gives the
	 * saturation. Value is shown by multiplying the wheel with a gray of that brightness.
	 */
	private static class HSPalette extends View {
		private float[] mHSV;
		private Paint mPaint;
		private Paint mValDimmer;
		private Paint mPosMarker;
		private float mRadius;
		/**
		 * Marker offset in pixels from the circle's center, with y growing downward.
		 */
		private int[] mCoord = new int[2];

		/**
		 * Seven stops with red at both ends, so the sweep closes without a seam. Hue falls as the
		 * screen angle grows clockwise: red, then magenta at 300°, then blue at 240°.
		 */
		private int[] mColors;

		private OnColorChangedListener mListener;

		public HSPalette(Context context) {
			super(context);
			mHSV = new float[3];
			init();
		}

		public HSPalette(Context context, AttributeSet attrs) {
			super(context, attrs);
			mHSV = new float[3];
			init();
		}

		private Shader mShader = null;

		private void init() {
			mColors = new int[7];
			mColors[0] = 0xFFFF0000; // RED
			mColors[1] = 0xFFFF00FF; // MAGENTA
			mColors[2] = 0xFF0000FF; // BLUE
			mColors[3] = 0xFF00FFFF; // CYAN
			mColors[4] = 0xFF00FF00; // GREEN
			mColors[5] = 0xFFFFFF00; // YELLOW
			mColors[6] = 0xFFFF0000; // RED

			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setDither(true);

			mValDimmer = new Paint(Paint.ANTI_ALIAS_FLAG);
			mValDimmer.setStyle(Paint.Style.FILL);
			mValDimmer.setDither(true);
			// MULTIPLY darkens the wheel by the dimmer's gray, so a value of 0 paints it black.
			mValDimmer.setXfermode(new PorterDuffXfermode(
					PorterDuff.Mode.MULTIPLY));

			mPosMarker = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPosMarker.setStyle(Paint.Style.STROKE);
			mPosMarker.setStrokeWidth(2);
		}

		public void initColor(int color) {
			Color.colorToHSV(color, mHSV);
			if (isGray(color))
				mHSV[1] = 0f;
		}

		/**
		 * The dimmer gray is the current value with saturation 0. The marker angle is 2π minus the
		 * hue in radians, to match the reversed sweep. Example: hue 90°, saturation 0.5, radius
		 * 100 give angle 3π/2 and mCoord (0, -50), straight above the center. With mRadius still
		 * 0, the marker stays at the origin.
		 */
		private void initHSPalette() {
			float hv[] = { mHSV[0], 0, mHSV[2] };
			int valColor = Color.HSVToColor(hv);
			mValDimmer.setColor(valColor);
			float angleInRadians = (2 * PI) - (mHSV[0] / (180 / PI));
			float saturationRadius = mHSV[1] * mRadius;
			
			mCoord[0] = (int) (Math.cos(angleInRadians) * saturationRadius);
			mCoord[1] = (int) (Math.sin(angleInRadians) * saturationRadius);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Moves the origin to the circle's center, the frame used by mCoord and by the shaders
			// built at (0, 0).
			canvas.translate(mRadius, mRadius);
			canvas.drawOval(new RectF(-mRadius, -mRadius, mRadius, mRadius),
					mPaint);
			canvas.drawOval(new RectF(-mRadius, -mRadius, mRadius, mRadius),
					mValDimmer);
			// draw the black and white position marker with magic numbers
			mPosMarker.setColor(0xFF000000);
			canvas.drawOval(new RectF(mCoord[0] - 8, mCoord[1] - 8, mCoord[0]
					+ 8, mCoord[1] + 8), mPosMarker);
			mPosMarker.setColor(0xFFFFFFFF);
			canvas.drawOval(new RectF(mCoord[0] - 6, mCoord[1] - 6, mCoord[0]
					+ 6, mCoord[1] + 6), mPosMarker);
		}

		private static final float PI = (float) Math.PI;

		/**
		 * Trackball step: each axis moves by jump pixels in the sign of its movement, is clamped
		 * to the bounding square, and the distance is then capped at the radius. Hue and
		 * saturation are rebuilt from the new position, and value is kept. Example: radius 100,
		 * marker (95, 0), rightward move with jump 10 gives 105, clamped to 100, so angle 0 yields
		 * red and saturation 1.
		 */
		private void changeHSPalette(float moveX, float moveY, int jump) {
			int x = 0;
			int y = 0;
			if (moveX < 0)
				x = -jump;
			else if (moveX > 0)
				x = jump;
			if (moveY < 0)
				y = -jump;
			else if (moveY > 0)
				y = jump;
			mCoord[0] += x;
			mCoord[1] += y;
			if (mCoord[0] < -mRadius)
				mCoord[0] = round(-mRadius);
			else if (mCoord[0] > mRadius)
				mCoord[0] = round(mRadius);
			if (mCoord[1] < -mRadius)
				mCoord[1] = round(-mRadius);
			else if (mCoord[1] > mRadius)
				mCoord[1] = round(mRadius);
			float dist = (float) Math.sqrt(mCoord[0] * mCoord[0] + mCoord[1]
					* mCoord[1]);
			if (dist > mRadius)
				dist = mRadius;
			// atan2 returns -π..π, and the wrap below maps it onto [0, 1) around the ring.
			float angle = (float) Math.atan2(mCoord[1], mCoord[0]);
			float where = angle / (2 * PI);
			if (where < 0.0f)
				where += 1;
			// Recomputed from the capped distance so the marker stays inside the circle.
			mCoord[0] = round(dist * Math.cos(angle));
			mCoord[1] = round(dist * Math.sin(angle));
			// The interpolated stop color is fully saturated, so only its hue is taken. Saturation
			// comes from the distance.
			int color = interpColor(mColors, where);
			float hsv[] = new float[3];
			Color.colorToHSV(color, hsv);
			mHSV[0] = hsv[0];
			mHSV[1] = dist / mRadius;
			if (mListener != null) {
				mListener.onColorChanged(this, Color.HSVToColor(mHSV));
			}
			invalidate();
		}

		/**
		 * Draws as a square of the smaller available side. Integer halving gives, for example, 301
		 * → radius 150. SCREEN composition of the hue sweep with a white-center-to-black-edge
		 * radial gradient makes the center white and leaves the pure hue at the rim.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
	        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
	        int minSize = Math.min(maxWidth, maxHeight);

	        mRadius = minSize / 2;
		        
			if (mShader == null && mRadius > 0) {
				SweepGradient colorGradient = new SweepGradient(0, 0, mColors, null);
				Shader valShader = new RadialGradient(0, 0, mRadius, Color.WHITE,
						Color.BLACK, Shader.TileMode.CLAMP);
				Shader shader = new ComposeShader(colorGradient, valShader,
						PorterDuff.Mode.SCREEN);
				mPaint.setShader(shader);
				// The radius is known only now, so the marker is placed here.
				initHSPalette();
			}
			setMeasuredDimension(minSize, minSize);
		}

		/**
		 * Unlike initColor, this does not force saturation to 0 for grays, and it does not notify
		 * the listener.
		 */
		public void updateColor(int newColor) {
			Color.colorToHSV(newColor, mHSV);
			initHSPalette();
			invalidate();
		}

		/**
		 * Copies all three components from the slider, including the new value, which changes the
		 * dimmer gray.
		 */
		public void updateHSV(float[] hsv) {
			System.arraycopy(hsv, 0, mHSV, 0, 3);
			initHSPalette();
			invalidate();
		}

		public void setOnColorChangedListener(OnColorChangedListener colorListener) {
			mListener = colorListener;
		}

		private int round(double dist) {
			return (int) Math.round(dist);
		}

		/**
		 * Linear interpolation with rounding. Example: s 255, d 0, p 0.25 gives 255 +
		 * round(-63.75) = 191.
		 */
		private int ave(int s, int d, float p) {
			return s + Math.round(p * (d - s));
		}

		/**
		 * Picks the two neighboring stops for unit. Example with seven stops and unit 0.75: p =
		 * 4.5, so i = 4 and the fraction is 0.5, giving green and yellow blended to 0xFF80FF00.
		 * Returning early at unit >= 1 keeps i + 1 in range.
		 */
		private int interpColor(int[] colors, float unit) {
			if (unit <= 0)
				return colors[0];
			if (unit >= 1)
				return colors[colors.length - 1];
			float p = unit * (colors.length - 1);
			int i = (int) p;
			p -= i;
			// now p is just the fractional part [0...1) and i is the index
			int c0 = colors[i];
			int c1 = colors[i + 1];
			int a = ave(Color.alpha(c0), Color.alpha(c1), p);
			int r = ave(Color.red(c0), Color.red(c1), p);
			int g = ave(Color.green(c0), Color.green(c1), p);
			int b = ave(Color.blue(c0), Color.blue(c1), p);
			return Color.argb(a, r, g, b);
		}

		@Override
		public boolean dispatchTrackballEvent(MotionEvent event) {
			float moveX = event.getX();
			float moveY = event.getY();
			// Batched trackball samples make a longer step: one plus the history size.
			int jump = event.getHistorySize() + 1;
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				changeHSPalette(moveX, moveY, jump);
				break;
			}
			return true;
		}

		/**
		 * Touches outside the circle are capped to the rim at the same angle. Returning true keeps
		 * the move events coming after the down.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
	
			float x = event.getX();
			float y = event.getY();
	
			float cx = x - mRadius;
			float cy = y - mRadius;
			float d = (float) Math.sqrt(cx * cx + cy * cy);
			if (d > mRadius) {
				d = mRadius;
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				float angle = (float) Math.atan2(cy, cx);
				// need to turn angle [-PI ... PI] into unit [0....1]
				float unit = angle / (2 * PI);
				if (unit < 0) {
					unit += 1;
				}
				mCoord[0] = round(d * Math.cos(angle));
				mCoord[1] = round(d * Math.sin(angle));
				int color = interpColor(mColors, unit);
				float hsv[] = new float[3];
				Color.colorToHSV(color, hsv);
				mHSV[0] = hsv[0];
				// Saturation is the fraction of the radius, e.g. d 50 at radius 100 gives 0.5.
				mHSV[1] = d / mRadius;
				if (mListener != null) {
					mListener.onColorChanged(this, Color.HSVToColor(mHSV));
				}
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				// On release the marker is recomputed from mHSV, and the dimmer color is refreshed
				// too.
				initHSPalette();
				invalidate();
				break;
			}
			return true;
		}
	}

	/**
	 * Brightness bar laid out across its width, with full value at the left fading to black at the
	 * right, in the hue and saturation from the palette.
	 */
	private static class ValueSlider extends View {
		private float[] mHSV;
		private Paint mPosMarker;
		/**
		 * Marker x in pixels, where 0 means value 1 and mLength means value 0.
		 */
		private int mCoord;
		private int mHeight;
		private int mLength;

		/**
		 * The gradient is rendered once into this bitmap, and onDraw only blits it.
		 */
		private Bitmap mVerSliderBM = null;
		private Canvas mVerSliderCv = null;
		private OnColorChangedListener mListener;
		/**
		 * Sizes used when the parent does not give an exact size.
		 */
		public int defaultWidth;
		public int defaultHeight;

		public ValueSlider(Context context) {
			super(context);
			mHSV = new float[3];
			init();
		}

		public ValueSlider(Context context, AttributeSet attrs) {
			super(context, attrs);
			mHSV = new float[3];
			init();
		}

		private void init() {
			mPosMarker = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPosMarker.setStyle(Paint.Style.STROKE);
			mPosMarker.setStrokeWidth(2);
		}

		public void initColor(int color) {
			Color.colorToHSV(color, mHSV);
			if (isGray(color))
				mHSV[1] = 0f;
		}
		
		/**
		 * Draws into the canvas made in onMeasure, so it must run after the first measure. The
		 * marker sits at mLength minus value times mLength, e.g. length 200 and value 0.25 give
		 * 150.
		 */
		private void initVSlider() {
			float hv[] = new float[] { mHSV[0], mHSV[1], 1.0f };
			int topColor = Color.HSVToColor(hv);
			int[] colors = new int[] {topColor, Color.BLACK};
			GradientDrawable bottomDraw = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
			bottomDraw.setDither(true);
			bottomDraw.setLevel(10000);
			bottomDraw.setBounds(0, 0, mLength, mHeight);
			bottomDraw.draw(mVerSliderCv);
			
			mCoord = mLength - (int) (mHSV[2] * mLength);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.translate(0, 0);
			// Outlined markers at full height: a black one 12 wide, then a white one 8 wide inside
			// it.
			canvas.drawBitmap(mVerSliderBM, 0, 0, null);
			mPosMarker.setColor(0xFF000000);
			canvas.drawRect(new Rect(mCoord - 6, 0, mCoord + 6, mHeight),
					mPosMarker);
			mPosMarker.setColor(0xFFFFFFFF);
			canvas.drawRect(new Rect(mCoord - 4, 0, mCoord + 4, mHeight),
					mPosMarker);
		}

		private void changeSlider(boolean increment, int jump) {
			// Each step moves the value by jump/256, e.g. jump 3 changes it by about 0.0117, and
			// the result is pinned to [0, 1].
			mHSV[2] += (increment ? jump : -jump) / 256.0f;
			mHSV[2] = pinToUnit(mHSV[2]);
			mCoord = mLength - (int) (mHSV[2] * mLength);
			if (mListener != null) {
				mListener.onColorChanged(this, Color.HSVToColor(mHSV));
			}
			invalidate();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = measureWidth(widthMeasureSpec);
			int height = measureHeight(heightMeasureSpec);
			
	        mLength = width;
			mHeight = height;
			
			// The bitmap is created on the first measure only, using that pass's size.
			if (mVerSliderCv == null) {
				mVerSliderBM = Bitmap.createBitmap(mLength, mHeight, Bitmap.Config.RGB_565);
				mVerSliderCv= new Canvas(mVerSliderBM);
				initVSlider();
			}
			setMeasuredDimension(width, height);
		}
		
		/**
		 * An EXACTLY spec is taken as is. AT_MOST gives the smaller of defaultWidth and the spec
		 * size, and UNSPECIFIED gives defaultWidth.
		 */
		private int measureWidth(int measureSpec) {
	        int result = 0;
	        int specMode = MeasureSpec.getMode(measureSpec);
	        int specSize = MeasureSpec.getSize(measureSpec);

	        if (specMode == MeasureSpec.EXACTLY) {
	            result = specSize;	            
	        } else {
	            result = defaultWidth;
	            if (specMode == MeasureSpec.AT_MOST) {
	                result = Math.min(result, specSize);
	            }
	        }

	        return result;
	    }

	    /**
	     * Same rule as measureWidth, using defaultHeight.
	     */
	    private int measureHeight(int measureSpec) {
	        int result = 0;
	        int specMode = MeasureSpec.getMode(measureSpec);
	        int specSize = MeasureSpec.getSize(measureSpec);

	        if (specMode == MeasureSpec.EXACTLY) {
	            result = specSize;	            
	        } else {
	            result = defaultHeight;
	            if (specMode == MeasureSpec.AT_MOST) {
	                result = Math.min(result, specSize);
	            }
	        }
	        return result;
	    }

		public void updateColor(int newColor) {
			Color.colorToHSV(newColor, mHSV);
			initVSlider();
			invalidate();
		}

		/**
		 * Redraws the gradient because hue or saturation may have changed on the palette.
		 */
		public void updateHSV(float[] hsv) {
			System.arraycopy(hsv, 0, mHSV, 0, 3);
			initVSlider();
			invalidate();
		}

		public void setOnColorChangedListener(
				OnColorChangedListener colorListener) {
			mListener = colorListener;
		}

		private float pinToUnit(float a) {
			return pin(a, 1.0f);
		}

		private int round(double dist) {
			return (int) Math.round(dist);
		}

		/**
		 * Clamps a to the range [0, len].
		 */
		private float pin(float a, float len) {
			if (a < 0) {
				a = 0;
			} else if (a > len) {
				a = len;
			}
			return a;
		}

		@Override
		public boolean dispatchTrackballEvent(MotionEvent event) {
			float moveX = event.getX();
			int jump = event.getHistorySize() + 1;
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// Leftward movement raises the value, matching the bright left end.
				if (moveX < 0)
					changeSlider(true, jump);
				else if (moveX > 0)
					changeSlider(false, jump);
				break;
			}
			return true;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			// x is rounded and pinned to [0, mLength]. Value is 1 - xi/mLength, e.g. length 200
			// and x 50 give 0.75.
			int xi = (int) pin(round(x), mLength);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:

				// Skips the update when the pixel has not changed.
				if (mCoord != xi) {
					mCoord = xi;
					float value = 1f - ((float) xi / mLength);
					mHSV[2] = value;
					if (mListener != null) {
						mListener.onColorChanged(this, Color.HSVToColor(mHSV));
					}
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				// Recomputes the marker from the stored value and repaints the gradient.
				initVSlider();
				invalidate();
				break;
			}
			return true;
		}
	}
}
