/*
 * Lists three setup steps: local network, device network, then configuration check.
 */
package com.garranex.mobile

enum class Step {
	ConnectToLocalNetwork,
	ConnectToDeviceNetwork,
	CheckDeviceConfiguration
}
