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
		// configure draws stepCount from 20 upward; this floor of 10 holds for any other value.
		if (patt.stepCount < 10)
			patt.stepCount = 10;
	}

	@Override
	void configure()
	{
		patt.randomizeLayout(true, false);
		patt.frameW = patt.tileW;
		patt.frameH = patt.tileH;
		patt.frameX = patt.offsetX;
		patt.frameY = patt.offsetY;
		patt.stepCount = (short) (patt.random.nextInt(50) + 20);
		patt.stepLimit = (short) (patt.random.nextInt(16) + 16);
		patt.minStep = (short) (patt.random.nextInt(15) + 15);
		patt.stepOffset = (short) patt.random.nextInt(2);
		// blendOffset is a multiple of 1/30 from -1 to 1.
		patt.blendOffset = (patt.random.nextInt(61) - 30) / 30f;
		execute();
	}

	@Override
	void reset()
	{
		try
		{
			// Argument order: shapeVariant as mode, minStep as units, stepOffset as direction,
			// stepCount as depth, stepLimit as width.
			NK3Funhouse(patt.frameX, patt.frameY, patt.frameW,
			patt.frameH, patt.shapeVariant, patt.minStep,
			patt.stepOffset, patt.stepCount, patt.stepLimit, patt.blendOffset);
		}
		catch (Exception anException) {}
	}
}
