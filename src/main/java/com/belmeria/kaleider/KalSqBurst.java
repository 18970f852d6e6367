package com.belmeria.kaleider;

class KalSqBurst extends OffsetTool
{
	native private static void NKKSqBurst(int y, int x, int width,
 short spikes);

	KalSqBurst(KalPatt patt, short cmd, short param)
	{
		super(patt, cmd, param);
	}

	@Override
	void execute()
	{
		// Centring happens once per tool, on the first execute, and only while unusedFlagA is set.
		if (!busy)
		{
			busy = true;
			if (patt.unusedFlagA)
			{
				patt.unusedFlagA = false;
				if (patt.defaultWidth < 20)
					patt.defaultWidth = 20;
				if (patt.defaultWidth / 2 * 2 != patt.defaultWidth)
					patt.defaultWidth--;
				// This centres the square: baseWidth 300 and width 100 give originY = baseX + 100.
				patt.originY = (patt.baseWidth - patt.defaultWidth) / 2
					 + patt.baseX;
				patt.originX = (patt.baseHeight - patt.defaultWidth) / 2
						 + patt.baseY;
			}
		}
		if (patt.defaultWidth < 20)
			patt.defaultWidth = 20;
		if (patt.defaultWidth / 2 * 2 != patt.defaultWidth)
			patt.defaultWidth--;
		if (patt.scaleMode > 0)
			patt.shapeParam = patt.scaleMode;
	}

	@Override
	void configure()
	{
		try
		{
			NKKSqBurst(patt.originY, patt.originX, patt.defaultWidth,
			patt.scaleMode);
		}
		catch (Exception anException) {}
	}

	@Override
	void reset()
	{
		patt.randomizeLayout(false, false);
		patt.defaultWidth = patt.tileW;
		patt.originY = patt.offsetX;
		patt.originX = patt.offsetY;
		// A scaleMode of 0 stays 0; a positive one is redrawn as 1 to 4.
		if (patt.scaleMode > 0)
			patt.scaleMode = (short) (patt.random.nextInt(4) + 1);
		execute();
	}
}
