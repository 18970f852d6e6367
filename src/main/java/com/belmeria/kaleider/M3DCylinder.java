/*
 * Fits a frame inside the base area, derives an arc radius from the frame's half-size and
 * blendRatio, and passes frame, minStep, stepOffset and that radius to a native routine. configure
 * randomises the inputs and calls execute; reset only makes the native call with the stored
 * radius.
 */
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
		float rad;
		// Half the width is used when stepOffset is 0, otherwise half the height.
		rad = (patt.stepOffset == 0) ? patt.frameW : patt.frameH;
		rad /= 2f;
		float mv = patt.blendRatio * rad;
		if (mv < 2f)
			mv = 2f;
		// radius of the arc through the half-width and the bulge height
		double th = Math.atan(rad / mv);
		th = Math.PI - (2f * th);
		// sin(pi - 2·atan(rad/mv)) reduces the radius to (rad² + mv²)/(2·mv): rad 50 and
		// blendRatio 0.5 give mv 25 and radius 62.5, which the 0.707 limit below raises to about
		// 70.7.
		float ds = (float) Math.sin(th);
		if (ds != 0f)
			radius = rad / ds;
		else
			radius = 9999.9f;
		if ((rad / radius) > 0.707f)
			radius = rad / 0.707f;
		float qrr = radius / rad;
		// A radius past twice rad keeps only 1% of its excess over 2·rad.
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
		patt.frameW = patt.tileW;
		patt.frameH = patt.tileH;
		patt.frameX = patt.offsetX;
		patt.frameY = patt.offsetY;
		// blendRatio is drawn from 0.30 to 0.59, minStep from 0 to 19 and stepOffset as 0 or 1.
		patt.blendRatio = (patt.random.nextInt(30) + 30) / 100f;
		patt.minStep = (short) patt.random.nextInt(20);
		patt.stepOffset = (short) patt.random.nextInt(2);
		execute();
	}

	@Override
	void reset()
	{
		try
		{
			NK3Cylinder(patt.frameX, patt.frameY, patt.frameW,
			patt.frameH, patt.minStep, patt.stepOffset, radius);
		}
		catch (Exception anException) {}
	}

	float radius;

}
