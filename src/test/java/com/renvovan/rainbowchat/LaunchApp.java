package com.renvovan.rainbowchat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.renvovan.rainbowchat.logic.main.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: the stand-in server on a loopback port (the app's rainbowchat.server setting points
 * at it), the app launched from its launcher under Robolectric, the first screen it brings up saved as
 * app/target/launch.png and its texts printed. Not part of the test run (its name is not a test's); run it
 * by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @After
    public void tearDown() {
        AppTestSupport.releaseIm();
    }

    @Test
    public void launch() throws Exception {
        AppTestSupport.server();
        System.out.println("server: " + SystemConfig.getServerRoot());
        LoginActivity screen = AppTestSupport.launchToLogin();
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + screen.getClass().getSimpleName() + ", saved " + png.getAbsolutePath());
        for (String text : AppTestSupport.texts(root)) {
            System.out.println("text: " + text);
        }
    }
}
