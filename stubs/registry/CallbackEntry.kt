// Stand-in for androidx.activity's registry entry pairing a result callback with its contract.
package registry

class CallbackEntry(val callback: ResultCallback?)
