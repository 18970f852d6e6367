/*
 * Robolectric tests of Rooms, driving a KalPatt that already shows pattern 40 on a 160x120
 * display. init must run before draw, onKey or resize. It builds patt.roomBuffer and the camera,
 * and release frees both. The shown picture is read back from patt.bitmap, and the camera from the
 * first seven values of cameraPos.
 */
package com.belmeria.kaleider;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoomsTest {

    KalPatt patt;
    Rooms rooms;

    /** A KalPatt with a 160x120 display showing a pattern, as the engine has it before rooms start. */
    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        patt = new KalPatt(app);
        patt.init(app.getResources(), app.getSharedPreferences("KalPrefs", Context.MODE_PRIVATE));
        patt.setDisplaySize(160, 120);
        int[] gradient = new int[160 * 120];
        // Red follows the column and green twice the row (119 << 9 still fits below bit 16), over
        // opaque alpha, so the flat pattern has no all-zero pixel.
        for (int i = 0; i < gradient.length; i++) gradient[i] = 0xFF000000 | (i % 160) << 16 | (i / 160) << 9;
        patt.previewBitmap = Bitmap.createBitmap(gradient, 160, 120, Bitmap.Config.ARGB_8888);
        patt.setBaseSize(160, 120);
        patt.setPattern((short) 40, true);
        rooms = new Rooms(patt, 160, 120);
    }

    private int[] shown() {
        int[] px = new int[160 * 120];
        patt.bitmap.getPixels(px, 0, 160, 0, 0, 160, 120);
        return px;
    }

    private float[] camera() {
        float[] cam = new float[7];
        // cameraPos is read by index, and its first seven values stand for the camera in these
        // comparisons.
        for (int i = 0; i < 7; i++) cam[i] = rooms.cameraPos.get(i);
        return cam;
    }

    @Test
    public void initThenDrawShowsTheRoom() {
        assertTrue(rooms.init(160, 120, ' '));
        assertTrue(rooms.ready);
        assertNotNull(patt.roomBuffer);
        int[] pattern = shown();
        patt.dirty = true;
        rooms.draw(false);
        int[] room = shown();
        assertFalse(Arrays.equals(pattern, room));
        // Index 60 * 160 + 80 is row 60, column 80, the centre of the display, which must not be
        // blank after the room is drawn.
        assertNotEquals(0, room[60 * 160 + 80]);
    }

    @Test
    public void everyRoomLoadsWithAndWithoutBubbles() {
        assertTrue(rooms.init(160, 120, 'c'));
        for (boolean bubbles : new boolean[] {true, false}) {
            patt.roomShapes = bubbles;
            for (int i = 0; i < Rooms.roomNames.length; i++) {
                // Each room is loaded under both roomShapes settings: with bubbles, shipCount must
                // be positive, and without them it must be zero.
                assertTrue("room " + i, rooms.loadRoom(i, true));
                assertEquals(i, rooms.roomIndex);
                assertEquals(bubbles, rooms.shipCount > 0);
            }
        }
    }

    @Test
    public void roamingMovesTheCamera() {
        rooms.init(160, 120, ' ');
        patt.roaming = true;
        // With roaming on, two successive draws must leave the camera in different places; with it
        // off, a draw must leave all seven values exactly equal.
        rooms.draw(true);
        float[] first = camera();
        rooms.draw(true);
        assertFalse(Arrays.equals(first, camera()));
        patt.roaming = false;
        first = camera();
        rooms.draw(true);
        assertArrayEquals(first, camera(), 0f);
    }

    @Test
    public void roomKeysMoveOrTurnTheCamera() {
        rooms.init(160, 120, ' ');
        // onKey must take each of these key codes and move or turn the camera, and it must decline
        // code 7.
        for (int key : new int[] {37, 30, 40, 38, 42, 50, 49, 43, 69, 70, 44, 74}) {
            float[] before = camera();
            assertTrue("key " + key, rooms.onKey(key));
            assertFalse("key " + key, Arrays.equals(before, camera()));
        }
        assertFalse(rooms.onKey(7));
    }

    @Test
    public void resizeToANewSizeRebuilds() {
        rooms.init(160, 120, ' ');
        // resize with false only drops the old state and leaves Rooms not ready; with true it
        // rebuilds at the new size, so the buffer holds 100 * 80 = 8000 pixels.
        rooms.resize(false, 100, 80);
        assertFalse(rooms.ready);
        rooms.resize(true, 100, 80);
        assertTrue(rooms.ready);
        assertEquals(100, rooms.surfWidth);
        assertEquals(100 * 80, patt.roomBuffer.capacity());
    }

    @Test
    public void releaseFreesEverything() {
        rooms.init(160, 120, ' ');
        rooms.release(true);
        assertFalse(rooms.ready);
        assertNull(patt.roomBuffer);
        assertNull(rooms.cameraPos);
    }
}
