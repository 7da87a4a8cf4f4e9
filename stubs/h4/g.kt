// Stands in for ML Kit's MlKitContext (face detection/segmentation): one instance of each component class.
package h4

class g {
    private val components = HashMap<Class<*>, Any>()

    @Synchronized
    fun a(type: Class<*>): Any = components.getOrPut(type) { type.getDeclaredConstructor().newInstance() }

    companion object {
        private val instance = g()

        @JvmStatic
        fun c(): g = instance
    }
}
