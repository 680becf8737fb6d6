/*
 * Finds the launcher activity by asking the package manager rather than naming a class, builds it
 * with native graphics on a 360 by 640 dp screen, then reports the visible texts, any snackbar and
 * dialogs, and the activity started next. The decor view and each dialog are painted in turn onto
 * one bitmap, with a dim laid over everything drawn so far before each dialog, and the bitmap is
 * saved as a PNG.
 */
package com.velterix.bluetoothearphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start, kept out of the test run (README): Robolectric hosts the app, and the
 * manifest's MAIN/LAUNCHER intent starts its activity through create, start and resume, as on a
 * fresh install. Prints what the screen shows and the activity the app opens next, and writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first match; get(0) throws IndexOutOfBoundsException if no launcher activity
        // resolves for this package.
        ActivityInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo;
        // Makes the intent explicit while keeping its action and category, so the activity
        // receives the intent a launcher would send.
        launcher.setClassName(info.packageName, info.name);
        // The manifest's class name is loaded by reflection and must be an Activity subclass, or
        // asSubclass throws ClassCastException.
        Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launcher).setup().get();
        // Lets the snackbar finish sliding in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View screen = activity.getWindow().getDecorView();
        System.out.println("Launched " + info.name);
        System.out.println("Screen:");
        printTexts(screen);
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        System.out.println("Snackbar: " + (snackbar == null ? "none" : snackbar.getText()));
        // The size comes from the laid-out decor view; createBitmap throws
        // IllegalArgumentException if the width or height is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // Dialogs sit in their own windows, outside the activity's view tree, so each one still
        // showing is printed and painted on top separately.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View dialogView = dialog.getWindow().getDecorView();
                System.out.println("Dialog:");
                printTexts(dialogView);
                // The dim that Android draws behind a dialog.
                canvas.drawColor(0x99000000);
                // save and restore undo the translate, so the next dialog is centred from the
                // origin again.
                canvas.save();
                // Centres the dialog: for example, a 300-pixel-wide dialog on a 360-pixel-wide
                // screen starts at x = 30.
                canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
                dialogView.draw(canvas);
                canvas.restore();
            }
        }
        // Reads only the oldest started activity not yet consumed; an explicit intent prints its
        // class and an implicit one its action.
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("Opens next: " + (next == null ? "nothing" : next.getComponent() != null ? next.getComponent().getClassName() : next.getAction()));

        // The relative path resolves against the working directory; FileOutputStream throws
        // FileNotFoundException if target does not exist.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to " + png.getAbsolutePath());
    }

    /**
     * Depth-first walk that prints the non-empty texts of views on screen; a hidden or fully
     * clipped parent stops the walk for its whole subtree.
     */
    private static void printTexts(View view) {
        // getGlobalVisibleRect returns false when no part of the view is visible, for example when
        // it is scrolled away or has zero size.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
