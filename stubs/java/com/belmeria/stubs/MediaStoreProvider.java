/*
 * Stands in for the platform's media provider: onCreate builds an in-memory SQLite database and
 * scans external storage into its tables once. query, insert, delete, update and openFile then
 * answer from that database. Playlists are read from .m3u files after the tracks of their folder.
 */
package com.belmeria.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Stand-in for the phone's MediaStore provider (the "media" authority) under Robolectric. It
 * scans the phone's storage folder into SQLite and answers the app's queries, inserts and deletes
 * for real: images (bucket_display_name is the file's folder), audio (artist, album and title come
 * from Music/ARTIST/ALBUM/NN TITLE.mp3, the duration from the MP3 frame header), and playlists from
 * .m3u files, whose members are listed with their own row _id and their track's audio_id, as on a
 * phone. Files open for reading by their media URI.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final int IMAGES = 1, IMAGE = 2, AUDIO = 3, TRACK = 4, PLAYLISTS = 5, PLAYLIST = 6, MEMBERS = 7;
    private static final UriMatcher uris = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uris.addURI("media", "external/images/media", IMAGES);
        uris.addURI("media", "external/images/media/#", IMAGE);
        uris.addURI("media", "external/audio/media", AUDIO);
        uris.addURI("media", "external/audio/media/#", TRACK);
        uris.addURI("media", "external/audio/playlists", PLAYLISTS);
        uris.addURI("media", "external/audio/playlists/#", PLAYLIST);
        uris.addURI("media", "external/audio/playlists/#/members", MEMBERS);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, bucket_display_name TEXT,"
                + " _display_name TEXT, title TEXT, mime_type TEXT, description TEXT, date_added INTEGER,"
                + " datetaken INTEGER)");
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, title TEXT, artist TEXT,"
                + " album TEXT, duration INTEGER, is_music INTEGER)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT)");
        db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY, playlist_id INTEGER,"
                + " audio_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE VIEW members AS SELECT playlist_members._id AS _id, audio_id, playlist_id, play_order, title,"
                + " artist, album, duration, is_music, _data FROM playlist_members JOIN audio ON audio._id = audio_id");
        try {
            // The scan runs only here, so a file written later shows up only if it is inserted.
            // The platform's media scanner also picks up new files on its own.
            scan(Environment.getExternalStorageDirectory().getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    private void scan(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return;
        java.util.Arrays.sort(files);
        for (File f : files) {
            String name = f.getName().toLowerCase(Locale.US);
            if (f.isDirectory()) scan(f);
            else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) addImage(f);
            else if (name.endsWith(".mp3")) addTrack(f);
        }
        for (File f : files)
            if (f.getName().endsWith(".m3u")) addPlaylist(f);
    }

    private void addImage(File f) {
        ContentValues v = new ContentValues();
        v.put("_data", f.getAbsolutePath());
        v.put("mime_type", f.getName().endsWith(".png") ? "image/png" : "image/jpeg");
        v.put("date_added", f.lastModified() / 1000);
        insert(Uri.parse("content://media/external/images/media"), v);
    }

    private void addTrack(File f) {
        File album = f.getParentFile(), artist = album.getParentFile();
        ContentValues v = new ContentValues();
        v.put("_data", f.getAbsolutePath());
        // Title, album and artist come from the file name and its two parent folders. The
        // platform's provider reads them from the track's own tags.
        v.put("title", f.getName().replaceAll("^\\d+\\s+", "").replaceAll("\\.[^.]*$", ""));
        v.put("album", album.getName());
        v.put("artist", artist.getName());
        v.put("duration", durationMs(f));
        v.put("is_music", 1);
        db.insert("audio", null, v);
    }

    /** Play time of a constant-bitrate MP3: its size over the bitrate of its first frame. */
    static long durationMs(File f) {
        final int[] mpeg1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        final int[] mpeg2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            byte[] head = new byte[(int) Math.min(in.length(), 8192)];
            in.readFully(head);
            for (int i = 0; i + 2 < head.length; i++) {
                if ((head[i] & 0xFF) != 0xFF || (head[i + 1] & 0xE6) != 0xE2) continue;
                int index = (head[i + 2] & 0xF0) >> 4;
                if (index == 0 || index == 15) continue;
                int kbps = (head[i + 1] & 0x08) != 0 ? mpeg1[index] : mpeg2[index];
                return (in.length() - i) * 8 / kbps;
            }
        } catch (IOException e) {
            return 0;
        }
        return 0;
    }

    private void addPlaylist(File m3u) {
        ContentValues p = new ContentValues();
        p.put("name", m3u.getName().replaceAll("\\.m3u$", ""));
        p.put("_data", m3u.getAbsolutePath());
        long list = db.insert("playlists", null, p);
        try {
            int order = 0;
            for (String line : Files.readAllLines(m3u.toPath())) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                File track = new File(m3u.getParentFile(), line.trim());
                Cursor c = db.query("audio", new String[] {"_id"}, "_data = ?",
                        new String[] {track.getCanonicalPath()}, null, null, null);
                if (c.moveToFirst()) {
                    ContentValues m = new ContentValues();
                    m.put("playlist_id", list);
                    m.put("audio_id", c.getLong(0));
                    m.put("play_order", ++order);
                    db.insert("playlist_members", null, m);
                }
                c.close();
            }
        } catch (IOException ignored) {
        }
    }

    /** The table a URI names, and for a single row or a playlist's members the row condition. */
    private String[] target(Uri uri) {
        switch (uris.match(uri)) {
            case IMAGES: return new String[] {"images", null};
            case IMAGE: return new String[] {"images", "_id = " + ContentUris.parseId(uri)};
            case AUDIO: return new String[] {"audio", null};
            case TRACK: return new String[] {"audio", "_id = " + ContentUris.parseId(uri)};
            case PLAYLISTS: return new String[] {"playlists", null};
            case PLAYLIST: return new String[] {"playlists", "_id = " + ContentUris.parseId(uri)};
            case MEMBERS: return new String[] {"members", "playlist_id = " + Long.parseLong(uri.getPathSegments().get(3))};
        }
        throw new IllegalArgumentException("unknown media URI " + uri);
    }

    private static String and(String a, String b) {
        if (TextUtils.isEmpty(a)) return b;
        if (TextUtils.isEmpty(b)) return a;
        return "(" + a + ") AND (" + b + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // No permission is checked before answering. The platform's provider refuses to let an app
        // read other apps' media without a storage permission.
        String[] t = target(uri);
        SQLiteQueryBuilder q = new SQLiteQueryBuilder();
        q.setTables(t[0]);
        return q.query(db, projection, and(t[1], selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] t = target(uri);
        ContentValues v = new ContentValues(values);
        String data = v.getAsString("_data");
        if (t[0].equals("images") && data != null) {
            File f = new File(data);
            if (!v.containsKey("bucket_display_name")) v.put("bucket_display_name", f.getParentFile().getName());
            if (!v.containsKey("_display_name")) v.put("_display_name", f.getName());
            if (!v.containsKey("title")) v.put("title", f.getName().replaceAll("\\.[^.]*$", ""));
        }
        long id = db.insertOrThrow(t[0].equals("members") ? "playlist_members" : t[0], null, v);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String[] t = target(uri);
        return db.delete(t[0].equals("members") ? "playlist_members" : t[0], and(t[1], selection), args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String[] t = target(uri);
        return db.update(t[0], values, and(t[1], selection), args);
    }

    @Override
    public String getType(Uri uri) {
        // The platform's provider gives a single item's real MIME type and a directory type for
        // collections. This stub gives only wildcards, and null for collections and playlists.
        switch (uris.match(uri)) {
            case IMAGE: return "image/*";
            case TRACK: return "audio/*";
            default: return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor c = query(uri, new String[] {"_data"}, null, null, null);
        String path = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        if (path == null) throw new FileNotFoundException(uri.toString());
        // The mode argument is ignored, and the file always opens read-only. The platform's
        // provider also opens media for writing when asked with "w".
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
