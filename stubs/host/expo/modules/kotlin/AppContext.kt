// Stand-in for Expo's AppContext (expo-modules-core): only the context that the module reads.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
