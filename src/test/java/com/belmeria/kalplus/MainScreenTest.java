/*
 * Robolectric tests of the main screen, driven through Phone with toolbar taps, keys, context
 * menus, drags and two-finger gestures. Each is checked against the status line, the KalPatt
 * settings, the engine and the surface pixels. Before each test the help dialog is closed and
 * settings.random is reseeded, so random effects follow the same sequence on every run. Helpers
 * read the status text and the surface, tell whether a tool button shows its lit background, and
 * tell whether a status names an effect by its family suffix. Tests that need the engine to redraw
 * wait with phone.waitMs.
 */
package com.belmeria.kalplus;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmeria.kaleider.KalPatt;
import com.belmeria.stubs.Phone;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen's jobs, run on the stand-in phone as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    Phone phone;
    KalPatt settings;

    @Before
    public void startAndCloseHelp() {
        phone = Phone.start();
        phone.tap("hlp_ButDone");
        settings = phone.app.settings;
        settings.random.setSeed(11);
    }

    String status() {
        return ((TextView) phone.app.findViewById(R.id.StatusMsg)).getText().toString();
    }

    int[] shown() {
        Bitmap b = phone.surface();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    /** Whether a tool button shows its "on" background. */
    boolean lit(int id) {
        Drawable on = phone.app.getResources().getDrawable(com.belmeria.kaleider.R.drawable.butwhizp);
        Drawable bg = phone.app.findViewById(id).getBackground();
        // The backgrounds are compared pixel by pixel with sameAs, since the lit drawable and the
        // button's background are separate objects.
        return ((BitmapDrawable) bg).getBitmap().sameAs(((BitmapDrawable) on).getBitmap());
    }

    boolean family(String name) {
        // Random effects announce themselves with one of these suffixes, and a 3D mirror such as
        // "Waves 3D Mirror" also ends in " Mirror".
        return name.endsWith(" Kaleidoscope") || name.endsWith(" Mirror") || name.endsWith(" Funnel");
    }

    @Test
    public void startShowsASampleImageAndHelpOnlyOnFirstRun() {
        assertEquals("Touch Effect to create a Random Effect", status());
        assertTrue(phone.app.toolBar.isShown());
        // Both toolbar rows hold 17 buttons, the second row split across KT2a and KT2b.
        assertEquals(17, ((LinearLayout) phone.app.findViewById(R.id.KTBar1)).getChildCount());
        assertEquals(17, ((LinearLayout) phone.app.findViewById(R.id.KT2a)).getChildCount()
                + ((LinearLayout) phone.app.findViewById(R.id.KT2b)).getChildCount());
        assertTrue(phone.app.engine.isAlive());
        Bitmap surface = phone.surface();
        int centre = surface.getPixel(surface.getWidth() / 2, surface.getHeight() / 2);
        // With no effect yet, the centre pixel must be one of these three exact colours.
        assertTrue(Arrays.asList(0xFFE83A2F, 0xFFF5D02A, 0xFFD93FC8).contains(centre));
        assertFalse(settings.hasShape);
        // A restart must not bring help back, and the greeting returns to the status line.
        phone.restart();
        assertNull(phone.dialog());
        assertEquals("Touch Effect to create a Random Effect", status());
    }

    @Test
    public void effectButtonEnterAndThreeMakeRandomEffects() {
        int[] plain = shown();
        // Eff1, ENTER and key 3 each make a random effect whose status names its family.
        phone.tap("Eff1");
        assertTrue(status(), family(status()));
        assertTrue(settings.hasShape);
        int[] first = shown();
        assertFalse(Arrays.equals(plain, first));
        phone.key("ENTER", false);
        assertTrue(family(status()));
        phone.key("3", false);
        assertTrue(family(status()));
        // After key 3 the engine holds a positive mirrorCode.
        assertTrue(phone.app.engine.mirrorCode > 0);
    }

    @Test
    public void effectMenuPicksOneEffectOfEachFamily() {
        String[][] picks = {
            {"Kaleidoscopes", "Square Pie", "Square Pie Kaleidoscope"},
            {"Rectangle Mirrors", "Left Wedge", "Left Wedge Rectangle Mirror"},
            {"Diamond Mirrors", "4 Corners", "4 Corners Diamond Mirror"},
            {"Triangle Mirrors", "U/L Meshed Gears", "U/L Meshed Gears Triangle Mirror"},
            {"3D Mirrors", "Waves", "Waves 3D Mirror"},
            {"Funnels", "Cone", "Cone Funnel"}};
        for (String[] p : picks) {
            // Key 3 with the flag set opens the effect menu, and the status names the chosen item
            // followed by its family in the singular.
            phone.key("3", true);
            phone.pick(p[0], p[1]);
            assertEquals(p[2], status());
        }
        // The same menus also hang under Eff1's context menu.
        phone.menu("Eff1", "Funnels", "Diamond (Spl)");
        assertEquals("Diamond (Spl) Funnel", status());
    }

    @Test
    public void redoAndRandomVariantKeepTheLastEffect() {
        phone.menu("Eff1", "Rectangle Mirrors", "4 Corners");
        short code = phone.app.engine.mirrorCode;
        int[] before = shown();
        // D and F keep the status and the mirror code, yet the surface changes.
        phone.key("D", false);
        assertEquals("4 Corners Rectangle Mirror", status());
        phone.key("F", false);
        assertEquals("4 Corners Rectangle Mirror", status());
        assertEquals(code, phone.app.engine.mirrorCode);
        assertFalse(Arrays.equals(before, shown()));
    }

    @Test
    public void nextAndPreviousStepThroughTheSampleImagesWrapping() {
        int start = settings.drawableIdx;
        phone.tap("Next1");
        // Next1 moves on one sample, wrapping at 3, and E then 2 steps back.
        assertEquals((start + 1) % 3, settings.drawableIdx);
        phone.key("E", false);
        phone.key("2", false);
        assertEquals(start, settings.drawableIdx);
        int[] image = shown();
        phone.tap("Prev1");
        // Prev1 moves back one with wrapping: from 0 it gives (0 + 2) % 3 = 2. W then 1 returns to
        // the starting sample with identical pixels.
        assertEquals((start + 2) % 3, settings.drawableIdx);
        assertFalse(Arrays.equals(image, shown()));
        phone.key("W", false);
        phone.key("1", false);
        assertEquals(start, settings.drawableIdx);
        assertArrayEquals(image, shown());
    }

    @Test
    public void revertShowsThePlainImage() {
        int[] plain = shown();
        phone.tap("Eff1");
        // Rev1 and R both drop the shape and restore the plain picture exactly, and R also clears
        // the status.
        phone.tap("Rev1");
        assertFalse(settings.hasShape);
        assertArrayEquals(plain, shown());
        phone.tap("Eff1");
        phone.key("R", false);
        assertEquals("", status());
        assertArrayEquals(plain, shown());
    }

    @Test
    public void dragPinchAndTurnMoveScaleAndRotate() {
        phone.menu("Eff1", "Kaleidoscopes", "Diamond");
        int[] before = shown();
        // A drag moves the pattern; a pinch of 1.6 reports the scale and a turn of 40 reports the
        // angle in the status.
        phone.drag(100, 200, 160, 260);
        assertFalse(Arrays.equals(before, shown()));
        phone.twoFingers(1.6f, 0);
        assertTrue(status(), status().matches("Diamond Kaleidoscope \\| Scale \\d+%"));
        phone.twoFingers(1, 40);
        assertTrue(status(), status().matches("Diamond Kaleidoscope \\| Rotate \\d+ degrees"));
        // a turn across the fingers' -180/180 seam goes on the short way round: six steps of
        // about 33 degrees, each sent in whole degrees
        int angle = settings.adjustRotation(0);
        phone.twoFingers(1, 200);
        assertEquals((angle + 197) % 360, settings.adjustRotation(0));
    }

    @Test
    public void touchWithoutAShapeOnlyFlashesTheStatus() {
        int[] plain = shown();
        // Without a shape, a drag changes no pixel.
        phone.drag(100, 200, 160, 260);
        assertArrayEquals(plain, shown());
        assertFalse(settings.hasShape);
    }

    @Test
    public void centerTogglesTheTileCentring() {
        boolean centred = settings.tileCenter;
        phone.tap("Eff1");
        int[] before = shown();
        // Key T flips tileCenter, lights or unlights Cent1 and redraws the surface.
        phone.key("T", false);
        assertEquals(!centred, settings.tileCenter);
        assertEquals(!centred, lit(R.id.Cent1));
        assertFalse(Arrays.equals(before, shown()));
    }

    @Test
    public void wanderingKeepsThePictureMovingWithItsOptions() {
        phone.tap("Eff1");
        // Key 4 turns wandering on, and 300 ms of ticks must move the picture.
        phone.key("4", false);
        assertTrue(settings.wandering);
        assertTrue(lit(R.id.Wand1));
        int[] before = shown();
        phone.waitMs(300);
        int[] later = shown();
        assertFalse(Arrays.equals(before, later));
        // Random Rotations is on from the start: wandering turns the pattern
        assertTrue(settings.wandRot);
        // A nonzero current angle shows that a rotation took place.
        assertNotEquals(0, settings.adjustRotation(0));
        phone.menu("Wand1", "Random Rotations");
        assertFalse(settings.wandRot);
        phone.menu("Wand1", "Random Zooming");
        assertTrue(settings.wandZoom);
        // a context menu pauses the motion only while it is open; its Pause/Resume pauses it
        assertFalse(phone.app.engine.suspended);
        // Pause/Resume suspends the engine, and tapping Pause1 resumes it, as the picture moving
        // again shows.
        phone.menu("StatusMsg", "Pause/Resume");
        assertTrue(phone.app.engine.suspended);
        phone.tap("Pause1");
        phone.waitMs(300);
        assertFalse(Arrays.equals(later, shown()));
        phone.menu("Wand1", "Tile Wandering");
        assertFalse(settings.wandering);
    }

    @Test
    public void autoEffectsChangeEffectsAndImagesOnTheTimers() {
        // Each of the seven auto options is toggled once and must flip its flag.
        String[] options = {"Auto Effects On Current Image", "Include Tile Wandering", "Random Center On/Off",
            "Include 3D Rooms", "Do Room Roaming Motion", "Include Non-Flat Surfaces", "Include Shifting Colors"};
        boolean[] before = {settings.autoCurr, settings.autoWand, settings.autoCent, settings.autoRooms,
            settings.autoRoam, settings.autoSurfs, settings.autoCols};
        for (String o : options) phone.menu("Auto1", o);
        boolean[] after = {settings.autoCurr, settings.autoWand, settings.autoCent, settings.autoRooms,
            settings.autoRoam, settings.autoSurfs, settings.autoCols};
        for (int i = 0; i < after.length; i++) assertNotEquals(options[i], before[i], after[i]);
        // Current Image and 3D Rooms are toggled back, and autoRooms is then forced off whatever
        // its starting value.
        phone.menu("Auto1", "Auto Effects On Current Image");
        phone.menu("Auto1", "Include 3D Rooms");
        settings.autoRooms = false;
        int image = settings.drawableIdx;
        // Key A starts auto effects, lights Auto1 and makes an effect at once.
        phone.key("A", false);
        assertTrue(settings.autoMutate);
        assertTrue(lit(R.id.Auto1));
        assertTrue(family(status()));
        int[] first = shown();
        long started = android.os.SystemClock.uptimeMillis();
        String effect = status();
        // Both waits are timed from started: the effect must change within timeoutMid plus a
        // second while the image stays, and the image must change within timeoutHigh plus a
        // second.
        while (effect.equals(status()) && android.os.SystemClock.uptimeMillis() - started < settings.timeoutMid + 1000)
            phone.waitMs(500);
        assertTrue(status(), family(status()) && !effect.equals(status()));
        assertEquals(image, settings.drawableIdx);
        while (image == settings.drawableIdx && android.os.SystemClock.uptimeMillis() - started < settings.timeoutHigh + 1000)
            phone.waitMs(1000);
        assertNotEquals(image, settings.drawableIdx);
        assertFalse(Arrays.equals(first, shown()));
        phone.key("A", false);
        assertFalse(settings.autoMutate);
    }

    @Test
    public void colourShiftingStylesAndReset() {
        phone.menu("Eff1", "Kaleidoscopes", "Square Burst");
        int[] normal = shown();
        // Key 6 turns colour shifting on, and after 200 ms the surface differs.
        phone.key("6", false);
        assertTrue(settings.generated);
        assertTrue(lit(R.id.Col1));
        phone.waitMs(200);
        int[] shifted = shown();
        assertFalse(Arrays.equals(normal, shifted));
        String[] styles = {"Iridescent Colors", "Neonic Colors", "Opalescent Colors", "Contusive Colors"};
        // Going from 4 down to 1, each style's number is its place in the list.
        for (int style = 4; style >= 1; style--) {
            phone.menu("Col1", styles[style - 1]);
            assertEquals(style, settings.colSftOpt);
        }
        // Reset Colors turns shifting off and restores the exact earlier pixels.
        phone.menu("StatusMsg", "Reset Colors");
        assertFalse(settings.generated);
        assertFalse(lit(R.id.Col1));
        assertArrayEquals(normal, shown());
    }

    @Test
    public void surfacesBendThePicture() {
        phone.menu("Eff1", "Kaleidoscopes", "Diamond");
        int[] flat = shown();
        phone.key("5", false);
        // Worm Holes sets paramLevel to 11; tapping Surf1 sets it back to 0 and restores the flat
        // pixels exactly.
        phone.pick("Worm Holes");
        assertEquals(11, settings.paramLevel);
        assertTrue(lit(R.id.Surf1));
        assertFalse(Arrays.equals(flat, shown()));
        phone.tap("Surf1");
        assertEquals(0, settings.paramLevel);
        assertFalse(lit(R.id.Surf1));
        assertArrayEquals(flat, shown());
    }

    @Test
    public void roomsShowAndTakeTheirOptionsAndKeys() {
        phone.tap("Eff1");
        int[] pattern = shown();
        // Key 7 enters rooms: the scale locks, Room1 lights up and the room replaces the pattern.
        phone.key("7", false);
        assertTrue(settings.lockScale);
        assertTrue(lit(R.id.Room1));
        assertNotNull(phone.app.engine.rooms);
        assertFalse(Arrays.equals(pattern, shown()));
        // Torus is room 5; Next and Previous step by one, and the default takes the current index.
        phone.menu("Room1", "Select Room", "Torus");
        assertEquals(5, phone.app.engine.rooms.roomIndex);
        phone.menu("Room1", "Next Room");
        assertEquals(6, phone.app.engine.rooms.roomIndex);
        phone.menu("Room1", "Previous Room");
        assertEquals(5, phone.app.engine.rooms.roomIndex);
        phone.menu("Room1", "Set Current Room as Default");
        assertEquals(5, settings.defRoomX);
        boolean roam = settings.roaming;
        phone.menu("Room1", "Roaming Motion");
        assertEquals(!roam, settings.roaming);
        boolean always = settings.roamDefault, bubbles = settings.roomShapes;
        phone.menu("Room1", "Always enable Roaming");
        phone.menu("Room1", "Include Bubbles");
        assertEquals(!always, settings.roamDefault);
        assertEquals(!bubbles, settings.roomShapes);
        int[] room = shown();
        // Key J with the flag set redraws the room, and key 0 with it moves to room 6.
        phone.key("J", true);
        assertFalse(Arrays.equals(room, shown()));
        phone.key("0", true);
        assertEquals(6, phone.app.engine.rooms.roomIndex);
        // Key 7 again leaves rooms and unlocks the scale.
        phone.key("7", false);
        assertFalse(settings.lockScale);
        assertFalse(lit(R.id.Room1));
    }

    @Test
    public void pauseStopsAndResumesTheTick() {
        phone.tap("Eff1");
        phone.key("4", false);
        phone.waitMs(100);
        // SPACE suspends the tick and key 0 resumes it, judged by whether 300 ms changes the
        // pixels.
        phone.key("SPACE", false);
        assertTrue(phone.app.engine.suspended);
        int[] paused = shown();
        phone.waitMs(300);
        assertArrayEquals(paused, shown());
        phone.key("0", false);
        assertFalse(phone.app.engine.suspended);
        phone.waitMs(300);
        assertFalse(Arrays.equals(paused, shown()));
        // turning the phone with a mode on sets the engine paused, and a later command keeps it so
        phone.rotate();
        // D after the rotation must leave the engine suspended and the picture still.
        phone.key("D", false);
        assertTrue(phone.app.engine.suspended);
        int[] held = shown();
        phone.waitMs(300);
        assertArrayEquals(held, shown());
    }

    @Test
    public void appearanceOptions() {
        // Each option toggles its setting; turning off action descriptions hides the status line,
        // and Landscape is orientation 0.
        phone.menu("Help1", "Transparent Actions Panel");
        assertFalse(settings.transButtons);
        phone.menu("Help1", "Show Effect Descriptions");
        assertTrue(settings.remStatMsg);
        phone.menu("Help1", "Show Action Descriptions");
        assertFalse(settings.buttonsActive);
        assertEquals(View.INVISIBLE, phone.app.findViewById(R.id.StatusMsg).getVisibility());
        boolean noStatusBar = settings.remStat, fullScreen = settings.fullScreen;
        phone.menu("Help1", "Remove Status Bar");
        assertEquals(!noStatusBar, settings.remStat);
        phone.menu("Help1", "Use Full Screen (Hide Status & Navigation)");
        assertEquals(!fullScreen, settings.fullScreen);
        phone.menu("Help1", "Orientation - Landscape");
        assertEquals(0, settings.orientation);
    }

    @Test
    public void toolBarHidesSlidesAndOpensItsMenus() {
        ImageButton hideShow = phone.app.findViewById(R.id.HidSho);
        // Key Z hides the bar and its second row, and HidSho shows it again with its icon.
        phone.key("Z", false);
        assertTrue(phone.app.toolBar.hidden);
        assertEquals(View.INVISIBLE, phone.app.findViewById(R.id.KTBar2).getVisibility());
        phone.tap("HidSho");
        assertFalse(phone.app.toolBar.hidden);
        assertNotNull(hideShow.getDrawable());
        KalWind.ToBarLO bar = phone.app.toolBar;
        // In compact mode the right slide arrow is shown; SldRt moves firstVisible on once
        // waitMs(0) runs the pending work, and SldLf moves it back.
        assertTrue(bar.compact);
        assertEquals(View.VISIBLE, phone.app.findViewById(R.id.SldRt).getVisibility());
        int first = bar.firstVisible;
        phone.tap("SldRt");
        phone.waitMs(0);
        assertTrue(bar.firstVisible > first);
        phone.tap("SldLf");
        assertEquals(first, bar.firstVisible);
        phone.key("Y", false);
        // Key Y toggles button descriptions, and the status reads "Button Descriptions On" only
        // when they end up on.
        assertEquals("Button Descriptions On".equals(status()), settings.buttonsActive);
        // The options menu reaches the same actions; Neonic is colour style 2, matching its place
        // in the Col1 menu.
        phone.options("Actions");
        phone.pick("Automatic Effects [A]");
        assertTrue(settings.autoMutate);
        phone.options("Colors");
        phone.pick("Neonic Colors");
        assertEquals(2, settings.colSftOpt);
        phone.menu("Menu", "Actions");
        phone.pick("Reset Display");
        // Reset Display keeps the toolbar present and shown.
        assertNotNull(phone.app.toolBar);
        assertTrue(phone.app.toolBar.isShown());
    }

    @Test
    public void unknownKeyIsLeftToTheSystem() {
        phone.tap("Eff1");
        String before = status();
        // X is not one of the app's keys, so the status stays as it was.
        phone.key("X", false);
        assertEquals(before, status());
    }

    @Test
    public void settingsAreKeptAcrossARestart() {
        phone.key("T", false);
        boolean centred = settings.tileCenter;
        phone.menu("Wand1", "Random Zooming");
        // tileCenter and wandZoom are read from the new settings object after the restart.
        phone.restart();
        assertEquals(centred, phone.app.settings.tileCenter);
        assertTrue(phone.app.settings.wandZoom);
    }
}
