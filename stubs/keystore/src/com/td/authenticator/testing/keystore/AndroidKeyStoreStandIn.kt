// Stand-in for the device's AndroidKeyStore JCA provider, for Robolectric tests and the start
// launcher only (never installed by app code). It holds AES secret keys in memory, shared by the
// whole process, and generates them from a KeyGenParameterSpec the way the app asks for them.
package com.td.authenticator.testing.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * JCA provider named "AndroidKeyStore" offering `KeyStore.AndroidKeyStore` and `KeyGenerator.AES`.
 */
class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "In-memory AndroidKeyStore stand-in") {

    init {
        putService(object : Provider.Service(
            this, "KeyStore", NAME, InMemoryKeyStoreSpi::class.java.name, null, null
        ) {
            override fun newInstance(constructorParameter: Any?): Any = InMemoryKeyStoreSpi()
        })
        putService(object : Provider.Service(
            this, "KeyGenerator", "AES", AesKeyGeneratorSpi::class.java.name, null, null
        ) {
            override fun newInstance(constructorParameter: Any?): Any = AesKeyGeneratorSpi()
        })
    }

    /** A secret key and when it was stored. */
    internal class Entry(val key: SecretKey, val created: Date)

    companion object {
        const val NAME = "AndroidKeyStore"

        /** Keys by alias, shared by every KeyStore instance in the process. */
        internal val entries = ConcurrentHashMap<String, Entry>()

        /**
         * Adds the provider to java.security.Security once; a provider of the same name from
         * elsewhere (e.g. another class loader) is replaced.
         */
        @JvmStatic
        @Synchronized
        fun install() {
            val existing = Security.getProvider(NAME)
            if (existing is AndroidKeyStoreStandIn) return
            if (existing != null) Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}

/** KeyStore over [AndroidKeyStoreStandIn.entries]; it holds secret keys only, no certificates. */
class InMemoryKeyStoreSpi : KeyStoreSpi() {
    private val entries get() = AndroidKeyStoreStandIn.entries

    override fun engineLoad(stream: InputStream?, password: CharArray?) {
        // Like the device store, it takes no input stream: keys live in the provider.
        require(stream == null) { "AndroidKeyStore takes no input stream" }
    }

    override fun engineStore(stream: OutputStream?, password: CharArray?) {
        throw UnsupportedOperationException("AndroidKeyStore cannot be written to a stream")
    }

    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key

    override fun engineSetKeyEntry(
        alias: String,
        key: Key,
        password: CharArray?,
        chain: Array<out Certificate>?
    ) {
        if (key !is SecretKey) throw KeyStoreException("Only secret keys are held")
        entries[alias] = AndroidKeyStoreStandIn.Entry(key, Date())
    }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
        throw KeyStoreException("Encoded key entries are not supported")
    }

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
        throw KeyStoreException("Certificate entries are not supported")
    }

    override fun engineDeleteEntry(alias: String) {
        entries.remove(alias)
    }

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())

    override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)

    override fun engineSize(): Int = entries.size

    override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)

    override fun engineIsCertificateEntry(alias: String): Boolean = false

    override fun engineGetCertificate(alias: String): Certificate? = null

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

    override fun engineGetCertificateAlias(cert: Certificate): String? = null

    override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
}

/**
 * AES key generator: takes a KeyGenParameterSpec and stores the new key under its alias.
 */
class AesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random: SecureRandom = SecureRandom()

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        if (params !is KeyGenParameterSpec) {
            throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
        }
        spec = params
        if (random != null) this.random = random
    }

    override fun engineInit(random: SecureRandom?) {
        throw IllegalStateException("Initialise with a KeyGenParameterSpec")
    }

    override fun engineInit(keysize: Int, random: SecureRandom?) {
        throw IllegalStateException("Initialise with a KeyGenParameterSpec")
    }

    override fun engineGenerateKey(): SecretKey {
        val spec = checkNotNull(spec) { "Not initialised" }
        // Without an explicit size the device store makes 128-bit AES keys.
        val bits = if (spec.keySize > 0) spec.keySize else 128
        val key = SecretKeySpec(ByteArray(bits / 8).also { random.nextBytes(it) }, "AES")
        AndroidKeyStoreStandIn.entries[spec.keystoreAlias] = AndroidKeyStoreStandIn.Entry(key, Date())
        return key
    }
}
