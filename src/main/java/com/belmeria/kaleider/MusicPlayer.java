/*
 * Runs an audio panel over an Android MediaPlayer, keeping the track list and selection state in
 * the shared KalPatt (audioCount, audioChoice, audioIds or audioPaths, shuffle). Construction
 * creates the player, binds the panel's buttons, seek bar and labels, then loads the song list on
 * a background task that loads one track when it finishes. loadTrack prepares the chosen track
 * synchronously and fills in title, duration and progress. togglePlay starts or pauses playback
 * and posts message 2, which the handler reposts each second to refresh progress while playing.
 * Clicks, seek bar drags, focus changes, completion and errors all feed back into these same
 * methods.
 */
package com.belmeria.kaleider;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;

public class MusicPlayer implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,  AudioManager.OnAudioFocusChangeListener {

    /**
     * Shared pattern holding the track list, current choice and shuffle flag; many methods return
     * early when it is null.
     */
    public KalPatt patt;
    private FragmentActivity activity;
    private View				muzakView;
    private Resources			resources;
    /**
     * Null after release, until attach or an audio focus gain creates a new one.
     */
    public MediaPlayer mediaPlayer;
    private AudioManager	audioManager;// null=off
    /**
     * Gate for the refresh loop: while false the handler drops message 2, which ends the chain;
     * resumeUpdates sets it and stopUpdates clears it.
     */
    public boolean active;
    /**
     * enabled gates skipTrack, checkPause and togglePlay; seeking is true while the user drags the
     * bar; prepared means a source was set and prepare() succeeded; started is set on start and
     * cleared on pause; resumable is true until the first start and again after a user pause, and
     * while it is false togglePlay(false) may restart a stopped player.
     */
    private boolean enabled, seeking, prepared, started, resumable;
    /**
     * When set, the next togglePlay goes to its pause branch, and it is then cleared.
     */
    public boolean paused;
    private String	title;
    public TextView titleView;
    public TextView totalTimeView;
    public TextView curTimeView;
    public ImageButton	playButton;
    public ImageButton	rewButton,nextButton,prevButton;
    /**
     * True while the play icon is shown; togglePlay(true) uses it to choose play or pause.
     */
    private boolean showPlay;
    private Button randButton,pickButton,minButton;
    /**
     * Track length in milliseconds, 0 when nothing is loaded; updateProgress divides by it.
     */
    private int duration;
    private SeekBar progressBar;
    private final Handler handler = new PlayerHandler(this);

    /**
     * Static nested class with an explicit player reference rather than an inner class.
     */
    static private class PlayerHandler extends Handler {
        MusicPlayer	player;
        PlayerHandler(MusicPlayer p) { player= p; }
        @Override public void handleMessage(Message msg)
        {
            // Returning without reposting is what ends the once-per-second loop.
            if(player == null || player.mediaPlayer == null
                || !player.active) return;

            switch (msg.what) {
                case 2:
                    player.updateProgress();
                    // The loop continues only while playback is started or actually playing and no
                    // drag is in progress.
                    if (!player.seeking && (player.started
                        || player.mediaPlayer.isPlaying())
                    ) {
                        // When the player has stopped or a pause is pending, togglePlay(false)
                        // brings state and icon in line: it pauses if paused is set, and a stopped
                        // player is started again only if resumable is false.
                        if (!player.mediaPlayer.isPlaying()
                            || player.paused
                        )	player.togglePlay(false);
                        sendMessageDelayed(obtainMessage(2),
                            1000L);
                    }
                    break;
            }
        }
    }// handler class

