/*
 * Reads the phone's pressure level as its thermal status (0 none, 1 light, 2 moderate, 3 severe
 * and up) from the PowerManager of BeautyProcessor.context; FrameFilter reads a throw (no context
 * yet) as level 0.
 */
package com.velnorio.app.filters;

import android.content.Context;
import android.os.PowerManager;

public final class DefaultPressureProvider implements IntProvider {

    @Override
    public int getAsInt() {
        PowerManager pm = (PowerManager) BeautyProcessor.context.getSystemService(Context.POWER_SERVICE);
        return pm.getCurrentThermalStatus();
    }
}
