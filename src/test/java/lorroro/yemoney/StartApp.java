package lorroro.yemoney;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import lorroro.yemoney.utils.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Not a test: the README's start command. Starts the launcher activity against the stand-in
 * running on -Dport, logs in with -Duser/-Dpassword when given, and writes the screen it shows
 * to target/screen.png, at a common phone's size.
 */
@Config(qualifiers = "w360dp-h780dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends StandInTest {
    @Test
    public void start() throws Exception {
        AppUtils.baseUrl = "http://127.0.0.1:" + System.getProperty("port", "8080") + "/";
        AppUtils.imageBaseUrl = AppUtils.baseUrl + "images/";
        Activity screen = Robolectric.buildActivity(Main2Activity.class).setup().get();
        // A non-null intent means the home sent the user to another screen at start. Robolectric
        // only records that intent, so it is replayed here into LoginActivity.
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null) {
            screen = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
            if (System.getProperty("user") != null) {
                ((EditText) screen.findViewById(R.id.username)).setText(System.getProperty("user"));
                ((EditText) screen.findViewById(R.id.password)).setText(System.getProperty("password"));
                screen.findViewById(R.id.btnlogin).performClick();
                // The login reply arrives on another thread, so this polls until the login screen
                // finishes, which is the sign that it has started the next activity.
                waitFor(screen::isFinishing);
                screen = Robolectric.buildActivity(Main2Activity.class,
                        shadowOf(screen).getNextStartedActivity()).setup().get();
                Activity home = screen;
                // Any digit in the balance view marks the report figures as loaded; the extra
                // second gives replies still in flight time to land.
                waitFor(() -> text(home, R.id.balance).matches("(?s).*\\d.*"));
                Thread.sleep(1000);
            }
        }
        // Twenty rounds of a 50 ms sleep plus an idle of the main looper, about one second in all,
        // let pending posts run before drawing.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // target/ is resolved against the working directory and must already exist, or
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
