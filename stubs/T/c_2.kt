// Stands in for ML Kit selfie segmentation's options builder: a is the detector mode (1 stream, 2 single picture).
package T

class c_2 {
    @JvmField var a: Int = 1
}
