/*
 * Builds a modal privacy-consent dialog from a layout. A sentence in it has two clickable ranges,
 * each opening WebViewActivity with a page URL and title. Confirm and cancel views dismiss the
 * dialog and then call the matching listener. Back presses and outside touches are ignored, so
 * those two views are the only way to close it.
 */
package com.wh.ubtrip.at.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.wh.ubtrip.at.R;
import com.wh.ubtrip.at.ui.WebViewActivity;

public class DialogUtils {

    public static void privacyDialog(Context context, OnSureClickListener onSureClickListener, OnCancelClickListener onCancelClickListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        @SuppressLint("InflateParams") View inflate = View.inflate(context, R.layout.dialog_privacy, null);

        TextView sure = inflate.findViewById(R.id.sure);
        TextView cancel = inflate.findViewById(R.id.cancel);
        TextView spannable = inflate.findViewById(R.id.spannable);

        SpannableString spannableString = new SpannableString("相关《服务协议》及《个人信息保护政策》");

        ClickableSpan serviceAgreementSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("webViewUrl", "https://www.service.example/h5/static/html/ServiceAgreement.html");
                intent.putExtra("webViewTitle", "服务协议");
                context.startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(ContextCompat.getColor(context, R.color.orange));
                ds.setUnderlineText(false);
            }
        };
        ClickableSpan privacyPolicySpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("webViewUrl", "https://www.service.example/h5/static/html/PrivacyPoliciy.html");
                intent.putExtra("webViewTitle", "个人信息保护政策");
                context.startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(ContextCompat.getColor(context, R.color.orange));
                ds.setUnderlineText(false);
            }
        };

        // These indices assume the string above exactly. The end index is exclusive, so 2–8 covers
        // characters 2..7, 《服务协议》, and 9–19 covers 9..18, 《个人信息保护政策》, ending at the last
        // character. Editing the text means recounting both ranges.
        spannableString.setSpan(serviceAgreementSpan, 2, 8, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(privacyPolicySpan, 9, 19, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);


        spannable.setText(spannableString);
        // Without LinkMovementMethod the TextView passes no taps to the spans, and the links never
        // open.
        spannable.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog dialog = builder.setView(inflate).create();

        // The dialog is closed before either listener runs.
        sure.setOnClickListener(view -> {
            dialog.dismiss();
            onSureClickListener.onClick();
        });

        cancel.setOnClickListener(view -> {
            dialog.dismiss();
            onCancelClickListener.onClick();
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        dialog.show();

        // Width is 80% of the screen width, truncated to an int: 864 px on a 1080 px wide display.
        // Height wraps the content.
        dialog.getWindow().setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * 0.8),
                ViewGroup.LayoutParams.WRAP_CONTENT);

    }


    /**
     * No-argument callbacks, run from the button's click handler on the UI thread after the dialog
     * is dismissed.
     */
    public interface OnSureClickListener {
        void onClick();
    }

    public interface OnCancelClickListener {
        void onClick();
    }

}
