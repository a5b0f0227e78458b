package expo.modules.gnss

import android.Manifest
import android.location.LocationManager
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The start: the host's part under Robolectric, the Android host. It loads the module class that
 * expo-module.config.json registers, hands it the application as its context and calls its
 * functions by name, while Robolectric's LocationManager plays the GPS receiver. Run it with
 * `mvn -q test -Dtest=GnssExample`; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class GnssExample {
  @Test fun run() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val gps = shadowOf(app.getSystemService(LocationManager::class.java))
    gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    val looper = shadowOf(Looper.getMainLooper())

    val config = JSONObject(File("expo-module.config.json").readText())
    val className = config.getJSONObject("android").getJSONArray("modules").getString(0)
    val module = Class.forName(className).getDeclaredConstructor().newInstance() as Module
    module.appContext = AppContext(app)
    val gnss = module.definition()

    println("${gnss.name}.isAvailable() = ${gnss.call("isAvailable")}")
    gnss.call("awaitFix", 30_000L, 10.0, Promise { println("awaitFix(30000, 10.0) resolved $it") })
    looper.idle()
    gps.simulateGnssStatus(gpsStatus(true, true, true, true, false, false))
    for (accuracy in listOf(48f, 17f, 6f)) {
      looper.idleFor(Duration.ofSeconds(1))
      gps.simulateLocation(reading(accuracy))
      looper.idle()
      println("getProgress() = ${gnss.call("getProgress")}")
    }
  }
}
