/*
 * The start command (README): the server stand-in on 127.0.0.1 (port from -Dserver.port, else a free
 * one) and MainActivity under Robolectric against it, as a debuggable build. Prints the first
 * screen's texts and writes target/start.png. Not part of the test suite.
 */
package com.branovex.campo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppHarness {
    @Test public void start() throws Exception {
        new Vault(org.robolectric.RuntimeEnvironment.getApplication()).put("domain", domain());
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = root(main);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap image = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(image));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) { image.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Servidor de prueba: " + domain() + "\nPantalla inicial: " + texts(root) + "\nCaptura: target/start.png");
    }
}
