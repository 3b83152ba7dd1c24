/*
 * Runs a photo background eraser screen on a shared bitmap. Mode buttons set `editMode`, and the
 * image view's touch listener converts each touch into image coordinates and paints on
 * `mainCanvas` or `repairCanvas` with PorterDuff paints. When a stroke ends, a copy of
 * `editBitmap` is pushed as a file path onto `undoList` and kept in an LRU cache, and undo and
 * redo move paths between `undoList` and `redoList` and repaint from the cache. Heavy setup runs
 * in `InitEraserTask` on the first `onResume`. Bitmaps, seek bars and the image view are static so
 * the task and helper classes can reach them.
 */
package banana.apps.dev.changephotobackground;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import unnamed.BitmapFileStore;
import unnamed.BitmapLruCache;
import unnamed.ClearRedoTask;
import unnamed.InitEraserTask;
import unnamed.ProgressLoadTask;
import unnamed.RedoLoadTask;
import unnamed.RegionExtractor;
import unnamed.SaveAndTrimTask;
import unnamed.UndoLoadTask;

/**
 * Activity that owns the edit canvases, the undo and redo path lists and the mode buttons, with
 * static helpers that expose some members to task classes.
 */
public class EraserActivity extends Activity
{
  /**
   * Static bitmaps shared with the task classes: the manual and repair code reads `originalBitmap`
   * and `editBitmap`, `pushUndoState` snapshots `editBitmap`, and repair copies from
   * `backgroundBitmap`.
   */
  public static Bitmap originalBitmap;
  public static Bitmap editBitmap;
  public static Bitmap sourceImage;
  public static Bitmap backgroundBitmap;

  /**
   * Transform used by `cropAtCursor` to map the cursor point. These are private and only assigned
   * in the constructor, so they keep scale 1, angle 0 and offset 0.
   */
  private static float imageScale;
  private static float rotationAngle;
  private static float rotationOffset;
  private static float imageOffsetX;
  private static float imageOffsetY;
  
  /**
   * Current tool as a string checked with `matches` in the touch listener: "Menual", "Auto",
   * "Repair", "Zoom" or "Extract". The spelling "Menual" must match in every place it is used.
   */
  String editMode;
  
  /**
   * Eraser diameter in dip, taken from `sizeSeekBar` (0 to 50). It defaults to 15 in `onCreate`
   * and is restored after recreation.
   */
  double eraserWidthDip;
  
  public double imageWidth;
  public double imageHeight;

  public static SeekBar offsetSeekBar;
  public static SeekBar sizeSeekBar;
  public static EraserImageView eraserImageView;
  
  /**
   * Brush diameter in image pixels, fixed at ACTION_DOWN from the cursor radius and reused for the
   * strokes and dirty rectangles of the same gesture.
   */
  double brushSize;
  Paint eraserPaint;
  
  /**
   * Image coordinates of the previous touch point, so each ACTION_MOVE draws a line segment from
   * here to the new point.
   */
  double lastX, lastY;

  public Canvas mainCanvas;
  /**
   * Holds bitmaps keyed by undo file path, so undo and redo can repaint without a load task when
   * the entry is still in memory.
   */
  public LruCache bitmapCache;

  /**
   * Newest state at index 0. The last entry is the oldest state, so the button count leaves one
   * entry out.
   */
  public ArrayList<String> undoList;
  /**
   * States undone most recently, at index 0. `mainRedo` takes from the front and `undo` pushes to
   * the front.
   */
  public ArrayList<String> redoList;

  /**
   * Id of the selected mode button saved in the instance state. On a fresh start it is the manual
   * button, and `extractorButtonId` stays 0.
   */
  int eraserButtonId;
  int extractorButtonId;
  
  Button autoButton;
  /**
   * Opaque blue brush with SRC mode and no anti-aliasing. It is configured here and reached by no
   * code in this class.
   */
  Paint blueBrushPaint;
  Button manualButton;
  Button zoomButton;
  
  Button repairButton;
  public Canvas repairCanvas;
  public static Bitmap extractorBitmap;

  /**
   * Opaque white brush that makes the repair stroke opaque in the mask on `repairCanvas`.
   */
  Paint repairPaint;
  /**
   * Bounding box of the current repair stroke in image pixels, clamped to the image, so each step
   * redraws only that region.
   */
  Rect dirtyRect;
  Paint srcInPaint;
  Paint srcPaint;
  Paint maskPaint;
  
  Button extractorButton;
  LinearLayout extractorPanel;
  public Canvas extractorCanvas;
  public ArrayList<String> extractorUndoList;
  public ArrayList<String> extractorRedoList;
  
  TextView sizeTitleTextView;
  TextView sizeValueTextView;
  TextView offsetTitleTextView;
  
  Button undoButton;
  Button redoButton;
  
  
  /**
   * Colour similarity threshold for Auto mode, shared with `sizeSeekBar` while Auto is selected.
   * Defaults to 25.
   */
  double autoThreshold;
  Button backgroundColorButton;
  
  /**
   * True when the dark checkerboard is shown. `toggleBackground` flips it, and `setupListeners`
   * starts it at false.
   */
  Boolean backgroundDark;

  /**
   * Guards `onResume` so `InitEraserTask` starts once per activity instance.
   */
  Boolean initialized = false;

  
  public Button doneButton;
  public Button titleBackButton;
  FrameLayout canvasFrameLayout;
  String statusText = "";
  
  private AdView adView;
  InterstitialAd interstitialAd;
  
