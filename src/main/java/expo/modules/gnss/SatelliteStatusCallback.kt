/*
 * On each GNSS status update, counts the visible satellites and those used in the fix, and stores
 * both counts in the module's progress fields.
 */
package expo.modules.gnss

import android.location.GnssStatus

class SatelliteStatusCallback(private val module: ExpoGnssModule) : GnssStatus.Callback() {
  override fun onSatelliteStatusChanged(status: GnssStatus) {
    try {
      val total = status.satelliteCount
      var inFix = 0
      for (i in 0 until total) {
        if (status.usedInFix(i)) inFix++
      }
      module.progInFix = inFix
      module.progVisible = total
    } catch (_: Throwable) {}
  }
}
