/*
 * Runs the launch path and reports the first real screen. After the welcome activity is set up,
 * the run polls for the activity it starts and builds that class with the same intent. It then
 * lets the looper run, creates and starts every queued service, and lets the looper run again.
 * Finally it prints the visible texts and draws the decor view into a 480 by 800 PNG.
 */
package com.lannovo.alarm;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannovo.alarm.ui.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The start command (see README): the replacement server on 127.0.0.1, the app pointed at it by
 * key_server_host, the launcher run under Robolectric until the next screen shows; started
 * services are handed to Robolectric. Prints the screen and its visible texts and writes
 * target/start-screen.png. Not a test: surefire's name patterns leave it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("replacement server: " + TestHost.start());
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        final ShadowApplication host = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // A one-element array lets the anonymous Callable hand back the intent it finds, since
        // captured locals must be final.
        final Intent[] next = new Intent[1];
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent from Robolectric's queue as it returns
                // it, so the wait ends on the first activity started.
                next[0] = host.getNextStartedActivity();
                return next[0] != null;
            }
        });
        // The class is loaded from the intent's component name, so whatever activity the launcher
        // starts is built. setup() takes it through its lifecycle up to visible.
        Activity screen = (Activity) Robolectric.buildActivity(
                Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0])
                .setup().get();
        TestHost.idle(1000);
        // Services are drained the same way. One started while another runs joins the queue and is
        // picked up by the same loop. startCommand(0, 1) passes no flags and start id 1.
        for (Intent service = host.getNextStartedService(); service != null; service = host.getNextStartedService()) {
            System.out.println("service: " + service.getComponent().getClassName());
            Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                    .asSubclass(Service.class), service).create().startCommand(0, 1);
        }
        TestHost.idle(500);
        View root = screen.getWindow().getDecorView();
        System.out.println("screen: " + screen.getClass().getName());
        printTexts(root);
        // Measured and laid out at exactly the bitmap's size, so the drawing fills it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is hidden. Returning here also stops the
        // descent, so no child of a hidden group is printed.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
