/*
 * Fades a loading overlay in to 0.8 alpha or out to transparent over 50 ms, then sets its final
 * visibility when the animation ends.
 */
package com.garranex.mobile.view.components

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class AnimationHelper {
    companion object {
        private const val duration = 50

        fun showLoadingScreen(progressOverlay: View) {
            animateView(progressOverlay, View.VISIBLE, 0.8f)
        }

        fun hideLoadingScreen(progressOverlay: View) {
            animateView(progressOverlay, View.GONE, 0f)
        }

        /**
         * The view is made visible before any animation so a fade-out can be seen; on show, alpha
         * is reset to 0 so the fade starts from transparent.
         */
        private fun animateView(view: View, toVisibility: Int, toAlpha: Float) {
            val show = toVisibility == View.VISIBLE
            if (show) {
                view.alpha = 0f
            }
            view.visibility = View.VISIBLE
            view.animate().setDuration(duration.toLong()).alpha(if (show) toAlpha else 0f)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Set only at the end, so hiding switches to GONE after the fade finishes.
                        view.visibility = toVisibility
                    }
                })
        }
    }
}
