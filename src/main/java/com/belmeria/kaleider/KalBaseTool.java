package com.belmeria.kaleider;

public abstract class KalBaseTool {

    KalPatt          patt;

    /**
     * Writes the mirror type and version into the shared pattern; execute later reads
     * shapeOffset.
     */
    KalBaseTool(KalPatt lp, char mirt, short vers)
    {
        patt		= lp;
        patt.shapeCode	 = mirt;
        patt.shapeOffset= vers;
    }

    abstract void	execute();
    abstract void	configure();
}
