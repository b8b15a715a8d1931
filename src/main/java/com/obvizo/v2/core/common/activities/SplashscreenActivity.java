/*
 * An activity with an empty body; tapping the notification starts it with a deep link.
 */
package com.obvizo.v2.core.common.activities;

import android.app.Activity;

public class SplashscreenActivity extends Activity {
}
