package co.valmera.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: the application from the manifest, then the launcher activity, or the
 * activity named by -Drunapp.activity with string extras from -Drunapp.extras (k=v,k2=v2). It lets the main looper
 * run for -Drunapp.wait seconds (default 3), prints the texts the screen shows and the next activity it started, and
 * saves a PNG of the screen to -Drunapp.png (default target/run.png). Arguments travel as system properties because
 * Robolectric reloads this class in its own class loader.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String name = System.getProperty("runapp.activity", "");
        Intent intent = name.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name);
        for (String pair : System.getProperty("runapp.extras", "").split(",")) {
            if (pair.contains("=")) intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        long end = System.currentTimeMillis() + (long) (Double.parseDouble(System.getProperty("runapp.wait", "3")) * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + cls.getName() + " visible text:");
        print(root);
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) System.out.println("== started " + next.getComponent() + " " + next.getExtras());
        if (activity.isFinishing()) System.out.println("== finished");

        String png = System.getProperty("runapp.png", "target/run.png");
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot " + bitmap.getWidth() + "x" + bitmap.getHeight() + " -> " + png);
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            boolean empty = text.getText().length() == 0;
            if (!empty || text.getHint() != null) {
                System.out.println(view.getClass().getSimpleName() + ": " + (empty ? text.getHint() + "      (hint)" : text.getText()));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Request.method(RunApp.class, "run")).wasSuccessful() ? 0 : 1);
    }
}
