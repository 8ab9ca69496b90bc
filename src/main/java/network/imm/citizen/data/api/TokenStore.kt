/*
 * Mutable, nullable access and refresh token slots, plus one call that clears the session.
 */
package network.imm.citizen.data.api

/**
 * Session-token storage.
 */
interface TokenStore {
    var accessToken: String?
    var refreshToken: String?
    fun clearSession()
}
