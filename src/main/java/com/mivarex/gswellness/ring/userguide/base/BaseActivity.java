/*
 * Base activity that reads the current configuration before the superclass onCreate runs and
 * records, in isLightTheme, whether night mode is off, so subclasses can use it.
 */
package com.mivarex.gswellness.ring.userguide.base;

import android.os.Bundle;

import com.mivarex.gswellness.ring.userguide.utils.PhoneUtils;

import calroro.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    protected boolean isLightTheme = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isLightTheme = PhoneUtils.isLightTheme(getResources().getConfiguration());
        super.onCreate(savedInstanceState);
    }
}
