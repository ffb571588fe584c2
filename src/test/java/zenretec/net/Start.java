package zenretec.net;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part: starts ViewActivity on a TV-sized screen, lets it settle on its first screen,
 * prints the texts that screen shows and saves a picture of it as target/start.png. Run it with
 * the command in the README; it is not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void start() throws Exception {
        ViewActivity activity = App.launch().get();
        App.settle(() -> App.shows(activity, "LOG IN") || App.shows(activity, "MY ZENRETEC"));
        App.wait(java.time.Duration.ofMillis(500));
        App.settle(() -> true);
        View root = App.root(activity);
        for (String text : App.texts(root)) System.out.println(text);
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
