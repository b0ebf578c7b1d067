/*
 * Describes one ad unit by id, type and placements, with a disable flag and load and resume
 * settings.
 */
package com.ads.common.units.general

import com.ads.common.placements.Placement

class AdUnit(
    val canDisable: Boolean,
    val id: String,
    val placements: List<Placement>,
    val type: UnitType?,
) {
    var loadTimeout = 0
        private set
    var showOnResume: Boolean = false
    var onResumeId: String? = null
        private set
}
