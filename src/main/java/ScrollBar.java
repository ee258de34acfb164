/*
 * Lays text out into GameScreen's wrapped-line pages and paints it as plain centred lines or
 * inside a framed, scrollable box with up and down arrows. setup must run before paint, because it
 * wraps the text and sets pageIndex, width and contentHeight. The boxed styles paint their text by
 * temporarily switching style to 0, calling paint recursively, then restoring the style.
 * thumbRatio gives the scroll position, and a negative scrollOffset switches to page 15, centred
 * in the box with no arrows.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollBar
{
    /**
     * Low 4 bits pick the layout in paint: 0 plain lines, 2 framed box, 3 popup with text, 10
     * popup frame only.
     */
    public int style;
    public int width;
    /**
     * Pixel height of the wrapped page: lineHeight times its line count.
     */
    public int contentHeight;

    /**
     * Text colour for style 0; styles 2 and 3 overwrite it before their recursive paint.
     */
    public int color;
    public int focusColor;
    /**
     * Scroll position in 1/256ths of the content height; in the popup styles, values below 4 also
     * limit the box to that many quarters of its height.
     */
    public int thumbRatio;
    /**
     * Only its sign is read here: negative shows page 15 centred with no arrows.
     */
    public int scrollOffset;

    private GameScreen canvas;
    /**
     * Index into GameScreen.itemLabels of the page the text was wrapped into.
     */
    private int pageIndex;
    
    public ScrollBar(GameScreen owner)
    {
        this.canvas = owner;
    }
    
    /** Wraps the text into the given page and stores the layout parameters. */
    public final void setup(int textKey, int pageParam, int styleFlags, int barWidth)
    {
        String str = canvas.lookupString(textKey);
        // String key 411 is wrapped into page 15 at the same width, so paint can switch to it when
        // scrollOffset is negative.
        GameScreen.wrapText(canvas.lookupString(411), 15, barWidth);
        GameScreen.wrapText(str, pageParam, barWidth);
        style = styleFlags;
        pageIndex = pageParam;
        width = barWidth;
        contentHeight = GameScreen.lineHeight * GameScreen.itemLabels[pageParam].length;
    }
    
    /**
     * barY is used as the left x and viewHeight as the top y; the clip is saved on entry and
     * restored at the end, since each case narrows it.
     */
    public final void paint(Graphics g, int barY, int viewHeight)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int page = scrollOffset < 0 ? 15 : pageIndex;
        int totalHeight = scrollOffset < 0 ? GameScreen.lineHeight * GameScreen.itemLabels[page].length : contentHeight;
        switch (style & 15)
        {
            // Plain centered text lines
            case 0:
                g.clipRect(barY, viewHeight, width, totalHeight);
                g.setColor(color);
                for (int i = 0; i < GameScreen.itemLabels[page].length; i++)
                {
                    // Draws only lines whose top lies within one line of the saved clip, skipping
                    // text outside it.
                    if (viewHeight > clipY - GameScreen.lineHeight - 1 && viewHeight < clipY + clipH + 1)
                    {
                        // Anchor 17 is TOP | HCENTER, centring each line on the column.
                        GameScreen.drawTextIfVisible(g, GameScreen.itemLabels[page][i], barY + (width >> 1), viewHeight, 17);
                    }
                    viewHeight += GameScreen.lineHeight;
                }
                break;
                
            // Framed box above the bottom image
            case 2:
            {
                // The box's text area is at most 204 minus the bottom image's height; taller text
                // scrolls.
                int visibleHeight = totalHeight > 204 - GameScreen.bottomImage.getHeight() ? 204 - GameScreen.bottomImage.getHeight() : totalHeight;
                // Converts thumbRatio to pixels; example: totalHeight 400 and thumbRatio 128 give
                // 200.
                int thumbH = thumbRatio * totalHeight >> 8;
                int boxX = (176 - width) >> 1;
                // Places the text area so it ends 2 pixels below the top of the bottom image.
                int boxY = 208 - visibleHeight - GameScreen.bottomImage.getHeight() + 2;
                // Four passes draw a 4-pixel border on each side, black except the second ring
                // from the outside, which is grey.
                for (int i = 0; i < 4; i++)
                {
                    g.setColor(i != 1 ? 0 : 0xbdbdbd);
                    g.drawLine(boxX + 2, boxY + i - 4, boxX + width - 2, boxY + i - 4);
                    g.drawLine(boxX + 2, boxY + visibleHeight + 3 - i, boxX + width - 2, boxY + visibleHeight + 3 - i);
                    g.drawLine(boxX + i - 4, boxY + 2, boxX + i - 4, boxY + visibleHeight - 2);
                    g.drawLine(boxX + width + 3 - i, boxY + 2, boxX + width + 3 - i, boxY + visibleHeight - 2);
                }
                // Frame corners
                g.drawImage(GameScreen.topLeftCornerImage, boxX - 4, boxY - 4, 20);
                g.drawImage(GameScreen.topRightCornerImage, boxX + width - 2, boxY - 4, 20);
                g.drawImage(GameScreen.bottomLeftCornerImage, boxX - 4, boxY + visibleHeight - 2, 20);
                g.drawImage(GameScreen.bottomRightCornerImage, boxX + width - 2, boxY + visibleHeight - 2, 20);
                g.drawImage(GameScreen.keyImage, 35, boxY + visibleHeight + 2, 20);
                g.clipRect(boxX, boxY, width, visibleHeight);
                g.setColor(0x000000);
                g.fillRect(boxX, boxY, width, totalHeight);
                int drawY = boxY + visibleHeight;
                // Example: totalHeight 400 and visibleHeight 100 show the down arrow while
                // thumbRatio is below 224 and the up arrow once thumbH passes 50.
                boolean canScrollDown = thumbRatio < (totalHeight - (visibleHeight >> 1) << 8) / totalHeight;
                boolean canScrollUp = thumbH > visibleHeight >> 1;
                if (totalHeight <= visibleHeight || scrollOffset < 0)
                {
                    canScrollUp = canScrollDown = false;
                }
                // Shift the text so the scrolled position stays visible
                if (thumbH > visibleHeight >> 1)
                {
                    // Example: thumbH 200 with visibleHeight 100 shifts the text up 150, capped at
                    // totalHeight - visibleHeight so the last line stays at the bottom.
                    int offset = thumbH - (visibleHeight >> 1);
                    if (offset > totalHeight - visibleHeight)
                    {
                        offset = totalHeight - visibleHeight;
                    }
                    boxY -= offset;
                }
                // Paints white text through the style 0 case, then restores style 2; a negative
                // scrollOffset centres the text on the box's middle instead of scrolling.
                style = 0;
                color = 0xffffff;
                paint(g, boxX, scrollOffset >= 0 ? boxY : drawY - (visibleHeight + totalHeight >> 1));
                style = 2;
                // drawArrows resets the clip, so the bottom image below is drawn unclipped.
                drawArrows(g, boxX, drawY - 2, width - 1, 0x000000, 0xffffff, 0xbdbdbd, canScrollUp, canScrollDown);
                g.setClip(0, 0, 176, 208);
                g.drawImage(GameScreen.bottomImage, 0, 208 - GameScreen.bottomImage.getHeight(), 20);
                break;
            }
            
            // Popup box, centered when no position is given
            case 3:
            case 10:
            {
                // Text height is capped at 176; example: thumbRatio 2 draws the box at half of
                // that.
                int visibleLines = totalHeight > 176 ? 176 : totalHeight;
                int thumbH = thumbRatio * totalHeight >> 8;
                int thumbPixels;
                if (thumbRatio < 4)
                {
                    thumbPixels = visibleLines * thumbRatio >> 2;
                }
                else
                {
                    thumbPixels = visibleLines;
                }

                // Zero coordinates mean centred: x from the width, y from the box height.
                if (barY == 0)
                {
                    barY = (176 - width) >> 1;
                }
                if (viewHeight == 0)
                {
                    viewHeight = 208 - visibleLines >> 1;
                }

                // Top border tiles
                for (int i = 0; i < width + 8; i += 8)
                {
                    // Each 8-pixel tile is clipped from borderImage drawn 8 pixels to its left,
                    // then the saved clip is restored for the next tile.
                    g.clipRect(barY + i - 4, viewHeight - 9, 8, 7);
                    g.drawImage(GameScreen.borderImage, barY + i - 12, viewHeight - 9, 20);
                    g.setClip(clipX, clipY, clipW, clipH);
                }

                // The left and right end caps are 12-pixel-wide clips of the same image.
                g.clipRect(barY - 12, viewHeight - 9, 12, 7);
                g.drawImage(GameScreen.borderImage, barY - 12, viewHeight - 9, 20);
                g.setClip(clipX, clipY, clipW, clipH);
                g.clipRect(barY + width + 4, viewHeight - 9, 12, 7);
                g.drawImage(GameScreen.borderImage, barY + width - 12, viewHeight - 9, 20);
                g.setClip(clipX, clipY, clipW, clipH);
                g.setColor(0);
                g.drawRect(barY - 4 - 1, viewHeight - 2, width + 8 + 1, thumbPixels + 3 + 1);
                g.setColor(0xeecc88);
                g.fillRect(barY - 4, viewHeight - 2, width + 8, thumbPixels + 4);
                g.clipRect(barY, viewHeight, width, thumbPixels);
                int drawY = viewHeight + thumbPixels;
                boolean canScrollDown = thumbRatio < (totalHeight - (visibleLines >> 1) << 8) / totalHeight;
                boolean canScrollUp = thumbH > visibleLines >> 1;
                if (totalHeight <= visibleLines || scrollOffset < 0)
                {
                    canScrollUp = canScrollDown = false;
                }
                // Shift the text so the scrolled position stays visible
                if (thumbH > visibleLines >> 1)
                {
                    int offset = thumbH - (visibleLines >> 1);
                    if (offset >= totalHeight - visibleLines)
                    {
                        offset = totalHeight - visibleLines;
                    }
                    viewHeight -= offset;
                }
                // Only style 3 paints its text, in black; style 10 draws the empty box.
                if ((style & 15) == 3)
                {
                    style = 0;
                    color = 0;
                    paint(g, barY, scrollOffset >= 0 ? viewHeight : drawY - (visibleLines + totalHeight >> 1));
                    style = 3;
                }

                // Arrows appear only in style 3 once the box is at full height.
                if ((style & 15) == 3 && thumbRatio >= 4)
                {
                    drawArrows(g, barY, drawY, width, 0xeecc88, 0x000000, 0x000000, canScrollUp, canScrollDown);
                }
                break;
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /** Draws the down arrow and, 10 pixels above it, the up arrow. */
    private static void drawArrows(Graphics g, int x, int y, int width, int fillColor, int strokeColor, int shadowColor, boolean hasUp, boolean hasDown)
    {
        // The clip is reset first so the arrows, 10 pixels right of the given width, can fall
        // outside the box.
        g.setClip(0, 0, 176, 208);
        width += 10;
        if (hasDown)
        {
            g.setColor(shadowColor);
            g.drawRect(x + width - 6, y - 7, 7, 8);
            g.setColor(fillColor);
            g.fillRect(x + width - 7, y - 6, 8, 7);
            g.setColor(strokeColor);
            // Two stacked V shapes pointing down form the arrow.
            g.drawLine(x + width - 5, y - 3, x + width - 3, y - 1);
            g.drawLine(x + width - 3, y - 1, x + width - 1, y - 3);
            g.drawLine(x + width - 5, y - 5, x + width - 3, y - 3);
            g.drawLine(x + width - 3, y - 3, x + width - 1, y - 5);
        }

        if (hasUp)
        {
            y -= 10;
            g.setColor(shadowColor);
            g.drawRect(x + width - 6, y - 7, 7, 8);
            g.setColor(fillColor);
            g.fillRect(x + width - 7, y - 6, 8, 7);
            g.setColor(strokeColor);
            // The same two V shapes, flipped to point up.
            g.drawLine(x + width - 5, y - 1, x + width - 3, y - 3);
            g.drawLine(x + width - 3, y - 3, x + width - 1, y - 1);
            g.drawLine(x + width - 5, y - 3, x + width - 3, y - 5);
            g.drawLine(x + width - 3, y - 5, x + width - 1, y - 3);
        }
    }
}
