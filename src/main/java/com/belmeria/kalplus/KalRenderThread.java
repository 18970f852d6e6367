/*
 * Renders kaleidoscope, mirror and funnel patterns from a picture onto a display surface, driven
 * by queued commands and a self-reposting timer tick. Callers go through enqueue, which stops the
 * tick, stores a {command, value1, value2} triple in pendingCommands and posts commandTask;
 * commandTask handles one entry per run and, once the queue is empty, reposts tickTask if
 * animation was running or was interrupted. tickTask advances the image, mutation, room and wander
 * timers in the shared KalPatt, redraws, and reposts itself with a delay shortened by any
 * lateness. Most heavy steps save the running flag, clear it while they work and restore it on
 * every exit. Events go to uiHandler as empty messages with numeric codes.
 */
package com.belmeria.kalplus;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;

import com.belmeria.kaleider.KalPatt;
import com.belmeria.kaleider.Rooms;

import java.io.InputStream;
import java.util.ArrayList;

//---------------------------------------------------------------------------
//
//      KALEIDOSCOPE RENDERER THREAD
//
//---------------------------------------------------------------------------
class KalRenderThread extends Thread {
    
    
    //******************************
    //MAIN VARIABLES
    //******************************
    public final Handler loopHandler = new Handler();
    /**
     * Receives only empty messages. The codes sent here are 11 after statusText changes, 999 with
     * errorText set, 9999 when buffers could not be built or the looper failed, 8088 after a rooms
     * attempt or shutdown, 222 after pause changes, 5005 for param level, 5505 for colour
     * generation and 4004 for tile centring.
     */
    public Handler uiHandler;
    public KalWind wind;
    public KalPatt pattern;
    public Rooms  rooms;
    /**
     * Each entry is {command, value1, value2}. The list is locked on itself, filled at the end by
     * enqueue and consumed from the front by commandTask, one entry per run.
     */
    public final ArrayList<int[]> pendingCommands = new ArrayList<int[]>();
    /**
     * Top-left corner where drawBlank places previewBitmap so it sits centred. loadImage sets both
     * values, and they are never negative.
     */
    public int offsetX, offsetY;
    /**
     * width starts at -1 and height at 0. startRooms and loadImage do nothing while either value
     * is below 1.
     */
    public int width, height;
    public String  errorText;
    /**
     * Wall-clock time of the previous tick. setPaused resets it so that time spent paused is not
     * counted as tick overrun.
     */
    public long    lastTickTime;
    /**
     * Decides whether tickTask reposts itself. The draw, load and mutate methods save it, clear it
     * and restore it, so it only means "animating" between those calls.
     */
    public boolean running;
    /**
     * suspended is the pause state the user chose. resumePending marks that enqueue stopped a
     * running tick, so commandTask restarts it once the queue is drained.
     */
    public boolean suspended;
    public boolean resumePending;
    /**
     * Guards ensurePattern against re-entry, because ensurePattern can reach startRooms, then
     * drawFrame, then ensurePattern again.
     */
    public boolean generating;
    /**
     * Code of the last pattern that applyMirror or mutatePattern put in place.
     */
    public short   mirrorCode;
    /**
     * Copy of pattern.statusText, sometimes with a scale or rotation suffix, set just before
     * message 11.
     */
    public String  statusText;

    
    
    //--------------------------------------------------------------------------
    //INITIALIZE CLASS
    //--------------------------------------------------------------------------
    KalRenderThread(KalWind anWind, Handler anUiHandler, KalPatt anPatt) {
        wind = anWind;
        uiHandler = anUiHandler;
        pattern = anPatt;
        rooms = null;
        // Only width is marked unknown. The guards on display size test width first, so height can
        // keep its default 0.
        this.width  = -1;
        this.running = false;
        this.suspended = false;
        this.resumePending = false;
        generating = false;
        mirrorCode = 0;
        errorText = "";
        resetErrorText();
    }

    
    
    //--------------------------------------------------------------------------
    //CLEAR ROOMS
    //--------------------------------------------------------------------------
    public void clearRooms() {
        // lockScale is cleared even when no rooms exist, so the pattern stops using them.
        pattern.lockScale = false;
        // Releases the rooms and drops the reference, so the next startRooms builds a fresh Rooms
        // instead of resizing this one.
        if (rooms != null) {
            rooms.release(true);
            rooms = null;
        }
    }

    
    
    //--------------------------------------------------------------------------
    //START ROOMS
    //--------------------------------------------------------------------------
    private void startRooms(char anAppMode) {
        // Runs only with a pattern and a known display size. Otherwise it does nothing, not even
        // the 8088 message.
        if (pattern != null && width >= 1) {
            boolean ok = false;
            // A new Rooms succeeds when init returns true. An existing one is resized and counts
            // as working only when it is ready and its context is current.
            if (rooms == null) {
                rooms = new Rooms(pattern, width, height);
                ok = rooms.init(width, height, anAppMode);
            } else {
                rooms.resize(true, width, height);
                if (rooms.ready) { ok = rooms.contextCurrent; }
            }
            // Any failure gets one full rebuild. The outcome of that rebuild stays in ok even if
            // it fails again.
            if (!ok) {
                clearRooms();
                rooms = new Rooms(pattern, width, height);
                ok = rooms.init(width, height, anAppMode);
            }
            // lockScale is the flag the rest of the class reads as "rooms are active", so it
            // mirrors ok before applyParams.
            pattern.lockScale = ok;
            pattern.applyParams();
            // Mode 'c' skips the draw. The tick passes 'c' when it turns rooms on and then calls
            // mutatePattern, which draws the frame itself.
            if (anAppMode != 'c') {
                if (pattern.hasShape) {
                    drawFrame();
                } else {
                    drawBlank();
                }
            }
            // Without working rooms, roaming is turned off. Message 8088 follows every attempt,
            // whether it worked or not.
            if (!ok) { pattern.roaming = false; }
            uiHandler.sendEmptyMessage(8088);
        }
    }

    
    