  /**
   * Resets the static transform each time an instance is created, because static fields outlive
   * the previous activity.
   */
  public EraserActivity()
  {
    editMode = "Menual";
    
    imageScale = 1;
    
    rotationAngle = 0;
    rotationOffset = 0;
    
    imageOffsetX = 0;
    imageOffsetY = 0;
  }

  @Override
  public void onPause()
  {
      if(adView != null)
      {
          adView.pause();
      }
      super.onPause();
  }

  @Override
  public void onDestroy()
  {
      if(adView != null)
      {
          adView.destroy();
      }
      super.onDestroy();
  }
  
  /**
   * Builds a new interstitial and starts loading it. Callers check `isLoaded` before showing, and
   * each close handler calls this again so the next ad is ready.
   */
  private void loadInterstitialAd()
  {
      interstitialAd = new InterstitialAd(this);
      interstitialAd.setAdUnitId(getString(R.string.inst_placement));
      AdRequest adRequest = new AdRequest.Builder()
      .addTestDevice("7C0C1D9981A4240BF48AEA6884AE763F")
      .build();
      interstitialAd.loadAd(adRequest);
  }
  
  /**
   * If an ad is ready, it is shown and the activity finishes only once the ad is closed. Otherwise
   * the activity finishes at once.
   */
  @Override
  public void onBackPressed()
  {
      if(interstitialAd.isLoaded())
      {
          interstitialAd.setAdListener(new AdListener()
          {
              @Override
              public void onAdClosed()
              {
                  super.onAdClosed();
                  loadInterstitialAd();
                  EraserActivity.this.finish();
              }
          });
          interstitialAd.show();
      }
      else
      {
          finish();
          super.onBackPressed();
      }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The title bar must be removed before `setContentView`, because window features cannot be
    // requested once content is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_eraser);
    // Ad setup is wrapped in a try with an empty catch so an ad failure does not stop the screen
    // from opening.
    try
    {
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
          .addTestDevice("7C0C1D9981A4240BF48AEA6884AE763F")
          .build();
        adView.loadAd(adRequest);
        
        loadInterstitialAd();
    }
    catch (Exception ex)
    {
    }
    
    titleBackButton = findViewById(R.id.eraserTitleAndBackButton);
    offsetSeekBar = findViewById(R.id.eraserOffsetSeekBar);
    offsetTitleTextView = findViewById(R.id.eraserOffsetSeekBarTitleTextView);
    doneButton = findViewById(R.id.eraserDoneButton);
    canvasFrameLayout = findViewById(R.id.eraserFrameLayout);
    
    backgroundColorButton = findViewById(R.id.eraserBackgroundColorButton);
    eraserImageView = this.findViewById(R.id.eraserImageView);
    extractorPanel = this.findViewById(R.id.eraserExtractorPanel);
    sizeValueTextView = this.findViewById(R.id.eraserSeekBarValueTextView);
    sizeSeekBar = this.findViewById(R.id.eraserSeekBar);
    sizeTitleTextView = this.findViewById(R.id.eraserSeekBarTitleTextView);
    undoButton = this.findViewById(R.id.eraserUndoButton);
    redoButton = this.findViewById(R.id.eraserRedoButton);
    extractorButton = this.findViewById(R.id.eraserExtractorButton);
    autoButton = this.findViewById(R.id.eraserAutoButton);
    autoButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_star, 0, 0);
    manualButton = this.findViewById(R.id.eraserManualButton);
    repairButton = this.findViewById(R.id.eraserRepairButton);
    zoomButton = this.findViewById(R.id.eraserZoomButton);
    
    
    // The screen starts in manual mode, matching the default "Menual" set in the constructor.
    extractorButton.setSelected(false);
    autoButton.setSelected(false);
    manualButton.setSelected(true);
    repairButton.setSelected(false);
    zoomButton.setSelected(false);
    
    setupListeners();
    
    // The paints are built once here and reused by every touch event.
    blueBrushPaint = new Paint();
    blueBrushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    blueBrushPaint.setStrokeCap(Paint.Cap.ROUND);
    blueBrushPaint.setStrokeJoin(Paint.Join.ROUND);
    blueBrushPaint.setAntiAlias(false);
    blueBrushPaint.setColor(Color.BLUE);

    // CLEAR mode makes every pixel under the stroke fully transparent, which is what erasing does.
    // Anti-aliasing softens the edge of the cut.
    eraserPaint = new Paint();
    eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    eraserPaint.setStrokeCap(Paint.Cap.ROUND);
    eraserPaint.setStrokeJoin(Paint.Join.ROUND);
    eraserPaint.setAntiAlias(true);
    
