// Stand-in for Expo Modules (the host, which runs only inside a React Native app): a module, and
// the definition it declares, recorded so that the host's part can call each function by name.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData {
  var name: String? = null
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  @Suppress("UNCHECKED_CAST")
  fun <P0, P1> AsyncFunction(name: String, body: (P0, P1, Promise) -> Unit) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1, args[2] as Promise) }
  }

  /** The host's call from JavaScript: an AsyncFunction takes its promise last. */
  fun call(name: String, vararg args: Any?): Any? = functions.getValue(name)(args.toList())
}

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)
