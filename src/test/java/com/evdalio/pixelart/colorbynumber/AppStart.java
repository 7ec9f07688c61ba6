package com.evdalio.pixelart.colorbynumber;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdalio.pixelart.colorbynumber.pug.UnicornActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import pixelart.unicorn.colorbynumber.paintbynumber.R;
import stubserver.StubServer;
import stubshadows.ShadowVideoCodec;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part under Robolectric. Starts the stand-in server, the application
 * and the launcher, lets the main looper run, prints what the screen shows and saves a screenshot
 * to target/start-screen.png. Not one of the tests: run it by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = ShadowVideoCodec.class)
public class AppStart {

    @BeforeClass
    public static void server() {
        // Before the application, whose onCreate already calls the server.
        StubServer.start();
    }

    @Test
    public void start() throws Exception {
        UnicornActivity activity = Robolectric.buildActivity(UnicornActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // Until the grid shows its pictures from the stand-in server: the clock moves on too, so
        // that frames are drawn and the image loaders learn their views' sizes.
        View grid = activity.findViewById(R.id.frame_layout);
        long end = System.currentTimeMillis() + 20000;
        while (countPictures(grid) < 5 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        print(root, "");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("buildDir", "target"), "start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static int countPictures(View view) {
        int n = view.getId() == R.id.image_view_bitmap && ((ImageView) view).getDrawable() != null ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += countPictures(((ViewGroup) view).getChildAt(i));
            }
        }
        return n;
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
