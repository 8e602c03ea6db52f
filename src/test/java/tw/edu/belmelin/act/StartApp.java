/*
 * Launches the app through Campus, waits until Core.devices has an entry, then prints the screen's
 * class name and every visible non-empty text in its view tree. It then renders the decor view
 * into a PNG under target. The print helper walks the tree depth-first, and the render step
 * measures, draws into a bitmap of the view's own size and compresses it.
 */
package tw.edu.belmelin.act;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import campusserver.Core;

/**
 * Starts the program: the replacement server, then the app from its launcher under Robolectric,
 * until the main page shows; prints the main page's texts and saves target/main-page.png.
 * Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity main = Campus.launch();
        Campus.waitFor(() -> !Core.devices.isEmpty());
        View root = main.getWindow().getDecorView();
        System.out.println("Screen: " + main.getClass().getSimpleName());
        print(root);
        // Measures at the view's current size with EXACTLY specs, so the layout drawn below
        // matches the bitmap's width and height.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-page.png")) {
            // PNG is lossless, so the quality argument 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-page.png");
    }

    private static void print(View view) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree, so texts
        // inside hidden containers are not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
