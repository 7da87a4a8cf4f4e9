/*
 * Wraps a native beauty-effects engine in a Java object that owns one native handle. The
 * constructor validates an EngineConfig, replaces null strings with empty ones and stores the
 * handle returned by native creation. Release destroys that handle and sets the field to 0.
 * Between those two calls, each setter first returns -2 if the handle is 0, some then return -1
 * for null or empty input, and the rest forward the value to a matching native method and return
 * its int result unchanged; enum arguments are turned into ints through getValue. Logging is set
 * through a static method that needs no engine instance.
 */
package net.evnenex.facebetter;

import android.content.Context;

/**
 * Intended use is create, configure, process frames, then release. Only release calls
 * nativeDestroy, so the native engine lives until release is called, and any later call falls into
 * the handle-is-0 branches instead of reaching native code.
 */
public class BeautyEffectEngine {

    static {
        // Runs once when the class is first initialized, so the library is loaded before any
        // native method can run, including the static setLogConfig. If loading fails,
        // UnsatisfiedLinkError is thrown and the class cannot be used.
        System.loadLibrary("facebetter");
    }

    /**
     * Opaque native handle. 0 means no live engine: it is 0 after release, and also if native
     * creation returned 0. Each instance method compares it with 0 before passing it on as
     * engineId.
     */
    private long enginePtr;

    /**
     * Engine configuration
     */
    public static class EngineConfig {
        /**
         * The constructor reads these public fields once. Changing them on the config object after
         * the engine is built has no effect on that engine.
         */
        public String appId;
        public String appKey;
        /**
         * A non-blank licenseToken alone is enough for isValid. Only the appId/appKey constructor
         * sets it explicitly, and it sets it to null.
         */
        public String licenseToken;
        
        // Default constructor
        public EngineConfig() {
        }
        
        // Constructor for appId/appKey
        public EngineConfig(String appId, String appKey) {
            this.appId = appId;
            this.appKey = appKey;
            // Setting null explicitly matches the field default, so a config built this way is
            // valid only through the appId/appKey pair.
            this.licenseToken = null;
        }
        
        // Validate config
        public boolean isValid() {
            // Must have either licenseToken or both appId and appKey
            if (licenseToken != null && !licenseToken.trim().isEmpty()) {
                // licenseToken is checked first and wins outright. For example, token "x" with
                // appId "a" and appKey null is valid, because the app fields are never examined.
                return true;  // Has licenseToken
            }
            // trim() makes whitespace-only values count as missing. appId "  " with any appKey
            // fails this test.
            if (appId != null && !appId.trim().isEmpty() && 
                appKey != null && !appKey.trim().isEmpty()) {
                return true;  // Has both appId and appKey
            }
            // Reached when there is no usable token and at least one of appId or appKey is null or
            // blank. The constructor then throws IllegalArgumentException.
            return false;
        }
        
        @Override
        public String toString() {
            // This string goes into the constructor's exception message, so it masks credentials.
            // appKey is never printed, only "***". appId is cut to its first 8 characters and
            // "..." is always appended, even when it is shorter: "abc" prints as "abc...",
            // "abcdefghij" as "abcdefgh...". The token shows only as provided or null.
            return "EngineConfig{" +
                    "appId='" + (appId != null ? appId.substring(0, Math.min(appId.length(), 8)) + "..." : "null") + '\'' +
                    ", appKey='" + (appKey != null ? "***" : "null") + '\'' +
                    ", licenseToken=" + (licenseToken != null ? "provided" : "null") +
                    '}';
        }
    }
    
    /**
     * Plain holder read by setLogConfig. By default both outputs are off, the level is INFO and
     * the file name is empty.
     */
    public static class LogConfig {
        public boolean consoleEnabled = false;
        public boolean fileEnabled = false;
        public LogLevel level = LogLevel.INFO;
        /**
         * An empty name is passed through to native unchanged. Nothing in this class picks a file
         * name or checks it.
         */
        public String fileName = "";
        
        public LogConfig() {
        }
        
        /**
         * Only this constructor normalizes its input. Fields assigned directly afterwards are not
         * checked here, which is why setLogConfig checks level for null again.
         */
        public LogConfig(boolean consoleEnabled, boolean fileEnabled, LogLevel level, String fileName) {
            this.consoleEnabled = consoleEnabled;
            this.fileEnabled = fileEnabled;
            // A null level becomes INFO, so a config built through this constructor always passes
            // setLogConfig's level check.
            this.level = level != null ? level : LogLevel.INFO;
            // A null fileName becomes "", so native receives a non-null string when the field is
            // left as built here.
            this.fileName = fileName != null ? fileName : "";
        }
    }
    
