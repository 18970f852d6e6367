package com.belmeria.kaleider;

class FunSpike extends KalTool
{
	private static native void NKFSpike( int x, int y, int r, short tp, short sa, short sb, int da, boolean oa, boolean ob ) ;

	FunSpike( KalPatt p, short k, short j ) {

		super( p, k, j ) ;
	}

	@Override
	void execute() {
		// Size is clamped and made even before centring, so the centre and tilePctA both use the
		// final width.
		if ( patt.cachedW < 20 ) {
			patt.cachedW = 20 ;
		}
		if (patt.cachedW / 2 * 2 != patt.cachedW) {
			patt.cachedW-- ;
		}
		if ( !busy ) {
			busy = true ;
			if ( patt.unusedFlagC ) {
				patt.unusedFlagC = false ;
				patt.lastIdA = patt.baseX + ( patt.baseWidth - patt.cachedW ) / 2 ;
				patt.lastIdB = patt.baseY + ( patt.baseHeight - patt.cachedW ) / 2 ;
			}
			patt.tilePctA = (short) (patt.tilePctB * patt.cachedW / 100.0F) ;
		}
		if ( patt.tilePctA >= patt.cachedW / 2 ) {
			patt.tilePctA = (short) (patt.cachedW / 4) ;
		}
		// countA is held to 4..28 spikes; reset only picks even values 6..20.
		if ( patt.countA < 4 ) {
			patt.countA = 4 ;
		} else if ( patt.countA > 28 ) {
			patt.countA = 28 ;
		}
		// countC holds hundredths of a degree, so 35999 is 359.99 degrees.
		if ( patt.countC > 35999 ) {
			patt.countC = 35999 ;
		} else if ( patt.countC < 0 ) {
			patt.countC = 0 ;
		}
		if ( patt.sizeStep > 0 ) {
			patt.shapeMode = patt.sizeStep ;
		}
	}

	@Override
	void configure() {

		try {
			NKFSpike( patt.lastIdA, patt.lastIdB, patt.cachedW, patt.tilePctA, patt.countA, patt.countB, patt.countC, patt.flagQ0, patt.flagR0 ) ;
		} catch (Exception exc) {}
	}

	@Override
	void reset() {
		int theta;
		patt.randomizeLayout(false, false);
		patt.cachedW = patt.tileW ;
		patt.lastIdA = patt.offsetX ;
		patt.lastIdB = patt.offsetY ;
		patt.tilePctB = (short) (patt.random.nextInt(15) + 4);
		patt.countA = (short) ((patt.random.nextInt(8) + 3) * 2) ;		// even numbers between 6 and 20
		int i = patt.random.nextInt(6) ;
		if ( i > 2 ) {
			patt.countB = (short) (155 +  patt.random.nextInt(46));		// 155..200
		} else if ( i > 0 ) {
			patt.countB = (short) ( 22 + patt.random.nextInt(44));		// 22..65
		} else {
			patt.countB = 100 ;
		}
		patt.flagQ0 = true ;
		// flagR0 is true two draws in three.
		if ( patt.random.nextInt(3) > 0 ) {
			patt.flagR0 = true ;
		} else {
			patt.flagR0 = false ;
		}
		// One draw in five gives any whole degree; the rest pick a quarter turn.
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
			if ( patt.flagR0 ) {
				i = patt.random.nextInt(2) ;
				// Half the angle between spikes: 8 spikes give 22.5 degrees.
				float alpha = (float) Math.toRadians(360.0 / patt.countA) ;
				alpha *= 0.5F ;
				float beta = (float) Math.toRadians(theta) ;
				if ( i > 0 ) {
					beta += alpha ;
					// Wraps back into 0..2 pi.
					if ( beta > 6.2831855F  ) {
						beta -= 6.2831855F  ;
					}
				} else {
					beta -= alpha ;
					if ( beta < 0 ) {
						beta += 6.2831855F ;
					}
				}
				// Truncates to whole degrees: 90 plus 22.5 gives about 112.
				theta = (int) Math.toDegrees(beta) ;
			}
		}
		patt.countC = theta * 100 ;
		execute() ;
	}
}
