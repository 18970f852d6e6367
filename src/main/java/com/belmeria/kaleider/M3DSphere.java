package com.belmeria.kaleider;

class M3DSphere extends TextTool
{
	native private static void NK3Sphere(int x, int y, int framewidth,
	float radius, short units);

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
			if (patt.mirrorFlipY)
			{
				// the sphere is square, so the width is used for both axes
				patt.frameX = (patt.baseWidth - patt.frameW) / 2;
				patt.frameY = (patt.baseHeight - patt.frameW) / 2;
				patt.mirrorFlipY = false;
			}
		}
		if (patt.frameW < 10)
			patt.frameW = 10;
		// The arc radius is (rad² + mv²) / (2·mv): rad 50 with blendRatio 0.4 gives mv 20 and radx
		// 72.5, inside the 0.707 and twice-rad limits.
		float rad = patt.frameW / 2f;
		float mv = patt.blendRatio * rad;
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
		// Only frameW is set; frameH plays no part in this tool.
		patt.frameW = patt.tileW;
		patt.frameX = patt.offsetX;
		patt.frameY = patt.offsetY;
		// blendRatio is drawn from 0.30 to 0.39 and minStep from 6 to 17.
		patt.blendRatio = (patt.random.nextInt(10) + 30) / 100f;
		patt.minStep = (short) (patt.random.nextInt(12) + 6);
		execute();
	}

	@Override
	void reset()
	{
		try
		{
			NK3Sphere(patt.frameX, patt.frameY, patt.frameW, radx, patt.minStep);
		}
		catch (Exception anException) {}
	}

	float radx;
}
