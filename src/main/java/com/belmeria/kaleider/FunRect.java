/*
 * Checks the shared pattern's view rectangle and corner value before a native routine receives
 * them. reset loads size and position from the tile and offset fields, draws a random curveMin and
 * runs execute. execute computes curvePct once, then on each call keeps sizes at least 20 and even
 * and caps the corner; configure forwards the fields.
 */
package com.belmeria.kaleider;

class FunRect extends KalTool
{
	private static native void NKFRect( int x, int y, int w, int h, short pctb, short mode ) ;

	FunRect( KalPatt p, short k, short j ) {

		super( p, k, j ) ;
	}

	@Override
	void execute() {
		// busy makes the centring and the curvePct derivation a one-time step for this tool.
		if ( !busy ) {
			busy = true ;
			if ( patt.mirrorSwap ) {
				patt.mirrorSwap = false ;
				patt.viewX = patt.baseX + ( patt.baseWidth - patt.viewW) / 2 ;
				patt.viewY = patt.baseY + ( patt.baseHeight - patt.viewH) / 2 ;
			}
			if ( patt.viewW >= patt.viewH ) {
				patt.curvePct = (short) (patt.curveMin * patt.viewW / 100.0F) ;
			} else {
				patt.curvePct = (short) (patt.curveMin * patt.viewH / 100.0F) ;
			}
		}
		if ( patt.viewW < 20 ) {
			patt.viewW = 20 ;
		}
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
		// The height test follows the width test: 200 by 40 with curvePct 20 passes the first test
		// but drops to 10 here.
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
			NKFRect( patt.viewX, patt.viewY, patt.viewW, patt.viewH, patt.curvePct, patt.curveDir ) ;
		} catch (Exception exc) {}
	}

	@Override
	void reset() {
		patt.randomizeLayout(true, false);
		patt.viewW = patt.tileW ;
		patt.viewH = patt.tileH ;
		patt.viewX = patt.offsetX ;
		patt.viewY = patt.offsetY ;
		patt.curveMin = (short) (patt.random.nextInt(15) + 4);
		if ( patt.curveDir > 0 ) {
			// A zero curveDir stays zero; otherwise a new value in 1..4.
			patt.curveDir = (short) (1 + patt.random.nextInt(4)) ;
		}
		execute() ;
	}
}
