/*
 * Base for pattern tools: construction writes the shape order and scale mode into the shared
 * pattern and clears busy.
 */
package com.belmeria.kaleider;

public abstract class OffsetTool {

    KalPatt          patt;
    boolean			busy;

    OffsetTool(KalPatt lp, short shapeOrder, short scaleMode) {
        patt		= lp;
        patt.shapeOrder= shapeOrder;
        patt.scaleStep	= scaleMode;
        busy= false;
    }

    abstract void	execute();
    abstract void	configure();
    abstract void	reset();
}
