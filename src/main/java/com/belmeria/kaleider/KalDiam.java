/*
 * Keeps one square size and its position on the shared pattern ready for a native routine. reset
 * copies the tile size and offset, then calls execute. On its first pass execute centres the shape
 * using that size on both axes, and on every call it keeps the size at least 20 and even.
 */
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
			if ( patt.mirrorFlipX ) {
				patt.mirrorFlipX = false ;
				if ( patt.defaultWidth < 20 ) {
					patt.defaultWidth = 20 ;
				}
				if (patt.defaultWidth / 2 * 2 != patt.defaultWidth) {
					patt.defaultWidth-- ;
				}
				// A 300-wide base at 0 with size 100 gives defaultX 100.
				patt.defaultX = patt.baseX + ( patt.baseWidth - patt.defaultWidth) / 2 ;
				patt.defaultY = patt.baseY + ( patt.baseHeight - patt.defaultWidth) / 2 ;
			}
		}
		if ( patt.defaultWidth < 20 ) {
			patt.defaultWidth = 20 ;
		}
		if (patt.defaultWidth / 2 * 2 != patt.defaultWidth) {
			patt.defaultWidth-- ;
		}
		if ( patt.scaleStep > 0 ) {
			patt.shapeParam = patt.scaleStep ;
		}
	}

	@Override
	void configure() {

		try {
			NKKDiam( patt.defaultX, patt.defaultY, patt.defaultWidth, patt.scaleStep ) ;
		} catch (Exception exc) {}
	}

	@Override
	void reset() {
		patt.randomizeLayout(false, false);
		patt.defaultWidth = patt.tileW ;
		patt.defaultX = patt.offsetX ;
		patt.defaultY = patt.offsetY ;
		if ( patt.scaleStep > 0 ) {
			// A zero scaleStep stays zero; otherwise a new value in 1..4.
			patt.scaleStep = (short) (1 + patt.random.nextInt(4)) ;
		}
		execute() ;
	}
}
