/*
 * Draws a ring image with a cursor bitmap on it, lets the user drag the cursor around the ring,
 * and reports the angle through CircleControlListener. Angles are degrees, with 0 at the top and
 * values growing clockwise. onMeasure picks a square size, derives scale from a 770-unit design
 * space, and decodes and scales both bitmaps. onDraw and updateColor depend on those bitmaps, so a
 * measure pass must come first. Touches become angles through calculateDegree, and color is
 * resampled from the ring under the cursor on every move.
 */
package com.ixrelor.view.CircleControlView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selnovo.totokan.R;

public class CircleRedView extends View {
	private Paint paint;
	private Bitmap circleBitmap = null;
	private Bitmap scaledCircleBitmap = null;
	private Bitmap cursorBitmap = null;
	private int center;
	private final int designSize = 770;
	private final int radius = 325;
	private double scale;
	private final double offset = 0.0;
	private int degree;
	private boolean absoluteMode;
	private boolean ready;
	// true while the cursor is not being dragged by the finger
	private boolean released = true;
	private boolean pressed = false;
	private boolean locked = false;
	
	private int color;
	
    public CircleControlListener circleListener = null;
    
	public CircleRedView(Context context) {
		super(context);
		init();
	}

	public CircleRedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public void setCircleInterface(CircleControlListener iface) {
		this.circleListener = iface;
	}
	
	private void init() {
		degree = 0;
		absoluteMode = false;
		this.ready = false;
		this.released = true;
		this.pressed = false;
		this.locked = false;
		this.paint = new Paint();
	}
	
	@SuppressLint("DrawAllocation")
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int p;
        double angle;
        // cursor
        int x, y;
        // A margin of 35 design units centres the 700-wide ring in the 770 square (35 + 700 + 35).
        p = (int)(35.0 * scale);
        angle = degree / 180.0 * Math.PI;
        canvas.drawBitmap(scaledCircleBitmap, p, p, paint);
        // Half the cursor width is subtracted on both axes because the cursor is scaled square.
        // For example, at degree 90 with scale 0.5 and center 192: x = 192 + 162.5 - 30 = 324 and
        // y = 192 - 0 - 30 = 162.
        x = (int)(center + radius * scale * Math.sin(angle) - cursorBitmap.getWidth() / 2);
		y = (int)(center - radius * scale * Math.cos(angle) - cursorBitmap.getWidth() / 2);
		canvas.drawBitmap(cursorBitmap, x, y, paint);
    }
	
	@Override    
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w, h, size;
        w = MeasureSpec.getSize(widthMeasureSpec);
        h = MeasureSpec.getSize(heightMeasureSpec);
        size = 0;
        // Clamps to a square of the smaller side, so a 600x400 spec gives 400x400, center 200 and
        // scale 400/770 ≈ 0.52.
        if(w > h) {
            size = h;
            w = h;
        } else if(w < h) {
            size = w;
            h = w;
        } else {
            size = w;
        }
        center = size / 2;
        scale = size / (double)designSize;
        
        int p, q;
        p = (int)(700 * scale);
        q = (int)(120 * scale);
	    circleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.circle_red);
	    Bitmap cursorSource = BitmapFactory.decodeResource(getResources(), R.drawable.cursor);
	    scaledCircleBitmap = Bitmap.createScaledBitmap(circleBitmap, p, p, false);
	    cursorBitmap = Bitmap.createScaledBitmap(cursorSource, q, q, false);
	    
        setMeasuredDimension(w, h);
        // Reads circleBitmap, so color is first valid after the first measure.
        updateColor();
    }

	@Override  
	public boolean onTouchEvent(MotionEvent event) {
	    int a;
		float x, y;
		x = event.getX();
		y = event.getY();
		a = calculateDegree(x, y);
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press grabs the cursor only if it lands within 5° of the current angle. Touches
			// left of center use the mirrored angle.
			if(Math.abs((x >= center ? a : 360 - a) - this.degree) < 5) {
				released = false;
			}
			break;
			
		case MotionEvent.ACTION_UP:
			if(circleListener != null) {
		        circleListener.onDegreeReleased(degree);
		    }
			released = true;
			break;
			
		case MotionEvent.ACTION_MOVE:
			// calculateDegree returns only 0..180, so the left half is mirrored: a touch straight
			// left gives 90, which becomes 270.
			if(!(x >= center)) {
				a = 360 - a;
			}
	        if(absoluteMode) {
	        	this.degree = a;
	        } else {
	        	if(!released) {
	        		int diff = a - this.degree;
	        		// A jump of more than 270° means the finger crossed the top seam, so the
	        		// cursor is pinned at that end and dropped instead of wrapping. For example,
	        		// degree 355 with a = 2 gives diff -353, so degree becomes 359 and the drag
	        		// ends.
	        		if(diff < -270) {
	        			released = true;
	        			a = 359;
	        		} else if(diff > 270) {
	        			released = true;
	        			a = 0;
	        		}
	        		this.degree = a;
	        	} else {
	        		// A dropped cursor is picked up again once the finger comes back within 5° of
	        		// it.
	        		if(Math.abs(a - this.degree) < 5) {
	        			released = false;
	        		}
	        	}
	        }
	        updateColor();
	        postInvalidate();
	        // Fires on every move event, even when the degree did not change.
	        if(circleListener != null) {
	            circleListener.onDegreeChanged(degree);
	        }
	        break;
	        
	    default:
	        break;
	    }
	    return true;

	}
	
	/**
	 * Accepts only 0..359, and neither resamples color nor requests a redraw.
	 */
	public boolean setDegree(int degree) {
		if(degree >= 0 && degree <= 359) {
			this.degree = degree;
			return true;
		}
		return false;
	}
	
	public int getDegree() {
		return this.degree;
	}
	
	public int getColor() {
		return this.color;
	}
	
	/**
	 * acos measures the angle from the upward vertical, with y flipped so up is positive. The
	 * result is 0 to 180 on either side, and straight down gives 180.
	 */
	private int calculateDegree(float touchX, float touchY) {
	    int angle;
	    float x, y, z;
	    x = touchX - center;
	    y = center - touchY;
	    z = (float) Math.sqrt(x * x + y * y);

	    angle = (int) Math.round(Math.acos(y / z) / Math.PI * 180);

	    return angle;
	}
	
	// samples the ring colour under the cursor from the unscaled source bitmap
	private void updateColor() {
        double angle = degree * Math.PI / 180;
        // Maps a 701-unit layout centred at 350 onto the real width of the unscaled ring. For
        // example, degree 90 on a 701-wide image reads pixel (675, 350).
        double bgScale = circleBitmap.getWidth() / 701.0;
        int x = (int)((Math.sin(angle) * radius + 350.0) * bgScale);
        int y = (int)((350.0 - Math.cos(angle) * radius) * bgScale);
	    this.color = circleBitmap.getPixel(x, y);
	    paint.setColor(color);
	}

	
}
