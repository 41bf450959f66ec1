/*
 * Builds a two-button dialog from a caller-supplied layout that must contain the TextViews tv_msg,
 * tv_cancel and tv_ok. The two public entry points differ only in whether back or an outside touch
 * can dismiss the dialog. Each button click dismisses the dialog and calls back into the activity,
 * which must implement DialogClick or the click throws ClassCastException.
 */
package com.wh.ubtrip.at.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.wh.ubtrip.at.R;

/**
 * 两个按钮的提示框，点击结果回调给实现了 DialogClick 的 Activity
 */
public class CustomDialog {

    public interface DialogClick {
        /**
         * The id passed in is the clicked view's id, which is R.id.tv_ok for the positive button.
         */
        void onPositiveClicked(int id);

        void onNegativeClicked();
    }

    // 无网络提示，必须选择其中一个按钮
    public static void showNoNetWorkDialog(Activity activity, String msg, String cancelText, String okText, int layoutId) {
        show(activity, msg, cancelText, okText, layoutId, false);
    }

    public static void showHintDialog(Activity activity, String msg, String cancelText, String okText, int layoutId) {
        show(activity, msg, cancelText, okText, layoutId, true);
    }

    private static void show(Activity activity, String msg, String cancelText, String okText, int layoutId, boolean cancelable) {
        View view = View.inflate(activity, layoutId, null);
        // The dialog is created before the listeners are set so that both lambdas can capture it
        // and dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).setCancelable(cancelable).create();
        ((TextView) view.findViewById(R.id.tv_msg)).setText(msg);
        TextView cancel = view.findViewById(R.id.tv_cancel);
        TextView ok = view.findViewById(R.id.tv_ok);
        cancel.setText(cancelText);
        ok.setText(okText);
        ok.setOnClickListener(v -> {
            dialog.dismiss();
            ((DialogClick) activity).onPositiveClicked(v.getId());
        });
        cancel.setOnClickListener(v -> {
            dialog.dismiss();
            ((DialogClick) activity).onNegativeClicked();
        });
        dialog.show();
    }
}
