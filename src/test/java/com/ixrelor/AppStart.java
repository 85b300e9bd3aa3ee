/*
 * Resolves the launcher activity of this package from its MAIN/LAUNCHER intent, builds it, and
 * then builds whatever activity it starts next, treating that as the first screen. After the
 * looper has run for three seconds, the screen's window is measured and laid out at the display
 * size, its visible texts and list counts are printed, and it is drawn into a PNG. Nothing is
 * asserted, so only an exception ends the run early.
 */
package com.ixrelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric as the launcher does (mvn -q test -Dtest=AppStart), with the
 * stand-in cameras of stubs/ to connect to. Prints what the first screen shows and saves it as
 * target/start-screen.png. It asserts nothing: it is the app's start, not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        ActivityInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0).activityInfo;
        launch.setClassName(pkg, launcher.name);
        // setup runs create, start and resume; the class loaded by name is narrowed to Activity so
        // that buildActivity accepts it.
        Activity start = Robolectric.buildActivity(Activity.class.getClassLoader().loadClass(launcher.name).asSubclass(Activity.class), launch).setup().get();
        // The launcher activity is expected to start another activity during setup; that intent
        // names the screen to show.
        Intent next = shadowOf(start).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Lets tasks posted or delayed by the screen run for three seconds before it is drawn.
        Await.idleFor(3000);

        View decor = screen.getWindow().getDecorView();
        DisplayMetrics metrics = screen.getResources().getDisplayMetrics();
        // The window is not sized by the framework here, so the decor view is measured and laid
        // out at exactly the display size before it is printed and drawn.
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        System.out.println("First screen: " + screen.getClass().getSimpleName());
        print(decor, "  ");
        // Real pixels come out only because the class runs in NATIVE graphics mode.
        Bitmap shot = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Depth-first walk that skips hidden views together with their children; a ListView prints
     * only its count and its rows are not walked, and every line keeps the same indent.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ListView)
            System.out.println(indent + "[list of " + ((ListView) view).getCount() + " camera(s)]");
        if (view instanceof ViewGroup && !(view instanceof ListView))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }
}