    //--------------------------------------------------------------------------
    //STEP CYCLE
    //--------------------------------------------------------------------------
    private void stepCycle(int aDir) {
        // Stepping always leaves a custom picture, so the next loadImage reads from the gallery or
        // the bundled drawables.
        pattern.customImage = false;
        // Gallery images load lazily on first use. If none turn up, imageSource drops to 0 and the
        // step moves through the drawables instead.
        if (pattern.imageSource > 0) {
            if (pattern.imageCount < 1) {
                pattern.loadImages();
                if (pattern.imageCount < 1) { pattern.imageSource = 0; }
            }
        }
        // 19 steps forward and any other value steps backward, both wrapping. With imageCount 5,
        // index 4 forward becomes 0, and index 0 backward becomes 5 and then 4.
        if (aDir == 19) {
            if (pattern.imageSource > 0) {
                if (++pattern.imageIndex >= pattern.imageCount) { pattern.imageIndex = 0; }
            } else {
                if (++pattern.drawableIdx >= pattern.drawableCount) { pattern.drawableIdx = 0; }
            }
        } else {
            if (pattern.imageSource > 0) {
                if (pattern.imageIndex <= 0) { pattern.imageIndex = pattern.imageCount; }
                pattern.imageIndex--;
            } else {
                if (pattern.drawableIdx <= 0) { pattern.drawableIdx = pattern.drawableCount; }
                pattern.drawableIdx--;
            }
        }
    }

    
    
    //--------------------------------------------------------------------------
    //ROTATE ROOMS
    //--------------------------------------------------------------------------
    private void rotateRooms(int aRoom, boolean anIsBack) {
        // Without rooms this does nothing, even when a room number is given.
        if (rooms==null) return;
        int  theRoom = 0;
        // aRoom 1 to 12 selects a room directly (one-based). Any other value steps from the
        // current room, backward when anIsBack is set, wrapping within 0 to 11.
        if (aRoom > 0 && aRoom <= Rooms.roomNames.length) {
            theRoom = aRoom - 1;
        } else {
            theRoom = rooms.roomIndex;
            if (anIsBack) {
                if (--theRoom < 0) { theRoom = Rooms.roomNames.length - 1; }
            } else {
                if (++theRoom >= Rooms.roomNames.length) { theRoom = 0; }
            }
        }
        // The room is loaded either way. The screen is redrawn only when rooms are active and a
        // pattern shape is showing; otherwise the next draw shows the change.
        rooms.loadRoom(theRoom, true);
        if (pattern.lockScale && pattern.hasShape) { drawFrame(); }
    }
    
    //--------------------------------------------------------------------------
    //APPLY MIRROR
    //--------------------------------------------------------------------------
    private void applyMirror(short aCode, boolean anIsRandom) {
        // Both the source preview and the pattern bitmap must exist. Otherwise the code is ignored
        // and no message is sent.
        if (pattern.previewBitmap == null) return;
        if (pattern.bitmap == null) return;
        boolean oldRun = running;
        // running stays false for the whole change and is restored on both exits, so the earlier
        // state comes back unchanged.
        running = false;
        // Index of the matching entry in the chosen family's id table. It stays -1 when the code
        // is not listed.
        short exists = -1;
        // The starting family is always overwritten below. For example, 1500 gives funnel family
        // 4, 250 gives flat mirrors family 2, 2100 gives 3D family 3, and 40 gives kaleidoscope
        // family 1.
        short family = 3;
        // The code range picks the family: above 1999 is a 3D mirror, 1000 to 1999 a funnel, 100
        // to 999 a flat mirror, and below 100 a kaleidoscope.
        if (aCode > 1999) {
            family = 3;
        } else if (aCode > 999) {
            family = 4;
        } else if (aCode > 99) {
            family = 2;
        } else {
            family = 1;
        }
        if (family == 4) {
            // The loop does not stop at a match, so if an id appears twice the last index wins.
            for (short i=0; i<KalPatt.funIds.length; i++) {
                if (KalPatt.funIds[i] == aCode) { exists = i; }
            }
            if (exists > -1) {
                pattern.statusText = KalPatt.funNames[exists] + " Funnel";
                pattern.setShape(aCode, anIsRandom);
            }
        } else if (family == 3) {
            for (short i=0; i<KalPatt.m3dIds.length; i++) {
                if (KalPatt.m3dIds[i] == aCode) { exists = i; }
            }
            if (exists > -1) {
                pattern.statusText = KalPatt.m3dNames[exists] + " 3D Mirror";
                pattern.set3DShape(aCode, anIsRandom);
            }
        } else if (family == 2) {
            // The shape stays a space only when no flat-mirror table holds the code, and then
            // setMirror is not called.
            char theShape = 0x20;
            for (short i=0; i<KalPatt.rectMirrorIds.length; i++) {
                if (KalPatt.rectMirrorIds[i] == aCode) { exists = i; }
            }
            if (exists > -1) {
                theShape = 'R';
                pattern.statusText = KalPatt.rectMirrorNames[exists] + " Rectangle Mirror";
            }
            // Tables are searched in the order rectangle, diamond, triangle, and the first table
            // holding the code sets the shape and label.
            if (exists<0) {
                for (short i=0; i<KalPatt.diamMirrorIds.length; i++) {
                    if (KalPatt.diamMirrorIds[i] == aCode) { exists = i; }
                }
                if (exists > -1) {
                    theShape = 'D';
                    pattern.statusText = KalPatt.diamMirrorNames[exists] + " Diamond Mirror";
                }
            }
            if (exists<0) {
                for (short i=0; i<KalPatt.triMirrorIds.length; i++) {
                    if (KalPatt.triMirrorIds[i] == aCode) { exists = i; }
                }
                if (exists > -1) {
                    theShape = 'T';
                    pattern.statusText = KalPatt.triMirrorNames[exists] + " Triangle Mirror";
                }
            }
            if (exists > -1) { pattern.setMirror(aCode, theShape, anIsRandom); }
        } else {
            for (short i=0; i<KalPatt.kalIds.length; i++) {
                if (KalPatt.kalIds[i] == aCode) { exists = i; }
            }
            if (exists > -1) {
                pattern.statusText = KalPatt.kalNames[exists] + " Kaleidoscope";
                pattern.setPattern(aCode, anIsRandom);
            }
        }
        // An unknown code changes nothing. running is restored, and no draw or message follows.
        if (exists < 0) {
            running = oldRun;
            return;
        }
        // After a change the frame is drawn at once, the UI gets the new label, and lastMid is
        // reset so the automatic mutation timer starts over from this change.
        pattern.mirrorChanged = true;
        drawFrame();
        statusText = pattern.statusText;
        uiHandler.sendEmptyMessage(11);
        mirrorCode = aCode;
        pattern.lastMid = 0;
        // When wandering, the wander animation restarts from its initial state for the new shape.
        if (pattern.wandering) { restartAnimation(); }
        running = oldRun;
    }

    
    
