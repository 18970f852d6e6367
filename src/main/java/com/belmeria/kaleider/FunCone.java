/*
 * Cone funnel tool: execute clamps the shared KalPatt view width before running FunRing's execute,
 * and configure then passes the adjusted values to the native cone routine.
 */
package com.belmeria.kaleider;

/**
 * A cone funnel: FunRing's one size and corner percent, with FunSpike's order of clamping the
 * size before the centring and the corner are worked out.
 */
class FunCone extends FunRing
{
	private static native void NKFCone( int x, int y, int size, short pct, short mode ) ;

	FunCone( KalPatt p, short k, short j ) {

		super( p, k, j ) ;
	}

	@Override
	void execute() {
		if ( patt.viewW < 20 ) {
			patt.viewW = 20 ;
		}
		// Integer halving drops the remainder, so an odd width such as 21 gives 20 and is lowered
		// by one, while 20 stays as it is.
		if (patt.viewW / 2 * 2 != patt.viewW) {
			patt.viewW-- ;
		}
		super.execute() ;
	}

	@Override
	void configure() {

		try {
			NKFCone( patt.viewX, patt.viewY, patt.viewW, patt.curvePct, patt.curveDir ) ;
		} catch (Exception exc) {}
	}
}
