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
			// Centres once in the base area; defaultX takes the horizontal position and defaultY the
			// vertical, matching the native argument order.
			if ( patt.mirrorFlipX ) {
				patt.mirrorFlipX = false ;
				if ( patt.defaultWidth < 20 ) {
					patt.defaultWidth = 20 ;
				}
				if ( patt.defaultHeight < 20 ) {
					patt.defaultHeight = 20 ;
				}
				patt.defaultX = patt.baseX + ( patt.baseWidth - patt.defaultWidth) / 2 ;
				patt.defaultY = patt.baseY + ( patt.baseHeight - patt.defaultHeight) / 2 ;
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
		// shapeParam follows scaleStep only when positive.
		if ( patt.scaleStep > 0 ) {
			patt.shapeParam = patt.scaleStep ;
		}
	}

	@Override
	void configure() {

		try {
			NKKAltAngs( patt.defaultX, patt.defaultY, patt.defaultWidth, patt.defaultHeight, patt.scaleStep ) ;
		} catch (Exception exc) {}
	}

	@Override
	void reset() {
		patt.randomizeLayout(true, false);
		patt.defaultWidth = patt.tileW ;
		patt.defaultHeight = patt.tileH ;
		patt.defaultX = patt.offsetX ;
		patt.defaultY = patt.offsetY ;
		if ( patt.scaleStep > 0 ) {
			// A zero scaleStep stays zero; otherwise a new value in 1..4.
			patt.scaleStep = (short) (1 + patt.random.nextInt(4)) ;
		}
		execute() ;
	}
}
