/*
 * Key function that ignores its item and always yields null.
 */
package com.alvitor.kontroll

internal val DefaultItemKey: (Any?) -> Nothing? = { null }
