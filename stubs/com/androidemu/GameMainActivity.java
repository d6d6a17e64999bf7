/*
 * Stand-in for the NES emulator's game screen (com.androidemu), an engine that no
 * registry serves and that is not rebuilt here: a plain Activity, so that the start
 * button's intent opens.
 */
package com.androidemu;

import android.app.Activity;

public class GameMainActivity extends Activity {
}
