/*
 * Turns the toolbar buttons, touch gestures, keys and menus of a kaleidoscope screen into integer
 * messages queued on a render thread with engine.enqueue(code, a, b). The KalPatt settings object
 * holds the state that the activity, the engine and the dialogs all read and write. Messages from
 * the engine come back through WzMainHand on the UI thread, where they repaint button backgrounds,
 * update the status line or open a context menu. ToBarLO measures the toolbar and picks a one-row
 * or two-row layout with scroll arrows, HelpFragment and MotionFragment are dialogs, and
 * RenderTask loads images off the UI thread before sending an action. onCreate initialises
 * settings before handleIncomingIntent starts the engine and before bindViews inflates the layout;
 * bindViews must run again whenever the content view is replaced, because every view field points
 * into the current layout.
 */
package com.belmeria.kalplus;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belmeria.kaleider.KalPatt;
import com.belmeria.kaleider.MusicPlayer;
import com.belmeria.kaleider.Rooms;

public class KalWind extends FragmentActivity {

    /**
     * Field initializers run in textual order, so settings and mainHandler already exist when the
     * engine's constructor receives them; moving the engine line above either one would pass it
     * null.
     */
    final KalPatt settings = new KalPatt(this);
    final WzMainHand mainHandler = new WzMainHand(this);
    final KalRenderThread engine = new KalRenderThread( this, mainHandler, settings );
    Resources resources;
    MusicPlayer musicPlayer;
    SharedPreferences prefs;
    ToBarLO toolBar;
    DispSurf displaySurface;
    RelativeLayout mainBox;
    LinearLayout musicLayout;
    TextView      statusText;
    /**
     * Each toolbar action has two buttons, suffix 1 and suffix 2, found in bindViews. Code that
     * repaints a state sets both so they stay alike, and the suffix-1 buttons also serve as the
     * anchors that openContextMenu uses to pick which menu onCreateContextMenu builds.
     */
    ImageButton imageButton1,revertButton1,effectButton1;
    ImageButton prevButton1 ,nextButton1, centerButton1;
    ImageButton wanderButton1,autoButton1,colorButton1,roomButton1,surfaceButton1;
    ImageButton pauseButton1,musicButton1,saveButton1, helpButton1;
    ImageButton actionsButton1,optionsButton1;
    ImageButton imageButton2,revertButton2,effectButton2;
    ImageButton prevButton2 , nextButton2,centerButton2,wanderButton2;
    ImageButton autoButton2, colorButton2 , roomButton2  , surfaceButton2;
    ImageButton pauseButton2, musicButton2,saveButton2, helpButton2;
    ImageButton actionsButton2,optionsButton2;
    /**
     * Ids of the first and second finger of a gesture. touchListener sets them on a press and
     * resets both to -1 whenever any finger lifts, and moves are ignored while the primary id is
     * negative.
     */
    int           primaryPointerId;
    int           secondaryPointerId;
    /**
     * Time of the last status-line toggle, which flashStatus uses for its throttle.
     */
    long lastFlashTime;
    /**
     * Help tab to show, 1 to 4. It lives on the activity so that reopening help shows the tab
     * picked last time; updateTabs treats any value other than 2, 3 or 4 as the intro tab.
     */
    int  helpTab;
    /**
     * Last primary-pointer position reported to the engine; each single-finger drag delta is
     * measured from it.
     */
    int lastX;
    int lastY;
    /**
     * Press point of the current touch. Setting it to -111 cancels the pending tap, because the
     * release check then fails for any lastX of -105 or more.
     */
    int tapStartX;
    int tapStartY;
    /**
     * Finger distance and angle at the last zoom or rotation step that was sent, so each step
     * sends the change since then.
     */
    float lastRadius;
    float lastAngle;
    /**
     * Whichever of rotating and zooming is set first holds for the rest of a two-finger gesture,
     * until a finger lifts and both are cleared.
     */
    boolean           zooming;
    boolean           rotating;
    /**
     * Counts two-finger move events; while it is 0 the next move only records the starting radius
     * and angle.
     */
    int   gestureSteps;
    /**
     * Set when a menu opens while the engine is running and (88,1,0) is sent, so the close
     * callbacks send (88,1,0) again once and then clear it.
     */
    boolean           menuWasPlaying;
    /**
     * tileCenter as it was when automatic effects were switched on; switching them off toggles the
     * center back if it now differs.
     */
    boolean           savedCenter;
    /**
     * Set by handleIncomingIntent and cleared by the first sendAction.
     */
    boolean startupPending;

