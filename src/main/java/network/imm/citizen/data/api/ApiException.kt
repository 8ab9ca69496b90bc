package network.imm.citizen.data.api

/** A non-2xx answer from the API: the parsed [error] and the HTTP [status]. */
class ApiException(val error: ApiError, val status: Int) : Exception("$status ${error.code}: ${error.message}")
