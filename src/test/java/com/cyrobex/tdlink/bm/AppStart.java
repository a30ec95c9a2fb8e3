/*
 * Starts a local tele-health server and a simulated thermometer, then launches the app under
 * Robolectric. It prints the texts of the first screen and of any dialogs showing, and saves a PNG
 * of them. Nothing is asserted; the output is for a person to look at.
 */
package com.cyrobex.tdlink.bm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.taidoc.pclinklibrary.connection.SimulatedThermometer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import telehealth.TeleHealthServer;

/**
 * The app's start under Robolectric (README: mvn -q test -Dtest=AppStart): the launcher opens MainActivity with the
 * stand-in thermometer and the stand-in tele-health server on 127.0.0.1; the texts of the screen shown are printed and
 * a picture of it is written to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        TeleHealthServer server = new TeleHealthServer();
        server.start(0);
        SimulatedThermometer.setUp("00:11:22:33:44:55", "TD1035", "1035000001");
        System.out.println("Tele-health stand-in: " + server.getUrl());

        Host host = new Host();
        MainActivity activity = host.launch();

        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the window's decor view. Native graphics mode makes the draw calls
        // paint real pixels into it.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        System.out.println("Screen: " + Host.texts(screen));
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only dialog fragments that currently have a dialog are drawn and printed.
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                View dialog = ((DialogFragment) f).getDialog().getWindow().getDecorView();
                // Each dialog is drawn onto the same canvas from its top-left corner, over the
                // screen, not at its window's position.
                dialog.draw(canvas);
                System.out.println(f.getClass().getSimpleName() + ": " + Host.texts(dialog));
            }
        }
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
        // The server is stopped after the picture has been written.
        server.stop();
    }
}
