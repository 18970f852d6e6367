/*
 * Equilateral triangle funnel: reset draws a fresh layout and curve and then runs execute, and
 * configure sends the side and a derived height to the native routine.
 */
package com.belmeria.kaleider;

/**
 * An equilateral triangle funnel: FunRtTri's side and corner percent, with KalEqTri's height of
 * side times sin 60 degrees.
 */
class FunEqTri extends FunRtTri
{
	private static native void NKFEquiTri( int x0, int y0, int side, int height, short pct, short ncode ) ;

	FunEqTri( KalPatt p, short k, short j ) {

		super( p, k, j ) ;
	}

	@Override
	void configure() {
		// The height is rounded to the nearest pixel: a width of 100 gives 86.6, plus 0.5, so the
		// height is 87.
		int height = (int) (patt.viewW * Math.sin(1.0471976F) + 0.5);
		try {
			NKFEquiTri( patt.viewX, patt.viewY, patt.viewW, height, patt.curvePct, patt.curveDir ) ;
		} catch (Exception exc) {}
	}

	@Override
	void reset() {
		patt.randomizeLayout(false, true);
		patt.viewW = patt.tileW ;
		patt.viewX = patt.offsetX ;
		patt.viewY = patt.offsetY ;
		// nextInt(11) yields 0 to 10, so curveMin lands in 4 to 14; a positive curveDir is redrawn
		// as 1 or 2, and zero or below is kept.
		patt.curveMin = (short) (patt.random.nextInt(11) + 4);
		if ( patt.curveDir > 0 ) {
			patt.curveDir = (short) (1 + patt.random.nextInt(2)) ;
		}
		execute() ;
	}
}
