/*
 * Renders a chosen 3D room, plus an optional set of ships, into an offscreen EGL pbuffer with
 * OpenGL ES 2, falling back to ES 1, and copies each frame into the host's pixel buffer and
 * bitmap. Native NKR calls fill the geometry and camera data into direct buffers that loadRoom
 * sizes; in ES 2 those buffers go into GPU buffer objects and are dropped, while in ES 1 they stay
 * as client arrays. init builds the EGL display, config, context and surface, then uploads
 * textures and loads a room. resize and draw go back through init when the context is lost or the
 * size changes. Two MipTexture slots hold the host's texture image, refreshed on demand, so the
 * room and the ships can show different generations of it. release tears state down either fully
 * or keeping bitmaps and room parameters for a rebuild.
 */
package com.belmeria.kaleider;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES10;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

//////////////////////////////////////////////////////////////////////////////////////////////////

public class Rooms {

  ////////////////////////////////////////////////////////////////////////////

  public final static String[] roomNames = {
    "Big Room",
    "Sphere",
    "Corridor",
    "Corner Room",
    "Narrow Room",
    "Torus",
    "Small Room",
    "Tunnel",
    "Skyscraper",
    "Pipe",
    "Pyramid",
    "Carousel"
  };

  /**
   * Rows follow roomNames. Columns 0–2 are the x, y and z extents that loadRoom rounds into grid
   * sizes; column 3 scales the volume used to pick the ship count.
   */
  final static float[][] roomParams = {
    { 30.0f, 4.0f, 30.0f, 2.0f },
    { 16.0f, 16.0f, 16.0f, 2.0f },
    { 4.0f, 4.0f, 50.0f, 1.0f },
    { 30.0f, 2.0f, 30.0f, 1.0f },
    { 1.6f, 30.0f, 30.0f, 0.8f },
    { 22.0f, 4.0f, 22.0f, 1.0f },
    { 10.0f, 2.0f, 10.0f, 1.0f },
    { 2.0f, 2.0f, 50.0f, 0.6f },
    { 22.0f, 44.0f, 22.0f, 4.0f },
    { 2.0f, 2.0f, 50.0f, 0.6f },
    { 30.0f, 16.0f, 30.0f, 2.0f },
    { 22.0f, 8.0f, 22.0f, 1.5f }
  };

  ////////////////////////////////////////////////////////////////////////////

  public Rooms( KalPatt host, int width, int height ) {

    // Only defaults are set here and egl stays null, so resize makes no EGL calls until init has
    // run at least once.
    this.host = host;

    egl = null;
    eglDisplay = null;
    eglContext = null;
    eglConfigs = null;
    eglSurface = null;

    reqWidth = width;
    reqHeight = height;
    surfWidth = reqWidth;
    surfHeight = reqHeight;

    detailLevel = 1;

    vertShader = 0;
    fragShader = 0;
    program = 0;

    ready = false;

    contextCurrent = false;
    useGles2 = true;

    fieldOfView = 45.0f;

    baseTexSize = 256;
    texSize = 256;
    mipLevels = 6;
    texStyle = 's';

    barrierSize = 2;
    baseDepth = 5;

    swapRequested = false;
    swapFirst = false;

    textures[0] = null;
    textures[1] = null;

    // No GL call is made because every buffer id is still zero; the full pass clears roomBuilt,
    // shipCount and shipParams, so the first loadRoom counts as a new room.
    freeRoomBuffers( true );

    // These fixed counts match the ones loadRoom uses for the sphere and torus rooms; every ship
    // shares this one index list and draws shipIndexCount entries of it.
    shipVertCount = 2352;
    shipIndexCount = 6912;
    try {
      // The buffer is direct and in the host's byte order, as the GL calls and native methods
      // need, with one spare short: 2 * (6912 + 1) = 13826 bytes. If allocation fails, shipIndices
      // stays null and loadRoom returns false whenever ships are wanted.
      ByteBuffer buf = ByteBuffer.allocateDirect(2*(shipIndexCount+1));
      buf.order( this.host.byteOrder );
      shipIndices = buf.asShortBuffer();
    }
    catch( Exception ex ) {
    }

    activeTex = 0;
    pendingTex = 0;

    setMoveType( false );

    contextLost = false;

    // The wall texture grid of 48 by 24, the barrier flag and size, and the ship index buffer are
    // passed once; the result and any exception are ignored.
    try {
      NKRRoomParms(
        wallTexW,
        wallTexH,
        barrierTex,
        barrierSize,
        shipVertCount,
        shipIndexCount,
        shipIndices
      );
    }
    catch( Exception ex ) {
    }

    try {
      // Seven floats. draw and onKey use 0–2 as the camera position and 3–5 as rotations in
      // degrees about x, y and z; a null buffer makes draw return early.
      ByteBuffer buf = ByteBuffer.allocateDirect( 4 * ( 4 + 3 ) );
      buf.order( this.host.byteOrder );
      cameraPos = buf.asFloatBuffer();
    }
    catch( Exception ex ) {
      cameraPos = null;
    }

  }

  ////////////////////////////////////////////////////////////////////////////

  public int roomIndex;   // room index

  public boolean ready;         // EGL/GLES setup complete
  public boolean contextCurrent;  // EGL context is the current one

  /**
   * With ships present, a dirty frame with this flag set makes activeTex 0 and pendingTex 1: the
   * room uses the freshly refreshed slot 0 and the ships the other slot.
   */
  public boolean swapRequested;

  /**
   * Checked before swapRequested: activeTex becomes 1 and pendingTex 0, so the room keeps the
   * older slot-1 image while the ships get the refreshed slot 0.
   */
  public boolean swapFirst;

  ////////////////////////////////////////////////////////////////////////////

  public void resize( boolean activate, int w, int h ) {

    // Activation goes through init unless everything matches: ready, the same size, no recorded
    // loss and a current context. Otherwise it only rebinds the existing context to the pbuffer.
    if ( activate && egl != null ) {
      if ( !ready || surfWidth != w || surfHeight != h || contextLost || (
          eglContext != null &&
          egl.eglGetCurrentContext().equals( EGL10.EGL_NO_CONTEXT )
        )
      ) {
        // A failed init is retried once. contextLost is set first so that, if the retry fails too,
        // the next activating resize still goes through init instead of only rebinding.
        if ( !init( w, h, 'x' ) ) {
          contextLost = true;
          if ( !init( w, h, 'x' ) ) {
            return;
          }
        }
      }
      else {
        // Rebinding shows a lost context only through the error code, so EGL_CONTEXT_LOST triggers
        // one rebuild.
        egl.eglMakeCurrent( eglDisplay, eglSurface, eglSurface, eglContext );
        if ( egl.eglGetError() == EGL11.EGL_CONTEXT_LOST ) {
          contextLost = true;
          if ( !init( w, h, 'x' ) ) {
            return;
          }
        }
      }
      contextCurrent = true;
    }
    else {
      // Deactivation only unbinds; the context and surface stay alive for the next activation.
      if ( egl != null ) {
        if ( eglDisplay != null && eglContext != null ) {
          egl.eglMakeCurrent(
            eglDisplay,
            EGL10.EGL_NO_SURFACE,
            EGL10.EGL_NO_SURFACE,
            EGL10.EGL_NO_CONTEXT
          );
        }
      }
      contextCurrent = false;
      // A new size while inactive clears ready, which forces init at the next activation because
      // the pbuffer still has the old size.
      if ( w != surfWidth || h != surfHeight ) {
        ready = false;
      }
    }
  }

  ////////////////////////////////////////////////////////////////////////////

  static final int wallTexW = 48;
  static final int wallTexH = 24;
  static final boolean barrierTex = true;

  /**
   * Native entry points. Every call site wraps them in try/catch and ignores failures other than a
   * false result.
   */
  private static native boolean NKRRoomParms( int trwd, int trht, boolean addbar, float szbar, int nvrt, int nndx, Object vndx );
  /**
   * roomx selects the room and newep is true for a new room. In ES 2 the texture-coordinate and
   * color arguments are null, because loadRoom allocates only the interleaved vertex buffer there.
   */
  private static native boolean NKRBuildRoom( int roomx, boolean gles2, boolean newep, int nvrt, int nndx, Object xyzpos, Object vndx, Object uvmap, Object rgba, Object eyepos );
  private static native boolean NKRBuildShps( boolean gles2, boolean newep, int nobs, Object xyzpos, Object uvmap, Object rgba, Object obsps, Object eyepos );
  private static native void NKRSetMoveType( boolean newss, boolean roundtrip );
  private static native void NKRRoamStep( Object eyepos, Object obsps );

  /**
   * full also drops the texture bitmaps, the ship indices and the camera buffer. Without it, the
   * bitmaps, shipParams and the built-room flag survive, so init can re-upload and loadRoom can
   * reuse the ship placement.
   */
  public void release( boolean full ) {

    int i;

    ready = false;
    contextCurrent = false;

    // The host's frame buffer is dropped here; later, updateProjection asks the host for a new one
    // because host.roomBuffer is null.
    host.clearRoom();
    host.roomBuffer = null;

    if ( egl != null ) {
      egl.eglMakeCurrent(
        eglDisplay,
        EGL10.EGL_NO_SURFACE,
        EGL10.EGL_NO_SURFACE,
        EGL10.EGL_NO_CONTEXT
      );
    }

    if ( full ) {
      for ( i=0; i<2; i++ ) {
        if ( textures[i] != null ) {
          textures[i].release();
          textures[i] = null;
        }
      }
      if ( shipIndices != null ) {
        shipIndices.clear();
        shipIndices = null;
      }
      if ( cameraPos != null ) {
        cameraPos.clear();
        cameraPos = null;
      }
      // With both slots gone, the slot roles restart at 0.
      activeTex = 0;
      pendingTex = 0;
    }
    else {
      // Only the GL texture names go; each MipTexture keeps its bitmap so upload can recreate the
      // texture in a new context.
      for ( i=0; i<2; i++ ) {
        if ( textures[i] != null ) {
          textures[i].freeTexture();
        }
      }
    }

    // Zero marks an absent object, so each handle is deleted at most once and then reset.
    if ( program != 0 ) {
      GLES20.glDeleteProgram( program );
      program = 0;
    }
    if ( vertShader != 0 ) {
      GLES20.glDeleteShader( vertShader );
      vertShader = 0;
    }
    if ( fragShader != 0 ) {
      GLES20.glDeleteShader( fragShader );
      fragShader = 0;
    }

    if ( renderbufferIds[0] != 0 ) {
      GLES20.glBindRenderbuffer( GLES20.GL_RENDERBUFFER, 0 );
      GLES20.glDeleteRenderbuffers( 2, renderbufferIds, 0 );
      renderbufferIds[0] = renderbufferIds[1] = 0;
    }

    if ( framebufferIds[0] != 0 ) {
      GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, 0 );
      GLES20.glDeleteFramebuffers( 1, framebufferIds, 0 );
      framebufferIds[0] = 0;
    }

