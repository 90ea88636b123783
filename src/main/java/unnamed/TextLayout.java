/*
 * Breaks a string into positioned Glyph pieces that fit a pixel width, using the fonts, line
 * height and icon size held on MainCanvas. After trimming outer spaces and line breaks, layout
 * walks the text once and cuts runs at spaces, newlines, markup tags and recognised smileys. Each
 * run goes to layoutLine, which wraps or hyphenates it with findBreak and returns the updated pen
 * position. Smileys become icon glyphs, and with markup on, style tags switch fonts while font
 * color tags push and pop colors on a stack. Lines are then aligned by alignLine, and the height
 * is taken from the last glyph.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextLayout {

    /**
     * The trimmed source text, used by textOf and equals instead of the glyphs.
     */
    private final String text;
    /**
     * Pieces in placement order; a line is a run of consecutive glyphs sharing the same top.
     */
    public final Glyph[] lines;
    /**
     * Top of the last glyph plus one line height, or 0 when there are no glyphs.
     */
    public final int height;

    private TextLayout(String text, Glyph[] lines, int height) {
        this.text = text;
        this.lines = lines;
        this.height = height;
    }

    /**
     * Defaults to left alignment and color 0.
     */
    public static TextLayout layout(String text, int width, int fontIndex, boolean markup) {
        return layout(text, width, fontIndex, markup, Graphics.LEFT, 0);
    }

    /**
     * Defaults to color 0.
     */
    public static TextLayout layout(String text, int width, int fontIndex, boolean markup, int alignment) {
        return layout(text, width, fontIndex, markup, alignment, 0);
    }

    /**
     * Returns null for null or empty text and for any exception thrown during layout, so callers
     * must handle null. A width of 0 or less turns off wrapping. fontIndex indexes
     * MainCanvas.fonts; markup sets bit 1 for bold, 2 for italic and 4 for underline on it.
     */
    public static TextLayout layout(String text, int width, int fontIndex, boolean markup, int alignment, int color) {
        try {
            if (text == null || text.length() == 0)
                return null;

            // For example 10 becomes 2; a negative index fails on the font lookup and yields null.
            if (fontIndex > 7)
                fontIndex = fontIndex % 8;

            int n = text.length();

            boolean trim = true;
            int from = 0;
            int to = n - 1;
            // An alignment that is not exactly LEFT, HCENTER or RIGHT is reduced by its bits, with
            // HCENTER taking priority over RIGHT, so LEFT|TOP becomes LEFT and HCENTER|TOP becomes
            // HCENTER.
            switch (alignment) {
                case Graphics.LEFT:
                case Graphics.HCENTER:
                case Graphics.RIGHT:
                    break;
                default:
                    if ((alignment & Graphics.HCENTER) == Graphics.HCENTER)
                        alignment = Graphics.HCENTER;
                    else {
                        if ((alignment & Graphics.RIGHT) == Graphics.RIGHT)
                            alignment = Graphics.RIGHT;
                        else
                            alignment = Graphics.LEFT;
                    }
            }
            // Finds the first character that is not a space, newline or carriage return; if there
            // is none, from stays 0.
            for (int x = 0; trim && x < n; ++x) {
                switch (text.charAt(x)) {
                    case ' ':
                    case '\n':
                    case '\r':
                        break;
                    default: {
                        from = x;
                        trim = false;
                    }
                }
            }
            trim = true;
            // Scans back only to from+1, so the character at from is never trimmed. For example "
            // ab \n" gives from 2, to 3 and the text "ab".
            for (int x = to; trim && x > from; --x) {
                switch (text.charAt(x)) {
                    case ' ':
                    case '\n':
                    case '\r':
                        break;
                    default:
                        to = x;
                        trim = false;
                }
            }
            if (from > 0 || to < n - 1) {
                text = text.substring(from, to + 1);
                n = text.length();
            }

            // baseIndex keeps the starting style so close tags restore its bits rather than
            // clearing them.
            Font font = MainCanvas.fonts[fontIndex];
            int baseIndex = fontIndex;

            Vector<Glyph> glyphs = new Vector<>();
            // The color stack exists only with markup, and the tag branch that uses it runs only
            // with markup.
            Stack<Integer> stack = markup ? new Stack<Integer>() : null;

            int bold = 1;
            // start marks the beginning of the run not yet emitted, and space is the last space
            // inside it, or -1 for none. left and top are the pen position in pixels for the next
            // glyph.
            int start = 0;
            int space = -1;
            int left = 0;
            int top = 0;
            // icon code of a recognised smiley and the index of its last character
            char sign = 0;
            int signEnd = 0;
            for (int x = 0; x < n; ++x) {
                // end begins at the current index; the smiley cases move it past an optional '-'
                // nose.
                int end = (sign > 0) ? signEnd : x;
                char ch = text.charAt(x);
                switch (ch) {
                    // A tag first flushes the pending run in the old style, then searches for the
                    // closing '>'. An unclosed tag stops layout, so the rest of the text is
                    // dropped.
                    case '<': {
                        if (!markup)
                            break;
                        if (end > start) {
                            int[] values = layoutLine(glyphs, text, font, start, end, space, left, top, width, color);
                            left = values[0];
                            top = values[1];
                        }
                        int close = -1;
                        for (int y = end; close == -1 && y < n; ++y) {
                            if (text.charAt(y) == '>')
                                close = y;
                        }
                        if (close == -1) {
                            start = n;
                            x = n;
                            break;
                        }
                        // Only the first character after '<' selects the tag. Any tag starting
                        // with b sets bold, i sets italic and u sets underline. A tag starting
                        // with f is searched for a color, and '/' closes a tag. Other tags are
                        // removed with no style change.
                        switch (text.charAt(end + 1)) {
                            case 'F':
                            case 'f': {
                                // <font ... color=rrggbb>: the previous color is kept for </font>
                                boolean found = false;
                                // The nested switches match the letters of "color" in either case.
                                // The value begins at the next hex digit and runs while characters
                                // are hex digits, so color=#ff0000 gives 0xff0000 and pushes the
                                // previous color. With no hex digit before '>', nothing is pushed
                                // and the color stays.
                                for (int y = end + 2; !found && y < close; ++y) {
                                    switch (text.charAt(y)) {
                                        case 'C':
                                        case 'c': {
                                            switch (text.charAt(y + 1)) {
                                                case 'O':
                                                case 'o': {
                                                    switch (text.charAt(y + 2)) {
                                                        case 'L':
                                                        case 'l': {
                                                            switch (text.charAt(y + 3)) {
                                                                case 'O':
                                                                case 'o': {
                                                                    switch (text.charAt(y + 4)) {
                                                                        case 'R':
                                                                        case 'r': {
                                                                            found = true;
                                                                            y += 5;
                                                                            while (y < close && !isHexDigit(text.charAt(y)))
                                                                                ++y;
                                                                            if (y < close) {
                                                                                int hexEnd = y;
                                                                                while (isHexDigit(text.charAt(hexEnd)))
                                                                                    ++hexEnd;
                                                                                stack.push(new Integer(color));
                                                                                color = Integer.parseInt(text.substring(y, hexEnd), 16);
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                            case 'b':
                            case 'B':
                                // Opening tags OR a style bit into fontIndex, so styles combine;
                                // for example index 0 with <b><i> becomes 3.
                                font = MainCanvas.fonts[(fontIndex |= 1)];
                                break;
                            case 'i':
                            case 'I':
                                font = MainCanvas.fonts[(fontIndex |= 2)];
                                break;
                            case 'u':
                            case 'U':
                                font = MainCanvas.fonts[(fontIndex |= 4)];
                                break;
                            case '/': {
                                switch (text.charAt(end + 2)) {
                                    case 'F':
                                    case 'f':
                                        // </font> needs the full word and a non-empty stack. It
                                        // restores the color pushed by the matching opening tag,
                                        // so nested colors unwind in order.
                                        if (n > end + 6 && (text.charAt(end + 3) == 'O' || text.charAt(end + 3) == 'o') &&
                                                (text.charAt(end + 4) == 'N' || text.charAt(end + 4) == 'n') &&
                                                (text.charAt(end + 5) == 'T' || text.charAt(end + 5) == 't') && stack.size() > 0)
                                            color = stack.pop();
                                        break;
                                    // a close tag gives back the base style
                                    case 'b':
                                    case 'B':
                                        // Clears only this tag's bit and copies that bit back from
                                        // baseIndex, so a bold base stays bold. For example base 1
                                        // with <i> gives 3, and </b> keeps it at 3.
                                        font = MainCanvas.fonts[(fontIndex = (fontIndex & ~1) | (baseIndex & 1))];
                                        break;
                                    case 'i':
                                    case 'I':
                                        font = MainCanvas.fonts[(fontIndex = (fontIndex & ~2) | (baseIndex & 2))];
                                        break;
                                    case 'u':
                                    case 'U':
                                        font = MainCanvas.fonts[(fontIndex = (fontIndex & ~4) | (baseIndex & 4))];
                                        break;
                                }

                            }
                            break;
                        }
                        // One space right after the tag is consumed. It adds a space width to the
                        // pen only when something already sits on the line, so a tag at the start
                        // of a line causes no indent.
                        if (n > close + 1 && text.charAt(close + 1) == ' ') {
                            x = close + 1;
                            if (left > 0)
                                left += font.charWidth(' ');
                        } else
                            x = close;
                        // The next run begins after the tag, and the earlier break point is
                        // forgotten because that text is already emitted.
                        start = x + 1;
                        space = -1;
                    }
                    break;
                    // ";)" with an optional '-' nose is recorded as a pending icon. Its code and
                    // the index of its last character are handled after the switch.
                    case ';': {
                        if (n > end + 1 && text.charAt(end + 1) == '-')
                            ++end;
                        if (n > end + 1) {
                            switch (text.charAt(end + 1)) {
                                case ')':
                                    sign = '+';
                                    signEnd = end + 1;
                                    break;
                            }
                        }
                    }
                    break;
                    // Each sequence after ':', optionally with a '-' nose, maps to its own icon
                    // code; ":'(" needs three characters. Any other sequence leaves the colon as
                    // plain text.
                    case ':': {
                        if (n > end + 1 && text.charAt(end + 1) == '-')
                            ++end;
                        if (n > end + 1) {
                            switch (text.charAt(end + 1)) {
                                case 's':
                                    sign = '0';
                                    signEnd = end + 1;
                                    break;
                                case '|':
                                    sign = '/';
                                    signEnd = end + 1;
                                    break;
                                case '\'':
                                    if (n > end + 2 && text.charAt(end + 2) == '(') {
                                        sign = '1';
                                        signEnd = end + 2;
                                    }
                                    break;
                                case 'D':
                                    sign = '*';
                                    signEnd = end + 1;
                                    break;
                                case '@':
                                    sign = '.';
                                    signEnd = end + 1;
                                    break;
                                case '$':
                                    sign = '2';
                                    signEnd = end + 1;
                                    break;
                                case '(':
                                    sign = ')';
                                    signEnd = end + 1;
                                    break;
                                case 'P':
                                    sign = ',';
                                    signEnd = end + 1;
                                    break;
                                case ')':
                                    sign = '(';
                                    signEnd = end + 1;
                                    break;
                            }
                        }
                    }
                    break;
                    case '8': {
                        if (n > end + 1 && text.charAt(end + 1) == '-')
                            ++end;
                        if (n > end + 1 && text.charAt(end + 1) == ')') {
                            // "8)" only counts as a smiley after a space, a period or at the very beginning
                            boolean good = x == 0 || end + 1 - x == 2 || x == start && glyphs.size() == 0;
                            if (!good) {
                                char prev;
                                if (x == start) {
                                    String text2 = glyphs.lastElement().text;
                                    prev = text2 != null && text2.length() > 0 ? text2.charAt(text2.length() - 1) : ' ';
                                } else
                                    prev = text.charAt(x - 1);
                                switch (prev) {
                                    case ' ':
                                    case '.':
                                        good = true;
                                        break;
                                }
                            }
                            if (good) {
                                sign = '-';
                                signEnd = end + 1;
                            }
                        }
                    }
                    break;
                    // A space is where wrapping is decided. If the run up to here no longer fits
                    // the room left, the text up to the previous space is emitted and a new line
                    // starts after it. With no earlier space, the word is moved down or, if wider
                    // than the whole width, hyphenated. A run that still fits just records this
                    // space as the latest break point.
                    case ' ':
                        if (width > 0 && font.substringWidth(text, start, x - start) > width - left)
                            if (space > -1) {
                                // Passing -1 keeps layoutLine from splitting this piece at a space
                                // of its own. The next run then starts after the old space, and
                                // this space becomes its break point.
                                int[] values = layoutLine(glyphs, text, font, start, space, -1, left, top, width, color);
                                left = 0;
                                top = values[1] + MainCanvas.lineHeight;
                                start = space + 1;
                                space = x;
                            } else {
                                // A word that is merely too long for the remaining room is moved
                                // to a fresh line by the lines below; only a word wider than the
                                // full width is cut.
                                if (font.substringWidth(text, start, x - start) > width) {
                                    if (left > 0)
                                        top += MainCanvas.lineHeight;
                                    // Each piece is cut by findBreak, gets a trailing hyphen and
                                    // its own line at left 0, and cutting repeats until the
                                    // remainder fits the width.
                                    do {
                                        int index = findBreak(text, font, start, x, width);
                                        Glyph glyph = new Glyph(text.substring(start, index) + '-', 0, top, fontIndex, color);
                                        glyphs.addElement(glyph);
                                        start = index;
                                        top += MainCanvas.lineHeight;
                                    }
                                    while (font.substringWidth(text, start, x - start) > width);
                                    // the rest of the word goes on the line after the last piece
                                    top -= MainCanvas.lineHeight;
                                    space = -1;
                                }
                                left = 0;
                                top += MainCanvas.lineHeight;
                            }
                        else
                            space = x;
                        break;
                    // A newline emits the pending run, or advances one line when nothing is
                    // pending, so blank lines keep their height.
                    case '\n':
                        if (x > start) {
                            int[] values = layoutLine(glyphs, text, font, start, x, space, left, top, width, color);
                            top = values[1] + MainCanvas.lineHeight;
                        } else
                            top += MainCanvas.lineHeight;
                        left = 0;
                        start = x + 1;
                        space = -1;
                        break;
                }

                // Flushes the text before the icon and wraps if an icon no longer fits the room
                // left. It then adds a glyph with null text and fontIndex -1 whose last argument
                // is the icon code, advances left by iconHeight, and resumes after the smiley's
                // last character.
                if (sign > 0) {
                    if (x > start) {
                        int[] values = layoutLine(glyphs, text, font, start, x, space, left, top, width, color);
                        left = values[0];
                        top = values[1];
                    }
                    if (width > 0 && MainCanvas.iconHeight > width - left) {
                        left = 0;
                        top += MainCanvas.lineHeight;
                    }
                    Glyph glyph = new Glyph(null, left, top, -1, sign);
                    glyphs.addElement(glyph);
                    left += MainCanvas.iconHeight;
                    x = signEnd;
                    start = x + 1;
                    sign = 0;
                }
            }
            // Emits whatever remains after the last break; the height below comes from the glyphs'
            // tops, not from this top.
            if (start < n) {
                int[] values = layoutLine(glyphs, text, font, start, n, space, left, top, width, color);
                top = values[1] + MainCanvas.lineHeight;
            }
            Glyph[] glyphs2 = new Glyph[glyphs.size()];
            glyphs.copyInto(glyphs2);
            int height = 0;
            // For example a last glyph at top 28 with lineHeight 14 gives height 42.
            if (glyphs2.length > 0)
                height = glyphs2[glyphs2.length - 1].top + MainCanvas.lineHeight;
            // Glyphs are grouped into lines by equal top values, relying on their top-to-bottom
            // order. Each group is aligned when a new top appears, and the last group after the
            // loop.
            if (alignment != Graphics.LEFT) {
                int y = -1;
                start = -1;
                space = -1;
                for (int x = 0; x < glyphs2.length; ++x) {
                    if (glyphs2[x].top != y) {
                        if (start != -1)
                            alignLine(glyphs2, start, x - 1, alignment, width);
                        start = x;
                        y = glyphs2[x].top;
                    }
                }
                alignLine(glyphs2, start, glyphs2.length - 1, alignment, width);
            }
            return new TextLayout(text, glyphs2, height);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Places text[start, end) at the pen and returns the new {left, top}. On overflow, text before
     * an inner space stays on the current line and the rest moves down. A rest wider than the full
     * width is hyphenated. Otherwise the run moves down only if a glyph already sits on this line,
     * and it continues at left 0. Text glyphs store font.getStyle() as their font index, which
     * alignLine uses to look up MainCanvas.fonts.
     */
    private static int[] layoutLine(Vector<Glyph> glyphs, String text, Font font, int start, int end, int space, int left, int top, int width, int color) {
        if (end > start) {
            int length;
            length = font.substringWidth(text, start, end - start);
            if (width > 0 && length > width - left) {
                // For example, with width 100, left 60 and a 70-pixel run "ab cd", "ab" stays at
                // left 60 and "cd" goes to the next line at left 0.
                if (space > start) {
                    Glyph glyph = new Glyph(text.substring(start, space), left, top, font.getStyle(), color);
                    glyphs.addElement(glyph);
                    top += MainCanvas.lineHeight;
                    start = space + 1;
                    length = font.substringWidth(text, start, end - start);
                }
                if (length > width) {
                    do {
                        int index = findBreak(text, font, start, end, width);
                        Glyph glyph = new Glyph(text.substring(start, index) + '-', left, top, font.getStyle(), color);
                        glyphs.addElement(glyph);
                        top += MainCanvas.lineHeight;
                        start = index;
                    }
                    while (font.substringWidth(text, start, end - start) > width);
                }
                else if (left > 0 && glyphs.size() > 0 && glyphs.lastElement().top == top)
                    top += MainCanvas.lineHeight;
                left = 0;
                length = font.substringWidth(text, start, end - start);
            }
            Glyph glyph = new Glyph(text.substring(start, end), left, top, font.getStyle(), color);
            glyphs.addElement(glyph);
            left += length;
        }
        return new int[]{left, top};
    }

    /**
     * Returns the cut index so that text[start, index) plus a hyphen fits the width, which keeps
     * the callers' do-while loops advancing. The search starts four characters before end and
     * steps back one character at a time. For example start 0 and end 10 begin at 6, so a piece
     * holds at most six characters even if more would fit.
     */
    private static int findBreak(String text, Font font, int start, int end, int width) {
        end -= 4;
        width -= font.charWidth('-');
        while (end > start && font.substringWidth(text, start, end - start) > width)
            --end;
        // a piece holds at least one character
        return end > start ? end : start + 1;
    }

    /**
     * Shifts glyphs[start..end] of one line, measuring text with each glyph's font and icons as
     * iconHeight. HCENTER adds half the free width to each left, so 40 px of glyphs in width 100
     * move by 30. RIGHT packs glyphs against the right edge from the last one backward, which
     * drops any gaps between them. Other values leave the line as placed.
     */
    private static void alignLine(Glyph[] glyphs, int start, int end, int justification, int width) {
        int sum, x;
        Glyph glyph;
        switch (justification) {
            case Graphics.HCENTER: {
                sum = 0;
                for (x = start; x <= end; ++x) {
                    glyph = glyphs[x];
                    if (glyph.fontIndex == -1)
                        sum += MainCanvas.iconHeight;
                    else
                        sum += MainCanvas.fonts[glyph.fontIndex].stringWidth(glyph.text);
                }
                sum = (width - sum) / 2;
                for (x = start; x <= end; ++x)
                    glyphs[x].left += sum;
            }
            break;
            case Graphics.RIGHT: {
                sum = width;
                for (x = end; x >= start; --x) {
                    glyph = glyphs[x];
                    if (glyph.fontIndex == -1)
                        sum -= MainCanvas.iconHeight;
                    else
                        sum -= MainCanvas.fonts[glyph.fontIndex].stringWidth(glyph.text);
                    glyph.left = sum;
                }
            }
            break;
        }
    }

    public static boolean isHexDigit(char ch) {
        return (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F');
    }

    /**
     * Maps a null layout to the empty string, which layout turns back into null when Match.copy
     * rebuilds a name.
     */
    public static String textOf(TextLayout layout) {
        if (layout == null)
            return "";
        return layout.text;
    }

    /**
     * Compares trimmed source text only, so layouts of the same text with different width, font or
     * alignment are equal.
     */
    public boolean equals(Object o) {
        boolean eq = false;
        if (o != null) {
            if (this == o)
                eq = true;
            else {
                if (o instanceof TextLayout)
                    eq = textOf(this).equals(textOf((TextLayout)o));
            }
        }
        return eq;
    }
}