    /**
     * Order matters: createPlayer needs the activity for the audio service, and scanMusic calls
     * updateRandom, which needs the button and resources that bindViews sets.
     */
    public MusicPlayer(FragmentActivity a, KalPatt lp)
    {
        activity	= a; patt= lp; mediaPlayer= null;
        audioManager= null; active= false; enabled= true;
        seeking= false; prepared= false; started= false;
        resumable= true;
        createPlayer();
        paused= false;
        bindViews();
        scanMusic();
    }// MusicPlayer

//#####################################################
// UTILS
//#####################################################
    // Formats time to display as "H:MM:SS".
    private String formatTime(int millis)
    {
        // Example: 3725000 ms gives hr 1, leaving 125000; min 2, leaving 5000; sec 5, so the
        // result is "1:02:05".
        int hr = millis / (1000 * 60 * 60);
        millis -= hr * (1000 * 60 * 60);
        int min = millis / (1000 * 60);
        millis -= min * (1000 * 60);
        int sec = millis / 1000;
        // typically only min and sec are needed, but longer mixes happen
        StringBuilder sb = new StringBuilder();
        // Minutes are zero-padded only after an hour field; 65000 ms gives "1:05".
        if (hr > 0)
        {
            sb.append(hr).append(":");
            if(min < 10)
                sb.append("0");
        }
        sb.append(min).append(":");
        if(sec < 10)
            sb.append("0");
        return sb.append(sec).toString();
    }// formatTime

    /**
     * force asks for the play icon, but it only shows when nothing is playing; otherwise the pause
     * icon shows and showPlay is cleared, so the next press pauses.
     */
    private void updatePlayIcon(boolean force)
    {
        boolean playing = mediaPlayer!=null && mediaPlayer.isPlaying();
        if(force && !playing)
        {
            showPlay= true;
            playButton.setImageResource(R.drawable.butplay);
        }else
        {
            showPlay= false;
            playButton.setImageResource(R.drawable.butplps);

        }
    }

    private void pickMusic()
    {
        // Called while playing, togglePlay(false) takes its pause branch without setting
        // resumable.
        if(mediaPlayer!=null && mediaPlayer.isPlaying()) togglePlay(false);

        androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
        Fragment prev= fm.findFragmentByTag("muzpk");
        // Removing any earlier picker in the same transaction keeps only one picker showing.
        if(prev != null)ft.remove(prev);
        MusicPickerFragment picker= MusicPickerFragment.newInstance(this);
        ft.addToBackStack("muzpk");
        picker.show(ft,"muzpk");
        picker.setPattern(this,patt);
    }//PickMusic

    /**
     * force is a click and flips shuffle; in both cases the button's colour and text show the
     * current value.
     */
    private void updateRandom(boolean force)
    {
        if(patt==null) return;
        if(force)
        { // click was here
            if(patt.shuffle)	patt.shuffle= false;
            else			patt.shuffle= true;
        }
        if(patt.shuffle)
        {
            randButton.setTextColor(resources.getColor(R.color.WzBlu));
            randButton.setText(ResourceIds.AudRandOn);
        }else
        {
            randButton.setTextColor(resources.getColor(R.color.WzTxtLt));
            randButton.setText(ResourceIds.AudRandOff);
        }
    }

    /**
     * Loads the song list off the UI thread; onPostExecute runs on the UI thread and either loads
     * a track or shows that nothing was found.
     */
    private class LoadTracksTask extends AsyncTask<Void, Void, Integer>
    {
        @Override
        protected Integer doInBackground(Void... v)
        {
            if(patt!=null)
            {
                patt.loadSongs(patt.audioSource,patt.audioWhat);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer v)
        {
            if(patt==null) return;
            if(patt.audioCount>0)
            {
                loadTrack();
            }else
            {
                title = "No Music was found!";
                if (titleView != null) titleView.setText(title);
                updateProgress();
            }
        }
    }//LoadTracksTask

    /**
     * Starts a background load only while the pattern has no tracks; otherwise it just refreshes
     * the shuffle button.
     */
    private void scanMusic()
    {
        if(patt!=null)
        {
            updateRandom(false);
            if(patt.audioCount<1) new LoadTracksTask().execute();
        }
    }

