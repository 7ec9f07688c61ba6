package com.evdalio.pixelart.colorbynumber.pug;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Base of the screens reached from the feeds: holds the toolbar the screen looks up.
 */
public class BaseToolbarActivity extends AppCompatActivity {
    protected Toolbar toolbar;
}
