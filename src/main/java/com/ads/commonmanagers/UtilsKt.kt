/*
 * Finds the first view of a given type under an activity's content layout, searching child views
 * depth first.
 */
@file:JvmName("UtilsKt")

package com.ads.commonmanagers

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import kotlin.reflect.KClass

fun Activity.getMainContainer(): ViewGroup? {
    val group: ViewGroup? = findViewById(android.R.id.content)
    // Takes the first child of the android.R.id.content frame, the root of the layout the activity
    // set.
    return group?.getChildAt(0) as ViewGroup?
}

inline fun <reified T : View> getBannerForType(activity: Activity): T? {
    val mainContainer = activity.getMainContainer()
    return mainContainer?.allViewsOfTypeT<T>()
}

/**
 * Tests children in order and descends into each group before moving to the next sibling; the
 * receiver group itself is never tested.
 */
fun <T : View> ViewGroup.allViewsOfTypeT(type: KClass<T>): T? {
    var resultView: T? = null
    for (i in 0 until this.childCount) {
        val view = this.getChildAt(i)
        if (type.isInstance(view))
            resultView = view as T
        else if (view is ViewGroup)
            resultView = view.allViewsOfTypeT(type)
        // A nested search that finds nothing returns null, so the loop continues with the next
        // sibling.
        if (resultView != null)
            break
    }
    return resultView
}

inline fun <reified T : View> ViewGroup.allViewsOfTypeT(): T? {
    return allViewsOfTypeT(T::class)
}
