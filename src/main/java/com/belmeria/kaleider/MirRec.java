package com.belmeria.kaleider;

class  MirRec extends KalBaseTool {

    MirRec(KalPatt lp, char mirt, short vers)
    {
        super(lp,mirt,vers);
    }

    //##############################################
    // C O N F I G U R E   R E C
    //##############################################

    @Override
    void	configure()
    {
        // Unlike the other mirror tools, this passes true as the first layout flag.
        patt.randomizeLayout(true, false);

        // set initial size here
        patt.areaW= patt.tileW;
        patt.areaH= patt.tileH;
        patt.areaX= patt.offsetX;
        patt.areaY= patt.offsetY;
        // Width and height are clamped separately to at least 10 before being made even.
        if(patt.areaW < 10)
            patt.areaW= 10;
        if(patt.areaH < 10)
            patt.areaH= 10;
        // Rounds down to an even value, e.g. 23 becomes 22, so the size can be split into equal
        // halves.
        patt.areaW= ((patt.areaW>>1)<<1);
        patt.areaH= ((patt.areaH>>1)<<1);
    }


    //##############################################
    // E X E C U T E   R E C
    //##############################################
    @Override
    void	execute()
    {
		// Exceptions from the native call are swallowed; nothing reports a failed draw.
		try	{NKMDoMirRec(patt.shapeOffset, patt.areaX,
			patt.areaY, patt.areaW, patt.areaH);}
		catch(Exception e) {};
	}

	private static native void	NKMDoMirRec(short vers, int px, int py,
		int tw, int th);


} // class  MirRec
