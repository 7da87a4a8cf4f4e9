/*
 * Runs DeferredAction and TaskRunnable directly, without a looper, and checks what they leave on
 * the player and registry objects.
 */
package camera.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.activity.result.contract.ActivityResultContract;
import app.platform.DeferredAction;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import output.VideoOutput;
import playback.PlaybackSource;
import player.VideoPlayer;
import registry.CallbackEntry;

// Posted runnables run the branch their kind selects, on the outside classes they cast to.
public class DeferredRunnablesTest {
    @Test
    public void deferredActionReleasesTheOldOutputBeforeAttachingTheNewOne() {
        VideoPlayer player = new VideoPlayer();
        VideoOutput old = new VideoOutput();
        VideoOutput next = new VideoOutput();
        PlaybackSource source = new PlaybackSource();
        player.setVideoOutput(old);
        // Kind 1 with a new output, a source and a true flag: the old output must be released
        // before the new one takes its place, and the attached triple's third value must be true.
        new DeferredAction(1, player, next, source, true).run();
        assertTrue(old.isReleased());
        assertSame(next, player.getVideoOutput());
        assertSame(source, player.getSource());
        assertTrue(player.getEnableMetrics());
        assertEquals(true, player.getAttached().getThird());
    }

    @Test
    public void taskRunnableDeliversAResultOnlyToALaunchedKeyAndOnlyOnce() {
        ComponentResultRegistry registry = new ComponentResultRegistry();
        List<Object> delivered = new ArrayList<>();
        registry.getKeysByCode().put(7, "pick");
        registry.getEntriesByKey().put("pick", new CallbackEntry(delivered::add));
        registry.getLaunchedKeys().add("pick");
        // Code 7 maps to a launched key with a callback, so photo is delivered; the second run
        // with the same code delivers nothing, which leaves the list at one entry.
        new TaskRunnable(registry, 7, new ActivityResultContract.SynchronousResult<>("photo"), 0).run();
        new TaskRunnable(registry, 7, new ActivityResultContract.SynchronousResult<>("again"), 0).run();
        assertEquals(List.of("photo"), delivered);

        // Code 8's key has a pending raw result but no callback and no launch, so the parsed value
        // is stored under the key and the raw one is removed.
        registry.getKeysByCode().put(8, "late");
        registry.getPendingResults().put("late", "raw");
        new TaskRunnable(registry, 8, new ActivityResultContract.SynchronousResult<>("parsed"), 0).run();
        assertEquals("parsed", registry.getParsedPendingResults().get("late"));
        assertTrue(registry.getPendingResults().isEmpty());
    }
}
