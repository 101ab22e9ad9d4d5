/*
 * Persists one mobile session tied to a base URL. User and device fields are stored in plain form
 * in app-private SharedPreferences. The refresh token is encrypted with AES-GCM under a key held
 * in the Android Keystore. saveSession writes everything and saveUser updates only the user
 * fields; savedUser and session read data back only when the stored base URL equals the requested
 * one. The device id survives clearSession, so later sessions reuse it.
 */
package su.synorix.els.lk.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class MobileTokenStore(context: Context) {
    private val preferences: SharedPreferences = context.applicationContext
        .getSharedPreferences("zt_cabinet_mobile_token", Context.MODE_PRIVATE)

    /**
     * Returns the saved id if present; otherwise 16 random bytes become 32 lowercase hex
     * characters, e.g. byte -1 gives "ff".
     */
    fun deviceId(): String {
        val saved = preferences.getString(KEY_DEVICE_ID, null)
        if (!saved.isNullOrBlank()) return saved
        val buffer = ByteArray(16)
        SecureRandom().nextBytes(buffer)
        val next = buffer.joinToString(separator = "") { byte -> "%02x".format(byte) }
        preferences.edit().putString(KEY_DEVICE_ID, next).apply()
        return next
    }

    /**
     * Manufacturer and model are trimmed and joined with one space, and a blank part is dropped;
     * if both are blank, the fixed fallback name is returned.
     */
    fun deviceName(): String = listOf(Build.MANUFACTURER.orEmpty(), Build.MODEL.orEmpty())
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .joinToString(" ")
        .ifBlank { "Android device" }

    fun saveSession(baseUrl: String, user: CabinetUser, registration: MobileRegistration) {
        // Encrypting first means a Keystore failure throws before any preference is written.
        val encrypted = encrypt(registration.refreshToken)
        preferences.edit()
            .putString(KEY_BASE_URL, baseUrl)
            .putInt(KEY_USER_ID, user.id)
            .putString(KEY_USER_LOGIN, user.login)
            .putString(KEY_USER_DISPLAY_NAME, user.displayName)
            .putString(KEY_DEVICE_ID, registration.deviceId)
            .putString(KEY_DEVICE_NAME, registration.deviceName)
            .putString(KEY_TOKEN_IV, encrypted.iv.toBase64())
            .putString(KEY_TOKEN_CIPHER, encrypted.cipherText.toBase64())
            .apply()
    }

    fun saveUser(baseUrl: String, user: CabinetUser) {
        val savedBaseUrl = preferences.getString(KEY_BASE_URL, null)
        // Updates for a different or unset server are ignored, so they never overwrite another
        // server's stored user.
        if (savedBaseUrl != baseUrl) return
        preferences.edit()
            .putInt(KEY_USER_ID, user.id)
            .putString(KEY_USER_LOGIN, user.login)
            .putString(KEY_USER_DISPLAY_NAME, user.displayName)
            .apply()
    }

    fun savedUser(baseUrl: String): CabinetUser? {
        val savedBaseUrl = preferences.getString(KEY_BASE_URL, null)
        if (savedBaseUrl != baseUrl) return null
        val login = preferences.getString(KEY_USER_LOGIN, null)
        if (login.isNullOrBlank()) return null
        return CabinetUser(
            id = preferences.getInt(KEY_USER_ID, 0),
            login = login,
            displayName = preferences.getString(KEY_USER_DISPLAY_NAME, null).takeUnless { it.isNullOrBlank() } ?: login,
        )
    }

    fun session(baseUrl: String): StoredMobileSession? {
        val savedBaseUrl = preferences.getString(KEY_BASE_URL, null)
        if (savedBaseUrl != baseUrl) return null
        val user = savedUser(baseUrl) ?: return null
        val deviceId = preferences.getString(KEY_DEVICE_ID, null)
        if (deviceId.isNullOrBlank()) return null
        val iv = preferences.getString(KEY_TOKEN_IV, null)?.fromBase64() ?: return null
        val cipherText = preferences.getString(KEY_TOKEN_CIPHER, null)?.fromBase64() ?: return null
        // Any decryption failure, such as a removed Keystore key or altered ciphertext, ends here
        // as null.
        val refreshToken = decrypt(EncryptedToken(iv, cipherText)) ?: return null
        return StoredMobileSession(
            baseUrl = baseUrl,
            deviceId = deviceId,
            deviceName = preferences.getString(KEY_DEVICE_NAME, null).takeUnless { it.isNullOrBlank() } ?: deviceName(),
            user = user,
            refreshToken = refreshToken,
        )
    }

    /**
     * KEY_DEVICE_ID is not removed, so deviceId() keeps returning the same value afterwards.
     */
    fun clearSession() {
        preferences.edit()
            .remove(KEY_BASE_URL)
            .remove(KEY_USER_ID)
            .remove(KEY_USER_LOGIN)
            .remove(KEY_USER_DISPLAY_NAME)
            .remove(KEY_DEVICE_NAME)
            .remove(KEY_TOKEN_IV)
            .remove(KEY_TOKEN_CIPHER)
            .apply()
    }

    private fun encrypt(value: String): EncryptedToken {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed here; because randomized encryption is required, the provider generates
        // a fresh IV, which is read back via cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        return EncryptedToken(cipher.iv, cipher.doFinal(value.toByteArray(Charsets.UTF_8)))
    }

    private fun decrypt(token: EncryptedToken): String? = try {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // 128 is the GCM tag length in bits; a tag mismatch throws and becomes null below.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(128, token.iv))
        cipher.doFinal(token.cipherText).toString(Charsets.UTF_8)
    } catch (_: Exception) {
        null
    }

    private fun secretKey(): SecretKey {
        // The key is created on first use and reused under the same alias; if it is lost, stored
        // tokens can no longer be decrypted.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val existing = keyStore.getKey(KEY_ALIAS, null)
        if (existing is SecretKey) return existing

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }

    private fun ByteArray.toBase64(): String = Base64.encodeToString(this, Base64.NO_WRAP)

    private fun String.fromBase64(): ByteArray = Base64.decode(this, Base64.NO_WRAP)

    private data class EncryptedToken(val iv: ByteArray, val cipherText: ByteArray)

    private companion object {
        private const val KEY_ALIAS = "zt_cabinet_mobile_refresh"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_LOGIN = "user_login"
        private const val KEY_USER_DISPLAY_NAME = "user_display_name"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_DEVICE_NAME = "device_name"
        private const val KEY_TOKEN_IV = "token_iv"
        private const val KEY_TOKEN_CIPHER = "token_cipher"
    }
}
