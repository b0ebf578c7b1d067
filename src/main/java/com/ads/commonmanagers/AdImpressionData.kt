/*
 * Holds one ad impression's platform, currency and revenue, plus optional network, unit, placement
 * and impression details.
 */
package com.ads.commonmanagers

data class AdImpressionData(
    var adPlatform: String,
    var currency: String,
    var revenue: Double
) {
    var networkName: String? = null;
    var adUnitId: String? = null;
    var adType: String? = null;
    var adUnitName: String? = null;
    var adPlacementName: String? = null;
    var impressionId: String? = null;
}