    /**
     * Levels are numbered 0 to 5 in declaration order, from least to most severe. The number, not
     * the enum, is what crosses into native code.
     */
    public enum LogLevel {
        TRACE(0, "TRACE"),
        DEBUG(1, "DEBUG"),
        INFO(2, "INFO"),
        WARN(3, "WARN"),
        ERROR(4, "ERROR"),
        CRITICAL(5, "CRITICAL");
        
        /**
         * Sent to native by setLogConfig through getLevel. It is also the key that fromLevel
         * searches for.
         */
        private final int level;
        /**
         * Holds the same text as the constant's name. fromName compares against this field, not
         * against Enum.name().
         */
        private final String name;
        
        LogLevel(int level, String name) {
            this.level = level;
            this.name = name;
        }
        
        public int getLevel() {
            return level;
        }
        
        public String getName() {
            return name;
        }
        
        /**
         * Linear scan over the six constants.
         */
        public static LogLevel fromLevel(int level) {
            for (LogLevel logLevel : values()) {
                if (logLevel.level == level) {
                    return logLevel;
                }
            }
            // Any number outside 0 to 5, such as 7 or -1, returns null rather than throwing, so a
            // caller must check for null before using the result.
            return null;
        }
        
        public static LogLevel fromName(String name) {
            // A null name yields null without an exception. A name with no match also yields null,
            // at the end of the loop.
            if (name == null) return null;
            for (LogLevel logLevel : values()) {
                // The match ignores case, so "warn", "Warn" and "WARN" all return WARN.
                if (logLevel.name.equalsIgnoreCase(name)) {
                    return logLevel;
                }
            }
            return null;
        }
        
        public boolean isEnabledFor(LogLevel requestedLevel) {
            // True when this level's number is at least the requested one's. For example,
            // ERROR(4).isEnabledFor(WARN(3)) is true, and INFO(2).isEnabledFor(ERROR(4)) is false.
            // A null argument throws NullPointerException.
            return this.level >= requestedLevel.level;
        }
    }
    
    /**
     * Create engine with configuration
     * @param context Android context
     * @param config Engine configuration
     */
    public BeautyEffectEngine(Context context, EngineConfig config) {
        // Config is checked before isValid is called on it, and context is checked last. So a bad
        // config is reported even when context is also null.
        if (config == null) {
            throw new IllegalArgumentException("Config cannot be null");
        }
        if (!config.isValid()) {
            // The message uses config.toString(), so it shows a shortened appId, hides the key and
            // reports only whether a token was provided.
            throw new IllegalArgumentException(
                "Invalid config: " + config
            );
        }
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        
        // Use empty string as fallback if packageName is null
        String packageName = context.getPackageName();
        // Null becomes "", so native creation never receives a null package name.
        packageName = packageName != null ? packageName : "";
        
        // Use empty string as fallback for null config fields
        String appId = config.appId != null ? config.appId : "";
        // Null fields become "" so each native string argument is non-null. A missing credential
        // therefore reaches native as an empty string, and native cannot tell it apart from one
        // that was set to "".
        String appKey = config.appKey != null ? config.appKey : "";
        // With appId/appKey configs, licenseToken is null and arrives at native as "".
        String licenseToken = config.licenseToken != null ? config.licenseToken : "";
        
        // The returned handle is not checked here. If it is 0, the object behaves like a released
        // engine: setters return -2, processImage returns null and getStats returns empty stats.
        enginePtr = nativeCreateWithConfig(
            appId,
            appKey,
            licenseToken,
            packageName
        );
    }
    
    /**
     * Set global log configuration (console/file output and log level)
     * This method can be called before creating any BeautyEffectEngine instances
     * @param config Log configuration
     */
    public static void setLogConfig(LogConfig config) {
        // Static and independent of any instance. The static initializer has loaded the library by
        // the time this runs, so it can be called before any engine exists.
        if (config == null) {
            throw new IllegalArgumentException("LogConfig cannot be null");
        }
        
        // Checked again because level is a public field that may have been set to null after
        // construction. Calling getLevel on null would otherwise throw NullPointerException.
        if (config.level == null) {
            throw new IllegalArgumentException("LogLevel cannot be null");
        }
        
        // The level goes to native as its number, for example WARN as 3. fileName is passed as it
        // stands. The native int result is discarded, so the caller cannot see whether the
        // configuration was accepted.
        nativeSetLogConfig(
            config.consoleEnabled,
            config.fileEnabled,
            config.level.getLevel(),
            config.fileName
        );
    }
    
