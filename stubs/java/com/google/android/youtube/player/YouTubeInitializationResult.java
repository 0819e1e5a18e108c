// Stand-in for the YouTube Android Player API initialization result. The stand-in player
// always initializes, so no failure result is ever reported.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS
}
