/*
 * Exposes GPS to JavaScript through three functions: an availability check, a progress snapshot,
 * and awaitFix, which listens for locations until one meets a target accuracy or a timeout fires.
 * awaitFix checks for the location service and permission, then posts startFix to the main looper.
 * The location listener, the satellite-status callback and the timeout then all run on that one
 * thread. The three prog fields are shared state: the callbacks write them, and getProgress and
 * the final result read them. Each startFix resets them.
 */
package expo.modules.gnss

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

import androidx.core.content.ContextCompat

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.concurrent.atomic.AtomicBoolean

class ExpoGnssModule : Module() {
  private fun getContext(): Context =
    appContext.reactContext ?: throw IllegalArgumentException("React context unavailable")

  @Volatile internal var progVisible = 0
  @Volatile internal var progInFix = 0
  /**
   * This stays null until a location with an accuracy arrives, and then holds the best accuracy
   * seen so far, in metres.
   */
  @Volatile private var progAccuracyM: Double? = null

  override fun definition() = ModuleDefinition {
    Name("ExpoGnss")

    Function("isAvailable") {
      val lm = getContext().getSystemService(Context.LOCATION_SERVICE) as? LocationManager
      try {
        // Only the GPS provider's enabled state counts, and any exception gives false.
        lm?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true
      } catch (_: Exception) { false }
    }

    // Progress getter synchronous
    Function("getProgress") {
      mapOf(
        "accuracyM" to progAccuracyM,
        "satellitesVisible" to progVisible,
        "satellitesInFix" to progInFix
      )
    }

    AsyncFunction("awaitFix") { timeoutMs: Long, targetAccuracyM: Double, promise: Promise ->
      val lm = try {
        getContext().getSystemService(Context.LOCATION_SERVICE) as? LocationManager
      } catch (_: Throwable) { null }
      // A missing service or a missing fine-location permission resolves the promise to null
      // rather than rejecting it.
      if (lm == null || !hasPermission()) {
        promise.resolve(null)
        return@AsyncFunction
      }

      // Running on the main looper lets the listener, the status callback and the timeout change
      // startFix's local variables without locks.
      val handler = Handler(Looper.getMainLooper())
      handler.post { startFix(lm, handler, targetAccuracyM, timeoutMs, promise) }
    }
  }

  private fun hasPermission(): Boolean {
    val ctx = getContext()
    val fine = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
    return fine == PackageManager.PERMISSION_GRANTED
  }

  private fun startFix(
    lm: LocationManager,
    handler: Handler,
    targetAccuracy: Double,
    timeout: Long,
    promise: Promise
  ) {
    // The flag makes the first caller of finish win, so a timeout that fires after a target fix
    // cannot resolve the promise twice.
    val resolved = AtomicBoolean(false)
    var bestLoc: Location? = null
    var bestScore = Float.MAX_VALUE
    var listener: LocationListener? = null
    var statusCallback: GnssStatus.Callback? = null
    progAccuracyM = null
    progVisible = 0
    progInFix = 0

    fun cleanup() {
      try { listener?.let { lm.removeUpdates(it) } } catch (_: Throwable) {}
      try { statusCallback?.let { lm.unregisterGnssStatusCallback(it) } } catch (_: Throwable) {}
      // This cancels the timeout posted on this handler.
      try { handler.removeCallbacksAndMessages(null) } catch (_: Throwable) {}
    }

    fun finish(loc: Location?) {
      if (!resolved.compareAndSet(false, true)) return
      cleanup()
      try {
        if (loc == null) {
          promise.resolve(null)
        } else {
          promise.resolve(
            mapOf(
              "latitude" to loc.latitude,
              "longitude" to loc.longitude,
              "altitudeM" to if (loc.hasAltitude()) loc.altitude else null,
              "accuracyM" to if (loc.hasAccuracy()) loc.accuracy.toDouble() else null,
              "satellitesInFix" to progInFix,
              "satellitesVisible" to progVisible
            )
          )
        }
      } catch (_: Throwable) {
        // If building or sending the map throws, a null result is still attempted so the caller is
        // not left waiting.
        try { promise.resolve(null) } catch (_: Throwable) {}
      }
    }

    statusCallback = SatelliteStatusCallback(this)

    listener = LocationListener { loc ->
      try {
        val acc = if (loc.hasAccuracy()) loc.accuracy else Float.MAX_VALUE
        // Because the test uses <=, a later reading with equal accuracy replaces the earlier one.
        // A reading with no accuracy is kept only while nothing better has been seen.
        if (acc <= bestScore) { bestScore = acc; bestLoc = loc }
        progAccuracyM = if (bestScore == Float.MAX_VALUE) null else bestScore.toDouble()
        // With a target of 5, a 4.5 m reading resolves at once, while a 6 m reading is only
        // recorded as the best so far.
        if (loc.hasAccuracy() && loc.accuracy <= targetAccuracy) {
          finish(loc)
        }
      } catch (_: Throwable) {}
    }

    try {
      lm.registerGnssStatusCallback(statusCallback!!, handler)
      lm.requestLocationUpdates(
        LocationManager.GPS_PROVIDER,
        1000L,
        0f,
        listener!!,
        Looper.getMainLooper()
      )

      // Fallback to last known location if within criteria
      val last = try {
        lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
      } catch (_: Throwable) { null }
      if (last != null &&
        last.hasAccuracy() &&
        last.accuracy <= targetAccuracy &&
        System.currentTimeMillis() - last.time < 30_000L
      ) {
        // A cached fix under 30 s old that meets the target only seeds the best result for the
        // timeout; it does not resolve the promise.
        bestLoc = last; bestScore = last.accuracy
      }
    } catch (_: Throwable) {
      // If registration fails, the promise resolves to null and no timeout is scheduled.
      finish(null)
      return
    }

    try {
      // When the timeout fires, the best location seen is returned, or null if none arrived.
      handler.postDelayed({ finish(bestLoc) }, timeout)
    } catch (_: Throwable) {
      finish(null)
    }
  }
}