    /**
     * Release engine resources
     */
    public void release() {
        // Makes release idempotent: a second call, or a call on an engine whose creation returned
        // 0, does nothing.
        if (enginePtr != 0) {
            nativeDestroy(enginePtr);
            // Clearing the handle right after destroying it means later calls hit the 0 checks and
            // never pass a freed handle to native code.
            enginePtr = 0;
        }
    }
    
    /**
     * Process image with beauty effects
     * @param frame Input image frame
     * @return Processed image frame, or null if the engine has been released
     */
    public ImageFrame processImage(ImageFrame frame) {
        // The released check comes before the argument checks, so a null frame on a released
        // engine returns null instead of throwing.
        if (enginePtr == 0) {
            return null;
        }
        if (frame == null) {
            throw new IllegalArgumentException("Input ImageFrame cannot be null");
        }
        // Checked because getValue is called on frame.type next, which would otherwise throw
        // NullPointerException.
        if (frame.type == null) {
            throw new IllegalArgumentException("ImageFrame.type cannot be null");
        }
        // The frame's own type value is passed as the third native argument (returnType). The
        // native result is returned unchanged, including null if native yields none.
        return nativeProcessImage(enginePtr, frame, frame.type.getValue());
    }
    
    /**
     * Add resource pack
     * 
     * @param path Resource package path on disk
     * @return 0 on success, otherwise error code
     *         -2: engine released, -1: empty path
     */
    public int addResourcePack(String path) {
        // The released check comes first, so an empty path on a released engine gives -2, not -1.
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        // A null path also returns -1. Any other value comes straight from native.
        if (path == null || path.isEmpty()) return ErrorCode.INVALID_ARGUMENT;
        return nativeAddResourcePack(enginePtr, path);
    }
    
    /**
     * Add resource pack (byte array)
     * @param resourceData Resource data as byte array
     * @return 0 on success, error code otherwise
     */
    public int addResourcePack(byte[] resourceData) {
        // A null or zero-length array returns -1 without calling native. The array reference is
        // passed as is, without a Java-side copy.
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        if (resourceData == null || resourceData.length == 0) return ErrorCode.INVALID_ARGUMENT;
        return nativeAddResourcePackData(enginePtr, resourceData);
    }
    
    /**
     * Current engine runtime statistics.
     * Returns empty statistics if the engine has been released or native returns none.
     */
    public EngineStats getStats() {
        // Never returns null. Each call builds a fresh EngineStats when there is no handle or
        // native returns null, so callers may read fields without a null check.
        if (enginePtr == 0) return new EngineStats();
        EngineStats stats = nativeGetStats(enginePtr);
        return stats != null ? stats : new EngineStats();
    }
    
    // ========== Sticker Control Methods ==========
    
    /**
     * Set sticker resource (file path)
     */
    public int setSticker(String resourcePath) {
        // Same order as addResourcePack: -2 for a released engine, then -1 for a null or empty
        // path, else the native code.
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        if (resourcePath == null || resourcePath.isEmpty()) return ErrorCode.INVALID_ARGUMENT;
        return nativeSetSticker(enginePtr, resourcePath);
    }
    
    /**
     * Set sticker resource (byte array)
     * @param resourceData Resource data as byte array
     * @return 0 on success, error code otherwise
     */
    public int setSticker(byte[] resourceData) {
        // Same checks as the path overload: -2 if released, -1 for a null or zero-length array.
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        if (resourceData == null || resourceData.length == 0) return ErrorCode.INVALID_ARGUMENT;
        return nativeSetStickerData(enginePtr, resourceData);
    }
    
    /**
     * Clear sticker resource
     * @return 0 on success, error code otherwise
     */
    public int clearSticker() {
        // Takes no argument, so released is the only check before native.
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        return nativeClearSticker(enginePtr);
    }
    
    // ========== Filter Control Methods ==========
    
    /**
     * Set filter resource (file path)
     */
    public int setFilter(String resourcePath) {
        // Path check order and codes match setSticker(String).
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        if (resourcePath == null || resourcePath.isEmpty()) return ErrorCode.INVALID_ARGUMENT;
        return nativeSetFilter(enginePtr, resourcePath);
    }
    
    /**
     * Set filter resource (byte array)
     * @param resourceData Resource data as byte array
     * @return 0 on success, error code otherwise
     */
    public int setFilter(byte[] resourceData) {
        // Same array rules as setSticker(byte[]).
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        if (resourceData == null || resourceData.length == 0) return ErrorCode.INVALID_ARGUMENT;
        return nativeSetFilterData(enginePtr, resourceData);
    }
    
    /**
     * Set filter intensity
     * @param intensity Filter intensity value
     * @return 0 on success, error code otherwise
     */
    public int setFilterIntensity(float intensity) {
        // The value is not range-checked here. Any float, including negative values or NaN,
        // reaches native as passed.
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        return nativeSetFilterIntensity(enginePtr, intensity);
    }
    
