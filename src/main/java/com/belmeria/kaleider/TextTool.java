/*
 * Base for pattern tools: construction sets the pattern's edge code to 0x20, stores the shape
 * variant and clears busy.
 */
package com.belmeria.kaleider;

public abstract class TextTool {

    KalPatt          patt;
    boolean			busy;

    TextTool(KalPatt lp, short shapeVariant)
    {
        patt		= lp;
        patt.edgeCode	= 0x20;
        patt.shapeVariant = shapeVariant; busy= false;
    }

    abstract void	execute();
    abstract void	configure();
    abstract void	reset();
}
