/*
 * Runs as one Robolectric test with native graphics, so views really draw into a bitmap. It
 * applies optional resource qualifiers from app.qualifiers, registers media durations, finds the
 * launcher activity in the manifest and builds it from that intent as a launcher would. The decor
 * view is then walked for visible text, which is printed, and drawn to a PNG at app.screenshot or
 * target/launch.png.
 */
package com.garnonia.mccaradabrazil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Not a unit test (surefire's default includes do not match the name): it "starts" the app the way
 * a launcher would, with Robolectric as the host, prints what is on the screen and saves a PNG.
 * Run it with {@link Launch#main}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreen {

    @Test
    public void launch() throws Exception {
        String qualifiers = System.getProperty("app.qualifiers");
        if (qualifiers != null && !qualifiers.isEmpty()) {
            // Qualifiers must be set before the activity is built, because the screen's resources
            // are resolved under them.
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        Context app = RuntimeEnvironment.getApplication();
        // MediaFacts needs the application to exist and must run before any screen prepares a
        // player, so the durations are already known.
        MediaFacts.registerAll(app);
        // This is null when no activity declares MAIN with LAUNCHER, and then the run fails with
        // the package named.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest of " + app.getPackageName());
        }
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Lets posted work finish, so the printed text and the screenshot show the settled screen.
        ShadowLooper.idleMainLooper();

        List<String> texts = new ArrayList<>();
        Screens.collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("Launched " + intent.getComponent().flattenToShortString()
                + " (title: " + activity.getTitle() + ")");
        System.out.println("Screen text:");
        for (String t : texts) {
            System.out.println("  " + t);
        }
        File png = new File(System.getProperty("app.screenshot", "target/launch.png"));
        Screens.writePng(activity.getWindow().getDecorView(), png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
