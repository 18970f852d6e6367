package com.belmeria.kaleider;

class M3DEllipsoid extends TextTool
{
	native private static void NK3Egg(int selx, int sely, int framewidth,
	int frameheight, short units, float n, float m, float x_off, float y_off);

	M3DEllipsoid(KalPatt patt, short cmd)
	{
		super(patt, cmd);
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
		float sepX = patt.bufferW / 2f;
		// mv averages tiltAmount times both half-sides, then is held to 0.8 of each half and to no
		// less than 2.
		float mv = patt.tiltAmount * sepX + patt.tiltAmount * (patt.bufferH / 2f);
		mv /= 2f;
		if (mv > (sepX * 0.8f))
			mv = sepX * 0.8f;
		if (mv > (patt.bufferH / 2f * 0.8f))
			mv = (patt.bufferH / 2f) * 0.8f;
		if (mv < 2f)
			mv = 2f;
		// The arc radius equals (sepX² + mv²) / (2·mv), limited so that sepX/radiusX is at most
		// 0.707, with values above twice sepX compressed.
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
		// asin stays at or below about 0.785, so mx is held just under max_angle (π/4) and
		// tan(2·mx) stays finite.
		float mx = (float) Math.asin(sepX / radiusX);
		if (mx >= max_angle)
			mx = max_angle - 0.01F;
		quad_a = (float) Math.tan(mx * 2.0f);
		off_X = sepX
				+ (float) quad_a
				* ((float) (patt.speed + radiusX) - radiusX * (float) Math.cos(mx));
		// The Y axis repeats the same steps with the two half-sides swapped.
		float sepY = patt.bufferH / 2f;
		mv = patt.tiltAmount * sepY + patt.tiltAmount * (patt.bufferW / 2.0f);
		mv /= 2f;
		if (mv > (sepY * 0.8f))
			mv = sepY * 0.8f;
		if (mv > (patt.bufferW / 2f * 0.8f))
			mv = (patt.bufferW / 2f) * 0.8f;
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
				+ (float) quad_a
				* ((float) (patt.speed + radiusY) - radiusY * (float) Math.cos(mx));
	}

	@Override
	void configure()
	{
		patt.randomizeLayout(true, false);
		patt.bufferW = patt.tileW;
		patt.bufferH = patt.tileH;
		patt.selX = patt.offsetX;
		patt.selY = patt.offsetY;
		// tiltAmount is drawn from 0.30 to 0.39 and speed from 6 to 17.
		patt.tiltAmount = (patt.random.nextInt(10) + 30) / 100.0f;
		patt.speed = (short) (patt.random.nextInt(12) + 6);
		execute();
	}

	@Override
	void reset()
	{
		try
		{
			NK3Egg(patt.selX, patt.selY, patt.bufferW, patt.bufferH,
			patt.speed, radiusX, radiusY, off_X, off_Y);
		}
		catch (Exception anException) {}
	}

	float off_X,off_Y,max_angle,radiusX,radiusY;

}
