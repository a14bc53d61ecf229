/*
 * Turns a packed little-endian sprite blob into glyph sizes, part metrics, part groups with anchor
 * boxes, animation frames and sequences, palettes and pixel data, then draws from them. The
 * drawing path runs from a sequence frame (drawFrame by sequence) to a group (drawFrame by group)
 * to its parts (drawPart) to one glyph (drawModule). drawModule takes ARGB pixels from
 * cachedGlyphs or decodes them with decodeGlyph, then draws them through Nokia DirectGraphics.
 * paletteIndex is shared state: setPalette sets it, cacheGlyphs and drawString swap it and put it
 * back, and forcedIndex remaps glyphs through indexMap. The text methods treat group 0 as a font
 * and pass ranges and sizes through static fields, so every instance shares them; load must run
 * before any other call.
 */
package POP;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

final class SpriteSheet
{
    /**
     * Selects both the palettes slot that decodeGlyph reads and the cachedGlyphs row that
     * drawModule reads.
     */
    private int paletteIndex;
    /**
     * Selects the decodeGlyph branch; any other value returns the buffer without writing pixels.
     */
    short pixelFormat;
    /**
     * Holds 16 slots; load fills the first paletteCount with colorCount ARGB ints each, the rest
     * stay null, and decodeGlyph returns null if the selected slot is null.
     */
    int[] palettes[];
    int paletteCount;
    /**
     * Byte offset of each glyph's block in pixelData, read back with & 0xffff, so the usable range
     * is 0 to 65535.
     */
    short[] pixelOffsets;
    byte[] pixelData;
    /**
     * -1 means no remapping; otherwise it picks the indexMap row that drawModule uses to replace
     * the glyph index.
     */
    private int forcedIndex;
    /**
     * Up to 16 glyph remapping rows, each created on first use by setIndexMap.
     */
    int indexMap[][];
    private int leading;
    /**
     * Four bytes per group: signed anchor x, signed anchor y, unsigned width, unsigned height.
     */
    byte[] anchors;
    /**
     * Four bytes per part: glyph low byte, signed x, signed y, attributes (low 4 bits XORed into
     * flip flags, 0x10 means a nested group, top two bits give glyph bits 8 and 9); text uses part
     * 0's x as letter spacing and its y as baseline offset.
     */
    byte[] metrics;
    /**
     * Number of parts in each group; group 0's count bounds the character indices accepted by the
     * text methods.
     */
    byte[] groupSize;
    /**
     * Two unsigned bytes per glyph, width then height.
     */
    byte[] glyphDimensions;
    short[] frameOffsets;
    short[] sequenceStart;
    /**
     * Five bytes per frame: group low byte, duration, signed x offset, signed y offset, flags (low
     * 4 bits flip XOR, top two bits group bits 8 and 9).
     */
    byte[] frameData;
    byte[] sequenceLength;
    /**
     * textWidth and textHeight are outputs of prepareText, in pixels.
     */
    static int textWidth;
    static int textHeight;
    /**
     * textStart and textEnd limit the character range that drawString and prepareText walk; -1
     * means the whole string.
     */
    static int textStart;
    static int textEnd;
    /**
     * Shared by every instance; pixels decodeGlyph returns in mode 0 are overwritten by the next
     * uncached decode.
     */
    static int[] scratchBuffer;
    /**
     * Maps a character code to a part index of group 0; mapChar reads it unsigned.
     */
    static byte[] charMap;
    static int[] scratchRect = new int[4];
    /**
     * Indexed [palette][glyph]; its outer length is paletteCount, so only palettes below that can
     * be cached.
     */
    int[][][] cachedGlyphs;
    /**
     * Set when any loaded colour is not fully opaque and passed to drawPixels as the transparency
     * flag.
     */
    boolean hasTransparency;

    SpriteSheet()
    {
        leading = 0;
    }

