// Stands in for ML Kit selfie segmentation's built options; the segmenter stand-in reads none of them.
package s4

class a_2(@Suppress("UNUSED_PARAMETER") builder: T.c_2)