    /**
     * Clear filter resource
     * @return 0 on success, error code otherwise
     */
    public int clearFilter() {
        // Only the released check applies. The result is the native code.
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        return nativeClearFilter(enginePtr);
    }
    
    // ========== 3D Sticker Control Methods ==========
    
    /**
     * Set 3D sticker resource (file path)
     */
    public int set3DSticker(String resourcePath) {
        // Same -2 then -1 checks as the 2D sticker path overload.
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        if (resourcePath == null || resourcePath.isEmpty()) return ErrorCode.INVALID_ARGUMENT;
        return nativeSet3DSticker(enginePtr, resourcePath);
    }
    
    /**
     * Set 3D sticker resource (byte array)
     * @param resourceData Resource data as byte array
     * @return 0 on success, error code otherwise
     */
    public int set3DSticker(byte[] resourceData) {
        // -2 if released, -1 for a null or empty array, else the native result.
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        if (resourceData == null || resourceData.length == 0) return ErrorCode.INVALID_ARGUMENT;
        return nativeSet3DStickerData(enginePtr, resourceData);
    }
    
    /**
     * Clear 3D sticker resource
     * @return 0 on success, error code otherwise
     */
    public int clear3DSticker() {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        return nativeClear3DSticker(enginePtr);
    }
    
    // ========== Virtual Background Control Methods ==========
    
    /**
     * Set virtual background (file path)
     */
    public int setVirtualBackground(String resourcePath) {
        // A null or empty path returns -1 after the released check.
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        if (resourcePath == null || resourcePath.isEmpty()) return ErrorCode.INVALID_ARGUMENT;
        return nativeSetVirtualBackground(enginePtr, resourcePath);
    }
    
    /**
     * Set virtual background (byte array)
     * @param resourceData Resource data as byte array
     * @return 0 on success, error code otherwise
     */
    public int setVirtualBackground(byte[] resourceData) {
        // A null or empty array returns -1 after the released check.
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        if (resourceData == null || resourceData.length == 0) return ErrorCode.INVALID_ARGUMENT;
        return nativeSetVirtualBackgroundData(enginePtr, resourceData);
    }
    
    /**
     * Set virtual background blur intensity
     * @param blur Blur intensity value
     * @return 0 on success, error code otherwise
     */
    public int setVirtualBackgroundBlur(float blur) {
        // Blur is forwarded unclamped. Any range rule lives only in native code.
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        return nativeSetVirtualBackgroundBlur(enginePtr, blur);
    }
    
    /**
     * Clear virtual background resource
     * @return 0 on success, error code otherwise
     */
    public int clearVirtualBackground() {
        // Only the released check; no argument to validate.
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        return nativeClearVirtualBackground(enginePtr);
    }
    
    // ========== Chroma Key (Green Screen) Control Methods ==========
    
