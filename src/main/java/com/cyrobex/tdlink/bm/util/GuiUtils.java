/*
 * Static helpers for Android screens: measuring text, converting dp, sp and other units to pixels,
 * reading and setting view margins, and reporting view and screen sizes. Other helpers start the
 * ringtone and gallery pickers, convert bitmaps to and from PNG bytes, dismiss dialog fragments,
 * toggle the soft keyboard, and mail a view as an image. The pickers return their choice to the
 * calling activity's onActivityResult under request codes from TDLinkConst. The confirm shortcuts
 * all route through showConfirmDialog, which, like showAlertDialog, builds a styled Dialog and
 * hands button clicks to an optional listener.
 */
package com.cyrobex.tdlink.bm.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrobex.interfaces.CustomAlertOnClickListener;
import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.constant.TDLinkConst;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * GUI tool for DP convert to Pixel and so on
 */
public class GuiUtils {

    /**
     * Calculate text height in pixel
     *
     * @param paint paint
     * @return float
     */
    public static float calTextHeight(Paint paint) {
        // Ascent is negative and descent positive in font metrics, so the height is their distance.
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Leading is not included, so this is the height of one line of glyphs, not the distance
        // between baselines.
        return Math.abs(fm.descent - fm.ascent);
    }

    /**
     * Calculate text length in pixel
     *
     * @param text  String
     * @param paint paint
     * @return float
     */
    public static float calTextWidth(String text, Paint paint) {
        return paint.measureText(text);
    }

    /**
     * convert type value to pixel
     *
     * @param context context
     * @param value   value want to convert.
     * @param type    TypedValue unit, e.g. TypedValue.COMPLEX_UNIT_SP
     * @return float
     */
    public static float convertTypeValueToPixel(Context context, float value, int type) {
        // For DIP the value is multiplied by density and for SP by scaledDensity, e.g. 14 sp at a
        // scaledDensity of 2.0 gives 28.0; COMPLEX_UNIT_PX returns the value unchanged.
        return TypedValue.applyDimension(type, value, context.getResources().getDisplayMetrics());
    }

    /**
     * convert dp value to pixel
     *
     * @param dp dp value
     * @return float
     */
    public static float convertDpToPixel(float dp, Context context) {
        // Same result as the DIP case of convertTypeValueToPixel, e.g. 16 dp at density 3.0 gives
        // 48.0 px; the result is not rounded.
        return dp * getDensity(context);
    }


    public static float getDensity(Context context) {
        // Density is the scale factor against a 160 dpi baseline, e.g. 1.0 at 160 dpi and 2.0 at
        // 320 dpi.
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * set margin value for view.
     *
     * @param v view
     * @param l left margin
     * @param t top margin
     * @param r right margin
     * @param b bottom margin
     */
    public static void setMargins(View v, int l, int t, int r, int b) {
        // Only views whose layout params support margins are changed; any other view, or one with
        // null params, is silently left as it is.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            // Editing the params object in place does not start a new layout pass, so the change
            // would not show without this call.
            v.requestLayout();
        }
    }

