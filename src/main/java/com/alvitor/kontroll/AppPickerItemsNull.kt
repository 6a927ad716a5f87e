package com.alvitor.kontroll

/**
 * Default per-item lambda for the app picker list; always yields null.
 */
object AppPickerItemsNull : Function1<Any?, Nothing?> { override fun invoke(it: Any?): Nothing? = null }
