// Stand-in for androidx.activity's ActivityResultContract.SynchronousResult (a result known without launching).
package contracts

class ResultValue(val value: Any?)