    // Each output channel is 255 times the source alpha, clamped to 255. Any pixel with alpha
    // above zero becomes opaque white, and fully transparent pixels stay transparent, so drawing
    // with this paint yields a mask of the remaining image.
    maskPaint = new Paint();
    maskPaint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[] {
        0, 0, 0, 255, 0,
        0, 0, 0, 255, 0,
        0, 0, 0, 255, 0,
        0, 0, 0, 255, 0
    })));
    
    repairPaint = new Paint();
    repairPaint.setColor(Color.WHITE);
    repairPaint.setStrokeCap(Paint.Cap.ROUND);
    repairPaint.setStrokeJoin(Paint.Join.ROUND);
    repairPaint.setAntiAlias(true);
    
    // SRC_IN keeps the source only where the destination is already opaque, so original pixels
    // land only inside the mask.
    srcInPaint = new Paint();
    srcInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    
    srcPaint = new Paint();
    srcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    
    dirtyRect = new Rect();
    
    
    // bitmap cache
    
    final long totalMemory = Runtime.getRuntime().totalMemory();
    // Cache budget is a quarter of the heap still free, where used memory is total minus free.
    // Example: max 256 MB with 56 MB used gives (256 − 56) / 4 = 50 MB.
    final int availMemory = (int)((Runtime.getRuntime().maxMemory() -
        (totalMemory - Runtime.getRuntime().freeMemory())) / 4);
    bitmapCache = new BitmapLruCache(this, availMemory);
    
    
    //
    // Undo / Redo
    //
  
    if(savedInstanceState != null)
    {
      // After recreation the undo and redo paths are restored, so the cached or stored snapshots
      // stay reachable.
      undoList = savedInstanceState.getStringArrayList(UNDO_ARRAY_LIST);
    }
    else
    {
      undoList = new ArrayList();
    }
    
    if(savedInstanceState != null)
    {
      redoList = savedInstanceState.getStringArrayList(REDO_ARRAY_LIST);
    }
    else
    {
      redoList = new ArrayList();
    }
    
    // Size and offset controls stay disabled until a mode is selected or `enableControls` is
    // called.
    setControlsEnabled(false);
    
    // extractor
    if(savedInstanceState != null)
    {
      extractorUndoList = savedInstanceState.getStringArrayList(EXTRACTOR_UNDO_ARRAY_LIST);
    }
    else
    {
      extractorUndoList = new ArrayList();
    }
    if(savedInstanceState != null)
    {
      extractorRedoList = savedInstanceState.getStringArrayList(EXTRACTOR_REDO_ARRAY_LIST);
    }
    else
    {
      extractorRedoList = new ArrayList();
    }
    
    // The button state depends only on list sizes, so a fresh start shows both buttons disabled
    // and blank.
    updateUndoRedoButtons(false);
    
    eraserWidthDip = 15;
    autoThreshold = 25;
    
    if(savedInstanceState != null)
    {
      // On recreation the saved mode button ids are used. A fresh start falls back to the manual
      // button.
      eraserButtonId = savedInstanceState.getInt(ERASER_BUTTON_ID);
      extractorButtonId = savedInstanceState.getInt(EXTRACTOR_BUTTON_ID);
    }
    else
    {
      eraserButtonId = manualButton.getId();
    }
  }

  /**
   * Sets seek bar ranges and attaches every listener. It reads the views, so it must run after
   * they are found in `onCreate`.
   */
  public void setupListeners()
  {
    backgroundDark = false;
    
    // The offset bar runs from 0 to 90 dip and starts at the far end, so the cursor begins 90 dip
    // away from the finger.
    offsetSeekBar.setMax(90);
    offsetSeekBar.setProgress(90);
    eraserImageView.setCursorOffsetDip(offsetSeekBar.getProgress());

    sizeSeekBar.setMax(50);

    titleBackButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        showStopEditingDialog();
      }
    });
    // Clickable is turned off after the listener is attached, because attaching a listener makes
    // the view clickable again.
    titleBackButton.setClickable(false);
    
    doneButton.setClickable(false);
    doneButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
          // With a loaded interstitial, `ThirdActivity` starts only after the ad is closed.
          // Otherwise it starts at once. This activity stays on the back stack in both cases.
          if(interstitialAd.isLoaded())
          {
              interstitialAd.setAdListener(new AdListener()
              {
                  @Override
                  public void onAdClosed()
                  {
                      super.onAdClosed();
                      loadInterstitialAd();
                      Intent callThird = new Intent(EraserActivity.this, ThirdActivity.class);
                      startActivity(callThird);
                  }
              });
              interstitialAd.show();
          }
          else
          {
              Intent callThird = new Intent(EraserActivity.this, ThirdActivity.class);
              startActivity(callThird);
          }
      }
    });

    backgroundColorButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        toggleBackground();
      }
    });
    
    offsetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar)
      {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar)
      {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        // A progress of 0 is sent as 1.0 dip instead, so the cursor offset never reaches zero. For
        // example, 0 becomes 1.0 and 40 stays 40.
        if(seekBar.getProgress() == 0)
        {
          eraserImageView.setCursorOffsetDip(1.0);
          eraserImageView.invalidate();
        }
        else
        {
          eraserImageView.setCursorOffsetDip(seekBar.getProgress());
          eraserImageView.invalidate();
        }
      }
    });

    sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar)
      {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar)
      {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        updateSizeValueText();
        
        // One bar serves two values. In Auto it sets the threshold. Otherwise the progress is the
        // diameter and the cursor radius is half of it, so 30 gives radius 15.
        if(autoButton.isSelected())
        {
          autoThreshold = seekBar.getProgress();
        }
        else
        {
          eraserWidthDip = seekBar.getProgress();
          eraserImageView.setCursorRadiusDip(eraserWidthDip / 2);
        }
        
        eraserImageView.invalidate();
        
        // Moving the bar in Auto re-runs the refresh only while `autoRefreshPending` is true. Any
        // touch on the image clears that flag.
        if(autoButton.isSelected() && autoRefreshPending)
        {
          refreshAutoExtraction();
        }
      }
    });
    
    undoButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        undo();
      }
    });
    
    redoButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        mainRedo();
      }
    });
    
    //
    // setOnTouchListener
    //
    
    eraserImageView.setOnTouchListener(new View.OnTouchListener()
    {
       public boolean onTouch(View v, MotionEvent event)
       {
         // Only touches on the eraser image view are handled here.
         if(v.getId() != R.id.eraserImageView)
         {
           return false;
         }
         
         autoRefreshPending = false;
         
         // Zoom mode passes every event to the view's zoom handling and returns straight away.
         if(editMode.matches("Zoom"))
         {
           return eraserImageView.handleZoomTouch(event);
         }
         
         if(editMode.matches("Menual"))
         {
           if(event.getAction() == MotionEvent.ACTION_DOWN)
           {
             // The brush diameter comes from the cursor radius already in image pixels, so the
             // stroke keeps its size on screen at any zoom.
             brushSize = eraserImageView.getCursorRadiusOnImage() * 2;
             eraserPaint.setStrokeWidth((float) brushSize);

             double x = event.getX();
             double y = event.getY();
             // The raw touch moves the cursor first, and the stroke is then drawn at the cursor's
             // image position, not at the finger.
             eraserImageView.updateCursor(x, y);
              
             y = eraserImageView.getCursourPointYOnImage();
             x = eraserImageView.getCursorPointXOnImage();
             
              lastX = x;
              lastY = y;
              // A dot is drawn on touch down so a tap without movement still erases a circle.
              mainCanvas.drawCircle((float) x, (float) y, (float) brushSize / 2, eraserPaint);
              eraserImageView.invalidate();
            
            return true;
          }
          if(event.getAction() == MotionEvent.ACTION_MOVE)
          {
            double x = event.getX();
            double y = event.getY();
            eraserImageView.updateCursor(x, y);

            y = eraserImageView.getCursourPointYOnImage();
            x = eraserImageView.getCursorPointXOnImage();
             
              // Each move draws a segment from the last point. With round caps and joins the
              // segments form one continuous stroke even when events are far apart.
              mainCanvas.drawLine((float) lastX, (float) lastY, (float) x, (float) y, eraserPaint);
              eraserImageView.invalidate();
              lastX = x;
              lastY = y;
            
            return true;
          }
          // Only lifting the finger records a snapshot, so one undo step covers a whole stroke.
          if(event.getAction() == MotionEvent.ACTION_UP)
          {
              updateUndoRedoButtons(true);
    
              pushUndoState();
    
            return true;
          }
        }
        
        if(editMode.matches("Repair"))
        {
          // Repair rebuilds a patch on `repairCanvas`. It clears the canvas, draws the dirty
          // region of `editBitmap` as an opaque mask, adds the brush circle to that mask, and
          // copies `originalBitmap` through the mask with SRC_IN. It then copies the same region
          // of `backgroundBitmap` onto `mainCanvas` with SRC, which replaces those pixels
          // outright.
          if(event.getAction() == MotionEvent.ACTION_DOWN)
          {
            brushSize = eraserImageView.getCursorRadiusOnImage() * 2;
            repairPaint.setStrokeWidth((float) brushSize);

            double x = event.getX();
            double y = event.getY();
            eraserImageView.updateCursor(x, y);
            
            y = eraserImageView.getCursourPointYOnImage();
            x = eraserImageView.getCursorPointXOnImage();
             
            // On touch down lastX equals x, so the dirty box is the brush square around the point,
            // clamped at the edges. With x = 10 and a diameter of 30, left is max(0, 10 − 15) = 0
            // and right is 10 + 15 = 25.
            lastX = x;
            lastY = y;
            
            // update dirty rect
            dirtyRect.set(
                (int) Math.max(0, Math.min(x, lastX) - (brushSize / 2)),
                (int) Math.max(0, Math.min(y, lastY) - (brushSize / 2)),
                (int) Math.min(imageWidth, Math.max(x, lastX) + (brushSize / 2)),
                (int) Math.min(imageHeight, Math.max(y, lastY) + (brushSize / 2))
                );
            
            // step1
            repairCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);

            // step2
            // draw alpha mask
            repairCanvas.drawBitmap(
                editBitmap,
                dirtyRect,
                dirtyRect,
                maskPaint
                );
            
            // step3
            // make hole
            repairCanvas.drawCircle(
                (float) x,
                (float) y,
                (float) brushSize / 2,
                repairPaint
                );
            
            // step4
            // restore known good data
            repairCanvas.drawBitmap(
                originalBitmap,
                dirtyRect,
                dirtyRect,
                srcInPaint
                );
            
            // step5
            // combine patch and main
            mainCanvas.drawBitmap(
                backgroundBitmap,
                dirtyRect,
                dirtyRect,
                srcPaint
                );
            
            eraserImageView.invalidate();
            
            return true;
          }
          // Same steps as touch down, but the box spans from the previous point to the new one,
          // and the hole is a line.
          if(event.getAction() == MotionEvent.ACTION_MOVE)
          {
            double x = event.getX();
            double y = event.getY();
            eraserImageView.updateCursor(x, y);
            
            y = eraserImageView.getCursourPointYOnImage();
            x = eraserImageView.getCursorPointXOnImage();
             
            // update dirty rect
            dirtyRect.set(
                (int) Math.max(0, Math.min(x, lastX) - (brushSize / 2)),
                (int) Math.max(0, Math.min(y, lastY) - (brushSize / 2)),
                (int) Math.min(imageWidth, Math.max(x, lastX) + (brushSize / 2)),
                (int) Math.min(imageHeight, Math.max(y, lastY) + (brushSize / 2))
                );
            
            // step1
            repairCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);

            // step2
            // draw alpha mask
            repairCanvas.drawBitmap(
                editBitmap,
                dirtyRect,
                dirtyRect,
                maskPaint
                );
            
            // step3
            // make hole
            repairCanvas.drawLine(
                (float) lastX,
                (float) lastY,
                (float) x,
                (float) y,
                repairPaint
                );
            
            // step4
            // restore known good data
            repairCanvas.drawBitmap(
                originalBitmap,
                dirtyRect,
                dirtyRect,
                srcInPaint
                );
            
            // step5
            // combine patch and main
            mainCanvas.drawBitmap(
                backgroundBitmap,
                dirtyRect,
                dirtyRect,
                srcPaint
                );
            
            eraserImageView.invalidate();
            
            // The last point is updated after drawing, because the dirty box and the line both
            // need the old point.
            lastX = x;
            lastY = y;
            
            return true;
          }
          // The whole repair stroke becomes one undo entry.
          if(event.getAction() == MotionEvent.ACTION_UP)
          {
            pushUndoState();
            
            return true;
          }
        }
        
        if(editMode.matches("Auto"))
        {
          // In Auto, touch down and move only position the cursor. Nothing is drawn.
          if((event.getAction() == MotionEvent.ACTION_DOWN) ||
              (event.getAction() == MotionEvent.ACTION_MOVE))
          {
            double x = event.getX();
            double y = event.getY();
            eraserImageView.updateCursor(x, y);
            
            eraserImageView.invalidate();
            
            return true;
          }
          if(event.getAction() == MotionEvent.ACTION_UP)
          {
            eraserImageView.invalidate();
            
            // Lifting the finger starts `ProgressLoadTask`, which does the automatic removal from
            // the last cursor position.
            startAutoSegmentation();
            
            return true;
          }
        }
        
        if(editMode.matches("Zoom"))
        {
          if(event.getAction() == MotionEvent.ACTION_DOWN)
          {
            zoomMoveCount = 0;
          }
          else if(event.getAction() == MotionEvent.ACTION_MOVE)
          {
            zoomMoveCount++;
          }
          
          boolean ret = false;
          if(event.getPointerCount() > 1)
          {
            if(multiTouch)
            {
              ret = eraserImageView.handleZoomTouch(event);
            }
            else
            {
              multiTouch = true;
              
              if(zoomMoveCount >= 5)
              {
                if(manualButton.isSelected())
                {
                  pushUndoState();
                }
                else if(repairButton.isSelected())
                {
                  pushUndoState();
                }
                else
                {
                  // don't save extractor state
                }
              }
              else
              {
                drawExtractorState();
              }
              
              ret = false;
            }
            
            return ret;
          }
          else
          {
            if(multiTouch)
            {
              if(event.getAction() == MotionEvent.ACTION_UP)
              {
                multiTouch = false;
                
                ret = eraserImageView.handleZoomTouch(event);
              }
              else
              {
                ret = true;
              }
            }
            
            return ret;
          }
        }
        // Modes without a branch, such as "Extract", do not consume the touch.
        return false;
      }
    });
  }
  
  /**
   * Click handler for the mode buttons. It sets the mode string and then updates the buttons,
   * labels and view mode through `selectMode`.
   */
  public void onClickCalled(View view)
  {
    // Any click on another view cancels a pending auto refresh, so a later change on the size bar
    // does not re-run the refresh.
    if(view.getId() != R.id.eraserImageView)
    {
      autoRefreshPending = false;
    }
       
    if(view.getId() == extractorButton.getId())
    {
      editMode = "Extract";
    }
    else if(view.getId() == autoButton.getId())
    {
      editMode = "Auto";
    }
    else if(view.getId() == manualButton.getId())
    {
      editMode = "Menual";
    }
    else if(view.getId() == repairButton.getId())
    {
      editMode = "Repair";
    }
    else if(view.getId() == zoomButton.getId())
    {
      editMode = "Zoom";
    }
    
    selectMode(view.getId(), extractorButtonId);
    
    eraserImageView.invalidate();
  }
  
  /**
   * Undo shows the state one step older. Index 0 is the state on screen, so index 1 is painted and
   * index 0 moves to the front of `redoList`.
   */
  public void undo()
  {
    if(undoList.size() > 0)
    {
      updateUndoRedoButtons(true);

      // `undoList` must hold at least two entries here. The button is enabled only when the size
      // is above 1.
      String filePath = undoList.get(1);
      
      Bitmap bmp = (Bitmap) bitmapCache.get(filePath);
      
      if(bmp != null)
      {
        // The canvas is cleared first, so transparent areas of the snapshot stay transparent and
        // do not show old strokes.
        mainCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
        mainCanvas.drawBitmap(bmp, 0, 0, null);
        eraserImageView.invalidate();
        
        // save current layer to redo
        filePath = undoList.get(0);
        redoList.add(0, filePath);
        undoList.remove(filePath);
        
        // update UI
        updateUndoRedoButtons(true);
      }
      else
      {
        // On a cache miss the bitmap is loaded by `UndoLoadTask`, and this method leaves both
        // lists unchanged.
        new UndoLoadTask(EraserActivity.this, filePath).execute();
      }
    }
  }
  
  /**
   * Redo repaints the newest undone state and moves its path from the front of `redoList` to the
   * front of `undoList`.
   */
  public void mainRedo()
  {
    if(redoList.size() > 0)
    {
      updateUndoRedoButtons(false);

      String filePath = redoList.get(0);
      
      Bitmap bmp = (Bitmap) bitmapCache.get(filePath);
      
      if(bmp != null)
      {
        mainCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
        mainCanvas.drawBitmap(bmp, 0, 0, null);
        eraserImageView.invalidate();
        
        // save current layer on undo
        undoList.add(0, filePath);
        redoList.remove(filePath);
        
        // update UI
        updateUndoRedoButtons(true);
      }
      else
      {
        // On a cache miss `RedoLoadTask` loads the file, and the list changes are left to that
        // task path.
        new RedoLoadTask(EraserActivity.this, filePath).execute();
      }
    }
  }

  /**
   * Bundle keys shared by `onCreate`, `onSaveInstanceState` and `onRestoreInstanceState`.
   */
  static final String ERASER_BUTTON_ID = "KEY_OF_SELECTED_ERASER_BUTTON_ID";
  static final String EXTRACTOR_BUTTON_ID = "KEY_OF_SELECTED_EXTRACTOR_BUTTON_ID";
  static final String UNDO_ARRAY_LIST = "KEY_OF_UNDO_ARRAY_LIST_ERASER";
  static final String REDO_ARRAY_LIST = "KEY_OF_REDO_ARRAY_LIST_ERASER";
  static final String EXTRACTOR_UNDO_ARRAY_LIST = "KEY_OF_UNDO_ARRAY_LIST_EXTRACTOR";
  static final String EXTRACTOR_REDO_ARRAY_LIST = "KEY_OF_REDO_ARRAY_LIST_EXTRACTOR";

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putStringArrayList(UNDO_ARRAY_LIST, undoList);
    outState.putStringArrayList(REDO_ARRAY_LIST, redoList);
    outState.putStringArrayList(EXTRACTOR_UNDO_ARRAY_LIST, extractorUndoList);
    outState.putStringArrayList(EXTRACTOR_REDO_ARRAY_LIST, extractorRedoList);
    
    // Starts from the stored id and ends with the last selected button in the order auto, manual,
    // repair, zoom. When no button is selected, the stored id is kept.
    int selectedButtonId = eraserButtonId;
    for(Button button : new Button[] { autoButton, manualButton, repairButton, zoomButton })
    {
      if(button.isSelected())
      {
        selectedButtonId = button.getId();
      }
    }
    outState.putInt(ERASER_BUTTON_ID, selectedButtonId);
    outState.putInt(EXTRACTOR_BUTTON_ID, extractorButtonId);
    
    // Brush width and threshold are saved under literal keys, and `onRestoreInstanceState` reads
    // them with the same strings.
    outState.putDouble("KEY_OF_ERASER_WIDTH_DIP", eraserWidthDip);
    outState.putDouble("KEY_OF_AUTO_THRESHOLD", autoThreshold);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    
    try
    {
      // Restore runs after `onCreate`, so these saved values replace the defaults of 15 and 25 set
      // there.
      eraserWidthDip = savedInstanceState.getDouble("KEY_OF_ERASER_WIDTH_DIP");
      autoThreshold = savedInstanceState.getDouble("KEY_OF_AUTO_THRESHOLD");
    }
    catch(Exception ex)
    {
    }
  }


  @Override
  protected void onStart()
  {
    super.onStart();
  }
  
  /**
   * Back is consumed here and returns true. If an ad is loaded it is shown, and the stop dialog
   * opens either way, so it may sit behind the ad.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean ret = true;

    if(keyCode == KeyEvent.KEYCODE_BACK)
    {
        if(interstitialAd.isLoaded())
        {
            interstitialAd.setAdListener(new AdListener()
            {
                @Override
                public void onAdClosed()
                {
                    super.onAdClosed();
                    loadInterstitialAd();
                }
            });
            interstitialAd.show();
        }
        
        showStopEditingDialog();
    }
    else
    {
      ret = super.onKeyDown(keyCode, event);
    }
    
    return ret;
  }

  final void startAutoSegmentation()
  {
    new ProgressLoadTask(this).execute();
  }

  public Boolean autoRefreshPending = false;
  
  /**
   * Records the result of a finished auto pass as an undo step (only once per `runWaterShed`
   * result, because the flag is cleared), then resets the view's original bitmap and starts
   * `ClearRedoTask`.
   */
  final void refreshAutoExtraction()
  {
    extractionRunning = false;

    // `waterShedDone` is cleared before the push, so a second refresh does not store the same
    // result twice.
    if(waterShedDone)
    {
      waterShedDone = false;
      pushUndoState();
    }
    
    updateUndoRedoButtons(true);
    
    eraserImageView.setOriginalBitmap(originalBitmap);
    
    new ClearRedoTask(EraserActivity.this).execute();
  }

  int zoomMoveCount = 0;
  public long maxUndoRedoCount = 10;
  Boolean multiTouch = false;
  
  Boolean extractionRunning = false;
  Boolean waterShedDone = false;

  /**
   * Applies a mode. It marks one button selected, sets the size bar title and value for that mode,
   * tells the view its mode number (Auto 1, manual 2, repair 3, zoom 4), and enables or disables
   * the controls.
   */
  public final void selectMode(int id, int selectedExtractorButtonId)
  {
    if(id == autoButton.getId())
    {
      autoButton.setSelected(true);
      manualButton.setSelected(false);
      repairButton.setSelected(false);
      zoomButton.setSelected(false);
      
      sizeTitleTextView.setText("Threshold of similar Color");
      // The bar shows the threshold in Auto and the brush width in manual and repair, so switching
      // modes puts each value back on the same bar.
      sizeSeekBar.setProgress((int)autoThreshold);
      updateSizeValueText();
      
      eraserImageView.setMode(1);
      eraserImageView.setCursorMarkerEnabled(true);
      
      updateUndoRedoButtons(true);
      setControlsEnabled(true);
    }
    else if(id == manualButton.getId())
    {
      autoButton.setSelected(false);
      manualButton.setSelected(true);
      repairButton.setSelected(false);
      zoomButton.setSelected(false);

      sizeTitleTextView.setText("Manual Size");
      sizeSeekBar.setProgress((int) eraserWidthDip);
      updateSizeValueText();
      
      eraserImageView.setMode(2);
      eraserImageView.setCursorMarkerEnabled(false);
      
      updateUndoRedoButtons(true);
      setControlsEnabled(true);
    }
    else if(id == repairButton.getId())
    {
      autoButton.setSelected(false);
      manualButton.setSelected(false);
      repairButton.setSelected(true);
      zoomButton.setSelected(false);
      
      sizeTitleTextView.setText("Repair Size");
      sizeSeekBar.setProgress((int) eraserWidthDip);
      updateSizeValueText();
      
      eraserImageView.setMode(3);
      eraserImageView.setCursorMarkerEnabled(true);
      
      updateUndoRedoButtons(true);
      setControlsEnabled(true);
    }
    else if(id == zoomButton.getId())
    {
      // Zoom clears the title and disables the size and offset controls, because pinch and drag
      // need no brush.
      sizeTitleTextView.setText("");

      extractorButton.setSelected(false);
      autoButton.setSelected(false);
      manualButton.setSelected(false);
      repairButton.setSelected(false);
      zoomButton.setSelected(true);
      
      eraserImageView.setMode(4);
      
      updateUndoRedoButtons(false);
      setControlsEnabled(false);
    }
    
    else if(id == extractorButton.getId())
    {
      // The extractor branch needs a non-empty `undoList`. `get(size - 1)` throws on an empty
      // list.
      String filePath = undoList.get(undoList.size() - 1);
      Bitmap bmp = CropImage.croppedBitmap;

      // When a cropped bitmap exists, it replaces the canvas contents. The branch then switches to
      // manual mode.
      if(bmp != null)
      {
        mainCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
        mainCanvas.drawBitmap(bmp, 0, 0, null);
        
        filePath = undoList.get(0);
        
        updateUndoRedoButtons(true);
      }

      onClickCalled(manualButton);
    }
  }

  /**
   * Records the current `editBitmap` as the newest undo entry. The copy is made before any later
   * stroke changes the bitmap, is cached under a new path, and is passed to `SaveAndTrimTask` with
   * that path.
   */
  @SuppressLint("NewApi")
  void pushUndoState()
  {
    updateUndoRedoButtons(true);

    // An independent mutable ARGB_8888 copy is needed, because `editBitmap` keeps changing with
    // later strokes.
    Bitmap bmp = editBitmap.copy(Bitmap.Config.ARGB_8888, true);
    String filePath = BitmapFileStore.newUndoFileName();

    // The path is added at index 0, because undo reads index 0 as the current state and index 1 as
    // the one before it.
    undoList.add(0, filePath);
    bitmapCache.put(filePath, bmp);

    new SaveAndTrimTask(EraserActivity.this, bmp, filePath).execute();          
  }
  
  /**
   * Static wrappers like this let task classes that hold an activity reach its members.
   */
  public static void saveEditorState(EraserActivity activity)
  {
    activity.pushUndoState();
  }

  /**
   * Resumes the banner ad and starts `InitEraserTask` only on the first resume of this instance,
   * guarded by `initialized`.
   */
  @Override
  protected void onResume()
  {
    super.onResume();
    
    if(adView != null)
    {
      adView.resume();
    }
      
    if(initialized == false)
    {
      initialized = true;
      
      new InitEraserTask(this).execute();
    }
  }
  
  /**
   * Reads every ARGB pixel of `sourceImage` into an array and writes it into `editBitmap`, then
   * sets `waterShedDone` so the next `refreshAutoExtraction` pushes an undo step. It assumes
   * `editBitmap` is mutable and at least as large as `sourceImage`, and that `backgroundBitmap` is
   * also that large.
   */
  public final boolean runWaterShed()
  {
    boolean ret = false;
    int w = sourceImage.getWidth();
    int h = sourceImage.getHeight();
    int[] targetData = new int[w * h];
    int[] backgroundData = new int[w * h];

    sourceImage.getPixels(targetData, 0, w, 0, 0, w, h);
    backgroundBitmap.getPixels(backgroundData, 0, w, 0, 0, w, h);
    
    ret = true;
    
    if(ret)
    {
      editBitmap.setPixels(targetData, 0, w, 0, 0, w, h);
    }
    
    waterShedDone = ret;

    return ret;
  }
  
  /**
   * Inverts an on-screen transform for one point. It removes the offset, scales by 1/scale about
   * the pivot, and rotates by −angle about the pivot. Example: point (70, 50), offset (10, 0),
   * scale 2, pivot (50, 50), angle 0 gives (60, 50), then (55, 50).
   */
  private static float[] mapPointThroughMatrix(float x, float y,
      float angle, float offsetX, float offsetY, float scale,
      float pivotX, float pivotY)
  {
    Matrix touchToImageViewMatrix = new Matrix();

    touchToImageViewMatrix.postTranslate(-offsetX, -offsetY);
    touchToImageViewMatrix.postScale(1 / scale, 1 / scale, pivotX, pivotY);
    touchToImageViewMatrix.postRotate(-angle, pivotX, pivotY);

    float[] tempArray = new float[] { x, y };
    touchToImageViewMatrix.mapPoints(tempArray);
    
    return tempArray;
  }
  
  public static Bitmap extractedBitmap;
  
  /**
   * Extracts the region under the cursor into `extractedBitmap` and returns true. It returns
   * false, leaving `extractedBitmap` unchanged, when the cursor is outside `editBitmap` or the
   * pixel there is fully transparent.
   */
  public static Boolean cropAtCursor(EraserActivity activity)
  {
    Boolean ret;
    
    int x = (int) eraserImageView.getCursorPointXOnImage();
    int y = (int) eraserImageView.getCursourPointYOnImage();
    
    // The pixel at the cursor must be inside the bitmap and not fully transparent before it is
    // read. `getPixel` throws for coordinates outside the bitmap.
    if( (x > 0) &&
        (y > 0) &&
        (x < editBitmap.getWidth()) &&
        (x >= 0) &&
        (y < editBitmap.getHeight()) &&
        (y >= 0) &&
        (Color.alpha(editBitmap.getPixel(x, y)) != 0) )
    {
      // The pivot is the bitmap centre in integer pixels. With the constructor's values (scale 1,
      // angles 0, offsets 0) the point comes back unchanged, so (40, 60) stays (40, 60).
      float[] values = mapPointThroughMatrix(
          x, y,
          rotationAngle + rotationOffset,
          imageOffsetX, imageOffsetY,
          imageScale,
          editBitmap.getWidth() / 2,
          editBitmap.getHeight() / 2
          );

      extractedBitmap = RegionExtractor.extract(
          editBitmap,
          (int) values[0],
          (int) values[1],
          editBitmap.getWidth(),
          editBitmap.getHeight());
      
      ret = true;
    }
    else
    {
      ret = false;
    }
    
    return ret;
  }
  
  /**
   * Repaints `extractorCanvas` from the newest extractor undo path. On a cache miss it uses
   * `CropImage.croppedBitmap` and caches it under that path.
   */
  @SuppressLint("NewApi")
  private void drawExtractorState()
  {
    if(extractorUndoList.size() > 0)
    {
      String filePath = extractorUndoList.get(0);
      Bitmap bmp = (Bitmap) bitmapCache.get(filePath);
      if(bmp == null)
      {
        bmp = CropImage.croppedBitmap;
        
        bitmapCache.put(filePath, bmp);        
      }
      
      extractorCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
      extractorCanvas.drawBitmap(bmp, 0, 0, null);
      eraserImageView.invalidate();
    }
  }
  
  public static int getEraserButtonId(EraserActivity activity)
  {
    return activity.eraserButtonId;
  }

  public static void refreshUndoRedo(EraserActivity activity)
  {
    activity.updateUndoRedoButtons(true);
  }

  public static void enableControls(EraserActivity activity)
  {
    activity.setControlsEnabled(true);
  }

  
  public static int getExtractorButtonId(EraserActivity activity)
  {
    return activity.extractorButtonId;
  }

  /**
   * Undo is enabled only with more than one entry. Redo is enabled with any entry. Each button
   * shows its step count, and a disabled button shows an empty label.
   */
  public void updateUndoRedoButtons(Boolean enable)
  {
    if(undoList.size() >  1)
    {
      // limit to 1 to ignore original state
      undoButton.setEnabled(true);
      // For example, four snapshots show "3" on the undo button.
      undoButton.setText("" + (undoList.size() - 1));
    }
    else
    {
      undoButton.setEnabled(false);
      undoButton.setText("");
    }
    
    if(redoList.size() > 0)
    {
      redoButton.setEnabled(true);
      redoButton.setText("" + redoList.size());
    }
    else
    {
      redoButton.setEnabled(false);
      redoButton.setText("");
    }
  }

  /**
   * Enables or disables the size bar, the offset bar and their labels together. The mode buttons
   * and the undo and redo buttons are not affected.
   */
  public void setControlsEnabled(Boolean enabled)
  {
    sizeValueTextView.setEnabled(enabled);
    sizeTitleTextView.setEnabled(enabled);
    sizeSeekBar.setEnabled(enabled);
    offsetSeekBar.setEnabled(enabled);
    offsetTitleTextView.setEnabled(enabled);
  }

  public void updateSizeValueText()
  {
    int val = sizeSeekBar.getProgress();
    
    // Values below 10 get a leading space, so 5 shows " 5" and 15 shows "15", keeping the label's
    // width about the same.
    if(val < 10)
    {
      sizeValueTextView.setText(" " + val);
    }
    else
    {
      sizeValueTextView.setText("" + val);
    }
  }

  public void toggleBackground()
  {
    Resources res = getResources();
    
    // Swaps the checkerboard behind the canvas. The button icon shows the other variant, the one
    // the next tap switches to.
    if(backgroundDark)
    {
      canvasFrameLayout.setBackgroundDrawable(
          res.getDrawable(R.drawable.transparent_repeat_bright));

      backgroundColorButton.setCompoundDrawablesWithIntrinsicBounds(0,
          R.drawable.transparent_2x2_r_dark, 0, 0);
      
      backgroundDark = false;
    }
    else
    {
      canvasFrameLayout.setBackgroundDrawable(
          res.getDrawable(R.drawable.transparent_repeat_dark));

      backgroundColorButton.setCompoundDrawablesWithIntrinsicBounds(0,
          R.drawable.transparent_2x2_r_bright, 0, 0);
      
      backgroundDark = true;
    }
  }
  
  public void showStopEditingDialog()
  {
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
    dialogBuilder.setTitle("Stop Editing ?");
    dialogBuilder.setMessage("You will lose the edited image.");
    
    // The positive button only closes the dialog, and editing goes on.
    dialogBuilder.setPositiveButton("Cancel", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        dialog.cancel();
      }
    });
    // The negative button finishes the activity without saving, as the message warns.
    dialogBuilder.setNegativeButton("Stop Editing", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        finish();
      }
    });
    
    dialogBuilder.show();
  }
}
