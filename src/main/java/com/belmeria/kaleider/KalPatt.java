/*
 * Holds the settings and working state of an image pattern renderer whose pixel work runs in the
 * native library "kbin", and connects that library to Android. Native calls return direct
 * ByteBuffers, which are viewed as IntBuffers in the device's byte order; after each change the
 * display buffer is copied into the shared Bitmap and dirty is set. Setup runs init first (native
 * init, preferences, built-in images), then setDisplaySize, then setBaseSize to supply source
 * pixels; the drawing calls return early until the bitmap and display buffer exist. The setShape,
 * setPattern, set3DShape and setMirror builders construct a tool over this object, run it, and
 * draw a first frame through shiftTile. The class also finds storage roots, gallery or folder
 * images and audio tracks, and persists settings in SharedPreferences under numeric codes that
 * savePref maps to keys.
 */
package com.belmeria.kaleider;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 * State is kept in public and package fields with no accessors, and every tool built by the set
 * methods is constructed with this instance.
 */
public class KalPatt {

    /**
     * Each id array lines up by index with the names array after it, and each pair has the same
     * length: 12, 41, 33, 44, 11 and 16 entries. The ids in kalIds, funIds and m3dIds are the type
     * codes that setPattern, setShape and set3DShape accept.
     */
    public static final short[] kalIds = {10, 11, 20, 21, 40, 44, 50, 60, 70, 77, 80, 88};
    public static final String[] kalNames = {"Equilateral Triangle", "Equilateral Triangle (Spl)", "Right Triangle",
            "Right Triangle (Spl)", "Diamond", "Diamond (Spl)", "Alternate Angles", "Square Burst", "Triangle Star 8",
            "Triangle Star 12", "Square Pie", "Diamond Pie"};
    public static final short[] rectMirrorIds = {201, 202, 203, 204, 211, 212, 213, 214, 221, 222, 223, 224, 301, 302,
            303, 304, 451, 452, 453, 454, 441, 442, 443, 444, 601, 602, 603, 604, 611, 401, 402, 403, 404, 411, 412,
            413, 414, 511, 512, 513, 514};
    public static final String[] rectMirrorNames = {"Left Wedge", "Right Wedge", "Top Wedge", "Bottom Wedge",
            "Left Half Wedge", "Right Half Wedge", "Top Half Wedge", "Bottom Half Wedge", "U-L Corner Wedge",
            "L-L Corner Wedge", "U-R Corner Wedge", "L-R Corner Wedge", "Left Slice", "Right Slice", "Top Slice",
            "Bottom Slice", "Left Slot", "Right Slot", "Top Slot", "Bottom Slot", "U-L Corner Slot",
            "L-L Corner Slot", "U-R Corner Slot", "L-R Corner Slot", "Rising Diagonal", "Falling Diagonal",
            "Climbing Diagonal", "Dropping Diagonal", "4 Corners", "U-L Corner Angle", "L-L Corner Angle",
            "U-R Corner Angle", "L-R Corner Angle", "Left Side Angle", "Right Side Angle", "Top Side Angle",
            "Bottom Side Angle", "Left Zig-Zag", "Right Zig-Zag", "Top Zig-Zag", "Bottom Zig-Zag"};
    public static final short[] diamMirrorIds = {541, 542, 543, 544, 531, 532, 533, 534, 631, 621, 622, 623, 624, 521,
            522, 523, 524, 501, 502, 503, 504, 421, 422, 423, 424, 431, 432, 433, 434, 461, 462, 463, 464};
    public static final String[] diamMirrorNames = {"Left Corner Wedge", "Right Corner Wedge", "Top Corner Wedge",
            "Bottom Corner Wedge", "U-L Side Wedge", "L-L Side Wedge", "U-R Side Wedge", "L-R Side Wedge", "4 Corners",
            "Rising Diagonal", "Falling Diagonal", "Climbing Diagonal", "Dropping Diagonal", "Left Corner Slot",
            "Right Corner Slot", "Top Corner Slot", "Bottom Corner Slot", "U-L Side Slot", "L-L Side Slot",
            "U-R Side Slot", "L-R Side Slot", "Left Corner Angle", "Right Corner Angle", "Top Corner Angle",
            "Bottom Corner Angle", "U-L Side Angle", "L-L Side Angle", "U-R Side Angle", "L-R Side Angle",
            "Left Corner Triangle", "Right Corner Triangle", "Top Corner Triangle", "Bottom Corner Triangle"};
    public static final short[] triMirrorIds = {701, 702, 703, 704, 706, 707, 708, 709, 711, 712, 713, 714, 721, 722,
            723, 724, 731, 732, 733, 734, 736, 737, 738, 739, 741, 742, 743, 744, 756, 757, 758, 759, 746, 747, 748,
            749, 751, 752, 753, 754, 761, 762, 763, 764};
    public static final String[] triMirrorNames = {"U/L Central Angle", "U/R Central Angle", "L/R Central Angle",
            "L/L Central Angle", "U/L Central Sliver", "U/R Central Sliver", "L/R Central Sliver", "L/L Central Sliver",
            "U/L Hypotenuse Angle", "U/R Hypotenuse Angle", "L/R Hypotenuse Angle", "L/L Hypotenuse Angle",
            "U/L Hypotenuse Strip", "U/R Hypotenuse Strip", "L/R Hypotenuse Strip", "L/L Hypotenuse Strip",
            "U/L Inner Triangle", "U/R Inner Triangle", "L/R Inner Triangle", "L/L Inner Triangle", "U/L Inner Square",
            "U/R Inner Square", "L/R Inner Square", "L/L Inner Square", "U/L Inner Trapezoid", "U/R Inner Trapezoid",
            "L/R Inner Trapezoid", "L/L Inner Trapezoid", "U/L Cross Angle", "U/R Cross Angle", "L/R Cross Angle",
            "L/L Cross Angle", "U/L Cross Strip", "U/R Cross Strip", "L/R Cross Strip", "L/L Cross Strip",
            "U/L Cross Sliver", "U/R Cross Sliver", "L/R Cross Sliver", "L/L Cross Sliver", "U/L Meshed Gears",
            "U/R Meshed Gears", "L/R Meshed Gears", "L/L Meshed Gears"};
    public static final short[] m3dIds = {2100, 2110, 2300, 2303, 2500, 2404, 2408, 2414, 2418, 2424, 2442};
    public static final String[] m3dNames = {"Spherical", "Ellipsoidal", "Rippled (Centered)", "Rippled (Offset)",
            "Skewed Cone", "Stretch-Squeeze", "Squeeze-Stretch", "Waves", "Fuzzy Waves", "Wavy Grid",
            "Hyperbolic Paraboloid"};
    public static final short[] funIds = {1100, 1101, 1110, 1111, 1200, 1202, 1220, 1222, 1300, 1303, 1330, 1333,
            1400, 1404, 1500, 1550};
    public static final String[] funNames = {"Ring", "Ring (Spl)", "Oval", "Oval (Spl)", "Square", "Square (Spl)",
            "Rectangle", "Rectangle (Spl)", "Equilateral Triangle", "Equilateral Triangle (Spl)", "Right Triangle",
            "Right Triangle (Spl)", "Diamond", "Diamond (Spl)", "Cone", "Spike"};
    /**
     * Unlike the lists above, the 18 surface names have no matching id array.
     */
    public static final String[] surfNames = { "Flat", "Orb", "Mound",
            "Warp Across", "Warp Down", "Undulate", "Radiate", "Pulsate",
            "Abyss", "Grinder", "Squirm", "Worm Holes", "Convergence",
            "Typhoon", "Swirlies", "Knolls", "Queaser", "Wings" };

    static {
        // The library loads when the class is first initialised, before any native method can run;
        // if it cannot be found, class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("kbin");
    }

    /**
     * NKPRoomSet, NKPSetBase, NKPSetDisp, NKPTexSet and NKPGetTile return an Object that the
     * callers cast to ByteBuffer; a null result, or an exception from the call, is treated as no
     * buffer.
     */
    private static native void NKPClean();
    private static native void NKPDelTile();
    private static native int NKPGetInt(int param);
    private static native Object NKPGetTile(int tileW, int tileH);
    private static native void NKPInit();
    private static native void NKPRoomClean();
    private static native Object NKPRoomSet(int width, int height);
    private static native int NKPRotAdj(int adjust);
    private static native int NKPSclAdj(int ratio);
    private static native Object NKPSetBase(int baseX, int baseY, int baseWidth, int baseHeight);
    private static native void NKPSetCols(boolean reset, int colorShift, int colorReverse);
    private static native Object NKPSetDisp(int width, int height);
    private static native void NKPSetPace(int actPace, int actAmount,
                                          int roomSpeed, int roomDegrees);
    private static native void NKPSetParms(boolean tileCenter, boolean rooms,
                                           int surface, boolean autoRot, boolean autoZoom);
    private static native void NKPTexClean();
    private static native Object NKPTexSet(boolean force, int textureSize);
    private static native void NKPTileSft(int x, int y, boolean startNew,
                                          int direction, boolean smooth, int colorString);
    private static native void NKPWandInit(int wandSpeed, boolean tileAutoCurv);
    private static native void NKPWander(int degrees);

