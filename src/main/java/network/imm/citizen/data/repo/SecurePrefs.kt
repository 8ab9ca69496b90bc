package network.imm.citizen.data.repo

import android.content.Context
import android.content.SharedPreferences
import network.imm.citizen.data.api.TokenStore

/**
 * The session and consent state of this install, in the app's private SharedPreferences; also the
 * [TokenStore] the API client reads and rotates tokens through.
 */
class SecurePrefs(context: Context) : TokenStore {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    override var accessToken: String?
        get() = prefs.getString(K_ACCESS, null)
        set(v) = putString(K_ACCESS, v)

    override var refreshToken: String?
        get() = prefs.getString(K_REFRESH, null)
        set(v) = putString(K_REFRESH, v)

    var beneficiaryId: String?
        get() = prefs.getString(K_BENEFICIARY, null)
        set(v) = putString(K_BENEFICIARY, v)

    var deviceId: String?
        get() = prefs.getString(K_DEVICE, null)
        set(v) = putString(K_DEVICE, v)

    var consentId: String?
        get() = prefs.getString(K_CONSENT_ID, null)
        set(v) = putString(K_CONSENT_ID, v)

    var consentRecorded: Boolean
        get() = prefs.getBoolean(K_CONSENT_RECORDED, false)
        set(v) = prefs.edit().putBoolean(K_CONSENT_RECORDED, v).apply()

    var consentNoticeVersion: String?
        get() = prefs.getString(K_NOTICE_VERSION, null)
        set(v) = putString(K_NOTICE_VERSION, v)

    var consentLanguage: String?
        get() = prefs.getString(K_CONSENT_LANGUAGE, null)
        set(v) = putString(K_CONSENT_LANGUAGE, v)

    /** Base64 of the per-install share seed (see [DeviceIdentity.shareSeedHashBase64]). */
    var shareSeed: String?
        get() = prefs.getString(K_SHARE_SEED, null)
        set(v) = putString(K_SHARE_SEED, v)

    /** Drops both session tokens; ids and consent are kept. */
    override fun clearSession() {
        prefs.edit().remove(K_ACCESS).remove(K_REFRESH).apply()
    }

    /** Drops everything stored here (sign-out, account deletion). */
    fun clearAll() {
        prefs.edit().clear().apply()
    }

    // A null value removes the key, so the getter reads null again.
    private fun putString(key: String, value: String?) {
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }

    private companion object {
        const val FILE = "vaxwin_secure"
        const val K_ACCESS = "access_token"
        const val K_REFRESH = "refresh_token"
        const val K_BENEFICIARY = "beneficiary_id"
        const val K_DEVICE = "device_id"
        const val K_CONSENT_ID = "consent_id"
        const val K_CONSENT_RECORDED = "consent_recorded"
        const val K_NOTICE_VERSION = "consent_notice_version"
        const val K_CONSENT_LANGUAGE = "consent_language"
        const val K_SHARE_SEED = "share_seed"
    }
}
