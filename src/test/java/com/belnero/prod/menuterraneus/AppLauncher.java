/*
 * Runs a single JUnit method through a fixed sequence: start StubServer, choose the activity,
 * create and resume it, drain the main looper, print its title and visible texts, save a
 * screenshot, stop the server. The w360dp-h640dp-xhdpi qualifier and native graphics mode fix the
 * window size and density the capture is taken at.
 */
package com.belnero.prod.menuterraneus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * Not a test (no *Test suffix, surefire skips it): "starts" the app under Robolectric.
 * Starts the stand-in server (stubs/java/stubserver) on the port of R.string.base_url, then
 * launches the manifest's MAIN/LAUNCHER activity (or -Dlaunch.activity=ClassName), prints the visible
 * texts and writes a screenshot to -Dlaunch.shot (default target/launch.png). Run through LaunchMain.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        String wanted = System.getProperty("launch.activity", "");
        Intent intent;
        if (wanted.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (intent == null) {
                throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
            }
        } else {
            // Short names are resolved against the package: "home.Home" becomes
            // "com.belnero.prod.menuterraneus.home.Home", while a name that already starts with
            // the package is kept as is.
            String cls = wanted.startsWith(app.getPackageName() + ".") ? wanted : app.getPackageName() + "." + wanted;
            intent = new Intent().setComponent(new ComponentName(app.getPackageName(), cls));
        }
        // Class.forName throws ClassNotFoundException for an unknown name; the unchecked cast
        // itself checks nothing about the class being an Activity.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs tasks the activity posted during setup, so the printed texts and the screenshot
        // include their effects.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("launched " + cls.getName() + " title=\"" + activity.getTitle() + "\"");
        dumpTexts(activity.getWindow().getDecorView(), "  ");
        Bitmap shot = Screenshots.capture(activity);
        File out = Screenshots.write(shot, new File(System.getProperty("launch.shot", "target/launch.png")));
        System.out.println("screenshot " + out.getAbsolutePath() + " (" + shot.getWidth() + "x" + shot.getHeight() + ")");
        StubServer.current().stop();
    }

    /**
     * Walks the tree depth first and skips any view that is not VISIBLE together with all its
     * children; only non-empty TextViews print, newlines turned into spaces, and the indent passed
     * down never grows, so every line shares it.
     */
    private static void dumpTexts(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dumpTexts(g.getChildAt(i), indent);
            }
        }
    }
}
