// Stand-in for the outside callback type CallbackInfo pairs with an owner (androidx.activity's OnBackPressedCallback).
package camera.support

open class FaceBox(var enabled: Boolean)
