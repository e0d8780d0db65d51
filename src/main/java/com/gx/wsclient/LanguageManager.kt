/*
 * Stores the language choice in the app's private settings file. For a fixed choice it wraps a
 * context in a configuration set to that locale.
 */
package com.gx.wsclient

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * The chosen language is kept in SharedPreferences; "auto" keeps the system locale.
 */
object LanguageManager {
    const val AUTO = "auto"
    const val CHINESE = "zh"
    const val ENGLISH = "en"
    const val RUSSIAN = "ru"

    private const val KEY = "language"

    /**
     * Falls back to AUTO when nothing has been stored.
     */
    fun getLanguage(context: Context): String =
        context.settings().getString(KEY, AUTO) ?: AUTO

    fun setLanguage(context: Context, language: String) =
        context.settings().edit().putString(KEY, language).apply()

    /**
     * For AUTO the same context comes back. Otherwise the result is a new context whose resources
     * resolve strings in the stored locale, and the original context is left unchanged.
     */
    fun applyLanguage(context: Context): Context {
        val language = getLanguage(context)
        if (language == AUTO) return context
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale(language))
        return context.createConfigurationContext(config)
    }
}

/** The app's own settings: language and display mode. */
internal fun Context.settings() = getSharedPreferences("gx_settings", Context.MODE_PRIVATE)