    /**
     * get margin value of view.
     *
     * @param v view
     * @return margin layout params, or null if the view has none
     */
    public static ViewGroup.MarginLayoutParams getMargins(View v) {
        ViewGroup.MarginLayoutParams marginLayoutParams = null;
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            // The cast returns the object the view itself holds, so edits to it act on the view
            // once it is laid out again.
            marginLayoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        }
        return marginLayoutParams;
    }

    public static void getRingtone(Activity activity) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // The chosen ringtone URI comes back in the RingtoneManager.EXTRA_RINGTONE_PICKED_URI
        // extra of the result.
        activity.startActivityForResult(intent, TDLinkConst.RESULT_FOR_AUDIO);
    }

    /**
     * get image from gallery
     *
     * @param activity Activity
     **/
    public static void getImageFromGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The chosen image's content URI comes back as the result intent's data.
        activity.startActivityForResult(intent, TDLinkConst.RESULT_FOR_GALLERY);
    }

    public static byte[] BitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    public static Bitmap BytesToBitmap(byte[] imgByte) {
        Bitmap bitmap = null;
        // An empty array gives null without calling the decoder, and decodeByteArray also returns
        // null for bytes it cannot decode, so callers must handle null in both cases.
        if (imgByte.length != 0) {
            bitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
        }
        return bitmap;
    }

    public static void dismissDialogFragment(FragmentManager fm, String tag) {
        // Any fragment under this tag is assumed to be a DialogFragment; any other type throws
        // ClassCastException.
        DialogFragment fragment = (DialogFragment) fm.findFragmentByTag(tag);
        if (fragment != null) {
            // Unlike dismiss, this does not throw when called after the activity has saved its
            // state.
            fragment.dismissAllowingStateLoss();
            // Running the removal now means a dialog shown under the same tag right afterwards
            // does not find the old one still attached.
            fm.executePendingTransactions();
        }
    }

    // get height of status bar on specific device.
    public static int getStatusBarHeight(Context context) {
        // A fixed 25 dp is converted and rounded, not read from the system, e.g. 75 px at density
        // 3.0.
        return Math.round(convertTypeValueToPixel(context, 25, TypedValue.COMPLEX_UNIT_DIP));
    }

    // Show or hide keypad manually
    public static void setKeypadVisibility(Context context, EditText editText, int keypadVisibility) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // GONE and INVISIBLE both hide the keyboard; any value other than the three visibility
        // constants does nothing.
        switch (keypadVisibility) {
            case View.GONE:
            case View.INVISIBLE: {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
            break;
            case View.VISIBLE: {
                // SHOW_IMPLICIT is a soft request, and the keyboard normally appears only if the
                // edit text has focus.
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
            break;
        }
    }

    public static HashMap<String, Integer> getViewResolution(Context context, View view) {
        // A measure spec of 0 means UNSPECIFIED in both directions, so the measured size is the
        // size the view asks for, not its size on screen.
        view.measure(0, 0);

        int screenHeight = view.getMeasuredHeight();
        int screenWidth = view.getMeasuredWidth();

        HashMap<String, Integer> resolution = new HashMap<>();
        // The keys match getScreenResolution, so callers read both maps the same way even though
        // these values are the view's size.
        resolution.put("SCREEN_HEIGHT", screenHeight);
        resolution.put("SCREEN_WIDTH", screenWidth);

        return resolution;
    }

    /**
     * get screen actual resolution for device.
     *
     * @return HashMap
     */
    public static HashMap<String, Integer> getScreenResolution(Context context) {
        int screenHeight;
        int screenWidth;
        Point size = new Point();
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Display.getSize exists from API 13; older devices fall back on the deprecated getWidth
        // and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            w.getDefaultDisplay().getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } else {
            Display d = w.getDefaultDisplay();
            screenWidth = d.getWidth();
            screenHeight = d.getHeight();
        }
        HashMap<String, Integer> resolution = new HashMap<>();
        resolution.put("SCREEN_HEIGHT", screenHeight);
        resolution.put("SCREEN_WIDTH", screenWidth);

        return resolution;
    }

    public static boolean shareToMail(Context context, View view, String title) {
        // The view is rendered to a bitmap, and the boolean result is whatever sendBmpToMail
        // reports.
        Bitmap bmp = ShareUtils.ConvertViewToBitmap(view);
        boolean result = false;
        result = ShareUtils.sendBmpToMail(context, bmp, title);
        // Pixel memory is freed as soon as the send call returns, so the bitmap must not be used
        // after this.
        bmp.recycle();

        return result;
    }

    public static Dialog showBtConfirmDlg(Activity activity, int msgId) {
        // The confirm string is passed as the dialog title and the msgId text as its message;
        // without a handler the button only dismisses.
        String str_ok = activity.getString(R.string.confirm);
        String str_title = activity.getString(msgId);
        return showConfirmDialog(activity, false, str_ok, str_title, null);

    }

    public static void showLoginConfirmDlg(Activity activity, String str_title) {
        // No handler is given, so the button only dismisses, and the dialog is not returned to the
        // caller.
        String str_ok = activity.getString(R.string.registeration);
        showConfirmDialog(activity, false, str_ok, str_title, null);
    }

    public static void showLoginConfirmDlg(Activity activity, String str_title, CustomAlertOnClickListener handler) {
        String str_ok = activity.getString(R.string.registeration);
        showConfirmDialog(activity, false, str_ok, str_title, handler);
    }

    public static Dialog showConfirmDialog(Activity activity, boolean isCancelable, String title, String message,
                                           final CustomAlertOnClickListener backHandler) {

        // The confirm_dialog layout must contain tv_title, tv_content and btn_confirm, or
        // findViewById returns null and the setText calls below throw.
        final Dialog inDialog = new Dialog(activity, R.style.CustomDialog);
        inDialog.setContentView(R.layout.confirm_dialog);
        // A transparent window background leaves only the layout's own background visible.
        inDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // When false, the back key and touches outside do not close the dialog, so only the button
        // does.
        inDialog.setCancelable(isCancelable);

        TextView tv_title = (TextView) inDialog.findViewById(R.id.tv_title);
        TextView tv_content = (TextView) inDialog.findViewById(R.id.tv_content);
        Button btn_ok = (Button) inDialog.findViewById(R.id.btn_confirm);

        // A null or empty title keeps the layout's default title text.
        if (!TextUtils.isEmpty(title)) {
            tv_title.setText(title);
        }
        tv_content.setText(message);

        inDialog.show();
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a handler, the dialog stays open until the handler dismisses it through the
                // dialog it receives.
                if (backHandler != null)
                    backHandler.onClick(inDialog, view);
                else
                    inDialog.dismiss();
            }
        });

        // Returned so the caller can dismiss it later or check isShowing.
        return inDialog;
    }

    public static Dialog showAlertDialog(Activity activity, boolean isCancelable, String title, String message,
                                         final CustomAlertOnClickListener backHandler) {

        final Dialog inDialog = new Dialog(activity, R.style.CustomDialog);
        // The alert_dialog layout must contain tv_title, tv_content, btn_ok and btn_cancel.
        inDialog.setContentView(R.layout.alert_dialog);
        inDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        inDialog.setCancelable(isCancelable);

        TextView tv_title = (TextView) inDialog.findViewById(R.id.tv_title);
        TextView tv_content = (TextView) inDialog.findViewById(R.id.tv_content);
        Button btn_ok = (Button) inDialog.findViewById(R.id.btn_ok);
        Button btn_cancel = (Button) inDialog.findViewById(R.id.btn_cancel);

        if (!TextUtils.isEmpty(title)) {
            tv_title.setText(title);
        }
        tv_content.setText(message);

        inDialog.show();
        // One listener serves both buttons, so a handler tells them apart by view.getId(); without
        // a handler both buttons just dismiss.
        View.OnClickListener clickListener =new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (backHandler != null)
                    backHandler.onClick(inDialog, view);
                else
                    inDialog.dismiss();
            }
        };

        btn_ok.setOnClickListener(clickListener);
        btn_cancel.setOnClickListener(clickListener);
        return inDialog;
    }
}
