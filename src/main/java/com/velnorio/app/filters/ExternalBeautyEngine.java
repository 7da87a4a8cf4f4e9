/*
 * Interface for a frame filter drawn with FilterParams, configured through set and queried via
 * catalog, status and usable.
 */
package com.velnorio.app.filters;

import java.util.Map;

public interface ExternalBeautyEngine {
    Map catalog();

    boolean draw(int inTexture, int outTexture, int width, int height, int rotation, FilterParams params);

    void flipInput();

    void set(String group, Object value);

    String status();

    boolean usable();
}
