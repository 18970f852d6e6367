/*
 * Base for pattern tools: construction stores the shape index and step into the shared pattern and
 * clears busy.
 */
package com.belmeria.kaleider;

public abstract class KalTool {

    KalPatt          patt;
    boolean			busy;

    KalTool(KalPatt lp, short shapeIndex, short step)
    {
        patt		= lp;
        patt.shapeIndex	= shapeIndex;
        patt.curveDir		= step;
        busy		= false;
    }

    abstract void	execute();
    abstract void	configure();
    abstract void	reset();
}
