/*
 * Renders the edit bitmap through one matrix that updateMatrix rebuilds from the view size and the
 * scale and offset fields. The brush cursor is converted between view and bitmap coordinates
 * through the inverse of that matrix. Callers set the bitmaps, mode and cursor sizes through the
 * setters and feed finger points to updateCursor. dispatchTouchEvent tracks whether a finger is
 * down, so onDraw shows the cursor only then. In zoom mode, handleZoomTouch changes scale and
 * offset directly and redraws.
 */
package banana.apps.dev.changephotobackground;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import unnamed.ImageMatrixUpdateListener;

/**
 * The editor's canvas: draws the picture being edited fitted into the view, scaled by scale about
 * the view's centre and shifted by offsetX, offsetY, with the cursor that the brush works at.
 */
public class EraserImageView extends View
{
  Bitmap bitmap;
  Bitmap markerBitmap;
  /**
   * Drawn faintly under the edit bitmap, and only in Repair mode.
   */
  Bitmap originalBitmap;

  float scale = 1;
  float offsetX = 0;
  float offsetY = 0;

  // 1 Auto, 2 Manual, 3 Repair, 4 Zoom
  int mode;
  boolean cursorMarkerEnabled;
  boolean fingerDown;

  /**
   * Both are in dip; density() turns them into view pixels where they are used.
   */
  double cursorOffsetDip;
  double cursorRadiusDip;
  float cursorX, cursorY;

  // zoom gesture state
  float lastX, lastY;
  float lastSpan;

  final Matrix drawMatrix = new Matrix();
  final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
  final Paint faintPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
  final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public EraserImageView(Context context)
  {
    this(context, null);
  }

