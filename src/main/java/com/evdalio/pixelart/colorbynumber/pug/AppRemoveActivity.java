package com.evdalio.pixelart.colorbynumber.pug;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import pixelart.unicorn.colorbynumber.paintbynumber.R;

/**
 * Shown when the app-data check finds this app marked inactive: the text in the extra "change"
 * tells the user what to do instead.
 */
public class AppRemoveActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_app_remove);
        TextView changeText = (TextView) findViewById(R.id.app_remove_change);
        changeText.setText(getIntent().getStringExtra("change"));
    }
}
