package com.belmeria.kaleider;

class M3DFunHouse extends TextTool
{
	native private static void NK3Funhouse(int selx, int sely,
	int framewidth, int frameheight, short mode, short units,
	short direction, short depth, short width, float smdf);

	M3DFunHouse(KalPatt patt, short cmd)
	{
		super(patt, cmd);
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
		// configure draws depthA from 20 upward; this floor of 10 holds for any other value.
		if (patt.depthA < 10)
			patt.depthA = 10;
	}

	@Override
	void configure()
	{
		patt.randomizeLayout(true, false);
		patt.bufferW = patt.tileW;
		patt.bufferH = patt.tileH;
		patt.selX = patt.offsetX;
		patt.selY = patt.offsetY;
		patt.depthA = (short) (patt.random.nextInt(50) + 20);
		patt.depthB = (short) (patt.random.nextInt(16) + 16);
		patt.speed = (short) (patt.random.nextInt(15) + 15);
		patt.offsetShort = (short) patt.random.nextInt(2);
		// tiltOffset is a multiple of 1/30 from -1 to 1.
		patt.tiltOffset = (patt.random.nextInt(61) - 30) / 30f;
		execute();
	}

	@Override
	void reset()
	{
		try
		{
			// Argument order: unusedShortA as mode, speed as units, offsetShort as direction,
			// depthA as depth, depthB as width.
			NK3Funhouse(patt.selX, patt.selY, patt.bufferW,
			patt.bufferH, patt.unusedShortA, patt.speed,
			patt.offsetShort, patt.depthA, patt.depthB, patt.tiltOffset);
		}
		catch (Exception anException) {}
	}
}