    //--------------------------------------------------------------------------
    //LOAD IMAGE
    //--------------------------------------------------------------------------
    private void loadImage(boolean anIsUpright) {
        // Asks for a garbage collection before the large bitmap allocations below. It does not
        // promise any memory is freed.
        System.gc();
        // Without a display size there is nothing to fit the picture to. This check runs before
        // running is touched, so it needs no restore.
        if (width < 1) return;
        if (height < 1) return;
        boolean oldRun = running;
        running = false;
        int theDevID = 0;
        String  theFileName = "";
        boolean useMedia = false;
        boolean useFile  = false;
        // An out-of-range gallery index is replaced by a random valid one. Entries come from media
        // ids when imageIds is set, otherwise from file paths.
        if (pattern.imageSource > 0 && pattern.imageCount > 0) {
            if (pattern.imageIndex < 0 || pattern.imageIndex >= pattern.imageCount) {
                pattern.imageIndex = pattern.random.nextInt(pattern.imageCount);
            }
            // Media ids win over file paths. If the index lies past the id array, neither flag is
            // set and the code falls back to the drawables below.
            if (pattern.imageIds != null) {
                if (pattern.imageIndex < pattern.imageIds.length) {
                    theDevID = pattern.imageIds[pattern.imageIndex];
                    useMedia = true;
                }
            } else if (pattern.imagePaths != null && pattern.imageIndex < pattern.imagePaths.length) {
                theFileName = pattern.imagePaths[pattern.imageIndex];
                useFile = true;
            }
        }
        // The bundled-drawable fallback needs a non-empty id list. An index out of range is
        // replaced by a random valid one, as for the gallery.
        if (!(useMedia || useFile)) {
            if (pattern.drawableCount < 1 || pattern.drawableIds == null) {
                running = oldRun;
                return;
            }
            if (pattern.drawableIdx < 0 || pattern.drawableIdx >= pattern.drawableCount) {
                pattern.drawableIdx = pattern.random.nextInt(pattern.drawableCount);
            }
        }
        // Cleared here so the check after setBaseSize reports only a failure from this load.
        pattern.bufferFailed = false;
        // The old preview is freed before decoding. From here on, any early return leaves
        // previewBitmap null.
        if (pattern.previewBitmap != null) {
            pattern.previewBitmap.recycle();
            pattern.previewBitmap = null;
        }
        // The first pass decodes bounds only. It fills outWidth and outHeight and returns no
        // pixels, so theBitmap stays null.
        BitmapFactory.Options theOptions = new BitmapFactory.Options();
        theOptions.inJustDecodeBounds = true;
        theOptions.inScaled = false;
        Bitmap    theBitmap = null;
        boolean   ok = false;
        InputStream theInput = null;
        // A custom picture is read from imageUri. If the stream cannot be opened or read,
        // customImage is cleared and the same call falls through to the media, file or drawable
        // source below.
        if (pattern.customImage) {
            if (pattern.imageUri != null) {
                try {
                    theInput = pattern.context.getContentResolver().openInputStream(pattern.imageUri);
                } catch (Throwable e) { theInput = null; }
                if (theInput != null) {
                    try {
                        theBitmap = BitmapFactory.decodeStream(theInput, null, theOptions);
                        theInput.close();
                    } catch (Throwable e) {
                        theBitmap = null;
                        pattern.customImage = false;
                    }
                } else {
                    pattern.customImage = false;
                }
            } else pattern.customImage = false;
        }
        // Media images are opened through the content resolver as a URI built from the external
        // images table and the stored id.
        if (!pattern.customImage && useMedia) {
            Uri  theUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,  theDevID);
            ok = true;
            try {
                theInput = pattern.context.getContentResolver().openInputStream(theUri);
            } catch (Throwable e) { theInput = null; ok = false; }
            if  (ok) {
                try {
                    theBitmap = BitmapFactory.decodeStream(theInput, null, theOptions);
                    theInput.close();
                } catch (Throwable e) {
                    theBitmap = null;
                    ok = false;
                }
            }
        } else if (!pattern.customImage) {
            try {
                if (useFile) {
                    theBitmap = BitmapFactory.decodeFile(theFileName, theOptions);
                } else {
                    theBitmap = BitmapFactory.decodeResource(pattern.resources, pattern.drawableIds[pattern.drawableIdx], theOptions);
                }
                ok = true;
            } catch (Throwable e) {
                theBitmap = null;
                ok = false;
            }
        } else {
            // A custom picture that passed the bounds read is marked successful here, because the
            // custom branch above does not set ok.
            ok = true;
        }
        if (!ok) {
            running = oldRun;
            return;
        }
        int theRawWidth  = theOptions.outWidth;
        int theRawHeight = theOptions.outHeight;
        // Pictures under 4 pixels on either side are rejected before the full decode.
        if (theRawWidth < 4 || theRawHeight < 4) {
            //bad image
            running = oldRun;
            return;
        }
        // The sample factor is the smaller of the two integer ratios, so the decoded picture is
        // never smaller than the display on either axis. For example, 4000x3000 on a 1000x800
        // display gives ratios 4 and 3, so the factor is 3. For 1200x600 the ratios are 1 and 0,
        // which is clamped to 1.
        int sampleF = 1;
        if (theRawWidth > width || theRawHeight > height) {
            sampleF = (theRawWidth / width);
            int tratio = (theRawHeight / height);
            if (sampleF > tratio) sampleF = tratio;
            if (sampleF < 1)      sampleF = 1;
        }
        // The second pass decodes full pixels at the chosen sample size, as 32-bit ARGB.
        theOptions.inScaled = false;
        theOptions.inJustDecodeBounds = false;
        theOptions.inSampleSize = sampleF;
        theOptions.inDither = true;
        theOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // The first stream was closed after the bounds pass, so each stream-based source is opened
        // again.
        theInput = null;
        if (pattern.customImage) {
            try {
                theInput = pattern.context.getContentResolver().openInputStream(pattern.imageUri);
            } catch (Throwable e) { theInput = null; ok = false; }
            // If the stream comes back null, theBitmap is still the null from the bounds pass, and
            // the check below rejects it.
            if (ok && theInput != null) {
                try {
                    theBitmap = BitmapFactory.decodeStream(theInput, null, theOptions);
                } catch (Throwable e) { theBitmap = null; ok = false; }
                try { theInput.close(); } catch (Throwable e) { }
            }
        } else if (useMedia) {
            ok = true;
            Uri  theUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,  theDevID);
            try {
                theInput = pattern.context.getContentResolver().openInputStream(theUri);
            } catch (Throwable e) { theInput = null; ok = false; }
            if (ok) {
                try {
                    theBitmap = BitmapFactory.decodeStream(theInput, null, theOptions);
                    theInput.close();
                } catch (Throwable e) { theBitmap = null; ok = false; }
            }
        } else {
            try {
                if (useFile) {
                    theBitmap = BitmapFactory.decodeFile(theFileName, theOptions);
                } else {
                    theBitmap = BitmapFactory.decodeResource(pattern.resources, pattern.drawableIds[pattern.drawableIdx], theOptions);
                }
                ok = true;
            } catch (Throwable e) { theBitmap = null; ok = false; }
        }
        // Every decode failure ends here with no preview, because the old one was already freed.
        if (!ok || theBitmap == null) {
            if (theBitmap != null) { theBitmap.recycle(); }
            running = oldRun;
            return;
        }
        // The check uses the decoded size, which with sampling is smaller than the bounds read.
        theRawWidth  = theBitmap.getWidth();
        theRawHeight = theBitmap.getHeight();
        if (theRawWidth < 4 || theRawHeight < 4) {
            //bad image
            running = oldRun;
            return;
        }
        int  newWidth  = 0;
        int  newHeight = 0;
        // The picture is fitted inside the display with its aspect ratio kept, and it is never
        // enlarged. On a 1000x800 display (ratio 1.25), 1200x600 (ratio 2.0) becomes 1000x500 at
        // offset 0,150. A 400x300 picture (ratio 1.33) stays 400x300 at offset 300,250.
        float theRatio = theRawWidth;
        theRatio = theRatio / theRawHeight;
        float wratio2 = (float) width  / (float) height;

        
        if (theRatio > wratio2) {
            if (theRawWidth > width) {
                newWidth = width;
                offsetX = 0;
            } else {
                newWidth = theRawWidth;
                offsetX = (width - theRawWidth) / 2;
                if (offsetX < 0) offsetX = 0;
            }
            newHeight = (int) ((float)newWidth / theRatio + 0.5F);
            offsetY = (height - newHeight) / 2;
            if (offsetY < 0) offsetY = 0;
        } else {
            if (theRawHeight > height) {
                newHeight = height;
                offsetY = 0;
            } else {
                newHeight = theRawHeight;
                offsetY = (height - theRawHeight) / 2;
                if (offsetY < 0) offsetY = 0;
            }
            newWidth = (int) ((float)newHeight * theRatio + 0.5F);
            offsetX  = (width - newWidth) / 2;
            if (offsetX < 0) offsetX = 0;
        }
        // Width is at least 10 pixels. The scale is taken from width alone, so height follows the
        // source ratio.
        if (newWidth < 10) { newWidth=10; }
        float scaleF = (float)newWidth / theRawWidth;
        Matrix m = new Matrix();
        m.setScale(scaleF, scaleF);
        if (pattern.previewBitmap != null) {
            pattern.previewBitmap.recycle();
            pattern.previewBitmap = null;
        }
        try {
            // Filtered scaling into a new bitmap, then copied into a mutable ARGB_8888 preview.
            // Any failure, including running out of memory, leaves the preview null.
            Bitmap theScaledBitmap = Bitmap.createBitmap(theBitmap, 0, 0, theRawWidth, theRawHeight, m, true);
            pattern.previewBitmap = theScaledBitmap.copy(Bitmap.Config.ARGB_8888, true);
        } catch (Throwable e) { pattern.previewBitmap = null; }
        // The full-size decode is released whether or not the scaled copy worked.
        theBitmap.recycle();
        // Offsets are recomputed from the real preview size rather than the rounded estimate, so
        // centring matches the bitmap that will be drawn.
        if (pattern.previewBitmap != null) {
            newWidth  = pattern.previewBitmap.getWidth();
            newHeight = pattern.previewBitmap.getHeight();
            offsetX = (width - newWidth) / 2;
            if (offsetX < 0) offsetX = 0;
            offsetY = (height - newHeight) / 2;
            if (offsetY < 0) offsetY = 0;
        }
        //pattern inited
        pattern.setBaseSize(newWidth, newHeight);
        //after init
        if (anIsUpright) {
            // An upright load shows the plain picture and clears hasShape. lastHigh restarts the
            // image-swap timer, and lastMid is set to its limit so the next mid-timer check
            // mutates at once.
            drawBlank();
            pattern.lastHigh = 0;
            pattern.lastMid = pattern.timeoutMid;
            // When animation was running with automatic mutation on, a pattern is applied right
            // away. That mutation resets lastMid to 0.
            if (pattern.autoMutate && oldRun) { mutatePattern(); }
        }
        // A buffer failure during setBaseSize is reported with message 999 and errorText set, but
        // the load still completes.
        if (pattern.bufferFailed) { if (uiHandler != null) {
            errorText = "Memory Error!";
            uiHandler.sendEmptyMessage(999);
        } }
        running = oldRun;
    }

    
    
    //--------------------------------------------------------------------------
    //RESET ERROR TEXT
    //--------------------------------------------------------------------------
    private void resetErrorText() {
        // Empties errorText.
        errorText = "";
    }

    
    
    //--------------------------------------------------------------------------
    //:: MUTATE PICTURE/KALEIDOSCOPE
    //--------------------------------------------------------------------------
    private void mutatePattern() {
        // Both pattern buffers must exist. Otherwise nothing changes and running is not touched.
        if (pattern.dispBuffer == null) { return; }
        if (pattern.baseBuffer == null) { return; }
        boolean oldRun = running;
        running = false;
        // The roll runs from 0 to 13. 10 to 13 picks a funnel (4 in 14), 8 and 9 a 3D mirror (2 in
        // 14), 4 to 7 a flat mirror (4 in 14), and 0 to 3 a kaleidoscope (4 in 14).
        int  rpos = pattern.random.nextInt(14);
        int  rand =  0;
        short dest = 0;
        // The shape letter matters only in the flat-mirror branch, where it is always overwritten.
        char  theShape = 'F';
        if (rpos > 9) {
            rand = pattern.random.nextInt(KalPatt.funIds.length);
            dest = KalPatt.funIds[rand];
            pattern.setShape(dest, true);
            pattern.statusText = KalPatt.funNames[rand] + " Funnel";
        } else if (rpos > 7) {
            rand = pattern.random.nextInt(KalPatt.m3dIds.length);
            dest = KalPatt.m3dIds[rand];
            pattern.set3DShape(dest, true);
            pattern.statusText = KalPatt.m3dNames[rand] + " 3D Mirror";
        } else if (rpos > 3) {
            // rectangle, diamond and triangle mirrors share one random range
            rand = pattern.random.nextInt(KalPatt.rectMirrorIds.length + KalPatt.diamMirrorIds.length
                + KalPatt.triMirrorIds.length);
            // With 41, 33 and 44 entries, rand 80 falls past 74 and becomes triangle index 6.
            if (rand < KalPatt.rectMirrorIds.length) {
                dest = KalPatt.rectMirrorIds[rand];
                pattern.statusText = KalPatt.rectMirrorNames[rand] + " Rectangle Mirror";
                theShape = 'R';
            } else if (rand < KalPatt.rectMirrorIds.length + KalPatt.diamMirrorIds.length) {
                rand -= KalPatt.rectMirrorIds.length;
                dest = KalPatt.diamMirrorIds[rand];
                pattern.statusText = KalPatt.diamMirrorNames[rand] + " Diamond Mirror";
                theShape = 'D';
            } else {
                rand -= KalPatt.rectMirrorIds.length + KalPatt.diamMirrorIds.length;
                dest = KalPatt.triMirrorIds[rand];
                pattern.statusText = KalPatt.triMirrorNames[rand] + " Triangle Mirror";
                theShape = 'T';
            }
            pattern.setMirror(dest, theShape, true);
        } else {
            rand = pattern.random.nextInt(KalPatt.kalIds.length);
            dest = KalPatt.kalIds[rand];
            pattern.setPattern(dest, true);
            pattern.statusText = KalPatt.kalNames[rand] + " Kaleidoscope";
        }
        // The follow-up matches applyMirror: draw, label, message 11 and timer reset. The ids come
        // straight from the tables, so no lookup can fail here.
        pattern.mirrorChanged = true;
        drawFrame();
        mirrorCode = dest;
        statusText = pattern.statusText;
        uiHandler.sendEmptyMessage(11);
        pattern.lastMid = 0;
        if (pattern.wandering) {
            restartAnimation();
        }
        running = oldRun;
    }
    
    //--------------------------------------------------------------------------
    //:: RESTART ANIMATION
    //--------------------------------------------------------------------------
    private void restartAnimation() {
        // Nothing happens without a pattern shape. lastLow is reset so the wander timer counts
        // from now.
        if (pattern.hasShape) {
            pattern.lastLow = 0;
            pattern.initWand(0, false);
            // One wander step and a draw run only when animation is running. Otherwise the reset
            // state waits for the next tick.
            if (running) {
                pattern.wander(pattern.drawMode);
                drawFrame();
            }
        }
    }
    
    //--------------------------------------------------------------------------
    //:: CLEAR ROOM
    //--------------------------------------------------------------------------
    private void disableRooms() {
        // Rooms are turned off without releasing the Rooms object, unlike clearRooms, so a later
        // startRooms can resize and reuse it.
        pattern.lockScale = false;
        pattern.roaming = false;
        pattern.applyParams();
        uiHandler.sendEmptyMessage(8088);
    }
    
    //--------------------------------------------------------------------------
    //:: CREATE IF NULL
    //--------------------------------------------------------------------------
    private void ensurePattern() {
        // A nested call returns at once and leaves the outer call to finish building.
        if (generating) { return; }
        generating = true;
        boolean oldRun = running;
        running = false;
        // Up to 22 attempts with 11 ms sleeps between them, about 240 ms of waiting at most, for
        // the display buffers to be allocated.
        int  tries = 22;
        while (tries > 0) {
            pattern.setDisplaySize(width, height);
            if (pattern.bufferFailed) {
                try { sleep(11); } catch (InterruptedException e) { }
                tries--;
            } else {
                tries = 0;
            }
        }
        // Message 9999 is sent only after every attempt failed. The rest of the method still runs.
        if (pattern.bufferFailed) {
            uiHandler.sendEmptyMessage(9999);
        }
        // Existing rooms follow the new size. If rooms should be active but are not ready, they
        // are rebuilt. If the rebuild fails, the plain pattern or picture is shown and 8088 is
        // sent, after startRooms has already sent its own.
        if (rooms != null) {
            rooms.resize(pattern.lockScale, width, height);
            if (pattern.lockScale && !rooms.ready) {
                clearRooms();
                startRooms(' ');
                if (!pattern.lockScale) {
                    pattern.roaming = false;
                    pattern.applyParams();
                    if (pattern.hasShape) {
                        drawFrame();
                    } else {
                        drawBlank();
                    }
                    uiHandler.sendEmptyMessage(8088);
                }
            }
        }
        generating = false;
        running = oldRun;
    }
    
    //--------------------------------------------------------------------------
    //:: DRAW FRAME
    //--------------------------------------------------------------------------
    private void drawFrame() {
        // Without a pattern or a surface holder nothing is drawn, and running is left untouched.
        if (pattern == null) return;
        if (wind.displaySurface == null) return;
        if (wind.displaySurface.holder == null) return;
        boolean oldRun = running;
        // running is cleared while drawing and restored on every exit. rooms.draw receives the
        // state from before the call.
        running = false;
        // A missing or recycled pattern bitmap is rebuilt at the current display size before
        // drawing.
        if (pattern.bitmap == null || pattern.bitmap.isRecycled()) {
            ensurePattern();
            if (pattern.bitmap == null) {
                running = oldRun;
                return;
            }
        }
        // rooms.draw runs before the bitmap is copied to the screen, and only when rooms are
        // active, ready and have a room buffer.
        if (pattern.lockScale && rooms!=null) {
            if (rooms.ready && pattern.roomBuffer != null) {
                rooms.draw(oldRun);
            }
        }
        // Checked again, because the bitmap can be recycled after the first check.
        if (pattern.bitmap.isRecycled()) {
            running = oldRun;
            return;
        }
        SurfaceHolder holder = wind.displaySurface.holder;
        if (holder != null) {
            // The canvas is locked while holding the holder's monitor. lockCanvas can return null
            // when the surface is not ready, and then the frame is skipped. The bitmap is copied
            // unscaled at the origin.
            synchronized (holder) {
                Canvas c = wind.displaySurface.holder.lockCanvas();
                if (c != null) {
                    c.drawBitmap(pattern.bitmap, 0, 0, null);
                    wind.displaySurface.holder.unlockCanvasAndPost(c);
                }
            }
        }
        running = oldRun;
    }

    //--------------------------------------------------------------------------
    //:: DRAW BLANK
    //--------------------------------------------------------------------------
    private void drawBlank() {
        // The guards match drawFrame, and the pattern bitmap is built here too if needed, even
        // though only the preview is drawn.
        if (pattern == null) return;
        if (wind.displaySurface == null) return;
        if (wind.displaySurface.holder == null) return;
        boolean oldRun = running;
        running = false;
        if (pattern.bitmap == null || pattern.bitmap.isRecycled()) {
            ensurePattern();
            if (pattern.bitmap == null) {
                running = oldRun;
                return;
            }
        }
        // Drawing blank switches the display to the plain source image. hasShape stays false
        // until a command such as 11 or 1011 sets it again.
        pattern.hasShape = false;
        // The canvas is filled with opaque black first, so areas outside the centred preview stay
        // black.
        synchronized (wind.displaySurface.holder) {
            Canvas c = wind.displaySurface.holder.lockCanvas();
            if (c != null) {
                c.drawColor(0xff000000);
                if (pattern.previewBitmap != null && !pattern.previewBitmap.isRecycled()) {
                    c.drawBitmap(pattern.previewBitmap, offsetX, offsetY, null);
                }
                wind.displaySurface.holder.unlockCanvasAndPost(c);
            }
        }
        running = oldRun;
    }

    
    
    //--------------------------------------------------------------------------
    //:: RENDER THREAD QUEUE
    //--------------------------------------------------------------------------
    void enqueue(final int aCmd, final int aValue1, final int aValue2) {
        // Locks loopHandler, the same lock setPaused, halt and the tick's repost use, so stopping
        // the tick and queueing happen together.
        synchronized (loopHandler) {
            // A running tick stops here. resumePending records this, so commandTask can restart
            // the tick once the queue is empty.
            if (running) {
                resumePending = true;
                running = false;
            }
            loopHandler.removeCallbacks(tickTask);
            synchronized (pendingCommands) {
                // a newer command of these types replaces any queued one of the same type
                switch (aCmd) {
                    case 11:
                    case 22:
                    case 23:
                    case 24: {
                        int qsize = pendingCommands.size();
                        if (qsize > 0) {
                            for (int i=qsize-1; i>=0; i--) {
                                int[] data = pendingCommands.get(i);
                                if (data[0] == aCmd) {
                                    pendingCommands.remove(i);
                                }
                            }
                        }
                    } break;
                }
                final int[] ar = {aCmd, aValue1, aValue2};
                pendingCommands.add(ar);
            }
            // One post per command. Coalesced entries leave extra posts behind, and those find an
            // empty queue and return at once.
            loopHandler.post(commandTask);
        }
    }
    
    
    
    //--------------------------------------------------------------------------
    //:: RENDER THREAD PAUSE
    //--------------------------------------------------------------------------
    void setPaused(boolean doPause) {
        synchronized (loopHandler) {
            // Starting timing fresh here keeps the paused time from being taken as overrun on the
            // first tick after a resume.
            lastTickTime = System.currentTimeMillis();
            suspended = doPause;
            running = !doPause;
            resumePending = !doPause;
            // Resuming posts a tick right away. Pausing only clears running, and any pending tick
            // returns without reposting.
            if (!doPause) { loopHandler.post(tickTask); }
        }
    }

    
    //--------------------------------------------------------------------------
    //:: STOP RENDER THREAD
    //--------------------------------------------------------------------------
    void halt() {
        synchronized (loopHandler) {
            // The pending tick is removed under the lock, and then all three state flags are
            // cleared.
            loopHandler.removeCallbacks(this.tickTask);
        }
        running = false;
        suspended = false;
        resumePending = false;
        // One last frame is drawn for a pattern shape. drawFrame restores running to the false
        // just set.
        if (pattern.hasShape) { drawFrame(); }
    }

    
    //--------------------------------------------------------------------------
    //:: STOP RENDER THREAD KEEP PAUSE STATUS
    //--------------------------------------------------------------------------
    void stopKeepingPause() {
        // Same as halt, except the user pause state survives.
        boolean oldSusp = suspended;
        halt();
        suspended = oldSusp;
    }
    
    //--------------------------------------------------------------------------
    //:: RESTORE RENDER THREAD
    //--------------------------------------------------------------------------
    void restore() {
        // Marking rooms not ready makes drawFrame skip them, and makes ensurePattern rebuild them
        // on its next run.
        if (rooms != null) { rooms.ready = false; }
        setPaused(suspended);
        // setPaused(false) sets resumePending. Clearing it leaves the restart of the tick to the
        // running flag.
        resumePending = false;
    }
    
    
    //--------------------------------------------------------------------------
    //:: MAIN THREAD TICK
    //--------------------------------------------------------------------------
    private final Runnable tickTask = new Runnable() {
        public void run() {
            // Stale ticks posted before a pause or command return here without reposting.
            if (!running) { return; }
            boolean doMutate  = false; //mutate pic
            boolean doRedraw  = false; //redraw screen
            int  mutateType = 0;
            if (pattern.autoMutate) {
                // The long timer swaps to the next picture, unless the picture is custom or
                // autoCurr is set. loadImage resets lastHigh.
                if ((!pattern.customImage) && (!pattern.autoCurr) && pattern.timeoutHigh>0) {
                    pattern.lastHigh += pattern.timerMs;
                    if (pattern.lastHigh >= pattern.timeoutHigh) {
                        // The upright load mutates by itself while running and resets lastMid, so
                        // the mid timer below normally does not fire again in the same tick.
                        stepCycle(19);
                        loadImage(true);
                    }
                }
                if (pattern.timeoutMid > 0) {
                    pattern.lastMid += pattern.timerMs;
                    if (pattern.lastMid >= pattern.timeoutMid) {
                        // With rooms in play after this mutation, spin is chosen; random effects
                        // apply only otherwise.
                        boolean roomsInPlay = pattern.lockScale;
                        // With autoRooms, 14 in 100 mutations turn rooms on with a random room.
                        // Otherwise, rooms in use are turned off.
                        if (pattern.autoRooms) {
                            // Starting rooms with 'c' skips the draw. If rooms come up, a random
                            // room is loaded, and the new lockScale sends the code into the branch
                            // below.
                            int  roomRoll = pattern.random.nextInt(100);
                            if (roomRoll < 14) {
                                roomsInPlay = true;
                                if (!pattern.lockScale) { startRooms('c'); }
                                if (pattern.lockScale) {
                                    int room = pattern.random.nextInt(Rooms.roomNames.length);
                                    rooms.loadRoom(room, true);
                                    rooms.setMoveType(true);
                                    pattern.roaming = pattern.autoRoam;
                                }
                            } else if (pattern.lockScale) {
                                roomsInPlay = false;
                                disableRooms();
                            }
                        }
                        if (roomsInPlay && rooms != null) {
                            // The roll is 0 to 10. Values 7 to 10 set swapFirst, and lower values
                            // clear both swap flags.
                            int  spinRoll = pattern.random.nextInt(11);
                            if (spinRoll > 10) {
                                rooms.swapRequested = true;
                                rooms.swapFirst = false;
                            } else if (spinRoll > 6) {
                                rooms.swapRequested = false;
                                rooms.swapFirst = true;
                            } else {
                                rooms.swapRequested = false;
                                rooms.swapFirst = false;
                            }
                        }
                        if (!roomsInPlay && pattern.autoSurfs) {
                            // The "surface" feature fires only with no rooms in play. When no
                            // level is set, 6 rolls in 100 pick a level from 1 to 17. When a level
                            // is set, the next mutation returns it to 0, so a level lasts one mid
                            // period.
                            int surfaceRoll = pattern.random.nextInt(100);
                            if (surfaceRoll < 6 && pattern.paramLevel == 0) {
                                surfaceRoll = pattern.random.nextInt(17) + 1;
                                if (surfaceRoll != pattern.paramLevel) {
                                    pattern.paramLevel = surfaceRoll;
                                    pattern.applyParams();
                                    uiHandler.sendEmptyMessage(5005);
                                }
                            } else if (pattern.paramLevel > 0) {
                                pattern.paramLevel = 0;
                                pattern.applyParams();
                                uiHandler.sendEmptyMessage(5005);
                            }
                        }
                        if (pattern.autoCols) {
                            // 7 in 100 switch to generated colours with drawMode 1. A second roll
                            // of 0 to 9 picks the type: 9 gives 4, 6 to 8 give 3, 3 to 5 give 2,
                            // and 0 to 2 give 1. All other rolls return to drawMode 0.
                            int colorRoll = pattern.random.nextInt(100);
                            boolean oldgen = pattern.generated;
                            if (colorRoll < 7) {
                                pattern.generated = true;
                                pattern.drawMode = 1;
                                colorRoll = pattern.random.nextInt(10);
                                mutateType = 2;
                                if (colorRoll > 8) {
                                    mutateType = 4;
                                } else if (colorRoll > 5) {
                                    mutateType = 3;
                                } else if (colorRoll > 2) {
                                    mutateType = 2;
                                } else {
                                    mutateType = 1;
                                }
                                pattern.setColors(false, mutateType, pattern.colRevOpt);
                            } else {
                                pattern.generated = false;
                                pattern.drawMode = 0;
                            }
                            // 5505 is sent only when the generated state actually changed.
                            if (pattern.generated != oldgen) {
                                uiHandler.sendEmptyMessage(5505);
                            }
                        }
                        // This tick's wander step is skipped below, because mutatePattern has
                        // already drawn a new frame.
                        doMutate = true;
                        mutatePattern();
                    }
                }
                // With rooms active, lastMax grows each tick, and once it reaches timeoutMax a
                // random room is loaded with a new move type.
                if (pattern.lockScale && rooms != null) {
                    pattern.lastMax += pattern.timerMs;
                    if (pattern.lastMax >= pattern.timeoutMax) {
                        int  room = pattern.random.nextInt(Rooms.roomNames.length);
                        rooms.loadRoom(room, true);
                        rooms.setMoveType(true);
                    }
                }
            }
            // The animation needs a pattern shape. Wandering steps on every tick, and generated
            // colours without wandering re-render the tile in place with zero shift.
            if (pattern.hasShape) {
                if (pattern.wandering) {
                    if (pattern.timeoutLow > 0) {
                        pattern.lastLow += pattern.timerMs;
                        // When the short timer expires, tile centring may be re-rolled and the
                        // wander restarts, which resets lastLow.
                        if (pattern.lastLow >= pattern.timeoutLow) {
                            if (pattern.autoMutate && pattern.autoCent) {
                                // Tile centring is on for 7 of 8 rolls (values 1 to 7).
                                int  centerRoll = pattern.random.nextInt(8);
                                if (centerRoll > 0) {
                                    if (!pattern.tileCenter) {
                                        pattern.tileCenter = true;
                                        pattern.applyParams();
                                        uiHandler.sendEmptyMessage(4004);
                                    }
                                } else {
                                    if (pattern.tileCenter) {
                                        pattern.tileCenter = false;
                                        pattern.applyParams();
                                        uiHandler.sendEmptyMessage(4004);
                                    }
                                }
                            }
                            restartAnimation();
                        }
                    }
                    if (!doMutate) {
                        pattern.wander(pattern.drawMode);
                        doRedraw = true;
                    }
                } else if (pattern.generated) {
                    pattern.shiftTile(0, 0, false, pattern.drawMode);
                    doRedraw = true;
                }
                // Roaming rooms need a redraw on every tick even when nothing else changed.
                if (pattern.lockScale) {
                    if (pattern.roaming) { doRedraw = true; }
                }
            }
            if (doRedraw) { drawFrame(); }
            // Measures the real gap since the last tick so a late tick shortens the next delay.
            // Early ticks keep the full timerMs.
            long now = System.currentTimeMillis();
            long msTickDiff = now - lastTickTime;
            lastTickTime = now;
            long msNextTick = pattern.timerMs;
            if (msTickDiff > msNextTick) {
                // Late ticks shorten the next delay by the overrun. With timerMs 100, a gap
                // of 130 ms gives 70; a gap of 250 ms gives -50, which is clamped to 1.
                msNextTick -= (msTickDiff - msNextTick);
                if (msNextTick < 1) msNextTick = 1;
            }

            // Pending ticks are removed first, so at most one stays queued. The tick reposts only
            // if nothing stopped it meanwhile.
            synchronized (loopHandler) {
                loopHandler.removeCallbacks(tickTask);
                if (running) {
                    loopHandler.postDelayed(tickTask, msNextTick);
                }
            }
        }
    };
    
    
    
    
    //--------------------------------------------------------------------------
    //:: COMMAND COMMANDTASK
    //--------------------------------------------------------------------------
    private final Runnable commandTask = new Runnable() {
        public void run() {
            int  cmdID = 0;
            int cmdpar = 0;
            int cmdpa2 = 0;
            // The oldest command is taken and removed under the queue lock. An empty queue means a
            // coalesced or already handled post.
            synchronized (pendingCommands) {
                if (pendingCommands.size() < 1) { return; }
                int[] data = pendingCommands.get(0);
                cmdID  = data[0];
                cmdpar = data[1];
                cmdpa2 = data[2];
                pendingCommands.remove(0);
            }
            // Codes below 30 not handled by name fall to the shape adjustments in default. Other
            // unknown codes are ignored.
            switch (cmdID) {
                case 1: {
                    // A positive value applies that pattern code, and value2 above 0 asks for a
                    // random variant. Zero or less applies a random pattern.
                    if (cmdpar > 0) {
                        if (cmdpa2 > 0) {
                            applyMirror((short) cmdpar, true);
                        } else {
                            applyMirror((short) cmdpar, false);
                        }
                    } else {
                        mutatePattern();
                    }
                } break;
                case 11:
                    // A positive value reloads the current picture and shows it as a pattern.
                    // Otherwise value2 of -1 keeps a custom picture, 0 reloads, and a positive
                    // value steps first (19 forward, others backward) before an upright load.
                    if (cmdpar > 0) {
                        loadImage(false);
                        pattern.hasShape = true;
                        pattern.shiftTile(0, 0, false, 0);
                        drawFrame();
                    } else {
                        if (cmdpa2 > -1) { pattern.customImage = false; }
                        if (cmdpa2 > 0) { stepCycle(cmdpa2); }
                        loadImage(true);
                    }
                    break;
                case 88:
                    // A positive value toggles. With something animating, 1 resumes a suspended
                    // state, and any other case halts and suspends. With nothing animating it just
                    // halts. A value of 0 pauses when value2 is positive and resumes otherwise.
                    if (cmdpar > 0) {
                        if (pattern.wandering || pattern.autoMutate || pattern.generated || (pattern.lockScale && pattern.roaming)) {
                            if (suspended && cmdpar < 2) {
                                // Setting running here lets the drained-queue check at the end
                                // restart the tick.
                                running = true;
                                suspended = false;
                            } else {
                                halt();
                                suspended = true;
                            }
                        } else {
                            halt();
                        }
                    } else if (cmdpa2 > 0) {
                        setPaused(true);
                    } else {
                        setPaused(false);
                    }
                    uiHandler.sendEmptyMessage(222);
                    break;
                case 1011: {
                    // Makes sure buffers exist before any load. value2 chooses a pattern view or
                    // an upright picture view.
                    ensurePattern();
                    if (cmdpar>0) {
                        if (cmdpa2>0) {
                            loadImage(false);
                            pattern.hasShape = true;
                            pattern.shiftTile(0, 0, false, 0);
                            drawFrame();
                        } else {
                            loadImage(true);
                        }
                    }
                } break;
                // The wander restarts before the resume, so running is still false and no step is
                // drawn yet.
                case 2002:
                    restartAnimation();
                    setPaused(false);
                    uiHandler.sendEmptyMessage(222);
                    break;
                case 5005:
                    // A non-zero level and active rooms do not go together, so rooms are turned
                    // off when a level is set.
                    pattern.paramLevel = cmdpar;
                    pattern.applyParams();
                    uiHandler.sendEmptyMessage(5005);
                    if (pattern.paramLevel > 0 && pattern.lockScale) { disableRooms(); }
                    if (pattern.hasShape) { pattern.shiftTile(0, 0, false, 0); drawFrame(); }
                    break;
                case 5505:
                    // Value above 0 is passed to setColors as a boolean, with the stored shift and
                    // reverse options.
                    pattern.setColors(cmdpar > 0, pattern.colSftOpt, pattern.colRevOpt);
                    if (pattern.hasShape) { pattern.shiftTile(0, 0, false, 0); drawFrame(); }
                    break;
                case 8088:
                    startRooms(' ');
                    break;
                case 8188: {
                    // A negative room reloads the current one. Zero or any value past the room
                    // count steps through rooms, backward when value2 is positive.
                    short theRoom = (short) cmdpar;
                    boolean isBack = (cmdpa2 > 0);
                    if (theRoom < 0) {
                        if (rooms != null) {
                            rooms.loadRoom(rooms.roomIndex, true);
                            if (pattern.lockScale) { drawFrame(); }
                        }
                    } else {
                        rotateRooms(theRoom, isBack);
                    }
                } break;
                case 8488:
                    // The key code goes to the rooms only while a shape is showing. A redraw
                    // follows only when onKey returns true.
                    if (rooms != null && pattern.hasShape && rooms.onKey(cmdpar)) {
                        drawFrame();
                    }
                    break;
                case 8999:
                    clearRooms();
                    break;
                default: {
                    // Shape adjustments: 24 scales, 23 rotates, and the others shift the tile by
                    // the two values. Without a shape, each of them redraws the plain picture
                    // instead.
                    if (cmdID < 30) {
                        if (pattern.hasShape) {
                            switch (cmdID) {
                                case 24: {
                                    int  scale = pattern.adjustScale(cmdpar);
                                    // A negative scale means no change, so no status message is
                                    // sent.
                                    if (scale > -1) {
                                        statusText = pattern.statusText + " | Scale " + Integer.toString(scale) + "%";
                                        uiHandler.sendEmptyMessage(11);
                                    }
                                } break;
                                case 23: {
                                    int angle = pattern.adjustRotation(cmdpar);
                                    statusText = pattern.statusText + " | Rotate " + Integer.toString(angle) + " degrees";
                                    uiHandler.sendEmptyMessage(11);
                                } break;
                                default: {
                                    pattern.shiftTile(cmdpar, cmdpa2, false, 0);
                                } break;
                            }
                            drawFrame();
                        } else {
                            drawBlank();
                        }
                    }
                    break;
                }
            }
            // The tick restarts only after the queue is drained, so a burst of commands finishes
            // before animation resumes.
            if (pendingCommands.size() < 1) {
                if (running || resumePending) {
                    running = true;
                    resumePending = false;
                    synchronized (loopHandler) {
                        loopHandler.post(tickTask);
                    }
                }
            }
        }
    };
    
    
    
    //--------------------------------------------------------------------------
    //:: RUN RENDERER ENTRY
    //--------------------------------------------------------------------------    
    public void run() {
        // Creates a message loop for this thread and blocks in it until the loop quits. Any
        // throwable escaping the loop is sent as message 9999.
        try {
            Looper.prepare();
            Looper.loop();
        } catch (Throwable e) {
            uiHandler.sendEmptyMessage(9999);
        }
    }
    
}
