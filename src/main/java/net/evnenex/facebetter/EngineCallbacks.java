package net.evnenex.facebetter;

/**
 * Engine event callback holder.
 */
public class EngineCallbacks {
    /**
     * Callback interface for engine events.
     */
    public interface OnEngineEventCallback {
        /**
         * Called when an engine event occurs.
         *
         * @param eventCode Event code (see {@link EngineEventCode})
         * @param message   Message describing the event
         */
        void onEngineEvent(int eventCode, String message);
    }

    /**
     * Engine event callback.
     */
    public OnEngineEventCallback onEngineEvent = null;
}
