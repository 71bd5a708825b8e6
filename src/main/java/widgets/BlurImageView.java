/*
 * Shows a bitmap and draws a blurred copy over a strip at the bottom of the view, whose height
 * comes from the startBlurPos attribute or from setBlurBottomOffset. In automatic mode, setting a
 * bitmap drops the old blur. The overridden invalidate then starts a BlurTask on a background
 * thread, wraps its result in a CustomBitmap, and fades it in by animating blur_opacity, which
 * onDraw uses as the paint alpha. In manual mode no task runs, and the caller supplies the blurred
 * copy through setBlurredImage. The canBeRecycled flag on each CustomBitmap stays false while the
 * view draws it and is set true once the view replaces it.
 */
package widgets;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brirenex.cavagrande.R;
import com.brirenex.cavagrande.utils.BlurUtils;

public class BlurImageView extends ImageView{
	

	/**
	 * Source bitmap for the blur; invalidate only starts a blur while this is non-null.
	 */
	Bitmap img;
	CustomBitmap blurred_image;
	BlurTask blurTask;
	TypedArray custom_attribute;

	/**
	 * Overlay opacity from 0 to 1; it is 0 until a fresh blur fades in, so the strip is invisible
	 * while the task runs.
	 */
	float blur_opacity;
	boolean isManualMode=false;
	/**
	 * Height in pixels of the blurred strip, measured up from the bottom edge.
	 */
	float bottom_blur;
	private ValueAnimator fadeAnimation;
	
