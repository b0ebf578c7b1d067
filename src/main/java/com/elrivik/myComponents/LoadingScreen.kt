package com.elrivik.myComponents

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.os.CountDownTimer
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar

import com.ads.admanager.AdManager
import com.ads.commonmanagers.AdImpressionData
import com.ads.commonmanagers.listeners.IAdListener
import com.elrivik.R

/**
 * This class defines a loading screen.
 * It can be removed right inside its code or from the outside using the "finishLoadingScreenAnimation" method.
 */
class LoadingScreen(val activity: Activity, private val layoutId: Int, private val loadingScreenContainer: FrameLayout) {

    private var loadingScreenTimer: CountDownTimer? = null

    var isLoadingScreenActive = false
    var isTimerFinished = false
    private var mListener: LoadingScreenListener? = null

    //is initialized in initSplash
    lateinit var splashProgressBar: ProgressBar


    /**
     * Inflates the layout and sets splashProgressBar before any other member can use it.
     */
    init {
        initSplash()
    }

    fun setListener(listener: LoadingScreenListener) {
        mListener = listener
    }

    private fun initSplash() {
        val loadingScreenView = activity.layoutInflater.inflate(layoutId, null)
        loadingScreenContainer.addView(loadingScreenView)
        splashProgressBar = loadingScreenContainer.findViewById(R.id.progressBar) // found inside the loadingScreenContainer, and NOT inside the original container of the activity
    }

    fun startLoadingScreen() {
        showLoadingScreen(activity.resources.getInteger(R.integer.splashDuration), 100) // 100: tick interval in milliseconds
    }

    private fun showLoadingScreen(duration: Int, interval: Int) {
        loadingScreenContainer.visibility = View.VISIBLE
        isLoadingScreenActive = true

        // Progress counts up from elapsed time. For example, a duration of 3000 with 750 ms left
        // gives (1 - 0.25) * 100 = 75.
        loadingScreenTimer = object : CountDownTimer(duration.toLong(), interval.toLong()) {
            override fun onTick(millisUntilFinished: Long) {

                //0..100: elapsed share of the duration
                splashProgressBar.progress = ((1 - millisUntilFinished.toFloat() / duration) * 100).toInt()

            }

            override fun onFinish() {
                finishLoadingScreenAnimation()
            }
        }.start()

    }

    /**
     * The listener is told the screen is gone when the ad is not shown, when it is dismissed, or
     * when showAppOpen returns false.
     */
    private fun handleAppOpen() {
        val result = AdManager.showAppOpen(activity, object : IAdListener {
            override fun onAdShowed(adPlaceName: String) {}
            override fun onAdFailedToShow(adError: String?) {}
            override fun onAdClicked(adPlaceName: String) {}
            override fun onAdNotShowed(adPlaceName: String) {
                mListener?.onLoadingScreenOrADRemoved()
            }
            override fun onAdDismissed(adPlaceName: String) {
                mListener?.onLoadingScreenOrADRemoved()
            }

            override fun onAdImpression(adPlaceName: String, adImpressionData: AdImpressionData) {}

        }
        )
        if (!result) {
            mListener?.onLoadingScreenOrADRemoved()
        }
    }


    fun finishLoadingScreenAnimation() {

        //we do the following to prevent finishLoadingScreenAnimation from running many times
        if (isTimerFinished) return
        isTimerFinished = true

        // Stops onTick from overwriting progress while the animation below drives it, for example
        // when called from outside before the timer ends.
        loadingScreenTimer?.cancel()

        // Animates from the current progress, or from 95 if it is above 100, up to 100 over one
        // second.
        val finishProgressAnimation = ObjectAnimator.ofInt(splashProgressBar, "progress",
            when(splashProgressBar.progress > 100){
                true ->95
                false ->splashProgressBar.progress },
            100).setDuration(1_000)

        //run doOnAnimationEnd once the progress animation ends or is cancelled
        finishProgressAnimation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                doOnAnimationEnd(finishProgressAnimation)
            }

            override fun onAnimationCancel(animation: Animator) {
                doOnAnimationEnd(finishProgressAnimation)
            }

            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })

        finishProgressAnimation.start()
    }

    /**
     * Both onAnimationEnd and onAnimationCancel of the progress animation lead here.
     */
    private fun doOnAnimationEnd(finishProgressAnimation: ObjectAnimator){
        isLoadingScreenActive = false

        //If there is an ad ready, it will be shown. Otherwise the listener will be notified directly so the main activity can continue functioning.
        handleAppOpen()

        //detach the listeners from the finished progress animation
        finishProgressAnimation.removeAllListeners()

        //do the fadeOutAnimation now that the finishProgressAnimation has completely ended
        val fadeOutAnimation =
            ObjectAnimator.ofFloat(splashProgressBar, View.ALPHA, 1F, 0F).setDuration(300)
        // Only the progress bar fades out and becomes GONE. The container's visibility is left as
        // it is.
        fadeOutAnimation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                splashProgressBar.visibility = View.GONE
                animation.removeAllListeners()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {

            }

        })

        fadeOutAnimation.start()
    }


    interface LoadingScreenListener {
        fun onLoadingScreenOrADRemoved()
    }


}