    public Context context;
    public Bitmap bitmap, previewBitmap, thumbBitmap;
    /**
     * These are views over memory returned by the native side. Each is rebuilt when its set method
     * runs; clearRoom drops roomBuffer, and releaseResources drops all four references.
     */
    public IntBuffer baseBuffer, dispBuffer, roomBuffer, texBuffer;
    public Resources resources;
    public SharedPreferences prefs;
    public Random random;
    public ByteOrder byteOrder;
    public Uri imageUri;

    /**
     * In this class hasShape gates shiftTile, lockScale gates adjustScale, smoothing is passed to
     * the native tile shift, and dirty is set true after each copy into bitmap. The auto, wand,
     * room, screen and button flags are read in loadPrefs and written in savePref.
     */
    public boolean
        autoCols, autoCurr, autoCent, autoRooms, autoRoam, autoWand, autoSurfs,
        bufferFailed, dirty, hasShape, lockScale, smoothing, fullScreen,
        remStat, remStatMsg, roomShapes, roamDefault, showButtons, buttonsActive,
        tileCenter, overscan, transButtons, wandRot, wandZoom,
        active, paused, busy, loading, saving, roaming, restarting, wandering;

    /**
     * The timeout values are assigned only in the constructor here; timerMs is recomputed from
     * actPace in setPace.
     */
    public long timeoutHigh, timeoutMid, timeoutLow, timeoutMax, timerMs;
    public long lastHigh, lastMid, lastLow, lastMax;

    public int
        actPace, actAmount, roomSpeed, roomDegrees,
        colSftOpt, colRevOpt, defRoomX, orientation, saveSlot,
        paramLevel, paramRange,
        imageSource, imageIndex, imageCount,
        drawableCount, drawableIdx;

    /**
     * The display size is changed only by setDisplaySize and starts at 0. randomizeLayout sizes
     * tiles from it, so a display size has to be set before that method runs.
     */
    private int width, height, textureSize;

    /**
     * setBaseSize always resets baseX and baseY to 0, radius is derived in setDisplaySize, and
     * randomizeLayout sets tileW, tileH, offsetX and offsetY.
     */
    int baseWidth, baseHeight, baseX, baseY, radius, offsetX, offsetY, tileW, tileH;
    int audioSource, audioCount, audioChoice;
    int defaultWidth, defaultHeight, defaultX, defaultY;
    int areaX, areaY, areaW, areaH;
    int frameX, frameY, frameW, frameH;
    int viewX, viewY, viewW, viewH;
    int gridArea;

    float scaleFactor, angleStep, cornerAngle, blendRatio, blendOffset;

    char shapeCode, edgeCode;
    short shapeVariant, shapeIndex, shapeOrder, shapeOffset;
    short shapeMode, shapeParam, scaleStep;
    short minStep, stepOffset, stepCount, stepLimit, widthPct, heightPct;
    short curvePct, curveMin, curveDir, gridCount, gridSize;
    boolean mirrorFlipX, mirrorFlipY, mirrorSwap, allowFlipX, allowFlipY, shuffle;
    public boolean mirrorChanged, autoMutate, generated, customImage;
    public int drawMode;

    public String statusText, imageDir, albumName, saveDir, audioDir, audioWhat;
    public int[] drawableIds, drawableThumbs, imageIds, audioIds;
    public String[] imagePaths, audioPaths;

    /**
     * Sets the defaults only. prefs and resources stay null until init, so savePref and loadPrefs
     * cannot run before init.
     */
    public KalPatt(Context srcContext) {
        context = srcContext;
        bitmap = null; previewBitmap = null; thumbBitmap = null;
        baseBuffer = null; dispBuffer = null; roomBuffer = null; texBuffer = null;
        random = new Random();
        active = false; paused = false; lockScale = false; busy = false; loading = false;
        hasShape = false; bufferFailed = false; saving = false; fullScreen = false;
        imageUri = null;
        restarting = false; wandering = false; smoothing = false;
        scaleFactor = 1.0f;
        // Every IntBuffer view in this class uses this order, so the ints read here match what the
        // native side wrote.
        byteOrder = ByteOrder.nativeOrder();
        timeoutHigh = 160000L;
        timeoutMid = 20000L;
        timeoutLow = 10000L;
        timeoutMax = 28000L;
        paramLevel = 0; paramRange = 0;
        defaultWidth = 300; defaultHeight = 300; defaultX = 0; defaultY = 0;
        angleStep = 0.2617994f; scaleStep = 1; cornerAngle = 90.0f; shapeParam = 1;
        areaX = -1; areaY = -1; areaW = 300; areaH = 220;
        frameX = -1; frameY = -1; frameW = 300; frameH = 220;
        blendRatio = 0.35f; blendOffset = 0.0f;
        minStep = 10; stepOffset = 0; stepCount = 25; stepLimit = 22;
        widthPct = 50; heightPct = 50;
        viewX = -1; viewY = -1; viewW = 300; viewH = 220;
        curvePct = 50; curveMin = 15; curveDir = 1;
        allowFlipX = true; allowFlipY = true;
        gridCount = 8; gridSize = 175; gridArea = 6750;
        shapeMode = 1;
        statusText = ""; imageDir = ""; albumName = ""; saveDir = "";
        drawableIds = null; drawableThumbs = null;
        drawableCount = 0; drawableIdx = 0;
        imagePaths = null; imageIds = null; imageCount = 0;
        audioPaths = null; audioIds = null;
        audioSource = 0; audioCount = 0;
        shuffle = true;
        timerMs = 100L;
    }

