/*
 * Intercepts Fuel responses: successful ones are logged and passed on, unauthorized ones trigger a
 * credential refresh and resend, and other failures are reported through errorCallback before the
 * response reaches the next handler. On a 401, tryRefreshToken first tries a token refresh, then
 * an implicit login if the user is remembered, and logs the user out otherwise. After a successful
 * step, resendRequest sends the original request again with a new bearer header. A thread-local
 * flag marks the resend, so a second 401 on that thread goes to the error branch instead of
 * refreshing again. parseResponse turns error bodies into a ResponseErrorModel and falls back to a
 * generic translatable issue.
 */
package com.garranex.mobile.core.providers.http.interceptors

import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.isSuccessful
import com.github.kittinunf.result.Result
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.base.response.BaseResponseType
import com.garranex.mobile.core.api.internal.base.response.HttpStatusCode
import com.garranex.mobile.core.api.internal.base.response.errors.AuthenticationFailureResponse
import com.garranex.mobile.core.api.internal.base.response.errors.ModelValidationErrorResponse
import com.garranex.mobile.core.api.internal.base.response.errors.UnexpectedExceptionResponse
import com.garranex.mobile.core.providers.common.configuration.IConfigurationProvider
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.common.storage.IStorageProvider
import com.garranex.mobile.core.providers.extensions.JsonConvert
import kotlinx.coroutines.runBlocking
import org.kodein.di.generic.instance

