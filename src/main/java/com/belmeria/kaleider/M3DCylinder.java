package com.belmeria.kaleider;

class M3DCylinder extends TextTool
{
	native private static void NK3Cylinder(int x,int y, int framewidth,
	int frameheight, short units, short direction, float curve);

	M3DCylinder(KalPatt patt, short cmd)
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
		float rad;
		// Half the width is used when offsetShort is 0, otherwise half the height.
		rad = (patt.offsetShort == 0) ? patt.bufferW : patt.bufferH;
		rad /= 2f;
		float mv = patt.tiltAmount * rad;
		if (mv < 2f)
			mv = 2f;
		// radius of the arc through the half-width and the bulge height
		double th = Math.atan(rad / mv);
		th = Math.PI - (2f * th);
		// This equals (rad² + mv²) / (2·mv): rad 50 and mv 20 give 72.5.
		float ds = (float) Math.sin(th);
		if (ds != 0f)
			radius = rad / ds;
		else
			radius = 9999.9f;
		// This keeps radius at least 1.414 times rad.
		if ((rad / radius) > 0.707f)
			radius = rad / 0.707f;
		float qrr = radius / rad;
		// Radii beyond twice rad are compressed: rad 50 with mv 2 gives 626, reduced to 100 +
		// 10.52 · 0.5, about 105.3.
		if (qrr > 2f)
		{
			qrr -= 2f;
			radius = rad * 2f + qrr * rad * 0.01f;
		}
		if (radius < 1f)
			radius = 1f;
	}

	@Override
	void configure()
	{
		patt.randomizeLayout(true, false);
		patt.bufferW = patt.tileW;
		patt.bufferH = patt.tileH;
		patt.selX = patt.offsetX;
		patt.selY = patt.offsetY;
		patt.tiltAmount = (patt.random.nextInt(30) + 30) / 100f;
		patt.speed = (short) patt.random.nextInt(20);
		patt.offsetShort = (short) patt.random.nextInt(2);
		execute();
	}

	@Override
	void reset()
	{
		try
		{
			NK3Cylinder(patt.selX, patt.selY, patt.bufferW,
			patt.bufferH, patt.speed, patt.offsetShort, radius);
		}
		catch (Exception anException) {}
	}

	float radius;

}