    /**
     * Collects readable storage directories in this order: the EXTERNAL_STORAGE, SECONDARY_STORAGE
     * and EMULATED_STORAGE_TARGET environment variables, the sibling folders of the primary
     * external storage directory, the topmost readable ancestor of each app-specific files
     * directory, and mount points read from the "mount" command. Entries from the environment
     * variables are added without an overlap test. Each later candidate is skipped when its path
     * equals a listed path (ignoring case), contains one, or is contained in one. Returns an empty
     * list when external storage is not mounted.
     */
    public ArrayList<File> listStorageRoots() {
        ArrayList<File> volumes;
        String sState, sPath, sSep;
        File efsRoot, efsTest;
        volumes = new ArrayList<>();
        sState = Environment.getExternalStorageState();
        // Make sure the media state is good for reading at least
        if (!(Environment.MEDIA_MOUNTED.equals(sState) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(sState)))
            return volumes;
        // Look at the environment variable "EXTERNAL_STORAGE"
        sPath = System.getenv("EXTERNAL_STORAGE");
        if (sPath != null && !sPath.isEmpty()) {
            efsTest = new File(sPath);
            if (efsTest.exists() && efsTest.canRead()) {
                volumes.add(efsTest);
            }
        }
        // Look at the environment variable "SECONDARY_STORAGE"
        sPath = System.getenv("SECONDARY_STORAGE");
        if (sPath != null && !sPath.isEmpty()) {
            // A value containing ':' is treated as a colon-separated path list, and each entry is
            // tested for existence and readability on its own.
            if (sPath.contains(":")) {
                sSep = ":";
                for (String token: sPath.split(sSep)) {
                    efsTest = new File(token);
                    if (efsTest.exists() && efsTest.canRead()) {
                        volumes.add(efsTest);
                    }
                }
            }
            else {
                efsTest = new File(sPath);
                if (efsTest.exists() && efsTest.canRead()) {
                    volumes.add(efsTest);
                }
            }
        }
        // Look at the environment variable "EMULATED_STORAGE_TARGET"
        sPath = System.getenv("EMULATED_STORAGE_TARGET");
        if (sPath != null && !sPath.isEmpty()) {
            if (sPath.contains(":")) {
                sSep = ":";
                for (String token: sPath.split(sSep)) {
                    efsTest = new File(token);
                    if (efsTest.exists() && efsTest.canRead()) {
                        volumes.add(efsTest);
                    }
                }
            }
            else {
                efsTest = new File(sPath);
                if (efsTest.exists() && efsTest.canRead()) {
                    volumes.add(efsTest);
                }
            }
        }
        // Step One, establish a baseline
        efsRoot = Environment.getExternalStorageDirectory();
        if (efsRoot != null) {
            sPath = efsRoot.getAbsolutePath();
            // The leading '/' is removed so that split does not produce an empty first element; a
            // trailing '/' is removed next.
            if (sPath != null && sPath.length() > 1 && sPath.startsWith("/"))
                sPath = sPath.substring(1, sPath.length());
            // Chop off any final '/'
            if (sPath != null && sPath.endsWith("/"))
                sPath = sPath.substring(0, sPath.length()-1);
            // Climb up to the top level directory of the path
            String[] eArr = sPath.split("/");
            // eLen is the number of path parts less one, so the loop climbs that many parents and
            // ends at the top-level folder. Example: "/storage/emulated/0" becomes
            // "storage/emulated/0", which has three parts, so two climbs end at "/storage". The
            // loop stops early if a parent is null.
            int eLen = eArr.length;
            eLen--;
            efsTest = efsRoot;
            for (int e = 0; e < eLen; e++) {
                File efsParent = efsTest.getParentFile();
                if (efsParent == null) {
                    break;
                }
                efsTest = efsParent;
            }
            // Step Two, collect the other folders at that level (none if it cannot be listed)
            File[] efsTops = efsTest.listFiles();
            if (efsTops != null) for (File efsTest1 : efsTops) {
                if (efsTest1.exists()) {
                    // A compareTo result of 0 means the entry is the primary directory itself,
                    // which is skipped in this step.
                    if (efsTest1.compareTo(efsRoot) != 0) {
                        boolean bAdd = true;
                        int bLen = volumes.size();
                        sPath = efsTest1.getAbsolutePath();
                        for (int e = 0; e < bLen; e++) {
                            sSep = volumes.get(e).getAbsolutePath();
                            // The overlap test works on substrings. "/storage/emulated" is
                            // rejected when "/storage/emulated/0" is already listed, and so is any
                            // path that merely contains a listed path as text.
                            if (sPath.equalsIgnoreCase(sSep) ||
                                    sPath.contains(sSep) ||
                                    sSep.contains(sPath))
                                bAdd = false;
                        }
                        if (bAdd)
                            volumes.add(efsTest1);
                    }
                }
            }
        }
        // The topmost readable parent of each app-specific storage directory
        File[] cDirs = ContextCompat.getExternalFilesDirs(context, null);
        // ContextCompat.getExternalFilesDirs can return null entries for volumes that are
        // unavailable, and the null check skips them.
        for (File eDir: cDirs) {
            if (eDir != null && eDir.exists() && eDir.canRead()) {
                boolean wShow = true;
                while (wShow) {
                    File eParent = eDir.getParentFile();
                    // The climb stops at the first parent that is null, missing, unreadable, or
                    // whose path is two characters or shorter, so "/" itself is never reached.
                    // With readable parents all the way up, the climb ends at a one-level folder
                    // such as "/storage".
                    if (eParent != null && eParent.exists() && eParent.canRead() &&
                            eParent.getAbsolutePath().length() > 2) {
                        eDir = eParent;
                        continue;
                    }
                    // After the climb the overlap test runs once. wShow is cleared either by an
                    // overlap or right after adding, and that ends the while loop.
                    int bLen = volumes.size();
                    sSep = eDir.getAbsolutePath();
                    for (int e = 0; e < bLen; e++) {
                        sPath = volumes.get(e).getAbsolutePath();
                        if (sSep.equalsIgnoreCase(sPath) ||
                                sSep.contains(sPath) ||
                                sPath.contains(sSep))
                            wShow = false;
                    }
                    if (wShow) {
                        volumes.add(eDir);
                        wShow = false;
                    }
                }
            }
        }
        // Get the output of the mount command
        String sEach = "";
        try {
            // Runs "mount" with stderr merged into stdout; if the process fails to start or to be
            // read, sEach stays empty and this whole step is skipped.
            Process sp = new ProcessBuilder().command("mount")
                    .redirectErrorStream(true).start();
            // The output is read after the process has ended, in chunks of 1024 bytes, each
            // decoded with the platform default charset.
            sp.waitFor();
            InputStream is = sp.getInputStream();
            byte[] bArr = new byte[1024];
            int bRead;
            while ((bRead = is.read(bArr)) != -1) {
                sEach += new String(bArr, 0, bRead);
            }
            is.close();
        } catch (Exception e) {}
        if (!sEach.trim().isEmpty()) {
            String[] sLines = sEach.split("\n");
            // Only *vold* or *media_rw* mounts of known file systems, read-write
            for (String sLine : sLines) {
                // Lines that contain "asec" in any case are dropped before the pattern test.
                if (sLine.toLowerCase(Locale.US).contains("asec")) {
                    continue;
                }
                // A kept line must contain "vold" or "media_rw", later one of the listed
                // file-system names, and later still "rw", all matched ignoring case. Example:
                // "/dev/block/vold/public /mnt/media_rw/card vfat rw,dirsync" matches.
                if (!sLine.matches("(?i).*(vold|media_rw).*(sdcard|vfat|ntfs|exfat|" +
                        "fat32|ext3|ext4).*rw.*")) {
                    continue;
                }
                // We have a line indicating removable storage
                for (String sWord : sLine.split(" ")) {
                    // Within a kept line, only words that start with '/' and do not contain "vold"
                    // are candidates. In the example line only "/mnt/media_rw/card" remains, and
                    // it is added unless it overlaps a listed path.
                    if (!sWord.startsWith("/") ||
                            sWord.toLowerCase(Locale.US).contains("vold")) {
                        continue;
                    }
                    int bLen = volumes.size();
                    boolean wOut = true;
                    // Skip paths already covered
                    for (int b = 0; b < bLen; b++) {
                        sSep = volumes.get(b).getAbsolutePath();
                        if (sWord.equalsIgnoreCase(sSep) ||
                                sWord.contains(sSep) ||
                                sSep.contains(sWord))
                            wOut = false;
                    }
                    if (wOut) {
                        volumes.add(new File(sWord));
                    }
                }
            }
        }
        return volumes;
    }

    /**
     * Asks the native side for a room buffer of the given size. A null result or an exception
     * leaves roomBuffer null.
     */
    public void setRoomBuffer(int width, int height) {
        ByteBuffer bb = null;
        try {
            bb = (ByteBuffer)NKPRoomSet(width, height);
        } catch (Exception ex) { }
        if (bb == null)
            roomBuffer = null;
        else
            roomBuffer = bb.order(byteOrder).asIntBuffer();
    }

    /**
     * With doSave, each argument that differs from its field is stored and persisted under code
     * 101, 102, 111 or 112, and unchanged values write nothing. Without doSave the arguments are
     * ignored and the current fields are re-sent, which is how init calls it.
     */
    public void setPace(int SpeedPace, int SpeedAmount,
                        int RoomSpeed, int RoomDegrees, boolean doSave) {
        if (doSave) {
            if (SpeedPace != actPace) {
                actPace = SpeedPace; savePref(101);
            }
            if (SpeedAmount != actAmount) {
                actAmount = SpeedAmount; savePref(102);
            }
            if (RoomSpeed != roomSpeed) {
                roomSpeed = RoomSpeed; savePref(111);
            }
            if (RoomDegrees != roomDegrees) {
                roomDegrees = RoomDegrees; savePref(112);
            }
        }
        // The clamp changes only the fields, after any saving, so a 0 held in preferences runs as
        // 1 each time it is loaded.
        if (actPace < 1) {
            actPace = 1;
        }
        if (actAmount < 1) {
            actAmount = 1;
        }
        if (roomSpeed < 1) {
            roomSpeed = 1;
        }
        if (roomDegrees < 1) {
            roomDegrees = 1;
        }
        // A higher pace gives a shorter timer. actPace 7, the loadPrefs default, gives (9 - 7) *
        // 25 = 50; actPace 1 gives 200; actPace 9 gives 0.
        timerMs = ((9 - actPace) * 25);
        try {
            NKPSetPace(actPace, actAmount, roomSpeed, roomDegrees);
        } catch (Exception ex) { }
    }

    /**
     * Has the native side shift the tile by x and y, then writes the result into the shared
     * bitmap. The set methods call it with (0, 0, true, 0) to render a first frame. strength is
     * passed as the native direction argument, and the colour argument is always -1 here. Nothing
     * happens without a shape, a live bitmap and a display buffer.
     */
    public void shiftTile(int x, int y, boolean shiftStart, int strength) {
        if (!hasShape || bitmap == null || bitmap.isRecycled())
            return;
        if (dispBuffer == null)
            return;
        try {
            NKPTileSft(x, y, shiftStart, strength, smoothing, -1);
        } catch (Exception ex) { }
        // copyPixelsFromBuffer reads from the buffer's current position and advances it. The
        // rewind makes each copy start at the first pixel; without it a second copy would run past
        // the end and fail.
        dispBuffer.rewind();
        try {
            bitmap.copyPixelsFromBuffer(dispBuffer);
        } catch (Exception ex) { }
        dirty = true;
    }

