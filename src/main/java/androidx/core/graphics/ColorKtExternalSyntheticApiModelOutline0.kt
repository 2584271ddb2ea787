/*
 * Exposes static methods that each return a new platform builder made from their arguments: a font
 * builder started from an existing font, a typeface fallback builder from a font family, a font
 * family builder from a font, and a shortcut builder from a context and id; the three no-argument
 * methods do nothing.
 */
package androidx.core.graphics

import android.content.Context
import android.content.pm.ShortcutInfo
import android.graphics.Typeface
import android.graphics.fonts.Font
import android.graphics.fonts.FontFamily

class `ColorKt$$ExternalSyntheticApiModelOutline0` {
    companion object {
        @JvmStatic
        fun m() {
            // This space intentionally left blank.
        }

        @JvmStatic
        fun m(font: Font): Font.Builder {
            return Font.Builder(font)
        }

        @JvmStatic
        fun m(family: FontFamily): Typeface.CustomFallbackBuilder {
            return Typeface.CustomFallbackBuilder(family)
        }

        /**
         * Named m_2 rather than m because m(font: Font) already exists, and two functions with the
         * same name and parameter types cannot coexist.
         */
        @JvmStatic
        fun m_2(font: Font): FontFamily.Builder {
            return FontFamily.Builder(font)
        }

        @JvmStatic
        fun m(context: Context, id: String): ShortcutInfo.Builder {
            return ShortcutInfo.Builder(context, id)
        }

        @JvmStatic
        fun `m$1`() {
            // This space intentionally left blank.
        }

        @JvmStatic
        fun `m$2`() {
            // This space intentionally left blank.
        }
    }
}
