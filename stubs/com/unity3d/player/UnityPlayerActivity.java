// Stand-in for the game engine's player activity, which the full build brings: the game that the gate opens.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
