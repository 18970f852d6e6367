package com.belmeria.kaleider;

class KalSqBurst extends OffsetTool
{
	native private static void NKKSqBurst(int x, int y, int width,
 short spikes);

	KalSqBurst(KalPatt patt, short cmd, short param)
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
				// This centres the square: baseWidth 300 and width 100 give defaultX = baseX + 100.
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
		if (patt.scaleStep > 0)
			patt.shapeParam = patt.scaleStep;
	}

	@Override
	void configure()
	{
		try
		{
			NKKSqBurst(patt.defaultX, patt.defaultY, patt.defaultWidth,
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
		// A scaleStep of 0 stays 0; a positive one is redrawn as 1 to 4.
		if (patt.scaleStep > 0)
			patt.scaleStep = (short) (patt.random.nextInt(4) + 1);
		execute();
	}
}