    freeRoomBuffers( full );

    if ( egl != null && eglDisplay != null ) {
      if ( eglSurface != null ) {
        egl.eglDestroySurface( eglDisplay, eglSurface );
      }
      if ( eglContext != null ) {
        egl.eglDestroyContext( eglDisplay, eglContext );
      }
    }
    eglDisplay = null;
    eglContext = null;
    eglSurface = null;
    if ( eglConfigs != null ) {
      for ( i=0; i<eglConfigs.length; i++ ) {
        eglConfigs[i] = null;
      }
      eglConfigs = null;
    }
    // With egl null, resize skips its EGL calls until init runs again.
    egl = null;
  }

  ////////////////////////////////////////////////////////////////////////////

  public boolean init( int w, int h, char ref ) {

    int[] attrList;
    int[] tempInt = new int[2];

    // The requested size becomes the surface size before release, and every early return below
    // hands back ready as false.
    reqWidth = w;
    reqHeight = h;
    surfWidth = reqWidth;
    surfHeight = reqHeight;
    ready = false;

    // This is a partial release: old EGL objects and GL names go, while texture bitmaps, the
    // camera buffer and room state persist.
    release( false );

    egl = (EGL10)EGLContext.getEGL();
    if ( egl == null ) {
      return ready;
    }

    eglDisplay = egl.eglGetDisplay( EGL10.EGL_DEFAULT_DISPLAY );
    if ( eglDisplay == null ) {
      return ready;
    }
    // tempInt first receives the EGL version from eglInitialize and is then reused for config
    // counts.
    egl.eglInitialize( eglDisplay, tempInt );
    if ( egl.eglGetError() != EGL10.EGL_SUCCESS ) {
      return ready;
    }

    // The first choice asks for a 24-bit depth buffer plus 8 bits per RGBA channel. If no config
    // matches, the request is repeated without a depth size.
    attrList = new int[11];
    attrList[0] = EGL10.EGL_DEPTH_SIZE; attrList[1] = 24;
    attrList[2] = EGL10.EGL_RED_SIZE; attrList[3] = 8;
    attrList[4] = EGL10.EGL_GREEN_SIZE; attrList[5] = 8;
    attrList[6] = EGL10.EGL_BLUE_SIZE; attrList[7] = 8;
    attrList[8] = EGL10.EGL_ALPHA_SIZE; attrList[9] = 8;
    attrList[10] = EGL10.EGL_NONE;
    // With a null config array, eglChooseConfig only reports in tempInt[0] how many configs match.
    egl.eglChooseConfig( eglDisplay, attrList, null, 0, tempInt );
    if ( tempInt[0] < 1 || egl.eglGetError() != EGL10.EGL_SUCCESS ) {
      attrList = new int[9];
      attrList[0] = EGL10.EGL_RED_SIZE; attrList[1] = 8;
      attrList[2] = EGL10.EGL_GREEN_SIZE; attrList[3] = 8;
      attrList[4] = EGL10.EGL_BLUE_SIZE; attrList[5] = 8;
      attrList[6] = EGL10.EGL_ALPHA_SIZE; attrList[7] = 8;
      attrList[8] = EGL10.EGL_NONE;
      egl.eglChooseConfig( eglDisplay, attrList, null, 0, tempInt );
      if ( tempInt[0] < 1 || egl.eglGetError() != EGL10.EGL_SUCCESS ) {
        return ready;
      }
    }

    // The second call fills an array of exactly that many configs; both context builders use only
    // the first.
    eglConfigs = new EGLConfig[tempInt[0]];
    egl.eglChooseConfig( eglDisplay, attrList, eglConfigs, tempInt[0], tempInt );
    if ( eglConfigs[0] != null && egl.eglGetError() == EGL10.EGL_SUCCESS ) {

      // useGles2 is set to true only in the constructor, so after one failed ES 2 attempt this
      // object keeps using ES 1.
      if ( useGles2 ) {
        ready = initGles20();
        if ( !ready ) {
          useGles2 = false;
          // The GLES2 context and pbuffer go before GLES1 makes its own; their shaders and
          // program go with the context.
          egl.eglMakeCurrent( eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT );
          if ( eglSurface != null ) { egl.eglDestroySurface( eglDisplay, eglSurface ); }
          if ( eglContext != null ) { egl.eglDestroyContext( eglDisplay, eglContext ); }
          eglSurface = null;
          eglContext = null;
          program = vertShader = fragShader = 0;
        }
      }

      if ( !useGles2 ) {
        ready = initGles10();
      }

      if ( !ready ) {
        return ready;
      }

      // Textures that survived the partial release get new GL names and their bitmap pixels in the
      // new context.
      if ( textures[0] != null ) {
        textures[0].upload( useGles2 );
      }
      if ( textures[1] != null ) {
        textures[1].upload( useGles2 );
      }

      // A negative host.defRoomX means a random pick among the rooms.
      if ( host.defRoomX < 0 ) {
        host.defRoomX = host.random.nextInt( roomNames.length );
      }

      // 'r' loads the room after host.defRoomX, wrapping to 0, because nextRoom adds one to
      // roomIndex; its result does not change ready.
      if ( ref == 'r' ) {
        roomIndex = host.defRoomX;
        nextRoom();
        return ready;
      }

      // 'x' rebuilds the current room and keeps its ship parameters unless loadRoom finds it must
      // start over.
      if ( ref == 'x' ) {
        ready = loadRoom( roomIndex, false );
        return ready;
      }

      // 'c' stops after context setup; any other letter loads host.defRoomX with fresh parameters.
      if ( ref != 'c' ) {
        ready = loadRoom( host.defRoomX, true );
      }
    }

    return ready;
  }

  ////////////////////////////////////////////////////////////////////////////

  public boolean loadRoom( int roomx, boolean resetParams ) {

    int tempInt, sizex, sizey, sizez, diffx, diffy;
    float floatx, floaty, floatz;
    boolean newRoom, buildOkay;

    // Without room shapes the count is forced to 0 before the rebuild test, so no ship buffers are
    // sized or built.
    if ( !host.roomShapes ) {
      shipCount = 0;
    }

    // A room is rebuilt from scratch when asked, when none is built, when the index changes, or
    // when shipParams does not hold (shipCount + 1) * 7 floats. When host.roomShapes is off,
    // the count is 0 and shipParams is never allocated, so every call counts as a new room.
    newRoom = resetParams || (
      !roomBuilt || roomx != roomIndex || (
        shipParams == null || shipParams.capacity() != ( shipCount + 1 ) * 7
      )
    );

    // A rebuild of the same room keeps shipParams, shipCount and roomBuilt; only the vertex, index
    // and GL buffers are replaced.
    freeRoomBuffers( newRoom );

    // A new room also resets the native movement mode, the detail level used by updateProjection
    // and host.lastMax.
    if ( newRoom ) {
      roomIndex = roomx;
      setMoveType( false );
      detailLevel = 1;
      roomBuilt = true;
      host.lastMax = 0L;
    }

    floatx = roomParams[roomIndex][0];
    floaty = roomParams[roomIndex][1];
    floatz = roomParams[roomIndex][2];

    // The vertex and index counts are computed here, size both the buffers and the draw calls, and
    // reach NKRBuildRoom as nvrt and nndx.
    vertexCount = 0;
    indexCount = 0;
    if ( roomIndex == 1 || roomIndex == 5 ) {
      vertexCount = 2352;   // sphere or torus
      indexCount = 6912;
    }
    else if ( roomIndex == 9 ) {
      vertexCount = 3528;   // pipe
      indexCount = 10368;
    }
    else if ( roomIndex == 10 ) {
      // pyramid
      sizex = (int)( floatx * 1.0F / 2.0F + 0.2f );
      // Pyramid: floatx 30 gives sizex 15, so the base takes 1356 indices and 484 vertices. The
      // loop then adds a band for each sizex of 15, 13, ..., 1, plus the extra terms on all but
      // the last step.
      indexCount = 6 * sizex * sizex + 6;
      vertexCount = 4 + ( sizex * 2 ) * ( sizex + 1 );
      for ( tempInt=0; tempInt<8; tempInt++ ) {
        indexCount += 24 * sizex;
        vertexCount += 8 * ( sizex + 1 );
        if ( tempInt < 7 ) {
          indexCount += 48 + 24 * ( sizex - 2 );
          vertexCount += 32 + 8 * ( sizex - 1 );
        }
        sizex -= 2;
      }
    }
    else if ( roomIndex == 11 ) {
      vertexCount = 2058;   // carousel
      indexCount = 6048;
    }
    else {
      // Each extent is rounded to a grid count of at least 1; Narrow Room's 1.6 becomes 2.
      sizex = (int)( floatx * 1.0F + 0.5f ); if ( sizex < 1 ) sizex = 1;
      sizey = (int)( floaty * 1.0F + 0.5f ); if ( sizey < 1 ) sizey = 1;
      sizez = (int)( floatz * 1.0F + 0.5f ); if ( sizez < 1 ) sizez = 1;
      // Corridor: sizes 4, 4, 50 give 5*4*50 + 51*4*4 + 5*4*4 = 1896 vertices and 4*12*50 +
      // 4*12*50 + 4*12*4 = 4992 indices.
      vertexCount =
        ( sizex + 1 ) * 2 * 2 * sizez +
        ( sizez + 1 ) * 2 * 2 * sizey +
        ( sizex + 1 ) * 2 * 2 * sizey;
      indexCount =
        sizex * 2 * 6 * sizez +
        sizey * 2 * 6 * sizez +
        sizex * 2 * 6 * sizey;
    }
    // The byte count for one float per vertex, with one spare vertex. ES 2 packs 8 floats per
    // vertex (3 position, 2 texture, 3 color) in one buffer, matching the 32-byte stride in draw;
    // ES 1 uses separate arrays of 3, 2 and 4 floats.
    tempInt = 4 * ( vertexCount + 1 );
    try {
      if ( useGles2 ) {
        ByteBuffer buf1 = ByteBuffer.allocateDirect( 8 * tempInt );
        buf1.order( host.byteOrder );
        roomVertices = buf1.asFloatBuffer();
      }
      else {
        ByteBuffer buf1 = ByteBuffer.allocateDirect( 3 * tempInt );
        buf1.order( host.byteOrder );
        roomVertices = buf1.asFloatBuffer();
        ByteBuffer buf2 = ByteBuffer.allocateDirect( 2 * tempInt );
        buf2.order( host.byteOrder );
        roomTexCoords = buf2.asFloatBuffer();
        ByteBuffer buf3 = ByteBuffer.allocateDirect( 4 * tempInt );
        buf3.order( host.byteOrder );
        roomColors = buf3.asFloatBuffer();
      }
      // Indices are 16-bit, since draw uses GL_UNSIGNED_SHORT, and one spare entry is allocated.
      ByteBuffer buf4 = ByteBuffer.allocateDirect( 2 * ( indexCount + 1 ) );
      buf4.order( host.byteOrder );
      indexBuffer = buf4.asShortBuffer();
    }
    catch( Exception ex ) {
    }

    // Allocation errors are swallowed above, so a null buffer here is how a failure shows.
    if ( roomVertices == null || indexBuffer == null ) {
      return false;
    }

    buildOkay = false;

    try {
      buildOkay = NKRBuildRoom(
        roomIndex,
        useGles2,
        newRoom,
        vertexCount,
        indexCount,
        roomVertices,
        indexBuffer,
        roomTexCoords,
        roomColors,
        cameraPos
      );
    }
    catch( Exception ex ) {
      buildOkay = false;
    }

    if ( !buildOkay ) {
      return false;
    }

    // Ship parameters are kept across same-room rebuilds. They are recreated only for a new room,
    // when none exist, or when the count is 0.
    if ( !host.roomShapes ) {
      shipCount = 0;
    }
    else if ( newRoom || shipParams == null || shipCount == 0 ) {
      // The ship count shrinks as room volume divided by roomParams[3] * 1000 grows. Big Room:
      // 3600 / 2000 = 1.8, so tempInt = 6 - 2 = 4, diffx is 2 and sizex is 5 + 2 + 4 + 2 = 13.
      // shipCount is then nextInt(9) + 3, between 3 and 11, before the clamp to 2..21.
      tempInt = 6 - (int)(
        1.0f + (
          floatx * floaty * floatz
        ) / ( roomParams[roomIndex][3] * 1000.0f )
      );
      if ( tempInt < 0 ) tempInt = 0;
      diffx = tempInt / 2;
      diffy = 10 - baseDepth;
      sizex = diffy + diffy / 2 + tempInt + diffx;
      if ( sizex >= 22 ) sizex = 21;
      shipCount = host.random.nextInt( 22 - sizex ) + baseDepth - diffx;
      if ( shipCount < 2 ) shipCount = 2;
      else if ( shipCount >= 22 ) shipCount = 21;
      try {
        // Seven floats per ship plus one spare set. draw reads offsets 1–3 as position and 6 as
        // yaw in degrees, and the rebuild test compares this capacity with (shipCount + 1) * 7.
        ByteBuffer buf5 = ByteBuffer.allocateDirect( 7 * 4 * ( shipCount + 1 ) );
        buf5.order( host.byteOrder );
        shipParams = buf5.asFloatBuffer();
      }
      catch( Exception ex5 ) {
        shipParams = null;
      }
    }

    // One block of shipVertCount + 1 vertices per ship. With 4 ships, 4 * 2353 * 4 = 37648 bytes
    // per float slot, multiplied by 8 in ES 2.
    tempInt = 4 * ( shipVertCount + 1 ) * shipCount;
    try {
      if ( useGles2 ) {
        ByteBuffer buf6 = ByteBuffer.allocateDirect( 8 * tempInt );
        buf6.order( host.byteOrder );
        shipPositions = buf6.asFloatBuffer();
      }
      else {
        ByteBuffer buf6 = ByteBuffer.allocateDirect( 3 * tempInt );
        buf6.order( host.byteOrder );
        shipPositions = buf6.asFloatBuffer();
        ByteBuffer buf7 = ByteBuffer.allocateDirect( 2 * tempInt );
        buf7.order( host.byteOrder );
        shipTexCoords = buf7.asFloatBuffer();
        ByteBuffer buf8 = ByteBuffer.allocateDirect( 4 * tempInt );
        buf8.order( host.byteOrder );
        shipColors = buf8.asFloatBuffer();
      }
    }
    catch( Exception ex6 ) {
      shipPositions = null;
    }

    // Missing ship buffers end the load with shipCount 0, so draw skips ships; the room has
    // already been built by then.
    if ( shipCount > 0 ) {
      if ( shipPositions == null ||
        shipIndices == null ||
        shipParams == null
      ) {
        shipPositions = null;
        shipCount = 0;
        return false;
      }
      buildOkay = false;
      try {
        buildOkay = NKRBuildShps(
          useGles2,
          newRoom,
          shipCount,
          shipPositions,
          shipTexCoords,
          shipColors,
          shipParams,
          cameraPos
        );
      }
      catch( Exception ex6 ) {
      }
      if ( !buildOkay ) {
        return false;
      }
    }

    texSize = baseTexSize;

    // A texture created with another size, level count or style is dropped in both slots; draw
    // recreates slot 1 when ships need it.
    if ( textures[0] != null ) {
      if ( textures[0].size != texSize || textures[0].levels != mipLevels || textures[0].style != texStyle ) {
        for ( tempInt=0; tempInt<2; tempInt++ ) {
          if ( textures[tempInt] != null ) {
            textures[tempInt].release();
            textures[tempInt] = null;
          }
        }
      }
    }

    // Creating the texture uploads it at once, so the context must be current here.
    if ( textures[0] == null ) {
      pendingTex = 0;
      activeTex = 0;
      textures[0] = new MipTexture( texSize, mipLevels, texStyle, useGles2 );
    }

    // ES 2 copies the room geometry into static buffer objects; the uploaded sizes leave out the
    // spare vertex and index.
    if ( useGles2 ) {
      GLES20.glGenBuffers( 2, roomBufferIds, 0 );
      GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, roomBufferIds[0] );
      GLES20.glBufferData(
        GLES20.GL_ARRAY_BUFFER,
        8 * vertexCount * 4,
        roomVertices,
        GLES20.GL_STATIC_DRAW
      );
      GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, 0 );
      GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, roomBufferIds[1] );
      GLES20.glBufferData(
        GLES20.GL_ELEMENT_ARRAY_BUFFER,
        indexCount * 2,
        indexBuffer,
        GLES20.GL_STATIC_DRAW
      );
      GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, 0 );
      if ( shipCount > 0 && shipPositions != null ) {
        // 8 * tempInt bytes is 32 bytes per vertex over every ship's block, the layout that draw
        // steps through with its per-ship offset.
        tempInt = shipCount * 4 * shipVertCount;
        GLES20.glGenBuffers( 2, shipBufferIds, 0 );
        GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, shipBufferIds[0] );
        GLES20.glBufferData(
          GLES20.GL_ARRAY_BUFFER,
          8 * tempInt,
          shipPositions,
          GLES20.GL_STATIC_DRAW
        );
        GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, 0 );
        GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, shipBufferIds[1] );
        GLES20.glBufferData(
          GLES20.GL_ELEMENT_ARRAY_BUFFER,
          shipIndexCount * 2,
          shipIndices,
          GLES20.GL_STATIC_DRAW
        );
        GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, 0 );
      }
      // From here on, ES 2 draws only from buffer objects, so the client copies are dropped.
      // shipParams stays because draw reads the ship positions from it each frame.
      roomVertices = null;
      indexBuffer = null;
      shipPositions = null;
    }

    // Refreshes the viewport and projection for the loaded room; the result is ignored here.
    updateProjection();

    return true;
  }

  ////////////////////////////////////////////////////////////////////////////

  void freeRoomBuffers( boolean full ) {

    int i;

    // Buffer names are deleted one at a time so that each zero slot is skipped.
    for ( i=0; i<2; i++ ) {
      if ( roomBufferIds[i] != 0 ) {
        GLES20.glDeleteBuffers( 1, roomBufferIds, i );
        roomBufferIds[i] = 0;
      }
      if ( shipBufferIds[i] != 0 ) {
        GLES20.glDeleteBuffers( 1, shipBufferIds, i );
        shipBufferIds[i] = 0;
      }
    }

    if ( roomVertices != null ) {
      roomVertices.clear();
      roomVertices = null;
    }
    if ( roomTexCoords != null ) {
      roomTexCoords.clear();
      roomTexCoords = null;
    }
    if ( roomColors != null ) {
      roomColors.clear();
      roomColors = null;
    }
    if ( indexBuffer != null ) {
      indexBuffer.clear();
      indexBuffer = null;
    }

    if ( shipPositions != null ) {
      shipPositions.clear();
      shipPositions = null;
    }
    if ( shipTexCoords != null ) {
      shipTexCoords.clear();
      shipTexCoords = null;
    }
    if ( shipColors != null ) {
      shipColors.clear();
      shipColors = null;
    }

    // Only a full pass forgets the built room and the ship placement, which makes the next
    // loadRoom treat the room as new.
    if ( full ) {
      roomBuilt = false;
      shipCount = 0;
      if ( shipParams != null ) {
        shipParams.clear();
        shipParams = null;
      }
    }
  }

  ////////////////////////////////////////////////////////////////////////////

  boolean initGles10() {

    int[] attrList;
    EGLSurface eglTemp = null;

    ready = false;

    // The context has no attribute list; if creation fails, eglContext is left null so release
    // skips it.
    eglContext = egl.eglCreateContext(
      eglDisplay,
      eglConfigs[0],
      EGL10.EGL_NO_CONTEXT,
      null
    );
    if ( eglContext == null ||
      eglContext == EGL10.EGL_NO_CONTEXT ||
      egl.eglGetError() != EGL10.EGL_SUCCESS
    ) {
      eglContext = null;
      return ready;
    }

    // The pbuffer has the requested size; frames reach the host by reading pixels back from it.
    attrList = new int[] {
      EGL10.EGL_WIDTH, reqWidth,
      EGL10.EGL_HEIGHT, reqHeight,
      EGL10.EGL_NONE
    };
    eglSurface = null;
    // up to 11 attempts to get a pbuffer surface
    for ( int puffs = 0; eglSurface == null && puffs < 11; puffs++ ) {
      try {
        eglTemp = egl.eglCreatePbufferSurface( eglDisplay, eglConfigs[0], attrList );
        eglSurface = eglTemp;
      }
      catch ( Throwable t ) {
        if ( eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE || egl.eglGetError() != EGL10.EGL_SUCCESS ) {
          break;
        }
        continue;
      }
      if ( eglTemp == null || eglTemp == EGL10.EGL_NO_SURFACE || egl.eglGetError() != EGL10.EGL_SUCCESS ) {
        eglSurface = null;
        break;
      }
    }
    // A failed surface leaves eglSurface null so that later destruction skips it.
    if ( eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE || egl.eglGetError() != EGL10.EGL_SUCCESS ) {
      eglSurface = null;
      return ready;
    }

    egl.eglMakeCurrent( eglDisplay, eglSurface, eglSurface, eglContext );

    GLES10.glHint( GLES10.GL_PERSPECTIVE_CORRECTION_HINT, GLES10.GL_NICEST );

    contextCurrent = true;

    // updateProjection needs this context current and the host's frame buffer; without either,
    // setup stops with ready false.
    if ( !updateProjection() ) {
      return ready;
    }
    contextLost = false;
    // Fixed state: black clear color, depth test with LEQUAL, 4-byte pixel row alignment,
    // texturing on, lighting and culling off, clockwise front faces.
    GLES10.glClearColor( 0.0f, 0.0f, 0.0f, 1.0f );
    GLES10.glClearDepthf( 1.0f );
    GLES10.glEnable( GLES10.GL_DEPTH_TEST );
    GLES10.glDepthFunc( GLES10.GL_LEQUAL );
    GLES10.glPixelStorei( GLES10.GL_UNPACK_ALIGNMENT, 4 );
    GLES10.glPixelStorei( GLES10.GL_PACK_ALIGNMENT, 4 );
    GLES10.glDisable( GLES10.GL_LIGHTING );
    GLES10.glEnable( GLES10.GL_TEXTURE_2D );
    GLES10.glFrontFace( GLES10.GL_CW );
    GLES10.glDisable( GLES10.GL_CULL_FACE );

    ready = true;
    return ready;
  }

  ////////////////////////////////////////////////////////////////////////////

  boolean initGles20() {

    // Positions go through the model-view and then the projection uniform; texture coordinates
    // pass through unchanged and the color becomes opaque RGBA.
    final String vertSource = ""
      + "uniform mat4 prjmtx;\n"
      + "uniform mat4 modmtx;\n"
      + "attribute vec3 wzpos;\n"
      + "attribute vec2 wztex;\n"
      + "attribute vec3 wzcol;\n"
      + "varying vec2 thetex;\n"
      + "varying vec4 thecol;\n"
      + "void main(void)\n"
      + "{\n"
      + "  gl_Position = prjmtx * modmtx * vec4(wzpos, 1.0);\n"
      + "  thetex = wztex;\n"
      + "  thecol = vec4(wzcol, 1.0);\n"
      + "}";

    // Each fragment is the texture sample multiplied by the vertex color.
    final String fragSource = ""
      + "precision mediump float;\n"
      + "uniform sampler2D texpix;\n"
      + "varying vec2 thetex;\n"
      + "varying vec4 thecol;\n"
      + "void main(void)\n"
      + "{\n"
      + "  gl_FragColor = texture2D(texpix, thetex) * thecol;\n"
      + "}";

    int[] attrList;
    int[] tempInt = new int[1];
    EGLSurface eglTemp = null;

    // Objects created before a failed step stay in the fields; init destroys them before it
    // falls back to GLES1.
    eglContext = egl.eglCreateContext(
      eglDisplay,
      eglConfigs[0],
      EGL10.EGL_NO_CONTEXT,
      new int[] { 0x3098, 2, EGL10.EGL_NONE }
    );
    if ( eglContext == null ||
      eglContext == EGL10.EGL_NO_CONTEXT ||
      egl.eglGetError() != EGL10.EGL_SUCCESS
    ) {
      eglContext = null;
      return ready;
    }

    attrList = new int[] {
      EGL10.EGL_WIDTH, reqWidth,
      EGL10.EGL_HEIGHT, reqHeight,
      EGL10.EGL_NONE
    };
    // up to 11 attempts to get a pbuffer surface
    for ( int puffs = 0; eglSurface == null && puffs < 11; puffs++ ) {
      try {
        eglTemp = egl.eglCreatePbufferSurface( eglDisplay, eglConfigs[0], attrList );
        eglSurface = eglTemp;
      }
      catch ( Throwable t ) {
        if ( eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE || egl.eglGetError() != EGL10.EGL_SUCCESS ) {
          break;
        }
        continue;
      }
      if ( eglTemp == null || eglTemp == EGL10.EGL_NO_SURFACE || egl.eglGetError() != EGL10.EGL_SUCCESS ) {
        eglSurface = null;
        break;
      }
    }
    if ( eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE || egl.eglGetError() != EGL10.EGL_SUCCESS ) {
      eglSurface = null;
      return ready;
    }

    egl.eglMakeCurrent( eglDisplay, eglSurface, eglSurface, eglContext );

    vertShader = GLES20.glCreateShader( GLES20.GL_VERTEX_SHADER );
    GLES20.glShaderSource( vertShader, vertSource );
    GLES20.glCompileShader( vertShader );
    tempInt[0] = 0;
    GLES20.glGetShaderiv( vertShader, GLES20.GL_COMPILE_STATUS, tempInt, 0 );
    if ( tempInt[0] == 0 ) {
      return ready;
    }

    fragShader = GLES20.glCreateShader( GLES20.GL_FRAGMENT_SHADER );
    GLES20.glShaderSource( fragShader, fragSource );
    GLES20.glCompileShader( fragShader );
    tempInt[0] = 0;
    GLES20.glGetShaderiv( fragShader, GLES20.GL_COMPILE_STATUS, tempInt, 0 );
    if ( tempInt[0] == 0 ) {
      return ready;
    }

    program = GLES20.glCreateProgram();
    GLES20.glAttachShader( program, vertShader );
    GLES20.glAttachShader( program, fragShader );
    GLES20.glLinkProgram( program );
    tempInt[0] = 0;
    GLES20.glGetProgramiv( program, GLES20.GL_LINK_STATUS, tempInt, 0 );
    if ( tempInt[0] == 0 ) {
      return ready;
    }

    // The program stays in use for the context's lifetime; draw and updateProjection set its
    // uniforms without binding it again.
    GLES20.glUseProgram( program );
    // modmtx gets the view matrix for the room and a view-times-ship matrix for each ship;
    // updateProjection looks up prjmtx on each call.
    modelMtxLoc = GLES20.glGetUniformLocation( program, "modmtx" );
    posAttribLoc = GLES20.glGetAttribLocation( program, "wzpos" );
    texAttribLoc = GLES20.glGetAttribLocation( program, "wztex" );
    colorAttribLoc = GLES20.glGetAttribLocation( program, "wzcol" );

    contextCurrent = true;

    if ( !updateProjection() ) {
      return ready;
    }
    contextLost = false;
    GLES20.glClearColor( 0.0f, 0.0f, 0.0f, 1.0f );
    GLES20.glClearDepthf( 1.0f );
    GLES20.glEnable( GLES20.GL_DEPTH_TEST );
    GLES20.glDepthFunc( GLES20.GL_LEQUAL );
    GLES20.glPixelStorei( GLES20.GL_UNPACK_ALIGNMENT, 4 );
    GLES20.glPixelStorei( GLES20.GL_PACK_ALIGNMENT, 4 );
    GLES20.glFrontFace( GLES20.GL_CW );
    GLES20.glDisable( GLES20.GL_CULL_FACE );

    ready = true;
    return ready;
  }

  ////////////////////////////////////////////////////////////////////////////

  public void draw( boolean animate ) {

    float sinYaw, cosYaw;
    int i, j, pitch, tempInt;
    float[] tempMtx;

    // A lost or unbound context is rebuilt with the current room before drawing; if that rebuild
    // fails, ready stays false and the frame is skipped.
    if ( egl.eglGetError() == EGL11.EGL_CONTEXT_LOST ) {
      contextLost = true;
      init( reqWidth, reqHeight, 'x' );
    }
    else if ( egl.eglGetCurrentContext().equals( EGL10.EGL_NO_CONTEXT ) ) {
      contextLost = true;
      init( reqWidth, reqHeight, 'x' );
    }

    if ( !ready || host.roomBuffer == null || cameraPos == null ) {
      return;
    }

    // Slot 0 is recreated if a full release or a settings change dropped it. A texture never
    // refreshed marks the frame dirty so that the host image gets loaded.
    if ( textures[0] == null ) {
      textures[0] = new MipTexture( texSize, mipLevels, texStyle, useGles2 );
    }
    if ( !textures[0].uploaded ) {
      host.dirty = true;
    }

    if ( host.dirty ) {
      if ( shipCount > 0 && (
          ( host.mirrorChanged || swapRequested || swapFirst ) && textures[0].uploaded
        )
      ) {
        // The swap waits until slot 0 has been refreshed at least once.
        tempInt = swapFirst ? 1 : 0;
        j = tempInt > 0 ? 0 : 1;
        if ( textures[1] == null ) {
          textures[1] = new MipTexture( texSize, mipLevels, texStyle, useGles2 );
        }
        // The two array entries are swapped only when the slot roles change, or when host.mirrorChanged
        // alone asked for a swap. host.mirrorChanged is consumed here, so one request swaps once.
        if ( activeTex != tempInt || pendingTex != j || ( host.mirrorChanged && ( !swapFirst && !swapRequested ) ) ) {
          activeTex = tempInt;
          pendingTex = j;
          MipTexture swapTex = textures[1];
          textures[1] = textures[0];
          textures[0] = swapTex;
          host.mirrorChanged = false;
        }
      }
      else if ( textures[1] == null ) {
        // Without a second texture, both roles fall back to slot 0.
        pendingTex = 0;
        activeTex = 0;
      }
      // Only the object in slot 0 is refreshed: directly when the room uses slot 0, or through
      // pendingTex when the room uses slot 1 and the ships use slot 0.
      j = activeTex;
      if ( j == 0 ) {
        host.dirty = false;
        textures[j].refresh();
      }
      if ( shipCount > 0 ) {
        j = pendingTex;
        if ( j != activeTex && host.dirty && j == 0 && textures[j] != null ) {
          textures[j].refresh();
          host.dirty = false;
        }
      }
    }

    // When roaming and animating, the camera and ship buffers are handed to native code before
    // drawing, and the frame uses whatever values they then hold.
    if ( host.roaming && animate ) {
      try {
        NKRRoamStep(
          cameraPos,
          shipParams
        );
      }
      catch( Exception ex ) {
      }
    }

    if ( useGles2 ) {

      // Missing room buffer objects mean loadRoom did not finish, so nothing is drawn or read
      // back.
      if ( roomBufferIds[0] == 0 || roomBufferIds[1] == 0 ) {
        return;
      }

      GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );

      buildViewMatrix(
		cameraPos.get( 0 ),
		cameraPos.get( 1 ),
		cameraPos.get( 2 ),
		cameraPos.get( 3 ),
		cameraPos.get( 4 ),
		cameraPos.get( 5 )
	  );

      // The room uses the view matrix alone as its model-view matrix.
      GLES20.glUniformMatrix4fv( modelMtxLoc, 1, false, viewMatrix, 0 );

      GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, textures[activeTex].texIds[0] );

      GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, roomBufferIds[0] );

      GLES20.glEnableVertexAttribArray( posAttribLoc );
      GLES20.glEnableVertexAttribArray( texAttribLoc );
      GLES20.glEnableVertexAttribArray( colorAttribLoc );

      // Offsets and stride follow loadRoom's 8-float layout: position at byte 0, texture at byte
      // 12 and color at byte 20 of each 32-byte vertex.
      GLES20.glVertexAttribPointer(
        posAttribLoc,
        3,
        GLES20.GL_FLOAT,
        false,
        32,  // 8 floats
        0    // first float
      );
      GLES20.glVertexAttribPointer(
        texAttribLoc,
        2,
        GLES20.GL_FLOAT,
        false,
        32,  // 8 floats
        3 * 4    // 4th float
      );
      GLES20.glVertexAttribPointer(
        colorAttribLoc,
        3,
        GLES20.GL_FLOAT,
        false,
        32,  // 8 floats
        5 * 4    // 6th float
      );

      GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, roomBufferIds[1] );
      GLES20.glDrawElements(
        GLES20.GL_TRIANGLES,
        indexCount,
        GLES20.GL_UNSIGNED_SHORT,
        0
      );
      GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, 0 );
      GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, 0 );

      if ( shipCount > 0 && shipParams != null && shipBufferIds[0] != 0 && shipBufferIds[1] != 0 ) {

        // Ships switch textures only when their slot differs from the room's; otherwise the room
        // texture stays bound.
        j = pendingTex;
        if ( j != activeTex ) {
          if ( textures[j] != null ) {
            GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, textures[j].texIds[0] );
          }
        }

        // Identity base; for each ship only the yaw entries and the translation are overwritten,
        // so the rest stays identity.
        tempMtx = new float[16];
        for ( i=0; i<16; i++ ) {
          if ( i == 0 || i == 5 || i == 10 || i == 15 ) {
            tempMtx[i] = 1.0f;
          }
          else {
            tempMtx[i] = 0.0f;
          }
        }

        GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, shipBufferIds[0] );
        GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, shipBufferIds[1] );

        for ( j=0; j<shipCount; j++ ) {

          pitch = j * 7;

          // The yaw at offset 6 is in degrees and turns about the y axis; 0.017453292 converts
          // degrees to radians.
          double radians = shipParams.get( pitch + 6 ) * 0.017453292f;
          sinYaw = (float)Math.sin( radians );
          cosYaw = (float)Math.cos( radians );

          tempMtx[0] = cosYaw;
          tempMtx[2] = -sinYaw;
          tempMtx[8] = sinYaw;
          tempMtx[10] = cosYaw;

          // z is negated, as buildViewMatrix does for the camera.
          tempMtx[12] = shipParams.get( pitch + 1 );
          tempMtx[13] = shipParams.get( pitch + 2 );
          tempMtx[14] = -shipParams.get( pitch + 3 );

          // modelViewMatrix = viewMatrix * tempMtx (column-major)
          for ( i=0; i<4; i++ ) {
            int rowBase = i * 4;
            for ( int col = 0; col < 4; col++ ) {
              int dst = rowBase + col;
              modelViewMatrix[dst] = 0.0f;
              for ( int k = 0; k < 4; k++ ) {
                modelViewMatrix[dst] += viewMatrix[ ( k * 4 ) + col ] * tempMtx[rowBase + k];
              }
            }
          }

          GLES20.glUniformMatrix4fv( modelMtxLoc, 1, false, modelViewMatrix, 0 );

          // Byte offset of ship j's vertex block: ship 2 starts at 2 * 2352 * 32 = 150528. Indices
          // restart at 0 for every ship because the attribute pointers move instead.
          tempInt = shipVertCount * j * ( 8 * 4 );
          GLES20.glVertexAttribPointer(
            posAttribLoc,
            3,
            GLES20.GL_FLOAT,
            false,
            32,  // 8 floats
            tempInt    // first float
          );
          GLES20.glVertexAttribPointer(
            texAttribLoc,
            2,
            GLES20.GL_FLOAT,
            false,
            32,  // 8 floats
            tempInt + 3 * 4   // 4th float
          );
          GLES20.glVertexAttribPointer(
            colorAttribLoc,
            3,
            GLES20.GL_FLOAT,
            false,
            32,  // 8 floats
            tempInt + 5 * 4   // 6th float
          );
          GLES20.glDrawElements(
            GLES20.GL_TRIANGLES,
            shipIndexCount,
            GLES20.GL_UNSIGNED_SHORT,
            0
          );
        }

        GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, 0 );
        GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, 0 );
      }

      GLES20.glDisableVertexAttribArray( posAttribLoc );
      GLES20.glDisableVertexAttribArray( texAttribLoc );
      GLES20.glDisableVertexAttribArray( colorAttribLoc );

      // glFinish blocks until drawing is done; the pbuffer is then read as RGBA bytes at the
      // surface size into the host's buffer.
      GLES20.glFinish();

      host.roomBuffer.rewind();
      GLES20.glReadPixels( 0, 0, surfWidth, surfHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, host.roomBuffer );
    }
    else {

      // ES 1 draws from the client arrays that loadRoom keeps for it.
      if ( roomVertices == null || indexBuffer == null || roomTexCoords == null || roomColors == null ) {
        return;
      }

      GLES10.glClear( GLES10.GL_COLOR_BUFFER_BIT | GLES10.GL_DEPTH_BUFFER_BIT );
      // The camera is applied as rotations about negative x, negative y and positive z, then a
      // translation; each rotation is skipped when its angle is 0.
      GLES10.glLoadIdentity();

      if ( cameraPos.get( 3 ) != 0 ) {
        GLES10.glRotatef( cameraPos.get( 3 ), -1.0f, 0.0f, 0.0f );
      }
      if ( cameraPos.get( 4 ) != 0 ) {
        GLES10.glRotatef( cameraPos.get( 4 ), 0.0f, -1.0f, 0.0f );
      }
      if ( cameraPos.get( 5 ) != 0 ) {
        GLES10.glRotatef( cameraPos.get( 5 ), 0.0f, 0.0f, 1.0f );
      }

      GLES10.glTranslatef(
        cameraPos.get( 0 ),
        cameraPos.get( 1 ),
        cameraPos.get( 2 )
      );

      GLES10.glEnableClientState( GLES10.GL_VERTEX_ARRAY );
      GLES10.glEnableClientState( GLES10.GL_TEXTURE_COORD_ARRAY );
      GLES10.glEnableClientState( GLES10.GL_COLOR_ARRAY );

      GLES10.glBindTexture( GLES10.GL_TEXTURE_2D, textures[activeTex].texIds[0] );

      ((Buffer)roomVertices).position( 0 );
      ((Buffer)roomTexCoords).position( 0 );
      ((Buffer)roomColors).position( 0 );

      // Client-array pointers start at each buffer's current position, which is why the positions
      // are reset to 0 first.
      GLES10.glVertexPointer(
        3,  // size
        GLES10.GL_FLOAT,
        0,  // stride (0 = tightly packed)
        roomVertices  // pointer
      );
      GLES10.glTexCoordPointer(
        2,  // size
        GLES10.GL_FLOAT,
        0,  // stride (0 = tightly packed)
        roomTexCoords  // pointer
      );
      GLES10.glColorPointer(
        4,  // size
        GLES10.GL_FLOAT,
        0,  // stride (0 = tightly packed)
        roomColors  // pointer
      );

      ((Buffer)indexBuffer).position( 0 );
      GLES10.glDrawElements(
        GLES10.GL_TRIANGLES,
        indexCount,
        GLES10.GL_UNSIGNED_SHORT,
        indexBuffer
      );

      if (
		  shipCount > 0 &&
          shipPositions != null &&
          shipIndices != null &&
          shipParams != null &&
          shipTexCoords != null &&
          shipColors != null
      ) {

        j = pendingTex;
        if ( j != activeTex ) {
          if ( textures[j] != null ) {
            GLES10.glBindTexture( GLES10.GL_TEXTURE_2D, textures[j].texIds[0] );
          }
        }

        for ( int k = 0; k < shipCount; k++ ) {

          pitch = k * 7;

          // Each ship's translation and yaw are pushed on top of the camera matrix and popped
          // afterwards, leaving the camera matrix for the next ship.
          GLES10.glPushMatrix();

          GLES10.glTranslatef(
            shipParams.get( pitch + 1 ),
            shipParams.get( pitch + 2 ),
            shipParams.get( pitch + 3 )
          );
          GLES10.glRotatef(
            shipParams.get( pitch + 6 ),
            0.0f,
            1.0f,
			0.0f
		  );

		  // Ship k's arrays start k * 2352 vertices in; ship 2 starts at float 14112 of the
		  // positions, 9408 of the texture coordinates and 18816 of the colors.
		  i = shipVertCount * k;

		  ((Buffer)shipPositions).position( i * 3 );
		  ((Buffer)shipTexCoords).position( i * 2 );
		  ((Buffer)shipColors).position( i * 4 );
          GLES10.glVertexPointer(
            3,  // size
            GLES10.GL_FLOAT,
            0,  // stride (0 = tightly packed)
			shipPositions  // pointer
          );
          GLES10.glTexCoordPointer(
            2,  // size
            GLES10.GL_FLOAT,
            0,  // stride (0 = tightly packed)
			shipTexCoords  // pointer
          );
          GLES10.glColorPointer(
            4,  // size
            GLES10.GL_FLOAT,
            0,  // stride (0 = tightly packed)
			shipColors  // pointer
          );
          ((Buffer)shipIndices).position( 0 );
          GLES10.glDrawElements(
            GLES10.GL_TRIANGLES,
            shipIndexCount,
            GLES10.GL_UNSIGNED_SHORT,
			shipIndices
          );
          GLES10.glPopMatrix();
        }
      }

      GLES10.glDisableClientState( GLES10.GL_VERTEX_ARRAY );
      GLES10.glDisableClientState( GLES10.GL_TEXTURE_COORD_ARRAY );
      GLES10.glDisableClientState( GLES10.GL_COLOR_ARRAY );

      GLES10.glFinish();

      host.dirty = false;
      host.roomBuffer.rewind();
      GLES10.glReadPixels( 0, 0, surfWidth, surfHeight, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, host.roomBuffer );
    }

    // Both paths end here. The buffer is rewound because copyPixelsFromBuffer reads from its
    // position into the host bitmap; copy errors are ignored.
    host.dirty = false;
    host.roomBuffer.rewind();
    if ( host.bitmap != null ) {
      try {
        host.bitmap.copyPixelsFromBuffer( host.roomBuffer );
      }
      catch( Exception ex2 ) {
      }
    }
  }

  ////////////////////////////////////////////////////////////////////////////

  public void setMoveType( boolean anim ) {

    // roundtrip is passed as true on every call, and a native failure is ignored.
    try {
      NKRSetMoveType( anim, true );
    }
    catch( Exception ex ) {
    }
  }

  ////////////////////////////////////////////////////////////////////////////

  boolean updateProjection() {

    int i;
    boolean diffSize;
    float top, bottom, left, right;

    // A zero size or no current context fails before any GL call.
    if ( reqWidth < 1 || reqHeight < 1 ) {
      return false;
    }
    if ( egl.eglGetCurrentContext().equals( EGL10.EGL_NO_CONTEXT ) ) {
      return false;
    }

    // diffSize records any change since the last call and decides below whether the host must
    // provide a new frame buffer.
    diffSize =
        lastViewWidth != reqWidth ||
        lastViewHeight != reqHeight ||
        viewX != 0 || viewY != 0;

    lastViewWidth = reqWidth;
    lastViewHeight = reqHeight;
    viewX = 0;
    viewY = 0;

    // detailLevel is set to 1 by the constructor and loadRoom. Above 1, the surface width is
    // halved and the recorded width made even: 801 gives surfWidth 400 and lastViewWidth 800.
    // Above 3, the height is halved too.
    if ( detailLevel > 1 ) {
      surfWidth = lastViewWidth >> 1;
      lastViewWidth = surfWidth << 1;
    }
    else {
      surfWidth = lastViewWidth;
    }

    if ( detailLevel > 3 ) {
      surfHeight = lastViewHeight >> 1;
      lastViewHeight = surfHeight << 1;
    }
    else {
      surfHeight = lastViewHeight;
    }

    if ( useGles2 ) {
      // top is the cotangent of half the field of view, about 2.414 for 45 degrees; right scales
      // it by height over width, giving 1.81 for 640 by 480.
      top = 1.0f / (float)Math.tan( fieldOfView * 0.017453292f * 0.5f );
      right = top * ( (float)surfHeight / (float)surfWidth );
      GLES20.glViewport( viewX, viewY, surfWidth, surfHeight );
      for ( i=0; i<16; i++ ) {
        if ( i == 0 || i == 5 || i == 10 || i == 15 ) {
          projMatrix[i] = 1.0f;
        }
        else {
          projMatrix[i] = 0.0f;
        }
      }
      // The array is column-major, so setting entry 11 to 1 makes clip w equal to eye z; entries
      // 10 and 14 are fixed depth terms.
      projMatrix[0] = right;
      projMatrix[5] = top;
      projMatrix[10] = 0.0011376564f;
      projMatrix[11] = 1.0f;
      projMatrix[14] = -0.00011376564f;
      // The location is fetched on each call; initGles20 made the program current.
      GLES20.glUniformMatrix4fv(
        GLES20.glGetUniformLocation( program, "prjmtx" ),
        1,
        false,
        projMatrix,
        0
      );
    }
    else {
      GLES10.glViewport( viewX, viewY, surfWidth, surfHeight );
      GLES10.glMatrixMode( GLES10.GL_PROJECTION );
      GLES10.glLoadIdentity();
      // Near plane 0.1: top is 0.1 * tan(22.5 degrees), about 0.0414, and the sides scale with
      // width over height; the far plane is 88.
      top = 0.1f * (float)Math.tan( fieldOfView * 0.017453292f * 0.5f );
      bottom = -top;
      left = bottom * ( (float)surfWidth / (float)surfHeight );
      right = -left;
      GLES10.glFrustumf( left, right, bottom, top, 0.1f, 88.0f );
      // Leaves the model-view matrix current and at identity for draw.
      GLES10.glMatrixMode( GLES10.GL_MODELVIEW );
      GLES10.glLoadIdentity();
    }

    // The host is given the requested size, not the possibly halved surface size.
    if ( diffSize || host.roomBuffer == null ) {
      host.setRoomBuffer( reqWidth, reqHeight );
    }
    return ( host.roomBuffer != null );
  }

  void nextRoom() {
    // Wraps from the last room, index 11, to 0 and resets parameters; the load result is dropped.
    int tempIndex = roomIndex + 1;
    if ( tempIndex >= roomNames.length ) tempIndex = 0;
    loadRoom( tempIndex, true );
  }

  public boolean onKey( int keyCode ) {
    float posx, posy, posz, angy;
    float tempFloat;
    double rad;
    boolean ok = false;
    // Key 39 rebuilds the current room from scratch and reports the key as handled even if the
    // load fails.
    if ( keyCode == 39 ) {
      loadRoom( roomIndex, true );
      return true;
    }
    // Moves use the yaw at index 4; each step is 0.4 units and each turn is 15 degrees.
    posx = cameraPos.get( 0 );
    posy = cameraPos.get( 1 );
    posz = cameraPos.get( 2 );
    angy = cameraPos.get( 4 );
    // With yaw 0, sin is 0 and cos is 1, so key 37 adds 0.4 to z and key 30 subtracts it; with yaw
    // 90, key 37 adds 0.4 to x instead.
    if ( keyCode == 37 ) {
      rad = (float)Math.toRadians( -angy );
      posx -= (float)Math.sin( rad ) * 0.4f;
      posz += (float)Math.cos( rad ) * 0.4f;
      ok = true;
    }
    else if ( keyCode == 30 ) {
      rad = (float)Math.toRadians( -angy );
      posx += (float)Math.sin( rad ) * 0.4f;
      posz -= (float)Math.cos( rad ) * 0.4f;
      ok = true;
    }
    else if ( keyCode == 40 ) {
      // Keys 40 and 38 move across the direction of keys 37 and 30: with yaw 0, key 40 subtracts
      // 0.4 from x and key 38 adds it.
      rad = (float)Math.toRadians( -angy );
      posz -= (float)Math.sin( rad ) * 0.4f;
      posx -= (float)Math.cos( rad ) * 0.4f;
      ok = true;
    }
    else if ( keyCode == 38 ) {
      rad = (float)Math.toRadians( -angy );
      posz += (float)Math.sin( rad ) * 0.4f;
      posx += (float)Math.cos( rad ) * 0.4f;
      ok = true;
    }
    else if ( keyCode == 42 ) {
      // Angles wrap into the range from 0 up to below 360: a yaw of 10 turned by key 42 becomes
      // 355.
      tempFloat = angy - 15.0f;
      if ( tempFloat < 0.0f ) tempFloat += 360.0f;
      cameraPos.put( 4, tempFloat );
      ok = true;
    }
    else if ( keyCode == 50 ) {
      tempFloat = angy + 15.0f;
      if ( tempFloat >= 360.0f ) tempFloat -= 360.0f;
      cameraPos.put( 4, tempFloat );
      ok = true;
    }
    else if ( keyCode == 49 ) {
      tempFloat = cameraPos.get( 5 ) - 15.0f;
      if ( tempFloat < 0.0f ) tempFloat += 360.0f;
      cameraPos.put( 5, tempFloat );
      ok = true;
    }
    else if ( keyCode == 43 ) {
      tempFloat = cameraPos.get( 5 ) + 15.0f;
      if ( tempFloat >= 360.0f ) tempFloat -= 360.0f;
      cameraPos.put( 5, tempFloat );
      ok = true;
    }
    else if ( keyCode == 69 ) {
      // Keys 70 and 81 raise y and key 69 lowers it.
      posy -= 0.4f;
      ok = true;
    }
    else if ( keyCode == 70 || keyCode == 81 ) {
      posy += 0.4f;
      ok = true;
    }
    else if ( keyCode == 44 ) {
      tempFloat = cameraPos.get( 3 ) - 15.0f;
      if ( tempFloat < 0.0f ) tempFloat += 360.0f;
      cameraPos.put( 3, tempFloat );
      ok = true;
    }
    else if ( keyCode == 74 ) {
      tempFloat = cameraPos.get( 3 ) + 15.0f;
      if ( tempFloat >= 360.0f ) tempFloat -= 360.0f;
      cameraPos.put( 3, tempFloat );
      ok = true;
    }
    // The position is written back only for a recognised key; rotation keys store their angle
    // directly above.
    if ( ok ) {
      cameraPos.put( 0, posx );
      cameraPos.put( 1, posy );
      cameraPos.put( 2, posz );
    }
    return ok;
  }

  void buildViewMatrix(
    float x,
    float y,
    float z,
    float xRot,
    float yRot,
    float zRot
  ) {
    int i;
    float s, c;
    // Builds Rz(zRot) * Rx(xRot) * Ry(yRot) * T(x, y, -z) in column-major order, applying each
    // rotation by left-multiplying the rows it touches.
    for ( i=0; i<16; i++ ) {
      if ( i == 0 || i == 5 || i == 10 || i == 15 ) {
        viewMatrix[i] = 1.0f;
      }
      else {
        viewMatrix[i] = 0.0f;
      }
    }
    z = -z;
    if ( yRot != 0.0f ) {
      double radians = yRot * 0.017453292f;
      s = (float)Math.sin( radians );
      c = (float)Math.cos( radians );
      viewMatrix[0] = c;
      viewMatrix[2] = -s;
      viewMatrix[8] = s;
      viewMatrix[10] = c;
      // The translation is the rotated camera offset: yaw 90 with x 1 and z 2 (negated to -2)
      // gives -2 in entry 12 and -1 in entry 14.
      viewMatrix[12] = x * c + z * s;
      viewMatrix[13] = y;
      viewMatrix[14] = z * c - x * s;
    }
    else {
      viewMatrix[12] = x;
      viewMatrix[13] = y;
      viewMatrix[14] = z;
    }
    // Rows 1 and 2 of every column, translation included, are rotated about x.
    if ( xRot != 0 ) {
      double radians = xRot * 0.017453292f;
      s = (float)Math.sin( radians );
      c = (float)Math.cos( radians );
      float m1, m2, m5, m6, m9, m10, m13, m14;
      m1 = viewMatrix[1];
      m2 = viewMatrix[2];
      m5 = viewMatrix[5];
      m6 = viewMatrix[6];
      m9 = viewMatrix[9];
      m10 = viewMatrix[10];
      m13 = viewMatrix[13];
      m14 = viewMatrix[14];
      viewMatrix[1] = m1 * c - m2 * s;
      viewMatrix[2] = m1 * s + m2 * c;
      viewMatrix[5] = m5 * c - m6 * s;
      viewMatrix[6] = m5 * s + m6 * c;
      viewMatrix[9] = m9 * c - m10 * s;
      viewMatrix[10] = m9 * s + m10 * c;
      viewMatrix[13] = m13 * c - m14 * s;
      viewMatrix[14] = m13 * s + m14 * c;
    }
    // Rows 0 and 1 are rotated about z last, so roll acts after pitch and yaw.
    if ( zRot != 0 ) {
      double radians = 0.017453292f * zRot;
      s = (float)Math.sin( radians );
      c = (float)Math.cos( radians );
      float m0, m1, m4, m5, m8, m9, m12, m13;
      m0 = viewMatrix[0];
      m1 = viewMatrix[1];
      m4 = viewMatrix[4];
      m5 = viewMatrix[5];
      m8 = viewMatrix[8];
      m9 = viewMatrix[9];
      m12 = viewMatrix[12];
      m13 = viewMatrix[13];
      viewMatrix[0] = m0 * c - m1 * s;
      viewMatrix[1] = m0 * s + m1 * c;
      viewMatrix[4] = m4 * c - m5 * s;
      viewMatrix[5] = m4 * s + m5 * c;
      viewMatrix[8] = m8 * c - m9 * s;
      viewMatrix[9] = m8 * s + m9 * c;
      viewMatrix[12] = m12 * c - m13 * s;
      viewMatrix[13] = m12 * s + m13 * c;
    }
  }

