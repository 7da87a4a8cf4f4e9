/*
 * Runs a per-frame beauty pipeline over planar YUV 4:2:0 frames and builds the fixed-point colour
 * transform it applies. enableEngine creates a shared engine on first enable and sets the static
 * flags, and buildColorMatrix turns a 4×5 colour matrix into the FilterConfig that processFrame
 * consumes. processFrame copies strided input planes into packed arrays held in the FrameLock,
 * runs face warps and face tone on those arrays, then runs the colour/skin stage into the output
 * arrays and writes them back to strided output buffers. The work is split across ParallelRunner
 * tasks, and each stage's time is recorded in the FrameLock.
 */
package com.velnorio.app.filters;

import android.content.Context;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 美颜处理核心入口
 * 职责：启用/禁用美颜引擎、逐帧 YUV420P 处理（瘦脸、大眼、面部色调、美肤）、滤镜矩阵运算
 */
public abstract class BeautyProcessor {

    // ---- 开关 ----
    public static volatile boolean enabled = false;       // 总开关，默认关闭
    /**
     * Every enableEngine call clears this flag; nothing in this class sets it to true.
     */
    public static volatile boolean pendingReset = false;

    // ---- 引擎相关 ----
    public static ExternalBeautyEngine engine;     // Facebetter 引擎实例
    /**
     * enableEngine passes whatever value this holds to the engine constructor, so assign it before
     * the first enableEngine(true).
     */
    public static Context context;       // 全局 Context，用于创建引擎

    // ==================== 开关控制 ====================

    /**
     * 启用或禁用美颜引擎
     * 启用时若引擎尚未创建，则通过反射创建 Facebetter 引擎
     */
    public static synchronized boolean enableEngine(boolean enable) {
        // Creation is tried only when enabling with no engine yet; a created engine is kept across
        // later disable calls and reused on the next enable.
        if (enable && engine == null) {
            try {
                // The engine is built through its Context constructor; any Throwable from lookup
                // or construction is logged and leaves engine null.
                engine = FacebetterBeauty.class.getDeclaredConstructor(Context.class).newInstance(context);
            } catch (Throwable t) {
                Log.w("BeautyEngines", "Facebetter not available: " + t);
            }
        }
        // The master switch can be on only when an engine exists, so a failed creation leaves it
        // off.
        enabled = enable && engine != null;
        pendingReset = false;
        // Disabling always reports success, and enabling reports whether an engine exists; for
        // example, enable=true with a failed creation returns false.
        return !enable || engine != null;    // 禁用引擎不需要创建成功
    }

    // ==================== YUV420P 帧处理管线 ====================