  public EraserImageView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    faintPaint.setAlpha(80);
    cursorPaint.setStyle(Paint.Style.STROKE);
    cursorPaint.setStrokeWidth(2);
    cursorPaint.setColor(Color.RED);
  }

  public void setBitmap(Bitmap bitmap)
  {
    this.bitmap = bitmap;
    invalidate();
  }

  /**
   * Only setBitmap invalidates; the changes from the other setters appear at the next redraw.
   */
  public void setMarkerBitmap(Bitmap bitmap)
  {
    markerBitmap = bitmap;
  }

  public void setOriginalBitmap(Bitmap bitmap)
  {
    originalBitmap = bitmap;
  }

  public void setMode(int mode)
  {
    this.mode = mode;
  }

  public void setCursorMarkerEnabled(boolean enabled)
  {
    cursorMarkerEnabled = enabled;
  }

  public void setScale(float scale)
  {
    this.scale = scale;
  }

  public void setOffsetX(float offsetX)
  {
    this.offsetX = offsetX;
  }

  public void setOffsetY(float offsetY)
  {
    this.offsetY = offsetY;
  }

  public void setCursorOffsetDip(double dip)
  {
    cursorOffsetDip = dip;
  }

  public void setCursorRadiusDip(double dip)
  {
    cursorRadiusDip = dip;
  }

  float density()
  {
    return getResources().getDisplayMetrics().density;
  }

  /** The finger's point in view pixels; the cursor sits the offset above it. */
  public void updateCursor(double x, double y)
  {
    cursorX = (float) x;
    // An offset of 30 dip at density 2 puts the cursor 60 px above the finger.
    cursorY = (float) (y - cursorOffsetDip * density());
  }

  /** Fit the bitmap into the view (aspect kept, centred), then apply the user's scale and offset. */
  Matrix updateMatrix()
  {
    drawMatrix.reset();
    if(bitmap != null)
    {
      // Example: a 200 x 100 bitmap in a 400 x 800 view gives fit 2, a 400 x 200 image moved down
      // 300 px to centre it; the user scale then pivots on (200, 400).
      float fit = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
      drawMatrix.postScale(fit, fit);
      drawMatrix.postTranslate((getWidth() - bitmap.getWidth() * fit) / 2, (getHeight() - bitmap.getHeight() * fit) / 2);
      drawMatrix.postScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
      drawMatrix.postTranslate(offsetX, offsetY);
    }
    return drawMatrix;
  }

  float[] cursorOnImage()
  {
    Matrix inverse = new Matrix();
    // Maps the cursor back into bitmap pixels; with no bitmap the matrix is the identity, so the
    // point comes back unchanged.
    updateMatrix().invert(inverse);
    float[] point = new float[] { cursorX, cursorY };
    inverse.mapPoints(point);
    return point;
  }

  public float getCursorPointXOnImage()
  {
    return cursorOnImage()[0];
  }

  public float getCursourPointYOnImage()
  {
    return cursorOnImage()[1];
  }

  public float getCursorRadiusOnImage()
  {
    // mapRadius(1) is how many view pixels one bitmap pixel spans (fit times scale); a 40 px
    // cursor over a span of 2 gives a radius of 20 bitmap pixels.
    return (float) (cursorRadiusDip * density()) / updateMatrix().mapRadius(1);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event)
  {
    int action = event.getActionMasked();
    // Set before the view handles the event, so the invalidate below draws the cursor during the
    // touch and drops it on release.
    fingerDown = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
    boolean handled = super.dispatchTouchEvent(event);
    invalidate();
    return handled;
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    if(bitmap == null)
    {
      return;
    }
    Matrix m = updateMatrix();
    // Layers from the bottom are the faint original in Repair, then the edit bitmap, then the
    // marker bitmap, all through the same matrix so they line up.
    if(mode == 3 && originalBitmap != null)
    {
      canvas.drawBitmap(originalBitmap, m, faintPaint);
    }
    canvas.drawBitmap(bitmap, m, bitmapPaint);
    if(markerBitmap != null)
    {
      canvas.drawBitmap(markerBitmap, m, bitmapPaint);
    }
    // No cursor is drawn in zoom mode (4) or before any mode is set (0).
    if(fingerDown && mode >= 1 && mode <= 3)
    {
      canvas.drawCircle(cursorX, cursorY, (float) (cursorRadiusDip * density()), cursorPaint);
      if(cursorMarkerEnabled)
      {
        canvas.drawLine(cursorX - 5, cursorY, cursorX + 5, cursorY, cursorPaint);
        canvas.drawLine(cursorX, cursorY - 5, cursorX, cursorY + 5, cursorPaint);
      }
    }
  }

  /** One finger pans, two fingers pinch-zoom about their midpoint; a zoom-out below 1 springs back. */
  public boolean handleZoomTouch(MotionEvent event)
  {
    switch(event.getActionMasked())
    {
      case MotionEvent.ACTION_DOWN:
        lastX = event.getX();
        lastY = event.getY();
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        lastX = (event.getX(0) + event.getX(1)) / 2;
        lastY = (event.getY(0) + event.getY(1)) / 2;
        // The first span of a pinch; the moves divide by it.
        lastSpan = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        break;
      case MotionEvent.ACTION_MOVE:
        if(event.getPointerCount() > 1)
        {
          float midX = (event.getX(0) + event.getX(1)) / 2;
          float midY = (event.getY(0) + event.getY(1)) / 2;
          float span = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
          // With no recorded span the factor stays 1, and the move only pans.
          float factor = lastSpan > 0 ? span / lastSpan : 1;
          // Scaling about the midpoint moves the offset too; then the midpoint's own move pans.
          scale *= factor;
          // Keeps the content under the midpoint in place: with width 400, offset 0, midpoint 300
          // and factor 2, offsetX becomes 2 * (200 - 300) + 300 - 200 = -100, so what was at 300
          // is still drawn at 300.
          offsetX = factor * (getWidth() / 2f + offsetX - midX) + midX - getWidth() / 2f + midX - lastX;
          offsetY = factor * (getHeight() / 2f + offsetY - midY) + midY - getHeight() / 2f + midY - lastY;
          lastX = midX;
          lastY = midY;
          lastSpan = span;
        }
        else
        {
          offsetX += event.getX() - lastX;
          offsetY += event.getY() - lastY;
          lastX = event.getX();
          lastY = event.getY();
        }
        invalidate();
        break;
      case MotionEvent.ACTION_POINTER_UP:
        // Pan on from the finger that stays.
        int stays = event.getActionIndex() == 0 ? 1 : 0;
        lastX = event.getX(stays);
        lastY = event.getY(stays);
        break;
      case MotionEvent.ACTION_UP:
        // Springs back only from a zoom-out; a zoom-in stays where it was released.
        if(scale < 1)
        {
          ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(
              PropertyValuesHolder.ofFloat("scale", scale, 1),
              PropertyValuesHolder.ofFloat("offsetX", offsetX, 0),
              PropertyValuesHolder.ofFloat("offsetY", offsetY, 0));
          animator.addUpdateListener(new ImageMatrixUpdateListener(this));
          animator.start();
        }
        break;
    }
    // Always consumes the event, so the rest of the gesture keeps arriving.
    return true;
  }
}
