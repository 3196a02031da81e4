/*
 * Launches the app as its launcher would. It checks that the connection screen is shown, that
 * MainActivity holds the binder AppTestBase bound, and that the shared UDP socket is on
 * NetConfig.udpPort. It then draws the window's decor view into a bitmap and saves it as
 * target/screen.png. Native graphics mode makes Robolectric render real pixels.
 */
package net.lanvotor.charlie.xpsettingip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import net.lanvotor.charlie.xpsettingipwx.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import q0.NetConfig;

/** The app's start: mvn -B test -Dtest=StartTest writes target/screen.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

    @Test
    public void launcherOpensConnectionScreenWithBinder() throws Exception {
        MainActivity activity = startMain();

        assertNotNull(activity.findViewById(R.id.connectport));
        assertSame(binder, MainActivity.printerBinder);
        assertEquals(NetConfig.udpPort, MainActivity.udpSocket.getLocalPort());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
