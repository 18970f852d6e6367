/*
 * Fits a frame in the base area, fixes a ripple centre inside it once, and passes frame, centre
 * and random counts to a native routine. configure randomises them and calls execute; reset only
 * makes the call.
 */
package com.belmeria.kaleider;

class M3DRipple extends TextTool
{
	native private static void NK3Ripple(int x, int y, int framewidth,
	int frameheight, short units, int xo, int yo, short m, short n,
	float f);

	M3DRipple(KalPatt patt, short cmd)
	{
		super(patt, cmd);
		// -1 marks the centre as unset, so the first execute computes it.
		xCntr = -1;
	}

	@Override
	void execute()
	{
		if (!busy)
		{
			busy = true;
			if (patt.mirrorFlipY)
			{
				patt.frameX = (patt.baseWidth - patt.frameW) / 2;
				patt.frameY = (patt.baseHeight - patt.frameH) / 2;
				patt.mirrorFlipY = false;
			}
		}
		if (patt.frameW < 10)
			patt.frameW = 10;
		if (patt.frameH < 10)
			patt.frameH = 10;
		// the ripple centre is set only once
		if (xCntr < 0)
		{
			// Variant 2300 uses the frame's middle; any other variant places the centre by
			// percentage.
			if (patt.shapeVariant == 2300)
			{
				xCntr = patt.frameW / 2;
				yCntr = patt.frameH / 2;
			}
			else
			{
				// widthPct and heightPct are percentages: frameW 200 with widthPct 25 puts xCntr at 50.
				xCntr = (int) (patt.frameW * (patt.widthPct / 100f));
				yCntr = (int) (patt.frameH * (patt.heightPct / 100f));
			}
		}
		xOff = xCntr;
		yOff = yCntr;
		if (patt.stepCount < 2)
			patt.stepCount = 2;
	}

	@Override
	void configure()
	{
		patt.randomizeLayout(true, false);
		patt.frameW = patt.tileW;
		patt.frameH = patt.tileH;
		patt.frameX = patt.offsetX;
		patt.frameY = patt.offsetY;
		int ff = patt.frameH;
		if (ff > patt.frameW)
			ff = patt.frameW;
		// The smaller side must be at least 4, since nextInt needs a positive bound; stepCount
		// then runs from 10 to 9 + ff/4.
		patt.stepCount = (short) (patt.random.nextInt(ff / 4) + 10);
		int m = patt.stepCount / 4;
		// With stepCount at least 10, m is 2 to 12, so stepLimit runs 15 to 26.
		if (m > 12)
			m = 12;
		patt.stepLimit = (short) (patt.random.nextInt(m) + 15);
		// m is at most 12 and stepLimit at least 15, so this goes negative and is raised to 2, which
		// makes minStep 15 or 16.
		m = m - patt.stepLimit;
		if (m < 2)
			m = 2;
		patt.minStep = (short) (patt.random.nextInt(m) + 15);
		patt.blendOffset = (patt.random.nextInt(61) - 30) / 30f;
		if (patt.shapeVariant == 2303)
		{
			// Once the centre is set, these new percentages leave it where it was.
			patt.widthPct = (short) (patt.random.nextInt(91) + 5);
			patt.heightPct = (short) (patt.random.nextInt(91) + 5);
		}
		execute();
	}

	@Override
	void reset()
	{
		try
		{
			NK3Ripple(patt.frameX, patt.frameY, patt.frameW,
			patt.frameH, patt.minStep, xOff, yOff, patt.stepCount,
			 patt.stepLimit, patt.blendOffset);
		}
		catch (Exception anException) {}
	}

	int xCntr,yCntr,xOff,yOff;

}
