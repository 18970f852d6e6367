/*
 * Robolectric unit tests of KalPatt against the app's real resources and the shared "KalPrefs"
 * preferences. Each test gets a fresh KalPatt. Tests that draw first call showSample, which runs
 * init, then setDisplaySize, then sets previewBitmap and setBaseSize, so the display and its
 * source picture exist before any tool is built. Drawing is judged by reading the 200x150 display
 * bitmap back through pixels and draws.
 */
package com.belmeria.kaleider;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KalPattTest {

    Application app;
    SharedPreferences prefs;
    KalPatt patt;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("KalPrefs", Context.MODE_PRIVATE);
        patt = new KalPatt(app);
    }

    /** The display as the engine sets it up: a 200x150 display over a picture of its size. */
    private void showSample() {
        patt.init(app.getResources(), prefs);
        patt.setDisplaySize(200, 150);
        int[] gradient = new int[200 * 150];
        // Red follows the column, green the row and blue a scrambled byte, and alpha is always
        // 0xFF, so no source pixel is 0 and any drawn pixel stands out from an erased display.
        for (int i = 0; i < gradient.length; i++)
            gradient[i] = 0xFF000000 | (i % 200) << 16 | (i / 200) << 8 | (i * 7 & 255);
        patt.previewBitmap = Bitmap.createBitmap(gradient, 200, 150, Bitmap.Config.ARGB_8888);
        patt.setBaseSize(patt.previewBitmap.getWidth(), patt.previewBitmap.getHeight());
    }

    private int[] pixels() {
        int[] px = new int[200 * 150];
        patt.bitmap.getPixels(px, 0, 200, 0, 0, 200, 150);
        return px;
    }

    @Test
    public void initLoadsSavedSettingsAndListsSampleImages() {
        prefs.edit().putInt("ActPace", 3).putBoolean("AutoRooms", false).putInt("ImgX", 1).apply();
        patt.init(app.getResources(), prefs);
        assertEquals(3, patt.actPace);
        // Pace 3 maps to a tick of (9 - 3) * 25 = 150 ms.
        assertEquals((9 - 3) * 25, patt.timerMs);
        assertFalse(patt.autoRooms);
        assertEquals(3, patt.drawableCount);
        assertEquals(1, patt.drawableIdx);
        // drawableIds hold the resource ids of the sample images, the first named wzk01; for index
        // 2 the thumbnail id equals the full image id.
        assertEquals("wzk01", app.getResources().getResourceEntryName(patt.drawableIds[0]));
        assertEquals(patt.drawableIds[2], patt.drawableThumbs[2]);
    }

    /** Clears the display, runs one effect and tells whether it drew on the display. */
    private boolean draws(Runnable effect) {
        // Erasing to 0 and clearing hasShape first means a picture or flag left by an earlier
        // effect can't make the check pass.
        patt.bitmap.eraseColor(0);
        patt.hasShape = false;
        effect.run();
        return patt.hasShape && !java.util.Arrays.equals(new int[200 * 150], pixels());
    }

    @Test
    public void eachEffectFamilyDrawsTheDisplay() {
        showSample();
        assertTrue(draws(() -> patt.setPattern((short) 10, true)));
        assertTrue(draws(() -> patt.setMirror((short) 201, 'R', true)));
        assertTrue(draws(() -> patt.setShape((short) 1200, true)));
        assertTrue(draws(() -> patt.set3DShape((short) 2100, true)));
    }

    @Test
    public void unknownCodesChangeNothing() {
        showSample();
        // These codes lie outside KalPatt's lists, so nothing may be drawn and hasShape must stay
        // false.
        assertFalse(draws(() -> patt.setPattern((short) 12, false)));
        assertFalse(draws(() -> patt.setShape((short) 1999, false)));
        assertFalse(draws(() -> patt.set3DShape((short) 2600, false)));
    }

    @Test
    public void everyListedCodeBuildsItsTool() {
        showSample();
        // Every code of every list is run in turn, and bufferFailed must still be false after all
        // of them.
        for (short id : KalPatt.kalIds) patt.setPattern(id, true);
        for (short id : KalPatt.funIds) patt.setShape(id, true);
        for (short id : KalPatt.m3dIds) patt.set3DShape(id, true);
        for (short id : KalPatt.rectMirrorIds) patt.setMirror(id, 'R', true);
        for (short id : KalPatt.diamMirrorIds) patt.setMirror(id, 'D', true);
        for (short id : KalPatt.triMirrorIds) patt.setMirror(id, 'T', true);
        assertTrue(patt.hasShape);
        assertFalse(patt.bufferFailed);
    }

    @Test
    public void shiftTileMovesThePictureOnlyWithAShape() {
        showSample();
        // With no shape yet the shift leaves dirty false; after a pattern the same shift marks the
        // display dirty and changes its pixels.
        patt.shiftTile(30, 20, false, 0);
        assertFalse(patt.dirty);
        patt.setPattern((short) 40, true);
        int[] before = pixels();
        patt.shiftTile(30, 20, false, 0);
        assertTrue(patt.dirty);
        assertFalse(java.util.Arrays.equals(before, pixels()));
    }

    @Test
    public void scaleAndRotationAdjust() {
        showSample();
        patt.setPattern((short) 20, true);
        patt.lockScale = true;
        // A locked scale answers -1; unlocked, 1100 gives 110.
        assertEquals(-1, patt.adjustScale(1100));
        patt.lockScale = false;
        assertEquals(110, patt.adjustScale(1100));
        // Rotation accumulates: 10, then 15 more, reads back as 25.
        assertEquals(10, patt.adjustRotation(10));
        assertEquals(25, patt.adjustRotation(15));
    }

    @Test
    public void tileBitmapHasTheToolsTileSize() {
        showSample();
        patt.setMirror((short) 301, 'R', true);
        Bitmap tile = patt.createTileBitmap();
        assertNotNull(tile);
        // The tile bitmap takes the mirror tool's area size, not the 200x150 display size.
        assertEquals(patt.areaW, tile.getWidth());
        assertEquals(patt.areaH, tile.getHeight());
    }

    @Test
    public void savedPreferenceSurvivesALoad() {
        patt.init(app.getResources(), prefs);
        patt.saveDir = "/sdcard/Pictures";
        patt.savePref(242);
        // A second KalPatt that reads the same preferences shows that savePref wrote saveDir into
        // them, not only into the field.
        KalPatt again = new KalPatt(app);
        again.init(app.getResources(), prefs);
        assertEquals("/sdcard/Pictures", again.saveDir);
    }
}
