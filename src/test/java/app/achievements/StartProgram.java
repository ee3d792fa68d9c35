package app.achievements;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): starts the stand-in game server and the program in Robolectric, as a phone starts it,
 * and prints the screen it reaches and what it shows; writes a screenshot to target/screen.png.
 * With -Dstart.login=god:password the account is made on the server and stored in the app first.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartProgram extends GameTest {
    @Test
    public void start() throws Exception {
        // Without a colon in the property, no account is made and nothing is stored in the app.
        String login = System.getProperty("start.login", "");
        if (login.contains(":")) {
            // Limit 2 keeps colons in the password: "zeus:a:b" gives god "zeus", password "a:b".
            String[] gp = login.split(":", 2);
            loggedIn(gp[0], gp[1], gp[0] + "'s hero");
        }
        System.out.println("stand-in game server: " + server.host());
        Activity screen = launch();
        settle();
        System.out.println("screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        System.out.println("shows: " + texts(screen));
        View root = screen.getWindow().getDecorView().getRootView();
        // The qualifiers give a 720 × 1280 px screen: 360 × 640 dp at xhdpi's 2 px a dp.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }
}
