/*
 * Kodein type token that carries the full generic type of HttpClient.
 */
package com.garranex.mobile.core.api.client.auth

import com.garranex.mobile.core.providers.http.HttpClient

import org.kodein.di.TypeReference

class HttpClientTypeReference : TypeReference<HttpClient>()
