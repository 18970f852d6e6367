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
			if ( patt.unusedFlagC ) {
				patt.unusedFlagC = false ;
				patt.lastIdA = patt.baseX + ( patt.baseWidth - patt.cachedW ) / 2 ;
				// One size serves both axes, so cachedW also centres vertically.
				patt.lastIdB = patt.baseY + ( patt.baseHeight - patt.cachedW ) / 2 ;
			}
			patt.tilePctA = (short) (patt.tilePctB * patt.cachedW / 100.0F) ;
		}
		if ( patt.cachedW < 20 ) {
			patt.cachedW = 20 ;
		}
		// Odd sizes lose one to stay even.
		if (patt.cachedW / 2 * 2 != patt.cachedW) {
			patt.cachedW-- ;
		}
		// If tilePctA reaches half the size it falls back to a quarter: size 40 gives 10.
		if ( patt.tilePctA >= patt.cachedW / 2 ) {
			patt.tilePctA = (short) (patt.cachedW / 4) ;
		}
		if ( patt.sizeStep > 0 ) {
			patt.shapeMode = patt.sizeStep ;
		}
	}

	@Override
	void configure() {

		try {
			NKFRtTri( patt.lastIdA, patt.lastIdB, patt.cachedW, patt.tilePctA, patt.sizeStep ) ;
		} catch (Exception exc) {}
	}

	@Override
	void reset() {
		patt.randomizeLayout(false, false);
		patt.cachedW = patt.tileW ;
		patt.lastIdA = patt.offsetX ;
		patt.lastIdB = patt.offsetY ;
		// Percent in the range 4..14, narrower than the other shapes.
		patt.tilePctB = (short) (patt.random.nextInt(11) + 4);
		if ( patt.sizeStep > 0 ) {
			// Only 1 or 2 here, and only when sizeStep is already positive.
			patt.sizeStep = (short) (1 + patt.random.nextInt(2)) ;
		}
		execute() ;
	}
}
