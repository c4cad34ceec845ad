/*
 * Toast text, with translate saying whether it goes through localization before it is shown.
 */
package com.garranex.mobile.core.providers.common.messagebus.messages

data class ToastMessage(
    val message: String,
    val translate: Boolean
)
