/*
 * Computes a width, a matching height and a position on the shared pattern for a native routine.
 * execute keeps the width at least 20 and even and recomputes height on every call, so configure
 * always sends a pair that agrees. Its first pass also centres both in the base area, and reset
 * seeds the fields before running execute.
 */
package com.belmeria.kaleider;

class KalEqTri extends OffsetTool
{

	int height ;
	
	private static native void NKKEquiTri( int x0, int y0, int side, int height, short scalemode ) ;

	KalEqTri( KalPatt p, short k, short j ) {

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
				float sixty = 1.0471976F ;
				// Height is the width times sin 60 degrees, rounded: 100 gives 86.6 + 0.5, which
				// truncates to 87.
				height = (int) (patt.defaultWidth * Math.sin(sixty) + 0.5);
				patt.defaultX = patt.baseX + ( patt.baseWidth - patt.defaultWidth) / 2 ;
				patt.defaultY = patt.baseY + ( patt.baseHeight - height) / 2 ;
			}
		}
		if ( patt.defaultWidth < 20 ) {
			patt.defaultWidth = 20 ;
		}
		if (patt.defaultWidth / 2 * 2 != patt.defaultWidth) {
			patt.defaultWidth-- ;
		}
		float sixty = 1.0471976F ;
		height = (int) (patt.defaultWidth * Math.sin(sixty) + 0.5);
		if ( patt.scaleStep > 0 ) {
			patt.shapeParam = patt.scaleStep ;
		}
	}

	@Override
	void configure() {

		try {
			NKKEquiTri( patt.defaultX, patt.defaultY, patt.defaultWidth, height, patt.scaleStep ) ;
		} catch (Exception exc) {}
	}

	@Override
	void reset() {
		patt.randomizeLayout(false, true);
		patt.defaultWidth = patt.tileW ;
		patt.defaultX = patt.offsetX ;
		patt.defaultY = patt.offsetY ;
		if ( patt.scaleStep > 0 ) {
			// A zero scaleStep stays zero; otherwise 1 or 2.
			patt.scaleStep = (short) (1 + patt.random.nextInt(2)) ;
		}	
		execute() ;
	}
}
