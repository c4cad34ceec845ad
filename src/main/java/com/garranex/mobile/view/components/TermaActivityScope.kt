/*
 * Holds the process-wide flag showing that a live activity already owns the toast subscriber.
 */
package com.garranex.mobile.view.components

object TermaActivityScope {
    var toastSet = false
}
