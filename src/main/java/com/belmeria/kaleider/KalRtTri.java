package com.belmeria.kaleider;

class KalRtTri extends OffsetTool
{
	native private static void NKKRtTri(int x, int y, int width,
	short shape);

	KalRtTri(KalPatt patt, short cmd, short param)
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
				// keep the width even
				if (patt.defaultWidth / 2 * 2 != patt.defaultWidth)
					patt.defaultWidth--;
				patt.defaultX = (patt.baseWidth - patt.defaultWidth) / 2
				+ patt.baseX;
				patt.defaultY = (patt.baseHeight - patt.defaultWidth) / 2
				+ patt.baseY;
			}
		}
		if (patt.defaultWidth < 20)
			patt.defaultWidth = 20;
		// An odd width drops by one, so 25 becomes 24.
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
			NKKRtTri(patt.defaultX, patt.defaultY, patt.defaultWidth,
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
		// A scaleStep of 0 stays 0; a positive one is redrawn as 1 or 2.
		if (patt.scaleStep > 0)
			patt.scaleStep = (short) (patt.random.nextInt(2) + 1);
		execute();
	}
}
