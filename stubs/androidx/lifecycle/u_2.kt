// Stand-in for androidx.lifecycle.LifecycleOwner under its obfuscated name.
package androidx.lifecycle

open class u_2
