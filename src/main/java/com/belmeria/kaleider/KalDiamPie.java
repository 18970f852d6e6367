/*
 * Prepares a size, start angle and angular step on the shared pattern for a native routine. reset
 * doubles the tile width, picks a step that divides 180 degrees and a start angle, then calls
 * execute. execute enforces the size limits, snaps angleStep and caps cornerAngle.
 */
package com.belmeria.kaleider;

class KalDiamPie extends OffsetTool
{

	private static native void NKKDiamPie( int x, int y, int size, float angl, float step ) ;
	int segments ;
	float startAngle ;

	KalDiamPie( KalPatt p, short k, short j ) {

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
		// angleStep is held to at most 60 degrees; values under 0.01 radian become 12 degrees.
		if ( patt.angleStep > 1.0471976F ) {
			patt.angleStep = 1.0471976F ;
		} else if ( patt.angleStep < 0.01F ) {
			patt.angleStep = 0.20943952F ;
		}
		// Snaps the step to a whole division of 180 degrees. For example 0.3 radian is about 17.2
		// degrees, 180 / 17.2 + 0.5 truncates to 10, and the step becomes 18; at most 54 divisions
		// keeps it at least 3.33 degrees.
		segments = (int) (180.0F / (float) Math.toDegrees(patt.angleStep) + 0.5F);
		if ( segments > 54 ) {
			segments = 54 ;
		}	
		float angleTotal = 180.0F / segments ;
		patt.angleStep = (float) Math.toRadians(angleTotal);
		if ( patt.cornerAngle > 359.99F ) {
			patt.cornerAngle = 359.99F ;
		}
		if ( patt.scaleStep > 0 ) {
			patt.shapeParam = patt.scaleStep ;
		}
	}

	@Override
	void configure() {

		try {
			NKKDiamPie( patt.defaultX, patt.defaultY, patt.defaultWidth, patt.cornerAngle, patt.angleStep ) ;
		} catch (Exception exc) {}
	}

	@Override
	void reset() {
		patt.randomizeLayout(false, false);
		patt.defaultWidth = (int) (patt.tileW * 2.0F);
		patt.defaultX = patt.offsetX ;
		patt.defaultY = patt.offsetY ;
		// ntest starts at 4..33 and values over 20 are halved to 10..16, so ntest ends in 4..20.
		int ntest = patt.random.nextInt(30) + 4 ;
		if ( ntest > 20 ) {
			ntest /= 2 ;
		}	
		float angleTotal = 180.0F / ntest ;
		patt.angleStep = (float) Math.toRadians(angleTotal);
		if ( patt.scaleStep > 0 ) {
			patt.scaleStep = (short) (1 + patt.random.nextInt(4)) ;
		}	
		int mode = patt.random.nextInt(5);
		
		if ( mode < 1 ) {
			startAngle = (float) patt.random.nextInt(360);
		} else if ( mode == 1 ) {
			startAngle = 0 ;
		} else if ( mode == 2 ) {
			startAngle = 90 ;
		} else if ( mode == 3) {
			startAngle = 180 ;
		} else {
			startAngle = 270 ;
		}
		// Half the time the start moves back one step and wraps: 0 with a 15-degree step becomes
		// 345.
		if ( patt.random.nextInt(2) > 0 ) {
			startAngle -= (float) Math.toDegrees(patt.angleStep);
			if ( startAngle < 0 ) {
				startAngle += 360.0F ;
			} 
		} 
		patt.cornerAngle = startAngle ;	
		execute() ;
	}
}
