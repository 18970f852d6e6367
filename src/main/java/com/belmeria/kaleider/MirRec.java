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
        patt.previewW= patt.tileW;
        patt.previewH= patt.tileH;
        patt.lastX= patt.offsetX;
        patt.lastY= patt.offsetY;
        // Width and height are clamped separately to at least 10 before being made even.
        if(patt.previewW < 10)
            patt.previewW= 10;
        if(patt.previewH < 10)
            patt.previewH= 10;
        // Rounds down to an even value, e.g. 23 becomes 22, so the size can be split into equal
        // halves.
        patt.previewW= ((patt.previewW>>1)<<1);
        patt.previewH= ((patt.previewH>>1)<<1);
    }


    //##############################################
    // E X E C U T E   R E C
    //##############################################
    @Override
    void	execute()
    {
		// Exceptions from the native call are swallowed; nothing reports a failed draw.
		try	{NKMDoMirRec(patt.unusedShortD, patt.lastX,
			patt.lastY, patt.previewW, patt.previewH);}
		catch(Exception e) {};
	}

	private static native void	NKMDoMirRec(short vers, int px, int py,
		int tw, int th);


} // class  MirRec
