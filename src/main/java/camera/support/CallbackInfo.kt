/*
 * Pairs a callback with an optional owner as a value type, equal when both fields match.
 */
package camera.support

import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.LifecycleOwner
import records.InfoBase

class CallbackInfo(
    val owner: LifecycleOwner?,
    val callback: OnBackPressedCallback,
) : InfoBase() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CallbackInfo) return false
        if (callback != other.callback) return false
        if (owner != other.owner) return false
        return true
    }

    override fun hashCode(): Int {
        var result = callback.hashCode()
        // A null owner contributes 0, so a callback hash of 5 gives 31 × 5 = 155.
        result = 31 * result + (owner?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String = "OnBackPressedCallbackInfo(callback=$callback, owner=$owner)"
}
