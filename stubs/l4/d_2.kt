// Stands in for ML Kit face detection's FaceDetectorOptions: smallest face width as a share of the picture, contour mode (2 = all).
package l4

data class d_2(val minFaceSize: Float, val contourMode: Int)
