/*
 * Checks small helpers and views by drawing them in native graphics mode: the Complex modulus, the
 * FFT in BaseFlashService, DimImageView's dim circle, ItemSpacingDecoration's offsets, and the two
 * music views. draw() renders a view at an exact size into a bitmap, and blank() tells whether
 * anything was drawn at all.
 */
package com.quaratro.ldsg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.quaratro.ldsg.pro.R;
import com.quaratro.ldsg.service.BaseFlashService;
import com.quaratro.ldsg.ui.DimImageView;
import com.quaratro.ldsg.ui.ItemSpacingDecoration;
import com.quaratro.ldsg.ui.MusicButtonView;
import com.quaratro.ldsg.ui.MusicPointView;
import com.quaratro.ldsg.util.Complex;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The public helpers and views.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpersTest extends AppTest {

    /**
     * The view is measured at exactly the given size, laid out at the origin and drawn into a
     * fresh ARGB_8888 bitmap, which starts fully transparent.
     */
    private static Bitmap draw(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A bitmap counts as blank only if every pixel has alpha 0; colour values are ignored.
     */
    private static boolean blank(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void modulusIsTheLengthOfTheComplexNumber() {
        // Real 3 and imaginary 4 give modulus 5; with the real part 0 it is 4.
        Complex c = new Complex(3);
        c.imag = 4;
        assertEquals(5, c.modulus());
        c.real = 0;
        assertEquals(4, c.modulus());
    }

    @Test
    public void fftFindsTheFrequenciesOfAKnownSignal() {
        // 1 + cos(2 pi 2n / 8): 8 at bin 0, 4 at bins 2 and 6, nothing elsewhere.
        Complex[] signal = new Complex[8];
        for (int n = 0; n < 8; n++) {
            signal[n] = new Complex(1 + Math.cos(2 * Math.PI * 2 * n / 8));
        }
        // The FFT works in place on the given array over 8 points, so the bins are read back from
        // signal.
        new BaseFlashService().fft(signal, 8);
        int[] expected = {8, 0, 4, 0, 0, 0, 4, 0};
        for (int k = 0; k < 8; k++) {
            assertEquals("bin " + k, expected[k], signal[k].modulus());
        }
    }

    @Test
    public void dimImageViewDrawsItsDimCircleWhenEnabled() {
        DimImageView dim = new DimImageView(app, Robolectric.buildAttributeSet().addAttribute(R.attr.dimEnabled, "true").build());
        Bitmap bitmap = draw(dim, 40, 60);
        // The centre pixel of a 40 by 60 view takes the black600 colour exactly, while (20, 2)
        // near the top edge stays transparent, so the circle sits inside the view.
        assertEquals(app.getResources().getColor(R.color.black600), bitmap.getPixel(20, 30));
        assertEquals(0, Color.alpha(bitmap.getPixel(20, 2)));
        DimImageView plain = new DimImageView(app, Robolectric.buildAttributeSet().addAttribute(R.attr.dimEnabled, "false").build());
        assertTrue(blank(draw(plain, 40, 60)));
    }

    @Test
    public void itemSpacingLeavesTheHeaderAndTheFirstRowsTopAlone() {
        RecyclerView grid = new RecyclerView(app);
        grid.setLayoutManager(new LinearLayoutManager(app));
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                holder.itemView.setMinimumHeight(10);
            }

            @Override
            public int getItemCount() {
                return 5;
            }
        });
        // Drawing once measures and lays out the five items, so getChildAt returns real children
        // for each position.
        draw(grid, 100, 100);
        ItemSpacingDecoration decoration = new ItemSpacingDecoration(8, 6);
        // Each row is left, top, right, bottom. Position 0 gets no space at all; every other
        // position gets 8 on the right. Odd positions also get 8 on the left, and positions 3 and
        // 4 get 6 on top.
        int[][] expected = {{0, 0, 0, 0}, {8, 0, 8, 0}, {0, 0, 8, 0}, {8, 6, 8, 0}, {0, 6, 8, 0}};
        for (int i = 0; i < expected.length; i++) {
            Rect offsets = new Rect();
            decoration.getItemOffsets(offsets, grid.getChildAt(i), grid, new RecyclerView.State());
            assertEquals("position " + i, new Rect(expected[i][0], expected[i][1], expected[i][2], expected[i][3]), offsets);
        }
    }

    @Test
    public void musicViewsDraw() {
        Bitmap button = draw(new MusicButtonView(app), 240, 240);
        // The button's centre is filled with exactly #5B19D0, and its corner stays transparent.
        assertEquals(Color.parseColor("#5B19D0"), button.getPixel(120, 120));
        assertEquals(0, Color.alpha(button.getPixel(2, 2)));

        MusicPointView points = new MusicPointView(app);
        // The point view draws nothing until startPlaying() and again nothing after stopPlaying().
        assertTrue(blank(draw(points, 200, 200)));
        points.startPlaying();
        assertFalse(blank(draw(points, 200, 200)));
        points.stopPlaying();
        assertTrue(blank(draw(points, 200, 200)));
    }
}
