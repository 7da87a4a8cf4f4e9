// Stand-in for the libraries' precondition helper (checkState throws IllegalStateException when false).
package checks

object Checks {
    @JvmStatic
    fun checkState(ok: Boolean) = checkState(ok, "")

    @JvmStatic
    fun checkState(ok: Boolean, message: String) {
        if (!ok) throw IllegalStateException(message)
    }
}
