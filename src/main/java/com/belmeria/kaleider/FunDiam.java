/*
 * Diamond funnel tool: configure passes the shared KalPatt view position, width and curve settings
 * to the native diamond routine, and everything else comes from FunRing.
 */
package com.belmeria.kaleider;

/**
 * A diamond funnel: FunRing's one size and corner percent, drawn as a diamond.
 */
class FunDiam extends FunRing
{
	private static native void NKFDiam( int x, int y, int size, short pct, short mode ) ;

	FunDiam( KalPatt p, short k, short j ) {

		super( p, k, j ) ;
	}

	@Override
	void configure() {

		try {
			NKFDiam( patt.viewX, patt.viewY, patt.viewW, patt.curvePct, patt.curveDir ) ;
		} catch (Exception exc) {}
	}
}
