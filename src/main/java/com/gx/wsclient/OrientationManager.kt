/*
 * Saves the display mode beside the language setting and turns it into an activity's requested
 * orientation.
 */
package com.gx.wsclient

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo

/**
 * The chosen display mode is kept in SharedPreferences; "auto" leaves the orientation to the system.
 */
object OrientationManager {
    const val AUTO = "auto"
    const val PORTRAIT = "portrait"
    const val LANDSCAPE = "landscape"

    private const val KEY = "orientation"

    /**
     * Returns AUTO when nothing has been stored.
     */
    fun getOrientation(context: Context): String =
        context.settings().getString(KEY, AUTO) ?: AUTO

    fun setOrientation(context: Context, orientation: String) =
        context.settings().edit().putString(KEY, orientation).apply()

    fun applyOrientation(activity: Activity) {
        // Any stored value other than portrait or landscape, AUTO included, maps to unspecified,
        // which leaves the choice to the system.
        activity.requestedOrientation = when (getOrientation(activity)) {
            PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }
}
