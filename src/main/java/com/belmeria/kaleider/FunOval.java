/*
 * Prepares the shared pattern's view rectangle and corner value for a native routine. reset seeds
 * size and position from the tile and offset fields, picks curveMin, then calls execute. execute
 * derives curvePct and enforces the size and corner limits, and configure passes the resulting
 * fields on.
 */
package com.belmeria.kaleider;

class FunOval extends KalTool
{

	private static native void NKFOval( int x, int y, int w, int h, short pctb, short mode ) ;

	FunOval( KalPatt p, short k, short j ) {

		super( p, k, j ) ;
	}

	@Override
	void execute() {
		// Only a call made while busy is false recentres and derives curvePct; every later call
		// just re-applies the limits below.
		if ( !busy ) {
			busy = true ;
			if ( patt.mirrorSwap ) {
				patt.mirrorSwap = false ;
				patt.viewX = patt.baseX + ( patt.baseWidth - patt.viewW ) / 2 ;
				patt.viewY = patt.baseY + ( patt.baseHeight - patt.viewH ) / 2 ;
			}
			if ( patt.viewW >= patt.viewH ) {
				// The corner is curveMin percent of the longer side: 10 percent of a 200 by 120
				// oval gives 20.
				patt.curvePct = (short) (patt.curveMin * patt.viewW / 100.0F) ;
			} else {
				patt.curvePct = (short) (patt.curveMin * patt.viewH / 100.0F) ;
			}
		}
		if ( patt.viewW < 20 ) {
			patt.viewW = 20 ;
		}
		// An odd size drops by one: 25 / 2 * 2 is 24, so 25 becomes 24.
		if (patt.viewW / 2 * 2 != patt.viewW) {
			patt.viewW-- ;
		}
		if ( patt.viewH < 20 ) {
			patt.viewH = 20 ;
		}
		if (patt.viewH / 2 * 2 != patt.viewH) {
			patt.viewH-- ;
		}
		if ( patt.curvePct >= patt.viewW / 2 ) {
			patt.curvePct = (short) (patt.viewW / 4) ;
		}
		if ( patt.curvePct >= patt.viewH / 2 ) {
			patt.curvePct = (short) (patt.viewH / 4) ;
		}
		if ( patt.curveDir > 0 ) {
			patt.shapeMode = patt.curveDir ;
		}
	}

	@Override
	void configure() {

		try {
			NKFOval( patt.viewX, patt.viewY, patt.viewW, patt.viewH, patt.curvePct, patt.curveDir ) ;
		} catch (Exception exc) {}
	}

	@Override
	void reset() {
		patt.randomizeLayout(true, false);
		patt.viewW = patt.tileW ;
		patt.viewH = patt.tileH ;
		patt.viewX = patt.offsetX ;
		patt.viewY = patt.offsetY ;
		// nextInt(15) gives 0..14, so curveMin is 4..18.
		patt.curveMin = (short) (patt.random.nextInt(15) + 4);
		if ( patt.curveDir > 0 ) {
			patt.curveDir = (short) (1 + patt.random.nextInt(4)) ;
		}
		execute() ;
	}
}
