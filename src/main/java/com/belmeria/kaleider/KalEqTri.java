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
			if ( patt.unusedFlagA ) {
				patt.unusedFlagA = false ;
				if ( patt.defaultWidth < 20 ) {
					patt.defaultWidth = 20 ;
				}
				if (patt.defaultWidth / 2 * 2 != patt.defaultWidth) {
					patt.defaultWidth-- ;
				}
				float sixty = 1.0471976F ;
				// Height is side times sin 60 degrees, rounded: side 100 gives 87.
				height = (int) (patt.defaultWidth * Math.sin(sixty) + 0.5);
				patt.originY = patt.baseX + ( patt.baseWidth - patt.defaultWidth) / 2 ;
				// Vertical centring uses the height, not the side.
				patt.originX = patt.baseY + ( patt.baseHeight - height) / 2 ;
			}
		}
		if ( patt.defaultWidth < 20 ) {
			patt.defaultWidth = 20 ;
		}
		if (patt.defaultWidth / 2 * 2 != patt.defaultWidth) {
			patt.defaultWidth-- ;
		}
		// Height is recomputed each call so it matches the clamped, even side passed to the native
		// draw.
		float sixty = 1.0471976F ;
		height = (int) (patt.defaultWidth * Math.sin(sixty) + 0.5);
		if ( patt.scaleMode > 0 ) {
			patt.shapeParam = patt.scaleMode ;
		}
	}

	@Override
	void configure() {

		try {
			NKKEquiTri( patt.originY, patt.originX, patt.defaultWidth, height, patt.scaleMode ) ;
		} catch (Exception exc) {}
	}

	@Override
	void reset() {
		boolean usetwo = false ;
		patt.randomizeLayout(usetwo, true);
		patt.defaultWidth = patt.tileW ;
		patt.originY = patt.offsetX ;
		patt.originX = patt.offsetY ;
		if ( patt.scaleMode > 0 ) {
			// A zero scaleMode stays zero; otherwise 1 or 2.
			patt.scaleMode = (short) (1 + patt.random.nextInt(2)) ;
		}	
		execute() ;
	}
}