    /**
     * Each system UI visibility change, for example bars shown by a swipe, reapplies the flags
     * that the fullScreen and remStat settings ask for.
     */
    View.OnSystemUiVisibilityChangeListener uiVisibilityListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange (int visibility) {
            applySystemUi();
        }
    };

    /**
     * One listener for every toolbar button, dispatching on the view id; both buttons of a pair
     * take the same action.
     */
    View.OnClickListener clickListener = new View.OnClickListener(){
        @Override public void onClick(View v) {
            // With descriptions on, a click first shows the button's description through the focus
            // listener, as if the button had just been focused.
            if (settings.buttonsActive) focusListener.onFocusChange(v, true);
            int id = v.getId();

            if (id == R.id.HidSho) { toolBar.toggleHidden(); } else
            if (id==R.id.Acts1||id==R.id.Acts2) { openContextMenu( statusText );  } else
            if (id==R.id.Opts1||id==R.id.Opts2) { openContextMenu( optionsButton1); } else
            if (id==R.id.Img1||id==R.id.Img2) { showImageDialog();}   else
            if (id==R.id.Rev1||id==R.id.Rev2) { settings.hasShape=false;
                                                // Revert clears hasShape and queues (22,0,0), the
                                                // message a drag sends with a zero delta. The status
                                                // line is cleared only when descriptions are off,
                                                // since otherwise it now holds the description set
                                                // above.
                                                engine.enqueue (22,0,0);
                                                if (!settings.buttonsActive)
                                                statusText.setText(""); }  else
            if (id==R.id.Next1||id==R.id.Next2) { sendAction(19); }   else
            if (id==R.id.Prev1||id==R.id.Prev2) { sendAction(18); }  else
            if (id==R.id.Cent1||id==R.id.Cent2) { toggleCenter(true);}  else
            if (id==R.id.Eff1||id==R.id.Eff2) { engine.enqueue (1,0,0); }  else
            if (id==R.id.Wand1||id==R.id.Wand2) { toggleWander();}   else
            if (id==R.id.Col1||id==R.id.Col2) { toggleColorShift();}   else
            if (id==R.id.Auto1||id==R.id.Auto2) { toggleAutoEffects(); }  else
            if (id==R.id.Room1||id==R.id.Room2) { toggleRooms();}   else
            if (id==R.id.Surf1||id==R.id.Surf2) {
                                                // With a surface already chosen (paramLevel above 0)
                                                // the click queues (5005,0,0), the same message that
                                                // picking the first entry of the Surfaces menu
                                                // sends; otherwise it opens that menu.
                                                if (settings.paramLevel> 0 )
                                                engine.enqueue( 5005, 0,0);
                                                else
                                                openContextMenu( surfaceButton1 );
                                                }   else
            if (id==R.id.Pause1||id==R.id.Pause2) {
                                                // The music player is told the engine's running and
                                                // suspended state before the engine gets (88,1,0),
                                                // the same message the Space key and the
                                                // Pause/Resume menu item send.
                                                if (musicPlayer!=null) {
                                                    musicPlayer.checkPause(engine.running, engine.suspended, false );
                                                }
                                                engine.enqueue (88,1,0);
                                                }  else
            if (id==R.id.Music1||id==R.id.Music2) {   toggleMusicPanel(); }  else
            if (id==R.id.SldRt) {
                // The slider arrows shift the visible window of toolbar buttons; see
                // ToBarLO.scroll.
                toolBar.scroll(true);
            } else
            if (id==R.id.SldLf) {
                toolBar.scroll(false);
            } else
            if (id==R.id.Save1||id==R.id.Save2) { showSaveDialog(); } else
            if (id==R.id.Help1||id==R.id.Help2) { showHelp(); } else
            if (id==R.id.Menu) {
                // Any exception from opening the menu is dropped, so the click does nothing.
                try { openContextMenu( toolBar.menuButton );}
                catch( Exception ignored) {} }
        }
    };


    /**
     * A long press on either Image button opens the system image picker instead of the image
     * dialog. Returning true consumes the press so no click follows; other ids return false and
     * keep their default long-press handling.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener(){
        @Override public boolean onLongClick(View v) {
            int id = v.getId();
            // pickImage first checks the storage permission and may ask for it, in which case the
            // picker opens from onRequestPermissionsResult with code 8888.
            if (id==R.id.Img1||id==R.id.Img2) {pickImage(); return true;}
            return false;
        }
    };

    /**
     * While action descriptions are on, a focused button (keyboard navigation, or a click routed
     * here by clickListener) writes a short description of its action to the status line.
     */
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override public void onFocusChange(View v, boolean hasFocus) {
            String butActTxt = "";
            int id = v.getId();

            // Losing focus and descriptions being off both leave the status line alone.
            if (!hasFocus) return;
            if (!settings.buttonsActive) return;
            if      (id==R.id.HidSho) butActTxt = "Hide/Show Actions Panel";
            else if (id==R.id.Acts1||id==R.id.Acts2) butActTxt = "Actions Menu";
            else if (id==R.id.Img1||id==R.id.Img2) butActTxt = "Image Select";
            else if (id==R.id.Rev1||id==R.id.Rev2) butActTxt = "Revert Image";
            else if (id==R.id.Next1||id==R.id.Next2) butActTxt = "Next Image";
            else if (id==R.id.Prev1||id==R.id.Prev2) butActTxt = "Prev Image";
            else if (id==R.id.Cent1||id==R.id.Cent2) butActTxt = "Center";
            else if (id==R.id.Eff1||id==R.id.Eff2) butActTxt = "Random Effect";
            else if (id==R.id.Wand1||id==R.id.Wand2) butActTxt = "Wandering Effects";
            else if (id==R.id.Col1||id==R.id.Col2) butActTxt = "Shift Colors";
            else if (id==R.id.Auto1||id==R.id.Auto2) butActTxt = "Auto Effects";
            else if (id==R.id.Room1||id==R.id.Room2) butActTxt = "3D Rooms";
            else if (id==R.id.Surf1||id==R.id.Surf2) butActTxt = "Surfaces";
            else if (id==R.id.Pause1||id==R.id.Pause2) {
                                 // The Pause description follows the engine: while suspended it
                                 // shows the engine's status text when a shape is shown and effect
                                 // descriptions are on, otherwise "Resume"; while running it shows
                                 // "Pause".
                                 if (engine.suspended)
                                   if (settings.hasShape && !settings.remStatMsg)
                                     butActTxt = engine.statusText;
                                   else
                                     butActTxt = "Resume";
                                 else butActTxt = "Pause";
                                 }
            else if (id==R.id.Music1||id==R.id.Music2) butActTxt = "Music";
            else if (id==R.id.Opts1||id==R.id.Opts2) butActTxt = "Options Menu";
            else if (id==R.id.Save1||id==R.id.Save2) butActTxt = "Save Image";
            else if (id==R.id.Help1||id==R.id.Help2) butActTxt = "Help!";
            else if (id==R.id.Menu) butActTxt = "Show Menu";
            else if (id==R.id.SldLf) butActTxt = "Shift Tools Left";
            else if (id==R.id.SldRt) butActTxt = "Shift Tools Right";
            else return;
            // Ids without a description returned above, so the status line only changes for known
            // buttons.
            statusText.setText(butActTxt);
        }
    };

    /**
     * Turns touches on the display surface into engine messages: one-finger drags send pixel
     * deltas, two-finger twists send whole degrees and pinches send a scale ratio, and a release
     * without movement counts as a tap that toggles the status line.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getActionMasked();

            // Before a shape exists only the release matters: it counts as a click and toggles the
            // status line, and every event is consumed.
            if (!settings.hasShape) {
                if (action==MotionEvent.ACTION_UP) {
                    v.performClick();
                    flashStatus();
                }
                return true;
            }
            int pointerCount = event.getPointerCount();
            // Any finger lifting ends the whole gesture, even with another finger still down. With
            // the primary id reset, moves are ignored until a fresh ACTION_DOWN, since a second
            // press only sets the secondary id.
            if ( (pointerCount < 1 || action ==MotionEvent.ACTION_UP ||
                  action == MotionEvent.ACTION_POINTER_UP ||
                  action == MotionEvent.ACTION_CANCEL ||
                  action == MotionEvent.ACTION_OUTSIDE)      ) {
                   zooming = false;
                   rotating = false;
                   gestureSteps = 0;
                   primaryPointerId  = -1;
                   secondaryPointerId = -1;
                   // lastX and lastY change only through single-finger moves, and each such move
                   // also sets tapStartX to -111, so the 6-pixel window passes when no move
                   // changed the position: a press and release both at (100,200) is a tap.
                   if (action ==MotionEvent.ACTION_UP ) {
                       // a release close to the press point counts as a tap
                       if (Math.abs(lastX-tapStartX)<6 && Math.abs(lastY-tapStartY)<6) {
                           v.performClick();
                           flashStatus();
                           // Cleared so a further release without a new press is not counted as a
                           // tap too.
                           tapStartX = -111;
                       }
                   }
                   return true;

            }

            // A first finger records the primary id and the tap start; a later finger records the
            // secondary id, and a third finger replaces it. Both reset the gesture so the next
            // two-finger move only records start values.
            if (action == MotionEvent.ACTION_DOWN ||
                    action == MotionEvent.ACTION_POINTER_DOWN)   {
                int pointerIndex = event.getActionIndex();
                int pointerId = event.getPointerId(pointerIndex);
                if (action == MotionEvent.ACTION_DOWN ) {

                    primaryPointerId  = pointerId;
                    pointerIndex      = event.findPointerIndex(pointerId);
                    lastX             = (int) event.getX(pointerIndex);
                    lastY             = (int) event.getY(pointerIndex);
                    tapStartX         = lastX;
                    tapStartY         = lastY;

                    // Each first touch queues (88,2,0), the message showHelp and the dialogs send
                    // before they open.
                    engine.enqueue( 88,2, 0);

                } else {
                    secondaryPointerId = pointerId;
                }
                zooming = false;
                rotating = false;
                gestureSteps = 0;
                return true;
            }

            if (action == MotionEvent.ACTION_MOVE)    {
                // No primary finger after a lift: moves are ignored until the next press.
                if (primaryPointerId<0) return true;
                int pointerIndex = event.findPointerIndex(primaryPointerId);
                int x = (int)event.getX(pointerIndex);
                int y = (int)event.getY(pointerIndex);

                // With one finger, a drag sends (22, dx, dy) from the last reported point: moving
                // from (100,200) to (112,195) sends (22,12,-5) and makes (112,195) the new
                // reference.
                if (pointerCount<2)  {
                    if ( !zooming && !rotating ) {
                        if ( x!=lastX ||  y!=lastY ) {
                            engine.enqueue( 22, x-lastX, y-lastY );
                            lastX = x;
                            lastY = y;
                            tapStartX = -111;
                        }
                    }
                    // Kept at 0 so that when a second finger lands, its first move only records
                    // start values.
                    gestureSteps = 0;
                    return true;
                }
                // Two pointers are down but no second id was recorded, so there is nothing to
                // measure against.
                if (secondaryPointerId<=-1)   return true;
                int pointerIndex2 = event.findPointerIndex(secondaryPointerId);
                int x2            = (int)event.getX(pointerIndex2);
                int y2            = (int)event.getY(pointerIndex2);

                // Vector from the second finger to the first; its angle and length drive rotation
                // and zoom.
                int deltaX        = x  - x2;
                int deltaY        = y  - y2;

                // Math.atan2 returns radians in [-pi, pi], so the angle is in degrees from -180 to
                // 180.
                float angle       = (float) Math.toDegrees( Math.atan2(deltaY,deltaX) );
                float angleDelta  = angle-lastAngle;
                // A turn across the -180/180 seam is the short way round, not nearly 360 degrees.
                if (angleDelta > 180.0f) angleDelta -= 360.0f;
                else if (angleDelta < -180.0f) angleDelta += 360.0f;
                // Distance between the fingers in pixels, for example 300 for deltas of 180 and
                // 240.
                float radius      = (float)  Math.sqrt(deltaX*deltaX + deltaY*deltaY);
                float radiusDelta = radius-lastRadius;

                // the first move of a two-finger gesture only records the start values
                if (gestureSteps < 1) {
                    lastAngle   = angle;
                    lastRadius  = radius;
                }
                else if ( !rotating && !zooming ) {
                    // The first threshold crossed fixes the mode for the gesture, and rotation is
                    // checked before zoom: a turn from 30 to 37 degrees starts rotating even if
                    // the distance also grew by 15 pixels.
                    if ( Math.abs(angleDelta) > 5.0f ) {
                        rotating = true;
                        tapStartX = -111;
                    }
                    else if ( Math.abs(radiusDelta) > 10.0f ) {
                        zooming = true;
                        tapStartX = -111;
                    }
                }
                // Counted on every two-finger move, so only the first one takes the baseline
                // branch.
                gestureSteps++;
                if ( rotating ) {
                    // Only whole degrees are sent, truncated toward zero. Below 1 degree lastAngle
                    // is kept, so small turns add up; once sent, lastAngle jumps to the current
                    // angle, so a 2.7-degree step sends 2 and drops the 0.7.
                    int wholeDegrees = (int)angleDelta;
                    if (wholeDegrees!=0) {
                        engine.enqueue( 23, wholeDegrees, 0 );
                        lastAngle  = angle;
                    }
                }
                else if ( zooming && (int)radiusDelta!=0 ) {
                    // Both radii must exceed 10 pixels so the ratio never divides by a tiny
                    // distance.
                    if (lastRadius>10.0f && radius>10.0f ) {
                        // Sends the scale factor times 1000, rounded: fingers spreading from 200
                        // to 220 pixels send (24,1100,0), pinching from 200 to 180 sends
                        // (24,900,0).
                        engine.enqueue( 24, (int)(radius/lastRadius*1000.0f+0.5f), 0 );
                        lastRadius = radius;
                    }
                }
            }
            return true;
        }
    };

    /**
     * The options menu comes from the kalmenu resource; its items are dispatched in
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.kalmenu, menu);
        return true;
    }

    /**
     * Most options items open a context menu anchored on the matching suffix-1 button, because
     * onCreateContextMenu chooses which menu to build by the anchor view. Motion and Save open
     * their dialogs directly, and unknown ids are consumed with no action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        View v;
        int id = item.getItemId();
        if      (id==R.id.Conts    ) v = statusText;
        else if (id==R.id.MotCnt ) { showMotionDialog(); return true; }
        else if (id==R.id.EffSel) v = effectButton1;
        else if (id==R.id.SaveEff) { showSaveDialog(); return true; }
        else if (id==R.id.AppOpts    ) v = helpButton1;
        else if (id==R.id.AutoOpts   ) v = autoButton1;
        else if (id==R.id.WndOpts    ) v = wanderButton1;
        else if (id==R.id.RmOpts     ) v = roomButton1;
        else if (id==R.id.Surfs ) v = surfaceButton1;
        else if (id==R.id.Cols  ) v = colorButton1;
        else return true;
        // Opening the context menu from here runs onCreateContextMenu, which pauses a running
        // engine and records it in menuWasPlaying.
        openContextMenu(v);
        return true;
    }

    /**
     * Shutdown goes through the same toggles the buttons use, so each active mode is switched off
     * with its usual messages before the engine thread is interrupted and its rooms cleared, then
     * the music player and the settings' resources are released.
     */
    @Override
    protected void onDestroy() {
        // Runs first, while the engine thread can still take the messages the toggles queue.
        stopAutoModes();
        engine.interrupt();
        engine.clearRooms();
        if (musicPlayer!=null) {
            musicPlayer.release();
            musicPlayer = null;
        }

        settings.releaseResources();
        super.onDestroy();
        System.runFinalization();
    }

    /**
     * Leaving the foreground calls engine.stopKeepingPause and pauses music with the same
     * arguments that stopAutoModes and restartDisplay use.
     */
    @Override
    protected void onPause() {
        super.onPause();
        engine.stopKeepingPause();
        if (musicPlayer!=null) {
            musicPlayer.checkPause(false, false,true );
        }
    }

    /**
     * After engine.restore, if any mode that keeps the picture moving is on but the engine is
     * suspended and not running, both pause buttons get the pressed look; updateButtonStates
     * applies the same test.
     */
    @Override protected void onResume() {
        super.onResume();

        engine.restore();
        if (settings.wandering || settings.autoMutate ||
            settings.generated ||
            (settings.lockScale&&settings.roaming) )
          if  ( engine.suspended && !engine.running ) {
                pauseButton1.setBackgroundResource( R.drawable.butwhizp );
                pauseButton2.setBackgroundResource( R.drawable.butwhizp );
          }
    }


    /**
     * Focus changes reapply the system UI flags, as the visibility listener does, so full screen
     * is restored when the window regains focus.
     */
    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        applySystemUi();
    }

    /**
     * Keyboard shortcuts mirror the toolbar: digits 1 to 9 and 0 (main or numpad) follow the
     * button order, with letter keys as alternatives. CTRL-8, CTRL-9 and CTRL-0 skip the digit
     * branches and reach the room controls at the end, which only apply while rooms are on and a
     * shape is shown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Stays true for every handled key; unhandled keys clear it and go to the default handling
        // at the end.
        boolean ret = true;
        boolean isCtrl = event.isCtrlPressed();
        // Back goes straight to the default handling so it keeps its usual behaviour.
        if (keyCode == KeyEvent.KEYCODE_BACK ) return super.onKeyDown( keyCode, event);
        // Enter and D-pad center queue (1,0,0), like the Effect button and the 3 key.
        if (keyCode==KeyEvent.KEYCODE_ENTER || keyCode==KeyEvent.KEYCODE_DPAD_CENTER)
                engine.enqueue(1, 0, 0);
        else if (keyCode == KeyEvent.KEYCODE_SPACE
                    || (!isCtrl && (keyCode == KeyEvent.KEYCODE_0 || keyCode == KeyEvent.KEYCODE_NUMPAD_0))) {
                    // Here paused is first set from whether music is playing, then the player gets
                    // the engine state, then the engine gets (88,1,0).
                    if (musicPlayer!=null) {
                        musicPlayer.paused = musicPlayer.mediaPlayer.isPlaying();
                        musicPlayer.checkPause(engine.running, engine.suspended, false);
                    }
                    engine.enqueue(88, 1, 0);
                }
        else if (keyCode == KeyEvent.KEYCODE_M
                    || (!isCtrl && (keyCode == KeyEvent.KEYCODE_8 || keyCode == KeyEvent.KEYCODE_NUMPAD_8)))
                    toggleMusicPanel();
        else if (keyCode == KeyEvent.KEYCODE_3 || keyCode == KeyEvent.KEYCODE_NUMPAD_3) {
                    if (!isCtrl) engine.enqueue(1, 0, 0);
                    else openContextMenu(effectButton1);
                }
        else if ((keyCode==KeyEvent.KEYCODE_D) ||(  keyCode==KeyEvent.KEYCODE_F ) ) {
                       // With a last mirror effect recorded (mirrorCode above 0), D repeats it
                       // with (1,code,0) and F asks for a random one within it with (1,code,1);
                       // with none, both send (1,0,1). This matches the Redo and Random of Last
                       // Effect menu items.
                       int arg, mi = 0;
                        if (engine.mirrorCode > 0 ) {
                            mi = engine.mirrorCode;
                            arg = (keyCode == KeyEvent.KEYCODE_F) ? 1  : 0;
                        }
                        else arg = 1;
                     engine.enqueue(1, mi, arg);}
         else if ((keyCode==KeyEvent.KEYCODE_4)||( keyCode==KeyEvent.KEYCODE_NUMPAD_4 ))
                     toggleWander();
         else if (keyCode==KeyEvent.KEYCODE_T)   toggleCenter(true);
         else if (keyCode==KeyEvent.KEYCODE_A) toggleAutoEffects();
         else if ( (keyCode==KeyEvent.KEYCODE_5)||( keyCode==KeyEvent.KEYCODE_NUMPAD_5) ) {
                     if (settings.paramLevel > 0) engine.enqueue(5005, 0, 0);
                     else openContextMenu(surfaceButton1);
                 }
         else if ( (keyCode==KeyEvent.KEYCODE_6)||( keyCode==KeyEvent.KEYCODE_NUMPAD_6) ) {
                     // When color shifting is on, 6 resets colors like the Reset Colors item, with
                     // (5505,1,0); when it is off, 6 turns it on through toggleColorShift.
                     if (settings.generated) {
                         settings.drawMode = 0; settings.generated = false;
                         engine.enqueue(5505, 1, 0);
                         colorButton1.setBackgroundResource( R.drawable.butwhiza);
                         colorButton2.setBackgroundResource( R.drawable.butwhiza);
                     } else toggleColorShift();
                 }
         else if ( (keyCode==KeyEvent.KEYCODE_7)||keyCode==KeyEvent.KEYCODE_NUMPAD_7 )
                       toggleRooms();
         else if ( !isCtrl && (keyCode==KeyEvent.KEYCODE_9 ||keyCode==KeyEvent.KEYCODE_NUMPAD_9 ) )
                    if (musicPlayer!=null) {
                        // 9 skips to the next track while music plays and starts playback
                        // otherwise. With no player yet it opens the music panel, which creates
                        // one.
                        if (musicPlayer.mediaPlayer.isPlaying()) musicPlayer.skipTrack(2);
                        else musicPlayer.togglePlay(true);
                    }
                    else toggleMusicPanel();
         else if (keyCode==KeyEvent.KEYCODE_C)  openContextMenu(colorButton1);
         else if (keyCode==KeyEvent.KEYCODE_Q)  showImageDialog();
         else if ((keyCode==KeyEvent.KEYCODE_1)||(keyCode==KeyEvent.KEYCODE_NUMPAD_1)
                                     ||(keyCode==KeyEvent.KEYCODE_W) )
              sendAction(18);
         else if ((keyCode==KeyEvent.KEYCODE_2)||(keyCode==KeyEvent.KEYCODE_NUMPAD_2)
                                     ||(keyCode==KeyEvent.KEYCODE_E) )
             sendAction(19);
         else if ((keyCode==KeyEvent.KEYCODE_R))  {
                        settings.hasShape=false;
                        engine.enqueue( 22, 0, 0 );
                        statusText.setText("");
                    }
        else if ((keyCode==KeyEvent.KEYCODE_S))  showSaveDialog();
        else if ((keyCode==KeyEvent.KEYCODE_Z))  toolBar.toggleHidden();
        else if ((keyCode==KeyEvent.KEYCODE_Y))  {
                    // Y flips action descriptions, and the status line shows the new state.
                    settings.buttonsActive = !settings.buttonsActive;
                    if (settings.buttonsActive) {
                        statusText.setText("Button Descriptions On");
                    } else statusText.setText("");
                }
        else if ((keyCode==KeyEvent.KEYCODE_H))  showHelp();
        else if (settings.lockScale && settings.hasShape) {
            // room controls, reached with CTRL for the digit keys
            if ( keyCode==KeyEvent.KEYCODE_8 || keyCode==KeyEvent.KEYCODE_NUMPAD_8 )  {
                       // CTRL-8 flips roaming, queuing (88,0,0) when it turns on and (88,2,0) when
                       // it turns off. CTRL-9 and CTRL-0 send the same messages as the Previous
                       // Room and Next Room items, and the letter and punctuation keys after them
                       // go to the engine as (8488, keyCode, 0) for it to interpret.
                       settings.roaming = !settings.roaming;
                       if (settings.roaming) engine.enqueue(88,0,0);
                       else             engine.enqueue(88,2,0);
                                        }
            else if ( keyCode==KeyEvent.KEYCODE_9 || keyCode==KeyEvent.KEYCODE_NUMPAD_9 )
                engine.enqueue(8188,0,88);
            else if ( keyCode==KeyEvent.KEYCODE_0 || keyCode==KeyEvent.KEYCODE_NUMPAD_0 )
                       engine.enqueue(8188,0,0);
            else if ( keyCode==KeyEvent.KEYCODE_U || keyCode==KeyEvent.KEYCODE_I
                    || keyCode==KeyEvent.KEYCODE_O || keyCode==KeyEvent.KEYCODE_J
                    || keyCode==KeyEvent.KEYCODE_K || keyCode==KeyEvent.KEYCODE_L
                    || keyCode==KeyEvent.KEYCODE_V || keyCode==KeyEvent.KEYCODE_B
                    || keyCode==KeyEvent.KEYCODE_N || keyCode==KeyEvent.KEYCODE_MINUS
                    || keyCode==KeyEvent.KEYCODE_EQUALS || keyCode==KeyEvent.KEYCODE_PLUS
                    || keyCode==KeyEvent.KEYCODE_SEMICOLON || keyCode==KeyEvent.KEYCODE_P
                   ) engine.enqueue(8488,keyCode,0);
            else ret = false;
        }
        else ret = false;

        // Unhandled keys go to the default handling, which may still act on them.
        if (!ret) return super.onKeyDown(keyCode, event);
         else return true;
    }

    /**
     * Each permission request code names the action to retry once access is granted: 22 and 44
     * reopen the image dialog, 66 opens the music panel, 88 opens the save dialog and 8888 opens
     * the image picker.
     */
    @Override
    public void onRequestPermissionsResult(int code, String permissions[], int[] results) {
        super.onRequestPermissionsResult( code, permissions, results);
        // Each request asks for one permission, so the first result decides. Below Android 6.0
        // permissions come with installation, so the answer is treated as granted.
        boolean accepted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
              if (results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED)
            accepted = true;
        }   else accepted = true;

        // The retried action checks the permission again, and that check now passes.
        if (accepted) {
          // The music panel opens only if it is hidden, since toggleMusicPanel would otherwise
          // hide it.
          if (code==22 || code==44)  showImageDialog();
          else if (code==66 && !musicLayout.isShown())  toggleMusicPanel();
          else if (code==88)  showSaveDialog();
          else if (code==8888)  pickImage();
        }
        else try {
                // A refusal only shows a toast; anything thrown while showing it is dropped.
                Toast.makeText(this, "Permission not allowed to access Image or Music files.",
                        Toast.LENGTH_LONG).show();
            } catch (Throwable ignored) {}
    }

    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);
        if (result != RESULT_OK) return;
        // 8888 is the picker started in pickImage. If reading the URI fails, customImage is
        // cleared.
        if (requestCode == 8888) {
            // A result without data changes nothing.
            if (data != null) {
                data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                settings.imageUri = null;
                try {
                    settings.imageUri = data.getData();
                } catch (Throwable ignored) {
                    settings.imageUri = null;
                }
                if (settings.imageUri !=null ) {
                     settings.customImage = true;
                     settings.hasShape = false;
                     // sendAction(88) queues (11,0,-88) right away, then the task runs selectAlbum
                     // in the background; its onPostExecute sends nothing more, since mode 88 is
                     // not below 88.
                     sendAction(88);
                     new RenderTask().execute(88);
                } else  settings.customImage = false;
            }
        }
    }

    /**
     * Rebuilds the whole screen for the new configuration: the engine halts, a fresh layout is
     * inflated and bound, the music player is reattached, and button looks are restored from
     * settings.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Read before halt so that updateButtonStates decides the pause look from the state before
        // the rebuild.
        boolean wasSuspended = engine.suspended;
        engine.halt();
        // bindViews calls setContentView with the same layout again, then looks up every view and
        // listener on the new hierarchy.
        setContentView( R.layout.kalwnd);
        bindViews();

        // An active player whose panel is now hidden gets the panel shown again on the new layout.
        if ( musicPlayer!=null ) {
            musicPlayer.attach(this,settings);
            if ( musicLayout!=null &&  musicPlayer.active
                 && !musicLayout.isShown())   toggleMusicPanel();
        }

        // The freshly bound buttons need their pressed looks set again from settings.
        updateButtonStates( wasSuspended);
    }

    @Override
    public void onContextMenuClosed(Menu menu)  {
        menu.clear();
        super.onContextMenuClosed(menu);
        // The flag is cleared once used: the close is reported twice (on the pick and on the
        // dialog's dismiss).
        if (menuWasPlaying) engine.enqueue(88,1,0);
        menuWasPlaying = false;
    }

    /**
     * Builds the menu for whichever anchor view opened it. The item ids fall in the ranges
     * onContextItemSelected dispatches on: 4001-4999 actions, 6001-6999 colors, 8000s rooms,
     * 9001-9999 auto flags, 10000s option submenus, 11001-11199 appearance; effect, room and
     * surface choices reach its final checkable branch.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo
                                    menuInfo) {
        SubMenu submenu;
        boolean group1Activated = false;

        // While running, opening any context menu sends (88,1,0), the code the Pause button sends,
        // and records it, so onContextMenuClosed resumes it. A flag that an options menu recorded
        // stays set: its Actions item opens this menu before the options menu closes.
        if (engine.running) { menuWasPlaying = true; engine.enqueue(88,1,0); }
        // Keyboard hints in the titles match the shortcuts in onKeyDown.
        super.onCreateContextMenu( menu,  v,  menuInfo);
        // The status line is the anchor of the Actions menu; the Actions buttons, the options
        // Actions entry and handler code 9901 all open it.
        if ( v==  statusText ) {
            menu.setHeaderTitle("Actions");
            menu.add(0,4004,0,"Select Image [Q]");
            menu.add(0,4014,0,"Previous Image [W or 1]");
            menu.add(0,4024,0,"Next Image [E or 2]");
            menu.add(0,4034,0,"Revert Image [R]");
            menu.add(0,4114,0,"Random Effect [Enter or 3]");
            menu.add(0,4118,0,"Select Effect [CTRL-3]  >>");
            menu.add(0,4124,0,"Redo Last Effect [D]");
            menu.add(0,4134,0,"Random of Last Effect [F]");
            menu.add(0,4144,0,"Center Effect Tiles [T]").setCheckable(true).
                setChecked(settings.tileCenter);
            menu.add(0,4444,0,"Automatic Effects [A]").setCheckable(true).setChecked(settings.autoMutate);
            menu.add(0,4244,0,"Tile Wandering [4]").setCheckable(true).setChecked(settings.wandering);
            menu.add(0,4707,0,"Music Player [M or 8]");
            menu.add(0,4717,0,"Start Music/Next Music [9]");
            menu.add(0,4544,0,"Surfaces [5]  >>");
            menu.add(0,4644,0,"Colors [6]").setCheckable(true).setChecked(settings.generated);
            menu.add(0,4646,0,"Reset Colors");
            menu.add(0,4344,0,"3D Rooms [7]").setCheckable(true).setChecked(settings.lockScale);
            menu.add(0,4664,0,"Configure Colors [C]");
            menu.add(0,4944,0,"Pause/Resume [Space or 0]").setCheckable(true).
                     setChecked(engine.suspended);
            menu.add(0,4955,0,"Save Image [S]");
            menu.add(0,11016,0,"Toggle Action Descriptions [Y]").setCheckable(true).
                     setChecked( settings.buttonsActive );
            menu.add(0,4994,0,"Hide/Show Actions [Z]").setCheckable(true).setChecked(toolBar.hidden);
            menu.add(0,4992,0,"Reset Display");
            menu.add(0,4988,0,"Help [H]");

        } else if (v == toolBar.menuButton || v==optionsButton1 || v==optionsButton2)  {
            // The Actions entry appears only under the toolbar menu button; the Options buttons
            // sit next to Actions buttons that open that menu directly.
            if (v==toolBar.menuButton) menu.add(0,10001,0,"Actions");
            menu.add(0,4118,0,"Select Effect [CTRL-3]  >>");
            menu.add(0,10006,0,"Motion Control");
            menu.add(0,10011,0,"Appearance Options");
            menu.add(0,10099,0,"Auto Options");
            menu.add(0,10044,0,"Wander Options");
            menu.add(0,10022,0,"Room Options");
            menu.add(0,10033,0,"Surface Selection  >>");
            menu.add(0,10066,0,"Colors Options [C]");
        }     else
        if ( v == helpButton1 || v==helpButton2)  {
            // Checked states are read from settings each time the menu is built, and the handler
            // flips the item's check to work out the new value.
            menu.setHeaderTitle("Appearance Options");
            menu.add(0,11001,0,"Remove Status Bar").setCheckable(true).setChecked(settings.remStat);
            menu.add(0,11018,0,"Use Full Screen (Hide Status & Navigation)").setCheckable(true).
                     setChecked(settings.fullScreen);
            menu.add(0,11020,0,"Transparent Actions Panel").setCheckable(true).
                     setChecked(settings.transButtons);
            menu.add(0,11016,0,"Show Action Descriptions").setCheckable(true).setChecked(
                               settings.buttonsActive);
            menu.add(0,11015,0,"Show Effect Descriptions").setCheckable(true).
                     setChecked( !settings.remStatMsg );
            // A stored orientation of 1 means portrait and 0 landscape; any other value, 9889 as
            // saved by the handler, means normal.
            int orient = settings.orientation;
            group1Activated = orient != 1 && orient != 0;
            menu.add(11100,11101,11101,"Orientation - Normal").setChecked(group1Activated);
            group1Activated = settings.orientation == 1;
            menu.add(11100,11102,11102,"Orientation - Portrait").setChecked(group1Activated);
            group1Activated = settings.orientation == 0;
            menu.add(11100,11103,11103,"Orientation - Landscape").setChecked(group1Activated);
            // An exclusive checkable group makes the three orientation entries act as radio
            // choices.
            menu.setGroupEnabled(11100, true);
            menu.setGroupCheckable(11100, true, true);
        }
       else
        if ( v == effectButton1|| v==effectButton2)  {
            // Each effect family is a submenu built from parallel KalPatt id and name arrays, with
            // the array index added to the group number for ordering. The ids go to the engine
            // unchanged: picking one reaches the final branch of onContextItemSelected, which
            // queues (1, id, 1).
            menu.setHeaderTitle("Select Effect Type [CTRL-3]");

            submenu = menu.addSubMenu(0,0,0,"Kaleidoscopes  >>");
            for (int i=0;i<KalPatt.kalIds.length;i++) {
                submenu.add(  101, KalPatt.kalIds[i], 101+i,
                                 KalPatt.kalNames[i]);
            }
            submenu.setGroupCheckable( 101, true, true );

            submenu = menu.addSubMenu(0,0,0,"Rectangle Mirrors  >>");
            for (int i=0;i<KalPatt.rectMirrorIds.length;i++) {
                submenu.add(  202, KalPatt.rectMirrorIds[i], 202+i,
                              KalPatt.rectMirrorNames[i]);
            }
            submenu.setGroupCheckable( 202, true, true );

            submenu = menu.addSubMenu(0,0,0,"Diamond Mirrors  >>");
            for (int i=0;i<KalPatt.diamMirrorIds.length;i++) {
                submenu.add( 303, KalPatt.diamMirrorIds[i], 303+i, KalPatt.diamMirrorNames[i]);
            }
            submenu.setGroupCheckable( 303, true, true );

            submenu = menu.addSubMenu(0,0,0,"Triangle Mirrors  >>");
            for (int i=0;i<KalPatt.triMirrorIds.length;i++) {
                submenu.add( 313, KalPatt.triMirrorIds[i], 313+i, KalPatt.triMirrorNames[i]);
            }
            submenu.setGroupCheckable( 313, true, true );

            submenu = menu.addSubMenu(0,0,0,"3D Mirrors  >>");
            for (int i = 0; i < KalPatt.m3dIds.length; i++) {
                submenu.add(404, KalPatt.m3dIds[i], 404 + i,
                          KalPatt.m3dNames[i]);
            }
            submenu.setGroupCheckable( 404, true, true);

            submenu = menu.addSubMenu(0,0,0,"Funnels  >>");
            for (int i = 0; i< KalPatt.funIds.length; i++) {
                submenu.add(505, KalPatt.funIds[i], 505+ i,
                          KalPatt.funNames[i]);
            }
            submenu.setGroupCheckable( 505, true, true);
            // Redo and Random of Last Effect only make sense once a last mirror effect is
            // recorded.
            if (engine.mirrorCode>0) {
                menu.add(0,4124,0,"Redo Last Effect [D]");
                menu.add(0,4134,0,"Random of Last Effect [F]");
            }
        }    else
        if (v == roomButton1 || v==roomButton2)  {
            menu.setHeaderTitle("Room Options");

            menu.add(0,8008,0,"Roaming Motion [CTRL-8]").setCheckable(true).
                      setChecked(settings.roaming);
            menu.add(0,8188,0,"Previous Room [CTRL-9]");
            menu.add(0,8108,0,"Next Room [CTRL-0]");
            // Room entries get ids 8800+i and group 8888, and the entry matching the current room
            // index is checked; with no rooms object, none is checked.
            submenu =  menu.addSubMenu(0,0,0,"Select Room  >>");
            group1Activated = false;
            for (int i=0;i<Rooms.roomNames.length;i++) {
                Rooms rooms = engine.rooms;
                if (rooms!=null) group1Activated=i==rooms.roomIndex;
                submenu.add( 8888, 8800+i,8888+i, Rooms.roomNames[i]).setChecked(group1Activated);
            }
            submenu.setGroupCheckable( 8888, true, true);

            // Saves the current room index as defRoomX, but only when it differs from the stored
            // one.
            menu.add(0,8988,0,"Set Current Room as Default");
            menu.add(0,8018,0,"Always enable Roaming").setCheckable(true).setChecked(settings.roamDefault);
            menu.add(0,8022,0,"Include Bubbles").setCheckable(true).setChecked(settings.roomShapes);
        }   else
            if ( v==autoButton1 ||  v==autoButton2) {
            menu.setHeaderTitle("Auto Effect Options");
            menu.add(0,9006,0,"Auto Effects On Current Image").setCheckable(true).
                     setChecked( settings.autoCurr);
            menu.add(0,9009,0,"Include Tile Wandering").setCheckable(true).
                     setChecked( settings.autoWand);
            menu.add(0,9019,0,"Random Center On/Off").setCheckable(true).
                     setChecked( settings.autoCent);
            menu.add(0,9109,0,"Include 3D Rooms").setCheckable(true).
                     setChecked( settings.autoRooms);
            menu.add(0,9119,0,"Do Room Roaming Motion").setCheckable(true).
                     setChecked( settings.autoRoam);
            menu.add(0,9779,0,"Include Non-Flat Surfaces").setCheckable(true).
                     setChecked( settings.autoSurfs);
            menu.add(0,9889,0,"Include Shifting Colors").setCheckable(true).
                     setChecked( settings.autoCols);
        }   else
            if (v ==wanderButton1 || v==wanderButton2)  {
            menu.setHeaderTitle("Wander Options");
            menu.add(0,4244,0,"Tile Wandering").setCheckable(true).setChecked(settings.wandering);
            menu.add(0,4246,0,"Random Rotations").setCheckable(true).setChecked(settings.wandRot);
            menu.add(0,4248,0,"Random Zooming").setCheckable(true).setChecked(settings.wandZoom);
        }   else
            if ( v==surfaceButton1 || v==surfaceButton2 ) {
            // Surface entries get ids 5500+i, and the entry equal to paramLevel is checked, so the
            // first entry is checked while no surface is active; picking one queues (5005, i, 0).
            menu.setHeaderTitle("Surfaces [5]");
            for (int i=0;i<KalPatt.surfNames.length;i++) {
                group1Activated = settings.paramLevel==i;
                menu.add(5555,5500+i,5555+i, KalPatt.surfNames[i]).
                                     setChecked( group1Activated );
            }
            menu.setGroupCheckable( 5555, true, true);
        }   else
            if ( v==colorButton1 || v==colorButton2 ) {
            menu.setHeaderTitle("Colors [C]");
            menu.add(0,6006,0,"Color Shifting [6]").setCheckable(true).
                     setChecked( settings.generated);
            menu.add(0,6996,0,"Reset Normal Colors");

            // colSftOpt values 1 to 4 map to ids 6601 to 6604, which lets the handler get the
            // option back as id minus 6600.
            group1Activated = settings.colSftOpt==1;
            menu.add(6666, 6601, 0,"Iridescent Colors").setChecked(group1Activated);
            group1Activated = settings.colSftOpt==2;
            menu.add(6666, 6602, 0,"Neonic Colors").setChecked(group1Activated);
            group1Activated = settings.colSftOpt==3;
            menu.add(6666, 6603, 0,"Opalescent Colors").setChecked(group1Activated);
            group1Activated = settings.colSftOpt==4;
            menu.add(6666, 6604, 0,"Contusive Colors").setChecked(group1Activated);
            menu.setGroupCheckable(6666, true, true);
        }
    }

    /**
     * The assignment inside the test records whether the engine was running; if so it sends
     * (88,1,0), and onOptionsMenuClosed sends it again on close.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menuWasPlaying=engine.running) engine.enqueue(88,1,0);
        return true;
    }

    /**
     * Dispatches by id range. Checkable items are flipped by hand and the flipped state becomes
     * the new setting; most changes are saved through settings.savePref with a per-setting key.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean isChecked;

        // Action-menu ids from 4001 to 4999.
        if (id > 4000 && id < 5000)   {
            if      (id==4004)      showImageDialog();
            else if (id==4014)      sendAction(18);
            else if (id==4024)      sendAction(19);
            else if (id==4034)     {
                                    settings.hasShape=false;
                                    engine.enqueue (22, 0, 0);
                                    statusText.setText("");
                                   }
             else if (id > 4110 && id<4140) {
                   // 4118 posts 9903 to the handler, which opens the effect-type menu after this
                   // callback has returned.
                   if (id==4118)  { mainHandler.sendEmptyMessage(9903); }
                   else {
                       // 4114 leaves code at 0 and sends (1,0,1). 4124 and 4134 use mirrorCode:
                       // with mirrorCode 7, Redo sends (1,7,0) and Random of Last sends (1,7,1);
                       // with no last effect, both become (1,0,1).
                       short code = 0;
                       int random = 0;
                       if (id > 4120) code = engine.mirrorCode;
                       if (id==4134 ||  code < 1 ) random = 1;
                       engine.enqueue(1, code, random);
                   }
                  }
             else if (id==4144)     toggleCenter(true);
              else if (id==4244)    toggleWander();
             else if (id==4246)       {     isChecked = item.isChecked();
                                            if (isChecked) item.setChecked( false);
                                            else           item.setChecked( true);
                                            settings.wandRot = item.isChecked();
                                            // Random Zooming below follows the same steps with
                                            // wandZoom and key 1101.
                                            settings.savePref(1100);
                                            settings.applyParams();
                                            }
             else if (id==4248)       {     isChecked = item.isChecked();
                                            if (isChecked) item.setChecked( false);
                                            else           item.setChecked( true);
                                            settings.wandZoom = item.isChecked();
                                            settings.savePref(1101);
                                            settings.applyParams();
                                            }
             else if (id==4344)    toggleRooms();
             else if (id==4444)    toggleAutoEffects();
             else if (id==4707)  toggleMusicPanel();
             else if (id==4717)  {
                                  if (musicPlayer!=null) {
                                        if (musicPlayer.mediaPlayer.isPlaying() ) musicPlayer.skipTrack(2);
                                        else musicPlayer.togglePlay(true);
                                  }  else toggleMusicPanel();
                                 }
             else if (id==4544)  mainHandler.sendEmptyMessage( 9904 );
             else if (id==4644)        toggleColorShift();
             else if (id==4646)        {
                                       settings.drawMode = 0; settings.generated=false;
                                       engine.enqueue(5505,1,0);
                                       colorButton1.setBackgroundResource( R.drawable.butwhiza);
                                       colorButton2.setBackgroundResource( R.drawable.butwhiza);
                                      }
             else if (id==4664 || id==10066)
                                 mainHandler.sendEmptyMessage( 9905 );
             else if (id==4944) { engine.enqueue (88, 1, 0);  }
             else if (id==4955) { showSaveDialog(); }
             else if (id==4992) restartDisplay();
             else if (id==4988) showHelp();
             else if (id==4994) toolBar.toggleHidden();
             else if (id==4995) {
                                    settings.buttonsActive = !settings.buttonsActive;
                                    if (settings.buttonsActive) {
                                        statusText.setText("Action Descriptions On");
                                    } else statusText.setText("");
                                }
            return true;
        }
        // Color-menu ids: Color Shifting toggles, Reset Normal Colors returns to draw mode 0 with
        // (5505,1,0), and the four options pick a color style.
        if (id > 6000 && id<7000) {
            if       (id==6006)              toggleColorShift();
            else if  (id==6996)             {
                                              settings.drawMode = 0; settings.generated = false;
                                              engine.enqueue(5505, 1, 0);
                                              colorButton1.setBackgroundResource( R.drawable.butwhiza);
                                              colorButton2.setBackgroundResource( R.drawable.butwhiza);
                                            }
            else if  ( id==6601 ||  id==6602 || id==6603 || id==6604 ) {
                                            // Example: Opalescent, id 6603, stores colSftOpt 3,
                                            // saves it under key 5005, then queues (5505,0,0).
                                            settings.colSftOpt = id-6600;
                                            settings.savePref(5005);
                                            engine.enqueue(5505, 0,0);
                                            }
            return true;
        }
        // Auto-option checkboxes: the check is flipped, and the new state is written to one auto
        // flag and saved under that flag's own key.
        if (id>9000&&id<10000) {
            isChecked = item.isChecked();
            if (isChecked) item.setChecked( false);
            else           item.setChecked( true);
            isChecked = item.isChecked();
            int sp=0;
            if      (id==9006)  { settings.autoCurr = isChecked; sp = 1002; }
            else if (id==9009)  { settings.autoWand = isChecked; sp = 1001; }
            else if (id==9019)  { settings.autoCent = isChecked; sp = 1004; }
            else if (id==9109)  { settings.autoRooms= isChecked; sp = 1011; }
            else if (id==9119)  { settings.autoRoam = isChecked; sp = 1012; }
            else if (id==9779)  { settings.autoSurfs= isChecked; sp = 1044; }
            else if (id==9889)  { settings.autoCols = isChecked; sp = 1055; }
            settings.savePref(sp);
            return true;
        }
        // Previous Room sends (8188,0,88) and Next Room (8188,0,0), the same messages as CTRL-9
        // and CTRL-0.
        if (id == 8108 || id == 8188) {
            if (id==8188) engine.enqueue(8188, 0, 88 );
            else  engine.enqueue(8188,0 , 0);
            return true;
        }
        // Roaming, Always enable Roaming and Include Bubbles are flipped first and read back as
        // the new value.
        if (id == 8008 || id==8018 || id==8022)  {
            isChecked = item.isChecked();
            if (isChecked) item.setChecked( false);
            else           item.setChecked( true);
            if (id == 8008 )  {
                settings.roaming = item.isChecked();
                // Turning roaming on while rooms are shown and the engine is idle also queues
                // (88,0,0), as the roamDefault branch below does.
                if (settings.lockScale && settings.roaming && !engine.running) {
                    engine.enqueue(88,0,0);
                }
            }
            else {
                isChecked = item.isChecked();
                // With Always enable Roaming set while rooms are shown, roaming starts at once
                // instead of waiting for the next time rooms are switched on.
                if (id==8018) {
                    settings.roamDefault = isChecked;
                    settings.savePref( id );
                    if (settings.lockScale && settings.roamDefault && !settings.roaming
                        && !engine.running) {
                        settings.roaming = true;
                        engine.enqueue(88,0,0);
                    }
                }
                else {
                    // Bubble changes go to the engine as (8188,-1,0) only while rooms are shown.
                    settings.roomShapes = isChecked;
                    settings.savePref( id );
                    if (settings.lockScale)
                        engine.enqueue(8188, -1, 0);
                }
            }
            return true;
        }
        // Stores the current room as the default under key 8008, but only when it changed; with no
        // rooms object nothing happens.
        if (id==8988) {
            Rooms rooms = engine.rooms;
            if (rooms!=null && rooms.roomIndex != settings.defRoomX) {
                settings.defRoomX = rooms.roomIndex;
                settings.savePref( 8008 );
            }
            return true;
        }
        // Option-submenu entries post handler codes in the 9900s, and the handler opens the
        // matching context menu after this one has closed.
        if (id==10001) { mainHandler.sendEmptyMessage( 9901); return true; }
        if (id==10006) { showMotionDialog(); return true; }
        if (id==10011) { mainHandler.sendEmptyMessage( 9907); return true; }
        if (id==10099) { mainHandler.sendEmptyMessage( 9909); return true; }
        if (id==10044) { mainHandler.sendEmptyMessage( 9906); return true; }
        if (id==10022) { mainHandler.sendEmptyMessage( 9902); return true; }
        if (id==10033) { mainHandler.sendEmptyMessage( 9904); return true; }
        if (id==10066) { mainHandler.sendEmptyMessage( 9905); return true; }

        // Appearance ids 11001-11199: each flips its check, applies the new value, and saves it
        // under its short key sp.
        if (id>11000 && id<11200) {
            isChecked = item.isChecked();
            if (isChecked) item.setChecked( false);
            else           item.setChecked( true);
            isChecked = item.isChecked();
            int sp;
            if (id==11001) {
                settings.remStat = isChecked;
                sp = 11;
                applySystemUi();
            }
            else if (id==11015) {
                sp = 15;
                // The item reads "Show Effect Descriptions", but the setting stored is its
                // inverse, remStatMsg; turning descriptions off clears the status line at once.
                settings.remStatMsg = !isChecked;
                if (settings.remStatMsg) statusText.setText("");
            }
            else if (id==11018) {
                settings.fullScreen = isChecked;
                applySystemUi();
                sp = 18;
            }
            else if (id==11020) {
                sp = 20;
                settings.transButtons = isChecked;
                toolBar.setTransparent(isChecked);
            }
            else if (id==11016) {
                sp = 16;
                settings.buttonsActive = isChecked;
                if (isChecked)
                         statusText.setText("Action Descriptions On");
                else statusText.setText("");
            }
            else if (id==11101 || id==11102 || id==11103) {
                // Orientation stores 1 for portrait and 0 for landscape, the platform values of
                // SCREEN_ORIENTATION_PORTRAIT and SCREEN_ORIENTATION_LANDSCAPE, which lets
                // handleIncomingIntent pass the stored value straight to setRequestedOrientation
                // on the next start.
                int requested;
                if (id==11102) {
                    settings.orientation = 1;
                    requested = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
                else if (id==11103) {
                    settings.orientation = 0;
                    requested = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                else {
                    // 9889 is at least 9000, so at startup handleIncomingIntent leaves the
                    // orientation unspecified.
                    settings.orientation = 9889;
                    requested = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                }
                setRequestedOrientation( requested );
                sp = 22;
            }
            else sp = 0;
            // Recomputed after every appearance change: the status line is hidden only while both
            // action and effect descriptions are off.
            if (!settings.buttonsActive && settings.remStatMsg ) statusText.setVisibility( View.INVISIBLE);
                else statusText.setVisibility( View.VISIBLE);
            settings.savePref( sp );
            return true;
        }
        // Remaining checkable items are the exclusive choices: rooms, surfaces and effect types.
        if (item.isCheckable()) {
            item.setChecked( true );
            int groupId = item.getGroupId();
            // Room item 8800+i sends i+1, so 8803 sends 4, and handling ends here.
            if (groupId==8888) { if (engine.rooms != null) engine.enqueue(8188,id-8799,0); return true; }
            // Surface entry 5500+i sends (5005, i, 0), so 5502 sends index 2.
            if (groupId==5555)  { engine.enqueue(5005, id-5500,0 ); return true; }
            // Any other checkable id is an effect id from the KalPatt arrays and is queued as (1,
            // id, 1).
            engine.enqueue(1, id, 1);
        }
		return true;
    }


    /**
     * Resumes the engine if onPrepareOptionsMenu found it running, then clears the flag so a
     * second close does not resume again.
     */
    @Override
    public void onOptionsMenuClosed(Menu menu)    {
        if (menuWasPlaying) engine.enqueue(88,1,0);
        menuWasPlaying = false;
        super.onOptionsMenuClosed(menu);
    }

    /**
     * Queues (88,2,0), then shows the help dialog under the tag "helper".
     */
    void showHelp() {
        engine.enqueue(88, 2, 0);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // An existing help fragment is removed in the same transaction, so at most one copy shows.
        Fragment prev = fragmentManager.findFragmentByTag("helper");
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        // Added to the back stack, so Back closes the dialog before it affects the activity.
        fragmentTransaction.addToBackStack("helper");
        HelpFragment.newInstance(this).show(fragmentTransaction, "helper");
    }

    /**
     * Preferences are loaded into settings first, because handleIncomingIntent and bindViews both
     * read them.
     */
    @Override public void onCreate(Bundle savedInstanceState)   {
        super.onCreate(savedInstanceState);
        musicPlayer = null;
        helpTab = 1;
        // Mode 0 is Context.MODE_PRIVATE.
        prefs = getSharedPreferences("KalPrefs",0);
        resources = getResources();

        settings.init(resources, prefs );

        handleIncomingIntent();
        bindViews();
    	statusText.setText("Touch Effect to create a Random Effect");
    }

   /**
    * Starts the render thread, then takes an image shared into the app by a SEND intent, applies
    * the stored orientation, and otherwise starts loading the bundled images in the background.
    */
   void handleIncomingIntent() {
       // A Java thread can be started only once, so this method must not run twice on the same
       // activity; onCreate is its caller.
       engine.start();
       boolean sharedImage       = false;
        Intent incomingIntent = null;
        try {
            incomingIntent = getIntent();
        } catch (Exception ignored) {
        }
        if (incomingIntent!=null) {
            String action = incomingIntent.getAction();
            String type   = incomingIntent.getType();
            // Only an ACTION_SEND carrying an image MIME type is taken; any other intent, or none,
            // is ignored here.
            if (action!=null&&action.equals(Intent.ACTION_SEND) && type!=null&&type.startsWith("image/")) {

                try {
                    // The image is read from EXTRA_STREAM first, then from the intent's data; a
                    // failure on either read counts as no image.
                    settings.imageUri   = incomingIntent.getParcelableExtra( Intent.EXTRA_STREAM );
                } catch (Exception ignored) {
                    settings.imageUri   = null;
                }
                if (settings.imageUri==null) try {
                    settings.imageUri   = incomingIntent.getData( );
                } catch (Exception ignored) {
                    settings.imageUri   = null;
                }
                // A shared image follows the same path as a picker result: clear the shape, queue
                // (11,0,-88), and select the album in the background.
                if (settings.imageUri !=null ) {
                    settings.customImage = true;
                    settings.hasShape = false;
                    sendAction(88);
                    new RenderTask().execute(88);
                    sharedImage = true;
                }
            }
        }

        // Only stored values below 9000 (0 for landscape, 1 for portrait) are applied.
        if (settings.orientation<9000)    setRequestedOrientation( settings.orientation );
        startupPending = true;
        // With bundled drawables and no shared image, RenderTask(11) loads images in the
        // background and then sends action 11.
        if (settings.drawableCount>0 && !sharedImage )
            new RenderTask().execute(11);
    }

    /**
     * Rebuilds the views without a configuration change; the Reset Display item and handler code
     * 9999 call it. The engine halts and music pauses before bindViews, then the player is
     * reattached and the button looks restored.
     */
    void restartDisplay() {
        boolean wasSuspended = engine.suspended;
        engine.halt();
        if (musicPlayer!=null) musicPlayer.checkPause(false, false, true );
        bindViews();
        if (musicPlayer!=null) musicPlayer.attach(this,settings);
        updateButtonStates( wasSuspended );
    }

    /**
     * Inflates the main layout and wires every view: click, long-click and focus listeners, the
     * context-menu anchors, the touch listener and the system UI listener. Every view field is
     * replaced, so it must run after each setContentView of this layout.
     */
    void bindViews() {
        Window w = getWindow();
        // The window pixel format is set to 32-bit RGBA before the content is inflated.
        w.setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.kalwnd);

        // The decor view outlives setContentView, so the listener is set again on each bind.
        w.getDecorView().setOnSystemUiVisibilityChangeListener( uiVisibilityListener );

        toolBar                      = findViewById( R.id.KalTools );
        // initViews, when onMeasure retries it, reads owner.settings, so owner is set here before
        // the first measure pass. The constructor call of initViews returns early because the
        // children are not yet inflated at that point.
        toolBar.owner                = this;
        toolBar.hideShowButton       = findViewById( R.id.HidSho );
        toolBar.hideShowButton.setOnClickListener( clickListener );
        toolBar.hideShowButton.setOnFocusChangeListener( focusListener );

        toolBar.menuButton           = findViewById( R.id.Menu );
        toolBar.menuButton.setOnClickListener( clickListener );
        toolBar.menuButton.setOnFocusChangeListener( focusListener );
        // Views registered for a context menu also open it on a long press, and openContextMenu
        // works on them; the menu built depends on which view it is.
        registerForContextMenu( toolBar.menuButton );

        toolBar.leftSlider = toolBar.findViewById(R.id.SldLf);
        toolBar.leftSlider.setOnClickListener(clickListener);
        toolBar.leftSlider.setOnFocusChangeListener(focusListener);

        toolBar.rightSlider = toolBar.findViewById(R.id.SldRt);
        toolBar.rightSlider.setOnClickListener(clickListener);
        toolBar.rightSlider.setOnFocusChangeListener(focusListener);

        imageButton1 = toolBar.findViewById( R.id.Img1 );
        imageButton1.setOnClickListener( clickListener );
        imageButton1.setOnLongClickListener( longClickListener );
        imageButton1.setOnFocusChangeListener( focusListener );

        revertButton1= toolBar.findViewById( R.id.Rev1 );
        revertButton1.setOnClickListener( clickListener );
        revertButton1.setOnFocusChangeListener( focusListener );

        effectButton1 = toolBar.findViewById( R.id.Eff1 );
        effectButton1.setOnClickListener( clickListener );
        effectButton1.setOnFocusChangeListener( focusListener );
        effectButton1.setFocusable (true);
        // The suffix-2 buttons below repeat this wiring so each action has two working buttons.
        registerForContextMenu( effectButton1);

        prevButton1 = toolBar.findViewById( R.id.Prev1 );
        prevButton1.setOnClickListener( clickListener );
        prevButton1.setOnFocusChangeListener( focusListener );

        nextButton1 = toolBar.findViewById( R.id.Next1 );
        nextButton1.setOnClickListener( clickListener );
        nextButton1.setOnFocusChangeListener( focusListener );

        centerButton1 = toolBar.findViewById( R.id.Cent1 );
        centerButton1.setOnClickListener( clickListener );
        centerButton1.setOnFocusChangeListener( focusListener );

        wanderButton1= toolBar.findViewById( R.id.Wand1 );
        wanderButton1.setOnClickListener( clickListener );
        wanderButton1.setOnFocusChangeListener( focusListener );
        registerForContextMenu( wanderButton1);

        colorButton1 = toolBar.findViewById( R.id.Col1 );
        colorButton1.setOnClickListener( clickListener );
        colorButton1.setOnFocusChangeListener( focusListener );
        registerForContextMenu( colorButton1);

        autoButton1  = toolBar.findViewById( R.id.Auto1 );
        autoButton1.setOnClickListener( clickListener );
        autoButton1.setOnFocusChangeListener( focusListener );
        registerForContextMenu( autoButton1);

        roomButton1  = toolBar.findViewById( R.id.Room1 );
        roomButton1.setOnClickListener( clickListener );
        roomButton1.setOnFocusChangeListener( focusListener );
        registerForContextMenu( roomButton1);

        surfaceButton1= toolBar.findViewById( R.id.Surf1 );
        surfaceButton1.setOnClickListener( clickListener );
        surfaceButton1.setOnFocusChangeListener( focusListener );
        registerForContextMenu(surfaceButton1);

        pauseButton1 = toolBar.findViewById( R.id.Pause1 );
        pauseButton1.setOnClickListener( clickListener );
        pauseButton1.setOnFocusChangeListener( focusListener );

        musicButton1 = toolBar.findViewById( R.id.Music1 );
        musicButton1.setOnClickListener( clickListener );
        musicButton1.setOnFocusChangeListener( focusListener );

        helpButton1  = toolBar.findViewById( R.id.Help1 );
        helpButton1.setOnClickListener( clickListener );
        helpButton1.setOnFocusChangeListener( focusListener );
        registerForContextMenu(helpButton1);

        actionsButton1  = toolBar.findViewById( R.id.Acts1 );
        actionsButton1.setOnClickListener( clickListener );
        actionsButton1.setOnFocusChangeListener( focusListener );

        optionsButton1  = toolBar.findViewById( R.id.Opts1 );
        optionsButton1.setOnClickListener( clickListener );
        optionsButton1.setOnFocusChangeListener( focusListener );
        registerForContextMenu(optionsButton1);

        saveButton1  = toolBar.findViewById( R.id.Save1 );
        saveButton1.setOnClickListener( clickListener );
        saveButton1.setOnFocusChangeListener( focusListener );

        imageButton2 = toolBar.findViewById( R.id.Img2 );
        imageButton2.setOnClickListener( clickListener );
        imageButton2.setOnLongClickListener( longClickListener );
        imageButton2.setOnFocusChangeListener( focusListener );

        revertButton2= toolBar.findViewById( R.id.Rev2 );
        revertButton2.setOnClickListener( clickListener );
        revertButton2.setOnFocusChangeListener( focusListener );

        effectButton2 = toolBar.findViewById( R.id.Eff2 );
        effectButton2.setOnClickListener( clickListener );
        effectButton2.setOnFocusChangeListener( focusListener );
        effectButton2.setFocusable (true);
        registerForContextMenu( effectButton2);

        prevButton2 = toolBar.findViewById( R.id.Prev2 );
        prevButton2.setOnClickListener( clickListener );
        prevButton2.setOnFocusChangeListener( focusListener );

        nextButton2 = toolBar.findViewById( R.id.Next2 );
        nextButton2.setOnClickListener( clickListener );
        nextButton2.setOnFocusChangeListener( focusListener );

        centerButton2= toolBar.findViewById( R.id.Cent2 );
        centerButton2.setOnClickListener( clickListener );
        centerButton2.setOnFocusChangeListener( focusListener );

        wanderButton2= toolBar.findViewById( R.id.Wand2 );
        wanderButton2.setOnClickListener( clickListener );
        wanderButton2.setOnFocusChangeListener( focusListener );
        registerForContextMenu(wanderButton2);

        colorButton2 = toolBar.findViewById( R.id.Col2 );
        colorButton2.setOnClickListener( clickListener );
        colorButton2.setOnFocusChangeListener( focusListener );
        registerForContextMenu( colorButton2);

        autoButton2  = toolBar.findViewById( R.id.Auto2 );
        autoButton2.setOnClickListener( clickListener );
        autoButton2.setOnFocusChangeListener( focusListener );
        registerForContextMenu( autoButton2);

        roomButton2  = toolBar.findViewById( R.id.Room2 );
        roomButton2.setOnClickListener( clickListener );
        roomButton2.setOnFocusChangeListener( focusListener );
        registerForContextMenu( roomButton2);

        surfaceButton2= toolBar.findViewById( R.id.Surf2 );
        surfaceButton2.setOnClickListener( clickListener );
        surfaceButton2.setOnFocusChangeListener( focusListener );
        registerForContextMenu(surfaceButton2);

        pauseButton2 = toolBar.findViewById( R.id.Pause2 );
        pauseButton2.setOnClickListener( clickListener );
        pauseButton2.setOnFocusChangeListener( focusListener );

        musicButton2 = toolBar.findViewById( R.id.Music2 );
        musicButton2.setOnClickListener( clickListener );
        musicButton2.setOnFocusChangeListener( focusListener );

        helpButton2  = toolBar.findViewById( R.id.Help2 );
        helpButton2.setOnClickListener( clickListener );
        helpButton2.setOnFocusChangeListener( focusListener );
        registerForContextMenu(helpButton2);

        actionsButton2  = toolBar.findViewById( R.id.Acts2 );
        actionsButton2.setOnClickListener( clickListener );
        actionsButton2.setOnFocusChangeListener( focusListener );

        optionsButton2  = toolBar.findViewById( R.id.Opts2 );
        optionsButton2.setOnClickListener( clickListener );
        optionsButton2.setOnFocusChangeListener( focusListener );
        registerForContextMenu(optionsButton2);

        saveButton2  = toolBar.findViewById( R.id.Save2 );
        saveButton2.setOnClickListener( clickListener );
        saveButton2.setOnFocusChangeListener( focusListener );


        statusText  = findViewById( R.id.StatusMsg );
        // Registered because the status line is the anchor of the Actions menu.
        registerForContextMenu( statusText );
        // Hidden only when both action and effect descriptions are off, the same rule as the
        // appearance menu.
        if (!settings.buttonsActive && settings.remStatMsg)  statusText.setVisibility( View.INVISIBLE);
              else statusText.setVisibility( View.VISIBLE);

        int orientation = resources.getConfiguration().orientation;
        // The display surface gets the shared settings and engine, and its touches go to
        // touchListener.
        displaySurface = findViewById(R.id.DispView);
        displaySurface.attach( settings, engine);
        displaySurface.setOnTouchListener(  touchListener );
        mainBox        = findViewById( R.id.MainBox );

        // The center button's pressed look is set here; the other button states are restored by
        // updateButtonStates where callers need it.
        if (settings.tileCenter) {
            centerButton1.setBackgroundResource( R.drawable.butwhizp );
            centerButton2.setBackgroundResource( R.drawable.butwhizp );
        }
        // The music panel is looked up here; toggleMusicPanel shows and hides it.
        musicLayout = findViewById(R.id.MuzakLO);
        applySystemUi();
        // The first launch shows help once; the flag is written before help opens, so it is not
        // shown again.
        if (prefs.getBoolean("InitRun",true)) {
            prefs.edit().putBoolean("InitRun",false).apply();
            showHelp();
        }
    }

    /**
     * Sets window and system UI flags from settings. fullScreen hides the status and navigation
     * bars with sticky immersive mode; remStat alone hides only the status bar; neither forces the
     * bars visible. Other visibility flags are kept, because the current flags are read and
     * changed bit by bit.
     */
    void applySystemUi() {
        Window w = getWindow();
        if (w == null ) return;
        View  decorView = w.getDecorView();
        if (decorView ==null) return;
        int newFlags;
        // Each system UI flag is used only from the API level that introduced it: 14 for low
        // profile, 16 for the layout and hide-navigation flags, 19 for immersive sticky.
        if (Build.VERSION.SDK_INT >= 14) newFlags = decorView.getSystemUiVisibility();
         else newFlags = 0;

        // Either setting hides the status bar through the window flag.
        if (settings.fullScreen || settings.remStat) {
            w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (settings.fullScreen) {
            w.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= 14) newFlags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
            if (Build.VERSION.SDK_INT >= 16)
                newFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

            // Sticky immersive lets a swipe show the bars briefly without clearing the hide flags.
            if (Build.VERSION.SDK_INT >= 19)  newFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            // With remStat alone, FLAG_FULLSCREEN stays set, but the bit clearing below still
            // brings the navigation bar back.
            if (!settings.remStat) {
                w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                w.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
            if (Build.VERSION.SDK_INT >= 14) newFlags &= ~View.SYSTEM_UI_FLAG_LOW_PROFILE;
            if (Build.VERSION.SDK_INT >= 16)
                newFlags &= ~(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            if (Build.VERSION.SDK_INT >= 19)  newFlags &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        // The combined flags are applied in one call.
        if (Build.VERSION.SDK_INT >= 14)
            decorView.setSystemUiVisibility(newFlags);
    }

    /**
     * Switching rooms off is done here: lockScale is cleared, the parameters applied, the buttons
     * repainted and (22,0,0) queued. Switching them on is left to the engine: only (8088,0,0) is
     * queued, and handler message 8088 repaints the room buttons from lockScale.
     */
    void toggleRooms() {
        if (settings.lockScale) {
            settings.lockScale = false;
            settings.applyParams();
            roomButton1.setBackgroundResource( R.drawable.butwhiza);
            roomButton2.setBackgroundResource( R.drawable.butwhiza);
            updatePauseButton();
            engine.enqueue (22,0,0);
        } else {
             engine.enqueue (8088,0,0);
             // With Always enable Roaming set, roaming starts together with rooms, and an idle
             // engine is restarted with (88,0,0).
             if (settings.roamDefault && !settings.roaming) {
                 settings.roaming = true;
                 if (!engine.running) engine.enqueue(88, 0,0);
             }
        }
    }

    /**
     * The pause buttons look pressed while the engine is suspended; the handler calls this after
     * most engine messages.
     */
    void updatePauseButton() {
        if (engine.suspended) {
            pauseButton1.setBackgroundResource( R.drawable.butwhizp );
            pauseButton2.setBackgroundResource( R.drawable.butwhizp );
        } else {
            pauseButton1.setBackgroundResource( R.drawable.butwhiza );
            pauseButton2.setBackgroundResource( R.drawable.butwhiza );
        }
    }

     /**
      * Off queues (88,2,0); on queues (2002,1,0). Button 1 is set in each branch, and button 2 is
      * set afterwards from the new state.
      */
     void toggleWander() {
        if (settings.wandering) {
            settings.wandering = false;
            wanderButton1 .setBackgroundResource( R.drawable.butwhiza );
            engine.enqueue( 88,2, 0 );
         }
        else {
            settings.wandering = true;
            engine.enqueue(2002,1,0);
            wanderButton1 .setBackgroundResource(R.drawable.butwhizp);
        }
        wanderButton2 .setBackgroundResource(settings.wandering?R.drawable.butwhizp:R.drawable.butwhiza);
    }

    /**
     * Switching off restores the center setting saved when auto effects started. Switching on may
     * start wandering, records the center, reloads the last timers from their timeout settings,
     * and queues (88,0,0).
     */
    void toggleAutoEffects() {
        if (settings.autoMutate) {
            settings.autoMutate = false;
            autoButton1 .setBackgroundResource( R.drawable.butwhiza );
            autoButton2 .setBackgroundResource( R.drawable.butwhiza );
            engine.enqueue( 88,2, 0 );
            // toggleCenter(true) also saves the setting and redraws a shown shape.
            if (settings.tileCenter != savedCenter) toggleCenter(true);
        } else {
            if (!settings.buttonsActive) statusText.setText("");
            settings.autoMutate = true;
            // With autoWand set, wandering starts first, through the same toggle as the button.
            if (!settings.wandering && settings.autoWand) toggleWander();
            savedCenter = settings.tileCenter;
            // lastHigh restarts at 0, while the mid, low and max values are copied from their
            // timeout settings.
            settings.lastHigh = 0;
            settings.lastMid = settings.timeoutMid;
            settings.lastLow = settings.timeoutLow;
            settings.lastMax = settings.timeoutMax;
            autoButton1 .setBackgroundResource( R.drawable.butwhizp );
            autoButton2 .setBackgroundResource( R.drawable.butwhizp );
            engine.enqueue(88,0,0);
        }
    }


    /**
     * With doIt false, this only repaints the buttons from tileCenter; handler code 4004 uses that.
     * With doIt the setting flips, is saved under key 1, and a shown shape is redrawn with
     * (22,0,0).
     */
    void toggleCenter(boolean doIt) {
        if (doIt) {
            settings.tileCenter=!settings.tileCenter;
            settings.applyParams();
        }
        if (settings.tileCenter) {
            centerButton1.setBackgroundResource( R.drawable.butwhizp );
            centerButton2.setBackgroundResource( R.drawable.butwhizp );
        } else {
            centerButton1.setBackgroundResource( R.drawable.butwhiza );
            centerButton2.setBackgroundResource( R.drawable.butwhiza );
        }
        if (doIt)  {
            if (settings.hasShape) engine.enqueue(22, 0,0);
            settings.savePref(1);
            // Recorded here so a center change made while auto effects run is kept when they stop,
            // instead of being toggled back.
            savedCenter = settings.tileCenter;
        }
    }

    /**
     * With doIt false nothing happens. With it, the shape is cleared, the surface marked ready and
     * action 11 queued as (11,0,0).
     */
    void resetImage(boolean doIt) {
        if (doIt) {
            settings.hasShape = false;
            if (displaySurface != null) displaySurface.surfaceReady = true;
            sendAction(11);
        }
    }

    /**
     * The music player is created the first time the panel is needed, after the storage read
     * permission is granted on Android 6.0 and later. Each later call toggles the panel between
     * shown, with updates resumed and the play button focused, and hidden, with updates stopped.
     */
    void toggleMusicPanel() {
        if (musicPlayer==null) {
            // Without permission the request goes out with code 66 and this call ends;
            // onRequestPermissionsResult calls back here once access is granted.
            if (Build.VERSION.SDK_INT > 22 ) {
                if (ContextCompat.checkSelfPermission(this,
                        "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    requestPermission(66);
                    return;
                }
            }
            musicPlayer = new MusicPlayer( this, settings);
        }
        // isShown is also false while an ancestor view is hidden, so the panel is then treated as
        // hidden and shown.
        if (!musicLayout.isShown()) {
            if (musicLayout!=null)   {
                musicLayout.setVisibility( View.VISIBLE );
                musicLayout.bringToFront();
                mainBox.requestLayout();
                mainBox.invalidate();
                musicLayout.invalidate();
                musicLayout.requestFocus( );
            }
            // Focus goes to the play button, so keys and the D-pad act on the player at once.
            musicPlayer.resumeUpdates( );
            musicPlayer.playButton.requestFocus( );
        } else {
            // INVISIBLE keeps the panel's space in the layout, and the player's periodic updates
            // stop while it is hidden.
            if (musicLayout!=null) musicLayout.setVisibility( View.INVISIBLE );
            musicPlayer.stopUpdates( );
        }
    }

    /**
     * Code 88, the save dialog, asks for write access; every other code asks for read access.
     */
    public void requestPermission( int code) {
        if (code==88)  ActivityCompat.requestPermissions( this,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, code);
        else          ActivityCompat.requestPermissions( this,
                new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, code);
    }

    /**
     * Queues (88,2,0), then opens the system content picker for any image type. The result comes
     * back to onActivityResult with request code 8888; if no app can handle the request, a toast
     * says so.
     */
    void pickImage() {
        engine.enqueue(88,2,0);
        if (Build.VERSION.SDK_INT > 22 ) {
            if (ContextCompat.checkSelfPermission(this,
                    "android.permission.READ_EXTERNAL_STORAGE")  !=
                    PackageManager.PERMISSION_GRANTED) {
                requestPermission( 8888);
                return;
            }
        }
        // GET_CONTENT with CATEGORY_OPENABLE asks for an image the app can open as a stream.
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.setType("image/*");
        photoPickerIntent.addCategory (Intent.CATEGORY_OPENABLE);
        photoPickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(photoPickerIntent, 8888);
        } catch (Throwable notFound) {
            try {
                Toast.makeText(this, "A Gallery/Image Selection app could not be found!",
                        Toast.LENGTH_LONG).show();
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Gives a freshly bound layout the look of the current settings. Only pressed backgrounds are
     * set here, and callers run it right after bindViews.
     */
    void updateButtonStates(boolean engineWasSuspended) {
        // The status line shows the settings' status text only when a shape exists and effect
        // descriptions are on.
        if (settings.hasShape && !settings.remStatMsg)
            statusText.setText(settings.statusText);
        else statusText.setText("");

        if (settings.tileCenter) {
            centerButton1.setBackgroundResource( R.drawable.butwhizp );
            centerButton2.setBackgroundResource( R.drawable.butwhizp );
        }
        if (settings.wandering) {
            wanderButton1 .setBackgroundResource( R.drawable.butwhizp );
            wanderButton2 .setBackgroundResource( R.drawable.butwhizp );
        }
        if (settings.autoMutate) {
            autoButton1.setBackgroundResource( R.drawable.butwhizp );
            autoButton2.setBackgroundResource( R.drawable.butwhizp );
        }
        if (settings.generated) {
            colorButton1.setBackgroundResource( R.drawable.butwhizp );
            colorButton2.setBackgroundResource( R.drawable.butwhizp );
        }
        if (settings.lockScale) {
            roomButton1.setBackgroundResource( R.drawable.butwhizp );
            roomButton2.setBackgroundResource( R.drawable.butwhizp );
        }
        if ( settings.paramLevel> 0 ) {
            surfaceButton1.setBackgroundResource(R.drawable.butwhizp);
            surfaceButton2.setBackgroundResource(R.drawable.butwhizp);
        }
        // With a moving mode on: if the engine was suspended before the rebuild and is not
        // running, the pause buttons look pressed; if it was not suspended and is not running,
        // setPaused(true) is called.
        if (settings.wandering||settings.autoMutate||settings.generated
                ||(settings.lockScale&&settings.roaming) ) {
            if (engineWasSuspended && !engine.running) {
                pauseButton1.setBackgroundResource( R.drawable.butwhizp );
                pauseButton2.setBackgroundResource( R.drawable.butwhizp );
            }
          else if (!engine.running) engine.setPaused(true);
        }
    }

    /**
     * Mode 0 runs loadImages, and onPostExecute sends nothing because the mode is not above 0.
     */
    void startRenderTask () {
            new RenderTask().execute(0);
    }

    /**
     * Queues one (11, a, b) message to the engine: 12 gives (11,1,0), 88 gives (11,0,-88), 18 and
     * 19 (Prev and Next) give (11,0,18) and (11,0,19), and any other code gives (11,0,0).
     */
    void sendAction( int actionCode) {
           int actCode=0,actCode2=0;
           if      (actionCode== 12)     actCode=1;
           else if (actionCode== 88)     actCode2=-88;
           else if (actionCode== 18 || actionCode== 19)     actCode2=actionCode;

           engine.enqueue( 11, actCode, actCode2 );
           // The first action ends the startup-pending state.
           if (startupPending) startupPending=false;
           // The status line is cleared unless it is showing action descriptions; any throwable
           // from that is dropped.
           if (!settings.buttonsActive) try {
               statusText.setText("");
           } catch (Throwable ignored) {}
    }

    /**
     * Queues (88,2,0), makes sure storage can be read (asking with code 22 otherwise), then shows
     * the image-choice dialog under the tag "imgpk", replacing any earlier one.
     */
    void showImageDialog() {

        engine.enqueue(88,2,0);
        if (Build.VERSION.SDK_INT > 22 ) {
            if (ContextCompat.checkSelfPermission( this,
                    "android.permission.READ_EXTERNAL_STORAGE")  !=
                    PackageManager.PERMISSION_GRANTED)  {
                requestPermission( 22);
                return;
            }
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // A leftover fragment with the same tag is removed in the same transaction, so at most one
        // copy shows.
        Fragment prev = fragmentManager.findFragmentByTag("imgpk");
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        DialogFragment sbFragment = ImagePickFragment.newInstance(this);
        try { fragmentTransaction.addToBackStack("imgpk");
        } catch (Throwable ignored) {}
        // show commits the transaction; any throwable from it, for example after the activity
        // state was saved, is dropped and the dialog does not appear.
        try { sbFragment.show(fragmentTransaction, "imgpk");
        } catch (Throwable ignored) {}
	}

   /**
    * Queues (88,2,0) and shows the motion dialog, replacing an earlier one with the same tag; no
    * permission is needed.
    */
   void showMotionDialog() {

       engine.enqueue(88, 2, 0);
       FragmentManager fragmentManager = getSupportFragmentManager();
       FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
       Fragment prev = fragmentManager.findFragmentByTag("motadj");
       if (prev != null) {
           fragmentTransaction.remove(prev);
       }
       fragmentTransaction.addToBackStack("motadj");
       MotionFragment.newInstance(this).show(fragmentTransaction, "motadj");
   }

	/**
	 * Like showImageDialog, but it needs write access (request code 88) and shows the save dialog
	 * under "kalsv".
	 */
	void showSaveDialog() {
       engine.enqueue(88,2,0);
        if (Build.VERSION.SDK_INT > 22 ) {
            if (ContextCompat.checkSelfPermission(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                requestPermission( 88 );
                return;
            }
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag("kalsv");
        if (prev != null) {
                fragmentTransaction.remove(prev);
        }
        DialogFragment sbFragment = SaveImageFragment.newInstance(this);
		try { fragmentTransaction.addToBackStack("kalsv");
        } catch (Exception ignored) {
        }
		try { sbFragment.show(fragmentTransaction, "kalsv");
        } catch (Exception ignored) {
        }
    }

    /**
     * The assignment in the test flips generated and branches on its new value. On: draw mode 1,
     * (88,0,0) and pressed buttons. Off: draw mode 0, (88,2,0) and plain buttons. Reset Colors
     * differs by sending (5505,1,0) instead.
     */
    void toggleColorShift() {
        if (settings.generated=!settings.generated) {
            settings.drawMode = 1;
            engine.enqueue(88, 0, 0 );
            colorButton1.setBackgroundResource( R.drawable.butwhizp );
            colorButton2.setBackgroundResource( R.drawable.butwhizp );
        } else {
            settings.drawMode = 0;
            engine.enqueue(88, 2, 0 );
            colorButton1.setBackgroundResource( R.drawable.butwhiza );
            colorButton2.setBackgroundResource( R.drawable.butwhiza );
        }

    }

    /**
     * Each toggle runs only while its mode is on, so each call switches that mode off with its
     * usual messages. Auto effects go first because switching them off can restore the center
     * setting; then the engine halts and music pauses.
     */
    void stopAutoModes( ) {
        if ( settings.autoMutate )     toggleAutoEffects() ;
        if ( settings.wandering )     toggleWander() ;
        if (settings.lockScale )  toggleRooms() ;
        if (settings.generated ) toggleColorShift() ;
        // Halts the engine after the toggles have queued their messages.
        engine.halt( );
        if (musicPlayer!=null) musicPlayer.checkPause(false,false,true);
	}

    // toggles the status line, at most once every 2222 ms
    void flashStatus() {
        // Example: taps at 0 ms and 1000 ms toggle the line once; a tap at 2300 ms toggles it
        // again.
        long now = System.currentTimeMillis();
        if (now - lastFlashTime > 2222L) {
            lastFlashTime = now;
            if (statusText.getVisibility() == View.VISIBLE) {
                statusText.setVisibility(View.INVISIBLE);
            } else {
                // Showing is refused while both description settings are off, but the time was
                // already recorded, so a further tap within the window still does nothing.
                if (!settings.buttonsActive && settings.remStatMsg) return;
                // A shown line is refreshed from the engine's current status text when a shape
                // exists.
                if (settings.hasShape) statusText.setText(engine.statusText);
                statusText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Created in a field initializer on the main thread, so the handler uses the main looper and
     * the engine's messages run on the UI thread, where views may be touched. It keeps a reference
     * to the activity to reach its views and settings.
     */
    public static class WzMainHand extends Handler {
        KalWind kw;

        WzMainHand(KalWind kwind) {
            this.kw = kwind;
        }

        @Override
        public void handleMessage(Message msg) {
            // Message 1 asks the activity to queue action 11, as (11,0,0).
            if (msg.what==1) { kw.sendAction(11); return; }
            // Message 11 copies the engine's status text to the status line when effect
            // descriptions are on; when they are off, the same message matches nothing below and
            // is dropped.
            if (msg.what==11&&!kw.settings.remStatMsg) {
                kw.statusText.setText(kw.engine.statusText);
                return;
            }
            // Message 222 skips every case and only refreshes the pause buttons at the end.
            if (msg.what != 222) {
                // Message 999 shows the engine's error text once as a toast and then empties it;
                // with no error text the message falls to the menu branch and is dropped.
                if (msg.what == 999 && (!kw.engine.errorText.isEmpty())) {
                    Toast.makeText(kw, kw.engine.errorText, Toast.LENGTH_LONG).show();
                    kw.engine.errorText = "";
                    return;
                }
                // Message 4004 repaints the center buttons from the current setting without
                // changing it.
                if (msg.what == 4004) {
                    kw.toggleCenter( false);
                    return;
                }
                // Message 5005 repaints the surface buttons from paramLevel.
                if (msg.what== 5005) {
                    if ( kw.settings.paramLevel > 0 ) {
                        kw.surfaceButton1.setBackgroundResource( R.drawable.butwhizp );
                        kw.surfaceButton2.setBackgroundResource( R.drawable.butwhizp );
                    } else {
                        kw.surfaceButton1.setBackgroundResource( R.drawable.butwhiza );
                        kw.surfaceButton2.setBackgroundResource( R.drawable.butwhiza );
                    }
                    return;
                }
                // Messages 5505 (color buttons from generated) and 8088 (room buttons from
                // lockScale) fall out of this chain and also refresh the pause buttons at the end.
                if (msg.what== 5505) {
                    if ( !kw.settings.generated ) {
                        kw.colorButton1.setBackgroundResource( R.drawable.butwhiza );
                        kw.colorButton2.setBackgroundResource( R.drawable.butwhiza );
                    } else  {
                        kw.colorButton1.setBackgroundResource( R.drawable.butwhizp );
                        kw.colorButton2.setBackgroundResource( R.drawable.butwhizp );
                    }
                } else if (msg.what==8088) {
                    if (!kw.settings.lockScale) {
                        kw.roomButton1.setBackgroundResource( R.drawable.butwhiza );
                        kw.roomButton2.setBackgroundResource( R.drawable.butwhiza );
                    } else {
                        kw.roomButton1.setBackgroundResource( R.drawable.butwhizp );
                        kw.roomButton2.setBackgroundResource( R.drawable.butwhizp );
                    }
                } else {
                    // codes above 9900 open the matching context menu
                    if (msg.what > 9900) {
                        View v;
                        if (msg.what == 9901) v = kw.statusText;
                        else if (msg.what == 9902) v = kw.roomButton1;
                        else if (msg.what == 9903) v = kw.effectButton1;
                        else if (msg.what == 9904) v = kw.surfaceButton1;
                        else if (msg.what == 9905) v = kw.colorButton1;
                        else if (msg.what == 9906) v = kw.wanderButton1;
                        else if (msg.what == 9907) v = kw.helpButton1;
                        else if (msg.what == 9909) v = kw.autoButton1;
                        else {
                            // 9999 rebuilds the display; other codes above 9900 without a mapping,
                            // such as 9908, do nothing.
                            if (msg.what == 9999) kw.restartDisplay();
                            return;
                        }
                        kw.openContextMenu( v );
                    }
                    return;
                }
            }
            // Reached by 222, 5505, 8088 and any code not above 9900 that matched no case above.
            kw.updatePauseButton();
        }
    }

    /**
     * Toolbar layout: a hide/show button on the left edge, a menu button on the right edge, and
     * between them a scrollable window of action buttons. Wide screens use row1 with every button;
     * narrow ones use row2, whose top half row2a and bottom half row2b scroll together. Slider
     * arrows appear at either end while buttons are hidden past that side.
     */
    public static class ToBarLO extends LinearLayout {
        KalWind owner=null;
        ImageButton hideShowButton,menuButton, leftSlider, rightSlider;
        /**
         * row1 holds all buttons in one row; row2 wraps row2a and row2b, whose child counts must
         * add up to row1's.
         */
        LinearLayout row1=null,row2=null,row2a=null,row2b=null;
    	/**
    	 * Sizes are in pixels and counts are in buttons; sideWidth is the width kept free at each
    	 * edge for the hide/show and menu buttons.
    	 */
    	int              availableWidth,totalButtons,topCount,bottomCount;
    	int              buttonWidth,buttonHeight,sideWidth;
    	/**
    	 * visibleSlots is how many button widths fit between the edges; firstVisible and
    	 * lastVisible bound the shown window, counted within a row, so in compact mode the same
    	 * columns show in both halves.
    	 */
    	int              visibleSlots,firstVisible,lastVisible;
    	/**
    	 * measured is false until onMeasure finds usable sizes, and onLayout falls back to
    	 * LinearLayout's placement until then.
    	 */
    	boolean              measured=false, compact=false,hidden=false;
        /**
         * One flag per button: index i below topCount is row2a child i, and a higher index is
         * row2b child i-topCount.
         */
        boolean   slotShown[];

        public ToBarLO(Context context) {
            super(context);
            initViews();

        }

        public ToBarLO(Context context, AttributeSet attrs) {
            super(context, attrs);
            initViews();
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public ToBarLO(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initViews();
        }


    /**
     * Looks up the toolbar's children and checks their counts. In the constructor the children are
     * not yet inflated, so it returns early, and onMeasure calls it again while row1 is null.
     */
    void initViews() {
        buttonWidth=0;
    	firstVisible=-1;
        visibleSlots=0;
        slotShown = null;
        measured=false;
        hideShowButton  = findViewById( R.id.HidSho );
        menuButton   = findViewById( R.id.Menu );

    	row1 = findViewById( R.id.KTBar1 );
		row2 = findViewById( R.id.KTBar2 );
    	row2a = findViewById( R.id.KT2a );
    	row2b = findViewById( R.id.KT2b );
    	leftSlider = findViewById(R.id.SldLf);
    	rightSlider = findViewById(R.id.SldRt);
    	// Not inflated yet: the next onMeasure retries.
    	if (row1==null) return;
    	topCount=row2a.getChildCount();
        bottomCount=row2b.getChildCount();
    	totalButtons = row1.getChildCount();
    	// At least two buttons are needed, and the two compact halves must hold exactly the
    	// buttons of row1; otherwise slotShown stays null.
    	if (totalButtons<2) return;
    	if (topCount+bottomCount != totalButtons) return;
        // owner must already be set here; bindViews sets it before the first measure.
        setTransparent(owner.settings.transButtons);

        // Created last, so a non-null slotShown means the structure checks passed.
        slotShown = new boolean[totalButtons];
    }

        /**
         * Transparent mode clears the row backgrounds and gives the arrows the normal button
         * drawable; opaque mode paints rows and arrows with one solid opaque color.
         */
        public void setTransparent( boolean trans) {
        if (trans) {
            row1.setBackgroundColor(0x00000000);
            row2.setBackgroundColor(0x00000000);
            leftSlider.setBackgroundResource(R.drawable.butwhiza);
            rightSlider.setBackgroundResource(R.drawable.butwhiza);
        } else {
            row1.setBackgroundColor(0xFF333333);
            row2.setBackgroundColor(0xFF333333);
            leftSlider.setBackgroundColor(0xFF333333);
            rightSlider.setBackgroundColor(0xFF333333);
        }

        }

        /**
         * Moves the window one page: right starts just after the last shown button, left ends just
         * before the first, each clamped at the row ends, then updateVisibility works out the
         * arrows. Example with 16 buttons and 6 slots: window 0-4 plus right arrow, then 5-8
         * between arrows, then 9-12, then the clamp gives 11-15 with only a left arrow.
         */
        public void scroll(boolean right) {
            if (!measured) return;
            if (totalButtons<1) return;
            if (right) {
                // The +1 after each clamp leaves a slot for the left arrow that will show whenever
                // the window does not start at 0.
                firstVisible = lastVisible+1;
                lastVisible = firstVisible +visibleSlots-1;
                if (compact) {
                    if (lastVisible>=topCount) {
                        lastVisible =topCount-1;
                        firstVisible = lastVisible-visibleSlots+1;
                        firstVisible = firstVisible<1?0:firstVisible+1;
                    }
                }
                else  if (lastVisible>=totalButtons  ) {
                    lastVisible = totalButtons-1;
                    firstVisible = lastVisible-visibleSlots+1;
                    firstVisible = firstVisible<1?0:firstVisible+1;

                }
            } else if (compact) {
                // When every top-row button fits, a left scroll simply returns to the start.
                if (visibleSlots< topCount) {
                    lastVisible = firstVisible-1;
                    firstVisible = lastVisible-visibleSlots+1;
                    firstVisible = firstVisible<1?0:firstVisible+1;
                }
                else firstVisible = 0;
            } else if (visibleSlots< totalButtons) {
                    lastVisible = firstVisible-1;
                    firstVisible = lastVisible-visibleSlots+1;
                    firstVisible = firstVisible<1?0:firstVisible+1;
            }
			// updateVisibility trims the window for the arrows and shows or hides each button.
			updateVisibility();
		}

        /**
         * Fixes the final window from firstVisible: arrows take slots away from the buttons, the
         * window is clamped to the row end, and each button is sized and shown or set GONE. Shown
         * arrows become INVISIBLE instead of VISIBLE while the panel is hidden, so toggleHidden
         * stays consistent.
         */
        void updateVisibility() {
            boolean hasRight=false,hasLeft=false,shown;
            int    vis;
            int    i;
            View child;
            ViewGroup.LayoutParams  lp;

            // Compact mode measures the window against the top half only; the bottom half reuses
            // the same column window.
            if (compact) {
                vis = topCount;
                // Example: 8 slots with 10 top buttons, starting at 3, need both arrows, leaving 6
                // buttons, columns 3 to 8.
                if (visibleSlots< topCount) {
                    vis = visibleSlots;
                    if (firstVisible>0) {
                        vis--;
                        hasLeft=true;
                    }
                    if (firstVisible+vis<topCount) {
                        vis--;
                        hasRight=true;
                    }
                }
                // If the window runs past the row end, it slides back to end on the last button.
                lastVisible = firstVisible+vis-1;
                if (lastVisible>= topCount) {
                    lastVisible =topCount-1;
                    firstVisible = lastVisible-vis+1;
                    if (firstVisible<1) {
                        firstVisible = 0;
                        if (hasLeft) {
                            lastVisible =  vis-1+firstVisible-1;
                            hasLeft=false;
                        }
                    }
                }
                for (i=0;i< totalButtons; i++)  {
                    if (i<topCount) {
                        child = row2a.getChildAt(i);
                        shown= (i>=firstVisible&&i<=lastVisible);
                    }
                    else {
                        // A bottom-row button shows when its column, i minus topCount, lies inside
                        // the window.
                        child = row2b.getChildAt(i-topCount);
                        shown= ((i-topCount)>=firstVisible && (i-topCount)<=lastVisible);
                    }
                    // slotShown is what onLayout uses to count and place the shown buttons.
                    slotShown[i] = shown;

                    if (child!=null) {
                        lp = child.getLayoutParams();
                        if (shown) {
                            lp.width = buttonWidth;
                            lp.height = buttonHeight;
                            if ( child.getVisibility()!=View.VISIBLE)
                                child.setVisibility( View.VISIBLE );
                            child.setLayoutParams(lp);
                        } else if ( child.getVisibility()!=View.GONE)
                                  child.setVisibility( View.GONE );
                    }
                }
            }
            else {
                // The single-row branch follows the same rules against all buttons.
                vis = totalButtons;
                if (visibleSlots< totalButtons) {
                    vis = visibleSlots;
                    if (firstVisible>0) {
                        vis--;
                        hasLeft=true;
                    }
                    if (firstVisible+vis< totalButtons) {
                        vis--;
                        hasRight=true;
                    }
                }
                lastVisible = firstVisible+vis-1;
                if (lastVisible>= totalButtons) {
                    lastVisible = totalButtons-1;
                    firstVisible = lastVisible-vis+1;
                    if (firstVisible<1) {
                        firstVisible = 0;
                        if (hasLeft) {
                            lastVisible =  vis-1+firstVisible-1;
                            hasLeft=false;
                        }
                    }
                }
                for (i=0;i< totalButtons; i++)  {
                    child=row1.getChildAt(i);
                    shown= i>=firstVisible && i<=lastVisible;
                    slotShown[i] = shown;
                    if (child!=null) {
                        lp = child.getLayoutParams();
                        if (shown) {
                            lp.width = buttonWidth;
                            lp.height = buttonHeight;
                            if ( child.getVisibility()!=View.VISIBLE)
                                child.setVisibility( View.VISIBLE );
                            child.setLayoutParams(lp);
                        } else
                            if ( child.getVisibility()!=View.GONE)  child.setVisibility( View.GONE );
                    }
                }
            }
            // Arrows take one button width each and are set GONE when not needed, so onLayout
            // gives them no space.
            lp = leftSlider.getLayoutParams();
            if (hasLeft) {
                lp.width = buttonWidth;
                lp.height = buttonHeight;
               if ( leftSlider.getVisibility()==View.GONE)
                       if (hidden) leftSlider.setVisibility( View.INVISIBLE );
                       else leftSlider.setVisibility( View.VISIBLE );
                leftSlider.setLayoutParams(lp);
            } else if ( leftSlider.getVisibility()!=View.GONE)  leftSlider.setVisibility( View.GONE );
            lp = rightSlider.getLayoutParams();
            if (hasRight) {
                lp.width = buttonWidth;
                lp.height = buttonHeight;
                if ( rightSlider.getVisibility()==View.GONE)
                     if (hidden) rightSlider.setVisibility( View.INVISIBLE ); else
                                 rightSlider.setVisibility( View.VISIBLE );
                rightSlider.setLayoutParams(lp);
            } else if ( rightSlider.getVisibility()!=View.GONE)  rightSlider.setVisibility( View.GONE );
            // A new layout pass places the buttons in onLayout.
            requestLayout();
        }

        /**
         * Flips hidden: the active button row, the arrows that are in use and the menu button
         * become INVISIBLE or VISIBLE. The hide/show button stays visible and swaps its image, so
         * it can always bring the panel back.
         */
        public void toggleHidden() {
            int bvis;
            hidden=!hidden;
            LinearLayout bb;
            if (hidden) {
                bvis = View.INVISIBLE;
            } else {
                bvis = View.VISIBLE;
            }
            // Only the row in use changes; the other row stays GONE.
            if (compact) bb = row2;
            else bb = row1;
            bb.setVisibility( bvis  );
            if ( leftSlider.getVisibility()!=View.GONE)
                              leftSlider.setVisibility( bvis  );
            if ( rightSlider.getVisibility()!=View.GONE)
                               rightSlider.setVisibility( bvis  );
            menuButton.setVisibility( bvis  );
            hideShowButton.setImageResource(hidden ? R.drawable.butbutsoff : R.drawable.butbutson);
        }

    /**
     * Places the children by hand once measured: the hide/show button at the left edge, the menu
     * button at the right edge, and the shown buttons with their arrows centred between them.
     * Example: width 1080, button 100, 6 buttons, no arrows: x = (880 - 600) / 2 + 100 = 240,
     * leaving 140 pixels on each side.
     */
    @Override
    protected void onLayout (boolean changed, int l, int t, int  r, int b)   {
    	int x,xl;
        View curr;
        int rw,lw;
    	// Before usable measurements, the ordinary LinearLayout placement is used.
    	if (!measured) { super.onLayout(changed,l,t,r,b); return;}
        if (buttonWidth<1) { super.onLayout(changed,l,t,r,b); return; }
        hideShowButton.layout( l,t,l+buttonWidth,t+buttonHeight );
        menuButton.layout(r-sideWidth,t,r,t+buttonHeight);

    	if (leftSlider.getVisibility()!=View.GONE) lw=buttonWidth; else lw=0;
        if (rightSlider.getVisibility()!=View.GONE) rw=buttonWidth; else rw=0;
        // The space between the two edge buttons, before the row and its arrows are taken away.
        x = (r-l)-buttonWidth-sideWidth;

        // Compact mode counts shown top buttons (nt) and bottom buttons (nb) and centres the row2
        // block of nt columns.
        if (compact) {
              int nt=0,nb=0;
              for (int i=0;i<totalButtons;i++)
                  if (slotShown[i])
                    if (i<topCount) nt+=1; else nb+=1;
              // A negative gap is treated as 0, so the row starts right after the hide/show
              // button.
              x -=    (nt*buttonWidth+lw+rw);
              x/=2;
              x = x<0?0:x;
              x+=buttonWidth;

              // The bottom half is centred under the top: nt 5 and nb 4 with 100-pixel buttons
              // shifts it right by 50.
              xl=x;
              // the shorter bottom row is centred under the top row
              if (nb<nt) x+=((nt-nb)*buttonWidth)/2;
              if (lw>0) { leftSlider.layout(xl,t,xl+lw,t+buttonHeight);
                       xl+=lw;
                       x+=lw;
                }
              // row2 spans nt columns, and its halves are stacked one button height apart inside
              // it.
              row2.layout(  xl,t,xl+nt*buttonWidth,b );
              if (rw>0) { rightSlider.layout(xl+nt*buttonWidth,t,xl+nt*buttonWidth+rw,t+buttonHeight);
            	 }

              row2a.layout( 0, 0, nt*buttonWidth,buttonHeight );
              row2b.layout( 0, buttonHeight, nt*buttonWidth,b );

             // Turns the absolute bottom offset into one relative to row2, since row2b's children
             // are placed inside row2b.
             xl=x-xl;
             int n1=0;
             for (int i=0;i<totalButtons;i++)  if (slotShown[i])  {
                 if (i<topCount) {  curr = row2a.getChildAt(i);
                                    curr.layout(n1,0,n1+buttonWidth,buttonHeight);
                                    n1+=buttonWidth;
                            }
                        else    { curr = row2b.getChildAt(i-topCount);
                                  curr.layout( xl, 0, xl+buttonWidth,buttonHeight );
                                  xl+=buttonWidth;
                            }
             }
          }  else {
                // The single-row branch centres row1 with the same arithmetic and places its shown
                // children from the row's left edge.
                int nt=0;
                for (int i=0;i<totalButtons;i++)
                    if (slotShown[i])
                        nt+=1;
                x -=    (nt*buttonWidth+lw+rw);
                x/=2;
                x = x<0?0:x;
                x+=buttonWidth;

                xl=x;
                if (lw>0) { leftSlider.layout(xl,0,xl+lw,buttonHeight);
                          xl+=lw;
                        }
                row1.layout(  xl,0,xl+nt*buttonWidth,buttonHeight );
                if (rw>0) { rightSlider.layout(xl+nt*buttonWidth,0,xl+nt*buttonWidth+rw,buttonHeight);
            	 }

                int n1=0;
                for (int i=0;i<totalButtons;i++)  if (slotShown[i])  {
                    curr = row1.getChildAt(i);
                    curr.layout( n1,0,n1+buttonWidth,buttonHeight );
                    n1+=buttonWidth;
                    }
            }
     }

    /**
     * Measures normally, then chooses between the one-row and two-row layouts from how many
     * buttons fit. Example: 1080 pixels wide with 100-pixel buttons gives (1080 - 200) / 100 = 8
     * slots, under 12, so two rows; 1600 pixels gives 14 slots and one row.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
 		LinearLayout bb;
   		int size,count;
   		super.onMeasure( widthSpec, heightSpec);
   		// The retry after the constructor's early return of initViews.
   		if (row1==null) this.initViews();
   		size = View.MeasureSpec.getSize(widthSpec);

    	// Compact mode is kept only while row2 is not GONE; otherwise the one-row layout is
    	// assumed.
    	if (compact && row2.getVisibility()!=View.GONE) {
    		bb = row2a;
		} else {
            compact=false;
            bb=row1;
        }
    	count = bb.getChildCount();
    	// A zero width or an empty row leaves measured unchanged.
    	if (size<1) return;
    	if (count<1) return;
        availableWidth = size;
	    measured=true;
	    if (firstVisible<0) firstVisible=0;
        // The hide/show button's measured size is the size used for every slot.
        buttonWidth = hideShowButton.getMeasuredWidth();
        buttonHeight =hideShowButton.getMeasuredHeight();
        sideWidth = buttonWidth;
        availableWidth-=sideWidth+sideWidth;
        // An unmeasured hide/show button gives no slot size, so layout falls back until a later
        // pass.
        if (buttonWidth<2) { buttonWidth=0; measured=false; return; }
        visibleSlots = availableWidth/buttonWidth;
        // At least 4 slots, even on very narrow widths.
        if (visibleSlots<4) visibleSlots = 4;
        // narrow screens use the two-row layout
    	if (visibleSlots<12) {
    		// Staying compact keeps the window unless it starts past the top row.
    		if (compact)   {
    			if (firstVisible >= topCount) firstVisible = 0;
            }  else {
            	// Switching layouts resets the window to the start and swaps which row is shown,
            	// keeping it INVISIBLE if the panel is hidden.
            	compact=true;
            	firstVisible=0;
            	if (hidden) row2.setVisibility( View.INVISIBLE );
            	else row2.setVisibility( View.VISIBLE );
                row1.setVisibility( View.GONE );
            }
        } else {
      	   if (compact) {
       		   compact=false;
        	   firstVisible=0;
               if (hidden) row1.setVisibility( View.INVISIBLE );
               else row1.setVisibility( View.VISIBLE );
           	   row2.setVisibility( View.GONE );
           }
        }
        // Runs on every measure, so a width change trims the window again.
        updateVisibility();
    }

 }

    /**
     * Help dialog with four tabs, Intro, Actions, Privacy and About, shown one at a time in
     * stacked panes. The selected tab is kept in owner.helpTab, so the dialog reopens on it.
     */
    public static class HelpFragment extends DialogFragment {

        KalWind owner=null;
        Button  introButton, actsButton, privButton, aboutButton,doneButton;
        ScrollView introScroll,commsScroll,aboutScroll;
        WebView   privacyView;
        /**
         * The privacy page is loaded into the web view the first time its tab is shown in this
         * dialog.
         */
        Boolean privacyLoaded;
        TextView whizText, supportText;

        /**
         * The activity is passed here; a fragment recreated by the system gets no owner and falls
         * back to getActivity in onCreateView.
         */
        static HelpFragment newInstance(KalWind activity) {
            HelpFragment f = new HelpFragment();
            f.owner = activity;
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Recreated fragments are built without newInstance, so the hosting activity serves as
            // the owner.
            if (owner==null)  owner=(KalWind) getActivity();
            View view= inflater.inflate(R.layout.helps, container, false);
            getDialog().setTitle("Kaleider Help");
            introButton = view.findViewById(R.id.hlp_ButIntro);
            actsButton = view.findViewById(R.id.hlp_ButActs);
            privButton = view.findViewById(R.id.hlp_ButPriv);
            aboutButton = view.findViewById(R.id.hlp_ButAbout);
            doneButton  = view.findViewById(R.id.hlp_ButDone);
            introScroll = view.findViewById( R.id.hlp_Intro );
            commsScroll = view.findViewById( R.id.hlp_Comms );
            privacyView = view.findViewById( R.id.hlp_Priv );
            aboutScroll = view.findViewById( R.id.hlp_About );
            privacyLoaded = false;
            // Done dismisses the dialog; its id matches no tab, so the listener then returns. A
            // tab button stores its number and refreshes the panes.
            View.OnClickListener onButton = new View.OnClickListener() {
                @Override public void onClick(View v) {
                    int wId = v.getId();
                    if (wId==R.id.hlp_ButDone) dismiss();
                    if (owner == null) return;
                    if (wId == R.id.hlp_ButIntro) owner.helpTab = 1;
                    else if (wId == R.id.hlp_ButActs) owner.helpTab = 2;
                    else if (wId == R.id.hlp_ButPriv) owner.helpTab = 3;
                    else if (wId == R.id.hlp_ButAbout) owner.helpTab = 4;
                    else return;
                    updateTabs();
                }
            };
            // The first refresh shows the tab saved from the last visit.
            updateTabs();

            introButton.setOnClickListener( onButton );
            actsButton.setOnClickListener( onButton );
            privButton.setOnClickListener( onButton );
            aboutButton.setOnClickListener( onButton );
            doneButton.setOnClickListener( onButton );
            whizText = view.findViewById( R.id.abt_Whiz );
            // LinkMovementMethod makes the link in the HTML text open when tapped.
            whizText.setMovementMethod(LinkMovementMethod.getInstance());
            whizText.setText(Html.fromHtml("<a href='http://www.studio-site.example'>www.studio-site.example</a>"));
            supportText = view.findViewById( R.id.abt_Sprt );
            supportText.setMovementMethod(LinkMovementMethod.getInstance());
            supportText.setText(Html.fromHtml("<a href='http://www.studio-site.example/support.htm'>Contact/Support</a>"));

            return view;
        }

        /**
         * The dialog uses the platform's dialog theme.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Dialog);
        }

        /**
         * Shows the pane for helpTab and hides the others, coloring the chosen tab's button with
         * WzRed and the rest with WzTxtLt; values other than 2, 3 or 4 select Intro.
         */
        void updateTabs() {
            if (owner==null) return;
            if (owner.helpTab == 2) {
                introScroll.setVisibility(View.INVISIBLE);
                commsScroll.setVisibility(View.VISIBLE);
                privacyView.setVisibility(View.INVISIBLE);
                aboutScroll.setVisibility(View.INVISIBLE);
                actsButton.setTextColor( owner.resources.getColor(R.color.WzRed ));
                introButton.setTextColor( owner.resources.getColor(R.color.WzTxtLt));
                privButton.setTextColor( owner.resources.getColor(R.color.WzTxtLt));
                aboutButton.setTextColor( owner.resources.getColor(R.color.WzTxtLt));
            } else if (owner.helpTab == 3) {
                // The privacy page comes from the app's assets and is loaded only once per dialog.
                if (!privacyLoaded)  {
                    privacyLoaded=true;
                    privacyView.loadUrl("file:///android_asset/prvpol.htm");

                 }
                introScroll.setVisibility(View.INVISIBLE);
                commsScroll.setVisibility(View.INVISIBLE);
                privacyView.setVisibility(View.VISIBLE);
                aboutScroll.setVisibility(View.INVISIBLE);
                privButton.setTextColor( owner.resources.getColor(R.color.WzRed ));
                introButton.setTextColor( owner.resources.getColor(R.color.WzTxtLt));
                actsButton.setTextColor( owner.resources.getColor(R.color.WzTxtLt));
                aboutButton.setTextColor( owner.resources.getColor(R.color.WzTxtLt));
            } else if (owner.helpTab == 4) {
                introScroll.setVisibility(View.INVISIBLE);
                commsScroll.setVisibility(View.INVISIBLE);
                privacyView.setVisibility(View.INVISIBLE);
                aboutScroll.setVisibility(View.VISIBLE);
                aboutButton.setTextColor( owner.resources.getColor(R.color.WzRed ));
                introButton.setTextColor( owner.resources.getColor(R.color.WzTxtLt));
                actsButton.setTextColor( owner.resources.getColor(R.color.WzTxtLt));
                privButton.setTextColor( owner.resources.getColor(R.color.WzTxtLt));
            } else {
                introScroll.setVisibility(View.VISIBLE);
                commsScroll.setVisibility(View.INVISIBLE);
                privacyView.setVisibility(View.INVISIBLE);
                aboutScroll.setVisibility(View.INVISIBLE);
                introButton.setTextColor( owner.resources.getColor(R.color.WzRed ));
                actsButton.setTextColor( owner.resources.getColor(R.color.WzTxtLt));
                privButton.setTextColor( owner.resources.getColor(R.color.WzTxtLt));
                aboutButton.setTextColor( owner.resources.getColor(R.color.WzTxtLt));
            }
        }
    }

    /**
     * Dialog with three sliders for pace, amount and room speed. Values are 1-based while the seek
     * bars are 0-based, so each is shifted by one in each direction: a pace of 5 shows as progress
     * 4. OK passes all three to settings, and Cancel closes without change.
     */
    public static class MotionFragment extends DialogFragment {

        KalWind owner=null;
        SeekBar   paceBar,amountBar, roomSpeedBar;
        TextView  paceText,amountText, roomSpeedText;
        Button    cancelButton;
        Button               okayButton;

        /**
         * The activity is passed here; a recreated fragment falls back to getActivity.
         */
        static MotionFragment newInstance(KalWind activity) {
            MotionFragment f = new MotionFragment();
            f.owner = activity;
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // owner is needed below to read and write the settings.
            if (owner==null)  owner=(KalWind) getActivity();
            View view= inflater.inflate(R.layout.motadj, container, false);

            getDialog().setTitle("Motion Control");
            paceBar = view.findViewById( R.id.ac_ActPace );
            paceText = view.findViewById( R.id.ac_ActPc );
            amountBar = view.findViewById( R.id.ac_ActAmt );
            amountText = view.findViewById( R.id.ac_ActAm );
            roomSpeedBar = view.findViewById( R.id.ac_RoomSpd );
            roomSpeedText = view.findViewById( R.id.ac_RmSp );
            cancelButton = view.findViewById( R.id.ac_Canc );
            okayButton = view.findViewById( R.id.ac_Okay );

            // Each slider updates its own number label as it moves.
            SeekBar.OnSeekBarChangeListener onSeek = new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                    TextView textNow;
                    // Progress 0 displays as 1.
                    int wId = seek.getId(), v = seek.getProgress()+1;

                    if  (wId==R.id.ac_ActPace) textNow = paceText;
                    else if  (wId==R.id.ac_ActAmt) textNow = amountText;
                    else if  (wId==R.id.ac_RoomSpd) textNow = roomSpeedText;
                    else return;

                    textNow.setText(Integer.toString(v));
                }

                @Override public void onStartTrackingTouch(SeekBar seek) { }

                @Override public void onStopTrackingTouch(SeekBar seek) { }

            };

            View.OnClickListener onButton = new View.OnClickListener() {
                @Override public void onClick(View v) {
                    int wId = v.getId();
                    // Cancel only dismisses; OK first converts all three bars back to 1-based
                    // values.
                    if (wId != R.id.ac_Canc) {
                        if (wId != R.id.ac_Okay)
                            return;
                        int p,a,rs;
                        p = paceBar.getProgress()+1;
                        a = amountBar.getProgress()+1;
                        rs = roomSpeedBar.getProgress()+1;
                        // The room speed is passed in two argument positions of setPace.
                        owner.settings.setPace(p,a,rs, rs,true);
                    }
                    dismiss();
                }
            };

            // The listener is attached before setProgress, and the labels are also set explicitly,
            // since setting the same progress value does not report a change.
            paceBar.setOnSeekBarChangeListener(onSeek);
            paceBar.setProgress(  owner.settings.actPace -1);
            paceText.setText(  Integer.toString(owner.settings.actPace ));

            amountBar.setOnSeekBarChangeListener(onSeek);
            amountBar.setProgress(  owner.settings.actAmount -1);
            amountText.setText(  Integer.toString(owner.settings.actAmount ));

            roomSpeedBar.setOnSeekBarChangeListener(onSeek);
            roomSpeedBar.setProgress(  owner.settings.roomSpeed -1);
            roomSpeedText.setText(  Integer.toString(owner.settings.roomSpeed ));

            cancelButton.setOnClickListener( onButton );
            okayButton.setOnClickListener( onButton );
            return view;
        }

        /**
         * The dialog uses the platform's dialog theme.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Dialog);
        }
    }

    /**
     * Loads images in the background and then, on the UI thread, may queue an action. As an inner
     * class it works on the activity's settings and views.
     */
    private class RenderTask extends AsyncTask<Integer, Void, Integer> {

        /**
         * Default mode when execute is given no argument.
         */
        int  mode = 11;

            @Override
            protected Integer doInBackground(Integer... mode) {
                // Modes above 77 select an album; the rest load the images.
                if  (mode.length> 0) this.mode = mode[0];
                if (settings!=null)  {
                    // 88, used after a picked or shared image, runs selectAlbum; 11 and 0 run
                    // loadImages.
                    if (this.mode>77) settings.selectAlbum();
                       else settings.loadImages( );
                }
                return null;
            }

        @Override
        protected void onPostExecute(Integer result)   {
            // Only modes 1 to 87 send an action afterwards: 11 marks the surface ready and queues
            // (11,0,0), while 0 and 88 send nothing.
            if (mode > 0 && mode<88) {
                if (displaySurface!=null) displaySurface.surfaceReady = true;
                sendAction(mode);
            }
        }
    }
}
