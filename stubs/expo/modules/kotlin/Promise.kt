// Stand-in for Expo Modules (the host, which runs only inside a React Native app): the promise an
// AsyncFunction settles, and the app context the host hands to each module.
package expo.modules.kotlin

import android.content.Context

fun interface Promise {
  fun resolve(value: Any?)
}

class AppContext(val reactContext: Context?)
