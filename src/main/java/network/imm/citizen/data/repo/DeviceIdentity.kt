package network.imm.citizen.data.repo

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import network.imm.citizen.data.api.DeviceEnrolment

/**
 * Device identity for enrolment:
 *  - an EC signing key generated inside the Android Keystore;
 *  - a random per-install share seed whose SHA-256 is sent at enrolment.
 * Only the public key and the seed hash are sent at enrolment.
 */
object DeviceIdentity {
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val ALIAS = "vaxwin_device_key"

    /** Base64 of the encoded public key of the Keystore key, generating the key if absent. */
    fun publicKeyBase64(): String {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // A missing certificate under the alias means no key exists yet. The generated pair is
        // stored under the same alias, so later calls reuse that key.
        val publicKey = ks.getCertificate(ALIAS)?.publicKey ?: generate()
        return Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP)
    }

    private fun generate(): PublicKey {
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
        kpg.initialize(
            KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build(),
        )
        return kpg.generateKeyPair().public
    }

    /** sha256(seed) base64 — the only share-seed material that leaves the device. */
    fun shareSeedHashBase64(prefs: SecurePrefs): String {
        // The seed is created once and persisted, so the hash stays the same for this install
        // until the stored seed is cleared.
        val seed = prefs.shareSeed ?: run {
            val fresh = ByteArray(32).also { SecureRandom().nextBytes(it) }
            Base64.encodeToString(fresh, Base64.NO_WRAP).also { prefs.shareSeed = it }
        }
        // Hashes the 32 decoded raw bytes, not the Base64 text.
        val digest = MessageDigest.getInstance("SHA-256").digest(Base64.decode(seed, Base64.NO_WRAP))
        return Base64.encodeToString(digest, Base64.NO_WRAP)
    }

    /**
     * Positional arguments, so their order must match the DeviceEnrolment constructor.
     */
    fun enrolment(prefs: SecurePrefs) = DeviceEnrolment(
        "ANDROID",
        publicKeyBase64(),
        shareSeedHashBase64(prefs),
        null,
        "0.1.0-mvp",
        Build.VERSION.RELEASE ?: "unknown",
    )
}
