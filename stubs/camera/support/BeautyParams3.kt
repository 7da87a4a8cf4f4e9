// Stand-in for the obfuscated outside type of SerialExecutor's unused second constructor argument.
package camera.support

class BeautyParams3
