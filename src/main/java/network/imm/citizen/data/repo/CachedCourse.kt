package network.imm.citizen.data.repo

import network.imm.citizen.data.api.CourseResponse

/**
 * A cached [CourseResponse] together with the time it was fetched.
 */
data class CachedCourse(val response: CourseResponse, val fetchedAtMs: Long)
