/*
 * Shows an image file decoded at the view's width and falls back to a default drawable when
 * decoding fails. It can resize its own height to keep the image's aspect ratio, and can crop the
 * image into a circle. loadImageWithSize sets the size and ratio mode before loading, while
 * onMessage loads a file name under the app's image directory. The decoded bitmap is held in a
 * field that is recycled before each new load and after a circle is made from it.
 */
package com.ixrelor.view.AsyncImageView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixrelor.http.HttpResult;
import com.ixrelor.net.RequestCallback;
import com.ixrelor.net.ResultHolder;
import com.ixrelor.util.AppEnvironment;
import com.ixrelor.util.BitmapDecoder;
import com.selnovo.totokan.R;

public class AsyncImageView extends ImageView implements RequestCallback {
	private Paint paint;
	private Path clipPath;
	public PaintFlagsDrawFilter drawFilter;
	private int defaultImageRes = R.drawable.default_pic;
	private int targetWidth = 100;
	private int targetHeight = 0;
	private Animation fadeInAnimation = null;
	private Bitmap bitmap = null;
	private boolean keepAspectRatio = false;
	private boolean cycle = false;
	private float cycleWidth = 3 * AppEnvironment.getScreenDensity();
	private int cycleColor = Color.WHITE;

	public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
		fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.image_fadein);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
		fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.image_fadein);
	}

	public AsyncImageView(Context context) {
		super(context);
		initPaint();
		fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.image_fadein);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * drawFilter adds bitmap filtering and anti-aliasing to makeCircle's canvas; the paint's black
	 * colour fills its outer disc.
	 */
	private void initPaint() {
		drawFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG
				| Paint.ANTI_ALIAS_FLAG);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setColor(Color.BLACK);

	}

	/**
	 * Crops to a centred circle. For a 200x100 bitmap, bmpMinR is 50, the result is 100x100 and
	 * left is -50, which shifts the image so its middle shows; with cycleWidth 6, r is 47. The
	 * disc of radius bmpMinR is drawn in the paint's colour and drawing is then clipped to radius
	 * r. A ring cycleWidth / 2 wide therefore keeps that colour, while cycleColor fills behind the
	 * image inside it.
	 */
	private Bitmap makeCircle(Bitmap bitmap) {
		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();
		float left = 0;
		float top = 0;
		double bmpMinR = Math.min((bh / 2.0f), (bw / 2.0));

		double r = bmpMinR - cycleWidth / 2;

		if (bw > bh) {// width > height
			left = (bh - bw) / 2.0f;
		} else if (bw < bh) {// width < height
			top = (bw - bh) / 2.0f;
		}

		Bitmap circleBitmap = Bitmap.createBitmap((int) (bmpMinR * 2),
				(int) (bmpMinR * 2), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(circleBitmap);
		// The path is built for each image, from its own centre and radius.
		clipPath = new Path();
		clipPath.addCircle((float) bmpMinR, (float) bmpMinR, (float) r,
				Path.Direction.CCW);
		clipPath.close();
		canvas.drawCircle((float) bmpMinR, (float) bmpMinR, (float) bmpMinR,
				paint);
		canvas.setDrawFilter(drawFilter);
		canvas.clipPath(clipPath, Region.Op.REPLACE);

		canvas.drawColor(cycleColor);

		canvas.drawBitmap(bitmap, left, top, paint);
		// The source is already drawn, so the field bitmap, which is the same object when called
		// from loadImage, can be recycled; the circle is a new bitmap.
		this.recycleBitmap();
		return circleBitmap;
	}
	
	public void setIsCycle(boolean cycle){
		this.cycle = cycle;
	}
	
	public void setDefaultImage(int resid){
		this.defaultImageRes = resid;
	}

	/**
	 * The argument is scaled by screen density: 3 at density 2 gives 6 pixels.
	 */
	public void setCycleWidth(int pixels) {
		this.cycleWidth = pixels * AppEnvironment.getScreenDensity();
	}
	
	public void setCycleColor(int color){
		this.cycleColor = color;
	}

	/**
	 * The size is stored and applied to the layout params first, since loadImage reads the width
	 * from them.
	 */
	public void loadImageWithSize(String path, int width, int height,
			boolean keepRatio) {
		this.targetWidth = width;
		this.targetHeight = height;
		this.keepAspectRatio = keepRatio;
		ViewGroup.LayoutParams layoutParam = getLayoutParams();
		if (layoutParam == null) {
			layoutParam = new LinearLayout.LayoutParams(width, height);
		} else {
			layoutParam.width = this.targetWidth;
			layoutParam.height = this.targetHeight;
		}
		setLayoutParams(layoutParam);
		loadImage(path);
	}

	@SuppressLint("NewApi")
	public boolean loadImage(String path) {
		// Frees the previous decoded bitmap before replacing it.
		this.recycleBitmap();
		boolean status = false;
		try {
			// This local shadows the field only inside the try: decoding uses the layout width, or
			// the current view width when that is not positive.
			int targetWidth = getLayoutParams().width > 0 ? getLayoutParams().width
					: this.getWidth();
			bitmap = BitmapDecoder.decodeBitmap(path, targetWidth);
		} catch (Exception e) {
		}

		// bitmap stays null when layout params are missing or decoding throws, and the default
		// image is then shown.
		if (bitmap != null) {
			status = true;
			if (keepAspectRatio) {
				int newWidth = bitmap.getWidth();
				int newHeight = bitmap.getHeight();
				float aspectRatio = ((float) newWidth) / newHeight;

				// Outside the try, targetWidth is the field, which is 100 unless loadImageWithSize
				// set it: with a field of 300 and a 600x400 bitmap, the ratio is 1.5 and the
				// height becomes 200.
				float heightToScaleTo = targetWidth / aspectRatio;
				this.targetHeight = ((int) (heightToScaleTo));
				ViewGroup.LayoutParams layoutParam = getLayoutParams();
				if (layoutParam == null) {
					layoutParam = new LinearLayout.LayoutParams(targetWidth,
							this.targetHeight);
				} else {
					layoutParam.width = targetWidth;
					layoutParam.height = this.targetHeight;
				}
				setLayoutParams(layoutParam);
			}
			showBitmap(bitmap);
		} else {
			status = false;
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), defaultImageRes);
			showBitmap(bmp);			
		}
		return status;
	}

	private void showBitmap(Bitmap bmp) {
		if (cycle) {
			Bitmap cycleBitmap = makeCircle(bmp);
			setImageBitmap(cycleBitmap);
		} else {
			setImageBitmap(bmp);
		}
	}

	@Override
	public void onResponse(int taskCode, HttpResult hr) {
	}

	@Override
	public void onMessage(String message) {
		// The message is taken as a file name appended to the image directory.
		loadImage(AppEnvironment.getImageDir() + message);
	}

	@Override
	public void onResult(ResultHolder rh) {
		
	}
	
	/**
	 * Only the field bitmap is freed, and the field is cleared only when it was recycled here.
	 */
	public void recycleBitmap(){
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
	}
}
