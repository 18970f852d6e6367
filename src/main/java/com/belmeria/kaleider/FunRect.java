package com.belmeria.kaleider;

class FunRect extends KalTool
{
	private static native void NKFRect( int x, int y, int w, int h, short pctb, short mode ) ;

	FunRect( KalPatt p, short k, short j ) {

		super( p, k, j ) ;
	}

	@Override
	void execute() {
		// Centring and the corner size are set only on the first call while busy is false.
		if ( !busy ) {
			busy = true ;
			if ( patt.unusedFlagC ) {
				patt.unusedFlagC = false ;
				patt.lastIdA = patt.baseX + ( patt.baseWidth - patt.cachedW) / 2 ;
				patt.lastIdB = patt.baseY + ( patt.baseHeight - patt.cachedH) / 2 ;
			}
			if ( patt.cachedW >= patt.cachedH ) {
				// The corner scales with the longer side: 15 percent of 160 gives 24.
				patt.tilePctA = (short) (patt.tilePctB * patt.cachedW / 100.0F) ;
			} else {
				patt.tilePctA = (short) (patt.tilePctB * patt.cachedH / 100.0F) ;
			}
		}
		if ( patt.cachedW < 20 ) {
			patt.cachedW = 20 ;
		}
		// Makes the width even by dropping one from an odd value.
		if (patt.cachedW / 2 * 2 != patt.cachedW) {
			patt.cachedW-- ;
		}
		if ( patt.cachedH < 20 ) {
			patt.cachedH = 20 ;
		}
		if (patt.cachedH / 2 * 2 != patt.cachedH) {
			patt.cachedH-- ;
		}
		// The corner must stay under half of each side, otherwise it drops to a quarter of that
		// side.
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
			NKFRect( patt.lastIdA, patt.lastIdB, patt.cachedW, patt.cachedH, patt.tilePctA, patt.sizeStep ) ;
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
			// A zero sizeStep stays zero; otherwise a new value in 1..4.
			patt.sizeStep = (short) (1 + patt.random.nextInt(4)) ;
		}
		execute() ;
	}
}
