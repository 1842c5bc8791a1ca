/*
 * Shows a progress dialog built from the process layout over an activity and keeps it in a static
 * field, so cancle can close it later from anywhere; each show overwrites that field, so cancle
 * only reaches the most recent dialog.
 */
package com.taldelor.assistant2.views;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.taldelor.assistant2.R;

import java.lang.ref.WeakReference;

public class ProcessDialog {
    private static AlertDialog dialog;

    public static void show(Activity activity) {
        WeakReference<Activity> weakReference = new WeakReference<Activity>(activity);
        Activity context = weakReference.get();
        if (context != null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.myDialog));
            dialogBuilder.setView(R.layout.process);

            AlertDialog dialog = dialogBuilder.create();
            Window window = dialog.getWindow();
            // An empty ColorDrawable is transparent, so only the layout's own background shows
            // around the content.
            window.setBackgroundDrawable(new ColorDrawable());

            dialog.show();
            ProcessDialog.dialog = dialog;
            ProcessDialog.dialog.setCanceledOnTouchOutside(false);
            ProcessDialog.dialog.setCancelable(false);
        }
    }

    public static void cancle() {
        if (dialog != null) {
            dialog.cancel();
        }
    }
}