    /**
     * Set chroma key color for green screen effect
     * @param color Chroma key color as BeautyParams.ChromaKeyColor enum
     * @return 0 on success, error code otherwise
     */
    public int setChromaKey(BeautyParams.ChromaKeyColor color) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        // The released check runs first, so a null color on a released engine returns -2. On a
        // live engine a null color throws NullPointerException at getValue.
        return nativeSetChromaKey(enginePtr, color.getValue());
    }
    
    /**
     * Set chroma key similarity threshold
     * @param similarity Similarity threshold value
     * @return 0 on success, error code otherwise
     */
    public int setChromaKeySimilarity(float similarity) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        // Forwarded unclamped after the released check.
        return nativeSetChromaKeySimilarity(enginePtr, similarity);
    }
    
    /**
     * Set chroma key smoothness
     * @param smoothness Smoothness value
     * @return 0 on success, error code otherwise
     */
    public int setChromaKeySmoothness(float smoothness) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        // Forwarded unclamped after the released check.
        return nativeSetChromaKeySmoothness(enginePtr, smoothness);
    }
    
    /**
     * Set chroma key desaturation
     * @param desaturation Desaturation value
     * @return 0 on success, error code otherwise
     */
    public int setChromaKeyDesaturation(float desaturation) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        // Forwarded unclamped after the released check.
        return nativeSetChromaKeyDesaturation(enginePtr, desaturation);
    }
    
    /**
     * Clear chroma key settings
     * @return 0 on success, error code otherwise
     */
    public int clearChromaKey() {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        // Only the released check applies before the native call.
        return nativeClearChromaKey(enginePtr);
    }
    
    // ========== Global Control Methods ==========
    
    /**
     * Set reshape (face shape adjustment)
     * @param type Reshape type as BeautyParams.Reshape
     * @param intensity Reshape intensity value
     * @return 0 on success, error code otherwise
     */
    public int setReshape(BeautyParams.Reshape type, float intensity) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        // type is not null-checked. On a live engine a null type throws NullPointerException at
        // getValue, while on a released engine the call returns -2 first.
        return nativeSetReshape(enginePtr, type.getValue(), intensity);
    }
    
    /**
     * Set body reshape
     * @param type Body reshape type as BeautyParams.BodyReshape
     * @param intensity Body reshape intensity value
     * @return 0 on success, error code otherwise
     */
    public int setBodyReshape(BeautyParams.BodyReshape type, float intensity) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        // Same pattern as setReshape: the enum's int value and the raw intensity go to native.
        return nativeSetBodyReshape(enginePtr, type.getValue(), intensity);
    }
    
    /**
     * Set whitening intensity
     * @param intensity Whitening intensity value
     * @return 0 on success, error code otherwise
     */
    public int setWhitening(float intensity) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        // Like the other float setters, the intensity is forwarded as is once the handle is
        // non-zero.
        return nativeSetWhitening(enginePtr, intensity);
    }
    
    /**
     * Set blemish removal intensity
     * @param intensity Blemish removal intensity value
     * @return 0 on success, error code otherwise
     */
    public int setBlemish(float intensity) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        return nativeSetBlemish(enginePtr, intensity);
    }
    
    /**
     * Set skin smoothing intensity
     * @param intensity Smoothing intensity value
     * @return 0 on success, error code otherwise
     */
    public int setSmoothing(float intensity) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        // No range check here. The value is forwarded unchanged.
        return nativeSetSmoothing(enginePtr, intensity);
    }
    
    /**
     * Set brightness
     * @param intensity Brightness intensity value
     * @return 0 on success, error code otherwise
     */
    public int setBrightness(float intensity) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        return nativeSetBrightness(enginePtr, intensity);
    }
    
    /**
     * Set contrast
     * @param intensity Contrast intensity value
     * @return 0 on success, error code otherwise
     */
    public int setContrast(float intensity) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        // Forwarded unchanged after the released check.
        return nativeSetContrast(enginePtr, intensity);
    }
    
    /**
     * Set saturation
     * @param intensity Saturation intensity value
     * @return 0 on success, error code otherwise
     */
    public int setSaturation(float intensity) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        return nativeSetSaturation(enginePtr, intensity);
    }
    
    /**
     * Set blush intensity
     * @param intensity Blush intensity value
     * @return 0 on success, error code otherwise
     */
    public int setBlush(float intensity) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        // Forwarded unchanged after the released check.
        return nativeSetBlush(enginePtr, intensity);
    }
    
    /**
     * Set rosiness intensity
     * @param intensity Rosiness intensity value
     * @return 0 on success, error code otherwise
     */
    public int setRosiness(float intensity) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        return nativeSetRosiness(enginePtr, intensity);
    }
    
    /**
     * Set eye shadow intensity
     * @param intensity Eye shadow intensity value
     * @return 0 on success, error code otherwise
     */
    public int setEyeShadow(float intensity) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        return nativeSetEyeShadow(enginePtr, intensity);
    }
    
    /**
     * Set eye liner intensity
     * @param intensity Eye liner intensity value
     * @return 0 on success, error code otherwise
     */
    public int setEyeLiner(float intensity) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        // Forwarded unchanged after the released check.
        return nativeSetEyeLiner(enginePtr, intensity);
    }
    
    /**
     * Set eyelash intensity
     * @param intensity Eyelash intensity value
     * @return 0 on success, error code otherwise
     */
    public int setEyelash(float intensity) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        return nativeSetEyelash(enginePtr, intensity);
    }
    
    /**
     * Set pupil intensity
     * @param intensity Pupil intensity value
     * @return 0 on success, error code otherwise
     */
    public int setPupil(float intensity) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        // Forwarded unchanged after the released check.
        return nativeSetPupil(enginePtr, intensity);
    }
    
    /**
     * Set eyebrow intensity
     * @param intensity Eyebrow intensity value
     * @return 0 on success, error code otherwise
     */
    public int setEyebrow(float intensity) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        return nativeSetEyebrow(enginePtr, intensity);
    }
    
    /**
     * Set lipstick intensity
     * @param intensity Lipstick intensity value
     * @return 0 on success, error code otherwise
     */
    public int setLipstick(float intensity) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        return nativeSetLipstick(enginePtr, intensity);
    }
    
    /**
     * Set teeth whitening intensity
     * @param intensity Teeth whitening intensity value
     * @return 0 on success, error code otherwise
     */
    public int setTeethWhiten(float intensity) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        // Forwarded unchanged after the released check.
        return nativeSetTeethWhiten(enginePtr, intensity);
    }
    
    /**
     * Set contour intensity
     * @param intensity Contour intensity value
     * @return 0 on success, error code otherwise
     */
    public int setContour(float intensity) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        return nativeSetContour(enginePtr, intensity);
    }
    
    /**
     * Set whitening style
     * @param style Whitening style as BeautyParams.WhiteningStyle
     * @return 0 on success, error code otherwise
     */
    public int setWhiteningStyle(BeautyParams.WhiteningStyle style) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        // The enum is converted to its int through getValue. A null style on a live engine throws
        // NullPointerException.
        return nativeSetWhiteningStyle(enginePtr, style.getValue());
    }
    
    /**
     * Set smoothing style
     * @param style Smoothing style as BeautyParams.SmoothingStyle
     * @return 0 on success, error code otherwise
     */
    public int setSmoothingStyle(BeautyParams.SmoothingStyle style) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        return nativeSetSmoothingStyle(enginePtr, style.getValue());
    }
    
    /**
     * Set lipstick color
     * @param color Lipstick color as BeautyParams.LipstickColor
     * @return 0 on success, error code otherwise
     */
    public int setLipstickColor(BeautyParams.LipstickColor color) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        // Only the color's int value crosses to native. A null color on a live engine throws
        // NullPointerException at getValue.
        return nativeSetLipstickColor(enginePtr, color.getValue());
    }
    
    /**
     * Set blush color
     * @param color Blush color as BeautyParams.BlushColor
     * @return 0 on success, error code otherwise
     */
    public int setBlushColor(BeautyParams.BlushColor color) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        return nativeSetBlushColor(enginePtr, color.getValue());
    }
    
    /**
     * Set blush style
     * @param style Blush style as BeautyParams.BlushStyle
     * @return 0 on success, error code otherwise
     */
    public int setBlushStyle(BeautyParams.BlushStyle style) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        // Same enum-to-int forwarding as the other style setters, with the same null behavior.
        return nativeSetBlushStyle(enginePtr, style.getValue());
    }
    
    /**
     * Set eyebrow color
     * @param color Eyebrow color as BeautyParams.EyebrowColor
     * @return 0 on success, error code otherwise
     */
    public int setEyebrowColor(BeautyParams.EyebrowColor color) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        return nativeSetEyebrowColor(enginePtr, color.getValue());
    }
    
    /**
     * Set eyebrow style
     * @param style Eyebrow style as BeautyParams.EyebrowStyle
     * @return 0 on success, error code otherwise
     */
    public int setEyebrowStyle(BeautyParams.EyebrowStyle style) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        // Same enum-to-int forwarding; a null style on a live engine throws at getValue.
        return nativeSetEyebrowStyle(enginePtr, style.getValue());
    }
    
    /**
     * Set contour style
     * @param style Contour style as BeautyParams.ContourStyle
     * @return 0 on success, error code otherwise
     */
    public int setContourStyle(BeautyParams.ContourStyle style) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        return nativeSetContourStyle(enginePtr, style.getValue());
    }
    
    /**
     * Set color temperature
     * @param temperature Color temperature value
     * @return 0 on success, error code otherwise
     */
    public int setColorTemperature(float temperature) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        // Forwarded unclamped. Its meaning and range are decided only by native code.
        return nativeSetColorTemperature(enginePtr, temperature);
    }
    
    /**
     * Set color tint
     * @param tint Color tint value
     * @return 0 on success, error code otherwise
     */
    public int setColorTint(float tint) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        // Forwarded unclamped after the released check.
        return nativeSetColorTint(enginePtr, tint);
    }
    
    /**
     * Set clarity
     * @param clarity Clarity intensity value
     * @return 0 on success, error code otherwise
     */
    public int setClarity(float clarity) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        // Forwarded unclamped after the released check.
        return nativeSetClarity(enginePtr, clarity);
    }
    
    /**
     * Set eyelash color
     * @param color Eyelash color as BeautyParams.EyelashColor
     * @return 0 on success, error code otherwise
     */
    public int setEyelashColor(BeautyParams.EyelashColor color) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        return nativeSetEyelashColor(enginePtr, color.getValue());
    }
    
    /**
     * Set eyelash style
     * @param style Eyelash style as BeautyParams.EyelashStyle
     * @return 0 on success, error code otherwise
     */
    public int setEyelashStyle(BeautyParams.EyelashStyle style) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        // Same enum-to-int forwarding; a null style on a live engine throws at getValue.
        return nativeSetEyelashStyle(enginePtr, style.getValue());
    }
    
    /**
     * Set eye shadow color
     * @param color Eye shadow color as BeautyParams.EyeShadowColor
     * @return 0 on success, error code otherwise
     */
    public int setEyeShadowColor(BeautyParams.EyeShadowColor color) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        return nativeSetEyeShadowColor(enginePtr, color.getValue());
    }
    
    /**
     * Set eye shadow style
     * @param style Eye shadow style as BeautyParams.EyeShadowStyle
     * @return 0 on success, error code otherwise
     */
    public int setEyeShadowStyle(BeautyParams.EyeShadowStyle style) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        // Same enum-to-int forwarding; a null style on a live engine throws at getValue.
        return nativeSetEyeShadowStyle(enginePtr, style.getValue());
    }
    
    /**
     * Set eye liner color
     * @param color Eye liner color as BeautyParams.EyeLinerColor
     * @return 0 on success, error code otherwise
     */
    public int setEyeLinerColor(BeautyParams.EyeLinerColor color) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        return nativeSetEyeLinerColor(enginePtr, color.getValue());
    }
    
    /**
     * Set eye liner style
     * @param style Eye liner style as BeautyParams.EyeLinerStyle
     * @return 0 on success, error code otherwise
     */
    public int setEyeLinerStyle(BeautyParams.EyeLinerStyle style) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        // Same enum-to-int forwarding; a null style on a live engine throws at getValue.
        return nativeSetEyeLinerStyle(enginePtr, style.getValue());
    }
    
    /**
     * Set beauty skin only mode
     * @param enabled true = skin only, false = overall beautification
     * @return 0 on success, error code otherwise
     */
    public int setBeautySkinOnly(boolean enabled) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        // The boolean goes to native directly, with no conversion.
        return nativeSetBeautySkinOnly(enginePtr, enabled);
    }
    
    /**
     * Set pupil color
     * @param color Pupil color as BeautyParams.PupilColor
     * @return 0 on success, error code otherwise
     */
    public int setPupilColor(BeautyParams.PupilColor color) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        // A null color on a live engine throws NullPointerException at getValue. On a released
        // engine the call returns -2 first.
        return nativeSetPupilColor(enginePtr, color.getValue());
    }
    
    /**
     * Set subject outline
     * @param enabled Enable subject outline
     * @return 0 on success, error code otherwise
     */
    public int setSubjectOutline(boolean enabled) {
        if (enginePtr == 0) return ErrorCode.NOT_INITIALIZED;
        // The boolean is forwarded directly after the released check.
        return nativeSetSubjectOutline(enginePtr, enabled);
    }
    
    /**
     * Set event callbacks
     * @param callbacks EngineCallbacks implementation to receive events
     * @return 0 on success, error code otherwise
     */
    public int setCallbacks(EngineCallbacks callbacks) {
        if (enginePtr == 0) return -2;
        // A null callbacks object returns -1, so this method cannot be used to detach callbacks by
        // passing null.
        if (callbacks == null) return -1;
        // The callbacks object itself is handed to native. This class keeps no Java-side reference
        // to it.
        return nativeSetCallbacks(enginePtr, callbacks);
    }
    
    // Native methods
    
    // --- Engine Lifecycle ---
    private native long nativeCreateWithConfig(
            String appId, String appKey, String licenseToken, String packageName
    );
    /**
     * Called only from release, which guards it with a non-zero check.
     */
    private native void nativeDestroy(long engineId);
    /**
     * May return null. processImage passes that result to its caller unchanged.
     */
    private native ImageFrame nativeProcessImage(long engineId, ImageFrame frame, int returnType);

    // --- Resource Pack Management ---
    private native int nativeAddResourcePack(long engineId, String filePath);
    /**
     * Receives the caller's array directly. addResourcePack has already rejected null or empty
     * arrays.
     */
    private native int nativeAddResourcePackData(long engineId, byte[] resourceData);
    /**
     * May return null. getStats replaces a null result with an empty EngineStats.
     */
    private native EngineStats nativeGetStats(long engineId);

    // --- Global Control ---
    private native int nativeSetCallbacks(long engineId, EngineCallbacks callbacks);

    // --- Beauty Parameters ---
    private native int nativeSetBeautySkinOnly(long engineId, boolean enabled);
    /**
     * Like every instance native method, this takes the engine handle first. Its int result is
     * returned by the public wrapper as is.
     */
    private native int nativeSetWhitening(long engineId, float intensity);
    private native int nativeSetBlemish(long engineId, float intensity);
    private native int nativeSetSmoothing(long engineId, float intensity);
    private native int nativeSetBrightness(long engineId, float intensity);
    private native int nativeSetContrast(long engineId, float intensity);
    private native int nativeSetSaturation(long engineId, float intensity);
    private native int nativeSetClarity(long engineId, float intensity);
    private native int nativeSetColorTemperature(long engineId, float temperature);
    private native int nativeSetColorTint(long engineId, float tint);
    
    // --- Reshape Parameters ---
    private native int nativeSetReshape(long engineId, int type, float intensity);
    /**
     * type is the enum's int from getValue, not the enum.
     */
    private native int nativeSetBodyReshape(long engineId, int type, float intensity);
    
    // --- Makeup Parameters ---
    private native int nativeSetBlush(long engineId, float intensity);
    private native int nativeSetRosiness(long engineId, float intensity);
    private native int nativeSetEyeShadow(long engineId, float intensity);
    private native int nativeSetEyeLiner(long engineId, float intensity);
    private native int nativeSetEyelash(long engineId, float intensity);
    private native int nativeSetPupil(long engineId, float intensity);
    private native int nativeSetEyebrow(long engineId, float intensity);
    private native int nativeSetLipstick(long engineId, float intensity);
    private native int nativeSetTeethWhiten(long engineId, float intensity);
    private native int nativeSetContour(long engineId, float intensity);
    
    // --- Color/Style Parameters ---
    private native int nativeSetWhiteningStyle(long engineId, int style);
    /**
     * Style and color natives take the int produced by the enum's getValue.
     */
    private native int nativeSetSmoothingStyle(long engineId, int style);
    private native int nativeSetLipstickColor(long engineId, int color);
    private native int nativeSetBlushColor(long engineId, int color);
    private native int nativeSetBlushStyle(long engineId, int style);

    private native int nativeSetPupilColor(long engineId, int color);
    /**
     * The wrapper forwards its boolean unchanged.
     */
    private native int nativeSetSubjectOutline(long engineId, boolean enabled);
    private native int nativeSetEyebrowColor(long engineId, int color);
    private native int nativeSetEyebrowStyle(long engineId, int style);
    private native int nativeSetContourStyle(long engineId, int style);
    private native int nativeSetEyelashColor(long engineId, int color);
    private native int nativeSetEyelashStyle(long engineId, int style);

    private native int nativeSetEyeShadowColor(long engineId, int color);
    private native int nativeSetEyeShadowStyle(long engineId, int style);

    private native int nativeSetEyeLinerColor(long engineId, int color);
    private native int nativeSetEyeLinerStyle(long engineId, int style);


    
    // --- Sticker Control JNI ---
    private native int nativeSetSticker(long engineId, String resourcePath);
    /**
     * Counterpart of nativeSetSticker that takes resource bytes instead of a path.
     */
    private native int nativeSetStickerData(long engineId, byte[] resourceData);
    private native int nativeClearSticker(long engineId);
    
    // --- Filter Control JNI ---
    private native int nativeSetFilter(long engineId, String resourcePath);
    private native int nativeSetFilterData(long engineId, byte[] resourceData);
    /**
     * Receives the filter intensity exactly as the caller passed it.
     */
    private native int nativeSetFilterIntensity(long engineId, float intensity);
    private native int nativeClearFilter(long engineId);
    
    // --- 3D Sticker Control JNI ---
    private native int nativeSet3DSticker(long engineId, String resourcePath);
    /**
     * Counterpart of nativeSet3DSticker that takes resource bytes instead of a path.
     */
    private native int nativeSet3DStickerData(long engineId, byte[] resourceData);
    private native int nativeClear3DSticker(long engineId);
    
    // --- Virtual Background Control JNI ---
    private native int nativeSetVirtualBackground(long engineId, String resourcePath);
    private native int nativeSetVirtualBackgroundData(long engineId, byte[] resourceData);
    /**
     * Receives the blur value exactly as the caller passed it.
     */
    private native int nativeSetVirtualBackgroundBlur(long engineId, float blur);
    private native int nativeClearVirtualBackground(long engineId);
    
    // --- Chroma Key Control JNI ---
    private native int nativeSetChromaKey(long engineId, int colorIndex);
    /**
     * The three chroma key tuning values arrive here and in the next two methods unchanged from
     * their wrappers.
     */
    private native int nativeSetChromaKeySimilarity(long engineId, float similarity);
    private native int nativeSetChromaKeySmoothness(long engineId, float smoothness);
    private native int nativeSetChromaKeyDesaturation(long engineId, float desaturation);
    /**
     * Called only by clearChromaKey, after the handle has been checked as non-zero.
     */
    private native int nativeClearChromaKey(long engineId);
    
    // --- 日志配置 JNI ---
    // 设置日志配置（控制台和文件输出）
    private static native int nativeSetLogConfig(boolean enableConsole, boolean enableFile, int fileLevel, String fileName);

}