    /**
     * Looks up the controls inside the MuzakLO layout and registers this object as their listener;
     * each control is null-checked, so a missing control is left unbound.
     */
    private void bindViews()
    {
        if (activity == null || patt==null) return;
        muzakView	= activity.findViewById(R.id.MuzakLO);
        resources	= activity.getResources();
        title		= "";
        playButton = muzakView.findViewById(R.id.plypas);
        if(playButton != null)
        {
            playButton.setFocusable(true);
            playButton.requestFocus();
            playButton.setOnClickListener(this);
        }
        showPlay = true;
        rewButton = muzakView.findViewById(R.id.rew);
        if(rewButton != null)
        {
            rewButton.setFocusable(true);
            rewButton.setOnClickListener(this);
        }
        nextButton = muzakView.findViewById(R.id.next);
        if(nextButton != null)
        {
            nextButton.setFocusable(true);
            nextButton.setOnClickListener(this);
        }
        prevButton = muzakView.findViewById(R.id.prev);
        if(prevButton != null)
        {
            prevButton.setFocusable(true);
            prevButton.setOnClickListener(this);
        }
        progressBar = muzakView.findViewById(R.id.progseek);
        if(progressBar != null)
        {
            // Range 0..1000, so progress is in tenths of a percent of the duration; updateProgress
            // and onProgressChanged both scale by 1000.
            progressBar.setMax(1000);
            progressBar.setOnSeekBarChangeListener(this);
        }
        titleView = muzakView.findViewById(R.id.audtit);
        totalTimeView = muzakView.findViewById(R.id.tottime);
        if (totalTimeView != null) totalTimeView.setText("0:00");
        curTimeView = muzakView.findViewById(R.id.curtime);
        if (curTimeView != null) curTimeView.setText("0:00");
        randButton = muzakView.findViewById(R.id.audrand);
        if(randButton != null)
        {
            if(patt!=null&&resources!=null)
            {
                updateRandom(false);
            }
            randButton.setFocusable(true);
            randButton.setOnClickListener(this);
        }
        pickButton = muzakView.findViewById(R.id.audpick);
        if(pickButton != null)
        {
            pickButton.setFocusable(true);
            pickButton.setOnClickListener(this);
        }
        minButton = muzakView.findViewById(R.id.audmin);
        if(minButton != null)
        {
            minButton.setFocusable(true);
            minButton.setOnClickListener(this);
        }
        // Background clicks reach onClick, whose last branch hides the panel.
        muzakView.setOnClickListener(this);
    }//bindViews

