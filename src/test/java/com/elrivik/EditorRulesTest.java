/*
 * Robolectric tests of the sticker editor's rules for selecting, adding, flipping and ordering
 * stickers, built on EditorTest's static helpers and its face detector shadow. Each test opens a
 * fresh 200 by 300 portrait editor. It adds text stickers through text and grid stickers through
 * choose, then reads StickerTextArea's images list, whose later entries lie on top, together with
 * its selection.
 */
package com.elrivik;

import static com.elrivik.EditorTest.area;
import static com.elrivik.EditorTest.choose;
import static com.elrivik.EditorTest.dialog;
import static com.elrivik.EditorTest.face;
import static com.elrivik.EditorTest.open;
import static com.elrivik.EditorTest.press;
import static com.elrivik.EditorTest.withFace;
import static com.elrivik.EditorTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ads.admanager.AdManagerAdapter;
import com.elrivik.myComponents.StickerTextArea;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The rules the editor's jobs rest on, each in an editor opened as home opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = EditorTest.ShadowFaceDetector.class)
public class EditorRulesTest {

    static void text(StickersEditorActivity a, String text) {
        // Opens the text dialog, types text and confirms; press idles afterwards, so the sticker
        // is in place when text returns.
        a.findViewById(R.id.btnAdditionalStickerOptions).performClick();
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.etText)).setText(text);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** The options menu's buttons, as fadeIn leaves them. */
    static View option(StickersEditorActivity a, int id) {
        View button = a.findViewById(id);
        button.setScaleX(1);
        button.setScaleY(1);
        return button;
    }

    @Test
    public void tapSelectsTheTopmostStickerUnderTheFinger() throws Exception {
        StickersEditorActivity a = open(200, 300, 1).get();
        StickerTextArea area = area(a);
        text(a, "Hi");
        choose(a, 0);
        // both sit at the centre, the chosen sticker on top
        tap(area, area.getWidth() / 2f, area.getHeight() / 2f);
        assertSame(area.images.get(1), area.getSelectedImage());
        // A corner far from both stickers clears the selection.
        tap(area, 1, 1);
        assertNull(area.getSelectedImage());
    }

    @Test
    public void stickerIsAddedOnlyToNoneOrALoneText() throws Exception {
        StickersEditorActivity a = open(200, 300, 1).get();
        text(a, "Hi");
        choose(a, 0);
        // A grid sticker is added next to a lone text sticker.
        assertEquals(2, area(a).images.size());
        // a text sticker is not replaced, and nothing is added next to two stickers
        text(a, "Ho");
        choose(a, 1);
        assertEquals(3, area(a).images.size());
        // The refusal is shown only as a toast.
        assertEquals(a.getString(R.string.face_sticker_not_selected_for_replace), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyTextAddsNothing() throws Exception {
        StickersEditorActivity a = open(200, 300, 1).get();
        // An empty string leaves images empty, so there is no sticker and no selection.
        text(a, "");
        assertTrue(area(a).images.isEmpty());
    }

    @Test
    public void flipTwiceGivesTheOriginal() throws Exception {
        StickersEditorActivity a = open(200, 300, 1).get();
        text(a, "Hi");
        Bitmap original = area(a).getSelectedImage().stickerBitmap;
        // Flipping changes the pixels of stickerBitmap, and a second flip restores them, as sameAs
        // compares pixels.
        option(a, R.id.btnFlipSticker).performClick();
        assertFalse(original.sameAs(area(a).getSelectedImage().stickerBitmap));
        // Only the first click needs option: the scale it set still holds for the second click.
        a.findViewById(R.id.btnFlipSticker).performClick();
        assertTrue(original.sameAs(area(a).getSelectedImage().stickerBitmap));
    }

    @Test
    public void frontPutsTheSelectionOnTop() throws Exception {
        // withFace gives a face sticker at index 0, and the text sticker goes to index 1, on top
        // of it.
        StickersEditorActivity a = withFace();
        text(a, "Hi");
        StickerTextArea area = area(a);
        PointF face = face(a);
        tap(area, face.x, face.y);
        StickerTextArea.Img selected = area.getSelectedImage();
        option(a, R.id.btnBringToFront).performClick();
        // Bringing to front moves the selection to the end of images.
        assertSame(selected, area.images.get(1));
    }

    @Test
    public void flipAndFrontWithoutSelectionExplain() throws Exception {
        StickersEditorActivity a = open(200, 300, 1).get();
        // With nothing selected, each button opens a dialog whose message explains why nothing
        // happened.
        option(a, R.id.btnFlipSticker).performClick();
        assertEquals(a.getString(R.string.sticker_not_selected_for_flip), shadowOf(dialog()).getMessage());
        option(a, R.id.btnBringToFront).performClick();
        assertEquals(a.getString(R.string.sticker_not_selected_for_bringfront), shadowOf(dialog()).getMessage());
    }

    @Test
    public void nativeRowSpansTheGrid() throws Exception {
        // Portrait grid: three stickers, the native ad row at position 3 spanning all three
        // columns, then a fourth sticker of span 1.
        StickersEditorActivity a = open(200, 300, 1).get();
        RecyclerView grid = a.findViewById(R.id.rvStickersGrid);
        GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
        assertEquals(5, grid.getAdapter().getItemCount());
        assertEquals(AdManagerAdapter.NATIVE_AD, grid.getAdapter().getItemViewType(3));
        assertEquals(3, layout.getSpanSizeLookup().getSpanSize(3));
        assertEquals(1, layout.getSpanSizeLookup().getSpanSize(4));
    }
}
