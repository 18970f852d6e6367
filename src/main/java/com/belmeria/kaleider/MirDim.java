package com.belmeria.kaleider;

/**
 * Mirror tool that sizes itself from the tile width only; the height fields are left untouched.
 */
class  MirDim extends KalBaseTool {

    MirDim(KalPatt lp, char mirt, short vers)
    {
        super(lp,mirt,vers);
    }

    //##############################################
    // C O N F I G U R E   D I M
    //##############################################

    @Override
    void	configure()
    {
        patt.randomizeLayout(false, false);

        // set initial size here
        patt.areaW	= patt.tileW;
        if(patt.areaW < 10)
            patt.areaW	= 10;
        // Clears the lowest bit so the size is even, e.g. 15 becomes 14; the minimum of 10 stays
        // 10.
        patt.areaW	= ((patt.areaW >> 1) << 1);

        patt.areaX			= patt.offsetX;
        patt.areaY			= patt.offsetY;
    }


    //##############################################
    // E X E C U T E   D I M
    //##############################################
    @Override
    void	execute()
    {
		// Any exception from the native call is swallowed, so a failed draw leaves no trace.
		try	{NKMDoMirDim(patt.shapeOffset, patt.areaX,
			patt.areaY, patt.areaW);}
		catch(Exception e) {};
	}

	private static native void	NKMDoMirDim(short vers, int px, int py, int tm);


} // class  MirDim
