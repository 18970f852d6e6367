/*
 * Robolectric tests that drive the app's dialogs through Phone with taps, keys, sliders, list
 * picks, permission answers and rotations. Each checks what lands in the KalPatt settings, the
 * saved preferences, the files under phone.storage and the drawn surface. Every test begins with
 * start, which closes the help dialog shown on the first run so that the next key or menu reaches
 * the main screen. Helpers read a view's text, the surface pixels, the number of loaded grid
 * thumbnails and a list row by its label. Dialogs that touch images, saving or music ask for
 * permission first, so phone.permission must answer before their views can be checked.
 */
package com.belmeria.kalplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmeria.kaleider.KalPatt;
import com.belmeria.stubs.Phone;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The dialogs' jobs, run on the stand-in phone as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    Phone phone;
    KalPatt settings;

    void start() {
        phone = Phone.start();
        phone.tap("hlp_ButDone");
        settings = phone.app.settings;
    }

    String text(String id) {
        return ((TextView) phone.view(id)).getText().toString();
    }

    int[] shown() {
        Bitmap b = phone.surface();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    /** How many grid cells show a loaded thumbnail. */
    int thumbnails() {
        GridView grid = phone.view("ipImgGrid");
        int loaded = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView cell = (ImageView) grid.getChildAt(i);
            // A cell counts only if its drawable is a BitmapDrawable that already holds a bitmap;
            // a cell with no bitmap yet does not.
            if (cell.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cell.getDrawable()).getBitmap() != null) loaded++;
        }
        return loaded;
    }

    /** The row of a list whose text is the label, else the first whose text holds it. */
    int row(String list, String label) {
        AdapterView<?> v = phone.view(list);
        // The exact pass runs first, so a label that is also part of an earlier row's text still
        // finds its own row.
        for (int i = 0; i < v.getCount(); i++)
            if (label.equals(String.valueOf(v.getItemAtPosition(i)))) return i;
        for (int i = 0; i < v.getCount(); i++)
            if (String.valueOf(v.getItemAtPosition(i)).contains(label)) return i;
        throw new AssertionError("no row " + label);
    }

    @Test
    public void motionControlOkSavesAndCancelDoesNot() {
        start();
        phone.menu("Menu", "Motion Control");
        phone.slide("ac_ActPace", 0f);
        phone.slide("ac_ActAmt", 1f);
        phone.slide("ac_RoomSpd", 0.5f);
        // The pace label follows the slider before Okay is tapped: the leftmost position reads 1.
        assertEquals("1", text("ac_ActPc"));
        phone.tap("ac_Okay");
        assertNull(phone.dialog());
        assertEquals(1, settings.actPace);
        assertEquals(9, settings.actAmount);
        assertEquals(5, settings.roomSpeed);
        // Pace 1 gives (9 - 1) * 25 = 200 ms, the same mapping that KalPattTest checks for pace 3.
        assertEquals(200, settings.timerMs);
        assertEquals(1, settings.prefs.getInt("ActPace", 0));
        phone.menu("Menu", "Motion Control");
        assertEquals("1", text("ac_ActPc"));
        phone.slide("ac_ActPace", 1f);
        // Cancel drops the moved slider, so actPace keeps the value that Okay saved.
        phone.tap("ac_Canc");
        assertEquals(1, settings.actPace);
    }

    @Test
    public void imageDialogShowsSamplesAndGalleryPicks() {
        start();
        int[] sample = shown();
        phone.key("Q", false);
        // The image dialog opens only once permission is allowed, and its three thumbnails are the
        // sample images.
        phone.permission(true);
        assertEquals(3, thumbnails());
        phone.select("ipImgSrc", "Gallery All Images");
        assertEquals(3, thumbnails());
        // turned, the dialog still shows the thumbnails
        phone.rotate();
        assertEquals(3, thumbnails());
        phone.rotate();
        // Picking cell 1 closes the dialog, stores the source and index, redraws the surface and
        // saves ImgSrc.
        phone.item("ipImgGrid", 1);
        assertNull(phone.dialog());
        assertEquals(1, settings.imageSource);
        assertEquals(1, settings.imageIndex);
        assertFalse(Arrays.equals(sample, shown()));
        assertEquals(1, settings.prefs.getInt("ImgSrc", 0));
    }

    @Test
    public void albumAndFolderPickersChooseTheImages() throws Exception {
        start();
        // an empty folder whose path starts another folder's counts none of its pictures
        assertTrue(new File(phone.storage, "Pictures/Beac").mkdir());
        // hidden folders beside the pictures hide none of them
        for (String hidden : new String[] {".thumbnails", ".cache", ".trash"})
            assertTrue(new File(phone.storage, "Pictures/Beach/" + hidden).mkdir());
        // a picture at the storage root has no album
        File root = new File(phone.storage, "root.jpg");
        // The copy is registered in MediaStore with no bucket name, so it must stay out of the
        // album list and its counts.
        Files.copy(new File(phone.storage, "Pictures/Garden/flowers.jpg").toPath(), root.toPath());
        ContentValues rootImage = new ContentValues();
        rootImage.put("_data", root.getPath());
        rootImage.putNull("bucket_display_name");
        phone.app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rootImage);
        phone.tap("Img1");
        phone.permission(true);
        phone.select("ipImgSrc", "Select Gallery Album");
        // Album rows read the name, two spaces and the picture count in brackets; Garden holds
        // only flowers.jpg.
        assertEquals("Garden  [1]", ((AdapterView<?>) phone.view("sid_DirList")).getItemAtPosition(row("sid_DirList", "Garden")));
        phone.item("sid_DirList", row("sid_DirList", "Garden"));
        assertEquals(1, thumbnails());
        phone.item("ipImgGrid", 0);
        // An album pick sets source 11 and keeps the album's name.
        assertEquals(11, settings.imageSource);
        assertEquals("Garden", settings.albumName);

        phone.tap("Img1");
        phone.select("ipImgSrc", "Select Directory");
        // Because two spaces and a bracket follow the name, "Pictures/Beac  [" can only match a
        // row for the empty Beac folder, not Beach's row, so the throw proves Beac is left out.
        assertThrows(AssertionError.class, () -> row("sid_DirList", "Pictures/Beac  ["));
        phone.item("sid_DirList", row("sid_DirList", new File(phone.storage, "Pictures/Beach") + "  ["));
        // Beach holds two pictures, and its hidden folders add none.
        assertEquals(2, thumbnails());
        phone.item("ipImgGrid", 1);
        // A directory pick sets source 3, keeps the folder path and lists the folder's files in
        // imagePaths.
        assertEquals(3, settings.imageSource);
        assertTrue(settings.imageDir.endsWith("Pictures/Beach"));
        assertTrue(settings.imagePaths[1].endsWith("sunset.jpg"));

        // the pictures of the folder are gone: it is empty now
        for (File f : new File(phone.storage, "Pictures/Beach").listFiles()) assertTrue(f.delete());
        phone.tap("Img1");
        phone.select("ipImgSrc", "Gallery All Images");
        // Another source is chosen first, so the Beach entry is picked afresh and its now-empty
        // folder is scanned again.
        phone.select("ipImgSrc", "Directory Images (Beach)");
        assertEquals("No Images found! -- Please choose a different Image Source", phone.toast());
        assertEquals(0, thumbnails());

        // a cell that the grid hands back for row 0 drops the load it still waits for
        ImagePickFragment picker = (ImagePickFragment) phone.app.getSupportFragmentManager().findFragmentByTag("imgpk");
        // A no-op executor keeps every ThumbnailTask from running, so the task for row 1 is still
        // waiting when the same cell is asked for row 0.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ImageView cell = new ImageView(phone.app);
        picker.loadThumbnail(1, cell);
        ImagePickFragment.ThumbnailTask waiting = ((ImagePickFragment.TaskDrawable) cell.getDrawable()).getTask();
        picker.loadThumbnail(0, cell);
        // Loading a different row into a cell cancels the task that the cell still holds.
        assertTrue(waiting.isCancelled());
    }

    @Test
    public void systemPickerShowsThePickedImageAndItsAlbum() {
        start();
        int[] sample = shown();
        // A long press on the image button opens the system picker; the picked file becomes a
        // custom image under album source 11, with album Garden, the folder it sits in.
        phone.longPress("Img1");
        phone.permission(true);
        phone.choose("Pictures/Garden/flowers.jpg");
        assertTrue(settings.customImage);
        assertFalse(Arrays.equals(sample, shown()));
        assertEquals(11, settings.imageSource);
        assertEquals("Garden", settings.albumName);
    }

    @Test
    public void sharedImageIsShownAtStart() {
        // The app starts with the file shared to it, and the picture must be on the surface
        // without any further step.
        phone = Phone.share("Pictures/Beach/shore.jpg");
        settings = phone.app.settings;
        assertTrue(settings.customImage);
        Bitmap shore = BitmapFactory.decodeFile(new File(phone.storage, "Pictures/Beach/shore.jpg").getPath());
        Bitmap surface = phone.surface();
        // the picture fills the width: its middle pixel is the shared picture's
        int expected = shore.getPixel(240, 180), got = surface.getPixel(surface.getWidth() / 2, surface.getHeight() / 2);
        // Shifts 0, 8 and 16 compare blue, green and red, each within 40 levels to allow for
        // scaling and JPEG loss; alpha is not compared.
        for (int shift = 0; shift < 24; shift += 8)
            assertTrue(Math.abs((expected >> shift & 255) - (got >> shift & 255)) < 40);
    }

    @Test
    public void saveWritesPatternsAndTilesAndAsksBeforeOverwriting() throws Exception {
        start();
        phone.tap("Eff1");
        // After Eff1 has made an effect, key S opens the save dialog, which defaults to the
        // Pictures folder and a name of Kal followed by digits.
        phone.key("S", false);
        phone.permission(true);
        File pictures = new File(phone.storage, "Pictures");
        assertEquals(pictures.getPath(), text("si_SaveDir"));
        assertTrue(text("si_SaveFile").matches("Kal\\d+\\.jpg"));

        phone.type("si_SaveFile", "");
        phone.tap("si_Save");
        assertEquals("Please enter a Save File Name!", phone.toast());

        // A name with no extension is saved as .jpg, whose file starts with the JPEG marker byte
        // 0xFF, and saveSlot becomes 1.
        phone.type("si_SaveFile", "pattern");
        phone.tap("si_Save");
        File jpg = new File(pictures, "pattern.jpg");
        assertEquals(jpg.getPath() + " saved okay!", phone.toast());
        assertEquals(0xFF, new FileInputStream(jpg).read());
        assertEquals(1, settings.saveSlot);

        phone.key("S", false);
        phone.type("si_SaveFile", "pattern.png");
        phone.tap("si_Save");
        byte[] head = new byte[4];
        // A PNG file begins with one byte followed by the letters PNG, which are read from bytes 1
        // to 3.
        new FileInputStream(new File(pictures, "pattern.png")).read(head);
        assertEquals("PNG", new String(head, 1, 3));

        phone.key("S", false);
        phone.type("si_SaveFile", "tile.png");
        // The tile button writes only the tile, so its picture is narrower than the whole pattern
        // saved before.
        phone.tap("si_SaveTl");
        Bitmap tile = BitmapFactory.decodeFile(new File(pictures, "tile.png").getPath());
        Bitmap whole = BitmapFactory.decodeFile(new File(pictures, "pattern.png").getPath());
        assertTrue(tile.getWidth() < whole.getWidth());

        phone.key("S", false);
        phone.type("si_SaveFile", "pattern.jpg");
        phone.tap("si_Save");
        // Saving over pattern.jpg first asks with an AlertDialog. The file's time is set to 0, so
        // a later nonzero time proves that the positive button1 rewrote it.
        assertTrue(phone.dialog() instanceof android.app.AlertDialog);
        jpg.setLastModified(0);
        phone.tap("button1");
        assertTrue(jpg.lastModified() > 0);
        assertEquals(jpg.getPath() + " saved okay!", phone.toast());
    }

    @Test
    public void saveBrowsesFoldersAndMakesNewOnes() {
        start();
        phone.tap("Eff1");
        phone.tap("Save1");
        phone.permission(true);
        File pictures = new File(phone.storage, "Pictures");
        // Picking a folder row moves the save folder into it, and si_PrevDir goes back up one
        // level.
        phone.item("si_Dirs", row("si_Dirs", "Garden"));
        assertEquals(new File(pictures, "Garden").getPath(), text("si_SaveDir"));
        phone.tap("si_PrevDir");
        assertEquals(pictures.getPath(), text("si_SaveDir"));
        phone.tap("si_New");
        phone.type("nd_NewDir", "Kaleidoscopes");
        // The new folder is made inside the current one and becomes the save folder; saving there
        // leaves exactly one file and stores saveDir.
        phone.tap("nd_Okay");
        File made = new File(pictures, "Kaleidoscopes");
        assertTrue(made.isDirectory());
        assertEquals(made.getPath(), text("si_SaveDir"));
        phone.tap("si_Save");
        assertEquals(1, made.listFiles().length);
        assertEquals(made.getPath(), settings.saveDir);
        // it opens there again, beside folders whose names begin its name
        for (int n = 1; n < made.getName().length(); n++)
            assertTrue(new File(pictures, made.getName().substring(0, n)).mkdir());
        // Folders named K through Kaleidoscope now sit beside it, and the dialog must still reopen
        // in Kaleidoscopes itself.
        phone.tap("Save1");
        assertEquals(made.getPath(), text("si_SaveDir"));
    }

    @Test
    public void musicPanelPlaysPausesSkipsSeeksAndShuffles() {
        start();
        phone.key("M", false);
        phone.permission(true);
        // Key M, once allowed, shows the music panel with the three tracks it found.
        assertEquals(View.VISIBLE, phone.view("MuzakLO").getVisibility());
        assertEquals(3, settings.audioIds.length);
        String shuffle = text("audrand");
        // The shuffle button's label changes with each tap.
        phone.tap("audrand");
        assertNotEquals(shuffle, text("audrand"));
        phone.tap("plypas");
        assertTrue(phone.app.musicPlayer.mediaPlayer.isPlaying());
        String first = text("audtit");
        assertFalse(first.isEmpty());
        assertEquals("0:03", text("tottime"));
        phone.tap("plypas");
        assertFalse(phone.app.musicPlayer.mediaPlayer.isPlaying());
        phone.tap("next");
        String second = text("audtit");
        assertNotEquals(first, second);
        phone.tap("prev");
        assertEquals(first, text("audtit"));
        phone.tap("plypas");
        // plypas resumes play before the seek; with a track of 0:03, halfway falls between 1000
        // and 2000 ms, and rew returns to 0.
        phone.slide("progseek", 0.5f);
        int half = phone.app.musicPlayer.mediaPlayer.getCurrentPosition();
        assertTrue(half > 1000 && half < 2000);
        phone.tap("rew");
        assertEquals(0, phone.app.musicPlayer.mediaPlayer.getCurrentPosition());
        phone.key("M", false);
        // Key M toggles the panel, so a second press hides it.
        assertNotEquals(View.VISIBLE, phone.view("MuzakLO").getVisibility());
        // after Reset Display the panel still plays
        phone.menu("StatusMsg", "Reset Display");
        phone.key("M", false);
        phone.tap("plypas");
        assertTrue(phone.app.musicPlayer.mediaPlayer.isPlaying());
        assertEquals(first, text("audtit"));
    }

    @Test
    public void musicPickerChoosesFromEachSource() throws Exception {
        start();
        phone.key("8", false);
        phone.permission(true);
        phone.tap("audpick");
        // turned, the picker still lists the music
        phone.rotate();
        // After a rotation, the picker list must still hold its single entry.
        assertEquals(1, ((AdapterView<?>) phone.view("mpMuzList")).getCount());
        phone.rotate();
        phone.select("mpMuzSrc", "Select Playlist");
        // Row 0 opens the Favourites playlist; picking a track row then closes the picker, stores
        // AudSrc 1 and loads the playlist's two tracks.
        phone.item("mpMuzList", 0);
        assertEquals("Favourites", text("mpselwhat"));
        phone.item("mpMuzList", 2);
        assertNull(phone.dialog());
        assertEquals(1, settings.prefs.getInt("AudSrc", 0));
        assertEquals(2, phone.app.musicPlayer.patt.audioIds.length);
        // the playlist's own tracks in play order: Turning, then Neon
        assertTrue(text("audtit").endsWith("Neon"));
        // Next from Neon, with shuffle toggled, must reach Turning, the playlist's other track.
        phone.tap("audrand");
        phone.tap("next");
        assertTrue(text("audtit").endsWith("Turning"));
        // the chosen track is back after a restart
        phone.restart();
        settings = phone.app.settings;
        phone.key("8", false);
        assertTrue(text("audtit").endsWith("Neon"));

        phone.tap("audpick");
        phone.select("mpMuzSrc", "Select Artist");
        phone.item("mpMuzList", 0);
        assertEquals("Colour Band", text("mpselwhat"));
        // mpSel takes the whole artist, whose set holds one track.
        phone.tap("mpSel");
        assertEquals(1, settings.audioIds.length);

        phone.tap("audpick");
        phone.select("mpMuzSrc", "Select Album");
        phone.item("mpMuzList", 1);
        assertEquals("Tiles", text("mpselwhat"));
        // Album row 1 is Tiles, and its row 3 is a track; picking it closes the picker and plays
        // Turning.
        phone.item("mpMuzList", 3);
        assertNull(phone.dialog());
        assertTrue(text("audtit").endsWith("Turning"));

        // a folder whose name begins with Music, and hidden folders in it, leave Music's tracks alone
        File music = new File(phone.storage, "Music");
        // Music2's name begins with Music and it holds a copy of Neon. Listing Music must take in
        // neither that copy nor anything in the hidden folders, which leaves three tracks under
        // AudSrc 4.
        assertTrue(new File(phone.storage, "Music2").mkdir());
        Files.copy(new File(music, "Colour Band/Prisms/01 Neon.mp3").toPath(), new File(phone.storage, "Music2/Neon.mp3").toPath());
        for (String hidden : new String[] {".thumbnails", ".cache", ".trash"})
            assertTrue(new File(music, hidden).mkdir());
        phone.tap("audpick");
        phone.select("mpMuzSrc", "Select Directory");
        phone.item("mpMuzList", row("mpMuzList", music.getPath()));
        phone.tap("mpSel");
        assertEquals(4, settings.prefs.getInt("AudSrc", 0));
        assertEquals(3, settings.audioPaths.length);

        phone.tap("audpick");
        phone.select("mpMuzSrc", "All Music");
        phone.tap("mpSel");
        // The default of -1 shows that the 0 was really stored and is not just missing.
        assertEquals(0, settings.prefs.getInt("AudSrc", -1));
        assertEquals(3, settings.audioIds.length);
    }

    @Test
    public void helpShowsItsFourTabsAndThePrivacyPage() throws Exception {
        start();
        phone.key("H", false);
        // Key H opens help on the Intro tab, and each tab button shows its own pane and hides the
        // previous one.
        assertEquals(View.VISIBLE, phone.view("hlp_Intro").getVisibility());
        phone.tap("hlp_ButActs");
        assertEquals(View.VISIBLE, phone.view("hlp_Comms").getVisibility());
        assertEquals(View.INVISIBLE, phone.view("hlp_Intro").getVisibility());
        phone.tap("hlp_ButPriv");
        WebView privacy = phone.view("hlp_Priv");
        assertEquals(View.VISIBLE, privacy.getVisibility());
        // The privacy tab loads the bundled prvpol.htm asset into the WebView.
        assertEquals("file:///android_asset/prvpol.htm", shadowOf(privacy).getLastLoadedUrl());
        assertTrue(new String(phone.app.getAssets().open("prvpol.htm").readAllBytes()).contains("Privacy"));
        phone.tap("hlp_ButAbout");
        assertEquals(View.VISIBLE, phone.view("hlp_About").getVisibility());
        // About is tab 4, and help reopens on the tab that was shown last.
        assertEquals(4, phone.app.helpTab);
        phone.tap("hlp_ButDone");
        assertNull(phone.dialog());
        phone.key("H", false);
        assertEquals(View.VISIBLE, phone.view("hlp_About").getVisibility());
    }

    @Test
    public void eachPermissionPromptIsAnsweredAndActedOn() {
        start();
        for (String key : new String[] {"Q", "S", "M"}) {
            phone.key(key, false);
            // Each denial must show the toast and open no dialog, and denying music leaves no
            // player created.
            phone.permission(false);
            assertEquals("Permission not allowed to access Image or Music files.", phone.toast());
            assertNull(phone.dialog());
        }
        assertNull(phone.app.musicPlayer);
        // a later prompt of the same run waits for its answer, and allowed it opens the dialog
        int messages = ShadowToast.shownToastCount();
        phone.key("S", false);
        phone.permission(true);
        assertNotNull(phone.dialog());
        assertEquals(messages, ShadowToast.shownToastCount());
    }
}
