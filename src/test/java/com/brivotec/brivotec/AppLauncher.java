package com.brivotec.brivotec;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command (README): runs the manifest's launcher activity under Robolectric, prints the
 * visible texts of its screen and writes a picture of it to target/screenshots/launch.png.
 * Run with `mvn -q test -Dtest=AppLauncher`; its name matches no surefire pattern, so `mvn test`
 * leaves it out. -Dlaunch.qualifiers=... sets the screen (default: landscape phone).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // The qualifiers must be set before the app and activity are created so resources resolve
        // for that screen. The default is an 800x480 dp landscape screen.
        RuntimeEnvironment.setQualifiers(System.getProperty("launch.qualifiers", "w800dp-h480dp-land"));
        Application app = RuntimeEnvironment.getApplication();
        // the user grants the camera when the launch screen asks for it
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The launcher intent comes from the manifest, so this follows whichever activity it
        // marks.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The cast holds as long as the manifest's launcher component is an Activity.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, resume and visible.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();

        // the remote config arrives on a worker thread; give it a few seconds, then let the
        // banners' fade-ins finish
        for (int i = 0; i < 30; i++) {
            // A real sleep lets the worker thread run. The looper idle then runs what it posted:
            // 30 rounds of 100 ms, about 3 s.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Two more seconds of looper time for the fade-in animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        View root = activity.getWindow().getDecorView();
        System.out.println("Launched " + cls.getName());
        printTexts(root);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }

        // Uses the decor view's laid-out size. Drawing it into a bitmap captures the screen
        // without a display.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/launch.png");
        // Creates target/screenshots when it does not exist yet.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, and the quality value 100 does not affect it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen written to " + out.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Hidden or fully transparent views and their children are skipped, so faded-out banners
        // are not printed.
        if (!view.isShown() || view.getAlpha() == 0f) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                // Views without an id print "-", since getResourceEntryName needs a real id.
                String id = view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId());
                System.out.println("  " + view.getClass().getSimpleName() + " " + id + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
