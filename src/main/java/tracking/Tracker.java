/*
 * A person segmenter: b gives a mask of per-pixel person scores for a picture.
 */
package tracking;

import com.google.android.gms.tasks.Task;

import tasks.BaseTask;

public interface Tracker extends BaseTask {
    Task<s4.b_2> b(j4.a_2 image);
}
