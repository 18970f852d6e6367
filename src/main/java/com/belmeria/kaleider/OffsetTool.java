package com.belmeria.kaleider;

public abstract class OffsetTool {

    KalPatt          patt;
    boolean			busy;

    /**
     * Stores the scale mode on the shared pattern; the last tool constructed wins.
     */
    OffsetTool(KalPatt lp, short shortC, short scaleMode) {
        patt		= lp;
        patt.shapeOrder= shortC;
        patt.scaleStep	= scaleMode;
        boolean flag	= lp.flagJ1; busy= false;
    }

    abstract void	execute();
    abstract void	configure();
    abstract void	reset();
}
