/*
 * Runs the package's launcher activity, found through the package manager, prints the text of the
 * four main views and writes a PNG of the whole window.
 */
package com.welvonix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs the manifest's launcher activity under Robolectric, the app's host here, prints
 * what the main screen shows and writes a screenshot to target/welvonix.png.
 * Run it with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        stubs.WebServices.start();
        Context app = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the manifest, so the class started is the one the
        // manifest names.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // visible() attaches the window, so the decor view has a size and can be drawn.
        Activity activity = Robolectric.buildActivity(main, launch).setup().visible().get();
        ShadowLooper.idleMainLooper();
        for (int id : new int[] {R.id.headline, R.id.datText, R.id.outText, R.id.outText2}) {
            System.out.println(((TextView) activity.findViewById(id)).getText());
        }
        View window = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's size; ARGB_8888 keeps full colour and alpha.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // The target directory has to exist already, or the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/welvonix.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/welvonix.png");
    }
}
