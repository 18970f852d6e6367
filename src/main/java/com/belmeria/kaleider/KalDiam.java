package com.belmeria.kaleider;

class KalDiam extends OffsetTool
{

	private static native void NKKDiam( int x, int y, int size, short mode ) ;

	KalDiam( KalPatt p, short k, short j ) {

		super( p, k, j ) ;
	}

	@Override
	void execute() {
		if ( !busy ) {
			busy = true ;
			if ( patt.unusedFlagA ) {
				patt.unusedFlagA = false ;
				if ( patt.defaultWidth < 20 ) {
					patt.defaultWidth = 20 ;
				}
				// Odd widths lose one to stay even.
				if (patt.defaultWidth / 2 * 2 != patt.defaultWidth) {
					patt.defaultWidth-- ;
				}
				patt.originY = patt.baseX + ( patt.baseWidth - patt.defaultWidth) / 2 ;
				// The diamond is square, so the width also centres it vertically.
				patt.originX = patt.baseY + ( patt.baseHeight - patt.defaultWidth) / 2 ;
			}
		}
		// Clamp and evenness repeat on every call since the width can change after centring.
		if ( patt.defaultWidth < 20 ) {
			patt.defaultWidth = 20 ;
		}
		if (patt.defaultWidth / 2 * 2 != patt.defaultWidth) {
			patt.defaultWidth-- ;
		}
		if ( patt.scaleMode > 0 ) {
			patt.shapeParam = patt.scaleMode ;
		}
	}

	@Override
	void configure() {

		try {
			NKKDiam( patt.originY, patt.originX, patt.defaultWidth, patt.scaleMode ) ;
		} catch (Exception exc) {}
	}

	@Override
	void reset() {
		boolean usetwo = false ;
		patt.randomizeLayout(usetwo, false);
		patt.defaultWidth = patt.tileW ;
		patt.originY = patt.offsetX ;
		patt.originX = patt.offsetY ;
		if ( patt.scaleMode > 0 ) {
			// A zero scaleMode stays zero; otherwise a new value in 1..4.
			patt.scaleMode = (short) (1 + patt.random.nextInt(4)) ;
		}
		execute() ;
	}
}
