/*
 * Starts the app at IntroActivity and follows it screen by screen. Each started intent is turned
 * into the next built activity until a screen starts nothing more. After fifty more waits for
 * pending work, it draws that last screen's decor view with native graphics into a PNG and prints
 * the screen's class and its texts.
 */
package com.elvinex.attendance.ucheckplusstud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud.Activity.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The README's start: runs the stand-in server, launches the app as the phone would, saves target/start.png and prints the texts shown. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Phone.prepare();
        Phone.server();
        Activity shown = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Phone.waitFor(() -> true);
        Intent next;
        // Each activity is built from the intent the previous one recorded. The loop stops at the
        // first screen that started nothing, and that screen is the one captured.
        while ((next = shadowOf(shown).getNextStartedActivity()) != null)
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        for (int i = 0; i < 50; i++) Phone.waitFor(() -> true);

        View root = shown.getWindow().getDecorView();
        // Width and height are raised to at least 1 because Bitmap.createBitmap throws on a zero
        // size, which a view without layout would report.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if the target directory is missing,
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + shown.getClass().getSimpleName() + " (target/start.png)");
        for (String text : Phone.texts(shown)) System.out.println("  " + text);
    }
}
