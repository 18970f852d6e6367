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
			if ( patt.unusedFlagC ) {
				patt.unusedFlagC = false ;
				patt.lastIdA = patt.baseX + ( patt.baseWidth - patt.cachedW) / 2 ;
				// A ring has one size, so cachedW centres it on both axes.
				patt.lastIdB = patt.baseY + ( patt.baseHeight - patt.cachedW) / 2 ;
			}
			// tilePctA is tilePctB percent of the size: 12 percent of 100 gives 12.
			patt.tilePctA = (short) (patt.tilePctB * patt.cachedW / 100.0F) ;
		}
		if ( patt.cachedW < 20 ) {
			patt.cachedW = 20 ;
		}
		// Odd sizes lose one to stay even.
		if (patt.cachedW / 2 * 2 != patt.cachedW) {
			patt.cachedW-- ;
		}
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
			NKFRing( patt.lastIdA, patt.lastIdB, patt.cachedW, patt.tilePctA, patt.sizeStep ) ;
		} catch (Exception exc) {}
	}

	@Override
	void reset() {
		patt.randomizeLayout(false, false);
		patt.cachedW = patt.tileW ;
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
