/*
 * Normalises a width, height and position on the shared pattern and passes them with scaleStep to
 * a native routine. reset copies the tile size and offset, then calls execute. On its first pass
 * execute forces both sides to at least 20 and even and centres them in the base area; later calls
 * re-apply only the 20 minimum.
 */
package com.belmeria.kaleider;

class KalRect extends OffsetTool
{

	private static native void NKKRect( int x, int y, int w, int h, short mode ) ;

	KalRect( KalPatt p, short k, short j ) {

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
				// An odd side drops a pixel before centring: width 51 becomes 50, so in a 300-wide
				// base at 0 defaultX is 125.
				if (patt.defaultWidth / 2 * 2 != patt.defaultWidth) {
					patt.defaultWidth-- ;
				}
				if ( patt.defaultHeight < 20 ) {
					patt.defaultHeight = 20 ;
				}
				if (patt.defaultHeight / 2 * 2 != patt.defaultHeight) {
					patt.defaultHeight-- ;
				}
				patt.defaultX = patt.baseX + ( patt.baseWidth - patt.defaultWidth) / 2 ;
				// Width and height centre on their own axes; defaultX takes the horizontal
				// position.
				patt.defaultY = patt.baseY + ( patt.baseHeight - patt.defaultHeight) / 2 ;
			}
		}
		if ( patt.defaultWidth < 20 ) {
			patt.defaultWidth = 20 ;
		}
		if ( patt.defaultHeight < 20 ) {
			patt.defaultHeight = 20 ;
		}
		if ( patt.scaleStep > 0 ) {
			patt.shapeParam = patt.scaleStep ;
		}
	}

	@Override
	void configure() {

		try {
			NKKRect( patt.defaultX, patt.defaultY, patt.defaultWidth, patt.defaultHeight, patt.scaleStep ) ;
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
