package network.imm.citizen.data.api

/** Idempotency-Key header name. */
const val IDEMPOTENCY_HEADER = "Idempotency-Key"
