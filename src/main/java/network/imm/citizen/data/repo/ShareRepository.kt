/*
 * Passes share-token calls through to ApiClient. mint packs its arguments into a
 * MintShareTokenRequest and sends a new Uuid7 value with each call. accessLog forwards the
 * optional cursor unchanged.
 */
package network.imm.citizen.data.repo

import network.imm.citizen.data.api.AccessLogResponse
import network.imm.citizen.data.api.ApiClient
import network.imm.citizen.data.api.MintShareTokenRequest
import network.imm.citizen.data.api.MintShareTokenResponse
import network.imm.citizen.data.sync.Uuid7

class ShareRepository(private val api: ApiClient) {
    suspend fun mint(
        beneficiaryId: String, scope: List<String>, purpose: String,
        preauthoriseMinutes: Int? = null,
    ): MintShareTokenResponse = api.mintShareToken(
        MintShareTokenRequest(beneficiaryId, scope, purpose, preauthoriseMinutes),
        Uuid7.generate(),
    )

    suspend fun accessLog(cursor: String? = null): AccessLogResponse = api.accessLog(cursor)
}
