/*
 * Lists the two kinds of login option, Internal and External.
 */
package com.garranex.mobile.core.providers.common.storage.models

enum class LoginOptionType {
    Internal,
    External
}