//////////////////////////////////////////////////////////////////////////////////////////////////

  class MipTexture {

    ////////////////////

    MipTexture( int tsize, int tlevels, char tstyle, boolean gles2 ) {
      // An opaque black square bitmap of the given size is kept as the CPU copy of the image and
      // uploaded at once, so a current context is required. If the bitmap cannot be made, upload
      // and refresh return without doing anything.
      texIds = new int[1];
      texIds[0] = 0;
      levels = tlevels;
      style = tstyle;
      useGles2 = gles2;
      size = tsize;
      uploaded = false;
      uploadedLevels = 1;
      bitmap = null;
      try {
        bitmap = Bitmap.createBitmap( size, size, Bitmap.Config.ARGB_8888 );
      }
      catch ( OutOfMemoryError ex ) {
        bitmap = null;
      }
      finally {
        if ( bitmap != null ) {
          new Canvas( bitmap ).drawColor( 0xFF000000 );
        }
      }
      upload( useGles2 );
    }

    ////////////////////

    void release() {
      // Recycling the bitmap and nulling texIds makes later upload and refresh calls return at
      // once.
      if ( bitmap != null ) {
        bitmap.recycle();
        bitmap = null;
      }
      freeTexture();
      texIds = null;
    }

    ////////////////////

    void freeTexture() {
      // Binds texture 0 before deleting and keeps the texIds array, so upload can create a new
      // name in it.
      if ( useGles2 ) {
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );
        if ( texIds != null ) {
          if ( texIds[0] != 0 ) {
            GLES20.glDeleteTextures( 1, texIds, 0 );
          }
          texIds[0] = 0;
        }
      }
      else {
        GLES10.glBindTexture( GLES10.GL_TEXTURE_2D, 0 );
        if ( texIds != null ) {
          if ( texIds[0] != 0 ) {
            GLES10.glDeleteTextures( 1, texIds, 0 );
          }
          texIds[0] = 0;
        }
      }
    }

    ////////////////////

    void upload( boolean gles2 ) {

      Rect rc;
      Canvas canvas;
      Bitmap mipBitmap;
      ByteBuffer buffer;
      int idx;
      boolean moreMips;

      if ( texIds == null || bitmap == null ) {
        return;
      }
      // A texture created under the other API version is deleted before the new one is made.
      if ( gles2 != useGles2 ) {
        freeTexture();
        useGles2 = gles2;
      }

      buffer = null;
      try {
        // A heap buffer of 4 bytes per pixel, 262144 bytes for size 256.
        buffer = ByteBuffer.allocate( 4 * size * size );
      }
      catch( Exception ex ) {
      }
      if ( buffer != null ) {
        try {
          bitmap.copyPixelsToBuffer( buffer );
        }
        catch( Exception ex4 ) {
          buffer = null;
        }
      }
      if ( buffer == null ) {
        return;
      }
      ((Buffer)buffer).rewind();

      // uploadedLevels counts the mip levels defined in this texture; refresh rewrites exactly
      // those levels.
      uploadedLevels = 1;

      if ( useGles2 ) {
        // Any existing name is deleted so the texture is rebuilt with fresh storage.
        if ( texIds[0] != 0 ) {
          GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );
          GLES20.glDeleteTextures( 1, texIds, 0 );
          texIds[0] = 0;
        }
        GLES20.glGenTextures( 1, texIds, 0 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, texIds[0] );
        GLES20.glTexParameterf(
          GLES20.GL_TEXTURE_2D,
          GLES20.GL_TEXTURE_WRAP_S,
          GLES20.GL_REPEAT
        );
        GLES20.glTexParameterf(
          GLES20.GL_TEXTURE_2D,
          GLES20.GL_TEXTURE_WRAP_T,
          GLES20.GL_REPEAT
        );
        // The minification filter samples between mip levels; when levels is above 3, the loop
        // below defines each level down to 1 by 1.
        GLES20.glTexParameterf(
          GLES20.GL_TEXTURE_2D,
          GLES20.GL_TEXTURE_MIN_FILTER,
          GLES20.GL_LINEAR_MIPMAP_LINEAR
        );
        GLES20.glTexParameterf(
          GLES20.GL_TEXTURE_2D,
          GLES20.GL_TEXTURE_MAG_FILTER,
          GLES20.GL_LINEAR
        );
        GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D,
          0,
          GLES20.GL_RGBA,
          size,
          size,
          0,
          GLES20.GL_RGBA,
          GLES20.GL_UNSIGNED_BYTE,
          buffer
        );
        // levels only switches the chain on: size 256 gets levels of 128, 64, ... 1, so
        // uploadedLevels ends at 9 whatever levels is.
        if ( levels > 3 ) {
          idx = size / 2;
          rc = new Rect( 0, 0, size, size );
          moreMips = true;
          while ( moreMips ) {
            try {
              mipBitmap = Bitmap.createBitmap( idx, idx, Bitmap.Config.ARGB_8888 );
            }
            catch( OutOfMemoryError ex ) {
              return;
            }
            // Drawing the full bitmap into an idx by idx rectangle scales it down for this level.
            rc.right = idx;
            rc.bottom = idx;
            canvas = new Canvas( mipBitmap );
            if ( !bitmap.isRecycled() ) {
              try {
                canvas.drawBitmap( bitmap, null, rc, null );
              }
              catch( Exception ex ) {
              }
            }
            buffer = null;
            try {
              buffer = ByteBuffer.allocate( 4 * idx * idx );
            }
            catch( Exception ex4 ) {
            }
            if ( buffer != null ) {
              try {
                mipBitmap.copyPixelsToBuffer( buffer );
              }
              catch( Exception ex4 ) {
                buffer = null;
              }
            }
            if ( buffer != null ) {
              ((Buffer)buffer).rewind();
              GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D,
                uploadedLevels,
                GLES20.GL_RGBA,
                idx,
                idx,
                0,
                GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE,
                buffer
              );
            }
            mipBitmap.recycle();
            // The level count advances even when this level's pixels could not be loaded.
            uploadedLevels++;
            if ( idx > 1 ) {
              idx /= 2;
            }
            else {
              moreMips = false;
            }
          }
        }
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );
      }
      else {
        if ( texIds[0] != 0 ) {
          GLES10.glBindTexture( GLES10.GL_TEXTURE_2D, 0 );
          GLES10.glDeleteTextures( 1, texIds, 0 );
          texIds[0] = 0;
        }
        GLES10.glGenTextures( 1, texIds, 0 );
        GLES10.glBindTexture( GLES10.GL_TEXTURE_2D, texIds[0] );
        GLES10.glTexParameterf( GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_REPEAT );
        GLES10.glTexParameterf( GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_REPEAT );
        // ES 1 uses nearest-mipmap linear minification, where the ES 2 branch uses linear-mipmap
        // linear.
        GLES10.glTexParameterf( GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR_MIPMAP_NEAREST );
        GLES10.glTexParameterf( GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR );
        GLES10.glTexImage2D( GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGBA, size, size, 0, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, buffer );
        if ( levels > 3 ) {
          idx = size / 2;
          rc = new Rect( 0, 0, size, size );
          moreMips = true;
          while ( moreMips ) {
            try {
              mipBitmap = Bitmap.createBitmap( idx, idx, Bitmap.Config.ARGB_8888 );
            }
            catch ( OutOfMemoryError ex ) {
              return;
            }
            rc.right = idx;
            rc.bottom = idx;
            canvas = new Canvas( mipBitmap );
            if ( !bitmap.isRecycled() ) {
              try {
                canvas.drawBitmap( bitmap, null, rc, null );
              }
              catch( Exception ex4 ) {
              }
            }
            buffer = null;
            try {
              buffer = ByteBuffer.allocate( 4 * idx * idx );
            }
            catch (Exception ex) {
            }
            if ( buffer != null ) {
              try {
                mipBitmap.copyPixelsToBuffer( buffer );
              }
              catch ( Exception ex4 ) {
                buffer = null;
              }
            }
            if ( buffer != null ) {
              ((Buffer)buffer).rewind();
              GLES10.glTexImage2D( GLES10.GL_TEXTURE_2D,
                uploadedLevels,
                GLES10.GL_RGBA,
                idx,
                idx,
                0,
                GLES10.GL_RGBA,
                GLES10.GL_UNSIGNED_BYTE,
                buffer
              );
            }
            mipBitmap.recycle();
            uploadedLevels++;
            if ( idx > 1 ) {
              idx /= 2;
            }
            else {
              moreMips = false;
            }
          }
        }
        GLES10.glBindTexture( GLES10.GL_TEXTURE_2D, 0 );
      }
    }

    ////////////////////

    void refresh() {

      ByteBuffer buffer;
      Canvas canvas;
      Matrix matrix;
      Paint paint;
      Bitmap mipBitmap;
      int i, startSize, loopSize;

      // uploaded is set before the host is asked for pixels, so draw stops forcing dirty frames
      // even if the host cannot supply them.
      if ( texIds == null || bitmap == null ) {
        return;
      }

      uploaded = true;
      // host.setTexture is asked for an image of this size in host.texBuffer; false or a null
      // buffer stops the refresh.
      if ( !host.setTexture( size ) ) {
        return;
      }
      if ( host.texBuffer == null ) {
        return;
      }

      // A name dropped by freeTexture is recreated from the bitmap first, because sub-image
      // updates need existing storage.
      if ( texIds[0] == 0 ) {
        upload( useGles2 );
      }

      host.texBuffer.rewind();

      try {
        // The bitmap keeps a copy of the latest image, so a later upload into a new context shows
        // it and the lower mip levels can be scaled from it.
        bitmap.copyPixelsFromBuffer( host.texBuffer );
      }
      catch ( Exception ex5 ) {
      }

      host.texBuffer.rewind();

      if ( useGles2 ) {
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, texIds[0] );
        GLES20.glTexSubImage2D(
          GLES20.GL_TEXTURE_2D,
          0, // level
          0, 0,  // offx, offy
          size,
          size,
          GLES20.GL_RGBA,
          GLES20.GL_UNSIGNED_BYTE,
          host.texBuffer
        );

        // Only the levels that upload defined are rewritten: size 256 with uploadedLevels 9
        // rewrites levels 1 to 8, from 128 down to 1 pixel wide.
        if ( uploadedLevels > 1 ) {
          matrix = new Matrix();
          paint = new Paint();
          paint.setFilterBitmap( true );
          startSize = size / 2;
          i = 1;
          while ( i < uploadedLevels ) {
            loopSize = startSize;
            float scale = ( (float)loopSize / (float)size );
            matrix.setScale( scale, scale );
            try {
              mipBitmap = Bitmap.createBitmap( loopSize, loopSize, Bitmap.Config.ARGB_8888 );
            }
            catch ( Exception ex ) {
              return;
            }
            canvas = new Canvas( mipBitmap );
            if ( !bitmap.isRecycled() ) {
              try {
                canvas.drawBitmap( bitmap, matrix, paint );
              }
              catch ( Exception ex4 ) {
              }
            }
            try {
              buffer = ByteBuffer.allocate( 4 * loopSize * loopSize );
              if ( buffer != null ) mipBitmap.copyPixelsToBuffer( buffer );
            }
            catch ( Exception ex5 ) {
              buffer = null;
            }
            if ( buffer != null ) {
              ((Buffer)buffer).rewind();
              GLES20.glTexSubImage2D(
                GLES20.GL_TEXTURE_2D,
                i,   // level
                0, 0,    // offx, offy
                loopSize,
                loopSize,
                GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE,
                buffer
              );
            }
            mipBitmap.recycle();
            // When halving reaches 0, the loop ends by jumping i to uploadedLevels.
            startSize /= 2;
            if ( startSize >= 1 ) {
              i++;
            }
            else {
              i = uploadedLevels;
            }
          }
        }
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );
      }
      else {
        GLES10.glBindTexture( GLES10.GL_TEXTURE_2D, texIds[0] );
        GLES10.glTexSubImage2D(
          GLES10.GL_TEXTURE_2D,
          0, // level
          0, 0,  // offx, offy
          size,
          size,
          GLES10.GL_RGBA,
          GLES10.GL_UNSIGNED_BYTE,
          host.texBuffer
        );

        // The same level refresh as the ES 2 branch, done with ES 1 calls.
        if ( uploadedLevels > 1 ) {
          matrix = new Matrix();
          paint = new Paint();
          paint.setFilterBitmap( true );
          startSize = size / 2;
          i = 1;
          while ( i < uploadedLevels ) {
            loopSize = startSize;
            float scale = ( (float)loopSize / (float)size );
            matrix.setScale( scale, scale );
            try {
              mipBitmap = Bitmap.createBitmap( loopSize, loopSize, Bitmap.Config.ARGB_8888 );
            }
            catch ( Exception ex ) {
              return;
            }
            canvas = new Canvas( mipBitmap );
            if ( !bitmap.isRecycled() ) {
              try {
                canvas.drawBitmap( bitmap, matrix, paint );
              }
              catch ( Exception ex4 ) {
              }
            }
            try {
              buffer = ByteBuffer.allocate( 4 * loopSize * loopSize );
              if ( buffer != null ) mipBitmap.copyPixelsToBuffer( buffer );
            }
            catch ( Exception ex5 ) {
              buffer = null;
            }
            if ( buffer != null ) {
              ((Buffer)buffer).rewind();
              GLES10.glTexSubImage2D(
                GLES10.GL_TEXTURE_2D,
                i,   // level
                0, 0,    // offx, offy
                loopSize,
                loopSize,
                GLES10.GL_RGBA,
                GLES10.GL_UNSIGNED_BYTE,
                buffer
              );
            }
            mipBitmap.recycle();
            startSize /= 2;
            if ( startSize >= 1 ) {
              i++;
            }
            else {
              i = uploadedLevels;
            }
          }
        }
        GLES10.glBindTexture( GLES10.GL_TEXTURE_2D, 0 );
      }
    }

    ////////////////////

    int size;
    /**
     * The requested mip setting; upload only tests whether it is above 3.
     */
    int levels;
    /**
     * One GL texture name, 0 when none exists; the array itself is null after release.
     */
    int[] texIds;
    int uploadedLevels;
    char style;
    boolean useGles2;
    /**
     * Set by the first refresh; draw treats false as needing a dirty frame.
     */
    boolean uploaded;
    Bitmap bitmap;

    ////////////////////
  }

