package com.belmeria.kaleider;

class KalRtTri extends OffsetTool
{
	native private static void NKKRtTri(int y, int x, int width,
	short shape);

	KalRtTri(KalPatt patt, short cmd, short param)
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
				// keep the width even
				if (patt.defaultWidth / 2 * 2 != patt.defaultWidth)
					patt.defaultWidth--;
				patt.originY = (patt.baseWidth - patt.defaultWidth) / 2
				+ patt.baseX;
				patt.originX = (patt.baseHeight - patt.defaultWidth) / 2
				+ patt.baseY;
			}
		}
		if (patt.defaultWidth < 20)
			patt.defaultWidth = 20;
		// An odd width drops by one, so 25 becomes 24.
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
			NKKRtTri(patt.originY, patt.originX, patt.defaultWidth,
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
		// A scaleMode of 0 stays 0; a positive one is redrawn as 1 or 2.
		if (patt.scaleMode > 0)
			patt.scaleMode = (short) (patt.random.nextInt(2) + 1);
		execute();
	}
}
