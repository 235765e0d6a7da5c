// Stand-in for the Unity engine's activity (the engine is not rebuilt here): a plain Activity.
package com.unity3d.player;

public class UnityPlayerActivity extends android.app.Activity {
}