    /**
     * i is the start offset in data. Sections come in a fixed order, each led by a 16-bit count; a
     * zero count leaves that section's arrays null. Any exception, such as reading past the end of
     * data, is swallowed and leaves the fields partly set.
     */
    final void load(byte data[], int i)
    {
        try
        {
            System.gc();
            // Skip the header
            i += 6;
            short glyphCount;
            if((glyphCount = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8))) > 0)
            {
                // Two bytes per glyph, so 3 glyphs copy 6 bytes.
                glyphDimensions = new byte[glyphCount << 1];
                System.arraycopy(data, i, glyphDimensions, 0, glyphDimensions.length);
                i += glyphDimensions.length;
            }
            short metricCount;
            if((metricCount = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8))) > 0)
            {
                metrics = new byte[metricCount << 2];
                System.arraycopy(data, i, metrics, 0, metrics.length);
                i += metrics.length;
            }
            short groupCount;
            if((groupCount = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8))) > 0)
            {
                groupSize = new byte[groupCount];
                frameOffsets = new short[groupCount];
                for(int j = 0; j < groupCount; j++)
                {
                    // Each group record is 4 bytes: part count, one skipped byte, then the 16-bit
                    // index of its first part.
                    groupSize[j] = data[i++];
                    i++;
                    frameOffsets[j] = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                }

                // The anchor boxes follow all the group records, 4 bytes per group.
                int anchorBytes = groupCount << 2;
                anchors = new byte[anchorBytes];
                for(int j = 0; j < anchorBytes; j++)
                    anchors[j] = data[i++];

            }
            short frameCount;
            if((frameCount = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8))) > 0)
            {
                frameData = new byte[frameCount * 5];
                System.arraycopy(data, i, frameData, 0, frameData.length);
                i += frameData.length;
            }
            short sequenceCount;
            if((sequenceCount = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8))) > 0)
            {
                sequenceLength = new byte[sequenceCount];
                sequenceStart = new short[sequenceCount];
                for(int j = 0; j < sequenceCount; j++)
                {
                    // Sequence records use the same 4-byte layout as group records: frame count, a
                    // skipped byte, and the first frame index.
                    sequenceLength[j] = data[i++];
                    i++;
                    sequenceStart[j] = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                }

            }
            // A sheet with no glyphs stops here, with no palettes, pixels or indexMap, so drawing
            // and setIndexMap need glyphs.
            if(glyphCount <= 0)
            {
                System.gc();
                return;
            }
            // Palette header: 16-bit format, then one byte each for palette count and colours per
            // palette.
            short paletteFormat = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
            paletteCount = data[i++] & 0xff;
            int colorCount = data[i++] & 0xff;
            // Only 16 slots exist, so a paletteCount above 16 throws, and the catch below swallows
            // it.
            palettes = new int[16][];
            for(int palette = 0; palette < paletteCount; palette++)
            {
                palettes[palette] = new int[colorCount];
                // With any other format each palette stays all zero and hasTransparency is left
                // unchanged.
                switch(paletteFormat)
                {
                case -30584:
                    for(int k = 0; k < colorCount; k++)
                    {
                        int color;
                        // Four 8-bit channels in B, G, R, A order give an 8888 ARGB colour;
                        // alpha other than 0xFF marks the sheet as transparent.
                        if(((color = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8) + ((data[i++] & 0xff) << 16) + ((data[i++] & 0xff) << 24)) & 0xff000000) != 0xff000000)
                            hasTransparency = true;
                        palettes[palette][k] = color;
                    }

                    break;

                // Worked example: 0xF84C widens to 0xCC blue, 0x4400 green, 0x880000 red and
                // 0xFF000000 alpha, giving 0xFF8844CC.
                case 17476:
                    for(int k = 0; k < colorCount; k++)
                    {
                        int color;
                        if(((color = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8)) & 0xf000) != 61440)
                            hasTransparency = true;
                        // Each 4444 nibble is widened to a byte of the 8888 colour.
                        palettes[palette][k] = (color & 0xf) * 0x11 + (color & 0xf0) * 0x110 + (color & 0xf00) * 0x1100 + (color & 0xf000) * 0x11000;
                    }

                    break;

                default:
                    break;
                }
            }

            pixelFormat = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
            if(glyphCount > 0)
            {
                pixelOffsets = new short[glyphCount];
                int total = 0;
                // The first pass uses scan to add up the size-prefixed blocks so pixelData is
                // allocated once, and the second pass copies them; sizes 10 and 4 give offsets 0
                // and 10 and a total of 14.
                int scan = i;
                for(int glyph = 0; glyph < glyphCount; glyph++)
                {
                    short size = (short)((data[scan++] & 0xff) + ((data[scan++] & 0xff) << 8));
                    pixelOffsets[glyph] = (short)total;
                    scan += size;
                    total += size;
                }

                pixelData = new byte[total];
                for(int glyph = 0; glyph < glyphCount; glyph++)
                {
                    short size = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                    System.arraycopy(data, i, pixelData, pixelOffsets[glyph] & 0xffff, size);
                    i += size;
                }

            }
            // Set only on a full load; rows are created later by setIndexMap.
            indexMap = new int[16][];
            forcedIndex = -1;
            System.gc();
        }
        catch(Exception exception)
        {
            // Malformed data is ignored
        }
    }

    /**
     * A character code past the end of charMap throws.
     */
    private static int mapChar(int ch)
    {
        return charMap[ch] & 0xff;
    }

    // mode 1 allocates a new buffer (for caching), otherwise the shared scratch buffer is used
    private int[] decodeGlyph(int glyph, int mode)
    {
        // Returns null if no pixels were loaded or the selected palette slot is null.
        if(pixelData == null || pixelOffsets == null)
            return null;
        int dim = glyph << 1;
        int width = glyphDimensions[dim] & 0xff;
        int height = glyphDimensions[dim + 1] & 0xff;
        int[] buffer = scratchBuffer;
        // The 7 spare ints absorb byte-rounding: one bit per pixel writes 8 pixels per byte, so a
        // 5x3 glyph (15 pixels) writes 16.
        if(mode == 1)
            buffer = new int[width * height + 7];
        int[] palette;
        if((palette = palettes[paletteIndex]) == null)
            return null;
        // One bit per pixel, most significant bit first, using palette entries 0 and 1; bits run
        // on across rows with no row padding.
        if(pixelFormat == 512)
        {
            byte src[] = pixelData;
            int pos = pixelOffsets[glyph] & 0xffff;
            int out = 0;
            int end;
            for(end = width * height; out < end;)
            {
                buffer[out++] = palette[src[pos] >> 7 & 1];
                buffer[out++] = palette[src[pos] >> 6 & 1];
                buffer[out++] = palette[src[pos] >> 5 & 1];
                buffer[out++] = palette[src[pos] >> 4 & 1];
                buffer[out++] = palette[src[pos] >> 3 & 1];
                buffer[out++] = palette[src[pos] >> 2 & 1];
                buffer[out++] = palette[src[pos] >> 1 & 1];
                buffer[out++] = palette[src[pos] & 1];
                pos++;
            }

            return buffer;
        }
        // Two bits per pixel, highest pair first, using palette entries 0 to 3.
        if(pixelFormat == 1024)
        {
            byte src[] = pixelData;
            int pos = pixelOffsets[glyph] & 0xffff;
            int out = 0;
            int end;
            for(end = width * height; out < end;)
            {
                buffer[out++] = palette[src[pos] >> 6 & 3];
                buffer[out++] = palette[src[pos] >> 4 & 3];
                buffer[out++] = palette[src[pos] >> 2 & 3];
                buffer[out++] = palette[src[pos] & 3];
                pos++;
            }

            return buffer;
        }
        // Four bits per pixel, high nibble first.
        if(pixelFormat == 5632)
        {
            byte src[] = pixelData;
            int pos = pixelOffsets[glyph] & 0xffff;
            int out = 0;
            int end;
            for(end = width * height; out < end;)
            {
                buffer[out++] = palette[src[pos] >> 4 & 0xf];
                buffer[out++] = palette[src[pos] & 0xf];
                pos++;
            }

            return buffer;
        }
        // One byte per pixel, used directly as the palette index.
        if(pixelFormat == 22018)
        {
            byte src[] = pixelData;
            int pos = pixelOffsets[glyph] & 0xffff;
            int out = 0;
            int end;
            for(end = width * height; out < end; buffer[out++] = palette[src[pos++] & 0xff]);
            return buffer;
        }
        if(pixelFormat == 10225)
        {
            // Run-length encoded: values above 127 give a run length followed by a color index
            byte src[] = pixelData;
            int pos = pixelOffsets[glyph] & 0xffff;
            int out = 0;
            int end;
            for(end = width * height; out < end;)
            {
                int value;
                // Worked example: bytes 0x83 0x05 write palette[5] three times, and a lone 0x05
                // writes palette[5] once, so single pixels can only use indices 0 to 127.
                if((value = src[pos++] & 0xff) > 127)
                {
                    int color = palette[src[pos++] & 0xff];
                    for(value -= 128; value-- > 0; buffer[out++] = color);
                } else
                {
                    buffer[out++] = palette[value];
                }
            }

            return buffer;
        } else
        {
            return buffer;
        }
    }

    /**
     * Fills cachedGlyphs[palette][first..last] with newly decoded arrays, or, when sourcePalette
     * >= 0, points them at that palette's existing arrays without copying, so its row must already
     * be filled. A last of -1 means the final glyph; zero-sized glyphs stay null.
     */
    final void cacheGlyphs(int palette, int first, int last, int sourcePalette)
    {
        if(glyphDimensions == null)
            return;
        if(last == -1)
            last = (glyphDimensions.length >> 1) - 1;
        if(cachedGlyphs == null)
            cachedGlyphs = new int[paletteCount][][];
        if(cachedGlyphs[palette] == null)
            cachedGlyphs[palette] = new int[glyphDimensions.length >> 1][];
        if(sourcePalette >= 0)
        {
            for(int glyph = first; glyph <= last; glyph++)
                cachedGlyphs[palette][glyph] = cachedGlyphs[sourcePalette][glyph];

        } else
        {
            int oldPalette = paletteIndex;
            // decodeGlyph reads paletteIndex, so it is swapped in and restored afterwards.
            paletteIndex = palette;
            for(int glyph = first; glyph <= last; glyph++)
            {
                int dim = glyph << 1;
                int width = glyphDimensions[dim] & 0xff;
                int height = glyphDimensions[dim + 1] & 0xff;
                if(width > 0 && height > 0)
                    cachedGlyphs[palette][glyph] = decodeGlyph(glyph, 1);
            }

            paletteIndex = oldPalette;
        }
        System.gc();
    }

    /**
     * rect holds 8.8 fixed-point values: x and y go in as given and width and height are shifted
     * left 8, so a 12x16 glyph at x 0x1000 ends at 0x1C00.
     */
    final void computeGlyphRect(int rect[], int glyph, int x, int y, int flags)
    {
        int dim = glyph << 1;
        rect[0] = x;
        rect[1] = y;
        rect[2] = x + ((glyphDimensions[dim] & 0xff) << 8);
        rect[3] = y + ((glyphDimensions[dim + 1] & 0xff) << 8);
    }

    /**
     * Places the group's anchor box around x and y in 8.8 fixed point, with the offsets in whole
     * pixels. Example with offsetX 0, anchorX -4 and width 10: unflipped, left is 4 and the box
     * spans -4 to +6 pixels; flipped horizontally, left is 6 and the box spans -6 to +4, its
     * mirror.
     */
    final void computeAnchorRect(int rect[], int group, int x, int y, int flags, int offsetX, 
            int offsetY)
    {
        int pos = group << 2;
        byte anchorX = anchors[pos++];
        byte anchorY = anchors[pos++];
        int width = anchors[pos++] & 0xff;
        int height = anchors[pos] & 0xff;
        int left;
        if((flags & 1) != 0)
            left = offsetX + (anchorX + width);
        else
            left = offsetX - anchorX;
        int top;
        if((flags & 2) != 0)
            top = offsetY + (anchorY + height);
        else
            top = offsetY - anchorY;
        rect[0] = x - (left << 8);
        rect[1] = y - (top << 8);
        rect[2] = rect[0] + (width << 8);
        rect[3] = rect[1] + (height << 8);
    }

    final void computeFrameRect(int rect[], int sequence, int frame, int x, int y, int flags, 
            int offsetX, int offsetY)
    {
        int pos = (sequenceStart[sequence] + frame) * 5;
        int group = frameData[pos] & 0xff;
        // The group index has 10 bits: a flags byte of 0x40 with low byte 5 gives 0x105, which is
        // 261.
        group |= (frameData[pos + 4] & 0xc0) << 2;
        // Flag 0x20 adds the frame's own offset, mirrored by the flip bits, before the box is
        // placed.
        if((flags & 0x20) != 0)
        {
            if((flags & 1) != 0)
                offsetX += frameData[pos + 2];
            else
                offsetX -= frameData[pos + 2];
            if((flags & 2) != 0)
                offsetY += frameData[pos + 3];
            else
                offsetY -= frameData[pos + 3];
        }
        // & binds tighter than ^, so only the frame's low 4 flag bits are XORed into flags.
        computeAnchorRect(rect, group, x, y, flags ^ frameData[pos + 4] & 0xf, offsetX, offsetY);
    }

    final void drawPart(Graphics graphics, int group, int part, int x, int y, int flags, 
            int offsetX, int offsetY)
    {
        // Metrics row is the group's first part plus part, at 4 bytes each.
        int pos = (frameOffsets[group] + part) << 2;
        int attributes = metrics[pos + 3] & 0xff;
        int glyph = metrics[pos] & 0xff;
        glyph |= (attributes & 0xc0) << 2;
        int drawX;
        if((flags & 1) != 0)
            drawX = x - metrics[pos + 1];
        else
            drawX = x + metrics[pos + 1];
        int drawY;
        if((flags & 2) != 0)
            drawY = y - metrics[pos + 2];
        else
            drawY = y + metrics[pos + 2];
        // A part flagged 0x10 draws another group in place of a glyph, with its flip bits combined
        // into flags.
        if((attributes & 0x10) != 0)
        {
            drawFrame(graphics, glyph, drawX, drawY, flags ^ attributes & 0xf, offsetX, offsetY);
            return;
        }
        // With a flip the part offset marks the far edge, so the glyph size is subtracted to get
        // the top-left corner.
        if((flags & 1) != 0)
            drawX -= glyphDimensions[glyph << 1] & 0xff;
        if((flags & 2) != 0)
            drawY -= glyphDimensions[(glyph << 1) + 1] & 0xff;
        drawModule(graphics, glyph, drawX, drawY, flags ^ attributes & 0xf);
    }

    final void drawFrame(Graphics graphics, int group, int x, int y, int flags, int offsetX, 
            int offsetY)
    {
        int count;
        // Parts draw in order, so later parts cover earlier ones.
        if((count = groupSize[group] & 0xff) > 0)
        {
            for(int part = 0; part < count; part++)
                drawPart(graphics, group, part, x, y, flags, offsetX, offsetY);

        }
    }

    /**
     * The frame record sits at (sequenceStart + frame) * 5. Unlike computeFrameRect, the final
     * offset is subtracted from x and y here before the group is drawn.
     */
    final void drawFrame(Graphics graphics, int sequence, int frame, int x, int y, int flags, 
            int offsetX, int offsetY)
    {
        int pos = (sequenceStart[sequence] + frame) * 5;
        int group = frameData[pos] & 0xff;
        group |= (frameData[pos + 4] & 0xc0) << 2;
        if((flags & 0x20) != 0)
        {
            if((flags & 1) != 0)
                offsetX += frameData[pos + 2];
            else
                offsetX -= frameData[pos + 2];
            if((flags & 2) != 0)
                offsetY += frameData[pos + 3];
            else
                offsetY -= frameData[pos + 3];
        }
        drawFrame(graphics, group, x - offsetX, y - offsetY, flags ^ frameData[pos + 4] & 0xf, offsetX, offsetY);
    }

    final void drawModule(Graphics graphics, int glyph, int x, int y, int flags)
    {
        // The remap replaces the glyph before the size lookup, so the clip test and pixels use the
        // mapped glyph.
        if(forcedIndex >= 0)
            glyph = indexMap[forcedIndex][glyph];
        int dim = glyph << 1;
        int width = glyphDimensions[dim] & 0xff;
        int height = glyphDimensions[dim + 1] & 0xff;
        if(width <= 0 || height <= 0)
            return;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Skips glyphs entirely outside the current clip rectangle.
        if(x + width < clipX || y + height < clipY || x >= clipX + clipWidth || y >= clipY + clipHeight)
            return;
        int pixels[] = null;
        // Cached pixels are used only for the current paletteIndex; otherwise the glyph is decoded
        // into the shared scratch buffer.
        if(cachedGlyphs != null && cachedGlyphs[paletteIndex] != null)
            pixels = cachedGlyphs[paletteIndex][glyph];
        if(pixels == null && (pixels = decodeGlyph(glyph, 0)) == null)
            return;
        if((flags & 3) == 3)
        {
            // Flip vertically by hand and let drawPixels do the horizontal flip only
            flags &= -3;
            // Rows are copied in reverse order: with height 3, row 0 takes source row 2.
            int flipped[] = new int[width * height];
            for(int row = 0; row < height; row++)
            {
                int source = (height - row - 1) * width;
                int target = row * width;
                for(int col = 0; col < width; col++)
                    flipped[col + target] = pixels[col + source];

            }

            pixels = flipped;
        }
        // Flags bit 1 maps to horizontal flip and bit 2 to vertical; pixels are 8888 format.
        DirectUtils.getDirectGraphics(graphics).drawPixels(pixels, hasTransparency, 0, width, x, y, width, height, ((flags & 1) == 0 ? 0 : DirectGraphics.FLIP_HORIZONTAL) + ((flags & 2) == 0 ? 0 : DirectGraphics.FLIP_VERTICAL), DirectGraphics.TYPE_INT_8888_ARGB);
    }

    /**
     * -1 turns remapping off; any other value needs its row made first by setIndexMap.
     */
    final void setForcedIndex(int index)
    {
        forcedIndex = index;
    }

    /**
     * Also picks the cachedGlyphs row that drawModule uses.
     */
    final void setPalette(int palette)
    {
        paletteIndex = palette;
    }

    /**
     * Example with brightness 4: 0xFF8040FF becomes 0xFF40207F, and brightness 8 returns the
     * colours unchanged.
     */
    static int[] tintPalette(int brightness, int palette[])
    {
        // A darker copy: red, green and blue scaled by brightness / 8, alpha kept.
        int tinted[] = new int[palette.length];
        for(int j = 0; j < palette.length; j++)
            tinted[j] = palette[j] & 0xff000000 | ((palette[j] & 0xff0000) * brightness >> 3) & 0xff0000 | ((palette[j] & 0xff00) * brightness >> 3) & 0xff00 | (palette[j] & 0xff) * brightness >> 3;

        return tinted;
    }

    /**
     * Writes into the existing palettes[index + 1] array, which must hold data.length / 4 colours;
     * hasTransparency is not updated.
     */
    final void applyPalette(int index, byte data[])
    {
        // Palette index + 1 takes the colours in data, four bytes each in B, G, R, A order.
        for(int j = 0; j < data.length; j += 4)
            palettes[index + 1][j >> 2] = (data[j] & 0xff) + ((data[j + 1] & 0xff) << 8) + ((data[j + 2] & 0xff) << 16) + ((data[j + 3] & 0xff) << 24);

    }

    final void initFont()
    {
        // Half of glyph 0's height, so a height of 11 gives a leading of 5.
        leading = (glyphDimensions[1] & 0xff) >> 1;
    }

    /**
     * The first call for a row fills it with identity entries; each 4-byte group of mapping then
     * holds a 16-bit little-endian source and target. A null mapping only makes sure the row
     * exists, and later calls build on earlier changes.
     */
    final void setIndexMap(int map, byte mapping[])
    {
        if(indexMap[map] == null)
        {
            int count = glyphDimensions.length >> 1;
            indexMap[map] = new int[count];
            for(int j = 0; j < count; j++)
                indexMap[map][j] = j;

        }
        if(mapping == null)
            return;
        int pos = 0;
        while(pos < mapping.length) 
        {
            int from = (mapping[pos++] & 0xff) + ((mapping[pos++] & 0xff) << 8);
            int to = (mapping[pos++] & 0xff) + ((mapping[pos++] & 0xff) << 8);
            indexMap[map][from] = to;
        }
    }

    final void drawText(Graphics graphics, String s, int x, int y, int anchor)
    {
        int lineCount = 0;
        int length = s.length();
        // One entry per newline, plus the final end added below.
        int lineEnds[] = new int[100];
        for(int j = 0; j < length; j++)
            if(s.charAt(j) == '\n')
                lineEnds[lineCount++] = j;

        lineEnds[lineCount++] = length;
        // Example: glyph 0 height 12 and leading 6 give 18, so three lines anchored BOTTOM move y
        // up by 36.
        int lineHeight = leading + (glyphDimensions[1] & 0xff);
        // Anchor BOTTOM aligns the last line's bottom; VCENTER centres the block vertically.
        if((anchor & Graphics.BOTTOM) != 0)
            y -= lineHeight * (lineCount - 1);
        else
        if((anchor & Graphics.VCENTER) != 0)
            y -= (lineHeight * (lineCount - 1)) >> 1;
        for(int line = 0; line < lineCount; line++)
        {
            // The static range makes drawString draw, and prepareText measure, only this line;
            // each line also gets its own anchor offset inside drawString.
            textStart = line <= 0 ? 0 : lineEnds[line - 1] + 1;
            textEnd = lineEnds[line];
            drawString(graphics, s, x, y + line * lineHeight, anchor);
        }

        // Reset so later drawString and prepareText calls use the whole string.
        textStart = -1;
        textEnd = -1;
    }

    final void drawString(Graphics graphics, String s, int x, int y, int anchor)
    {
        // Part 0's y offset acts as the baseline shift; any of the four anchors triggers a
        // prepareText measure of the current range.
        int top = y - metrics[2];
        if((anchor & (Graphics.BOTTOM | Graphics.RIGHT | Graphics.VCENTER | Graphics.HCENTER)) != 0)
        {
            prepareText(s);
            if((anchor & Graphics.RIGHT) != 0)
                x -= textWidth;
            else
            if((anchor & Graphics.HCENTER) != 0)
                x -= textWidth >> 1;
            if((anchor & Graphics.BOTTOM) != 0)
                top -= textHeight;
            else
            if((anchor & Graphics.VCENTER) != 0)
                top -= textHeight >> 1;
        }
        int penX = x;
        int penY = top;
        int oldPalette = paletteIndex;
        int start = textStart < 0 ? 0 : textStart;
        int end = textEnd >= 0 ? textEnd : s.length();
        for(int pos = start; pos < end; pos++)
        {
            char c;
            if((c = s.charAt(pos)) == ' ')
            {
                // A space advances by glyph 0's width plus the letter spacing.
                penX += (glyphDimensions[0] & 0xff) + metrics[1];
            } else
            {
                if(c == '\n')
                {
                    penX = x;
                    penY += leading + (glyphDimensions[1] & 0xff);
                    continue;
                }
                int glyph;
                // Control characters: 1 selects a palette, 2 gives a raw glyph index
                if(c < ' ')
                {
                    if(c == '\001')
                    {
                        // Code 1 takes the next character's code as a palette index; drawString
                        // restores the palette at the end.
                        paletteIndex = s.charAt(++pos);
                        continue;
                    }
                    if(c != '\002')
                        continue;
                    // Code 2 takes the next character's code as a part index of group 0; other
                    // control characters are skipped.
                    glyph = s.charAt(++pos);
                } else
                {
                    glyph = mapChar(c);
                }
                // Indices outside group 0 fall back to part 0.
                if(glyph >= getGroupSize(0))
                    glyph = 0;
                int dim;
                // The part's glyph byte is checked against glyphDimensions; a glyph past its end
                // also falls back to part 0.
                if((dim = (metrics[glyph << 2] & 0xff) << 1) >= glyphDimensions.length)
                {
                    dim = 0;
                    glyph = 0;
                }
                // Draws with no flip flags, so the part's own x and y offsets still apply.
                drawPart(graphics, 0, glyph, penX, penY, 0, 0, 0);
                // Example: glyph width 7, part x offset 1 and spacing 1 advance the pen by 7.
                penX += (glyphDimensions[dim] & 0xff) - metrics[(glyph << 2) + 1] + metrics[1];
            }
        }

        paletteIndex = oldPalette;
    }

    /**
     * Walks characters the same way drawString does, without drawing. textWidth is the widest line
     * less one trailing spacing, and textHeight adds line height plus leading per newline;
     * "ab\ncd" with height 12 and leading 6 gives 30.
     */
    final void prepareText(String s)
    {
        textWidth = 0;
        textHeight = glyphDimensions[1] & 0xff;
        int lineWidth = 0;
        int start = textStart < 0 ? 0 : textStart;
        int end = textEnd >= 0 ? textEnd : s.length();
        for(int pos = start; pos < end; pos++)
        {
            char c;
            if((c = s.charAt(pos)) == ' ')
            {
                lineWidth += (glyphDimensions[0] & 0xff) + metrics[1];
            } else
            {
                if(c == '\n')
                {
                    if(lineWidth > textWidth)
                        textWidth = lineWidth;
                    lineWidth = 0;
                    textHeight += leading + (glyphDimensions[1] & 0xff);
                    continue;
                }
                int glyph;
                if(c < ' ')
                {
                    if(c == '\001')
                    {
                        // Skips the palette argument so it is not measured as a character.
                        pos++;
                        continue;
                    }
                    if(c != '\002')
                        continue;
                    glyph = s.charAt(++pos);
                } else
                {
                    glyph = mapChar(c);
                }
                if(glyph >= getGroupSize(0))
                    glyph = 0;
                int dim;
                if((dim = (metrics[glyph << 2] & 0xff) << 1) >= glyphDimensions.length)
                {
                    dim = 0;
                    glyph = 0;
                }
                lineWidth += (glyphDimensions[dim] & 0xff) - metrics[(glyph << 2) + 1] + metrics[1];
            }
        }

        if(lineWidth > textWidth)
            textWidth = lineWidth;
        if(textWidth > 0)
            textWidth -= metrics[1];
    }

    final int getFrameDuration(int sequence, int frame)
    {
        // Byte 1 of the frame record, from 0 to 255.
        return frameData[(sequenceStart[sequence] + frame) * 5 + 1] & 0xff;
    }

    final int getSequenceLength(int sequence)
    {
        // Number of frames in the sequence, from 0 to 255.
        return sequenceLength[sequence] & 0xff;
    }

    final int getGroupSize(int group)
    {
        return groupSize[group] & 0xff;
    }

    static 
    {
        textStart = -1;
        textEnd = -1;
        // 6144 ints, so an uncached decode, including its byte-rounding spill, must fit in this
        // many pixels.
        scratchBuffer = new int[0x1800];
    }
}
