// Stands in for ML Kit selfie segmentation's built options.
package s4

class a_2(builder: T.c_2) {
    @JvmField val mode: Int = builder.a
}
