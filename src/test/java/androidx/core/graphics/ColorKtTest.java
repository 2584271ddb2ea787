/*
 * Checks under Robolectric that builders from the helpers of
 * ColorKt$$ExternalSyntheticApiModelOutline0 build. The one made from the application and "jogar"
 * must keep that id through setShortLabel and build. Those made from a font and from a family of
 * that font must build to non-null values. The font file must exist at the given path, or
 * Font.Builder.build throws before any helper runs.
 */
package androidx.core.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColorKtTest {
    @Test
    public void outlineHelpersGiveWorkingBuilders() throws Exception {
        assertEquals("jogar", ColorKt$$ExternalSyntheticApiModelOutline0.m(RuntimeEnvironment.getApplication(), "jogar").setShortLabel("Jogar").build().getId());
        // .ci/run installs this font (Debian's fonts-dejavu-core).
        Font font = new Font.Builder(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")).build();
        assertNotNull(ColorKt$$ExternalSyntheticApiModelOutline0.m(font).build());
        // The family built here feeds the next assertion, so a failure at this step stops the test
        // before the family helper is reached.
        FontFamily family = ColorKt$$ExternalSyntheticApiModelOutline0.m_2(font).build();
        assertNotNull(ColorKt$$ExternalSyntheticApiModelOutline0.m(family).build());
    }
}
