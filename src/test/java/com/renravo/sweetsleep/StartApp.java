/*
 * Starts PlayActivity through AppHost on a fixed 360x640 dp mdpi screen with native graphics. It
 * prints the text of each visible, non-empty TextView in the window's view tree, then draws the
 * decor view into an ARGB_8888 bitmap and writes it as a PNG to target/screenshot.png.
 */
package com.renravo.sweetsleep;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renravo.sweetsleep.activity.PlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: launches the app as Android would, prints the main screen's visible
 * text and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        PlayActivity activity = AppHost.start().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("---- main screen ----");
        print(root);
        // The bitmap takes the decor view's laid-out size; native graphics mode is what makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if the target directory does not exist,
        // the stream constructor throws.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- screenshot: target/screenshot.png ----");
    }

    private static void print(View view) {
        // A view that is not visible cuts off its whole subtree, even children that are visible
        // themselves.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons extend TextView, so their labels print too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
