package com.belmeria.kaleider;

class M3DSphere extends TextTool
{
	native private static void NK3Sphere(int centy, int centx, int font,
	float defnx, short units);

	M3DSphere(KalPatt patt, short cmd)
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
				// the sphere is square, so the width is used for both axes
				patt.selX = (patt.baseWidth - patt.bufferW) / 2;
				patt.selY = (patt.baseHeight - patt.bufferW) / 2;
				patt.unusedFlagB = false;
			}
		}
		if (patt.bufferW < 10)
			patt.bufferW = 10;
		// The arc radius is (rad² + mv²) / (2·mv): rad 50 with tiltAmount 0.4 gives mv 20 and radx
		// 72.5, inside the 0.707 and twice-rad limits.
		float rad = patt.bufferW / 2f;
		float mv = patt.tiltAmount * rad;
		if (mv < 2f)
			mv = 2f;
		double th = Math.atan(rad / mv);
		th = Math.PI - (2f * th);
		float ds = (float) Math.sin(th);
		if (ds != 0f)
			radx = rad / ds;
		else
			radx = 9999.9f;
		if ((rad / radx) > 0.707f)
			radx = rad / 0.707f;
		float qrr = radx / rad;
		if (qrr > 2f)
		{
			qrr -= 2f;
			radx = rad * 2f + qrr * rad * 0.01f;
		}
		if (radx < 1f)
			radx = 1f;
	}

	@Override
	void configure()
	{
		patt.randomizeLayout(false, false);
		// Only bufferW is set; bufferH plays no part in this tool.
		patt.bufferW = patt.tileW;
		patt.selX = patt.offsetX;
		patt.selY = patt.offsetY;
		// tiltAmount is drawn from 0.30 to 0.39 and speed from 6 to 17.
		patt.tiltAmount = (patt.random.nextInt(10) + 30) / 100f;
		patt.speed = (short) (patt.random.nextInt(12) + 6);
		execute();
	}

	@Override
	void reset()
	{
		try
		{
			NK3Sphere(patt.selX, patt.selY, patt.bufferW, radx, patt.speed);
		}
		catch (Exception anException) {}
	}

	float radx;
}
