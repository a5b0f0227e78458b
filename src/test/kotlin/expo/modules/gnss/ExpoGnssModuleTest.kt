/*
 * Exercises the GNSS module under Robolectric by calling its functions by name, while the shadow
 * LocationManager feeds it satellite statuses and readings. Each test drives the main looper by
 * hand: awaitFix collects whatever its promise resolves into results, status and send push
 * updates, and idle advances the clock so that timeouts fire. Fine location permission is granted
 * before every test, and one test revokes it. The assertions check what the promise received, what
 * getProgress reports, and whether any GPS location request is still registered.
 */
package expo.modules.gnss

import android.Manifest
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A satellite status with one GPS satellite for each flag, used in the fix where it is true. */
fun gpsStatus(vararg usedInFix: Boolean): GnssStatus = GnssStatus.Builder().apply {
  // Satellite ids run from 1, and each flag sets only the used-in-fix argument, so gpsStatus(true,
  // true, false) gives three visible satellites with two in the fix.
  usedInFix.forEachIndexed { i, used ->
    addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30f, 45f, 90f, true, true, used, false, 0f, false, 0f)
  }
}.build()

/** A GPS reading stamped now (less ageMs); null accuracy leaves it without one. */
fun reading(accuracy: Float?, ageMs: Long = 0) = Location(LocationManager.GPS_PROVIDER).apply {
  latitude = 46.2
  longitude = 6.1
  altitude = 410.0
  // Leaving accuracy unset means the reading reports no accuracy at all, which is different from
  // an accuracy of zero.
  accuracy?.let { this.accuracy = it }
  time = System.currentTimeMillis() - ageMs
  elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
}

@RunWith(RobolectricTestRunner::class)
class ExpoGnssModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val gps = shadowOf(app.getSystemService(LocationManager::class.java))
  /**
   * JUnit builds a new instance for each test, so each test gets a fresh module, definition and
   * results list.
   */
  private val gnss = ExpoGnssModule().apply { appContext = AppContext(app) }.definition()
  private val results = mutableListOf<Any?>()

  @Before fun grant() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

  /**
   * idleFor moves the Robolectric clock forward and runs any main-looper tasks that fall due; with
   * zero it only runs tasks that are already pending.
   */
  private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  private fun awaitFix(timeoutMs: Long, targetAccuracyM: Double) {
    // The promise appends every value it receives, so a single entry in results shows that the
    // call settled exactly once.
    gnss.call("awaitFix", timeoutMs, targetAccuracyM, Promise { results += it })
    idle()
  }

  /** Sends a reading a second after the last, as the 1000 ms request lets through. */
  private fun send(accuracy: Float?) {
    idle(1000)
    gps.simulateLocation(reading(accuracy))
    idle()
  }

  private fun status(vararg usedInFix: Boolean) {
    gps.simulateGnssStatus(gpsStatus(*usedInFix))
    idle()
  }

  private fun accuracyOf(result: Any?) = (result as Map<*, *>)["accuracyM"]

  private fun progress(accuracyM: Double?, visible: Int, inFix: Int) =
    mapOf("accuracyM" to accuracyM, "satellitesVisible" to visible, "satellitesInFix" to inFix)

  @Test fun isAvailableFollowsTheGpsProvider() {
    gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    assertEquals(true, gnss.call("isAvailable"))
    gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
    assertEquals(false, gnss.call("isAvailable"))
  }

  @Test fun awaitFixResolvesTheFirstReadingAtTheTarget() {
    awaitFix(30_000, 10.0)
    status(true, true, false)
    send(25f)
    // 25 m misses the 10 m target, so nothing has resolved yet.
    assertEquals(emptyList<Any?>(), results)
    send(8f)
    val fix = mapOf(
      "latitude" to 46.2, "longitude" to 6.1, "altitudeM" to 410.0, "accuracyM" to 8.0,
      "satellitesInFix" to 2, "satellitesVisible" to 3
    )
    assertEquals(listOf(fix), results)
  }

  @Test fun getProgressReportsTheFixBeingAwaited() {
    awaitFix(30_000, 5.0)
    assertEquals(progress(null, 0, 0), gnss.call("getProgress"))
    status(true, false, true, false)
    send(40f)
    send(60f)
    // Progress keeps the best accuracy seen (40, not the later 60) and counts from the last
    // status: 4 visible, 2 in fix.
    assertEquals(progress(40.0, 4, 2), gnss.call("getProgress"))
  }

  @Test fun awaitFixResolvesNullAtOnceWithoutPermission() {
    shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    awaitFix(30_000, 10.0)
    assertEquals(listOf(null), results)
    // Without permission no GPS location request is registered.
    assertTrue(gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
  }

  @Test fun timeoutResolvesTheBestReadingSoFarOrNull() {
    awaitFix(5_000, 10.0)
    idle(5_000)
    assertEquals(listOf(null), results)

    results.clear()
    awaitFix(5_000, 10.0)
    // Readings without accuracy are skipped, so the timeout resolves the best of 30 and 45.
    send(null)
    send(30f)
    send(null)
    send(45f)
    idle(5_000)
    assertEquals(listOf(30.0), results.map(::accuracyOf))
  }

  @Test fun onlyARecentLastKnownLocationMeetingTheTargetSeedsTheTimeout() {
    // A 10 s old reading at 4 m only seeds the timeout result and does not resolve at once; the 40
    // s old one below is ignored.
    gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, reading(4f, ageMs = 10_000))
    awaitFix(5_000, 10.0)
    assertEquals(emptyList<Any?>(), results)
    idle(5_000)
    assertEquals(listOf(4.0), results.map(::accuracyOf))

    results.clear()
    gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, reading(4f, ageMs = 40_000))
    awaitFix(5_000, 10.0)
    idle(5_000)
    assertEquals(listOf(null), results)
  }

  @Test fun settlesOnceThenStopsListening() {
    awaitFix(5_000, 10.0)
    status(true)
    send(6f)
    // The 3 m reading and the later status arrive after settling, so neither the result nor the
    // progress changes.
    send(3f)
    status(true, true, true)
    idle(5_000)
    assertEquals(listOf(6.0), results.map(::accuracyOf))
    assertEquals(progress(6.0, 1, 1), gnss.call("getProgress"))
    assertTrue(gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
  }

  @Test fun getProgressResetsWhenAwaitFixStarts() {
    awaitFix(5_000, 10.0)
    status(true, true)
    send(6f)
    // A second awaitFix clears the progress the first one had gathered.
    awaitFix(5_000, 10.0)
    assertEquals(progress(null, 0, 0), gnss.call("getProgress"))
  }
}
