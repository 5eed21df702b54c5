package com.belravio;

import android.app.Activity;

/**
 * The launcher screen, which the app's notifications open.
 */
public class MainActivity extends Activity {
}
