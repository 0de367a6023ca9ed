package com.altarel.rpplayer.ui.activity.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's own full screens.
 */
public abstract class RPCompatActivity extends AppCompatActivity {
}
