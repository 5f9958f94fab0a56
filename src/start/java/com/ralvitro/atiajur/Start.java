/*
 * Launches the screen named by the screen property under Robolectric with native graphics, lets
 * the main looper run for three seconds, then draws the window's decor view into an ARGB bitmap
 * and saves it as a lossless PNG under target.
 */
package com.ralvitro.atiajur;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the screen named by -Dscreen (Audio309412 or Audio309710) through its launcher entry and
 * writes a picture of its window to target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio309412");
        Activity activity = Host.launch(screen).get();
        // The condition never holds, so the wait runs the full 3000 ms and gives the list time to
        // fill and the layout to finish before the picture is taken.
        Host.settle(() -> false, 3000);
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
