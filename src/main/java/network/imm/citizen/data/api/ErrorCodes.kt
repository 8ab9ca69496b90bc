/*
 * Holds the server's machine error codes as string constants, so a received code is compared
 * against a named value instead of a literal. Several names differ from their wire strings:
 * UNAUTHENTICATED is "AUTH_REQUIRED", VALIDATION is "VALIDATION_FAILED" and PROTOCOL_UNAVAILABLE
 * is "PROTOCOL_ARTEFACT_UNAVAILABLE", so match on the string, not the name. requiresReEnrolment
 * picks out three of the authentication codes; every other code, including SESSION_EXPIRED and the
 * OTP codes, gives false.
 */
package network.imm.citizen.data.api

/**
 * Machine error codes returned by the server.
 */
object ErrorCodes {
    const val UNAUTHENTICATED = "AUTH_REQUIRED"
    /**
     * Not in requiresReEnrolment's set, so requiresReEnrolment(SESSION_EXPIRED) returns false.
     */
    const val SESSION_EXPIRED = "AUTH_SESSION_EXPIRED"
    const val DEVICE_UNKNOWN = "AUTH_DEVICE_UNKNOWN"
    const val DEVICE_REVOKED = "AUTH_DEVICE_REVOKED"
    const val OTP_INVALID = "AUTH_OTP_INVALID"
    const val OTP_EXPIRED = "AUTH_OTP_EXPIRED"
    const val OTP_THROTTLED = "AUTH_OTP_THROTTLED"
    const val MFA_REQUIRED = "MFA_REQUIRED"
    /**
     * One of the three codes for which requiresReEnrolment returns true, with DEVICE_REVOKED and
     * DEVICE_UNKNOWN.
     */
    const val REFRESH_REUSED = "AUTH_REFRESH_REUSED"

    /** True when the code means the device has to enrol again. */
    fun requiresReEnrolment(code: String): Boolean =
        code == REFRESH_REUSED || code == DEVICE_REVOKED || code == DEVICE_UNKNOWN
    const val FORBIDDEN = "FORBIDDEN"
    const val NOT_FOUND = "NOT_FOUND"
    const val CONFLICT = "CONFLICT"
    const val VALIDATION = "VALIDATION_FAILED"
    const val CONSENT_REQUIRED = "CONSENT_REQUIRED"
    const val CONSENT_EXPIRED = "CONSENT_EXPIRED"
    const val CONSENT_WITHDRAWN = "CONSENT_WITHDRAWN"
    const val CATEGORY_REQUIRED = "CATEGORY_REQUIRED"
    const val NOTICE_VERSION_STALE = "NOTICE_VERSION_STALE"
    const val GUARDIAN_UNVERIFIED = "GUARDIAN_UNVERIFIED"
    const val COURSE_CLOSED = "COURSE_CLOSED"
    const val DOSE_INTERVAL_VIOLATION = "DOSE_INTERVAL_VIOLATION"
    const val CONTRAINDICATED = "CONTRAINDICATED"
    const val ANCHOR_MISSING = "ANCHOR_MISSING"
    const val WEIGHT_REQUIRED = "WEIGHT_REQUIRED"
    const val DUPLICATE_ADMINISTRATION = "DUPLICATE_ADMINISTRATION"
    const val FACILITY_ON_PROBATION = "FACILITY_ON_PROBATION"
    const val SCAN_RATE_EXCEEDED = "SCAN_RATE_EXCEEDED"
    const val AUDIT_UNAVAILABLE = "AUDIT_UNAVAILABLE"
    const val RATE_LIMITED = "RATE_LIMITED"
    const val INTERNAL = "INTERNAL"
    const val PROTOCOL_INELIGIBLE = "PROTOCOL_INELIGIBLE"
    const val IDEMPOTENT_REPLAY = "IDEMPOTENT_REPLAY"
    const val PROTOCOL_UNAVAILABLE = "PROTOCOL_ARTEFACT_UNAVAILABLE"

    /**
     * The share-token codes below are outside requiresReEnrolment's set, so each gives false
     * there.
     */
    const val SHARE_TOKEN_INVALID = "SHARE_TOKEN_INVALID"

    const val SHARE_TOKEN_EXPIRED = "SHARE_TOKEN_EXPIRED"

    const val SHARE_TOKEN_CONSUMED = "SHARE_TOKEN_CONSUMED"

    const val SHARE_DENIED = "SHARE_DENIED"

    const val SHARE_PENDING_TIMEOUT = "SHARE_PENDING_TIMEOUT"
}
