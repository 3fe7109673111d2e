package com.td.authenticator.data.local

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Manages the database encryption passphrase using Android Keystore.
 *
 * The passphrase is generated once, encrypted with an AndroidKeyStore AES-GCM
 * master key, and stored in SharedPreferences. Only the encrypted blob is
 * persisted; the plaintext passphrase is only materialised in memory when the
 * caller asks for it.
 */
class DatabaseEncryptionManager(private val context: Context) {
    
    private val prefs by lazy {
        // Use the application context for these SharedPreferences.
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
    
    // Lazy: the AndroidKeyStore is only opened on first use.
    private val keyStore by lazy {
        // The AndroidKeyStore must be loaded before use, and it takes no input stream, so `null`
        // is passed.
        KeyStore.getInstance(KEYSTORE_PROVIDER).also { it.load(null) }
    }
    
    companion object {
        private const val TAG = "DbEncryptionMgr"
        private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        private const val KEY_ALIAS = "td_authenticator_db_master_key"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val PREFS_NAME = "db_encryption_keystore_prefs"
        private const val KEY_ENCRYPTED_PASSPHRASE = "encrypted_db_passphrase"
        private const val GCM_TAG_BITS = 128
        /**
         * This counts random bytes, not characters. 32 bytes encode to 44 Base64 characters,
         * including one trailing '=' pad.
         */
        private const val PASSPHRASE_LENGTH = 32
    }
    
    /**
     * Get or create the AndroidKeyStore master key (AES-256-GCM).
     */
    private fun getOrCreateMasterKey(): SecretKey {
        // A key is generated only when the alias is absent. If the key is later lost, any stored
        // blob can no longer be decrypted.
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            val keyGen = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER
            )
            val spec = KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(false)
                .build()
            keyGen.init(spec)
            keyGen.generateKey()
        }
        // AndroidKeyStore entries have no password, so `null` is passed.
        return keyStore.getKey(KEY_ALIAS, null) as SecretKey
    }
    
    /**
     * Encrypt `plaintext` with the Keystore master key (AES-GCM).
     * Wire format: Base64(iv) + ":" + Base64(ciphertext).
     */
    private fun encrypt(plaintext: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateMasterKey())
        // The IV is produced by the cipher during `init`. It must be stored alongside the
        // ciphertext because decryption needs the same IV.
        val iv = cipher.iv
        val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        val ivB64 = Base64.encodeToString(iv, Base64.NO_WRAP)
        val ctB64 = Base64.encodeToString(ciphertext, Base64.NO_WRAP)
        return "$ivB64:$ctB64"
    }
    
    /**
     * Decrypt a string produced by [encrypt].
     */
    private fun decrypt(encoded: String): String {
        // The Base64 alphabet contains no ':', so a well-formed value splits into exactly two
        // parts.
        val parts = encoded.split(":")
        require(parts.size == 2) { "Invalid encrypted passphrase format" }
        val iv = Base64.decode(parts[0], Base64.NO_WRAP)
        val ciphertext = Base64.decode(parts[1], Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The tag length has to match what encryption appended. If the IV or ciphertext was
        // altered, `doFinal` throws instead of returning data.
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateMasterKey(),
            GCMParameterSpec(GCM_TAG_BITS, iv)
        )
        return String(cipher.doFinal(ciphertext), Charsets.UTF_8)
    }
    
    /**
     * Ensure a database passphrase exists, generating and persisting one
     * on first call.
     *
     * @return the raw passphrase bytes (never null). On the first ever call,
     *         the newly-generated passphrase is returned immediately.
     */
    fun getOrCreatePassphrase(): ByteArray {
        val encryptedPassphrase = prefs.getString(KEY_ENCRYPTED_PASSPHRASE, null)
        
        return if (encryptedPassphrase != null) {
            Log.d(TAG, "Using existing database passphrase")
            // The returned bytes are the UTF-8 form of the Base64 text (44 bytes), not the 32
            // random bytes, so both branches return the same form.
            decrypt(encryptedPassphrase).toByteArray(Charsets.UTF_8)
        } else {
            Log.i(TAG, "Generating new database passphrase")
            val passphrase = generateSecurePassphrase()
            // `apply()` updates the in-memory preferences at once and writes to disk in the
            // background.
            prefs.edit()
                .putString(KEY_ENCRYPTED_PASSPHRASE, encrypt(passphrase))
                .apply()
            passphrase.toByteArray(Charsets.UTF_8)
        }
    }
    
    /**
     * Generate a cryptographically secure random passphrase.
     * 32 bytes (256 bits), Base64-encoded.
     */
    private fun generateSecurePassphrase(): String {
        val random = SecureRandom()
        val bytes = ByteArray(PASSPHRASE_LENGTH)
        random.nextBytes(bytes)
        // Use NO_WRAP and URL_SAFE for consistent encoding
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP)
    }
    
    /**
     * Check whether a passphrase has been generated and stored.
     */
    fun isDatabaseEncrypted(): Boolean =
        prefs.contains(KEY_ENCRYPTED_PASSPHRASE)
    
    /**
     * Clear the stored passphrase.
     * WARNING: after this returns, the existing database file will be permanently
     * unreadable.
     */
    fun clearPassphrase() {
        Log.w(TAG, "Clearing database passphrase - existing database will become inaccessible")
        // Only the encrypted blob is removed and the Keystore key stays. The next
        // `getOrCreatePassphrase` call generates a different passphrase.
        prefs.edit().remove(KEY_ENCRYPTED_PASSPHRASE).apply()
    }
}
