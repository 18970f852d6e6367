package com.belmeria.kaleider;

class FunRtTri extends KalTool
{
	private static native void NKFRtTri( int x0, int y0, int size, short pct, short ncode ) ;

	FunRtTri( KalPatt p, short k, short j ) {

		super( p, k, j ) ;
	}

	@Override
	void execute() {
		if ( !busy ) {
			busy = true ;
			if ( patt.mirrorSwap ) {
				patt.mirrorSwap = false ;
				patt.viewX = patt.baseX + ( patt.baseWidth - patt.viewW ) / 2 ;
				// One size serves both axes, so viewW also centres vertically.
				patt.viewY = patt.baseY + ( patt.baseHeight - patt.viewW ) / 2 ;
			}
			patt.curvePct = (short) (patt.curveMin * patt.viewW / 100.0F) ;
		}
		if ( patt.viewW < 20 ) {
			patt.viewW = 20 ;
		}
		// Odd sizes lose one to stay even.
		if (patt.viewW / 2 * 2 != patt.viewW) {
			patt.viewW-- ;
		}
		// If curvePct reaches half the size it falls back to a quarter: size 40 gives 10.
		if ( patt.curvePct >= patt.viewW / 2 ) {
			patt.curvePct = (short) (patt.viewW / 4) ;
		}
		if ( patt.curveDir > 0 ) {
			patt.shapeMode = patt.curveDir ;
		}
	}

	@Override
	void configure() {

		try {
			NKFRtTri( patt.viewX, patt.viewY, patt.viewW, patt.curvePct, patt.curveDir ) ;
		} catch (Exception exc) {}
	}

	@Override
	void reset() {
		patt.randomizeLayout(false, false);
		patt.viewW = patt.tileW ;
		patt.viewX = patt.offsetX ;
		patt.viewY = patt.offsetY ;
		// Percent in the range 4..14, narrower than the other shapes.
		patt.curveMin = (short) (patt.random.nextInt(11) + 4);
		if ( patt.curveDir > 0 ) {
			// Only 1 or 2 here, and only when curveDir is already positive.
			patt.curveDir = (short) (1 + patt.random.nextInt(2)) ;
		}
		execute() ;
	}
}
