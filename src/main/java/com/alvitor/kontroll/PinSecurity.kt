/*
 * All state lives in the caller's SharedPreferences under four keys: salt, hash, failure count and
 * lockout deadline. savePin replaces the salt and hash and clears both counters. verifyPin
 * compares without looking at the lockout or counting failures, so callers check lockOrFailMessage
 * before verifying. They then call it again with recordFailure after a wrong PIN.
 */
package com.alvitor.kontroll

import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * The parent PIN: stored only as a salted SHA-256 hash, with a lockout after repeated wrong PINs.
 */
object PinSecurity {
    private const val KEY_HASH = "admin_pin_hash"
    private const val KEY_SALT = "admin_pin_salt"
    private const val KEY_FAILS = "admin_pin_fail_count"
    private const val KEY_LOCKED_UNTIL = "admin_pin_locked_until_ms"
    private const val MAX_FAILS = 5
    private const val LOCKOUT_MS = 60_000L

    fun isPinSet(prefs: SharedPreferences): Boolean = prefs.getString(KEY_HASH, null) != null

    fun savePin(prefs: SharedPreferences, pin: String) {
        // Sixteen random bytes become a 32-character hex salt, new on every save, so the same PIN
        // hashes differently each time.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }.toHex()
        // commit writes synchronously, so the new PIN is stored before savePin returns.
        prefs.edit()
            .putString(KEY_SALT, salt)
            .putString(KEY_HASH, hash(salt, pin))
            .remove(KEY_FAILS)
            .remove(KEY_LOCKED_UNTIL)
            .commit()
    }

    /** A right PIN also clears the count of wrong ones. */
    fun verifyPin(prefs: SharedPreferences, pin: String): Boolean {
        // With no PIN set, every attempt fails.
        val stored = prefs.getString(KEY_HASH, null) ?: return false
        // isEqual compares the whole arrays, not stopping at the first differing byte.
        val ok = MessageDigest.isEqual(
            stored.toByteArray(),
            hash(prefs.getString(KEY_SALT, "") ?: "", pin).toByteArray(),
        )
        if (ok) prefs.edit().remove(KEY_FAILS).remove(KEY_LOCKED_UNTIL).commit()
        return ok
    }

    /**
     * The lockout message while locked, else null. With [recordFailure] a wrong PIN is counted
     * first, and the [MAX_FAILS]th in a row starts a lockout of [LOCKOUT_MS].
     */
    fun lockOrFailMessage(prefs: SharedPreferences, recordFailure: Boolean = false): String? {
        val now = System.currentTimeMillis()
        // While a lockout runs, wrong PINs are not counted. The deadline reads 0 when never
        // locked.
        if (recordFailure && now >= prefs.getLong(KEY_LOCKED_UNTIL, 0L)) {
            val fails = prefs.getInt(KEY_FAILS, 0) + 1
            val edit = prefs.edit()
            // On the fifth wrong PIN in a row, the count resets to 0 and the deadline becomes now
            // plus 60 000 ms.
            if (fails >= MAX_FAILS) {
                edit.putInt(KEY_FAILS, 0).putLong(KEY_LOCKED_UNTIL, now + LOCKOUT_MS)
            } else {
                edit.putInt(KEY_FAILS, fails)
            }
            edit.commit()
        }
        // Seconds round up: 1500 ms left gives (1500 + 999) / 1000 = 2; a fresh lockout gives 60.
        val leftMs = prefs.getLong(KEY_LOCKED_UNTIL, 0L) - now
        if (leftMs <= 0L) return null
        return "Liiga palju valesid katseid. Proovi uuesti ${(leftMs + 999) / 1000} sekundi pärast."
    }

    /**
     * The hash input is the salt, a colon, then the PIN.
     */
    private fun hash(salt: String, pin: String): String =
        MessageDigest.getInstance("SHA-256").digest("$salt:$pin".toByteArray()).toHex()

    /**
     * Each byte becomes two lowercase hex digits, e.g. byte -1 gives "ff".
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
