package com.belmeria.kaleider;

class  MirTri extends KalBaseTool {

    MirTri(KalPatt lp, char mirt, short vers)
    {
        super(lp,mirt,vers);
    }

    //##############################################
    // C O N F I G U R E   T R I
    //##############################################

    @Override
    void	configure()
    {
        patt.randomizeLayout(false, false);

        // set initial size here
        patt.areaW	= patt.tileW;
        // Clamp first, then round to even; in this order the result is always at least 10.
        if(patt.areaW < 10)
            patt.areaW	= 10;
        // Clears the lowest bit, e.g. 11 becomes 10, so the width is always even.
        patt.areaW	= ((patt.areaW >> 1) << 1);

        patt.areaX			= patt.offsetX;
        patt.areaY			= patt.offsetY;
    }


    //##############################################
    // E X E C U T E   T R I
    //##############################################
    @Override
    void	execute()
    {
		// Any exception from the native call is dropped without notice.
		try	{NKMDoMirTri(patt.shapeOffset, patt.areaX,
			patt.areaY, patt.areaW);}
		catch(Exception e) {};
	}

	private static native void	NKMDoMirTri(short vers, int px, int py, int tm);


} // class  MirTri
