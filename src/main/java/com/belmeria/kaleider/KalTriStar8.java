/*
 * Keeps an x, y and width on the shared patt object in range and passes them, with scaleStep, to a
 * native routine. reset draws a fresh layout and calls execute, so the values configure reads are
 * already normalised.
 */
package com.belmeria.kaleider;

class KalTriStar8 extends OffsetTool
{
	native private static void NKKTriStar8(int x, int y, int width,
	short points);

	KalTriStar8(KalPatt patt, short cmd, short param)
	{
		super(patt, cmd, param);
	}

	@Override
	void execute()
	{
		// Centring happens once per tool, on the first execute, and only while mirrorFlipX is set.
		if (!busy)
		{
			busy = true;
			if (patt.mirrorFlipX)
			{
				patt.mirrorFlipX = false;
				if (patt.defaultWidth < 20)
					patt.defaultWidth = 20;
				if (patt.defaultWidth / 2 * 2 != patt.defaultWidth)
					patt.defaultWidth--;
				// The offsets centre the width in the base area with integer halving: baseWidth
				// 301 and width 100 give defaultX = baseX + 100.
				patt.defaultX = (patt.baseWidth - patt.defaultWidth) / 2
					 + patt.baseX;
				patt.defaultY = (patt.baseHeight - patt.defaultWidth) / 2
						 + patt.baseY;
			}
		}
		if (patt.defaultWidth < 20)
			patt.defaultWidth = 20;
		if (patt.defaultWidth / 2 * 2 != patt.defaultWidth)
			patt.defaultWidth--;
		// shapeParam follows scaleStep only when scaleStep is positive; a zero leaves it
		// unchanged.
		if (patt.scaleStep > 0)
			patt.shapeParam = patt.scaleStep;
	}

	@Override
	void configure()
	{
		try
		{
			NKKTriStar8(patt.defaultX, patt.defaultY, patt.defaultWidth,
			patt.scaleStep);
		}
		catch (Exception anException) {}
	}

	@Override
	void reset()
	{
		patt.randomizeLayout(false, false);
		patt.defaultWidth = patt.tileW;
		patt.defaultX = patt.offsetX;
		patt.defaultY = patt.offsetY;
		// A positive scaleStep is redrawn as 1 to 4; 0 stays 0.
		if (patt.scaleStep > 0)
			patt.scaleStep = (short) (patt.random.nextInt(4) + 1);
		execute();
	}
}
