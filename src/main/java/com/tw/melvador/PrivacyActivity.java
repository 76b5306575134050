/*
 * Shows a static screen whose whole content comes from the activity_privacy layout, opened through
 * the static start helper.
 */
package com.tw.melvador;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** Shows the app's privacy policy. */
public class PrivacyActivity extends AppCompatActivity {

    /**
     * Explicit intent with no extras, so nothing is passed to the screen.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, PrivacyActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
    }
}
