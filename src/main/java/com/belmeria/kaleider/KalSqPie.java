/*
 * Normalises a position, an even width of at least 20 and two angles kept on the shared patt
 * object, then passes them to a native routine. reset randomises the values and runs execute to
 * snap them into range; configure only reads them, so execute must come first.
 */
package com.belmeria.kaleider;

class KalSqPie extends OffsetTool
{
	native private static void NKKSqPie(int x, int y, int width,
	float angle, float offangle);

	KalSqPie(KalPatt patt, short cmd, short param)
	{
		super(patt, cmd, param);
	}

	@Override
	void execute()
	{
		float stepDegrees;

		if (!busy)
		{
			busy = true;
			if (patt.mirrorFlipX)
			{
				patt.mirrorFlipX = false;
				if (patt.defaultWidth < 20)
					patt.defaultWidth = 20;
				if (patt.defaultWidth / 2 * 2 != patt.defaultWidth)
					patt.defaultWidth--;
				patt.defaultX = (patt.baseWidth - patt.defaultWidth) / 2
					 + patt.baseX;
				patt.defaultY = (patt.baseHeight - patt.defaultWidth) / 2
						 + patt.baseY;
			}
		}
		if (patt.defaultWidth < 20)
			patt.defaultWidth = 20;
		if (patt.defaultWidth / 2 * 2 != patt.defaultWidth)
			patt.defaultWidth--;
		// The step is held to at most 60 degrees, so at least 3 segments fill the half turn; a
		// zero step gives an infinite ratio that the cap of 54 catches.
		if (patt.angleStep > 1.0471976f)
			patt.angleStep = 1.0471976f;
		// snap the step so that a whole number of segments fills 180 degrees
		stepDegrees = (float) Math.toDegrees(patt.angleStep);
		// Rounding example: 0.4 radians is about 22.9 degrees, 180/22.9 + 0.5 gives 8 segments,
		// and the step becomes exactly 22.5 degrees.
		segments = (int) ((180f / stepDegrees) + 0.5f);
		if (segments > 54)
			segments = 54;
		stepDegrees = 180f / segments;
		patt.angleStep = (float) Math.toRadians(stepDegrees);
		if (patt.cornerAngle > 359.99f)
			patt.cornerAngle = 359.99f;
		if (patt.scaleStep > 0)
			patt.shapeParam = patt.scaleStep;
	}

	@Override
	void configure()
	{
		try
		{
			NKKSqPie(patt.defaultX, patt.defaultY, patt.defaultWidth,
			patt.cornerAngle, patt.angleStep);
		}
		catch (Exception anException) {}
	}

	@Override
	void reset()
	{
		patt.randomizeLayout(false, false);
		patt.defaultWidth = (int) (patt.tileW * 2.0f);
		patt.defaultX = patt.offsetX;
		patt.defaultY = patt.offsetY;
		// segs runs 4 to 33; values above 20 are halved to 10 to 16, so segs ends between 4 and
		// 20.
		int segs = patt.random.nextInt(30) + 4;
		if (segs > 20)
			segs /= 2;
		patt.angleStep = (float) Math.toRadians(180f / segs);
		if (patt.scaleStep > 0)
			patt.scaleStep = (short) (patt.random.nextInt(4) + 1);
		int r = patt.random.nextInt(5);
		if (r < 1)
			rotation = patt.random.nextInt(360);
		else if (r == 1)
			rotation = 0f;
		else if (r == 2)
			rotation = 90f;
		else if (r == 3)
			rotation = 180f;
		else
			rotation = 270f;
		// On a coin flip the rotation is pulled back one step and wrapped into 0 to 360.
		if (patt.random.nextInt(2) > 0)
		{
			rotation -= (float) Math.toDegrees(patt.angleStep);
			if (rotation < 0f)
				rotation += 360f;
		}
		patt.cornerAngle = rotation;
		execute();
	}

	int segments;
	float rotation;

}
