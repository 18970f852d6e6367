package com.belmeria.kalplus;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KalWindStartTest {

    @Test
    public void startShowsToolBarStatusAndRunsTheEngine() {
        KalWind wind = Robolectric.buildActivity(KalWind.class).setup().get();
        assertNotNull(wind.toolBar);
        LinearLayout row1 = wind.findViewById(R.id.KTBar1);
        LinearLayout row2a = wind.findViewById(R.id.KT2a), row2b = wind.findViewById(R.id.KT2b);
        assertEquals(17, row1.getChildCount());
        assertEquals(17, row2a.getChildCount() + row2b.getChildCount());
        TextView status = wind.findViewById(R.id.StatusMsg);
        assertEquals("Touch Effect to create a Random Effect", status.getText().toString());
        assertTrue(wind.engine.isAlive());
        assertEquals(View.VISIBLE, wind.toolBar.getVisibility());
    }
}
