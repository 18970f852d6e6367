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
		// Only on the first execute, and while unusedFlagB is set, the frame is centred in the
		// base area.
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
	}

	@Override
	void configure()
	{
		patt.randomizeLayout(true, false);
		patt.bufferW = patt.tileW;
		patt.bufferH = patt.tileH;
		patt.selX = patt.offsetX;
		patt.selY = patt.offsetY;
		patt.depthA = (short) (patt.random.nextInt(20) + 50);
		patt.depthB = (short) (patt.random.nextInt(5) + 25);
		// The native call takes speed as units, depthA as negy and depthB as posy.
		patt.speed = (short) (patt.random.nextInt(15) + 15);
		execute();
	}

	@Override
	void reset()
	{
		try
		{
			NK3Cone(patt.selX, patt.selY, patt.bufferW, patt.bufferH,
			patt.speed, patt.depthA, patt.depthB);
		}
		catch (Exception anException) {}
	}
}
