package com.belmeria.kaleider;

class FunRing extends KalTool
{
	private static native void NKFRing( int x, int y, int s, short pct, short mode ) ;

	FunRing( KalPatt p, short k, short j ) {

		super( p, k, j ) ;
	}

	@Override
	void execute() {
		if ( !busy ) {
			busy = true ;
			if ( patt.mirrorSwap ) {
				patt.mirrorSwap = false ;
				patt.viewX = patt.baseX + ( patt.baseWidth - patt.viewW) / 2 ;
				// A ring has one size, so viewW centres it on both axes.
				patt.viewY = patt.baseY + ( patt.baseHeight - patt.viewW) / 2 ;
			}
			// curvePct is curveMin percent of the size: 12 percent of 100 gives 12.
			patt.curvePct = (short) (patt.curveMin * patt.viewW / 100.0F) ;
		}
		if ( patt.viewW < 20 ) {
			patt.viewW = 20 ;
		}
		// Odd sizes lose one to stay even.
		if (patt.viewW / 2 * 2 != patt.viewW) {
			patt.viewW-- ;
		}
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
			NKFRing( patt.viewX, patt.viewY, patt.viewW, patt.curvePct, patt.curveDir ) ;
		} catch (Exception exc) {}
	}

	@Override
	void reset() {
		patt.randomizeLayout(false, false);
		patt.viewW = patt.tileW ;
		patt.viewX = patt.offsetX ;
		patt.viewY = patt.offsetY ;
		// Percent in the range 4..18.
		patt.curveMin = (short) (patt.random.nextInt(15) + 4);
		if ( patt.curveDir > 0 ) {
			// A zero curveDir stays zero; otherwise a new value in 1..4.
			patt.curveDir = (short) (1 + patt.random.nextInt(4)) ;
		}
		execute() ;
	}
}
