/*
 * Covers the baby photo. A 40x30 red PNG is written to the public pictures folder, and
 * UserFlows.Gallery is registered as the media provider. Picking from the photo view sends an
 * ACTION_PICK request that the test answers with a media URI. A row the gallery does not serve
 * leaves the view unchanged. A served row shows the red picture, stores it under USER_PHOTO and
 * shows it again after a restart. shownPixel is the probe throughout.
 */
package com.cyrobex.tdlink.bm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Job 9: the baby photo picked from the gallery, shown, stored and shown again after a restart. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

    private final Host host = new Host();

    @Test
    public void galleryPhotoShownAndKeptAfterRestart() throws Exception {
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "baby.png");
        picture.getParentFile().mkdirs();
        Bitmap baby = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        baby.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            baby.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Null at first, so the gallery has no picture for the first pick; it is set just before
        // the second pick.
        UserFlows.Gallery.picture = null;
        Robolectric.setupContentProvider(UserFlows.Gallery.class, MediaStore.AUTHORITY);

        UserFlows.standInMeter(host);
        MainActivity a = UserFlows.firstStart(host);
        UserFlows.skipPairing(host, a);
        // Before any pick, the view does not hold the 40x30 red bitmap.
        assertNotEquals(Color.RED, shownPixel(a));

        // A picked image the gallery no longer has (no row) shows nothing; the next pick works.
        pick(a, "6");
        assertNotEquals(Color.RED, shownPixel(a));
        UserFlows.Gallery.picture = picture;
        pick(a, "7");
        host.until("the photo shown", 5000, () -> shownPixel(a) == Color.RED);
        // The picked photo is kept in preferences, which is what the restart below reads back.
        assertNotEquals("", SharePreferencesUtils.getValueFromSharedPreferences(a, "USER_PHOTO", ""));

        MainActivity b = host.restart();
        host.until("the stored photo shown", 5000, () -> shownPixel(b) == Color.RED);
    }

    /**
     * Clicks the photo view, takes the pick request the app sent out, and answers it the way a
     * gallery app would: with the item URI for the given row id.
     */
    private void pick(MainActivity a, String id) {
        a.findViewById(R.id.iv_photo).performClick();
        host.settle(300);
        Intent pick = host.takeHostRequest(Intent.ACTION_PICK);
        // The pick request targets the external images table, the same base the answer URI is
        // built on.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        host.answerFromOtherApp(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)));
    }

    private static int shownPixel(MainActivity a) {
        Drawable shown = ((ImageView) a.findViewById(R.id.iv_photo)).getDrawable();
        Bitmap bitmap = shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
        // Only a 40x30 bitmap counts. Any other drawable reads as 0, which is never Color.RED.
        // (20, 15) is the centre pixel.
        return bitmap != null && bitmap.getWidth() == 40 && bitmap.getHeight() == 30 ? bitmap.getPixel(20, 15) : 0;
    }
}
