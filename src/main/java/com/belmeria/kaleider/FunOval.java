package com.belmeria.kaleider;

class FunOval extends KalTool
{

	private static native void NKFOval( int x, int y, int w, int h, short pctb, short mode ) ;

	FunOval( KalPatt p, short k, short j ) {

		super( p, k, j ) ;
	}

	@Override
	void execute() {
		// Centring and the corner size are derived only while busy is false; later calls only
		// re-clamp the current values.
		if ( !busy ) {
			busy = true ;
			if ( patt.unusedFlagC ) {
				patt.unusedFlagC = false ;
				patt.lastIdA = patt.baseX + ( patt.baseWidth - patt.cachedW ) / 2 ;
				patt.lastIdB = patt.baseY + ( patt.baseHeight - patt.cachedH ) / 2 ;
			}
			if ( patt.cachedW >= patt.cachedH ) {
				// The corner is tilePctB percent of the longer side: 10 percent of a 200 by 120
				// oval gives 20.
				patt.tilePctA = (short) (patt.tilePctB * patt.cachedW / 100.0F) ;
			} else {
				patt.tilePctA = (short) (patt.tilePctB * patt.cachedH / 100.0F) ;
			}
		}
		if ( patt.cachedW < 20 ) {
			patt.cachedW = 20 ;
		}
		// Integer division drops the remainder, so an odd size loses one: 41 becomes 40.
		if (patt.cachedW / 2 * 2 != patt.cachedW) {
			patt.cachedW-- ;
		}
		if ( patt.cachedH < 20 ) {
			patt.cachedH = 20 ;
		}
		if (patt.cachedH / 2 * 2 != patt.cachedH) {
			patt.cachedH-- ;
		}
		// Keeps the corner below half of each side: a 40 wide oval with 25 falls back to 10.
		if ( patt.tilePctA >= patt.cachedW / 2 ) {
			patt.tilePctA = (short) (patt.cachedW / 4) ;
		}
		if ( patt.tilePctA >= patt.cachedH / 2 ) {
			patt.tilePctA = (short) (patt.cachedH / 4) ;
		}
		if ( patt.sizeStep > 0 ) {
			patt.shapeMode = patt.sizeStep ;
		}
	}

	@Override
	void configure() {

		try {
			// Exceptions from the native draw are swallowed; Errors such as UnsatisfiedLinkError
			// still propagate.
			NKFOval( patt.lastIdA, patt.lastIdB, patt.cachedW, patt.cachedH, patt.tilePctA, patt.sizeStep ) ;
		} catch (Exception exc) {}
	}

	@Override
	void reset() {
		boolean usetwo = true ;
		patt.randomizeLayout(usetwo, false);
		patt.cachedW = patt.tileW ;
		patt.cachedH = patt.tileH ;
		patt.lastIdA = patt.offsetX ;
		patt.lastIdB = patt.offsetY ;
		// Percent in the range 4..18.
		patt.tilePctB = (short) (patt.random.nextInt(15) + 4);
		if ( patt.sizeStep > 0 ) {
			patt.sizeStep = (short) (1 + patt.random.nextInt(4)) ;
		}
		execute() ;
	}
}
