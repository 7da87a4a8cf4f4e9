// Stand-in for the ActivityResultRegistry that androidx.activity's ComponentActivity creates.
package camera.support

import registry.ResultRegistry

class ComponentResultRegistry : ResultRegistry()
