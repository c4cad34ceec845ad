/*
 * Kodein TypeReference capturing HttpClient as a type token for dependency lookup.
 */
package com.garranex.mobile.core.api.client.house

import com.garranex.mobile.core.providers.http.HttpClient
import org.kodein.di.TypeReference

class HttpClientTypeReference : TypeReference<HttpClient>()
