/*
 * Base for the app's activities that keeps the activity itself as a Context in ctx; ctx is
 * assigned in onCreate and is null before that.
 */
package com.wh.ubtrip.at.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {
    protected Context ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
    }
}
