/*
 * ExternalBeautyEngine over the native Facebetter engine. Credentials come from the asset
 * facebetter.properties (app_id, app_key or license_token); building the engine loads the native
 * library, so without it the constructor throws and BeautyProcessor keeps no engine. set(group,
 * value) forwards to the engine setter named set<Group>; catalog lists those groups with the
 * values they accept; draw runs the input texture through processImage into the output texture.
 */
package com.velnorio.app.filters;

import android.content.Context;
import android.opengl.GLES20;

import net.evnenex.facebetter.BeautyEffectEngine;
import net.evnenex.facebetter.EngineCallbacks;
import net.evnenex.facebetter.EngineEventCode;
import net.evnenex.facebetter.ErrorCode;
import net.evnenex.facebetter.ImageFrame;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public final class FacebetterBeauty implements ExternalBeautyEngine {

    /**
     * Engine setters by group name (setWhitening → "whitening"): one float, boolean, path or
     * BeautyParams enum argument, or an enum type plus a float intensity (reshape, bodyReshape).
     */
    private static final Map<String, Method> SETTERS = new TreeMap<>();

    static {
        for (Method m : BeautyEffectEngine.class.getMethods()) {
            Class<?>[] paramTypes = m.getParameterTypes();
            if (Modifier.isStatic(m.getModifiers()) || !m.getName().startsWith("set") || paramTypes.length == 0) continue;
            boolean single = paramTypes.length == 1 && (paramTypes[0] == float.class || paramTypes[0] == boolean.class
                    || paramTypes[0] == String.class || paramTypes[0].isEnum());
            if (single || (paramTypes.length == 2 && paramTypes[0].isEnum() && paramTypes[1] == float.class)) {
                SETTERS.put(Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4), m);
            }
        }
    }

    private final BeautyEffectEngine engine;
    private final EngineCallbacks callbacks = new EngineCallbacks();
    private volatile boolean licensed;
    private volatile int lastError = ErrorCode.SUCCESS;
    private volatile String lastEvent = "created";
    private volatile boolean mirror;

    public FacebetterBeauty(Context context) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = context.getAssets().open("facebetter.properties")) {
            settings.load(in);
        }
        BeautyEffectEngine.EngineConfig config = new BeautyEffectEngine.EngineConfig(
                settings.getProperty("app_id", ""), settings.getProperty("app_key", ""));
        config.licenseToken = settings.getProperty("license_token", "");
        engine = new BeautyEffectEngine(context, config);
        // The licence outcome arrives as an engine event; until it is accepted the engine is unusable.
        callbacks.onEngineEvent = (code, message) -> {
            if (code == EngineEventCode.LICENSE_VALIDATION_SUCCESS) licensed = true;
            else if (code == EngineEventCode.LICENSE_VALIDATION_FAILED) licensed = false;
            if (code == EngineEventCode.LICENSE_VALIDATION_FAILED || code == EngineEventCode.INITIALIZATION_FAILED) {
                lastError = code == EngineEventCode.LICENSE_VALIDATION_FAILED ? ErrorCode.LICENSE : ErrorCode.NOT_INITIALIZED;
            }
            lastEvent = message;
        };
        record(engine.setCallbacks(callbacks));
    }

    private int record(int rc) {
        lastError = rc;
        if (rc == ErrorCode.LICENSE) licensed = false;
        return rc;
    }

    /** Group → "float", "bool", "path", or the enum names it takes (reshape groups take {name: float}). */
    @Override
    public Map catalog() {
        Map<String, Object> out = new TreeMap<>();
        for (Map.Entry<String, Method> e : SETTERS.entrySet()) {
            Class<?> type = e.getValue().getParameterTypes()[0];
            if (type.isEnum()) {
                List<String> names = new ArrayList<>();
                for (Object constant : type.getEnumConstants()) names.add(((Enum<?>) constant).name());
                out.put(e.getKey(), names);
            } else {
                out.put(e.getKey(), type == float.class ? "float" : type == boolean.class ? "bool" : "path");
            }
        }
        return out;
    }

    @Override
    public void set(String group, Object value) {
        Method m = SETTERS.get(group);
        if (m == null) {
            record(ErrorCode.INVALID_ARGUMENT);
            return;
        }
        Class<?>[] paramTypes = m.getParameterTypes();
        try {
            if (paramTypes.length == 2) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    record((Integer) m.invoke(engine, enumOf(paramTypes[0], e.getKey()), ((Number) e.getValue()).floatValue()));
                }
            } else {
                Object arg = paramTypes[0] == float.class ? ((Number) value).floatValue()
                        : paramTypes[0] == boolean.class ? (Boolean) value
                        : paramTypes[0] == String.class ? value.toString() : enumOf(paramTypes[0], value);
                record((Integer) m.invoke(engine, arg));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumOf(Class<?> type, Object name) {
        return Enum.valueOf((Class) type, name.toString().toUpperCase());
    }

    /**
     * Draws inTexture (w×h, GL_TEXTURE_2D, buffer orientation) into outTexture. Rotation and params
     * drive the built-in shader only; this engine is configured through set.
     */
    @Override
    public boolean draw(int inTexture, int outTexture, int width, int height, int rotation, FilterParams params) {
        if (!usable()) return false;
        ImageFrame in = ImageFrame.createWithTexture(inTexture, width, height, GLES20.GL_TEXTURE_2D);
        if (in == null) return record(ErrorCode.PROCESS) == ErrorCode.SUCCESS;
        ImageFrame out = null;
        try {
            in.setMirror(mirror ? ImageFrame.MirrorMode.HORIZONTAL : ImageFrame.MirrorMode.NONE);
            in.setGlRenderTarget(outTexture);
            out = engine.processImage(in);
            return record(out != null ? ErrorCode.SUCCESS : ErrorCode.PROCESS) == ErrorCode.SUCCESS;
        } finally {
            if (out != null && out != in) out.release();
            in.release();
        }
    }

    @Override
    public void flipInput() {
        mirror = !mirror;
    }

    @Override
    public String status() {
        return "facebetter " + (licensed ? "licensed" : "unlicensed")
                + (lastError != ErrorCode.SUCCESS ? " error " + lastError : "") + " (" + lastEvent + ")";
    }

    @Override
    public boolean usable() {
        return licensed;
    }
}