    /**
     * Fills audioIds with MediaStore track ids when Choice is below 4, or audioPaths with files
     * under audioDir for any other Choice, and sets audioCount. Choice 1 reads the playlist whose
     * id is Value, 2 the artist named by Value and 3 the album named by Value. Choice 0, an empty
     * Value, or a query with no rows falls back to every track flagged as music. Finally
     * audioChoice is kept if it indexes the new list, and is otherwise redrawn.
     */
    public void loadSongs(int Choice, String Value) {
        audioCount = 0; audioPaths = null; audioIds = null;
        String pSel = "";
        if (Choice < 4) {
            String[] rowArr = { "title","artist","album","_data","_id" };
            Cursor cur;
            if (Choice > 0 && Value != null && !Value.equals("")) {
                Uri pUri; String[] args; String sortOrder;
                // An id that cannot be parsed, or a negative id, gives no URI. With no cursor,
                // audioCount stays 0 and the fallback to all music runs.
                if (Choice == 1) {
                    // A playlist, given by its ID
                    long longValue = -1L;
                    try {
                        longValue = Long.parseLong(Value);
                    } catch (Throwable ex) { }
                    if (longValue > -1) {
                        try {
                            pUri = MediaStore.Audio.Playlists.Members
                                    .getContentUri("external", longValue);
                        } catch (Throwable ex) {
                            pUri = null;
                        }
                    } else {
                        pUri = null;
                    }
                    sortOrder = "play_order ASC";
                    args = null;
                } else {
                    // The query selection matches the artist or album exactly. The sort keeps the
                    // tracks of one artist or album together.
                    pUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    args = new String[] { Value };
                    if (Choice == 2) {
                        pSel = "artist=?";
                        sortOrder = "artist ASC, album ASC, title ASC";
                    } else {
                        pSel = "album=?";
                        sortOrder = "album ASC, artist ASC, title ASC";
                    }
                }
                if (pUri != null) {
                    try {
                        cur = context.getContentResolver().query(pUri,
                                Choice == 1 ? new String[] { "audio_id" } : rowArr, pSel, args, sortOrder);
                    } catch (Throwable ex) {
                        cur = null;
                    }
                } else {
                    cur = null;
                }
                if (cur != null)
                    audioCount = cur.getCount();
            } else {
                cur = null;
            }
            // Nothing chosen or found: fall back to all music
            if (audioCount < 1) {
                // The empty cursor from the first query is closed before the fallback query
                // replaces it.
                if (cur != null)
                    cur.close();
                Uri pUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                cur = null;
                try {
                    cur = context.getContentResolver().query(pUri, rowArr,
                            "is_music != 0", null, "artist ASC, album ASC, title ASC");
                } catch (Throwable ex) { }
                if (cur != null)
                    audioCount = cur.getCount();
            }
            if (cur != null && audioCount > 0) {
                int row = -1;
                try {
                    // A playlist's members carry the track's id as "audio_id".
                    row = cur.getColumnIndexOrThrow(cur.getColumnIndex("audio_id") > -1 ? "audio_id" : "_id");
                } catch (Throwable ex) { }
                boolean bListBreak = false;
                // The artist or album filter runs again here with equalsIgnoreCase, including on
                // the all-music fallback cursor. Example: Choice 2 with Value "blue" finds no rows
                // under the exact query, falls back to all music, and then keeps only tracks whose
                // artist is "Blue" in any case. If nothing matches, every music track is taken.
                if (row > -1 && (Choice == 2 || Choice == 3) && Value != null) {
                    int artRow = -1;
                    try {
                        if (Choice == 2)
                            artRow = cur.getColumnIndexOrThrow("artist");
                        else
                            artRow = cur.getColumnIndexOrThrow("album");
                    } catch (Throwable ex) { }
                    // Count the tracks of the chosen artist or album
                    int matches = 0;
                    // The first pass only counts matches so that audioIds can be sized exactly;
                    // the second pass fills it in cursor order.
                    if (artRow > -1 && cur.moveToFirst()) {
                        for (int t = 0; t < audioCount; t++) {
                            cur.moveToPosition(t);
                            if (Value.equalsIgnoreCase(cur.getString(artRow)))
                                matches++;
                        }
                    }
                    if (matches > 0) {
                        audioIds = new int[matches];
                        int audRow = 0;
                        for (int t = 0; t < audioCount; t++) {
                            cur.moveToPosition(t);
                            if (Value.equalsIgnoreCase(cur.getString(artRow))) {
                                audioIds[audRow] = cur.getInt(row);
                                audRow++;
                            }
                        }
                        audioCount = matches;
                        bListBreak = true;
                    }
                }
                // A cursor with neither id column yields no tracks. Otherwise, when no filtered
                // list was built, the id of every row is taken in the query's sort order.
                if (row == -1)
                    audioCount = 0;
                else if (!bListBreak) {
                    // Take every track of the cursor
                    audioIds = new int[audioCount];
                    for (int t = 0; t < audioCount; t++) {
                        cur.moveToPosition(t);
                        audioIds[t] = cur.getInt(row);
                    }
                }
            }
            if (cur != null)
                cur.close();
        }
        else if (!audioDir.equals("")) {
            // The folder source needs mounted storage and an existing directory. If either is
            // missing, the method returns with audioCount 0 and never reaches the audioChoice
            // update at the end.
            String STATE = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(STATE) &&
                    !Environment.MEDIA_MOUNTED_READ_ONLY.equals(STATE))
                return;
            File audioFolder = new File(audioDir);
            if (!audioFolder.exists() || !audioFolder.isDirectory())
                return;
            ArrayList<File> kFiles = new ArrayList<>();
            ArrayList<File> kFolders = new ArrayList<>();
            kFolders.add(audioFolder.getAbsoluteFile());
            // Each folder's subfolders are inserted at the front of kFolders in listing order, so
            // a folder's whole subtree is scanned before its later siblings, depth first. Files
            // are kept in that visiting order.
            while (kFolders.size() > 0) {
                File[] files = kFolders.get(0).listFiles();
                kFolders.remove(0);
                if (files != null) {
                    int path = 0;
                    int first = kFiles.size();
                    for (File file: files) {
                        // Unreadable entries and hidden folders are skipped without ending the
                        // scan; only a ".nomedia" file ends it, and drops the files already taken
                        // from this folder.
                        if (!file.canRead())
                            continue;
                        if (file.isDirectory()) {
                            // A hidden folder is passed over
                            if (file.getName().startsWith("."))
                                continue;
                            kFolders.add(path, file.getAbsoluteFile());
                            path++;
                        } else {
                            String name = file.getName().toLowerCase();
                            // A ".nomedia" file ends the scan of this folder
                            if (name.equals(".nomedia")) {
                                // Subfolders of this folder that were queued before the ".nomedia"
                                // file was met are still scanned later.
                                kFiles.subList(first, kFiles.size()).clear();
                                break;
                            }
                            // Extensions are matched on the lower-cased name, so "SONG.MP3"
                            // counts. Unlike loadImages, no size limit applies here.
                            if (name.endsWith(".mp3") ||
                                    name.endsWith(".ogg") ||
                                    name.endsWith(".flac") ||
                                    name.endsWith(".aac") ||
                                    name.endsWith(".3gp") ||
                                    name.endsWith(".m4a") ||
                                    name.endsWith(".mid"))
                                kFiles.add(file);
                        }
                    }
                }
            }
            if (kFiles.size() > 0) {
                audioCount = kFiles.size();
                audioPaths = new String[audioCount];
                for (int t = 0; t < audioCount; t++)
                    audioPaths[t] = kFiles.get(t).getAbsolutePath();
            }
        }
        // Example: with 40 tracks a saved choice of 12 is kept, while -1, the loadPrefs default,
        // becomes a random index from 0 to 39 when shuffle is on and 0 otherwise. With no tracks
        // the choice becomes 0.
        if (audioChoice < 0 || audioChoice >= audioCount) {
            if (shuffle && audioCount > 1)
                audioChoice = random.nextInt(audioCount);
            else
                audioChoice = 0;
        }
    }

    /**
     * Forwards the wand speed and curve flag to the native side; an exception is ignored.
     */
    public void initWand(int WandSpeed, boolean TileAutoCurv) {
        try {
            NKPWandInit(WandSpeed, TileAutoCurv);
        } catch (Exception ex) { }
    }

    /**
     * Must run before savePref, loadPrefs or either loader, because it stores resources and prefs.
     * A drawableCount of 0 marks a first call, which loads the preferences. A later call keeps the
     * settings already in the fields and only rebuilds the built-in image lists. In both cases the
     * current pace is re-sent to the native side.
     */
    public void init(Resources res, SharedPreferences pref) {
        boolean Changing;
        resources = res; prefs = pref;
        try {
            NKPInit();
        } catch (Exception ex) { }
        if (drawableCount == 0) {
            loadPrefs();
            // For storage and gallery sources the image list starts empty, and loadImages fills
            // it.
            if (imageSource > 0)
                imageCount = 0;
            Changing = true;
        } else {
            drawableCount = 0;
            drawableIds = null;
            drawableThumbs = null;
            Changing = false;
        }
        setPace(actPace, actAmount, roomSpeed, roomDegrees, false);
        // Runtime storage permission applies above API level 22. Both sources are set to 0 in the
        // fields only, and nothing is saved.
        if (Build.VERSION.SDK_INT > 22) {
            // Without storage permission, fall back to the built-in sources
            if (ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE")
                    != PackageManager.PERMISSION_GRANTED) {
                imageSource = 0;
                audioSource = 0;
            }
        }
        // Collect the built-in images, with their thumbnails where present
        Field[] declaredFields = R.drawable.class.getFields();
        if (declaredFields.length > 0) {
            String id = context.getPackageName();
            int[] fullId; fullId = new int[declaredFields.length];
            int[] thumbId; thumbId = new int[declaredFields.length];
            for (Field field: declaredFields) {
                String string = field.getName();
                if (string.startsWith("wzk")) {
                    fullId[drawableCount] =
                            resources.getIdentifier(string, "drawable", id);
                    // getIdentifier returns 0 when no such resource exists, and below the full
                    // image then stands in as its own thumbnail.
                    thumbId[drawableCount] =
                            resources.getIdentifier("t"+string, "drawable", id);
                    drawableCount++;
                }
            }
            if (drawableCount > 0) {
                drawableIds = new int[drawableCount];
                drawableThumbs = new int[drawableCount];
                for (int count = 0; count < drawableCount; count++) {
                    drawableIds[count] = fullId[count];
                    if (thumbId[count] == 0)
                        drawableThumbs[count] = fullId[count];
                    else
                        drawableThumbs[count] = thumbId[count];
                }
            }
            // Only a first call checks drawableIdx. A saved index out of range, such as the -1
            // default, is replaced by a random built-in image.
            if (Changing) {
                if (drawableCount > 0) {
                    if (drawableIdx < 0 || drawableIdx >= drawableCount)
                        drawableIdx = random.nextInt(drawableCount);
                }
            }
        }
    }

    /**
     * The shape character picks the mirror tool: 84 and 82 as commented, and the MirDim tool for
     * any other value. With fillOnly, configure runs before execute; otherwise only execute runs.
     * The shape flag is then set and a first frame is drawn.
     */
    public void setMirror(short type, char shape, boolean fillOnly) {
        KalBaseTool mir;
        // Choose the mirror type
        if (shape == 84) {
            // T == Triangle
            mir = new MirTri(this, shape, type);
        }
        else if (shape == 82) {
            // R == Rectangle
            mir = new MirRec(this, shape, type);
        }
        else
            mir = new MirDim(this, shape, type);
        if (fillOnly)
            mir.configure();
        mir.execute();
        hasShape = true;
        // After *all* changes
        smoothing = false;
        shiftTile(0, 0, true, 0);
    }

    /**
     * Maps each code in funIds to a tool. The forms commented as Full pass a mode of 0, and the
     * rest pass shapeMode. An unknown code returns before anything changes.
     */
    public void setShape(short type, boolean resetOnly) {
        KalTool shape;
        // Choose the tool
        if (type == 1100)
            // Full Ring
            shape = new FunRing(this, type, (short)0);
        else if (type == 1101)
            // Ring
            shape = new FunRing(this, type, shapeMode);
        else if (type == 1110)
            // Full Oval
            shape = new FunOval(this, type, (short)0);
        else if (type == 1111)
            // Oval
            shape = new FunOval(this, type, shapeMode);
        else if (type == 1200)
            // Full Square
            shape = new FunBox(this, type, (short)0);
        else if (type == 1202)
            // Square
            shape = new FunBox(this, type, shapeMode);
        else if (type == 1220)
            // Full Rectangle
            shape = new FunRect(this, type, (short)0);
        else if (type == 1222)
            // Rectangle
            shape = new FunRect(this, type, shapeMode);
        else if (type == 1300)
            // Full Triangle
            shape = new FunEqTri(this, type, (short)0);
        else if (type == 1303)
            // Triangle
            shape = new FunEqTri(this, type, shapeMode);
        else if (type == 1330)
            // Full Right Triangle
            shape = new FunRtTri(this, type, (short)0);
        else if (type == 1333)
            // Right Triangle
            shape = new FunRtTri(this, type, shapeMode);
        else if (type == 1400)
            // Full Diamond
            shape = new FunDiam(this, type, (short)0);
        else if (type == 1404)
            // Diamond
            shape = new FunDiam(this, type, shapeMode);
        else if (type == 1550)
            // Spike
            shape = new FunSpike(this, type, shapeMode);
        else if (type == 1500)
            // Cone
            shape = new FunCone(this, type, shapeMode);
        else
            return;
        // Either reset or execute runs, and configure always runs after it; set3DShape swaps these
        // two roles.
        if (resetOnly)
            shape.reset();
        else
            shape.execute();
        shape.configure();
        hasShape = true;
        // After *all* changes
        smoothing = false;
        shiftTile(0, 0, true, 0);
    }

    public void setColors(boolean reset, int colSft, int colRev) {
        try {
            NKPSetCols(reset, colSft, colRev);
        } catch (Exception ex) { }
    }

    /**
     * Picks a random tile size and offset for the current display. t2 is a quarter of the longer
     * side, raised to a third of the shorter side when smaller. t3 is half the longer side, capped
     * at half the shorter side. Example: a 1080×1920 portrait display gives t2 = 480 and t3 = 540.
     * With equilateral the second side follows from the first at 60 degrees, with twoSizes it is
     * drawn on its own, and otherwise the tile is square.
     */
    public void randomizeLayout(boolean twoSizes, boolean equilateral) {
        int mV, t2, t3, t4;
        float fraction;
        boolean landscape = width > height;
        // Size limits: t2 minimum, t3 maximum
        if (landscape) {
            t2 = width / 4;
            t3 = width / 2;
            if (t3 > height / 2)
                t3 = height / 2;
            t4 = height;
        } else {
            t2 = height / 4;
            t3 = height / 2;
            if (t3 > width / 2)
                t3 = width / 2;
            t4 = width;
        }
        // No smaller than a third of the shorter side
        if (t2 < t4 / 3)
            t2 = t4 / 3;
        // Half the time one side is a whole fraction of the display; the other half, any size
        // between the limits.
        if (random.nextInt(2) > 0) {
            if (random.nextInt(2) > 0) {
                // Height first
                mV = (landscape ? random.nextInt(1) : random.nextInt(2)) + 2;
                // In landscape random.nextInt(1) is always 0, so the height is half the display;
                // in portrait it is a half or a third. Example: a height of 1920 gives 960 or 640,
                // and both are clamped to t3 = 540.
                tileH = height / mV;
                if (tileH < t2)
                    tileH = t2;
                else if (tileH > t3)
                    tileH = t3;
                // Example: tileH 540 gives tileW = (int)(540 / 0.866 + 0.5) = 624 before the
                // aspect check. The width is not clamped to t3 in this branch.
                if (equilateral) {
                    // Width from height at 60 degrees
                    tileW = (int) (tileH / Math.sin(1.0471975803375244) + 0.5);
                } else if (twoSizes) {
                    if (random.nextInt(2) > 0) {
                        mV = (landscape ? random.nextInt(3) : random.nextInt(2)) + 2;
                        tileW = width / mV;
                    } else {
                        // 66% to 109% of the height
                        fraction = (random.nextInt(44) + 66) * 0.01f;
                        // nextInt(44) + 66 ranges from 66 to 109, so tileW is 66% to 109% of tileH
                        // before clamping.
                        tileW = (int) (tileH * fraction + 0.5f);
                    }
                    if (tileW < t2)
                        tileW = t2;
                    else if (tileW > t3)
                        tileW = t3;
                } else {
                    tileW = tileH;
                }
            } else {
                // Width first
                mV = (landscape ? random.nextInt(3) : random.nextInt(2)) + 2;
                tileW = width / mV;
                if (tileW < t2)
                    tileW = t2;
                else if (tileW > t3)
                    tileW = t3;
                // Example: tileW 500 gives tileH = (int)(500 * 0.866 + 0.5) = 433.
                if (equilateral) {
                    // Height from width at 60 degrees
                    tileH = (int) (tileW * Math.sin(1.0471975803375244) + 0.5);
                } else if (twoSizes) {
                    if (random.nextInt(2) > 0) {
                        mV = (landscape ? random.nextInt(2) : random.nextInt(4)) + 2;
                        tileH = height / mV;
                    } else {
                        // 66% to 109% of the width
                        fraction = (random.nextInt(44) + 66) * 0.01f;
                        tileH = (int) (tileW * fraction + 0.5f);
                    }
                    if (tileH < t2)
                        tileH = t2;
                    else if (tileH > t3)
                        tileH = t3;
                } else {
                    tileH = tileW;
                }
            }
        }
        else {
            // Anywhere within the limits
            mV = t3 - t2;
            if (mV < 10) mV = 10;
            // mV is the span t3 - t2, at least 10, so tileW falls in [t2, t2 + mV). A 1080×1920
            // portrait display gives a span of 60 and a tileW from 480 to 539. When the real span
            // is under 10, tileW can exceed t3.
            tileW = random.nextInt(mV) + t2;
            if (equilateral) {
                tileH = (int) (tileW * Math.sin(1.0471975803375244) + 0.5);
            } else if (twoSizes) {
                tileH = t2 + random.nextInt(mV);
                if (tileH > t3) tileH = t3;
            } else {
                tileH = tileW;
            }
        }
        // Keep the aspect ratio within 1.5
        if (tileW > tileH) {
            // Neither side may be more than 1.5 times the other. Example: tileW 600 with tileH 300
            // becomes 450.
            if ((float) tileW / tileH > 1.5f)
                tileW = (int) (tileH * 1.5f + 0.5f);
        } else if ((float) tileH / tileW > 1.5f) {
            tileH = (int) (tileW * 1.5f + 0.5f);
        }
        // Offsets up to the size less a third of the tile
        t2 = width - (tileW / 3);
        // Offsets fall in [0, size - tile / 3). Example: width 1080 and tileW 540 give offsetX
        // from 0 to 899. Only the vertical bound is raised to at least 1.
        offsetX = random.nextInt(t2);
        t2 = height - (tileH / 3);
        if (t2 < 1) t2 = 1;
        offsetY = random.nextInt(t2);
    }

    /**
     * Returns whether a texture buffer exists after the call. Example: the first call with size
     * 256 forces a load, while a later call with 256 passes force as false and keeps the old
     * buffer if the reply is null.
     */
    public boolean setTexture(int size) {
        boolean newLoad; ByteBuffer bb; newLoad = false; bb = null;
        // A reload is forced only when there is no texture yet or the size changes; otherwise the
        // native side may return null to mean "unchanged".
        if (texBuffer == null || size != textureSize)
            newLoad = true;
        textureSize = size;
        try {
            bb = (ByteBuffer)NKPTexSet(newLoad, textureSize);
        } catch (Exception ex) { }
        // After a forced load a null reply clears texBuffer; without a forced load, only a
        // non-null reply replaces it.
        if (newLoad || bb != null) {
            if (bb != null)
                texBuffer = bb.order(byteOrder).asIntBuffer();
            else
                texBuffer = null;
        }
        return texBuffer != null;
    }

    /**
     * Applies a rotation adjustment on the native side and copies the result into bitmap. Returns
     * the native angle, or 0 when there is no live bitmap or display buffer, so a 0 does not by
     * itself mean the display is unrotated.
     */
    public int adjustRotation(int degrees) {
        if (bitmap == null || bitmap.isRecycled())
            return 0;
        if (dispBuffer == null)
            return 0;
        int angle;
        try {
            // If the adjustment throws, the value returned is read from NKPGetInt(23), and the
            // display is still recopied.
            angle = NKPRotAdj(degrees);
        } catch (Exception ex) {
            angle = NKPGetInt(23);
        }
        dispBuffer.rewind();
        try {
            bitmap.copyPixelsFromBuffer(dispBuffer);
        } catch (Exception ex) { }
        dirty = true;
        return angle;
    }

    /**
     * Turns the image in imageUri into an album source. It finds the image's bucket name and id,
     * lists every image of that bucket into imageIds, points imageIndex at the chosen image, and
     * saves source 11, the album name and the index. Nothing changes if the image cannot be
     * resolved through MediaStore.
     */
    public void selectAlbum() {
        if (imageUri == null || context == null)
            return;
        Cursor eCur = null;
        String[] projection = {
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID
        };
        String scheme = imageUri.getScheme();
        String authority = imageUri.getAuthority();
        // A media documents URI carries a document id of the form "type:number", and the part
        // after ':' is the MediaStore _id used in the query. Other content URIs, and those with no
        // scheme, are queried directly; a file URI yields no cursor.
        if (Build.VERSION.SDK_INT >= 19 && authority != null &&
                authority.equals("com.android.providers.media.documents")) {
            // A document: look the image up by its media ID
            String id = DocumentsContract.getDocumentId(imageUri);
            String[] split = id.split(":");
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] args2 = new String[] { split[1] };
            try {
                eCur = context.getContentResolver()
                    .query(uri, projection, "_id=?", args2, null);
            } catch (Throwable ex) { }
        } else if (scheme == null || scheme.equals("content")) {
            try {
                eCur = context.getContentResolver().query(imageUri, projection, null, null, null);
            } catch (Throwable ex) { }
        }
        // Get the album and ID of the chosen image
        String albumPath = "";
        int imageId = 0;
        boolean found = false;
        if (eCur != null) {
            int hRow = -1;
            try {
                hRow = eCur.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
            } catch (Throwable ex) { }
            int iRow = -1;
            try {
                iRow = eCur.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            } catch (Throwable ex) { }
            // Only the first row is read. A missing column or an empty cursor leaves found false.
            if (hRow > -1 && iRow > -1 && eCur.moveToFirst()) {
                albumPath = eCur.getString(hRow);
                imageId = eCur.getInt(iRow);
                found = true;
            }
            eCur.close();
        }
        if (found) {
            String[] args2 = new String[] { albumPath };
            Cursor aCur = null;
            try {
                // This query and its path sort are the same ones loadImages uses for source 11, so
                // both lists come out in the same order.
                aCur = context.getContentResolver()
                    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            projection, "bucket_display_name=?", args2,
                            MediaStore.Images.Media.DATA + " ASC");
            } catch (Throwable ex) { }
            if (aCur != null) {
                int nCount = aCur.getCount();
                if (nCount > 0) {
                    int iRow = -1;
                    try {
                        iRow = aCur.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                    } catch (Throwable ex) { }
                    if (iRow > -1 && aCur.moveToFirst()) {
                        int nIdx = -1;
                        imageCount = nCount;
                        imageIds = null; imagePaths = null;
                        imageIds = new int[imageCount];
                        // List the album, noting where the chosen image is
                        for (int cCount = 0; cCount < imageCount; cCount++) {
                            aCur.moveToPosition(cCount);
                            int id = aCur.getInt(iRow);
                            imageIds[cCount] = id;
                            if (id == imageId)
                                nIdx = cCount;
                        }
                        imageSource = 11;
                        albumName = albumPath;
                        // If the chosen id is not found in the bucket list, the index falls back
                        // to the first image.
                        imageIndex = nIdx >= 0 ? nIdx : 0;
                        if (prefs != null) {
                            SharedPreferences.Editor edit = null;
                            try {
                                edit = prefs.edit();
                            } catch (Throwable ex) { }
                            // Writes the same keys as savePref codes 2, 7 and 6; with imageSource
                            // 11, code 6 would also store imageIndex.
                            if (edit != null) {
                                edit.putInt("ImgSrc", imageSource);
                                edit.putString("GalAlb", albumName);
                                edit.putInt("ImgX", imageIndex);
                                edit.apply();
                            }
                        }
                    }
                }
                aCur.close();
            }
        }
    }

    /**
     * Places the base at 0,0 with the new size and fetches its native buffer. A null result sets
     * bufferFailed and drops baseBuffer. When previewBitmap is live, its pixels are copied into
     * the base buffer.
     */
    public void setBaseSize(int newWidth, int newHeight) {
        bufferFailed = false;
        baseX = baseY = 0;
        baseWidth = newWidth;
        baseHeight = newHeight;
        ByteBuffer bb = null;
        try {
            bb = (ByteBuffer)NKPSetBase(baseX, baseY, baseWidth, baseHeight);
        } catch (Exception ex) { }
        if (bb == null) {
            bufferFailed = true;
            baseBuffer = null;
        } else {
            baseBuffer = bb.order(byteOrder).asIntBuffer();
            if (previewBitmap != null) {
                if (!previewBitmap.isRecycled()) {
                    try {
                        previewBitmap.copyPixelsToBuffer(baseBuffer);
                    } catch (Exception ex) { }
                }
                // copyPixelsToBuffer advances the position, and the rewind lets later readers of
                // baseBuffer start at the first pixel. The rewind also runs when the preview was
                // already recycled.
                baseBuffer.rewind();
            }
        }
    }

    /**
     * Accepts the codes in kalIds plus 30 and 33. The Full forms pass 0 and the rest pass
     * shapeParam, which starts at 1. An unknown code returns before anything changes.
     */
    public void setPattern(short type, boolean resetOnly) {
        OffsetTool shape;
        // Choose the tool
        if (type == 10)
            // Full Equilateral Triangle
            shape = new KalEqTri(this, type, (short)0);
        else if (type == 11)
            // Equilateral Triangle
            shape = new KalEqTri(this, type, shapeParam);
        else if (type == 20)
            // Full Right Triangle
            shape = new KalRtTri(this, type, (short)0);
        else if (type == 21)
            // Right Triangle
            shape = new KalRtTri(this, type, shapeParam);
        else if (type == 30)
            // Full Square/Rectangle
            shape = new KalRect(this, type, (short)0);
        else if (type == 33)
            // Square/Rectangle
            shape = new KalRect(this, type, shapeParam);
        else if (type == 40)
            // Full Diamond
            shape = new KalDiam(this, type, (short)0);
        else if (type == 44)
            // Diamond
            shape = new KalDiam(this, type, shapeParam);
        else if (type == 50)
            // Alternating Angles
            shape = new KalAltAngs(this, type, shapeParam);
        else if (type == 60)
            // SquareBurst
            shape = new KalSqBurst(this, type, shapeParam);
        else if (type == 70)
            // TriStar(8)
            shape = new KalTriStar8(this, type, shapeParam);
        else if (type == 77)
            // TriStar(12)
            shape = new KalTriStar12(this, type, shapeParam);
        else if (type == 80)
            // SquarePie
            shape = new KalSqPie(this, type, shapeParam);
        else if (type == 88)
            // DiamondPie
            shape = new KalDiamPie(this, type, shapeParam);
        else
            return;
        // Runs in the same order as setShape: reset or execute first, then configure.
        if (resetOnly)
            shape.reset();
        else
            shape.execute();
        shape.configure();
        hasShape = true;
        // After *all* changes
        smoothing = false;
        shiftTile(0, 0, true, 0);
    }

    /**
     * Returns -1 when scaling is locked or there is no display, and otherwise the native scale
     * after the change. If the change throws, the value is read from NKPGetInt(24). The display is
     * recopied the same way as in adjustRotation.
     */
    public int adjustScale(int ratio) {
        if (lockScale) return -1;
        if (bitmap == null || bitmap.isRecycled()) return -1;
        if (dispBuffer == null) return -1;
        int scale;
        try {
            scale = NKPSclAdj(ratio);
        } catch (Exception ex) {
            scale = NKPGetInt(24);
        }
        dispBuffer.rewind();
        try {
            bitmap.copyPixelsFromBuffer(dispBuffer);
        } catch (Exception ex) { }
        dirty = true;
        return scale;
    }

    /**
     * Rebuilds the image list for imageSource. Source 1 lists every gallery image and source 11
     * the album named albumName, both into imageIds; any other value scans imageDir into
     * imagePaths. Both lists and the count are cleared first.
     */
    public void loadImages() {
        imagePaths = null; imageIds = null; imageCount = 0;
        Cursor cur = null; int t; File Adir = null;
        // The folder scan uses the same depth-first traversal and ".nomedia" handling as
        // loadSongs. If imageDir is empty or not a directory, the method returns with no images
        // and imageIndex unchanged.
        if (imageSource != 1 && imageSource != 11) {
            // Images from a folder on storage
            String STATE = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(STATE) &&
                    !Environment.MEDIA_MOUNTED_READ_ONLY.equals(STATE))
                return;
            if (imageDir != null && !imageDir.equals(""))
                Adir = new File(imageDir);
            if (Adir != null && Adir.exists() && Adir.isDirectory()) {
                ArrayList<String> kFiles = new ArrayList<>();
                ArrayList<File> kFolders = new ArrayList<>();
                kFolders.add(Adir.getAbsoluteFile());
                while (kFolders.size() > 0) {
                    File[] files = kFolders.get(0).listFiles();
                    kFolders.remove(0);
                    if (files != null) {
                        int path = 0;
                        int first = kFiles.size();
                        for (File file: files) {
                            if (!file.canRead())
                                continue;
                            if (file.isDirectory()) {
                                // A hidden folder is passed over
                                if (file.getName().startsWith("."))
                                    continue;
                                kFolders.add(path, file.getAbsoluteFile());
                                path++;
                            } else {
                                // Names are lower-cased before the checks, so "PHOTO.JPG" is kept
                                // if the file is larger than 22222 bytes.
                                String name = file.getName().toLowerCase();
                                // A ".nomedia" file ends the scan of this folder and drops the
                                // images already taken from it
                                if (name.equals(".nomedia")) {
                                    kFiles.subList(first, kFiles.size()).clear();
                                    break;
                                }
                                // Only images of some size
                                if ((name.endsWith(".jpg") || name.endsWith(".png")) &&
                                        file.length() > 22222L)
                                    kFiles.add(file.getAbsolutePath());
                            }
                        }
                    }
                }
                if (kFiles.size() > 0) {
                    imageCount = kFiles.size();
                    imagePaths = new String[imageCount];
                    for (t = 0; t < imageCount; t++)
                        imagePaths[t] = kFiles.get(t);
                }
                if (imageIndex < 0 || imageIndex >= imageCount)
                    imageIndex = 0;
            }
            return;
        }
        // The whole gallery is ordered by bucket name and then by path; a single album is ordered
        // by path only, as in selectAlbum.
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] args2, rowArr = { MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
        String sortOrder, selection;
        selection = null; args2 = null;
        if (imageSource == 11) {
            // A single album
            args2 = new String[] { albumName };
            selection = "bucket_display_name=?";
            sortOrder = MediaStore.Images.Media.DATA + " ASC";
        } else {
            sortOrder = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME +
                    " ASC, " + MediaStore.Images.Media.DATA + " ASC";
        }
        try {
            cur = context.getContentResolver()
                    .query(uri, rowArr, selection, args2, sortOrder);
        } catch (Throwable ex) { }
        if (cur != null) {
            imageCount = cur.getCount();
            if (imageCount > 0) {
                imageIds = new int[imageCount];
                int id2 = -1;
                try {
                    id2 = cur.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                } catch (Throwable ex) { }
                if (id2 > -1 && cur.moveToFirst()) {
                    for (t = 0; t < imageCount; t++) {
                        cur.moveToPosition(t);
                        imageIds[t] = cur.getInt(id2);
                    }
                }
            }
            cur.close();
        }
        // An index outside the new list is reset to 0; for example, 15 becomes 0 when there are 10
        // images.
        if (imageIndex < 0 || imageIndex >= imageCount)
            imageIndex = 0;
    }

    /**
     * Reallocates the display bitmap and the native display buffer for a new size. A repeat call
     * with the same size, while both still exist, returns at once. Otherwise the old bitmap is
     * recycled before the new one is made, and bufferFailed ends true if either allocation fails.
     */
    public void setDisplaySize(int displayW, int displayH) {
        bufferFailed = false;
        if (displayW == width && displayH == height) {
            if (bitmap != null && dispBuffer != null)
                return;
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        width = displayW; height = displayH;
        // radius is two thirds of the shorter side, with a minimum of 100. 1080×1920 gives 720,
        // while 120×100 gives 66, which is raised to 100.
        radius = (int) (0.667f * (width < height ? width : height));
        if (radius < 100) radius = 100;
        try {
            bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError ex) {
            if (bitmap != null) bitmap.recycle();
            bitmap = null;
        }
        if (bitmap == null) {
            bufferFailed = true;
        }
        ByteBuffer bb = null;
        try {
            bb = (ByteBuffer)NKPSetDisp(width, height);
        } catch (Exception ex) { }
        if (bb == null) {
            bufferFailed = true;
            dispBuffer = null;
        } else {
            dispBuffer = bb.order(byteOrder).asIntBuffer();
        }
    }

    /**
     * Accepts the codes in m3dIds plus 2200. Any code from 2401 to 2499 builds the FunHouse tool,
     * which covers 2404 through 2442.
     */
    public void set3DShape(short type, boolean resetOnly) {
        TextTool shape;
        // Choose the tool
        if (type == 2100)
            // Full Sphere
            shape = new M3DSphere(this, type);
        else if (type == 2110)
            // Full Ellipsoid
            shape = new M3DEllipsoid(this, type);
        else if (type == 2200)
            // Cylinder
            shape = new M3DCylinder(this, type);
        else if (type == 2500)
            // Cone
            shape = new M3DCone(this, type);
        else if ((type == 2300)  || (type == 2303))
            // Rippled
            shape = new M3DRipple(this, type);
        else if ((type > 2400) && (type < 2500))
            // FunHouse
            shape = new M3DFunHouse(this, type);
        else
            return;
        // The order is the reverse of the other builders: with resetOnly, configure runs and
        // otherwise execute, and then reset always runs.
        if (resetOnly)
            shape.configure();
        else
            shape.execute();
        shape.reset();
        hasShape = true;
        // After *all* changes
        smoothing = false;
        shiftTile(0, 0, true, 0);
    }

    /**
     * Builds a bitmap of the current tile, sized from NKPGetInt(11) and NKPGetInt(12). Returns
     * null when either side is under 2, a size query throws, or the bitmap cannot be allocated. If
     * the native tile buffer is null, the bitmap is returned without any pixels copied.
     */
    public Bitmap createTileBitmap() {
        int tW, tH; boolean haveTile;
        tW = tH = 0; haveTile = true;
        try {
            tW = NKPGetInt(11);
        } catch (Exception ex) { haveTile = false; }
        try {
            tH = NKPGetInt(12);
        } catch (Exception ex) { haveTile = false; }
        if (tW < 2 || tH < 2)
            haveTile = false;
        Bitmap bm = null; IntBuffer ib = null;
        if (haveTile) {
            try {
                bm = Bitmap.createBitmap(tW, tH, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError ex) {
            } catch (IllegalArgumentException ex) { }
            if (bm != null) {
                ByteBuffer bb = null;
                try {
                    bb = (ByteBuffer)NKPGetTile(tW, tH);
                } catch (Exception ex) { }
                if (bb != null)
                    ib = bb.order(byteOrder).asIntBuffer();
                if (!bm.isRecycled() && ib != null) {
                    ib.rewind();
                    try {
                        bm.copyPixelsFromBuffer(ib);
                    } catch (Exception ex) { }
                }
            }
        }
        // This runs on every path, whether or not a tile was fetched, and is not wrapped in a try.
        NKPDelTile();
        return bm;
    }

    /**
     * Works like shiftTile but does not need a shape: it moves the view natively in the given
     * direction and recopies the display into bitmap.
     */
    public void wander(int direction) {
        if (bitmap == null || bitmap.isRecycled())
            return;
        if (dispBuffer == null)
            return;
        try {
            NKPWander(direction);
        } catch (Exception ex) { }
        dispBuffer.rewind();
        try {
            bitmap.copyPixelsFromBuffer(dispBuffer);
        } catch (Exception ex) { }
        dirty = true;
    }

    /**
     * Native cleanup runs first, then all three bitmaps are recycled and the four buffer
     * references dropped. The last step stores the current image index through savePref(6), which
     * needs prefs from init.
     */
    public void releaseResources() {
        try {
            NKPClean();
        } catch (Exception ex) { }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
        if (thumbBitmap != null) {
            thumbBitmap.recycle();
            thumbBitmap = null;
        }
        if (dispBuffer != null)
            dispBuffer = null;
        if (baseBuffer != null)
            baseBuffer = null;
        if (roomBuffer != null)
            roomBuffer = null;
        if (texBuffer != null)
            texBuffer = null;
        savePref(6);
    }

    /**
     * Writes one setting chosen by a numeric code, which needs prefs set by init; an unknown code
     * applies an empty edit. Code 6 stores imageIndex when imageSource is above 0 and drawableIdx
     * otherwise, matching how loadPrefs reads "ImgX". apply commits the write in the background.
     */
    public void savePref(int what) {
        SharedPreferences.Editor edit = prefs.edit();
        if (what == 1) edit.putBoolean("TlCnt", tileCenter);
        else if (what == 2) edit.putInt("ImgSrc", imageSource);
        else if (what == 3) edit.putString("ImgDir", imageDir);
        else if (what == 6) edit.putInt("ImgX", imageSource > 0 ? imageIndex : drawableIdx);
        else if (what == 7) edit.putString("GalAlb", albumName);
        else if (what == 11) edit.putBoolean("RemStat", remStat);
        else if (what == 15) edit.putBoolean("RemStMsg", remStatMsg);
        else if (what == 14) edit.putBoolean("ShowButs", showButtons);
        else if (what == 16) edit.putBoolean("ButsAct", buttonsActive);
        else if (what == 18) edit.putBoolean("FullScr", fullScreen);
        else if (what == 19) edit.putBoolean("Overscan", overscan);
        else if (what == 20) edit.putBoolean("TransButs", transButtons);
        else if (what == 22) edit.putInt("Orient", orientation);
        else if (what == 101) edit.putInt("ActPace", actPace);
        else if (what == 102) edit.putInt("ActAmt", actAmount);
        else if (what == 111) edit.putInt("RoomSpd", roomSpeed);
        else if (what == 112) edit.putInt("RoomDeg", roomDegrees);
        else if (what == 222) edit.putInt("SvFlNo", saveSlot);
        else if (what == 242) edit.putString("SaveDir", saveDir);
        else if (what == 1001) edit.putBoolean("AutoWand", autoWand);
        else if (what == 1002) edit.putBoolean("AutoCurr", autoCurr);
        else if (what == 1004) edit.putBoolean("AutoCent", autoCent);
        else if (what == 1011) edit.putBoolean("AutoRooms", autoRooms);
        else if (what == 1012) edit.putBoolean("AutoRoam", autoRoam);
        else if (what == 1044) edit.putBoolean("AutoSurfs", autoSurfs);
        else if (what == 1055) edit.putBoolean("AutoCols", autoCols);
        else if (what == 1100) edit.putBoolean("WandRot", wandRot);
        else if (what == 1101) edit.putBoolean("WandZoom", wandZoom);
        else if (what == 5005) edit.putInt("ColSftOpt", colSftOpt);
        else if (what == 5050) edit.putInt("ColRevOpt", colRevOpt);
        else if (what == 7007) edit.putInt("AudSrc", audioSource);
        else if (what == 7017) edit.putString("AudDir", audioDir);
        else if (what == 7070) edit.putString("AudWhat", audioWhat);
        else if (what == 7077) edit.putInt("AudX", audioChoice);
        else if (what == 8008) edit.putInt("DefRoomX", defRoomX);
        else if (what == 8018) edit.putBoolean("RoamDef", roamDefault);
        else if (what == 8022) edit.putBoolean("RoomShps", roomShapes);
        edit.apply();
    }

    /**
     * Native room cleanup runs first; the view is dropped even if that call throws.
     */
    public void clearRoom() {
        try {
            NKPRoomClean();
        } catch (Exception ex) { }
        roomBuffer = null;
    }

    /**
     * Sends tileCenter, lockScale, paramLevel, wandRot and wandZoom, in order, to the native
     * parameters tileCenter, rooms, surface, autoRot and autoZoom.
     */
    public void applyParams() {
        try {
            NKPSetParms(tileCenter, lockScale, paramLevel, wandRot, wandZoom);
        } catch (Exception ex) { }
    }

    /**
     * Reads each saved setting with its default. Only init calls it, and only on a first call.
     */
    void loadPrefs() {
        tileCenter = prefs.getBoolean("TlCnt", true);
        imageDir = prefs.getString("ImgDir", "");
        imageSource = prefs.getInt("ImgSrc", 0);
        albumName = prefs.getString("GalAlb", "");
        // "ImgX" holds a single index for whichever source is active: imageIndex for storage or
        // gallery sources, drawableIdx for built-in images.
        int t = prefs.getInt("ImgX", -1);
        if (imageSource > 0) imageIndex = t;
        else drawableIdx = t;
        remStat = prefs.getBoolean("RemStat", true);
        remStatMsg = prefs.getBoolean("RemStMsg", false);
        float density = resources.getDisplayMetrics().density;
        showButtons = prefs.getBoolean("ShowButs", true);
        buttonsActive = prefs.getBoolean("ButsAct", true);
        fullScreen = prefs.getBoolean("FullScr", false);
        overscan = prefs.getBoolean("Overscan", true);
        transButtons = prefs.getBoolean("TransButs", true);
        orientation = prefs.getInt("Orient", 9889);
        actPace = prefs.getInt("ActPace", 7);
        actAmount = prefs.getInt("ActAmt", 2);
        roomSpeed = prefs.getInt("RoomSpd", 4);
        roomDegrees = prefs.getInt("RoomDeg", 4);
        autoCurr = prefs.getBoolean("AutoCurr", false);
        autoWand = prefs.getBoolean("AutoWand", true);
        autoCent = prefs.getBoolean("AutoCent", true);
        autoRooms = prefs.getBoolean("AutoRooms", true);
        autoRoam = prefs.getBoolean("AutoRoam", true);
        autoSurfs = prefs.getBoolean("AutoSurfs", false);
        autoCols = prefs.getBoolean("AutoCols", true);
        wandRot = prefs.getBoolean("WandRot", true);
        wandZoom = prefs.getBoolean("WandZoom", false);
        // applyParams runs before the remaining settings are read. The tile and wand flags are
        // already loaded by then, while lockScale and paramLevel are sent with their current
        // values.
        applyParams();
        defRoomX = prefs.getInt("DefRoomX", -1);
        // With no saved value the default room is drawn at random.
        if (defRoomX < 0)
            defRoomX = random.nextInt(Rooms.roomNames.length);
        roamDefault = prefs.getBoolean("RoamDef", true);
        roomShapes = prefs.getBoolean("RoomShps", true);
        saveSlot = prefs.getInt("SvFlNo", 0);
        saveDir = prefs.getString("SaveDir", "");
        audioSource = prefs.getInt("AudSrc", 0);
        audioDir = prefs.getString("AudDir", "");
        audioWhat = prefs.getString("AudWhat", "");
        audioChoice = prefs.getInt("AudX", -1);
        // Colours are sent to the native side only when the saved options differ from the fields.
        // On a first load both fields are 0, so the default ColSftOpt of 1 is sent, while saved
        // values of 0 and 0 are not.
        t = prefs.getInt("ColSftOpt", 1);
        int s = prefs.getInt("ColRevOpt", 0);
        if (t != colSftOpt || s != colRevOpt) {
            colSftOpt = t;
            colRevOpt = s;
            setColors(false, colSftOpt, colRevOpt);
        }
    }

}
