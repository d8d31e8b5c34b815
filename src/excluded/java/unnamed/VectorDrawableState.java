/*
 * Render state for a vector drawable: base size, viewport, root alpha, a tree of groups and paths,
 * and reusable Path, Matrix, PathMeasure and Paint objects. drawNodes walks the group tree
 * recursively, combining each group's transform with its parent's. For each path it builds the
 * geometry, optionally trims it, then clips to it or fills and strokes it, scaled from viewport
 * units to the target pixel size. The reusable objects are shared by every call, so one state must
 * not be drawn from two threads at once. The copy constructor builds a new group tree and new
 * paths from the source.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Shader;

import java.util.ArrayList;

public final class VectorDrawableState {
    public static final Matrix IDENTITY_MATRIX = new Matrix();
    public Boolean autoMirrored;
    public float baseHeight;
    public float baseWidth;
    public float viewportHeight;
    public float viewportWidth;
    public Paint fillPaint;
    public Paint strokePaint;
    /**
     * Root alpha from 0 to 255; getAlpha and setAlpha convert it to and from a 0 to 1 float.
     */
    public int rootAlpha;
    public final VectorGroup rootGroup;
    public String rootName;
    /**
     * Name-to-node map that receives this state under rootName and is handed to the copied group
     * tree.
     */
    public final ArrayMapCompat nameToNodeMap = new ArrayMapCompat(0);
    /**
     * Scratch matrix reused for each path's full transform: group transforms followed by the
     * viewport scale.
     */
    public final Matrix stateMatrix = new Matrix();
    /**
     * path holds the path geometry in group space, trimmed when needed; renderPath holds that
     * geometry transformed into output coordinates for drawing or clipping.
     */
    public final Path path;
    public final Path renderPath;
    /**
     * Created on the first trimmed path and then reused.
     */
    public PathMeasure pathMeasure = null;

    public VectorDrawableState(VectorDrawableState vectorDrawableState) {
        this.baseWidth = 0.0f;
        this.baseHeight = 0.0f;
        this.viewportWidth = 0.0f;
        this.viewportHeight = 0.0f;
        this.rootAlpha = 255;
        this.rootName = null;
        this.autoMirrored = null;
        // The group tree is rebuilt from the source's, with this state's own name map passed
        // along.
        this.rootGroup = new VectorGroup(vectorDrawableState.rootGroup, this.nameToNodeMap);
        this.path = new Path(vectorDrawableState.path);
        this.renderPath = new Path(vectorDrawableState.renderPath);
        this.baseWidth = vectorDrawableState.baseWidth;
        this.baseHeight = vectorDrawableState.baseHeight;
        this.viewportWidth = vectorDrawableState.viewportWidth;
        this.viewportHeight = vectorDrawableState.viewportHeight;
        this.rootAlpha = vectorDrawableState.rootAlpha;
        this.rootName = vectorDrawableState.rootName;
        String str = vectorDrawableState.rootName;
        if (str != null) {
            // The root registers itself under its name, so a lookup by that name returns this
            // state.
            this.nameToNodeMap.put(str, this);
        }
        this.autoMirrored = vectorDrawableState.autoMirrored;
    }

    public final void drawNodes(VectorGroup vectorGroup, Matrix matrix, Canvas canvas, int i, int i2) {
        ArrayList arrayList = vectorGroup.children;
        // The group's stack matrix becomes the parent matrix with the local transform
        // preConcatenated, so the local transform applies first. Child groups receive this
        // combined matrix.
        vectorGroup.stackMatrix.set(matrix);
        Matrix stackMatrix = vectorGroup.stackMatrix;
        stackMatrix.preConcat(vectorGroup.localTransform);
        // Clips made by this group's clip paths stay in effect for its later children, and the
        // restore at the end removes them.
        canvas.save();
        for (int i5 = 0; i5 < arrayList.size(); i5++) {
            VectorNode vectorNode = (VectorNode) arrayList.get(i5);
            if (vectorNode instanceof VectorGroup) {
                drawNodes((VectorGroup) vectorNode, stackMatrix, canvas, i, i2);
            } else if (vectorNode instanceof VectorPath) {
                VectorPath vectorPath = (VectorPath) vectorNode;
                // Converts viewport units to target pixels. For example, a 24x24 viewport drawn at
                // 48x96 gives scaleX 2, scaleY 4 and minScale 2.
                float scaleX = ((float) i) / this.viewportWidth;
                float scaleY = ((float) i2) / this.viewportHeight;
                float minScale = Math.min(scaleX, scaleY);
                Matrix matrix3 = this.stateMatrix;
                matrix3.set(stackMatrix);
                matrix3.postScale(scaleX, scaleY);
                // Scale of the group transform, used for the stroke width
                float[] fArr2 = new float[]{0.0f, 1.0f, 1.0f, 0.0f};
                stackMatrix.mapVectors(fArr2);
                float length1 = (float) Math.hypot(fArr2[0], fArr2[1]);
                float length2 = (float) Math.hypot(fArr2[2], fArr2[3]);
                float crossProduct = (fArr2[0] * fArr2[3]) - (fArr2[1] * fArr2[2]);
                float maxLength = Math.max(length1, length2);
                float matrixScale;
                if (maxLength > 0.0f) {
                    matrixScale = Math.abs(crossProduct) / maxLength;
                } else {
                    matrixScale = 0.0f;
                }
                // A degenerate transform with scale 0 skips the path entirely: no clip, fill or
                // stroke.
                if (matrixScale != 0.0f) {
                    Path path = this.path;
                    path.reset();
                    PathNode[] pathNodeArr = vectorPath.nodes;
                    if (pathNodeArr != null) {
                        // A path with no nodes stays empty after the reset.
                        PathNode.toPath(pathNodeArr, path);
                    }
                    Path path2 = this.renderPath;
                    path2.reset();
                    // Clip paths only narrow the canvas clip and are never painted; fillType 0
                    // maps to WINDING and any other value to EVEN_ODD.
                    if (vectorPath instanceof ClipPath) {
                        path2.setFillType(vectorPath.fillType == 0 ? Path.FillType.WINDING : Path.FillType.EVEN_ODD);
                        path2.addPath(path, matrix3);
                        canvas.clipPath(path2);
                    } else {
                        FullPath fullPath = (FullPath) vectorPath;
                        float trimStart = fullPath.trimPathStart;
                        // Trimming runs unless the range is exactly 0 to 1.
                        if (trimStart != 0.0f || fullPath.trimPathEnd != 1.0f) {
                            float f3 = fullPath.trimPathOffset;
                            // The offset shifts both ends, which then wrap modulo 1. For example,
                            // start 0.2, end 0.9 and offset 0.3 give 0.5 and 0.2, because 1.2
                            // wraps to 0.2.
                            float start = (trimStart + f3) % 1.0f;
                            float end = (fullPath.trimPathEnd + f3) % 1.0f;
                            if (this.pathMeasure == null) {
                                this.pathMeasure = new PathMeasure();
                            }
                            this.pathMeasure.setPath(path, false);
                            float length = this.pathMeasure.getLength();
                            start *= length;
                            end *= length;
                            path.reset();
                            PathMeasure pathMeasure = this.pathMeasure;
                            // When wrapping puts start after end, the result is the piece from
                            // start to the end of the contour plus the piece from 0 to end. With
                            // length 100 and the example above, that is 50 to 100 followed by 0 to
                            // 20.
                            if (start > end) {
                                pathMeasure.getSegment(start, length, path, true);
                                this.pathMeasure.getSegment(0.0f, end, path, true);
                            } else {
                                pathMeasure.getSegment(start, end, path, true);
                            }
                            path.rLineTo(0.0f, 0.0f);
                        }
                        path2.addPath(path, matrix3);
                        ConfigFlag configFlag = fullPath.fillValue;
                        // A fill is drawn only when a shader or a non-zero color is set. The paint
                        // is created once with flag 1 (anti-alias) and reused by later paths.
                        if ((Shader) configFlag.shader != null || configFlag.color != 0) {
                            if (this.fillPaint == null) {
                                Paint paint = new Paint(1);
                                this.fillPaint = paint;
                                paint.setStyle(Paint.Style.FILL);
                            }
                            Paint paint2 = this.fillPaint;
                            Shader shader = (Shader) configFlag.shader;
                            if (shader != null) {
                                // The shader's local matrix is set to the full transform so the
                                // gradient follows the path; fillAlpha then sets the paint's
                                // alpha.
                                shader.setLocalMatrix(matrix3);
                                paint2.setShader(shader);
                                paint2.setAlpha(Math.round(fullPath.fillAlpha * 255.0f));
                            } else {
                                paint2.setShader(null);
                                paint2.setAlpha(255);
                                int color = configFlag.color;
                                // Without a shader, the color's own alpha is scaled by fillAlpha
                                // and merged with its RGB bits. For example, color alpha 200 with
                                // fillAlpha 0.5 gives alpha 100.
                                paint2.setColor((color & 16777215) | (((int) (((float) Color.alpha(color)) * fullPath.fillAlpha)) << 24));
                            }
                            // The color filter is cleared on every use because the same paint
                            // serves every path.
                            paint2.setColorFilter(null);
                            path2.setFillType(fullPath.fillType == 0 ? Path.FillType.WINDING : Path.FillType.EVEN_ODD);
                            canvas.drawPath(path2, paint2);
                        }
                        ConfigFlag configFlag2 = fullPath.strokeValue;
                        if ((Shader) configFlag2.shader != null || configFlag2.color != 0) {
                            if (this.strokePaint == null) {
                                Paint paint3 = new Paint(1);
                                this.strokePaint = paint3;
                                paint3.setStyle(Paint.Style.STROKE);
                            }
                            Paint paint4 = this.strokePaint;
                            Paint.Join join = fullPath.strokeLineJoin;
                            // When a path leaves join or cap null, the shared stroke paint keeps
                            // whatever value an earlier path set.
                            if (join != null) {
                                paint4.setStrokeJoin(join);
                            }
                            Paint.Cap cap = fullPath.strokeLineCap;
                            if (cap != null) {
                                paint4.setStrokeCap(cap);
                            }
                            paint4.setStrokeMiter(fullPath.strokeMiterLimit);
                            Shader shader2 = (Shader) configFlag2.shader;
                            if (shader2 != null) {
                                shader2.setLocalMatrix(matrix3);
                                paint4.setShader(shader2);
                                paint4.setAlpha(Math.round(fullPath.strokeAlpha * 255.0f));
                            } else {
                                paint4.setShader(null);
                                paint4.setAlpha(255);
                                int color2 = configFlag2.color;
                                paint4.setColor((color2 & 16777215) | (((int) (((float) Color.alpha(color2)) * fullPath.strokeAlpha)) << 24));
                            }
                            paint4.setColorFilter(null);
                            // Stroke width scales by minScale times the group matrix scale. For
                            // example, width 2 with minScale 2 and matrixScale 3 gives 12 pixels.
                            paint4.setStrokeWidth(fullPath.strokeWidth * (minScale * matrixScale));
                            canvas.drawPath(path2, paint4);
                        }
                    }
                }
            }
        }
        canvas.restore();
    }

    public float getAlpha() {
        // For example, a root alpha of 128 gives about 0.502.
        return ((float) getRootAlpha()) / 255.0f;
    }

    public int getRootAlpha() {
        return this.rootAlpha;
    }

    public void setAlpha(float f) {
        // The product is truncated, so 0.5 becomes 127 rather than 128.
        setRootAlpha((int) (255.0f * f));
    }

    public void setRootAlpha(int i) {
        this.rootAlpha = i;
    }

    public VectorDrawableState() {
        this.baseWidth = 0.0f;
        this.baseHeight = 0.0f;
        this.viewportWidth = 0.0f;
        this.viewportHeight = 0.0f;
        this.rootAlpha = 255;
        this.rootName = null;
        this.autoMirrored = null;
        this.rootGroup = new VectorGroup();
        this.path = new Path();
        this.renderPath = new Path();
    }
}
