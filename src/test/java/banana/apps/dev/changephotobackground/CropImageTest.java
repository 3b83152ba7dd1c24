/*
 * Robolectric tests that drive CropImage through the picker round trip with a real PNG written to
 * the cache directory. They check what the Crop button stores in CropImage.croppedBitmap and which
 * activity it starts. The test picture encodes each pixel's position in its colour, so a crop's
 * first pixel tells where the crop begins in the original. Further cases cover downsampling of a
 * large picture, a file that isn't an image, a cancelled pick, and the back key while zoomed.
 */
package banana.apps.dev.changephotobackground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageTest {
    /** Answers the activity's photo pick with the file, and waits until the picture is decoded. */
    static Dialog answerPick(Activity activity, File photo) throws InterruptedException {
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // Hands back a file URI as the picker's result, which makes onActivityResult call
        // loadPicture.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Dialog progress = ShadowDialog.getLatestDialog();
        // Polls at most 500 times, 10 ms apart (about 5 s), calling Editor.idle() between sleeps
        // until the progress dialog closes.
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            Thread.sleep(10);
            Editor.idle();
        }
        return progress;
    }

    /** 200 x 100, red = x and green = 2y, so a pixel tells where it comes from. */
    static Bitmap picture() {
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 200; x++) {
                // x up to 199 and 2y up to 198 both fit in a colour channel's 0..255.
                b.setPixel(x, y, Color.rgb(x, 2 * y, 0));
            }
        }
        return b;
    }

    static CropImage cropScreen(Bitmap picture) throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CropImage activity = Robolectric.buildActivity(CropImage.class).setup().get();
        // peek leaves the request queued, so answerPick can take it.
        Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Dialog progress = answerPick(activity, photo);
        assertFalse(progress.isShowing());
        return activity;
    }

    @Test
    public void cropOfTheUnzoomedPictureGivesAllOfItAndOpensTheEditor() throws Exception {
        Bitmap picture = picture();
        CropImage activity = cropScreen(picture);
        activity.findViewById(R.id.cropButton).performClick();

        // The visible rectangle, clipped to the bitmap, covers all of the picture: 200 x 100.
        assertEquals(200, CropImage.croppedBitmap.getWidth());
        assertEquals(100, CropImage.croppedBitmap.getHeight());
        assertEquals(picture.getPixel(150, 70), CropImage.croppedBitmap.getPixel(150, 70));
        assertEquals(EraserActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cropAfterASpreadGivesASmallerPartAroundTheFingers() throws Exception {
        CropImage activity = cropScreen(picture());
        CropImageView view = activity.cropImageView;
        // image point (150, 50): the picture is fitted to the width, centred in height
        float fit = view.getWidth() / 200f;
        Editor.spread(view, 150 * fit, view.getHeight() / 2f);
        activity.findViewById(R.id.cropButton).performClick();

        Bitmap crop = CropImage.croppedBitmap;
        // The first pixel's red gives the crop's left column, and half its green gives its top
        // row.
        int left = Color.red(crop.getPixel(0, 0));
        int top = Color.green(crop.getPixel(0, 0)) / 2;
        // Under 100 on both sides shows a zoom in, and the ranges show that the crop contains
        // (150, 50).
        assertTrue(crop.getWidth() < 100 && crop.getHeight() < 100);
        assertTrue(left <= 150 && 150 < left + crop.getWidth());
        assertTrue(top <= 50 && 50 < top + crop.getHeight());
    }

    @Test
    public void aPictureLargerThanTheScreenIsDecodedNoLargerThanIt() throws Exception {
        CropImage activity = cropScreen(Bitmap.createScaledBitmap(picture(), 1000, 500, false));
        activity.findViewById(R.id.cropButton).performClick();

        // 1000 / 2 is still wider than the 320 px screen: a quarter
        assertEquals(250, CropImage.croppedBitmap.getWidth());
        // The halving in CropImage.decode turns 1000 x 500 into 500 x 250, then 250 x 125, the
        // first size that fits the screen.
        assertEquals(125, CropImage.croppedBitmap.getHeight());
    }

    @Test
    public void cropWithNoPictureShownGivesNoCrop() throws Exception {
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.txt");
        // Text bytes give BitmapFactory no size, so decode returns null and no bitmap reaches the
        // view.
        Files.write(text.toPath(), "no picture".getBytes());
        CropImage activity = Robolectric.buildActivity(CropImage.class).setup().get();
        answerPick(activity, text);
        activity.findViewById(R.id.cropButton).performClick();
        // cropVisible returns null when the view has no bitmap.
        assertNull(CropImage.croppedBitmap);
    }

    static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Down then up make one press; Editor.idle() follows so the press's effects are in place
        // before the checks.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Editor.idle();
    }

    @Test
    public void backWhileZoomedInZoomsOutFirstThenLeaves() throws Exception {
        CropImage activity = cropScreen(picture());
        CropImageView view = activity.cropImageView;
        Editor.spread(view, view.getWidth() / 2f, view.getHeight() / 2f);
        // The spread must have zoomed past 2, or the back checks below would prove nothing.
        assertTrue(view.getScale() > 2);

        back(activity);
        assertEquals(1f, view.getScale(), 1e-4f);
        // The first back only returns the scale to 1 and leaves the activity open; the second
        // finishes it.
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledPickFinishes() {
        CropImage activity = Robolectric.buildActivity(CropImage.class).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // RESULT_CANCELED with no data takes the finish() branch of onActivityResult.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}
