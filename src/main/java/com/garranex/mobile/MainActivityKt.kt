/*
 * Provides top-level helpers that find the nav controller hosted in nav_host_fragment and read the
 * screen orientation. Java callers reach them through the class MainActivityKt.
 */
@file:JvmName("MainActivityKt")

package com.garranex.mobile

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import androidx.navigation.NavController
import androidx.navigation.findNavController

fun getMainNavController(activity: Activity): NavController =
    activity.findNavController(R.id.nav_host_fragment)

/**
 * The same controller, for callers that ask the activity itself.
 */
@JvmName("getMainNavControllerOf")
fun Activity.getMainNavController(): NavController = getMainNavController(this)

/**
 * When the orientation is undefined, both this property and isLandscapeMode are false.
 */
val Context.isPortraitMode: Boolean
    get() = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

val Context.isLandscapeMode: Boolean
    get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
