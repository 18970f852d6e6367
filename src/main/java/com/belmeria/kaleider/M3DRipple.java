package com.belmeria.kaleider;

class M3DRipple extends TextTool
{
	native private static void NK3Ripple(int x, int y, int framewidth,
	int frameheight, short units, int yo, int xo, short m, short n,
	float f);

	M3DRipple(KalPatt patt, short cmd)
	{
		super(patt, cmd);
		// -1 marks the ripple centre as not yet computed.
		xCntr = -1;
	}

	@Override
	void execute()
	{
		if (!busy)
		{
			busy = true;
			if (patt.unusedFlagB)
			{
				patt.selX = (patt.baseWidth - patt.bufferW) / 2;
				patt.selY = (patt.baseHeight - patt.bufferH) / 2;
				patt.unusedFlagB = false;
			}
		}
		if (patt.bufferW < 10)
			patt.bufferW = 10;
		if (patt.bufferH < 10)
			patt.bufferH = 10;
		// the ripple centre is set only once
		if (xCntr < 0)
		{
			if (patt.unusedShortA == 2300)
			{
				xCntr = patt.bufferW / 2;
				yCntr = patt.bufferH / 2;
			}
			else
			{
				// limitA and limitB are percentages: bufferW 200 with limitA 25 puts xCntr at 50.
				xCntr = (int) (patt.bufferW * (patt.limitA / 100f));
				yCntr = (int) (patt.bufferH * (patt.limitB / 100f));
			}
		}
		xOff = xCntr;
		yOff = yCntr;
		if (patt.depthA < 2)
			patt.depthA = 2;
	}

	@Override
	void configure()
	{
		patt.randomizeLayout(true, false);
		patt.bufferW = patt.tileW;
		patt.bufferH = patt.tileH;
		patt.selX = patt.offsetX;
		patt.selY = patt.offsetY;
		int ff = patt.bufferH;
		if (ff > patt.bufferW)
			ff = patt.bufferW;
		// nextInt needs ff / 4 of at least 1, so the smaller side must be 4 or more.
		patt.depthA = (short) (patt.random.nextInt(ff / 4) + 10);
		int m = patt.depthA / 4;
		if (m > 12)
			m = 12;
		patt.depthB = (short) (patt.random.nextInt(m) + 15);
		// m is at most 12 and depthB at least 15, so this goes negative and is raised to 2, which
		// makes speed 15 or 16.
		m = m - patt.depthB;
		if (m < 2)
			m = 2;
		patt.speed = (short) (patt.random.nextInt(m) + 15);
		patt.tiltOffset = (patt.random.nextInt(61) - 30) / 30f;
		if (patt.unusedShortA == 2303)
		{
			patt.limitA = (short) (patt.random.nextInt(91) + 5);
			patt.limitB = (short) (patt.random.nextInt(91) + 5);
		}
		execute();
	}

	@Override
	void reset()
	{
		try
		{
			NK3Ripple(patt.selX, patt.selY, patt.bufferW,
			patt.bufferH, patt.speed, xOff, yOff, patt.depthA,
			 patt.depthB, patt.tiltOffset);
		}
		catch (Exception anException) {}
	}

	int xCntr,yCntr,xOff,yOff;

}
