/*
 * Square funnel tool: configure passes the shared KalPatt view position, width and curve settings
 * to the native box routine, and construction and execution come unchanged from FunRing.
 */
package com.belmeria.kaleider;

/**
 * A square funnel: FunRing's one size and corner percent, drawn as a box.
 */
class FunBox extends FunRing
{
	private static native void NKFBox( int x, int y, int size, short pct, short mode ) ;

	FunBox( KalPatt p, short k, short j ) {

		super( p, k, j ) ;
	}

	@Override
	void configure() {

		try {
			NKFBox( patt.viewX, patt.viewY, patt.viewW, patt.curvePct, patt.curveDir ) ;
		} catch (Exception exc) {}
	}
}
