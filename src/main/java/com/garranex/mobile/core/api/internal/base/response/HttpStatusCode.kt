/*
 * Names the HTTP statuses the app knows, each with its number in code; with no @SerialName, JSON
 * holds the constant's name, such as NotFound, not 404.
 */
package com.garranex.mobile.core.api.internal.base.response

import kotlinx.serialization.Serializable

/**
 * HTTP status of a response, as the API writes it in the envelope's `code`.
 */
@Serializable
enum class HttpStatusCode(val code: Int) {
    OK(200), Created(201), Accepted(202), NoContent(204),
    BadRequest(400), Unauthorized(401), Forbidden(403), NotFound(404), Conflict(409),
    InternalServerError(500)
}
