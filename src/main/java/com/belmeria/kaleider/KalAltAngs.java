package com.belmeria.kaleider;

class KalAltAngs extends OffsetTool
{

	private static native void NKKAltAngs( int x, int y, int w, int h, short mode ) ;

	KalAltAngs( KalPatt p, short k, short j ) {

		super( p, k, j ) ;
	}

	@Override
	void execute() {
		if ( !busy ) {
			busy = true ;
			// Centres once in the base area; originY takes the horizontal position and originX the
			// vertical, matching the native argument order.
			if ( patt.unusedFlagA ) {
				patt.unusedFlagA = false ;
				if ( patt.defaultWidth < 20 ) {
					patt.defaultWidth = 20 ;
				}
				if ( patt.defaultHeight < 20 ) {
					patt.defaultHeight = 20 ;
				}
				patt.originY = patt.baseX + ( patt.baseWidth - patt.defaultWidth) / 2 ;
				patt.originX = patt.baseY + ( patt.baseHeight - patt.defaultHeight) / 2 ;
			}
		}
		// Re-clamped on every call because the sizes can change after the first centring; no
		// evenness is applied here.
		if ( patt.defaultWidth < 20 ) {
			patt.defaultWidth = 20 ;
		}
		if ( patt.defaultHeight < 20 ) {
			patt.defaultHeight = 20 ;
		}
		// shapeParam follows scaleMode only when positive.
		if ( patt.scaleMode > 0 ) {
			patt.shapeParam = patt.scaleMode ;
		}
	}

	@Override
	void configure() {

		try {
			NKKAltAngs( patt.originY, patt.originX, patt.defaultWidth, patt.defaultHeight, patt.scaleMode ) ;
		} catch (Exception exc) {}
	}

	@Override
	void reset() {
		boolean usetwo = true ;
		patt.randomizeLayout(usetwo, false);
		patt.defaultWidth = patt.tileW ;
		patt.defaultHeight = patt.tileH ;
		patt.originY = patt.offsetX ;
		patt.originX = patt.offsetY ;
		if ( patt.scaleMode > 0 ) {
			// A zero scaleMode stays zero; otherwise a new value in 1..4.
			patt.scaleMode = (short) (1 + patt.random.nextInt(4)) ;
		}
		execute() ;
	}
}
