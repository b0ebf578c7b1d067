/*
 * A RelativeLayout that, on construction, reads its placement id from the AdManagerBanner layout
 * attributes, leaving it empty when unset.
 */
package com.ads.admanager

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

class AdManagerBanner @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

  /** placement id read from the layout attributes */
  var placementID = ""

  init {
    val attribute = context.obtainStyledAttributes(attrs, R.styleable.AdManagerBanner, 0, 0)

    placementID = attribute.getString(R.styleable.AdManagerBanner_placement_id) ?: ""
    // The TypedArray must be recycled only after every value has been read from it.
    attribute.recycle()
  }

}
