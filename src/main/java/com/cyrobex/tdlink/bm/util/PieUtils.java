/*
 * Renders a pie chart off screen into a new square bitmap that the caller owns. A PieView is
 * created at minimumSize, given its geometry, a transparent skin and the val-of-total data, and is
 * then drawn straight onto a canvas backed by the bitmap.
 */
package com.cyrobex.tdlink.bm.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import com.cyrobex.tdlink.bm.view.PieView;

public class PieUtils {
    public static Bitmap drawPie(Context context, int minimumSize, float val, float total) {
        int transparentColor = context.getResources().getColor(android.R.color.transparent);
        // ARGB_8888 keeps an alpha channel, so the transparent skin stays transparent in the
        // returned bitmap.
        Bitmap bitmap = Bitmap.createBitmap(minimumSize + 0, minimumSize + 0, Bitmap.Config.ARGB_8888);
        PieView pieView = new PieView(context);
        pieView.setLayoutParams(new FrameLayout.LayoutParams(
                minimumSize + 0,
                minimumSize + 0));
        pieView.setGeometry(minimumSize, minimumSize, 0, 0, 0, 0);
        pieView.setSkinParams(transparentColor);
        pieView.setData(val, total);
        pieView.invalidate();
        Canvas bitmapCanvas = new Canvas(bitmap);
        pieView.draw(bitmapCanvas);

        return bitmap;
    }
}