	public BlurImageView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init(attrs);
	}

	public BlurImageView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(attrs);
	}

	/**
	 * init is not called here, so bottom_blur stays 0 and onDraw draws a strip of zero height.
	 */
	public BlurImageView(Context context) 
	{
		super(context);
	}
	private void init(AttributeSet s)
	{
		custom_attribute=getContext().obtainStyledAttributes(s, R.styleable.BlurImageView);
		int blur_offset=custom_attribute.getDimensionPixelSize(R.styleable.BlurImageView_startBlurPos, 0);
		setBlurBottomOffset(blur_offset);
	}

	@Override
	public void onDraw(Canvas c)
	{
		super.onDraw(c);
		if(blurred_image!=null)
		{
			int h=getHeight();
			// The same rectangle is the source and the destination, so the strip is cut from the
			// blurred bitmap at the coordinates it covers in the view.
			Rect start=new Rect(0, (int)(h-bottom_blur), getWidth(), h);
			Rect here=new Rect(start);
			
			Paint p=new Paint();
			// Opacity maps to paint alpha, e.g. 0.5 gives (int)127.5 = 127.
			p.setAlpha((int)(255*blur_opacity));
			c.drawBitmap(blurred_image.b, start, here, p);
		}
	}

	public CustomBitmap getBlurredImage()
	{
		return blurred_image;
	}
	
	public void setManualMode(boolean manual)
	{
		isManualMode=manual;
	}
	
	/**
	 * The new bitmap is pinned as in use and the previous one is released before the field is
	 * replaced; the order matters because UnlockBitmapRelease acts on whatever the field holds.
	 */
	public void setBlurredImage(CustomBitmap b)
	{
		b.canBeRecycled=false;
		UnlockBitmapRelease();
		blurred_image=b;
	}

	public void setBlurBottomOffset(float p)
	{
		bottom_blur=p;
		invalidate();
	}
	
	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
	}
	
	/**
	 * Any running task is cancelled first; a cancelled AsyncTask skips onPostExecute, so a stale
	 * result never replaces the newer one.
	 */
	private void UpdateImageBlur()
	{
		if(img!=null && !isInEditMode())
		{		
			if(blurTask!=null)
				blurTask.cancel(true);
			blurTask=new BlurTask();
			blurTask.execute(img);
		}
	}
	
	@Override
	public void setImageBitmap(Bitmap bm)
	{
		super.setImageBitmap(bm);

		cancelBlurring();
		// Manual mode keeps the caller's blurred image and shows it fully opaque; automatic mode
		// drops it so invalidate below starts a new blur.
		if(isManualMode)
		{
			blur_opacity=1;
		}
		else
		{
			UnlockBitmapRelease();
			blurred_image=null;
			blur_opacity=0;
		}
		// img must be assigned before invalidate, which reads it to decide whether to blur.
		img=bm;
		invalidate();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void cancelBlurring()
	{
		if(blurTask!=null)
			blurTask.cancel(true);
		if(fadeAnimation!=null && Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
			fadeAnimation.cancel();
		fadeAnimation=null;
	}
	
	void UnlockBitmapRelease()
	{
		if(blurred_image!=null)
			blurred_image.canBeRecycled=true;
	}

	/**
	 * Each call while img exists, no blur result is stored yet and the view is in automatic mode
	 * restarts the blur task, so repeated invalidates before it finishes cancel and relaunch it.
	 */
	@Override
	public void invalidate()
	{
		if(img!=null && blurred_image==null && !isManualMode)
			UpdateImageBlur();
		super.invalidate();
	}

	/**
	 * Scales the source by the larger of the two ratios so it covers the target, then centres it,
	 * cropping the overflow. E.g. 200x100 into 100x100: scale max(0.5, 1) = 1, left = (100 - 200)
	 * / 2 = -50, so 50 pixels are cut from each side.
	 */
	public Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) 
	{
		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();

		float xScale = (float) newWidth / sourceWidth;
		float yScale = (float) newHeight / sourceHeight;
		float scale = Math.max(xScale, yScale);

		float scaledWidth = scale * sourceWidth;
		float scaledHeight = scale * sourceHeight;

		float left = (newWidth - scaledWidth) / 2;
		float top = (newHeight - scaledHeight) / 2;

		RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

		Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
		Canvas canvas = new Canvas(dest);
		canvas.drawBitmap(source, null, targetRect, null);
		return dest;
	}
	


	private boolean canBlur=true;
	/**
	 * Passing true restarts blurring from img at once, even if a blurred image already exists;
	 * with no image yet, the blur starts when one is set.
	 */
	public void canBlur(boolean blur)
	{
		if(blur)
		{
			cancelBlurring();
			UpdateImageBlur();
			canBlur=true;
		}
		else
			canBlur=false;
	}

	/**
	 * Animates blur_opacity from 0 to 1 over 500 ms and redraws on each frame; on platforms
	 * without ValueAnimator the blur appears at once.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void fadeBlur()
	{
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
		{
			if(fadeAnimation!=null)
				fadeAnimation.cancel();
			fadeAnimation=ValueAnimator.ofFloat(0, 1);
			fadeAnimation.setDuration(500);
			fadeAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					blur_opacity=(Float)animation.getAnimatedValue();
					postInvalidate();

				}
			});
			fadeAnimation.start();
		}
		else
			blur_opacity=1;
	}


	/**
	 * The background step runs at minimum thread priority and passes 25 to
	 * BlurUtils.CreateBlurredImage; onPostExecute runs on the UI thread.
	 */
	class BlurTask extends AsyncTask<Bitmap, Void, Bitmap>
	{
		@Override
		protected Bitmap doInBackground(Bitmap... args) 
		{
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			return BlurUtils.CreateBlurredImage(getContext(), args[0], 25);
		}

		@Override
		protected void onPostExecute(Bitmap result_in)
		{
			// The previous blurred image, if any, is marked recyclable before the new result
			// replaces it.
			UnlockBitmapRelease();
				blurred_image=new CustomBitmap(result_in);
				fadeBlur();
		}
	}


	/**
	 * Pairs a bitmap with a flag that gates recycle, so a bitmap the view still draws is not
	 * recycled.
	 */
	public class CustomBitmap
	{
		public Bitmap b;
		public boolean canBeRecycled=false;
		public CustomBitmap(Bitmap b)
		{
			this.b=b;
		}

		public boolean isRecycled()
		{
			return b.isRecycled();
		}

		/**
		 * Returns false and leaves the bitmap alone while canBeRecycled is false.
		 */
		public boolean recycle()
		{
			if(canBeRecycled)
			{
				b.recycle();
				return true;
			}
			else
				return false;
		}

	}


   

}