    /**
     * 逐帧处理入口
     * 管线：拷贝 YUV 平面 → 瘦脸/大眼变形 → 面部色调处理 → 色彩矩阵/美肤 → 写回输出平面
     *
     * @param srcY/srcU/srcV   输入 YUV420P 三平面（srcYStride/srcUStride/srcVStride 为各自行跨度）
     * @param dstY/dstU/dstV   输出 YUV420P 三平面（dstYStride/dstUStride/dstVStride 为各自行跨度）
     * @param config     滤镜配置（色彩矩阵/美颜强度）
     * @param buffers    复用的工作缓冲区（避免 GC）及阶段计时
     * @param face       人脸检测结果，可为 null
     */
    public static void processFrame(ByteBuffer srcY, int srcYStride, ByteBuffer srcU, int srcUStride, ByteBuffer srcV, int srcVStride,
                                    ByteBuffer dstY, int dstYStride, ByteBuffer dstU, int dstUStride, ByteBuffer dstV, int dstVStride,
                                    int w, int h, FilterConfig config, FrameLock buffers, FaceResult face) {
        // 工作缓冲不匹配则重建（通常在首次调用或分辨率变化时触发）
        if (w != buffers.width || h != buffers.height) {
            // Chroma dimensions round up for odd sizes, e.g. 641×481 gives a 321×241 chroma plane.
            buffers.width = w; buffers.height = h;
            int cw = (w + 1) / 2, ch = (h + 1) / 2;
            buffers.yPlane = new byte[w * h]; buffers.yOut = new byte[w * h];
            buffers.uPlane = new byte[cw * ch]; buffers.vPlane = new byte[cw * ch];
            buffers.uOut = new byte[cw * ch]; buffers.vOut = new byte[cw * ch];
            // ySmoothed, yBlurred, skinWeight, rowSums and chromaBuf are sized to the chroma plane,
            // because stage 3 runs its smoothing passes at half resolution with row length cw.
            buffers.ySmoothed = new byte[cw * ch]; buffers.yBlurred = new byte[cw * ch]; buffers.skinWeight = new byte[cw * ch];
            buffers.rowSums = new int[cw * ch]; buffers.chromaBuf = new int[cw * ch];
        }

        // These are recomputed here because the pair above is scoped inside the reallocation
        // branch.
        int cw = (w + 1) / 2, ch = (h + 1) / 2;

        // 阶段 1：复制 YUV 平面（跳过 stride padding）
        long t = System.nanoTime();
        // After copying, row y of each packed array starts at y*w (or y*cw), whatever the source
        // stride was.
        copyPlane(srcYStride, w, h, srcY, buffers.yPlane);
        copyPlane(srcUStride, cw, ch, srcU, buffers.uPlane);
        copyPlane(srcVStride, cw, ch, srcV, buffers.vPlane);
        buffers.recordTiming(0, t);

        // 阶段 2：人脸相关处理（瘦脸/大眼变形、面部色调）
        t = System.nanoTime();
        byte[] yPlane = buffers.yPlane;
        byte[] uPlane = buffers.uPlane;
        byte[] vPlane = buffers.vPlane;
        byte[] yOut = buffers.yOut;
        byte[] uOut = buffers.uOut;
        byte[] vOut = buffers.vOut;
        StrengthFactors base = config.shapeFactors;
        StrengthFactors scaledFactors;
        // face.scale multiplies only the first four strengths; epsilon is copied unchanged, so
        // faceSlim 0.5 at scale 0.8 becomes 0.4.
        if (base != null && face != null) {
            float faceScale = face.scale;
            scaledFactors = new StrengthFactors(base.faceSlim * faceScale,
                    base.eyeEnlarge * faceScale,
                    base.gamma * faceScale,
                    base.faceTone * faceScale,
                    base.epsilon);
        } else {
            scaledFactors = null;
        }
        // 有强度配置且人脸数据与当前帧尺寸匹配时才做人脸处理
        FaceInfo faceInfo = scaledFactors != null && face.face != null && face.face.fitsFrame(w, h, face.rotation) ? face.face : null;
        if (faceInfo != null) {
            float[] jawLine = faceInfo.jawLine;
            float[] foreheadLine = faceInfo.foreheadLine;

            float faceSlim = scaledFactors.faceSlim, gamma = scaledFactors.gamma, eyeEnlarge = scaledFactors.eyeEnlarge, faceTone = scaledFactors.faceTone;
            // Strengths at or below 0.001 count as off, both here and in the later gamma and faceTone
            // checks.
            if (faceSlim > 0.001f || eyeEnlarge > 0.001f) {
                if (ImageMath.hasPoints(faceInfo.faceOutline, 8)) {
                    int rotation = faceInfo.rotation;
                    // outW/outH are the face-space dimensions; a 640×480 frame at rotation 90
                    // gives 480×640.
                    int outW = rotation != 90 && rotation != 270 ? w : h;
                    int outH = rotation != 90 && rotation != 270 ? h : w;
                    // The outline is read as (x,y) pairs to find its bounding box in face
                    // coordinates.
                    float fx0 = Float.MAX_VALUE, fy0 = Float.MAX_VALUE, fx1 = -Float.MAX_VALUE, fy1 = -Float.MAX_VALUE;
                    for (int i = 0; i + 1 < faceInfo.faceOutline.length; i += 2) {
                        fx0 = Math.min(fx0, faceInfo.faceOutline[i]);
                        fx1 = Math.max(fx1, faceInfo.faceOutline[i]);
                        fy0 = Math.min(fy0, faceInfo.faceOutline[i + 1]);
                        fy1 = Math.max(fy1, faceInfo.faceOutline[i + 1]);
                    }
                    float fw = fx1 - fx0, fh = fy1 - fy0;
                    // A face box under 24 pixels on either side skips both warps.
                    if (!(fw < 24f) && !(fh < 24f)) {
                        // 统计眼睛区域：中心坐标 + 包围盒
                        // cx/cy: 平均坐标作为变形中心；包围盒尺寸决定影响半径
                        LiquifyWarper warper = new LiquifyWarper();
                        // Each array has two slots because at most one control point is added per
                        // eye, and controlCount indexes them.
                        warper.controlX = new float[2];
                        warper.controlY = new float[2];
                        warper.radiusSq = new float[2];
                        // regions collects up to four face-space rectangles (two eye boxes, then
                        // two slim bands), and regionKinds tags each one: 0 for an eye and 1 for a
                        // band, read back later as bound[4].
                        float[][] regions = new float[4][];
                        int[] regionKinds = new int[4];
                        int regionCount = 0;
                        float eyeY = 0f;
                        int eyeCount = 0;
                        for (float[] eye : new float[][]{faceInfo.leftEye, faceInfo.rightEye}) {
                            if (!ImageMath.hasPoints(eye, 4)) {
                                continue;
                            }
                            int pointCount = eye.length / 2;
                            float cx = 0f, cy = 0f, ex0 = Float.MAX_VALUE, ey0 = Float.MAX_VALUE, ex1 = -Float.MAX_VALUE, ey1 = -Float.MAX_VALUE;
                            for (int i = 0; i < pointCount; i++) {
                                float ex = eye[i * 2], ey = eye[i * 2 + 1]; // 每 2 个 float 为 (x,y)
                                cx += ex; cy += ey;
                                ex0 = Math.min(ex0, ex); ex1 = Math.max(ex1, ex);
                                ey0 = Math.min(ey0, ey); ey1 = Math.max(ey1, ey);
                            }
                            // The centre is the mean of the eye's points; pointCount is the number
                            // of (x,y) pairs.
                            cx /= pointCount; cy /= pointCount;
                            eyeY += cy;
                            eyeCount++;

                            if (eyeEnlarge > 0.001f) {
                                // 大眼控制点：每只眼独立一个，半径 = max(w,h) * 1.45
                                float radius = Math.max(ex1 - ex0, ey1 - ey0) * 1.45f;
                                int controlIndex = warper.controlCount++;
                                warper.controlX[controlIndex] = cx;
                                warper.controlY[controlIndex] = cy;
                                warper.radiusSq[controlIndex] = radius * radius;
                                regionKinds[regionCount] = 0;
                                regions[regionCount++] = new float[]{cx - radius, cy - radius, cx + radius, cy + radius};
                            }
                        }
                        // With eyeEnlarge at zero the strength is 0 and no control points were added.
                        warper.strength = 0.3f * eyeEnlarge;

                        // 瘦脸带的上边界：双眼平均高度，无眼睛时按轮廓高度估算
                        if (eyeCount > 0) {
                            eyeY /= eyeCount;
                        } else {
                            // Without eyes, for example fh 200 and fy0 100, the band starts at y
                            // 176.
                            eyeY = fh * 0.38f + fy0;
                        }

                        if (faceSlim > 0.001f) {
                            // zoomCenter is the horizontal centre of the face box and halfWidth holds
                            // half its width; both are in face-space pixels.
                            warper.zoomCenter = (fx0 + fx1) / 2f;
                            warper.halfWidth = fw / 2f;
                            // The band reaches 5% of the face height below the outline's lowest
                            // point.
                            float bottom = fh * 0.05f + fy1;
                            warper.zoomAmount = 0.16f * faceSlim;
                            warper.weightX = new float[outW];
                            warper.weightY = new float[outH];
                            // 瘦脸横向权重：距中心 0.55~1.45 倍半宽之间的平滑钟形，1 倍处最强
                            for (int x = 0; x < outW; x++) {
                                // d is the column's distance from the centre measured in
                                // half-widths.
                                float d = Math.abs(x - warper.zoomCenter) / warper.halfWidth;
                                float weight;
                                // Both halves use the smoothstep 3s²−2s³, rising from 0 at d 0.55
                                // to 1 at d 1 and back to 0 at 1.45; d 0.775 and d 1.225 each give
                                // s 0.5 and weight 0.5.
                                if (d > 0.55f && d < 1.45f) {
                                    if (d < 1f) {
                                        float s = (d - 0.55f) / 0.45f;
                                        weight = (3f - s * 2f) * (s * s);
                                    } else {
                                        float s = (1.45f - d) / 0.45000005f;
                                        weight = (3f - s * 2f) * (s * s);
                                    }
                                } else {
                                    weight = 0f;
                                }
                                warper.weightX[x] = weight;
                            }
                            // Rows outside (eyeY, bottom) keep the 0 from allocation; inside, the
                            // row's fraction of the band times 64 selects a sine-table entry.
                            for (int y = 0; y < outH; y++) {
                                float fy = y;
                                if (fy > eyeY && fy < bottom) {
                                    warper.weightY[y] = ImageMath.sinTable[(int) ((fy - eyeY) / (bottom - eyeY) * 64f)];
                                }
                            }
                            // 左右两条瘦脸带
                            float center = warper.zoomCenter;
                            float half = warper.halfWidth;
                            float outer = 1.45f * half;
                            float inner = half * 0.55f;
                            regionKinds[regionCount] = 1;
                            // Each band rectangle spans exactly the columns where weightX is
                            // nonzero: with centre 300 and half-width 100, the left band runs from
                            // x 155 to 245.
                            regions[regionCount++] = new float[]{center - outer, eyeY, center - inner, bottom};

                            regionKinds[regionCount] = 1;
                            regions[regionCount++] = new float[]{inner + center, eyeY, outer + center, bottom};
                        }

                        // regionCount counts the rectangles collected; with none, the warp step is
                        // skipped entirely.
                        if (regionCount != 0) {
                            // 计算每个区域在帧坐标下的边界框（对齐到偶数起点/奇数终点）
                            int[][] frameRegions = new int[regionCount][];
                            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
                            for (int i = 0; i < regionCount; i++) {
                                float[] rect = regions[i];
                                float[] x = {rect[0], rect[2], rect[0], rect[2]};
                                float[] y = {rect[1], rect[1], rect[3], rect[3]};
                                // 遍历矩形 4 个角，找帧坐标下的 min/max（旋转可能改变极值方向）
                                float bx0 = Float.MAX_VALUE, by0 = Float.MAX_VALUE, bx1 = -Float.MAX_VALUE, by1 = -Float.MAX_VALUE;
                                for (int k = 0; k < 4; k++) {
                                    float faceX = x[k], faceY = y[k];
                                    // This maps face coordinates back to frame coordinates; at
                                    // rotation 90 with h 480, face point (10,20) lands at frame
                                    // (20,469).
                                    float frameX = rotation == 90 ? faceY : rotation == 180 ? w - 1 - faceX : rotation == 270 ? w - 1 - faceY : faceX;
                                    float frameY = rotation == 90 ? h - 1 - faceX : rotation == 180 ? h - 1 - faceY : rotation == 270 ? faceX : faceY;
                                    bx0 = Math.min(bx0, frameX);
                                    bx1 = Math.max(bx1, frameX);
                                    by0 = Math.min(by0, frameY);
                                    by1 = Math.max(by1, frameY);
                                }
                                // Rounding the start down to even and the end up to odd keeps
                                // whole 2×2 blocks, so >>1 covers full chroma samples; bx0 13.4
                                // and bx1 40.2 give 12 and 41, clamped to the frame.
                                int left = Math.max(0, (int) Math.floor(bx0) & ~1), top = Math.max(0, (int) Math.floor(by0) & ~1);
                                int rightBound = Math.min(w - 1, (int) Math.ceil(bx1) | 1), bottomBound = Math.min(h - 1, (int) Math.ceil(by1) | 1);
                                // A region spanning 3 pixels or fewer in either direction becomes
                                // null and is skipped in the task loop.
                                if (rightBound > left + 2 && bottomBound > top + 2) {
                                    frameRegions[i] = new int[]{left, top, rightBound, bottomBound, regionKinds[i]};
                                    minX = Math.min(minX, left);
                                    minY = Math.min(minY, top);
                                    maxX = Math.max(maxX, rightBound);
                                    maxY = Math.max(maxY, bottomBound);
                                } else {
                                    frameRegions[i] = null;
                                }
                            }
                            // maxX stays -1 only when every region was dropped.
                            if (maxX >= 0) {
                                // 复制包围全部区域的大矩形到 crop，作为变形的源像素
                                int cropW = maxX - minX + 1, cropH = maxY - minY + 1;
                                // Because minX is even and maxX is odd, halving gives the chroma
                                // rectangle that covers exactly the same 2×2 blocks.
                                int minCx = minX >> 1, minCy = minY >> 1;
                                int maxCx = maxX >> 1, maxCy = maxY >> 1;
                                int cropCw = maxCx - minCx + 1, cropCh = maxCy - minCy + 1;
                                int yN = cropW * cropH, cN = cropCw * cropCh;
                                // The crop buffers only grow, and cropV is grown with cropU
                                // because both always need the same length.
                                if (buffers.cropY.length < yN) {
                                    buffers.cropY = new byte[yN];
                                }
                                if (buffers.cropU.length < cN) {
                                    buffers.cropU = new byte[cN];
                                    buffers.cropV = new byte[cN];
                                }
                                byte[] cropY = buffers.cropY, cropU = buffers.cropU, cropV = buffers.cropV;
                                // 复制 Y 平面
                                for (int y = 0; y < cropH; y++) {
                                    // The snapshot is taken once, before any warp task runs, and
                                    // every task receives it next to the full planes.
                                    System.arraycopy(buffers.yPlane, (minY + y) * w + minX, cropY, y * cropW, cropW);
                                }

                                // 复制 U/V 平面（色度宽度减半）
                                for (int y = 0; y < cropCh; y++) {
                                    int src = (minCy + y) * cw + minCx;
                                    int dst = y * cropCw;
                                    System.arraycopy(buffers.uPlane, src, cropU, dst, cropCw);
                                    System.arraycopy(buffers.vPlane, src, cropV, dst, cropCw);
                                }

                                // 帧坐标 → 人脸坐标的旋转矩阵
                                int[] frameToFace = rotation == 90 ? new int[]{0, -1, h - 1, 1, 0, 0}
                                        : rotation == 180 ? new int[]{-1, 0, w - 1, 0, -1, h - 1}
                                        : rotation == 270 ? new int[]{0, 1, 0, -1, 0, w - 1}
                                        : new int[]{1, 0, 0, 0, 1, 0};
                                // 人脸坐标 → 帧坐标的逆旋转矩阵
                                int[] faceToFrame = rotation == 90 ? new int[]{0, 1, 0, -1, 0, h - 1}
                                        : rotation == 180 ? new int[]{-1, 0, w - 1, 0, -1, h - 1}
                                        : rotation == 270 ? new int[]{0, -1, w - 1, 1, 0, 0}
                                        : new int[]{1, 0, 0, 0, 1, 0};

                                int m0 = frameToFace[0], m1 = frameToFace[1], m2 = frameToFace[2];
                                int m3 = frameToFace[3], m4 = frameToFace[4], m5 = frameToFace[5];

                                byte[] yFull = buffers.yPlane, uFull = buffers.uPlane, vFull = buffers.vPlane;

                                for (int p = 0; p < regionCount; p++) {
                                    int[] bound = frameRegions[p];
                                    if (bound == null) {
                                        continue;
                                    }
                                    int x0 = bound[0], y0 = bound[1], x1 = bound[2], y1 = bound[3];
                                    int cx0 = x0 >> 1, cy0 = y0 >> 1, cx1 = x1 >> 1, cy1 = y1 >> 1;

                                    // A tag of 1 marks a slim band and a tag of 0 marks an eye
                                    // region.
                                    if (bound[4] == 1) {
                                        // 瘦脸带：亮度与色度分别变形
                                        float[] weightX = warper.weightX, weightY = warper.weightY;
                                        float zoomCenter = warper.zoomCenter, zoomAmount = warper.zoomAmount;
                                        int inv0 = faceToFrame[0], inv3 = faceToFrame[3];
                                        // Luma rows y0..y1 and chroma rows cy0..cy1 are warped by
                                        // separate tasks that share the same column and row
                                        // weights.
                                        ParallelRunner.parallelFor(y1 - y0 + 1, new SlimLumaTask(y0, x0, x1,
                                                m0, m1, m2, m3, m4, m5, outW, outH, weightX, weightY, zoomCenter, zoomAmount,
                                                yFull, w, cropY, cropW, cropH, minX, minY, inv0, inv3));
                                        ParallelRunner.parallelFor(cy1 - cy0 + 1, new SlimChromaTask(cy0, cx0, cx1,
                                                m0, m1, m2, m3, m4, m5, outW, outH, weightX, weightY, zoomCenter, zoomAmount,
                                                uFull, cw, cropU, cropCw, cropCh, minCx, minCy, inv0, inv3, vFull, cropV));
                                    } else {
                                        // 大眼区域：亮度与色度分别变形
                                        ParallelRunner.parallelFor(y1 - y0 + 1, new SingleWarpFilter(y0, x0, x1,
                                                m0, m1, m2, m3, m4, m5, warper, faceToFrame, yFull, w, cropY, cropW, cropH, minX, minY));
                                        ParallelRunner.parallelFor(cy1 - cy0 + 1, new DualWarpFilter(cy0, cx0, cx1,
                                                m0, m1, m2, m3, m4, m5, warper, faceToFrame, minCx, minCy, uFull, cw, cropU, cropCw, cropCh, vFull, cropV));
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // This branch only refreshes the landmarks; no gamma-specific pixel work follows here.
            if (gamma > 0.001f) {
                faceInfo.refreshLandmarks();
            }

            if (faceTone > 0.001f) {
                // Face tone runs only when refreshLandmarks returns true.
                boolean outlineHalvesFound = faceInfo.refreshLandmarks();

                if (outlineHalvesFound && faceTone > 0.001f) {
                    int[] toneBox = null;
                    float[] sortedForehead = ImageMath.sortedByX(foreheadLine); // 按 x 排序
                    float[] sortedJaw = ImageMath.sortedByX(jawLine);

                    // 面部轮廓多边形：额头序列 → 逆序下颚序列 → 闭合
                    float[] facePoly = new float[sortedForehead.length + sortedJaw.length];
                    System.arraycopy(sortedForehead, 0, facePoly, 0, sortedForehead.length);
                    int jawPoints = sortedJaw.length / 2;
                    for (int i = 0; i < jawPoints; i++) {
                        facePoly[sortedForehead.length + i * 2] = sortedJaw[(jawPoints - 1 - i) * 2];
                        facePoly[sortedForehead.length + i * 2 + 1] = sortedJaw[(jawPoints - 1 - i) * 2 + 1];
                    }

                    // 把轮廓多边形变换到帧坐标，再换算到色度平面坐标（半分辨率）
                    float[] chromaPoly = new float[facePoly.length];
                    for (int i = 0; i + 1 < facePoly.length; i += 2) {
                        int rotation = faceInfo.rotation;
                        float fx = facePoly[i], fy = facePoly[i + 1];
                        float frameX = rotation == 90 ? fy : rotation == 180 ? w - 1 - fx : rotation == 270 ? w - 1 - fy : fx;
                        float frameY = rotation == 90 ? h - 1 - fx : rotation == 180 ? h - 1 - fy : rotation == 270 ? fx : fy;
                        // Halving after subtracting 0.5 maps a luma pixel centre onto chroma
                        // sample coordinates, e.g. frame x 101 becomes 50.25.
                        chromaPoly[i] = (frameX - 0.5f) / 2f;
                        chromaPoly[i + 1] = (frameY - 0.5f) / 2f;
                    }

                    // 计算轮廓的 bounding box（用于限定计算区域）
                    float bx0 = Float.MAX_VALUE, by0 = Float.MAX_VALUE, bx1 = -Float.MAX_VALUE, by1 = -Float.MAX_VALUE;
                    for (int i = 0; i + 1 < chromaPoly.length; i += 2) {
                        bx0 = Math.min(bx0, chromaPoly[i]);
                        bx1 = Math.max(bx1, chromaPoly[i]);
                        by0 = Math.min(by0, chromaPoly[i + 1]);
                        by1 = Math.max(by1, chromaPoly[i + 1]);
                    }
                    // The range is kept within [1, cw−2] and [1, ch−2] so the ±1 clearing and the
                    // 3×3 blur never index outside the plane.
                    int rangeX0 = Math.max(1, (int) Math.floor(bx0) - 1);
                    int rangeY0 = Math.max(1, (int) Math.floor(by0) - 1);
                    int rangeX1 = Math.min(cw - 2, (int) Math.ceil(bx1) + 1);
                    int rangeY1 = Math.min(ch - 2, (int) Math.ceil(by1) + 1);
                    if (rangeX1 > rangeX0 && rangeY1 > rangeY0) {
                        int spanX = rangeX1 - rangeX0;
                        // 轮廓过大（超过半个画面）时不处理
                        if (spanX <= cw / 2 && rangeY1 - rangeY0 <= ch / 2) {
                            int chPlaneSize = cw * ch;
                            // Both masks grow only, together, to the full chroma plane size.
                            if (buffers.mask.length < chPlaneSize) {
                                buffers.mask = new byte[chPlaneSize];
                                buffers.maskBlur = new byte[chPlaneSize];
                            }
                            byte[] mask = buffers.mask;
                            // 清零 mask 区域（含 1 像素扩展）
                            for (int y = rangeY0 - 1; y <= rangeY1 + 1; y++) {
                                int row = y * cw;
                                Arrays.fill(mask, row + rangeX0 - 1, row + rangeX1 + 2, (byte) 0);
                            }
                            // 多边形内部的像素置为 0xFF
                            for (int py = rangeY0; py <= rangeY1; py++) {
                                for (int px = rangeX0; px <= rangeX1; px++) {
                                    // The test uses chroma-space coordinates, matching the
                                    // chromaPoly polygon.
                                    if (ImageMath.isInsidePolygon(px, py, chromaPoly)) {
                                        mask[py * cw + px] = (byte) 0xFF;
                                    }
                                }
                            }
                            // 3×3 box blur softens the mask edge.
                            byte[] blurredMask = buffers.maskBlur;
                            for (int py = rangeY0; py <= rangeY1; py++) {
                                for (int px = rangeX0; px <= rangeX1; px++) {
                                    int index = py * cw + px;
                                    // At an edge where 3 of the 9 samples are 255, the result is
                                    // 765/9 = 85.
                                    int total = (mask[index - 1] & 0xff) + (mask[index] & 0xff) + (mask[index + 1] & 0xff);
                                    int previousRow = index - cw;
                                    total += (mask[previousRow - 1] & 0xff) + (mask[previousRow] & 0xff) + (mask[previousRow + 1] & 0xff);
                                    int nextRow = index + cw;
                                    total += (mask[nextRow - 1] & 0xff) + (mask[nextRow] & 0xff) + (mask[nextRow + 1] & 0xff);
                                    blurredMask[index] = (byte) (total / 9);
                                }
                            }
                            // Only the range is copied back: spanX+1 columns covers
                            // rangeX0..rangeX1 inclusive.
                            for (int py = rangeY0; py <= rangeY1; py++) {
                                int row = py * cw + rangeX0;
                                System.arraycopy(blurredMask, row, mask, row, spanX + 1);
                            }
                            toneBox = new int[]{rangeX0, rangeY0, rangeX1, rangeY1};
                        }
                    }

                    if (toneBox != null) {
                        // 面部区域内色度向中性收敛，同时提亮对应的 2×2 亮度像素
                        byte[] mask = buffers.mask;
                        // Worked example with faceTone 0.5: toneStrength 128, full maskValue 255 gives
                        // blend 127, U 100 moves to 107, V 140 moves to 137 (the arithmetic shift
                        // floors −1524>>9 to −3), and luma 100 gains lift 10.
                        int toneStrength = Math.round(faceTone * 256f);
                        for (int py = toneBox[1]; py <= toneBox[3]; py++) {
                            for (int px = toneBox[0]; px <= toneBox[2]; px++) {
                                int chromaIndex = py * cw + px;
                                int maskValue = mask[chromaIndex] & 0xff;
                                if (maskValue == 0) {
                                    continue;
                                }
                                int u = uPlane[chromaIndex] & 0xff, v = vPlane[chromaIndex] & 0xff;
                                int blockY = py * 2, blockX = px * 2;
                                int luma = yPlane[blockY * w + blockX] & 0xff;
                                // 过暗或 V 过高的像素不处理
                                if (luma >= 70 && v <= 150) {
                                    int blend = maskValue * toneStrength >> 8;
                                    uPlane[chromaIndex] = (byte) (u + ((132 - u) * blend >> 9));
                                    vPlane[chromaIndex] = (byte) (v + ((128 - v) * blend >> 9));
                                    // The lift shrinks as luma nears 235, the result is capped at
                                    // 235, and the bounds check skips pixels beyond the frame when
                                    // the width or height is odd.
                                    int lift = (235 - luma) * blend / 1700;
                                    for (int ey = 0; ey < 2; ey++) {
                                        for (int ex = 0; ex < 2; ex++) {
                                            int lx = blockX + ex, ly = blockY + ey;
                                            if (lx < w && ly < h) {
                                                int lumaIndex = ly * w + lx;
                                                yPlane[lumaIndex] = (byte) Math.min(235, (yPlane[lumaIndex] & 0xff) + lift);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        buffers.recordTiming(1, t);

        // 阶段 3：色彩矩阵 + 美肤（双边滤波 → 盒式模糊 → 磨皮/美白/锐化/色调）
        t = System.nanoTime();
        // When config.colorNeutral is true the skin path runs; otherwise only the colour matrix is
        // applied.
        if (config.colorNeutral) {
            int[] matrix = config.colorMatrix; // 3×3 色彩变换矩阵（定点 8-bit）
            float sharpening = config.sharpening;
            int[] offsets = config.colorOffsets; // 色彩偏移值

            byte[] smoothed = buffers.ySmoothed, blurred = buffers.yBlurred, skin = buffers.skinWeight;
            int[] chromaOut = buffers.chromaBuf;
            // The bilateral pass runs once per chroma row and fills smoothed and skin from the
            // full-resolution luma plane and the chroma planes.
            ParallelRunner.parallelFor(ch, new BilateralTask(cw, smoothed, yPlane, w, h, skin, uPlane, vPlane));
            // 盒式模糊（半径 2），磨皮和锐化都不需要时直接复制
            float smoothing = config.smoothing;
            // With both smoothing and sharpening off, blurred is a plain copy of smoothed.
            if (!(smoothing > 0.001f) && !(sharpening > 0.001f)) {
                System.arraycopy(smoothed, 0, blurred, 0, cw * ch);
            } else {
                int[] rowSums = buffers.rowSums;
                int radius = 2;
                ParallelRunner.parallelFor(ch, new BoxBlurTask(cw, radius, smoothed, rowSums)); // 行方向求和
                int kernelSize = 2 * radius + 1, count = kernelSize * kernelSize;
                // reciprocal is 2^22/count rounded up, so averaging becomes multiply-and-shift;
                // count 25 gives half 12 and reciprocal 167773.
                int half = count / 2, reciprocal = ((1 << 22) + count - 1) / count;
                ParallelRunner.parallelFor(cw, new BoxAverageTask(radius, ch, cw, rowSums, blurred, half, reciprocal)); // 列均值
            }
            // 磨皮强度表：亮度差 ≤6 全强度，≥30 为 0，其间线性衰减
            int[] smoothTable = new int[256];
            // With smoothAmount 0.5, smoothMax = round(117.76) = 118; a luma difference of 18
            // gives (30−18)/24 = 0.5, so entry 59.
            int smoothMax = Math.round(smoothing * 0.92f * 256f);
            for (int i = 0; i < 256; i++) {
                smoothTable[i] = Math.round(smoothMax * (i <= 6 ? 1f : i >= 30 ? 0f : (30f - i) / 24f));
            }
            // 美白表：越暗提亮越多
            int[] whitenTable = new int[256];
            for (int i = 0; i < 256; i++) {
                // With whitenAmount 0.5, entry 0 is 23 and entry 255 is 0.
                whitenTable[i] = Math.round((1f - i / 255f) * (config.brightening * 46f));
            }
            // Both values are ×256 fixed point: sharpenAmount 0.5 gives sharpen 96 and blushAmount
            // 0.5 gives blush 51.
            int sharpen = Math.round(sharpening * 0.75f * 256f);
            int blush = Math.round(config.blush * 0.4f * 256f);
            ParallelRunner.parallelFor(ch, new BeautyChromaTask(cw, skin, uPlane, vPlane, blush, smoothed, chromaOut,
                    matrix, offsets, uOut, vOut));
            // matrix[0] is the fixed-point Y-to-Y coefficient, passed separately to the luma task.
            int m0 = matrix[0];
            ParallelRunner.parallelFor(h, new BeautyLumaTask(cw, w, blurred, skin, chromaOut, sharpen, yPlane, smoothMax,
                    smoothTable, whitenTable, m0, yOut));
        } else {
            // This branch uses neither the smoothing buffers nor the skin tables, only the matrix
            // and offsets.
            int[] matrix = config.colorMatrix;
            int[] offsets = config.colorOffsets;
            int[] chromaOut = buffers.chromaBuf;
            ParallelRunner.parallelFor(ch, new YuvToRgbConverter(cw, yPlane, w, h, uPlane, vPlane, chromaOut,
                    matrix, offsets, uOut, vOut));
            int m0 = matrix[0];
            ParallelRunner.parallelFor(h, new LumaColorTask(cw, w, yPlane, m0, chromaOut, yOut));
        }
        buffers.recordTiming(2, t);

        // 阶段 4：写回 Y/U/V 平面到输出缓冲
        buffers.recordTiming(3, System.nanoTime());
        t = System.nanoTime();
        // This mirrors stage 1, spreading the packed rows back out to each output plane's stride.
        writePlane(dstYStride, w, h, dstY, buffers.yOut);
        writePlane(dstUStride, cw, ch, dstU, buffers.uOut);
        writePlane(dstVStride, cw, ch, dstV, buffers.vOut);
        buffers.recordTiming(4, t);
    }

    // ==================== 滤镜配置构建 ====================

    /**
     * 4×5 颜色矩阵 → YUV→YUV 定点矩阵转换
     * 1. YUV→RGB 变换矩阵（BT.601）
     * 2. 应用颜色矩阵的 RGB 变换（前三行：3×3 系数 + 偏移）
     * 3. RGB→YUV 变换矩阵
     * 4. 合并为单个 YUV→YUV 矩阵 + 偏移，转为 ×256 定点
     *
     * @param matrix4x5 至少 15 个元素的 float 数组，为 null 或不足时按单位矩阵处理
     * @return 含定点矩阵、偏移与是否接近单位变换的 FilterConfig
     */
    public static FilterConfig buildColorMatrix(float smoothing, float whitenAmount,
                                                float[] matrix4x5) {
        // ---- 第一步：RGB 矩阵变换（取颜色矩阵前三行）----
        double[][] rgbMatrix = {{1.0, 0.0, 0.0}, {0.0, 1.0, 0.0}, {0.0, 0.0, 1.0}};
        double[] rgbOffsets = {0.0, 0.0, 0.0};
        // A null or short array keeps the identity matrix and zero offsets; offsets come from
        // indices 4, 9 and 14, and the fourth column and fourth row are ignored.
        if (matrix4x5 != null && matrix4x5.length >= 15) {
            for (int r = 0; r < 3; r++) {
                rgbMatrix[r][0] = matrix4x5[r * 5];
                rgbMatrix[r][1] = matrix4x5[r * 5 + 1];
                rgbMatrix[r][2] = matrix4x5[r * 5 + 2];
                rgbOffsets[r] = matrix4x5[r * 5 + 4];
            }
        }

        // ---- 第二步：YUV→RGB 矩阵（BT.601）----
        double[][] yuvToRgb = {{1.164, 0.0, 1.596}, {1.164, -0.392, -0.813}, {1.164, 2.017, 0.0}};
        // RGB→YUV 矩阵（BT.601）
        double[][] rgbToYuv = {{0.257, 0.504, 0.098}, {-0.148, -0.291, 0.439}, {0.439, -0.368, -0.071}};

        // ---- 第三步：矩阵乘法合并 rgbToYuv × rgbMatrix × yuvToRgb ----
        double[][] yuvMatrix = multiplyMatrix(rgbToYuv, multiplyMatrix(rgbMatrix, yuvToRgb));
        double[] yuvOffsets = new double[3];
        for (int y = 0; y < 3; y++) {
            // The offsets are added in RGB after the colour matrix, so only the RGB-to-YUV matrix
            // transforms them.
            yuvOffsets[y] = rgbToYuv[y][0] * rgbOffsets[0] + rgbToYuv[y][1] * rgbOffsets[1] + rgbToYuv[y][2] * rgbOffsets[2];
        }

        // ---- 第四步：转换为定点实现（×256）----
        int[] fixedMatrix = new int[9];
        int[] fixedOffsets = new int[3];
        boolean identity = true;
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                double value = yuvMatrix[y][x];
                // For example, 0.9999 × 256 rounds to 256.
                fixedMatrix[y * 3 + x] = (int) Math.round(value * 256);
                double identityValue = y == x ? 1.0 : 0.0;
                // A tolerance of 0.012 is about 3/256, so a coefficient counts as unchanged if it
                // differs by roughly three fixed-point steps or less.
                if (Math.abs(value - identityValue) > 0.012) {
                    identity = false;
                }
            }
            fixedOffsets[y] = (int) Math.round(yuvOffsets[y] * 256);
            // Any offset whose magnitude exceeds 0.6 before scaling also clears the flag.
            if (Math.abs(yuvOffsets[y]) > 0.6) {
                identity = false;
            }
        }
        // The FilterConfig receives the fixed-point matrix, the offsets, the flag, smoothing and
        // whitenAmount.
        return new FilterConfig(fixedMatrix, fixedOffsets, identity, smoothing, whitenAmount, 0f, 0f, null);
    }

    /** 矩阵乘法 a × b（3×3 double） */
    public static double[][] multiplyMatrix(double[][] a, double[][] b) {
        // Only the first three rows and columns of each input are read.
        double[][] result = new double[3][3];
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                result[y][x] = a[y][0] * b[0][x]
                        + a[y][1] * b[1][x]
                        + a[y][2] * b[2][x];
            }
        }
        return result;
    }

    // ==================== YUV 平面拷贝 ====================

    /**
     * 逐平面拷贝（跳过 stride padding，只拷贝有效宽高数据）
     */
    public static void copyPlane(int stride, int w, int h, ByteBuffer buf, byte[] dst) {
        // 用 duplicate() 读取，不改动原缓冲区的 position
        ByteBuffer view = buf.duplicate();
        // Positions are absolute from index 0 of the buffer, so plane data must start there, and
        // the limit must reach (h−1)·stride + w; for example, stride 704, w 640 and h 480 need
        // 337,472 bytes, so the last row needs no padding.
        for (int y = 0; y < h; y++) {
            ((Buffer) view).position(y * stride);
            view.get(dst, y * w, w);
        }
    }

    /** 写回：逐行复制到 ByteBuffer，跳过 stride padding */
    public static void writePlane(int stride, int w, int h, ByteBuffer buf, byte[] src) {
        // A duplicate is used so the caller's position is not disturbed.
        ByteBuffer view = buf.duplicate();
        for (int y = 0; y < h; y++) {
            ((Buffer) view).position(y * stride);
            // The cast calls Buffer.position, which exists on every Java and Android runtime,
            // rather than the covariant override.
            view.put(src, y * w, w);
        }
    }

    /** clamp 到 0~1 */
    public static float clamp01(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    /** clamp(int, max) */
    public static int clampInt(int v, int hi) {
        // For example, clampInt(300, 255) gives 255 and clampInt(−4, 255) gives 0.
        return v < 0 ? 0 : v > hi ? hi : v;
    }

    /** clamp 到 Y 平面有效范围（下限 16，上限 hi） */
    public static byte clampLuma(int v, int hi) {
        // Results above 127 become negative signed bytes, so callers read them back with & 0xff.
        return (byte) (v < 16 ? 16 : v > hi ? hi : v);
    }

    /** 读取 (x,y) 起 2×2 像素的亮度均值（边缘处复用边界像素） */
    public static int averageLuma(byte[] plane, int w, int h, int x, int y) {
        // On the last column or row the neighbour index repeats the edge pixel instead of reading
        // past it.
        int x1 = Math.min(x + 1, w - 1), y1 = Math.min(y + 1, h - 1);
        int sum = (plane[y * w + x] & 0xff)
                + (plane[y * w + x1] & 0xff)
                + (plane[y1 * w + x] & 0xff)
                + (plane[y1 * w + x1] & 0xff);
        // Adding 2 before the shift rounds to nearest: 10, 11, 11 and 11 sum to 43, giving
        // (43+2)>>2 = 11.
        return (sum + 2) >> 2;
    }
}
