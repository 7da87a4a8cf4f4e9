/*
 * Runs a FrameFilter with smoothing on an OES texture frame and checks that the result is a
 * texture frame with the same width and rotation. The output's texture id is looked up among the
 * GPU filter's outputs. Its inUse flag must be set while the frame lives and cleared by release,
 * which returns the texture to the pool.
 */
package com.velnorio.app.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.opengl.EGL14;
import android.opengl.EGLContext;

import java.lang.reflect.Constructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;

// GL runs on Robolectric's no-op GLES20; only a current EGL context is faked so the GPU path runs.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpuFramePathTest.CurrentContext.class)
public class GpuFramePathTest {
    @Implements(EGL14.class)
    public static class CurrentContext {
        /**
         * Static because the shadow method is static; the test sets it before the filter runs.
         */
        static EGLContext context;

        @Implementation
        protected static EGLContext eglGetCurrentContext() {
            return context;
        }
    }

    @Test
    public void textureFrameComesOutAsTextureFrameWhoseOutputIsHandedBackOnRelease() throws Exception {
        // EGLContext's long-handle constructor is not accessible, so reflection builds one around
        // handle 1.
        Constructor<EGLContext> make = EGLContext.class.getDeclaredConstructor(long.class);
        make.setAccessible(true);
        CurrentContext.context = make.newInstance(1L);
        FrameFilter filter = new FrameFilter();
        FilterParams params = new FilterParams();
        params.smoothing = 0.5f;
        filter.settings = params;
        VideoFrame in = new VideoFrame(new TextureBufferImpl(64, 48, VideoFrame.TextureBuffer.Type.OES, 7,
                new Matrix(), null, null, null), 90, 5L);

        VideoFrame out = filter.onFrame(in);

        assertTrue(out.getBuffer() instanceof TextureBufferImpl);
        assertEquals(64, out.getBuffer().getWidth());
        assertEquals(90, out.getRotation());
        int texture = ((TextureBufferImpl) out.getBuffer()).getTextureId();
        OutputTexture held = null;
        for (OutputTexture t : filter.gpuFilter.outputs) {
            if (t.textureId == texture) held = t;
        }
        // held stays null if no output texture matches, and then this line throws a
        // NullPointerException.
        assertTrue(held.inUse.get());
        out.release();
        assertFalse(held.inUse.get());
    }
}
