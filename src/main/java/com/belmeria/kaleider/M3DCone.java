package com.belmeria.kaleider;

class M3DCone extends TextTool
{
	native private static void NK3Cone(int x, int y, int framewidth,
	int frameheight, short units, short negy, short posy);

	M3DCone(KalPatt patt, short cmd)
	{
		super(patt, cmd);
	}

	@Override
	void execute()
	{
		// Only on the first execute, and while mirrorFlipY is set, the frame is centred in the
		// base area.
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
	}

	@Override
	void configure()
	{
		patt.randomizeLayout(true, false);
		patt.frameW = patt.tileW;
		patt.frameH = patt.tileH;
		patt.frameX = patt.offsetX;
		patt.frameY = patt.offsetY;
		patt.stepCount = (short) (patt.random.nextInt(20) + 50);
		patt.stepLimit = (short) (patt.random.nextInt(5) + 25);
		// The native call takes minStep as units, stepCount as negy and stepLimit as posy.
		patt.minStep = (short) (patt.random.nextInt(15) + 15);
		execute();
	}

	@Override
	void reset()
	{
		try
		{
			NK3Cone(patt.frameX, patt.frameY, patt.frameW, patt.frameH,
			patt.minStep, patt.stepCount, patt.stepLimit);
		}
		catch (Exception anException) {}
	}
}
