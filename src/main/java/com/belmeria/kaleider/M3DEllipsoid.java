/*
 * Derives an arc radius and an offset for each axis of a frame, running the same arc construction
 * twice with half-width and half-height swapped, and passes them with minStep to a native routine.
 * configure randomises the frame, blendRatio and minStep and calls execute; execute stores its
 * results in fields that reset reads for the native call.
 */
package com.belmeria.kaleider;

class M3DEllipsoid extends TextTool
{
	native private static void NK3Egg(int selx, int sely, int framewidth,
	int frameheight, short units, float n, float m, float x_off, float y_off);

	M3DEllipsoid(KalPatt patt, short cmd)
	{
		super(patt, cmd);
		// Caps the arc angle just below pi/4 so that tan of twice the angle in execute stays
		// finite.
		max_angle = (float) Math.PI / 4f;
	}

	@Override
	void execute()
	{
		double th;
		float ds;
		float quad_a;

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
		float sepX = patt.frameW / 2f;
		// mv averages blendRatio times both half-sides, then is held to 0.8 of each half and to no
		// less than 2.
		float mv = patt.blendRatio * sepX + patt.blendRatio * (patt.frameH / 2f);
		mv /= 2f;
		if (mv > (sepX * 0.8f))
			mv = sepX * 0.8f;
		if (mv > (patt.frameH / 2f * 0.8f))
			mv = (patt.frameH / 2f) * 0.8f;
		if (mv < 2f)
			mv = 2f;
		th = Math.atan(sepX / mv);
		th = Math.PI - (2f * th);
		ds = (float) Math.sin(th);
		if (ds != 0f)
			radiusX = sepX / ds;
		else
			radiusX = 9999.9f;
		if ((sepX / radiusX) > 0.707f)
			radiusX = sepX / 0.707f;
		float qrr = radiusX / sepX;
		if (qrr > 2.0f)
		{
			qrr -= 2.0f;
			radiusX = sepX * 2.0f + qrr * sepX * 0.01f;
		}
		if (radiusX < 1.0f)
			radiusX = 1.0f;
		// mx is the arc's half-angle; with a 100 by 100 frame and blendRatio 0.35, mv is 17.5,
		// radiusX about 80.2 and mx about 0.67 radians.
		float mx = (float) Math.asin(sepX / radiusX);
		if (mx >= max_angle)
			mx = max_angle - 0.01F;
		quad_a = (float) Math.tan(mx * 2.0f);
		// The offset adds tan(2·mx) times the arc's sag radiusX·(1 - cos mx) plus minStep; the
		// example above with minStep 10 comes to about 171.
		off_X = sepX
				+ quad_a
				* ((patt.minStep + radiusX) - radiusX * (float) Math.cos(mx));
		// Same steps for the vertical axis, with frameH and frameW trading places.
		float sepY = patt.frameH / 2f;
		mv = patt.blendRatio * sepY + patt.blendRatio * (patt.frameW / 2.0f);
		mv /= 2f;
		if (mv > (sepY * 0.8f))
			mv = sepY * 0.8f;
		if (mv > (patt.frameW / 2f * 0.8f))
			mv = (patt.frameW / 2f) * 0.8f;
		if (mv < 2f)
			mv = 2f;
		th = Math.atan(sepY / mv);
		th = Math.PI - (2f * th);
		ds = (float) Math.sin(th);
		if (ds != 0f)
			radiusY = sepY / ds;
		else
			radiusY = 9999.9f;
		if ((sepY / radiusY) > 0.707f)
			radiusY = sepY / 0.707f;
		qrr = radiusY / sepY;
		if (qrr > 2.0f)
		{
			qrr -= 2.0f;
			radiusY = sepY * 2.0f + qrr * sepY * 0.01f;
		}
		if (radiusY < 1.0f)
			radiusY = 1.0f;
		mx = (float) Math.asin(sepY / radiusY);
		if (mx >= max_angle)
			mx = max_angle - 0.01f;
		quad_a = (float) Math.tan(mx * 2.0f);
		off_Y = sepY
				+ quad_a
				* ((patt.minStep + radiusY) - radiusY * (float) Math.cos(mx));
	}

	@Override
	void configure()
	{
		patt.randomizeLayout(true, false);
		patt.frameW = patt.tileW;
		patt.frameH = patt.tileH;
		patt.frameX = patt.offsetX;
		patt.frameY = patt.offsetY;
		// blendRatio is drawn from 0.30 to 0.39 and minStep from 6 to 17.
		patt.blendRatio = (patt.random.nextInt(10) + 30) / 100.0f;
		patt.minStep = (short) (patt.random.nextInt(12) + 6);
		execute();
	}

	@Override
	void reset()
	{
		try
		{
			NK3Egg(patt.frameX, patt.frameY, patt.frameW, patt.frameH,
			patt.minStep, radiusX, radiusY, off_X, off_Y);
		}
		catch (Exception anException) {}
	}

	float off_X,off_Y,max_angle,radiusX,radiusY;

}
