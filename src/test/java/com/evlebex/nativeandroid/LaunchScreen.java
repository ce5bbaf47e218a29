/*
 * Opens MainActivity as the launcher does, waits for the first visible text, then writes the
 * rendered window as a PNG and its texts to target/screen/ and prints the texts. Native graphics
 * mode and the fixed 400x860dp xhdpi qualifiers make the bitmap hold real pixels at a fixed size.
 */
package com.evlebex.nativeandroid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The README's start command: opens the app as the launcher does and writes what the screen shows to target/screen/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class LaunchScreen {
    @Test public void start() throws Exception {
        MainActivity activity = Ui.launch();
        // Drawing before any text appears would capture an empty window.
        Ui.await(() -> !Ui.screen(activity).isEmpty(), "a first screen");
        View root = activity.getWindow().getDecorView();
        // The decor view's size comes from the configured qualifiers, so the bitmap matches the
        // screen exactly.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screen");
        dir.mkdirs();
        // PNG is lossless, so the quality of 100 has no effect on the output.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        Files.write(new File(dir, "screen.txt").toPath(), Ui.screen(activity).getBytes(StandardCharsets.UTF_8));
        System.out.println(Ui.screen(activity));
    }
}
