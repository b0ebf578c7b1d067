/*
 * Each sticker is an Img whose centre, scale and angle become a matrix in placement(); onDraw
 * concatenates that matrix and stickerAt inverts it, so what is drawn and what a touch hits always
 * match. addImage, makeBitmapByText and setBitmapForFaceDetection add entries, the touch handler
 * changes the selected one, and every change ends in invalidate. Touch and face detection both
 * call into the editor, so setEditorActivityInstance must run first, and setWidth and setHeight
 * must run before face detection.
 */
package com.elrivik.myComponents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.FaceDetector;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elrivik.StickersEditorActivity;
import com.elrivik.helpers.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * The view over the photo that holds the stickers: draws them in list order (the last on top),
 * selects, moves, scales and rotates them by touch, and puts facial stickers on detected faces.
 */
public class StickerTextArea extends View {

    public interface OnSelectInterface {
        void onSelectImage(int index);
    }

    /**
     * A sticker: its bitmap and drawable, and where it sits (centre, scale, angle). mMatrix is
     * rebuilt from those on every draw.
     */
    public static class Img {
        public Matrix mMatrix = new Matrix();
        public Bitmap stickerBitmap;
        public Drawable drawable;
        /**
         * x and y are the centre in view pixels, scale multiplies the bitmap's own size, and angle
         * is in degrees, clockwise on screen.
         */
        float x, y, scale, angle;
        /**
         * makeBitmapByText sets it, and isReplaceOfSelectedStickerPossible refuses to swap the
         * bitmap of a sticker that has it.
         */
        boolean textSticker;

        public boolean isTextSticker() {
            return textSticker;
        }

        /**
         * The order matters: moving the bitmap's centre to the origin first makes scale and
         * rotation pivot around it, and the last translate puts that centre at (x, y). A 200×100
         * bitmap at scale 0.5, angle 0, centre (300, 400) covers x 250 to 350 and y 375 to 425.
         */
        Matrix placement() {
            // The same matrix object is reused on every call, so it must be cleared of the
            // previous placement first.
            mMatrix.reset();
            mMatrix.postTranslate(-stickerBitmap.getWidth() / 2f, -stickerBitmap.getHeight() / 2f);
            mMatrix.postScale(scale, scale);
            mMatrix.postRotate(angle);
            mMatrix.postTranslate(x, y);
            return mMatrix;
        }
    }

    /**
     * The most faces findFaces reports; faces beyond that are ignored.
     */
    private static final int MAX_FACES = 10;

    public Context context;
    public List<Img> images = new ArrayList<>();

    private StickersEditorActivity editor;
    /** the area's size as the editor gives it for face detection */
    private int width, height;
    /**
     * null when nothing is selected; removeSelected, nothingSelected and a touch on empty space
     * all clear it.
     */
    private Img selected;
    private final Paint framePaint = new Paint();
    /**
     * The last finger position for dragging, and the last two-finger distance and angle; each move
     * applies only the change since these.
     */
    private float lastX, lastY, lastDistance, lastAngle;

