/*
 * Launches whichever activity the manifest marks as the launcher and feeds it a real photo through
 * CropImageTest.answerPick. It then draws the whole window's decor view into a bitmap and writes
 * it as a PNG. It is a manual run that needs a photo, not an assertion-based test.
 */
package banana.apps.dev.changephotobackground;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, doing the host's part: launches the launcher activity, answers its photo pick with
 * the file given as -Dphoto=PATH and saves the screen as target/screenshots/start.png. Left out of the
 * default test run; run it with: mvn test -Dtest=StartApp -Dphoto=PATH
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String photo = System.getProperty("photo");
        // Without the property, the run stops here with the usage message.
        assertNotNull("give the photo with -Dphoto=PATH", photo);
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest, so the starting activity is not named in this
        // code.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        CropImageTest.answerPick(activity, new File(photo));

        View screen = activity.getWindow().getDecorView();
        // After setup, the decor view has been laid out, so its size is the screen size.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The screenshots.dir property overrides the default target/screenshots directory.
        File png = new File(System.getProperty("screenshots.dir", "target/screenshots"), "start.png");
        // Creates any missing directories; an existing directory is left as it is.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }
}
