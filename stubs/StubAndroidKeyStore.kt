// Stand-in for the device's Android Keystore (JCA provider "AndroidKeyStore"), which Robolectric lacks.
package network.imm.citizen.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

/**
 * A plain stand-in for the device keystore, as `DeviceIdentity` uses it:
 *  - `KeyPairGenerator.getInstance("EC", "AndroidKeyStore")` initialised with a
 *    [KeyGenParameterSpec] generates a real EC pair, always on secp256r1 (through another installed
 *    EC provider), and keeps it under the spec's alias;
 *  - `KeyStore.getInstance("AndroidKeyStore").load(null)` then reads it back:
 *    `getCertificate(alias)` is null for an unknown alias, else a certificate whose `publicKey` is
 *    that pair's public key.
 * Every other keystore operation, and the certificate's `encoded` and `verify`, throw
 * UnsupportedOperationException: `DeviceIdentity` never calls them.
 *
 * [install] registers the provider (idempotent) at position 1, replacing any other provider of that
 * name, so `KeyStore.getInstance("AndroidKeyStore")` resolves here. Pairs live for the process.
 */
object StubAndroidKeyStore {
    const val PROVIDER_NAME = "AndroidKeyStore"

    /** Alias → key pair, kept for the life of the process like keys on a device. */
    internal val pairs = ConcurrentHashMap<String, KeyPair>()

    /** Registers the provider at position 1; a provider already named "AndroidKeyStore" that is not this one is removed. */
    @Synchronized
    fun install() {
        val existing = Security.getProvider(PROVIDER_NAME)
        if (existing is Provider) return
        if (existing != null) Security.removeProvider(PROVIDER_NAME)
        Security.insertProviderAt(Provider(), 1)
    }

    /** The JCA provider: "KeyStore.AndroidKeyStore" and "KeyPairGenerator.EC". */
    class Provider : java.security.Provider(PROVIDER_NAME, "1.0", "Stand-in for the Android Keystore") {
        init {
            putService(object : Service(this, "KeyStore", PROVIDER_NAME, StubKeyStoreSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = StubKeyStoreSpi()
            })
            putService(object : Service(this, "KeyPairGenerator", "EC", StubEcKeyPairGeneratorSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = StubEcKeyPairGeneratorSpi()
            })
        }
    }

    /** Generates an EC pair through the JDK and keeps it under the alias of the spec it was given. */
    class StubEcKeyPairGeneratorSpi : KeyPairGeneratorSpi() {
        private var alias: String? = null
        private var random: SecureRandom? = null

        override fun initialize(keysize: Int, random: SecureRandom?) {
            throw java.security.InvalidParameterException("AndroidKeyStore needs a KeyGenParameterSpec")
        }

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec, got $params")
            alias = spec.keystoreAlias
            this.random = random
        }

        override fun generateKeyPair(): KeyPair {
            val name = alias ?: throw IllegalStateException("not initialised with a KeyGenParameterSpec")
            // Another installed EC generator does the maths (this provider sits first, so the others
            // are tried by name; under Robolectric the JDK's SunEC can fail to construct).
            val failures = ArrayList<Exception>()
            val pair = Security.getProviders("KeyPairGenerator.EC").filter { it.name != PROVIDER_NAME }.firstNotNullOfOrNull { p ->
                try {
                    KeyPairGenerator.getInstance("EC", p)
                        .apply { initialize(ECGenParameterSpec("secp256r1"), random ?: SecureRandom()) }
                        .generateKeyPair()
                } catch (e: Exception) {
                    failures += e
                    null
                }
            } ?: throw java.security.ProviderException("no EC key pair generator works here: $failures")
            pairs[name] = pair
            return pair
        }
    }

    /**
     * A minimal certificate that only carries the public key, as the Keystore returns for a key entry;
     * it has no encoding and cannot verify anything.
     */
    class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = unsupported("Certificate.getEncoded")
        override fun verify(key: PublicKey?) = unsupported("Certificate.verify")
        override fun verify(key: PublicKey?, sigProvider: String?) = unsupported("Certificate.verify")
        override fun toString(): String = "PublicKeyCertificate(${key.algorithm})"
        override fun getPublicKey(): PublicKey = key
    }

    /**
     * Reads the pairs [StubEcKeyPairGeneratorSpi] keeps through `getCertificate`; `load(null)` is the
     * only load the Keystore takes. Every other operation throws UnsupportedOperationException.
     */
    class StubKeyStoreSpi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = unsupported("KeyStore.getKey")
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            unsupported("KeyStore.getCertificateChain")
        override fun engineGetCertificate(alias: String): Certificate? = pairs[alias]?.let { PublicKeyCertificate(it.public) }
        override fun engineGetCreationDate(alias: String): Date? = unsupported("KeyStore.getCreationDate")
        override fun engineSetKeyEntry(alias: String, key: Key?, password: CharArray?, chain: Array<out Certificate>?) =
            unsupported("KeyStore.setKeyEntry")
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) =
            unsupported("KeyStore.setKeyEntry")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) =
            unsupported("KeyStore.setCertificateEntry")
        override fun engineDeleteEntry(alias: String) = unsupported("KeyStore.deleteEntry")
        override fun engineAliases(): Enumeration<String> = unsupported("KeyStore.aliases")
        override fun engineContainsAlias(alias: String): Boolean = unsupported("KeyStore.containsAlias")
        override fun engineSize(): Int = unsupported("KeyStore.size")
        override fun engineIsKeyEntry(alias: String): Boolean = unsupported("KeyStore.isKeyEntry")
        override fun engineIsCertificateEntry(alias: String): Boolean = unsupported("KeyStore.isCertificateEntry")
        override fun engineGetCertificateAlias(cert: Certificate?): String? =
            unsupported("KeyStore.getCertificateAlias")
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported("KeyStore.store")
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            if (stream != null) throw IllegalArgumentException("the Android Keystore loads with load(null)")
        }
    }

    private fun unsupported(what: String): Nothing =
        throw UnsupportedOperationException("$what is not part of this stand-in: DeviceIdentity never calls it")
}