//////////////////////////////////////////////////////////////////////////////////////////////////

  KalPatt host;

  EGL10 egl;
  EGLDisplay eglDisplay;
  EGLContext eglContext;
  EGLConfig[] eglConfigs;
  EGLSurface eglSurface;

  /**
   * reqWidth and reqHeight are the size the caller asked for; surfWidth and surfHeight are the
   * area drawn and read back, which updateProjection halves at higher detail levels.
   */
  int reqWidth, reqHeight;
  int surfWidth, surfHeight;

  int detailLevel;

  int vertShader;
  int fragShader;
  int program;

  float fieldOfView;

  boolean useGles2;

  /**
   * Texture edge in pixels. loadRoom copies it to texSize on every load, and a change makes
   * loadRoom replace both textures.
   */
  int baseTexSize;
  int texSize;
  int mipLevels;
  char texStyle;

  int barrierSize;
  /**
   * Sets the ship-count offset in loadRoom: diffy is 10 minus this value, and it is added to the
   * random pick.
   */
  int baseDepth;

  /**
   * The two slot objects trade places in draw; activeTex and pendingTex index them for the room
   * and the ships.
   */
  MipTexture[] textures = new MipTexture[2];
  int activeTex;
  int pendingTex;
  /**
   * Set when a loss is detected and cleared when a GL setup succeeds; resize rebuilds while it is
   * set.
   */
  boolean contextLost;

  private final int[] framebufferIds = new int[1];
  private final int[] renderbufferIds = new int[2];

  /**
   * Vertex and index buffer object names for the room and the ships in ES 2, 0 when none exists.
   */
  private final int[] roomBufferIds = new int[2];
  private final int[] shipBufferIds = new int[2];

  /**
   * Counts from loadRoom, still used by draw after the ES 2 client buffers are gone.
   */
  int vertexCount;
  int indexCount;

  int shipVertCount;
  int shipIndexCount;

  /**
   * Locations from the linked program, valid only while that program exists.
   */
  int modelMtxLoc;
  int posAttribLoc;
  int texAttribLoc;
  int colorAttribLoc;

  /**
   * These arrays are reused on every frame and projection update.
   */
  private final float[] projMatrix = new float[16];
  private final float[] viewMatrix = new float[16];
  private final float[] modelViewMatrix = new float[16];

  /**
   * Client geometry, null in ES 2 once loadRoom has uploaded it.
   */
  FloatBuffer roomVertices;

  FloatBuffer roomTexCoords;
  FloatBuffer roomColors;
  ShortBuffer indexBuffer;

  FloatBuffer shipPositions;
  FloatBuffer shipTexCoords;
  FloatBuffer shipColors;
  /**
   * Seven floats per ship; it survives same-room reloads.
   */
  FloatBuffer shipParams;
  ShortBuffer shipIndices;

  FloatBuffer cameraPos;

  /**
   * True once a room has been loaded since the last full free; loadRoom rebuilds from scratch when
   * it is false.
   */
  boolean roomBuilt;

  /**
   * Between 2 and 21 when room shapes are on; 0 when they are off or ship setup failed.
   */
  int shipCount;

  /**
   * The size last given to the viewport, compared with the request to detect changes.
   */
  int lastViewWidth;
  int lastViewHeight;

  /**
   * The viewport origin, which updateProjection keeps at 0.
   */
  int viewX;
  int viewY;

}

//////////////////////////////////////////////////////////////////////////////////////////////////
