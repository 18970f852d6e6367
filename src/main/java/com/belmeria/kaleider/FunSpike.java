/*
 * Sets a centre, size, corner value, count, gridSize, angle and two flip flags on the shared
 * pattern and passes them to a native routine. reset randomises these and calls execute, which
 * clamps size, count and angle on every call and derives curvePct only on its first pass.
 */
package com.belmeria.kaleider;

class FunSpike extends KalTool
{
	private static native void NKFSpike( int x, int y, int r, short tp, short sa, short sb, int da, boolean oa, boolean ob ) ;

	FunSpike( KalPatt p, short k, short j ) {

		super( p, k, j ) ;
	}

	@Override
	void execute() {
		// Size is clamped and made even before centring, so the centre and curvePct both use the
		// final width.
		if ( patt.viewW < 20 ) {
			patt.viewW = 20 ;
		}
		if (patt.viewW / 2 * 2 != patt.viewW) {
			patt.viewW-- ;
		}
		if ( !busy ) {
			busy = true ;
			if ( patt.mirrorSwap ) {
				patt.mirrorSwap = false ;
				patt.viewX = patt.baseX + ( patt.baseWidth - patt.viewW ) / 2 ;
				patt.viewY = patt.baseY + ( patt.baseHeight - patt.viewW ) / 2 ;
			}
			patt.curvePct = (short) (patt.curveMin * patt.viewW / 100.0F) ;
		}
		// Uses the final even width: with width 40, a curvePct of 20 falls to 10.
		if ( patt.curvePct >= patt.viewW / 2 ) {
			patt.curvePct = (short) (patt.viewW / 4) ;
		}
		// gridCount is held to 4..28 spikes; reset only picks even values 6..20.
		if ( patt.gridCount < 4 ) {
			patt.gridCount = 4 ;
		} else if ( patt.gridCount > 28 ) {
			patt.gridCount = 28 ;
		}
		// gridArea holds hundredths of a degree, so 35999 is 359.99 degrees.
		if ( patt.gridArea > 35999 ) {
			patt.gridArea = 35999 ;
		} else if ( patt.gridArea < 0 ) {
			patt.gridArea = 0 ;
		}
		if ( patt.curveDir > 0 ) {
			patt.shapeMode = patt.curveDir ;
		}
	}

	@Override
	void configure() {

		try {
			NKFSpike( patt.viewX, patt.viewY, patt.viewW, patt.curvePct, patt.gridCount, patt.gridSize, patt.gridArea, patt.allowFlipX, patt.allowFlipY ) ;
		} catch (Exception exc) {}
	}

	@Override
	void reset() {
		int theta;
		patt.randomizeLayout(false, false);
		patt.viewW = patt.tileW ;
		patt.viewX = patt.offsetX ;
		patt.viewY = patt.offsetY ;
		patt.curveMin = (short) (patt.random.nextInt(15) + 4);
		patt.gridCount = (short) ((patt.random.nextInt(8) + 3) * 2) ;		// even numbers between 6 and 20
		// An i of 3..5 (half the draws) gives a large gridSize, 1..2 (a third) a small one, and 0
		// (a sixth) exactly 100.
		int i = patt.random.nextInt(6) ;
		if ( i > 2 ) {
			patt.gridSize = (short) (155 +  patt.random.nextInt(46));		// 155..200
		} else if ( i > 0 ) {
			patt.gridSize = (short) ( 22 + patt.random.nextInt(44));		// 22..65
		} else {
			patt.gridSize = 100 ;
		}
		patt.allowFlipX = true ;
		// allowFlipY is true two draws in three.
		if ( patt.random.nextInt(3) > 0 ) {
			patt.allowFlipY = true ;
		} else {
			patt.allowFlipY = false ;
		}
		// One draw in five takes any whole degree; the other four take 0, 90, 180 or 270.
		i = patt.random.nextInt(5) ;
		if ( i == 0 ) {
			theta = patt.random.nextInt(360) ;
		} else {
			if ( i == 1 ) {
				theta = 0 ;
			} else if ( i == 2 ) {
				theta = 90 ;
			} else if ( i == 3 ) {
				theta = 180 ;
			} else {
				theta = 270 ;
			}
			// With allowFlipY the cardinal angle moves half a sector either way. A gridCount of 8
			// gives 45-degree sectors, so 0 minus 22.5 wraps to 337.5 and truncates to 337.
			if ( patt.allowFlipY ) {
				i = patt.random.nextInt(2) ;
				float alpha = (float) Math.toRadians(360.0 / patt.gridCount) ;
				alpha *= 0.5F ;
				float beta = (float) Math.toRadians(theta) ;
				if ( i > 0 ) {
					beta += alpha ;
					if ( beta > 6.2831855F  ) {
						beta -= 6.2831855F  ;
					}
				} else {
					beta -= alpha ;
					if ( beta < 0 ) {
						beta += 6.2831855F ;
					}
				}
				theta = (int) Math.toDegrees(beta) ;
			}
		}
		// The angle is stored in hundredths, so 337 becomes 33700.
		patt.gridArea = theta * 100 ;
		execute() ;
	}
}
