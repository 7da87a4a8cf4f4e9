/*
 * Captures the EGL display, surfaces and context that are current on the constructing thread.
 * restoreContext makes that context current again if other code has switched it, so the guard must
 * be built while the intended context is current.
 */
package com.velnorio.app.filters;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.Log;

public final class EglContextGuard {
    public final EGLDisplay display;
    public final EGLSurface drawSurface;
    public final EGLSurface readSurface;
    public final EGLContext glContext;
    public boolean contextLost;

    public EglContextGuard() {
        display = EGL14.eglGetCurrentDisplay();
        drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        glContext = EGL14.eglGetCurrentContext();
    }

    public final void restoreContext(String afterWhat) {
        if (!glContext.equals(EGL14.eglGetCurrentContext())) {
            // Only the first loss is logged; the flag stays set afterwards.
            if (!contextLost) {
                contextLost = true;
                Log.i("Facebetter", "GL context was taken away (first seen after "
                        + afterWhat + "), putting it back");
            }
            // A failed rebind throws with the code from eglGetError.
            if (!EGL14.eglMakeCurrent(display, drawSurface, readSurface, glContext)) {
                throw new IllegalStateException("could not restore the GL context: "
                        + EGL14.eglGetError());
            }
        }
    }
}