    public StickerTextArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.CYAN);
    }

    public void setEditorActivityInstance(StickersEditorActivity editor) {
        this.editor = editor;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Adds sticker number position of Constants' list: sized from eyesDistance and centred on
     * midPoint (view coordinates), or a third of the area at its centre when midPoint is null.
     */
    public void addImage(int position, float eyesDistance, PointF midPoint) {
        Img img = new Img();
        setSticker(img, position);
        // eyesDistance is in view pixels, so eyes 60 px apart give a sticker 180 px wide; with 0
        // or less, a 900×1200 view gives 300.
        float stickerWidth = eyesDistance > 0 ? eyesDistance * 3 : Math.min(getWidth(), getHeight()) / 3f;
        // scale maps the bitmap's width onto stickerWidth: a 600-pixel-wide bitmap shown 180 wide
        // gets 0.3.
        img.scale = stickerWidth / img.stickerBitmap.getWidth();
        // getWidth here is the laid-out view size, not the width field set for face detection.
        img.x = midPoint != null ? midPoint.x : getWidth() / 2f;
        img.y = midPoint != null ? midPoint.y : getHeight() / 2f;
        images.add(img);
        invalidate();
    }

    private void setSticker(Img img, int position) {
        // position indexes Constants' sticker list, so listRaw must have filled it; an index out
        // of range throws.
        img.stickerBitmap = BitmapFactory.decodeResource(getResources(), Constants.getInstance().stickers.get(position));
        img.drawable = new BitmapDrawable(getResources(), img.stickerBitmap);
    }

    /**
     * The selected facial sticker takes sticker number position, keeping its place and size.
     */
    public boolean isReplaceOfSelectedStickerPossible(int position) {
        if (selected == null || selected.isTextSticker()) {
            return false;
        }
        // The shown width is kept rather than the scale, so a bitmap of another size shows as wide
        // as the old one: 300 px at 0.5 is 150 wide, and a 600-pixel replacement gets 0.25.
        float shownWidth = selected.stickerBitmap.getWidth() * selected.scale;
        setSticker(selected, position);
        selected.scale = shownWidth / selected.stickerBitmap.getWidth();
        invalidate();
        return true;
    }

    public Img getSelectedImage() {
        return selected;
    }

    public void removeSelected() {
        // With nothing selected this removes nothing, as the list holds no null entry.
        images.remove(selected);
        selected = null;
    }

    public void nothingSelected() {
        selected = null;
    }

    public void selectLastImage() {
        // The last entry is the topmost, since onDraw paints in list order; an empty list leaves
        // nothing selected.
        selected = images.isEmpty() ? null : images.get(images.size() - 1);
        invalidate();
    }

    /**
     * Adds the text, drawn in the given colour, as a text sticker at the centre.
     */
    public void makeBitmapByText(String text, int color, String style) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // 48 dp turned into pixels, so the text keeps its physical size on any screen: 144 px at
        // density 3.
        paint.setTextSize(48 * getResources().getDisplayMetrics().density);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // The width is the measured text rounded up plus one pixel, and the height runs from the
        // font's top to its bottom so no glyph is cut.
        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(paint.measureText(text)) + 1, (int) Math.ceil(metrics.bottom - metrics.top), Bitmap.Config.ARGB_8888);
        // top is negative, so putting the baseline at -top places the highest glyph's top at row
        // 0.
        new Canvas(bitmap).drawText(text, 0, -metrics.top, paint);

        Img img = new Img();
        img.stickerBitmap = bitmap;
        img.drawable = new BitmapDrawable(getResources(), bitmap);
        img.textSticker = true;
        // Scale 1 shows the text bitmap at its own pixel size.
        img.scale = 1;
        img.x = getWidth() / 2f;
        img.y = getHeight() / 2f;
        images.add(img);
        invalidate();
    }

    /**
     * Finds the faces in the photo and puts the first sticker on each, mapped from the photo's
     * pixels to where the preview shows them (centred, fitted to the area). Then hides the
     * editor's progress overlay.
     */
    public void setBitmapForFaceDetection(Bitmap bitmap) {
        if (bitmap != null) {
            // The detector takes RGB_565 bitmaps of even width.
            Bitmap rgb = Bitmap.createBitmap(bitmap.getWidth() & ~1, bitmap.getHeight(), Bitmap.Config.RGB_565);
            // Drawing copies the pixels into the new format; an odd width loses its last column,
            // so 1081 becomes 1080.
            new Canvas(rgb).drawBitmap(bitmap, 0, 0, null);
            FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
            // findFaces fills faces from index 0 and returns how many it filled, never more than
            // MAX_FACES.
            int found = new FaceDetector(rgb.getWidth(), rgb.getHeight(), MAX_FACES).findFaces(rgb, faces);

            // fit scales the photo to fit inside width by height while keeping its shape: a
            // 2000×1000 photo in a 1000×1000 area gets fit 0.5, left 0 and top 250.
            float fit = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
            float left = (width - bitmap.getWidth() * fit) / 2;
            float top = (height - bitmap.getHeight() * fit) / 2;
            // One PointF is reused to read each midpoint, while addImage gets a fresh one and only
            // copies its coordinates.
            PointF mid = new PointF();
            for (int i = 0; i < found; i++) {
                faces[i].getMidPoint(mid);
                // Sticker 0 goes on every face, with the eyes distance scaled by fit and the
                // midpoint scaled and shifted by the margins: midpoint (400, 300) with fit 0.5,
                // left 0 and top 250 lands at (200, 400).
                addImage(0, faces[i].eyesDistance() * fit, new PointF(left + mid.x * fit, top + mid.y * fit));
            }
            invalidate();
        }
        // Runs even when bitmap is null, so the overlay is hidden either way.
        editor.progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Img img : images) {
            canvas.save();
            // concat puts the sticker's matrix on top of the canvas's own, and save/restore keeps
            // it from carrying over to the next sticker.
            canvas.concat(img.placement());
            // Bounds equal to the bitmap's size draw it at its own pixels, leaving all placement
            // to the matrix.
            img.drawable.setBounds(0, 0, img.stickerBitmap.getWidth(), img.stickerBitmap.getHeight());
            img.drawable.draw(canvas);
            if (img == selected) {
                // The frame is drawn in sticker space, where the matrix scales its stroke by
                // scale; dividing keeps it 3 px on screen, so at scale 0.5 the stroke is 6.
                framePaint.setStrokeWidth(3 / img.scale);
                canvas.drawRect(0, 0, img.stickerBitmap.getWidth(), img.stickerBitmap.getHeight(), framePaint);
            }
            canvas.restore();
        }
    }

    /**
     * Index of the topmost sticker under the point, or -1.
     */
    private int stickerAt(float x, float y) {
        // Searching from the end finds the topmost sticker first, the reverse of the order onDraw
        // stacks them.
        for (int i = images.size() - 1; i >= 0; i--) {
            Img img = images.get(i);
            Matrix inverse = new Matrix();
            // The inverse matrix maps the touch into the bitmap's own pixels, so a scaled or
            // rotated sticker is tested against a plain rectangle.
            img.placement().invert(inverse);
            float[] point = {x, y};
            inverse.mapPoints(point);
            // Points on the edges count as inside.
            if (point[0] >= 0 && point[1] >= 0 && point[0] <= img.stickerBitmap.getWidth() && point[1] <= img.stickerBitmap.getHeight()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                int index = stickerAt(event.getX(), event.getY());
                // A touch on empty space clears the selection and reports -1 to the editor.
                selected = index >= 0 ? images.get(index) : null;
                editor.onSelectImage(index);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger sets the baseline for scaling and rotating, so the next move
                // compares against it rather than against values from an earlier gesture.
                lastDistance = distance(event);
                lastAngle = angle(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays goes on moving the sticker from where it is.
                int staying = event.getActionIndex() == 0 ? 1 : 0;
                // Without this, the next one-finger move would jump by the gap between the lifted
                // finger's last point and the one that stays.
                lastX = event.getX(staying);
                lastY = event.getY(staying);
                break;
            case MotionEvent.ACTION_MOVE:
                if (selected != null) {
                    // Two or more fingers scale and rotate using the first two pointers; one
                    // finger drags.
                    if (event.getPointerCount() > 1) {
                        float distance = distance(event);
                        float angle = angle(event);
                        // Guards the division, so a zero baseline skips scaling for this move.
                        if (lastDistance > 0) {
                            // Scale follows the ratio of finger distances: going from 100 to 150
                            // px multiplies it by 1.5.
                            selected.scale *= distance / lastDistance;
                        }
                        // Adds how far the line between the fingers turned; when atan2 wraps from
                        // 179 to -179 the step is -358, which rotates the same as +2.
                        selected.angle += angle - lastAngle;
                        lastDistance = distance;
                        lastAngle = angle;
                    } else {
                        // A drag adds the movement since the last event: going from (100, 100) to
                        // (110, 95) shifts the centre by (10, -5).
                        selected.x += event.getX() - lastX;
                        selected.y += event.getY() - lastY;
                        lastX = event.getX();
                        lastY = event.getY();
                    }
                }
                break;
        }
        // Redraws after every event, including those that changed nothing.
        invalidate();
        // Returning true claims the whole gesture, so the view keeps getting its later events.
        return true;
    }

    private static float distance(MotionEvent event) {
        // Distance between the first two pointers; both callers run only with at least two fingers
        // down.
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    private static float angle(MotionEvent event) {
        // Angle of the line from pointer 0 to pointer 1, in degrees from -180 to 180, with y
        // pointing down.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
