/*
 * Robolectric tests for the text overlay and the font helpers of AndroidPluginUtil, with native
 * graphics so real glyphs are rasterized and measured. A proxy GL10 records only the texture ids
 * passed to glBindTexture, and frame() draws one frame and returns those ids, showing which text
 * entries were drawn in it. Entries must be drawn once, then again only when their text changes or
 * the GL surface is created or changed. Font state in AndroidPluginUtil is static, so releaseFont
 * resets it after every test.
 */
package com.galnenia.avabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextTest {
    /** The textures bound for drawing, as a GL10 on the engine's GL thread would see them. */
    private final List<Integer> bound = new ArrayList<Integer>();
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
            (proxy, method, args) -> {
                // Every GL call is ignored except glBindTexture, whose second argument, the
                // texture name, is recorded; the ids seen equal the text entry ids.
                if (method.getName().equals("glBindTexture")) bound.add((Integer) args[1]);
                return null;
            });

    private List<Integer> frame(ExtendedUnityPlayer player) {
        bound.clear();
        player.onDrawFrame(gl);
        // A copy is returned so the next frame's clear does not empty lists a test still holds.
        return new ArrayList<Integer>(bound);
    }

    @After
    public void releaseFont() {
        AndroidPluginUtil.ReleaseFont();
        AndroidPluginUtil.SetMonoSpaceFont(false);
    }

    @Test
    public void textEntriesAreDrawnOnceUntilChanged() {
        ExtendedUnityPlayerActivity activity = GameActivityTest.launch().get();
        ExtendedUnityPlayer player = (ExtendedUnityPlayer) activity.getContentView();
        activity.setTextEntry(5, "Score 10", 4, 8, 1, 24);
        // This overload takes a font file from the assets; drawing it loads that font, as the
        // IsLoadedFont check below shows.
        activity.setTextEntry(6, "game-font.ttf", 20, 64, 24, new String[] { "a", "b", "c" }, new int[] { 0, 1, 0 }, 3, 2);
        List<Integer> first = frame(player);
        assertEquals(2, first.size());
        assertTrue(first.contains(5) && first.contains(6));
        assertTrue(AndroidPluginUtil.IsLoadedFont());
        // With nothing changed, the second frame binds no texture.
        assertEquals(List.of(), frame(player));

        // Setting the same text again counts as no change, while new text redraws only that entry.
        activity.setTextEntry(5, "Score 10", 4, 8, 1, 24);
        assertEquals(List.of(), frame(player));
        activity.setTextEntry(5, "Score 20", 4, 8, 1, 24);
        assertEquals(List.of(5), frame(player));

        // A new surface redraws every entry, and a size change does the same.
        player.onSurfaceCreated(gl, null);
        assertEquals(2, frame(player).size());
        player.onSurfaceChanged(gl, 640, 480);
        assertEquals(2, frame(player).size());

        activity.removeTextEntry(6);
        // After removal only entry 5 remains to redraw.
        player.onSurfaceChanged(gl, 640, 480);
        assertEquals(List.of(5), frame(player));
    }

    @Test
    public void rasterHoldsWhiteTextOnTransparent() {
        // The raster is row-major, width times height ints, so pixel (x, y) sits at y * 64 + x.
        int[] pixels = AndroidPluginUtil.CreateTextRaster(64, 32, 24, "Hi", true);
        assertEquals(64 * 32, pixels.length);
        int white = 0;
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 64; x++) {
                int p = pixels[y * 64 + x];
                // A pixel is either fully zero or has white RGB; only its alpha varies at glyph
                // edges.
                assertTrue(p == 0 || (p & 0xFFFFFF) == 0xFFFFFF);
                if (p != 0) {
                    white++;
                    assertTrue("text stays left of its width", x < 40);
                }
            }
        }
        assertTrue(white > 20);
    }

    @Test
    public void measureGrowsWithText() {
        float one = AndroidPluginUtil.MeasureText("M", 20, true);
        assertTrue(one > 2.0f);
        assertTrue(AndroidPluginUtil.MeasureText("MMM", 20, true) > one * 2);
        // Null text measures as zero width instead of throwing.
        assertEquals(0.0f, AndroidPluginUtil.MeasureText(null, 20, true), 0.0f);
    }

    @Test
    public void fontLoadsFromAssetsAndMonoSpaceReportsState() {
        GameActivityTest.launch();
        // A font file absent from the assets leaves no font loaded.
        AndroidPluginUtil.LoadFont("missing.ttf");
        assertFalse(AndroidPluginUtil.IsLoadedFont());
        // Width measured with the system font, kept to compare against the loaded one.
        float system = AndroidPluginUtil.MeasureText("iiii", 20, false);
        AndroidPluginUtil.LoadFont("game-font.ttf");
        assertTrue(AndroidPluginUtil.IsLoadedFont());
        // The loaded font is monospaced: "iiii" measures as wide as "MMMM" with it, not with the system one.
        assertEquals(AndroidPluginUtil.MeasureText("MMMM", 20, false), AndroidPluginUtil.MeasureText("iiii", 20, false), 0.01f);
        assertTrue(system < AndroidPluginUtil.MeasureText("iiii", 20, false));
        AndroidPluginUtil.ReleaseFont();
        assertFalse(AndroidPluginUtil.IsLoadedFont());

        // The system's monospace font measures "i" as wide as "M", so the flag stays on and drawing uses it.
        assertTrue(AndroidPluginUtil.SetMonoSpaceFont(true));
        assertEquals(AndroidPluginUtil.MeasureText("M", 20, false), AndroidPluginUtil.MeasureText("i", 20, false), 0.01f);
        // SetMonoSpaceFont returns the flag's new state, so switching it off gives false.
        assertFalse(AndroidPluginUtil.SetMonoSpaceFont(false));
    }
}
