/*
 * Keeps a hashed five-digit PIN for one login in app-private SharedPreferences. savePin stores
 * four entries together: owner, length, a fresh random salt and a PBKDF2 hash. hasPinFor treats a
 * PIN as present only when all four entries match the current user and length. verifyPin rehashes
 * the candidate with the stored salt and compares the result, and clearPin removes all four
 * entries.
 */
package su.synorix.els.lk.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class LocalAuthStore(context: Context) {
    private val preferences: SharedPreferences = context.applicationContext
        .getSharedPreferences("zt_cabinet_local_auth", Context.MODE_PRIVATE)

    /**
     * A PIN saved for another login, or under a different PIN length, counts as absent here.
     */
    fun hasPinFor(user: CabinetUser): Boolean {
        return preferences.getString(KEY_PIN_OWNER, null) == user.login &&
            preferences.getInt(KEY_PIN_LENGTH, 0) == PIN_LENGTH &&
            !preferences.getString(KEY_PIN_SALT, null).isNullOrBlank() &&
            !preferences.getString(KEY_PIN_HASH, null).isNullOrBlank()
    }

    fun savePin(user: CabinetUser, pin: String) {
        // Throws IllegalArgumentException for anything other than exactly five digits, e.g. "1234"
        // or "12a45".
        require(PIN_REGEX.matches(pin)) { "PIN must contain exactly $PIN_LENGTH digits." }
        // A new salt is drawn on every save, so saving the same PIN twice stores different hashes.
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        val hash = hashPin(pin, salt)
        preferences.edit()
            .putString(KEY_PIN_OWNER, user.login)
            .putInt(KEY_PIN_LENGTH, PIN_LENGTH)
            .putString(KEY_PIN_SALT, salt.toBase64())
            .putString(KEY_PIN_HASH, hash.toBase64())
            .apply()
    }

    fun verifyPin(user: CabinetUser, pin: String): Boolean {
        // Malformed input is rejected before the costly PBKDF2 run.
        if (!PIN_REGEX.matches(pin) || !hasPinFor(user)) return false
        val salt = preferences.getString(KEY_PIN_SALT, null)?.fromBase64() ?: return false
        val storedHash = preferences.getString(KEY_PIN_HASH, null)?.fromBase64() ?: return false
        // isEqual compares the whole arrays rather than returning at the first differing byte.
        return MessageDigest.isEqual(storedHash, hashPin(pin, salt))
    }

    fun clearPin() {
        preferences.edit()
            .remove(KEY_PIN_OWNER)
            .remove(KEY_PIN_LENGTH)
            .remove(KEY_PIN_SALT)
            .remove(KEY_PIN_HASH)
            .apply()
    }

    private fun hashPin(pin: String, salt: ByteArray): ByteArray {
        // With 256 output bits the hash is 32 bytes, which is 44 Base64 characters; the 16-byte
        // salt is 24.
        val spec = PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, KEY_LENGTH_BITS)
        return secretKeyFactory().generateSecret(spec).encoded
    }

    private fun secretKeyFactory(): SecretKeyFactory {
        return try {
            // A hash made with one variant will not verify under the other.
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        } catch (_: NoSuchAlgorithmException) {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        }
    }

    private fun ByteArray.toBase64(): String = Base64.encodeToString(this, Base64.NO_WRAP)
    private fun String.fromBase64(): ByteArray = Base64.decode(this, Base64.NO_WRAP)

    private companion object {
        private const val PIN_LENGTH = 5
        private const val SALT_BYTES = 16
        private const val ITERATIONS = 120_000
        private const val KEY_LENGTH_BITS = 256
        private const val KEY_PIN_OWNER = "pin_owner"
        private const val KEY_PIN_LENGTH = "pin_length"
        private const val KEY_PIN_SALT = "pin_salt"
        private const val KEY_PIN_HASH = "pin_hash"
        private val PIN_REGEX = Regex("^\\d{5}$")
    }
}