    /**
     * Resolves audioChoice to a data source, prepares it synchronously, then sets title, duration
     * and progress; prepared ends true only if a source was found and setup threw none of the
     * caught exceptions.
     */
    private void loadTrack()
    {
        String track = "";
        int newDuration = 0;
        prepared = false;
        if(mediaPlayer==null) { createPlayer();  if(mediaPlayer==null) return; }
        if(patt==null) return;

        if(patt.audioCount < 1)
        {
            // The scan runs in the background, so this check can still see no tracks and return;
            // when the task finishes it calls loadTrack if songs were found.
            scanMusic(); if(patt.audioCount<1) return;
        }

        int id = -1;
        Uri uri = null;
        boolean fromStore = false;
        // An out-of-range choice, such as the -1 that shuffle sets, becomes a random index in
        // 0..audioCount-1.
        if(patt.audioChoice<0
            || patt.audioChoice>=patt.audioCount)
            patt.audioChoice = patt.random.nextInt(patt.audioCount);

        // Media-store ids take precedence: when audioIds exists, audioPaths is ignored even if the
        // choice is beyond the id array, which leaves prepared false.
        if(patt.audioIds!=null)
        {
            if(patt.audioChoice < patt.audioIds.length)
            {
                fromStore = true;
                id = patt.audioIds[patt.audioChoice];
                uri = ContentUris.withAppendedId(
                    android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                // At this point prepared only means a source was found; it is cleared below if
                // setup fails.
                if(uri != null) prepared = true;
            }
        }else if(patt.audioPaths!=null
            && patt.audioChoice < patt.audioPaths.length)
        {
            track = patt.audioPaths[patt.audioChoice];
            prepared = true;
        }
        // Reset returns the player to idle so that a new source can be set; it runs even when
        // there is nothing to play, which drops the old track.
        mediaPlayer.reset();
        if(prepared)
            try
            {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                if(fromStore)
                    mediaPlayer.setDataSource(patt.context, uri);
                else
                    mediaPlayer.setDataSource(track);
                // prepare() blocks until the player is ready, so getDuration below is valid right
                // away.
                mediaPlayer.prepare();
            }catch (IOException e) {	prepared = false; }
            catch (IllegalArgumentException es) {	prepared = false; }
            catch (SecurityException es) {			prepared = false; }
            catch (NullPointerException es) {		prepared = false; }

        if(prepared)
        {
            if(fromStore)
            {
                track = "=unknown=";
                // Queries the row with this _ID for title, album and artist to build a display
                // name.
                String[] trk = new String[] {
                    android.provider.MediaStore.Audio.Media._ID,
                    android.provider.MediaStore.Audio.Media.TITLE,
                    android.provider.MediaStore.Audio.Media.ALBUM,
                    android.provider.MediaStore.Audio.Media.ARTIST };
                String sel = "_ID=?";
                String[] fil = new String[] { Integer.toString(id) };
                Cursor cur=null;
                try
                {
                    cur = patt.context.getContentResolver().query(
                        android.provider.MediaStore.Audio.Media
                        .EXTERNAL_CONTENT_URI,
                        trk, sel, fil, null);
                }catch (Throwable tr) { }
                if(cur!=null)
                {
                    if(cur.getCount()>0)
                    {
                        int titleCol=-1;//TITLE
                        try { titleCol=cur.getColumnIndexOrThrow(trk[1]); }
                        catch (Throwable tr) { }
                        int artistCol,albumCol;
                        artistCol=albumCol=-1;
                        {
                            try { albumCol=cur.getColumnIndexOrThrow(trk[2]); }
                            catch (Throwable tr) { }
                            try { artistCol=cur.getColumnIndexOrThrow(trk[3]); }
                            catch (Throwable tr) { }
                        }
                        if(titleCol > -1 && cur.moveToFirst())
                        {
                            String art= "";
                            if(artistCol > -1)
                            { art = cur.getString(artistCol); }
                            String album= "";
                            if(albumCol > -1)
                            { album = cur.getString(albumCol); }
                            // Artist "A", album "B" and title "T" give "A/B/T"; with no artist the
                            // name is "B/T", and with neither it is "T". A failed query or a
                            // missing title column leaves "=unknown=".
                            if(!art.isEmpty())
                            {
                                art+= "/";
                                if(!album.isEmpty())  art+= album+ "/";
                            }else if(!album.isEmpty())  art+= album+ "/";
                            track = art+ cur.getString(titleCol);
                        }
                    }
                    cur.close();
                }
            }else
            {
                // file path: keep at most the last three path parts
                int lenst,len=-1;
                lenst=0;
                // Keeps the last three path parts: for "/sdcard/Music/Band/Album/song.mp3" the
                // slashes found are at 24, then 18, then 13, so lenst is 14 and the result is
                // "Band/Album/song.mp3". With fewer slashes lenst stays 0 and the whole path is
                // kept; break limits the loop to one pass.
                while((len=track.lastIndexOf("/")) >= 1)
                {
                    lenst=0;
                    if((--len) >= 1 && (len=track.substring(0,len).lastIndexOf("/")) >= 1)
                    {
                        lenst=0;
                        if((--len) >= 1 && (len=track.substring(0,len).lastIndexOf("/")) >= 0)
                            lenst=len+1;
                    }
                    break;
                }
                track = track.substring(lenst);
            }
            // Left at 0 when not prepared, so the total time reads "0:00" and progress stays at 0.
            newDuration = mediaPlayer.getDuration();
        }else	track = "Press Select to find Music";
        title = track;
        duration=newDuration;
        if(titleView!=null)  titleView.setText(title);
        if(totalTimeView != null)  totalTimeView.setText(formatTime(duration));
        updateProgress();
    }//loadTrack

    /**
     * Releases any old player and builds a new one with completion and error listeners, then asks
     * for music focus; prepared and started are cleared, so a track must be loaded again.
     */
    private void createPlayer()
    {
        if(mediaPlayer!=null)
        {
            mediaPlayer.release(); mediaPlayer= null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        audioManager = null;
        audioManager = (AudioManager)activity.getSystemService( Context
            .AUDIO_SERVICE );
        try {
		    audioManager.requestAudioFocus(this,
            AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
        }catch (NullPointerException e) { }
        prepared = false;
        started = false;
    }//createPlayer

    /**
     * Only a prepared player is sought; progress is refreshed either way.
     */
    private void rewind()
    {
        if(prepared)
        {
            mediaPlayer.seekTo(0);
        }
        updateProgress();
    }

    /**
     * Skipped while dragging so that a tick doesn't move the thumb under the user. Example: pos
     * 30000 and duration 120000 give 250 of 1000; the long multiply avoids the int overflow that
     * pos*1000 would hit past 2147483 ms.
     */
    private void updateProgress()
    {
        if(seeking) return;
        int pos = 0;
        if(mediaPlayer != null && prepared)
            pos = mediaPlayer.getCurrentPosition();
        // Set progress
        if(progressBar != null)
        {
            long wl = (duration > 0) ? (pos * 1000L) / duration : 0;
            progressBar.setProgress((int)wl);
        }
        if (curTimeView != null) curTimeView.setText(formatTime(pos));
    }//updateProgress

    /**
     * Afterwards mediaPlayer is null, so the methods that check for it do nothing until attach or
     * a focus gain creates a new player.
     */
    public void release()
    {
        if(mediaPlayer!=null)
        {
            prepared = false;
            mediaPlayer.reset(); mediaPlayer.release(); mediaPlayer= null;
        }
        // The focus createPlayer asked for is given back with the player.
        if(audioManager!=null) audioManager.abandonAudioFocus(this);
        audioManager = null;
    }//release

//#####################################################
// INTERFACE
//#####################################################

    public void skipTrack(int to)
    {
        // to == 2 steps forward and wraps past the end to 0; any other value steps back and wraps
        // below 0 to the last track; shuffle sets -1 so that loadTrack picks at random. With 5
        // tracks, choice 4 with to 2 gives 0, and choice 0 with to 1 gives 4.
        if(!enabled || mediaPlayer==null || patt==null) return;
        // Saved before the pause below clears the field, so the new track plays only if the old
        // one was running.
        boolean started= this.started;
        if(mediaPlayer.isPlaying())
            togglePlay(false);
        if(patt.shuffle)
            patt.audioChoice=-1;
        else if(to == 2)
        {
            patt.audioChoice++;
            if(patt.audioChoice >= patt.audioCount || patt.audioChoice < 0)
                patt.audioChoice= 0;
        }else
        {
            patt.audioChoice--;
            if(patt.audioChoice < 0 || patt.audioChoice >= patt.audioCount)
                patt.audioChoice= patt.audioCount-1;
        }
        loadTrack();
        // The automatic pause above left resumable false, so togglePlay(false) starts the new
        // track.
        if(started) togglePlay(false);
    }//skipTrack

    /**
     * Rebinds to a new activity and pattern, recreates the player if it was released, then either
     * scans for songs or reloads the current choice.
     */
    public void attach(FragmentActivity a, KalPatt lp)
    {
        activity= a; patt= lp;
        if(mediaPlayer==null) createPlayer();
        bindViews();
        if(patt != null)
        {
            updateRandom(false);
            if(patt.audioCount<1) scanMusic(); else loadTrack();
        }
    }//attach

    /**
     * Does nothing unless reset is true.
     */
    void	reloadTrack(boolean reset)
	{
        if(reset) { loadTrack(); }
    }

    /**
     * busy is any of wandering, autoMutate, generated or roaming. While playing, this pauses when
     * waiting, paused or update is set or nothing is busy; while stopped, abort or an idle pattern
     * asks for a start, which togglePlay grants only when resumable is false.
     */
    public void checkPause(boolean update, boolean abort, boolean waiting)
    {
        if(!enabled || patt==null) return;
        boolean playing = mediaPlayer.isPlaying();
        boolean busy = patt.wandering || patt.autoMutate || patt.generated || patt.roaming;
        if((playing && (waiting || paused)) || (playing && (update || !busy)) ||
            (!playing && (abort || !busy)))
            togglePlay(false);
    }

    public void stopUpdates()
    {
        // Clearing active also makes a message that is already queued drop out.
        active=false;
        try { handler.removeMessages(2); }
        catch (IllegalArgumentException x) {}
    }

    public void togglePlay(boolean toggle)
    {
        if(mediaPlayer==null || playButton==null || !enabled || !prepared)
            return;
        // toggle true is a user press, where showPlay picks play or pause. toggle false is
        // automatic: it pauses when playing or when paused is set, and otherwise starts only a
        // prepared player that the user didn't pause.
        boolean play,pause,showIcon = true; play= pause= false;
        if(toggle)
        {
            if(showPlay)	play= true;
            else			pause= true;
        }
        if(!pause && !mediaPlayer.isPlaying() && !paused)
        {
            if(play || (!resumable && prepared))
            {
                try { mediaPlayer.start(); }
                catch (IllegalStateException e) { mediaPlayer.reset(); }
                started= true;
                resumable= false;
                // Starts the once-per-second refresh, which runs only while active is set.
                handler.sendEmptyMessage(2);
                showIcon= false;
            }
        }else
        {
            try { mediaPlayer.pause(); }
            catch (IllegalStateException e) { mediaPlayer.reset(); }
            started= false;
            // Only a user pause sets resumable, so automatic calls never restart what the user
            // stopped.
            if(toggle)	resumable= true;
        }
        // showIcon stays true unless playback was just started; updatePlayIcon shows play only
        // when nothing is playing.
        paused= false; updatePlayIcon(showIcon);
    }// togglePlay

    /**
     * Re-enables the controls and restarts the refresh loop after stopUpdates.
     */
    public void resumeUpdates()
    {
        active= enabled= true;
        updateProgress();
        handler.sendEmptyMessage(2);
    }

//#####################################################
// LISTENERS
//#####################################################

    // receives notifications when a sound is loaded and is ready to play
    @Override
    public void onPrepared(MediaPlayer player) { prepared = true;  }

    @Override
    public void onProgressChanged(SeekBar s, int progress, boolean fromUser)
    {
        // Only a prepared track can be sought.
        if(!fromUser || !prepared) return;
        long wl = ((long) mediaPlayer.getDuration() * progress) / 1000;
        // the duration in milliseconds
        mediaPlayer.seekTo((int)wl);
        if (curTimeView != null) curTimeView.setText(formatTime((int)wl));
    }

    /**
     * Stops the ticks so that they don't fight the drag.
     */
    @Override
    public void onStartTrackingTouch(SeekBar s)
    { seeking= true; handler.removeMessages(2); }

    /**
     * Refreshes once, then restarts the loop.
     */
    @Override
    public void onStopTrackingTouch(SeekBar s)
    { seeking= false; updateProgress(); handler.sendEmptyMessage(2); }

    /**
     * A gain only recreates a released player and doesn't resume. Any loss, even a transient or
     * duckable one, pauses through togglePlay(false), which leaves resumable as it was.
     */
    @Override
    public void onAudioFocusChange(int p)
    {
        if(p == AudioManager.AUDIOFOCUS_GAIN)
        {
            if(mediaPlayer==null) createPlayer();
        }else if(p == AudioManager.AUDIOFOCUS_LOSS ||
            p == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
            p == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        {
            if(mediaPlayer!=null
                && mediaPlayer.isPlaying()) togglePlay(false);
        }
    }

    // resets the player; returning true marks the error as handled
    @Override
    public boolean onError(MediaPlayer player, int what, int extra)
    {
        // createPlayer releases this player and builds a new one, so the loaded track is lost
        // until loadTrack runs again.
        prepared = false;
        mediaPlayer.reset();
        createPlayer();
        return true;
    }// onError

    @Override
    public void onCompletion(MediaPlayer player)
    {
        prepared = false;
        // started is still set after a natural end, so skipTrack goes on to play the next or a
        // random track, unless the user's last action was a pause.
        if(patt.audioCount>1) // else do nothing
            skipTrack(2);
    }

    @Override
    public void onClick(View v)
    {
        // Any click that matches no known button, including the panel background, falls into the
        // last branch, which hides the panel and stops updates; only the seek bar id is excluded.
        int id = v.getId();
        if (id == R.id.plypas) togglePlay(true);
        else if (id == R.id.next) skipTrack(2);
        else if (id == R.id.prev) skipTrack(1);
        else if (id == R.id.rew) rewind();
        else if (id == R.id.audrand) updateRandom(true);
        else if (id == R.id.audpick) pickMusic();
        else if (id == R.id.audmin || id != R.id.progseek)
        {
            if(muzakView!=null)
                muzakView.setVisibility(View.INVISIBLE);
            stopUpdates();
        }
    }// onClick
}// MusicPlayer