class ResponseInterceptor(logger: ILogger,
						  provider: IConfigurationProvider,
						  val errorCallback: (ResponseErrorModel) -> Unit) : Interceptor(logger, provider),
	((Request, Response) -> Response) -> ((Request, Response) -> Response) {

	override operator fun invoke(next: (Request, Response) -> Response): (Request, Response) -> Response {
		return { request, response ->
			var finalResponse = response
			when {
				response.isSuccessful -> {
					logResponse(request, response, "finished")
				}
				// Attempt to refresh token; blocks the calling thread until the resend finishes
				response.statusCode == HttpStatusCode.Unauthorized.code && resending.get() != true -> runBlocking { tryRefreshToken(request) }?.let { resentResponse ->
					logResponse(request, resentResponse, "Resent request finished")
					finalResponse = resentResponse
				}
				else -> {
					this.errorCallback(parseResponse(response))
					logResponse(request, response, "failed")
				}
			}
			// next is called on every branch, with the resent response substituted only when the
			// resend succeeded.
			next(request, finalResponse)
		}
	}

	/**
	 * Result of request resend. Null if login is required or the resent request failed.
	 */
	private suspend fun tryRefreshToken(failedRequest: Request): Response? {
		this.logger.debug("Unauthorized - trying to refresh token")
		if (GarraNexClient.authService.refreshToken()) {
			this.logger.debug("Token refreshed successfully")
			return resendRequest(failedRequest)
		}

		// Remembered users fall through to an implicit login; all others are logged out
		// immediately.
		if (GarraNexClient.authService.isRemembered()) {
			this.logger.debug("Token refreshing failure - trying to login implicitly")
		} else {
			this.logger.debug("Unauthorized - redirecting to login")
			GarraNexClient.authService.logoutUser()
			return null
		}

		if (GarraNexClient.authService.implicitLogin()) {
			this.logger.debug("User implicit login successful")
			return resendRequest(failedRequest)
		}

		this.logger.debug("Unauthorized - redirecting to login")
		GarraNexClient.authService.logoutUser()
		return null
	}

	private suspend fun resendRequest(failedRequest: Request): Response? {
		this.logger.debug("Resending request")
		val storageProvider: IStorageProvider by ServiceProvider.fetch.instance()
		// The header is rebuilt from the user context in storage, so the resend carries the token
		// that storage holds after the refresh or login.
		failedRequest.headers.set("Authorization", "Bearer ${storageProvider.userContext().token}")
		resending.set(true)
		// The resend runs synchronously on this thread, so the interceptor sees the flag set
		// during it; finally clears the flag even if the call throws, so later 401s on this thread
		// can refresh again.
		val (_, resentResponse, resentResult) = try { failedRequest.responseString() } finally { resending.set(false) }
		this.logger.debug("Response for resent request: $resentResponse")
		// A failed resend yields null, and the caller keeps the original 401.
		return when (resentResult) {
			is Result.Success -> resentResponse
			is Result.Failure -> null
		}
	}

	private fun parseResponse(response: Response): ResponseErrorModel {

		// Only status codes up to 500 are parsed; higher codes such as 502 or 503 go straight to
		// the generic issue.
		if(response.statusCode <= HttpStatusCode.InternalServerError.code) {
			try {
				val payload = response.body().toJsonString()
				val type = JsonConvert.getErrorType(payload)

				// A missing or unknown type, or any exception while reading or deserializing, ends
				// in the generic issue below.
				if(isRecognizedResponse(type)) {
					convert(type!!, response).let { issues ->
						return ResponseErrorModel(issue = issues.first, type = issues.second)
					}
				}
			}
			catch (throwable: Throwable){
				logger.error("Failed to parse server response message, returning generic error. $response", throwable)
			}
		}

		// The generic fallback has no type and sets translate to true.
		return ResponseErrorModel(issue = listOf(internalServerError), type = null, translate = true)
	}

	/**
	 * Converts string response to list of strings with error messages from response
	 * @param typeString Type fetched previously from response body
	 * @param response Response gained from client
	 * @return Pair of list of strings with errors from converted response to serializable object and determined type
	 */
	private fun convert(typeString: String, response: Response): Pair<List<String>, BaseResponseType> {
		val payload = response.body().toJsonString()
		// valueOf cannot fail here because isRecognizedResponse already accepted the name; a
		// recognized type with no case below throws, and parseResponse catches that.
		val type = BaseResponseType.valueOf(typeString)

		when (type) {
			BaseResponseType.AuthenticationFailure -> {
				JsonConvert.deserialize<AuthenticationFailureResponse>(payload)!!.let { authenticationFailureResponse ->
					listOf(authenticationFailureResponse.payload.reason).let { errors ->
						return Pair(errors, type)
					}
				}
			}
			BaseResponseType.ModelValidationError -> {
				JsonConvert.deserialize<ModelValidationErrorResponse>(payload)!!.let { modelValidationErrorResponse ->
					modelValidationErrorResponse.payload.errors.let { errors ->
						return Pair(errors, type)
					}
				}
			}
			BaseResponseType.UnexpectedException -> {
				return JsonConvert.deserialize<UnexpectedExceptionResponse>(payload)!!.let { unexpectedExceptionResponse ->
					when {
						// A non-empty messages list is used as is; an empty one falls back to the
						// single reason.
						unexpectedExceptionResponse.payload.messages.any() -> {
							val mutableList = unexpectedExceptionResponse.payload.messages.toMutableList()
							Pair(mutableList, type)
						}
						else -> {
							val mutableList = mutableListOf(unexpectedExceptionResponse.payload.reason)
							Pair(mutableList, type)
						}
					}
				}
			}
			else -> throw Exception("There is no response model for type: $type ")
		}
	}

	/**
	 * Returns false for null or for any name that is not a BaseResponseType constant; valueOf is
	 * called only to see whether it throws.
	 */
	private fun isRecognizedResponse(type: String?): Boolean {
		return try {
			if (type == null)
				false
			else {
				BaseResponseType.valueOf(type)
				true
			}
		}
		catch (exc: IllegalArgumentException) {
			false
		}
	}

	data class ResponseErrorModel(
		val issue: List<String>,
		val type: BaseResponseType? = null,
		val translate: Boolean = false
	)

	private companion object Configuration {
		private const val internalServerError = "2131886332"
		/**
		 * The flag is kept per thread; when unset it reads as null, which the "!= true" check
		 * treats as not resending.
		 */
		private val resending = ThreadLocal<Boolean>()
	}
}
