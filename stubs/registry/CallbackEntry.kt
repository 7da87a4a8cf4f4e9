// Stand-in for androidx.activity's registry entry pairing a result callback with its contract.
package registry

import androidx.activity.result.ActivityResultCallback

class CallbackEntry(val callback: ActivityResultCallback<Any?>?)
