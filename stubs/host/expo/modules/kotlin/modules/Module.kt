// Stand-in for Expo's modules core (expo-modules-core), the host that loads the module into a
// React Native app: only what PosPrinterModule uses. It keeps each function under its name, so
// that a caller can call it by name with its arguments, as JavaScript does.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  /** Set by the host before it calls the module. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionData {
  var name: String? = null
    private set
  private val functions = HashMap<String, (Array<out Any?>) -> Any?>()

  fun Name(name: String) { this.name = name }

  fun AsyncFunction(name: String, body: () -> Any?) { functions[name] = { body() } }

  fun <P0, R> AsyncFunction(name: String, body: (P0) -> R) { functions[name] = { body(it[0] as P0) } }

  /** Calls the function named [function] with [args], as JavaScript does. */
  fun call(function: String, vararg args: Any?): Any? = functions.getValue(function)(args)
}
