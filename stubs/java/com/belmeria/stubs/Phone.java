/*
 * Drives KalWind under Robolectric as a user would on a phone. boot routes AsyncTasks to one
 * background thread counted by busy, mounts a fresh copy of media/ with MediaStoreProvider, and
 * launch builds the activity. Each user step ends in waitMs, which idles the main looper and waits
 * until no background task is left. runSteps reads the steps from a file and passes each line to
 * step.
 */
package com.belmeria.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.belmeria.kalplus.KalWind;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the phone that Kaleider runs on, with Robolectric as its Android. It starts
 * KalWind as the home screen does, on a phone-sized window whose display surface is
 * ShadowPhoneSurface, runs the app's background tasks as its clock advances, and takes the
 * user's steps: taps, long presses, keys, menus, touches on the display, typing, answers to the
 * permission prompt, waiting, restarting, and pictures of the screen.
 *
 * Started from the README's command, it reads the steps from the file named by -Dsteps, one a
 * line (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    /** The phone's background thread for the app's AsyncTasks, and how many are not done. */
    private static final ExecutorService background = Executors.newSingleThreadExecutor();
    private static final AtomicInteger busy = new AtomicInteger();

    public ActivityController<KalWind> controller;
    public KalWind app;
    /** The phone's storage, where a phone has it: a fresh copy of media/ at each start. */
    public final File storage = new File("/storage/emulated/0");

    /** Starts KalWind as the launcher does (MAIN / LAUNCHER). */
    public static Phone start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Starts KalWind with the given intent, as another app or the launcher would. */
    public static Phone start(Intent intent) {
        Phone phone = boot();
        phone.launch(intent);
        return phone;
    }

    /** Switches the phone on: its background thread for AsyncTasks, and its storage. */
    private static Phone boot() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            busy.incrementAndGet();
            background.execute(() -> {
                try { task.run(); } finally { busy.decrementAndGet(); }
            });
        });
        Phone phone = new Phone();
        phone.mountStorage();
        return phone;
    }

    private static void remove(Path dir) {
        try (Stream<Path> all = Files.walk(dir)) {
            all.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(dir)).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    /** Starts KalWind with a picture of the storage shared to it (ACTION_SEND image/*). */
    public static Phone share(String file) {
        Phone phone = boot();
        phone.launch(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, phone.media(file)));
        return phone;
    }

    /**
     * Mounts a copy of media/ as external storage, with its MediaStore, and tells the media
     * player device how long each track plays.
     */
    private void mountStorage() {
        try {
            Files.createDirectories(storage.toPath());
            remove(storage.toPath());
            Path from = new File("media").toPath().toAbsolutePath();
            try (Stream<Path> all = Files.walk(from).skip(1)) {
                for (Path p : (Iterable<Path>) all::iterator)
                    Files.copy(p, storage.toPath().resolve(from.relativize(p).toString()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Context context = RuntimeEnvironment.getApplication();
        Uri tracks = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try (Cursor c = context.getContentResolver().query(tracks, new String[] {"_id", "_data", "duration"}, null, null, null)) {
            while (c.moveToNext()) {
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(c.getInt(2), 0);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c.getString(1)), info);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, ContentUris.withAppendedId(tracks, c.getLong(0))), info);
            }
        }
    }

    /** The media URI of a picture in the storage, e.g. "Pictures/Beach/shore.jpg". */
    public Uri media(String file) {
        String path = new File(storage, file).getAbsolutePath();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(images, new String[] {"_id"}, "_data = ?", new String[] {path}, null)) {
            if (!c.moveToFirst()) throw new IllegalArgumentException("no picture " + file);
            return ContentUris.withAppendedId(images, c.getLong(0));
        }
    }

    /** Answers the system image picker the app started with a picture of the storage. */
    public void choose(String file) {
        Intent asked = shadowOf(app).getNextStartedActivity();
        if (asked == null || !Intent.ACTION_GET_CONTENT.equals(asked.getAction()))
            throw new IllegalStateException("the image picker is not open");
        shadowOf(app).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(media(file)));
        waitMs(0);
    }

    private void launch(Intent intent) {
        intent.setClassName("com.belmeria.kalplus", KalWind.class.getName());
        controller = Robolectric.buildActivity(KalWind.class, intent).setup();
        app = controller.get();
        waitMs(0);
    }

    /** Closes the app as the phone does when it is swiped away, and starts it again. */
    public void restart() {
        closeDialogs();
        // A swipe on a phone ends the app's process, but here the same JVM goes on. Static fields
        // of the app therefore keep their values into the new start.
        controller.pause().stop().destroy();
        waitMs(0);
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Turns the phone a quarter, from portrait to landscape or back, as the user does. */
    public void rotate() {
        boolean land = app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
        controller.configurationChange();
        waitMs(0);
    }

    /** Lets the app's time run: queued work, background tasks and timers up to ms from now. */
    public void waitMs(long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        do {
            settle();
            long step = Math.min(10, end - SystemClock.uptimeMillis());
            if (step > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        } while (SystemClock.uptimeMillis() < end);
        settle();
    }

    /** Runs what is due on the main thread until no background task is left running. */
    private void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            while (busy.get() > 0) {
                try { Thread.sleep(1); } catch (InterruptedException e) { return; }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (busy.get() > 0);
    }

    /** The dialog on top of the window, or null. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    private void closeDialogs() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();
    }

    /** A view by its id name, in the dialog on top first, then in the window. */
    @SuppressWarnings("unchecked")
    public <T extends View> T view(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
        if (id == 0) throw new IllegalArgumentException("no view id " + name);
        Dialog d = dialog();
        View v = d != null && d.getWindow() != null ? d.getWindow().getDecorView().findViewById(id) : null;
        if (v == null) v = app.findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + name + " on the screen");
        return (T) v;
    }

    private static MotionEvent touch(int action, float[][] fingers) {
        int n = fingers.length;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = fingers[i][0];
            coords[i].y = fingers[i][1];
        }
        long now = SystemClock.uptimeMillis();
        // Every event uses its own time as its down time and has source 0. A real touch screen
        // sends SOURCE_TOUCHSCREEN and keeps the first finger's down time for the whole gesture.
        return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void send(View v, int action, float[]... fingers) {
        MotionEvent e = touch(action, fingers);
        v.dispatchTouchEvent(e);
        e.recycle();
        waitMs(0);
    }

    /** A finger goes down and up on the middle of the view. */
    public void tap(String name) {
        View v = view(name);
        float[] mid = {v.getWidth() / 2f, v.getHeight() / 2f};
        send(v, MotionEvent.ACTION_DOWN, mid);
        send(v, MotionEvent.ACTION_UP, mid);
    }

    public void longPress(String name) {
        // No finger is held. performLongClick calls the listeners at once, without the touch
        // events or the long-press timeout of a real press.
        view(name).performLongClick();
        waitMs(0);
    }

    /** A key, such as "ENTER", "3" or "SPACE", optionally with Ctrl held. */
    public void key(String name, boolean ctrl) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name.toUpperCase());
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("no key " + name);
        int meta = ctrl ? KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON : 0;
        long now = SystemClock.uptimeMillis();
        // Down and up carry the same time and repeat count 0, with no delay between them as a real
        // key press would have.
        app.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, meta));
        app.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, meta));
        waitMs(0);
    }

    /** Opens the context menu of a view, as a long press on it does, and picks items by title. */
    public void menu(String name, String... titles) {
        // The context menu opens straight away, without the long press that opens it on a phone.
        view(name).showContextMenu();
        waitMs(0);
        pick(titles);
    }

    /** Picks items by title in the open menu, one level of sub-menu after another. */
    public void pick(String... titles) {
        for (String title : titles) {
            Dialog menu = dialog();
            if (!(menu instanceof AlertDialog)) throw new IllegalStateException("no menu is open");
            ShadowAlertDialog shadow = Shadow.extract(menu);
            Adapter items = shadow.getAdapter();
            int at = -1;
            // an exact title first, else the first that starts with it (sub-menus end in ">>")
            for (int i = 0; i < items.getCount() && at < 0; i++)
                if (title.equals(((MenuItem) items.getItem(i)).getTitle().toString())) at = i;
            for (int i = 0; i < items.getCount() && at < 0; i++)
                if (((MenuItem) items.getItem(i)).getTitle().toString().startsWith(title)) at = i;
            if (at < 0) throw new IllegalArgumentException("no menu item " + title + " in " + titles(items));
            // The entry is chosen by clickOnItem, without a touch on its row.
            shadow.clickOnItem(at);
            waitMs(0);
        }
    }

    private static List<String> titles(Adapter items) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) t.add(((MenuItem) items.getItem(i)).getTitle().toString());
        return t;
    }

    /** Picks an item of the options menu (the Menu key) by title; the menu then closes. */
    public void options(String title) {
        // A fresh RoboMenu is created and filled on every call, and no panel is shown. On a phone
        // the activity keeps its options menu and only prepares it again each time it opens.
        Menu menu = new RoboMenu(app);
        app.onCreateOptionsMenu(menu);
        app.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                app.onOptionsItemSelected(menu.getItem(i));
                app.onPanelClosed(Window.FEATURE_OPTIONS_PANEL, menu);
                waitMs(0);
                return;
            }
        throw new IllegalArgumentException("no options item " + title);
    }

    /** One finger drags across the display from (x1, y1) to (x2, y2) in steps. */
    public void drag(int x1, int y1, int x2, int y2) {
        View d = view("DispView");
        send(d, MotionEvent.ACTION_DOWN, new float[] {x1, y1});
        for (int i = 1; i <= 5; i++)
            send(d, MotionEvent.ACTION_MOVE, new float[] {x1 + (x2 - x1) * i / 5f, y1 + (y2 - y1) * i / 5f});
        send(d, MotionEvent.ACTION_UP, new float[] {x2, y2});
    }

    /** Two fingers on the display, moved apart (factor above 1) or together, and turned by degrees. */
    public void twoFingers(float factor, float degrees) {
        View d = view("DispView");
        float cx = d.getWidth() / 2f, cy = d.getHeight() / 2f, r = Math.min(cx, cy) / 3;
        float[][] at = fingers(cx, cy, r, 0);
        send(d, MotionEvent.ACTION_DOWN, at[0]);
        send(d, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), at);
        for (int i = 0; i <= 6; i++)
            send(d, MotionEvent.ACTION_MOVE, fingers(cx, cy, r * (1 + (factor - 1) * i / 6f), degrees * i / 6f));
        send(d, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                fingers(cx, cy, r * factor, degrees));
        send(d, MotionEvent.ACTION_UP, fingers(cx, cy, r * factor, degrees)[0]);
    }

    private static float[][] fingers(float cx, float cy, float r, float degrees) {
        double a = Math.toRadians(degrees);
        float dx = (float) (r * Math.cos(a)), dy = (float) (r * Math.sin(a));
        return new float[][] {{cx + dx, cy + dy}, {cx - dx, cy - dy}};
    }

    /** Slides a seek bar's thumb to a fraction (0 to 1) of its track with a finger. */
    public void slide(String name, float fraction) {
        SeekBar bar = view(name);
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        send(bar, MotionEvent.ACTION_DOWN, new float[] {x, y});
        send(bar, MotionEvent.ACTION_MOVE, new float[] {x, y});
        send(bar, MotionEvent.ACTION_UP, new float[] {x, y});
    }

    /** Chooses the entry of a drop-down list (Spinner) that starts with the label. */
    public void select(String name, String label) {
        Spinner list = view(name);
        for (int i = 0; i < list.getCount(); i++)
            if (String.valueOf(list.getItemAtPosition(i)).startsWith(label)) {
                // The entry is set directly, and the drop-down list never opens as it does for a
                // user.
                list.setSelection(i);
                waitMs(0);
                return;
            }
        throw new IllegalArgumentException("no entry " + label + " in " + name);
    }

    /** Taps the row (or grid cell) at a position of a list, counting rows as they are shown. */
    public void item(String name, int position) {
        AdapterView<?> list = view(name);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The click listener is called without any touch on the row, so touch and selection
        // feedback are skipped.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        waitMs(0);
    }

    /** The text of the last message (toast) the app showed, or null. */
    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public void type(String name, String text) {
        EditText field = view(name);
        // The whole text is set in one go, without keys or an input method. A TextWatcher
        // therefore sees one change rather than one change per typed character.
        field.setText(text);
        waitMs(0);
    }

    /** Answers the open permission prompt, as the phone's permission dialog does: with its result. */
    public void permission(boolean allow) {
        Intent prompt;
        do prompt = shadowOf(app).getNextStartedActivity();
        while (prompt != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(prompt.getAction()));
        if (prompt == null) throw new IllegalStateException("no permission was asked for");
        String[] asked = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[asked.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Every permission asked for gets the same single answer.
        if (allow) shadowOf(app.getApplication()).grantPermissions(asked);
        shadowOf(app).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        waitMs(0);
    }

    /** What the display surface shows. */
    public Bitmap surface() {
        ShadowPhoneSurface s = Shadow.extract((SurfaceView) view("DispView"));
        return s.content();
    }

    /** The screen: the surface under the window's views, with the open dialog on top. */
    public Bitmap screen() {
        View root = app.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        canvas.drawColor(0xFF000000);
        View surfaceView = app.findViewById(app.getResources().getIdentifier("DispView", "id", app.getPackageName()));
        Bitmap surface = surface();
        int[] at = new int[2];
        if (surface != null) {
            surfaceView.getLocationInWindow(at);
            canvas.drawBitmap(surface, at[0], at[1], null);
        }
        View content = app.findViewById(android.R.id.content);
        Bitmap views = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(views));
        content.getLocationInWindow(at);
        canvas.drawBitmap(views, at[0], at[1], null);
        Dialog d = dialog();
        if (d != null && d.getWindow() != null) {
            View top = d.getWindow().getDecorView();
            if (top.getWidth() > 0 && top.getHeight() > 0) {
                canvas.save();
                // The dialog is always centred on the screen, whatever gravity its window has on a
                // phone. The display surface is drawn under the views, where the system would
                // otherwise composite it.
                canvas.translate((shot.getWidth() - top.getWidth()) / 2f, (shot.getHeight() - top.getHeight()) / 2f);
                top.draw(canvas);
                canvas.restore();
            }
        }
        return shot;
    }

    public void screen(File png) throws IOException {
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Runs one step in the README's plain form. */
    public void step(String line) throws IOException {
        String[] w = line.trim().split("\\s+");
        String rest = line.trim().substring(w[0].length()).trim();
        switch (w[0]) {
            case "tap": tap(w[1]); break;
            case "longpress": longPress(w[1]); break;
            case "key": key(w[w.length - 1], w.length > 2 && w[1].equalsIgnoreCase("ctrl")); break;
            case "menu": menu(w[1], split(rest.substring(w[1].length()))); break;
            case "pick": pick(split(rest)); break;
            case "options": options(rest); break;
            case "drag": drag(num(w[1]), num(w[2]), num(w[3]), num(w[4])); break;
            case "pinch": twoFingers(w[1].equals("out") ? 1.6f : 0.6f, 0); break;
            case "turn": twoFingers(1, Float.parseFloat(w[1])); break;
            case "type": type(w[1], rest.substring(w[1].length()).trim()); break;
            case "permission": permission(w[1].equals("allow")); break;
            case "wait": waitMs(Long.parseLong(w[1])); break;
            case "screen": screen(new File(rest)); break;
            case "restart": restart(); break;
            case "rotate": rotate(); break;
            case "choose": choose(rest); break;
            case "slide": slide(w[1], Float.parseFloat(w[2])); break;
            case "select": select(w[1], rest.substring(w[1].length()).trim()); break;
            case "item": item(w[1], num(w[2])); break;
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    private static String[] split(String titles) {
        String[] parts = titles.split(">");
        for (int i = 0; i < parts.length; i++) parts[i] = parts[i].trim();
        return parts;
    }

    private static int num(String s) {
        return Integer.parseInt(s);
    }

    /** The README's start: mvn -B -q test -Dtest=Phone -Dsteps=FILE */
    @Test
    public void runSteps() throws IOException {
        String file = System.getProperty("steps"), shared = System.getProperty("share");
        Phone phone = shared == null ? start() : share(shared);
        if (file == null) return;
        for (String line : Files.readAllLines(new File(file).toPath())) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            System.out.println("> " + line.trim());
            int messages = ShadowToast.shownToastCount();
            phone.step(line);
            CharSequence status = ((android.widget.TextView) phone.view("StatusMsg")).getText();
            System.out.println("  status: " + status);
            if (ShadowToast.shownToastCount() > messages) System.out.println("  message: " + phone.toast());
        }
    }
}
