package keynotes.Entry;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, as a fresh install: the launcher activity (EulaActivity)
 * is launched, its screen is saved as target/start.png and the texts it shows are printed.
 * Run it with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // the device's free space, which StatFs reports as 0 under Robolectric until registered
        ShadowStatFs.registerStats("/data", 100000, 100000, 100000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);

        EulaActivity activity = Robolectric.buildActivity(EulaActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        // Lays the window out at 480×800 so the bitmap, made the same size, holds the whole
        // screen.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // user.dir is the directory the test runs in. Under Maven that is the module root, whose
        // target directory exists once the tests are built.
        File png = new File(System.getProperty("user.dir"), "target/start.png");
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        System.out.println("Started " + activity.getClass().getSimpleName() + ", screen saved as " + png);
        printTexts(screen);
    }

    private static void printTexts(View view) {
        // Only visible TextViews with text are printed, buttons included. The visibility of groups
        // is not checked, so text inside a hidden group still prints.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
