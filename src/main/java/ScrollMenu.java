import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollMenu
{
    /**
     * Static and shared by all menus; initItems resets it to -1. Values 0, 1 and 2 make
     * paintItemText fill a band behind layout 1 lines beginning with "A.", "B." or "C."
     * respectively.
     */
    private static int highlight;

    /**
     * Set by focusItem so that the following resetFocus returns early once, keeping the marquee
     * state focusItem just reset.
     */
    private boolean indexJumped;
    /**
     * Shared up-arrow sprite: handleKey plays animation 1 once on a step in layout 0, update shows
     * animation 2 while scrolling up in layout 1, and 0 is the idle state both fall back to.
     */
    static Animation upArrow;
    static Animation downArrow;
    /**
     * Height reserved above the items for the up arrow when layout decides the content needs
     * scroll arrows.
     */
    static int arrowSize;
    /**
     * Space kept below the viewport for the down arrow when arrows are shown.
     */
    static int arrowGap;
    /**
     * Layout 1 scrolling direction set by handleKey: 0 stopped, 1 moves the content up (scrollPos
     * grows), 2 moves it down.
     */
    private int scrollMode;
    /**
     * Pixel offset of the viewport into the content; update clamps it to 0 .. contentHeight -
     * viewportHeight.
     */
    private int scrollPos;
    /**
     * Milliseconds of scroll time not yet turned into whole pixels, carried between update calls.
     */
    private int scrollFrac;
    /**
     * Bottom of the last item in content coordinates, recomputed by each layout pass.
     */
    int contentHeight;
    /**
     * Arrow centres, relative to the menu origin passed to paintAt.
     */
    private int arrowX;
    private int upArrowY;
    private int downArrowY;
    /**
     * Tracks a layout 1 scroll key: 0 just pressed, 1 at least one update has scrolled, 2 released
     * before that; a release in phase 1 stops at once, while phase 2 lets the next update scroll
     * one step and then stop, so a short tap still moves the text.
     */
    private int scrollPhase;
    /**
     * Working state of advanceMarquee; update copies the title's or the selected item's saved
     * values in and out so one routine serves both.
     */
    private int marqueeOffset;
    private int marqueeDir;
    private int marqueeTimer;
    /**
     * Default font descriptors that initItems passes to setFonts; they must be filled by loadFont
     * before a menu is initialised, since layout measures text with them.
     */
    static Object[] titleFontData;
    static Object[] columnFontData;
    static Object[] rowFontData;
    /**
     * Per-menu fonts with their cached heights, kept in step by setFonts.
     */
    private Object[] titleFont;
    private int titleFontHeight;
    private Object[] columnFont;
    private int columnFontHeight;
    private Object[] rowFont;
    private int rowFontHeight;
    /**
     * Input font for wrapText, read instead of a parameter; wrapText sets it back to null when it
     * returns.
     */
    static Object[] wrapFont;
    int style;
    private boolean hasBackground;
    boolean bordered;
    /**
     * When true, the title spans screenWidth from x 0 at screenY instead of the menu's own width
     * and position.
     */
    boolean titleFullWidth;
    /**
     * When true, a gradient bar is painted behind the title.
     */
    private boolean titleBar;
    private int bgColorTop;
    private int bgColorBottom;
    private int titleColorTop;
    private int titleColorBottom;
    private int highlightColor;
    /**
     * Lets a real layout switch to the arrow-sized viewport even when the content fits, as long as
     * at least three rows still fit there.
     */
    private boolean resizable;
    private int paddingX;
    private int paddingY;
    /**
     * Screen metrics; layout uses them to keep the viewport above the soft-key strip, and
     * titleFullWidth titles are placed with them.
     */
    int screenY;
    int screenWidth;
    int screenHeight;
    int screenBottomGap;
    private int layout;
    /**
     * Menu top-left on screen, stored by setAnchor and used by paint; anchorY also bounds the
     * viewport against the screen bottom.
     */
    private int anchorX;
    private int anchorY;
    /**
     * Menu size after the 4-pixel border frame has been taken off each side.
     */
    int viewWidth;
    private int viewHeight;
    int itemCount;
    /**
     * Set when handleKey queues an event; while set, further keys are ignored until update returns
     * the event and clears it.
     */
    private boolean actionPending;
    /**
     * Queued event: [0] is 0 for a key code or 1 for an item action, [1] is the code or the action
     * value; update returns this same array, so its contents change with the next event.
     */
    private final int[] pendingAction = new int[2];
    /**
     * Two soft-key codes, -1 meaning unused; in layout 0 code 0 activates the selected item and
     * code 1 reports itself as a key event.
     */
    final int[] softKeyCodes = new int[2];
    private boolean hasTitle;
    private int titleAlign;
    /**
     * Title marquee state saved between updates, swapped into the working marquee fields.
     */
    private int savedTitleOffset;
    private int savedTitleDir;
    private int savedTitleTimer;
    /**
     * Source title text; a real layout turns it into titleLines and then clears it.
     */
    private String titleText;
    private String[] titleLines;
    private Image titleIcon;
    private Animation titleSprite;
    /**
     * Horizontal shift that centres the icon-plus-text block when the title is HCENTER aligned.
     */
    private int titleOffsetX;
    private int titleHeight;
    /**
     * Title text box width, including a 6-pixel margin; the marquee measures overflow against this
     * width minus 6.
     */
    int titleTextWidth;
    int titleIconWidth;
    private int paddingLeft;
    /**
     * Top of the item area relative to the menu top, below the title and, when arrows are shown,
     * below the up-arrow strip.
     */
    private int contentTop;
    int innerWidth;
    private int viewportHeight;
    /**
     * Graphics HCENTER centres items horizontally and VCENTER centres short content vertically.
     */
    private int alignFlags;
    /**
     * Item types, -1 for an empty slot; 0, 3, 4, 5 and 7 can be selected, 4 and 5 cycle options,
     * and only 5 paints option labels and images.
     */
    private int[] itemTypes;
    /**
     * Four ints per item: x, y relative to contentTop, width and height.
     */
    int[] itemBounds;
    /**
     * Layout 1 only: how many wrapped text rows sit beside the item's icon and are indented by its
     * width.
     */
    private int[] itemRowCount;
    /**
     * Text box width per item, including a 6-pixel margin.
     */
    private int[] itemTextWidth;
    private int[] itemImageWidth;
    /**
     * Per-item image arrays indexed by the state that paintItemImage selects.
     */
    private Image[][] itemImages;
    Animation[] itemAnimations;
    private String[] itemTexts;
    /**
     * Wrapped lines per item; layout 0 keeps a single line.
     */
    private String[][] itemLines;
    /**
     * Index of the focused item, or -1 when no item is selectable.
     */
    int selectedIndex;
    /**
     * Per-item state: non-zero paints image 2, and 1 also blocks activation by keys and soft key
     * 0.
     */
    private int[] itemState;
    private int[] itemActions;
    /**
     * Layout 0 only: whole rows that fit in the viewport, used by focusItem to keep the focus near
     * the middle.
     */
    private int visibleRows;
    private int rowHeight;
    /**
     * Marquee state of the selected item, restarted by focusItem whenever the focus moves.
     */
    private int savedItemOffset;
    private int savedItemDir;
    private int savedItemTimer;
    /**
     * Widest option label plus 6, for type 5 items; allocated only when layout finds an option
     * item.
     */
    private int[] itemLabelWidth;
    /**
     * Widest option image or animation plus 6, for type 5 items.
     */
    private int[] itemExtraWidth;
    /**
     * Current option per item and how many options it cycles through.
     */
    int[] itemOptionIndex;
    int[] itemOptionCount;
    private String[][] itemOptions;
    private Image[][] itemOptionImages;
    Animation[] itemOptionAnimations;
    /**
     * Index of the item drawn with the blink pattern in paintItem, or -1 for none.
     */
    int blinkIndex = -1;
    /**
     * Static, so every menu's blink item advances the same timer.
     */
    private static int blinkTick;
    /**
     * Time within the 2000 ms highlight pulse cycle, reset by layout.
     */
    private int animTick;

    /**
     * Initializes or resets all items in this menu.
     * <p>
     * Allocates the per-item arrays for {@code count} slots, clears the
     * selection, applies the shared fonts and style 3, and reads the
     * screen metrics.
     *
     * @param layout 0 for selectable rows, 1 for scrolling text
     * @param count  number of item slots to allocate
     * @param align  alignment flags for items and title
     */
    public final void initItems(int layout, int count, int align)
    {
        this.layout = layout;
        // -1 tells layout to start its search for a selectable item at slot 0.
        this.selectedIndex = -1;
        this.scrollPos = 0;
        this.scrollMode = 0;
        this.alignFlags = align;
        this.scrollFrac = 0;
        // Static, so this clears the answer highlight of every menu.
        highlight = -1;
        this.titleAlign = align;
        // Every slot starts empty (-1), so setItem has nothing to clear and isSelectable rejects
        // slots never filled.
        this.itemTypes = new int[count];
        for (int idx = 0; idx < count; idx++)
        {
            this.itemTypes[idx] = -1;
        }

        this.itemTexts = new String[count];
        this.itemLines = new String[count][];
        this.itemActions = new int[count];
        this.itemState = new int[count];
        this.itemImages = new Image[count][];
        this.itemAnimations = new Animation[count];
        this.itemCount = count;

        // Direction 1 makes the marquee offset grow first.
        this.savedTitleDir = 1;
        this.hasTitle = false;
        this.savedItemDir = 1;

        // Soft keys start unused; the caller fills softKeyCodes after this call.
        softKeyCodes[0] = -1;
        softKeyCodes[1] = -1;

        // Null descriptors keep the fonts already set.
        setFonts(titleFontData, columnFontData, rowFontData);
        // Style 3 is the default; calling setStyle afterwards, before setAnchor, changes it.
        setStyle(3);

        // Read here because layout uses them for the viewport bottom and full-width titles.
        screenWidth = Platform.screenWidth();
        screenHeight = Platform.screenHeight();
        screenBottomGap = Platform.softKeyHeight();
    }

    /**
     * Applies one of the predefined visual style presets (1 to 5) to this menu.
     *
     * @param style preset number
     */
    public final void setStyle(int style)
    {
        // An unknown number leaves all colours and flags as they were, but the padding is still
        // recomputed and the number stored.
        switch (style)
        {
            case 1:
                hasBackground = true;
                bgColorTop = 0xFFFFFF;
                bgColorBottom = 0xFFFFFF;
                titleFullWidth = false;
                titleBar = false;
                highlightColor = 0x90C0D6;
                bordered = false;
                resizable = true;
                break;
            case 2:
                // This preset leaves the background colours, title colours and titleBar as the
                // previous style set them.
                hasBackground = false;
                titleFullWidth = true;
                highlightColor = 0xFFFF00;
                bordered = false;
                resizable = true;
                break;
            case 3:
                hasBackground = true;
                bgColorTop = 0x4D1209;
                bgColorBottom = 0x62150A;
                titleFullWidth = false;
                titleBar = false;
                titleColorTop = 0xCCCCFF;
                titleColorBottom = 0x9999FF;
                highlightColor = 0xFFFF00;
                bordered = false;
                resizable = true;
                break;
            case 4:
                hasBackground = true;
                bgColorTop = 0x4D1209;
                bgColorBottom = 0x62150A;
                titleFullWidth = true;
                titleBar = true;
                titleColorTop = 0xCCCCFF;
                titleColorBottom = 0x9999FF;
                highlightColor = 0xFFFF00;
                bordered = true;
                resizable = false;
                break;
            case 5:
                hasBackground = true;
                bgColorTop = 0x4D1209;
                bgColorBottom = 0x62150A;
                titleFullWidth = false;
                titleBar = true;
                highlightColor = 0xFFFF00;
                bordered = true;
                resizable = false;
                break;
            default:
                break;
        }

        // Bordered menus need little padding because layout already takes 4 pixels per side for
        // the frame.
        if (bordered)
        {
            paddingX = 1;
            paddingY = 1;
        } else
        {
            paddingX = 4;
            paddingY = 6;
        }
        this.style = style;
    }

    /**
     * Sets the title displayed above the menu. The title area is shown
     * when either the text or the icon is non-null.
     *
     * @param text  title text
     * @param icon  title icon
     * @param align title alignment flags
     */
    public final void setTitle(String text, Image icon, int align)
    {
        // The title area exists when either text or icon is given; setTitleAnimation can also turn
        // it on with a sprite.
        hasTitle = text != null || icon != null;
        titleText = text;
        titleIcon = icon;
        titleAlign = align;
    }

    /**
     * Sets a title with an animated sprite instead of an icon.
     *
     * @param animTitle title text
     * @param animImage sprite animation displayed in the title area
     * @param align     title alignment flags
     */
    public final void setTitleAnimation(String animTitle, Animation animImage, int align)
    {
        // Passing a null icon clears any previous title icon, so the sprite is the only graphic.
        this.setTitle(animTitle, null, align);
        // A sprite alone is enough to show the title area.
        hasTitle |= (animImage != null);
        titleSprite = animImage;
    }

    /**
     * Configures a menu item at the given index. An existing item at
     * this index is cleared first.
     *
     * @param index  slot index (0-based)
     * @param type   item type
     * @param text   item label text, or {@code null}
     * @param image  state images for the item, or {@code null}
     * @param action value reported when the item is activated
     */
    public final void setItem(int index, int type, String text, Image[] image, int action)
    {
        // Reusing a slot first frees its images and animations through clearItem, which may also
        // move the selection.
        if (itemTypes[index] != -1)
        {
            clearItem(index);
        }

        // The item gets no bounds until the next layout, which setAnchor runs.
        itemTypes[index] = type;
        itemActions[index] = action;
        itemImages[index] = image;
        itemTexts[index] = text;
    }

    /**
     * Configures a menu item at the given index with an animation.
     *
     * @param index  slot index (0-based)
     * @param type   item type
     * @param text   item label text, or {@code null}
     * @param anim   animation to play for this item
     * @param action value reported when the item is activated
     */
    public final void setItemAnimation(int index, int type, String text, Animation anim, int action)
    {
        // The image array is null, so only the animation draws for this item.
        setItem(index, type, text, null, action);
        itemAnimations[index] = anim;
    }

    /**
     * Configures an option item (type 5) at the given index.
     * The option arrays are allocated on first use.
     *
     * @param index        slot index (0-based)
     * @param optionTitle  item label text
     * @param icon         item state images
     * @param options      option text labels
     * @param optionIcons  option images, or {@code null}
     * @param action       value reported when the item is activated
     */
    public final void setItemOptions(int index, String optionTitle, Image[] icon, String options[], Image[] optionIcons, int action)
    {
        // Option items are stored as type 5 with the given label and state images.
        setItem(index, 5, optionTitle, icon, action);

        // Allocated on first use with the current itemCount.
        if (itemOptionIndex == null)
        {
            itemOptionIndex = new int[itemCount];
            itemOptionCount = new int[itemCount];
        }
        // A new option item starts at option 0, which paintItemImage shows with image 3.
        itemOptionIndex[index] = 0;
        // options must not be null, since its length is read here.
        itemOptionCount[index] = options.length;

        if (itemOptions == null)
        {
            itemOptions = new String[itemCount][];
        }
        itemOptions[index] = options;

        // The count is the larger of the label and image array lengths; handleKey wraps the option
        // index modulo this count.
        itemOptionCount[index] = Math.max(itemOptionCount[index], optionIcons != null ? optionIcons.length : 0);
        if (itemOptionImages == null)
        {
            itemOptionImages = new Image[itemCount][];
        }
        itemOptionImages[index] = optionIcons;
        // Only the array is allocated; option animations are stored by the caller through the
        // public field.
        if (itemOptionAnimations == null)
        {
            itemOptionAnimations = new Animation[itemCount];
        }
    }

    /**
     * Clears the item at the given index. If it was selected, the
     * selection moves to the next selectable item, or to the previous
     * one when the search wrapped around.
     *
     * @param index slot index to clear
     */
    private void clearItem(int index)
    {
        // Removing the focused item moves the focus: nextSelectable searches forward from the slot
        // and wraps, and because this slot still has its type it can find itself. If the search
        // wrapped below the slot, the nearest selectable item before it is taken instead. Example:
        // four slots with 1, 2 and 3 selectable, clearing focused slot 3: the forward search wraps
        // to 1, which is below 3, so prevSelectable gives 2.
        if (itemTypes[index] != -1 && selectedIndex == index)
        {
            this.selectedIndex = nextSelectable(index);
            if (selectedIndex < index)
            {
                selectedIndex = prevSelectable(index);
            }
        }
        // The option arrays are allocated lazily, so each is checked before use.
        if (itemImages != null)
        {
            itemImages[index] = null;
        }
        if (itemOptionImages != null)
        {
            itemOptionImages[index] = null;
        }
        if (itemAnimations != null && itemAnimations[index] != null)
        {
            // Animations belong to the menu and are disposed when their slot is cleared.
            itemAnimations[index].dispose();
            itemAnimations[index] = null;
        }
        if (itemOptionAnimations != null && itemOptionAnimations[index] != null)
        {
            itemOptionAnimations[index].dispose();
            itemOptionAnimations[index] = null;
        }

        itemTexts[index] = null;
        itemLines[index] = null;
        // The slot is marked empty last, so the selection search above still saw it as filled.
        itemTypes[index] = -1;

        if (itemOptions != null)
        {
            itemOptions[index] = null;
        }
    }

    /**
     * Sets the title, column, and row fonts; {@code null} arguments keep
     * the current font.
     *
     * @param titleFont  font used for the menu title
     * @param columnFont font used in layout 1
     * @param rowFont    font used in layout 0
     */
    public final void setFonts(Object[] titleFont, Object[] columnFont, Object[] rowFont)
    {
        // Each height is cached once here, so later layouts do not measure the font again.
        if (titleFont != null)
        {
            this.titleFont = titleFont;
            titleFontHeight = fontHeight(titleFont);
        }

        if (columnFont != null)
        {
            this.columnFont = columnFont;
            columnFontHeight = fontHeight(columnFont);
        }

        if (rowFont != null)
        {
            this.rowFont = rowFont;
            rowFontHeight = fontHeight(rowFont);
        }
    }

    /**
     * Returns the height the menu needs in a space of the given size, with the viewport trimmed to
     * whole rows; layout runs in keep mode, so the selection, scroll and source texts stay as they
     * are.
     */
    public final int measureHeight(int width, int height)
    {
        layout(width, height, true);
        // The visible part is the smaller of the viewport and the content.
        int h = Math.min(viewportHeight, contentHeight);
        if (layout == 1)
        {
            int itemStep = columnFontHeight + 3;
            // Drops a partial row. Example: 50 pixels with a 15-pixel text step leaves 45.
            h = h / itemStep * itemStep;
        } else if (layout == 0)
        {
            int itemStep = rowHeight;
            h = h / itemStep * itemStep;
        }
        // Adds back the menu space outside the viewport. Example: viewHeight 100, viewportHeight
        // 80, rows of 20 and content 50: h becomes 40 and the result is 100 - (80 - 40) = 60.
        int y = viewHeight - (viewportHeight - h);
        if (bordered)
        {
            // Layout took 8 pixels for the frame, so they are added back here.
            y += 8;
        }
        return y;
    }

    /**
     * Computes the layout geometry for the title and all menu items.
     * <p>
     * If the content does not fit, the viewport is rebuilt with room for
     * the scroll arrows.
     *
     * @param width  available width
     * @param height available height
     * @param keep   {@code true} to only measure and keep the source texts,
     *               {@code false} to also reset the selection and scroll
     */
    final void layout(int width, int height, boolean keep)
    {
        // Restarts the highlight pulse at its start colour.
        animTick = 0;

        // The border frame uses 4 pixels on each side.
        if (bordered)
        {
            width -= 8;
            height -= 8;
        }
        viewWidth = width;
        viewHeight = height;
        paddingLeft = paddingX;

        // Padding on both sides.
        innerWidth = width - (paddingX << 1);

        // title geometry
        if (hasTitle)
        {
            int titleIconWidth = 0;
            int titleIconHeight = 0;
            if (titleIcon != null)
            {
                // Icon widths include a 6-pixel margin, like the text boxes.
                titleIconWidth = titleIcon.getWidth() + 6;
                titleIconHeight = titleIcon.getHeight();
            }

            // A sprite overrides the icon's size when both are set.
            if (titleSprite != null)
            {
                titleIconWidth = titleSprite.bounds[2] + 6;
                titleIconHeight = titleSprite.bounds[3];
            }
            this.titleIconWidth = titleIconWidth;
            // The title is as tall as its font or icon, whichever is larger, plus 6.
            titleHeight = Math.max(titleFontHeight, titleIconHeight) + 6;
            int titleBlockWidth = titleIconWidth;
            int availTitleSpace = titleFullWidth ? screenWidth : viewWidth;

            if (titleText != null)
            {
                // The title is not wrapped; its text becomes a single line.
                titleLines = new String[]{titleText};
            }
            int maxTitleLineWidth = 0;
            boolean hasTitleLines = false;
            if (titleLines != null)
            {
                for (int line = 0; line < titleLines.length; ++line)
                {
                    maxTitleLineWidth = Math.max(maxTitleLineWidth, stringWidth(titleFont, titleLines[line]));
                }
                hasTitleLines = true;
                // A real layout drops the source text; titleLines stays in use until setTitle
                // supplies new text.
                if (!keep)
                {
                    titleText = null;
                }
            }
            if (hasTitleLines)
            {
                // The text box is clamped to the space left beside the icon. Example: 176 pixels
                // available, icon 22, text 200: min(200, 176 - 22 - 6) + 6 = 154.
                titleTextWidth = Math.min(maxTitleLineWidth, availTitleSpace - titleBlockWidth - 6) + 6;
                titleBlockWidth += titleTextWidth;
            } else
            {
                titleTextWidth = 0;
            }
            titleOffsetX = 0;
            if ((titleAlign & Graphics.HCENTER) != 0)
            {
                // Subtraction binds tighter than the shift, so this halves the free space; with
                // 176 available and a 176-wide block the offset is 0.
                titleOffsetX = availTitleSpace - titleBlockWidth >> 1;
            }
        } else
        {
            titleHeight = 0;
        }

        // top of the item area below the title
        int baseContentTop;
        // With a title the items start right under it; without one they start after the vertical
        // padding.
        if (hasTitle)
        {
            baseContentTop = titleHeight;
            if (titleFullWidth)
            {
                baseContentTop += paddingY;
            }
        } else
        {
            baseContentTop = paddingY;
        }
        contentTop = baseContentTop;
        // Distance from the menu's anchor y to the bottom of the usable screen above the soft-key
        // strip.
        int scrollAreaBottom = screenY + screenHeight - screenBottomGap - anchorY;
        int viewportBottom = viewHeight;

        // The viewport stops at whichever comes first: the menu bottom less padding, or the usable
        // screen bottom, both measured from the menu's top at its anchor.
        int firstViewportHeight = Math.min(viewportBottom - contentTop - paddingY, scrollAreaBottom - contentTop);
        // viewport height when the scroll arrows are shown
        int viewportHeightExpanded = Math.min(viewportBottom - paddingY - arrowGap, scrollAreaBottom) - contentTop - arrowSize;

        int itemMaxWidth = 0;
        int itemMaxHeight = 0;
        boolean hasOptionItem = false;

        // in layout 0 every item shares the largest image size
        if (layout == 0)
        {
            // Each item's images count with their 6-pixel margins, so the shared size fits the
            // largest of them.
            for (int i = 0; i < itemCount; ++i)
            {
                Image[] images = itemImages[i];
                if (images != null)
                {
                    for (int img = 0; img < images.length; ++img)
                    {
                        if (images[img] != null)
                        {
                            itemMaxWidth = Math.max(itemMaxWidth, images[img].getWidth() + 6);
                            itemMaxHeight = Math.max(itemMaxHeight, images[img].getHeight() + 6);
                        }
                    }
                }
                Animation anim = itemAnimations[i];
                if (anim != null)
                {
                    for (int index = 0; index < anim.animations.length; index++)
                    {
                        // Switching to each animation index updates bounds, so the largest frame
                        // of every animation counts; the animation is left on its last index.
                        anim.setAnimation(index, -1, true);
                        itemMaxWidth = Math.max(itemMaxWidth, anim.bounds[2] + 6);
                        itemMaxHeight = Math.max(itemMaxHeight, anim.bounds[3] + 6);
                    }
                }
                // Records whether any option item exists, since the option width arrays are
                // allocated only then.
                hasOptionItem |= itemTypes[i] == 4 || itemTypes[i] == 5;
                if (itemTypes[i] == 5)
                {
                    // Option images affect only the row height here; their widths go into
                    // itemExtraWidth per item below.
                    Image[] optionImages = itemOptionImages[i];
                    if (optionImages != null)
                    {
                        for (int icon = 0; icon < optionImages.length; ++icon)
                        {
                            if (optionImages[icon] != null)
                            {
                                itemMaxHeight = Math.max(itemMaxHeight, optionImages[icon].getHeight() + 6);
                            }
                        }
                    }
                    Animation optionAnim = itemOptionAnimations[i];
                    if (optionAnim != null)
                    {
                        for (int index = 0; index < optionAnim.animations.length; index++)
                        {
                            optionAnim.setAnimation(index, -1, true);
                            itemMaxHeight = Math.max(itemMaxHeight, optionAnim.bounds[3] + 6);
                        }
                    }
                }
            }
        }

        // each item takes 4 entries: x, y, width, height
        itemBounds = new int[itemCount << 2];
        itemImageWidth = new int[itemCount];
        itemTextWidth = new int[itemCount];
        if (layout == 1)
        {
            // Only layout 1 needs the indent row counts.
            itemRowCount = new int[itemCount];
        }

        if (hasOptionItem)
        {
            itemExtraWidth = new int[itemCount];
            itemLabelWidth = new int[itemCount];
        }

        if (layout == 0)
        {
            // A row is at least the font height plus 6, and at least as tall as the tallest image.
            rowHeight = Math.max(itemMaxHeight, rowFontHeight + 6);
        }

        for (int i = 0; i < itemCount; ++i)
        {
            int iconWidth = 0;
            int itemHeight = 0;
            // Layout 0 uses the shared image size for every item; layout 1 measures each item's
            // first image or its animation.
            if (layout == 0)
            {
                iconWidth = itemMaxWidth;
                itemHeight = itemMaxHeight;
            } else
            {
                if (itemImages[i] != null)
                {
                    // Only image 0 is measured, as paintItemImage always uses image 0 in layout 1.
                    iconWidth = itemImages[i][0].getWidth() + 6;
                    itemHeight = itemImages[i][0].getHeight();
                }
                if (itemAnimations[i] != null)
                {
                    iconWidth = itemAnimations[i].bounds[2] + 6;
                    itemHeight = itemAnimations[i].bounds[3];
                }
            }
            itemImageWidth[i] = iconWidth;
            int itemWidth = 0;
            // An option item reserves its widest option image plus its widest option label on its
            // right side.
            if (itemTypes[i] == 5)
            {
                int optionIconWidth = 0;
                Image[] optionImages = itemOptionImages[i];
                if (optionImages != null)
                {
                    for (int icon = 0; icon < optionImages.length; icon++)
                    {
                        if (optionImages[icon] != null)
                        {
                            optionIconWidth = Math.max(optionIconWidth, optionImages[icon].getWidth() + 6);
                        }
                    }
                }
                Animation optionAnim = itemOptionAnimations[i];
                if (optionAnim != null)
                {
                    for (int index = 0; index < optionAnim.animations.length; index++)
                    {
                        optionAnim.setAnimation(index, -1, true);
                        optionIconWidth = Math.max(optionIconWidth, optionAnim.bounds[2] + 6);
                    }
                }
                itemExtraWidth[i] = optionIconWidth;
                int optionTextWidth = 0;
                if (itemOptions[i] != null)
                {
                    for (int opt = 0; opt < itemOptions[i].length; opt++)
                    {
                        String option = itemOptions[i][opt];
                        if (option != null)
                        {
                            optionTextWidth = Math.max(optionTextWidth, stringWidth(rowFont, option));
                        }
                    }
                    optionTextWidth += 6;
                }
                itemLabelWidth[i] = optionTextWidth;
                itemWidth = optionIconWidth + optionTextWidth;
            }
            // in layout 1 the first text rows are indented beside the icon
            int indent = 0;
            int indentRows = 0;
            if (layout == 1)
            {
                if (itemImages[i] != null)
                {
                    indent = itemImages[i][0].getWidth() + 6;
                    int imageHeight = itemImages[i][0].getHeight();
                    // Rounds the image height up to whole text rows. Example: a 20-pixel image
                    // with a 12-pixel font (15-pixel rows) gives (19 / 15) + 1 = 2 indented rows.
                    indentRows = (imageHeight - 1) / (columnFontHeight + 3) + 1;
                }
                if (itemAnimations[i] != null)
                {
                    indent = itemAnimations[i].bounds[2] + 6;
                    short animHeight = itemAnimations[i].bounds[3];
                    indentRows = (animHeight - 1) / (columnFontHeight + 3) + 1;
                }
                itemRowCount[i] = indentRows;
            }
            if (layout == 0)
            {
                itemWidth += iconWidth;
            }
            String[] lines = itemLines[i];
            String text = itemTexts[i];
            // Text is re-wrapped only while the source text is kept; after a real layout cleared
            // it, later layouts reuse the stored lines.
            if (text != null)
            {
                if (layout == 0)
                {
                    lines = new String[]{text};
                } else
                {
                    // Wrapping leaves room for the 6-pixel margin and any option area.
                    int wrapWidth = innerWidth - 6 - itemWidth;
                    // This branch runs only when layout is not 0, so columnFont is the one chosen;
                    // wrapText reads it and then clears it.
                    wrapFont = layout == 0 ? rowFont : columnFont;
                    lines = wrapText(text, wrapWidth, indent, indentRows, true);
                }
            }
            if (lines != null)
            {
                int maxLineWidth = 0;
                for (int line = 0; line < lines.length; line++)
                {
                    String oneLine = lines[line];
                    int lineWidth;
                    if (layout == 0)
                    {
                        lineWidth = stringWidth(rowFont, oneLine);
                    } else
                    {
                        lineWidth = stringWidth(columnFont, oneLine);
                    }
                    // Indented rows are measured with the indent, so the text box covers the icon
                    // beside them.
                    if (line < indentRows)
                    {
                        lineWidth += indent;
                    }
                    maxLineWidth = Math.max(maxLineWidth, lineWidth);
                }
                // The text box never grows past the inner width left after the icon or option
                // area.
                int textWidth = Math.min(maxLineWidth, innerWidth - itemWidth - 6);
                itemTextWidth[i] = textWidth + 6;
                itemWidth += itemTextWidth[i];
                int textHeight;
                if (layout == 0)
                {
                    textHeight = rowFontHeight + 6;
                } else
                {
                    // Each wrapped line takes the font height plus 3 pixels of spacing.
                    textHeight = columnFontHeight * lines.length + 3 * lines.length;
                }
                itemHeight = Math.max(itemHeight, textHeight);
                // A real layout keeps only the lines, so later layouts do not wrap the text again.
                if (!keep)
                {
                    itemTexts[i] = null;
                }
                itemLines[i] = lines;
            } else if (itemImages[i] == null && itemAnimations[i] == null)
            {
                itemHeight = 0;
            }
            // In layout 1, a text-free item is as wide as its icon.
            if (layout == 1 && lines == null)
            {
                itemWidth += iconWidth;
            }
            // After a real layout, option items span the whole inner width, so paintItem puts
            // their option area at the right edge.
            if (!keep && (itemTypes[i] == 5 || itemTypes[i] == 4))
            {
                itemWidth = innerWidth;
            }
            // Every visible row in layout 0 is exactly rowHeight tall, which the row arithmetic in
            // focusItem relies on.
            if (layout == 0 && itemHeight > 0)
            {
                itemHeight = rowHeight;
            }
            itemBounds[(i << 2) + 2] = itemWidth;
            itemBounds[(i << 2) + 3] = itemHeight;
        }
        // Without HCENTER the x entries stay 0 from the new array.
        for (int i = 0; i < itemCount; i++)
        {
            if ((alignFlags & Graphics.HCENTER) != 0)
            {
                // Halves the free width: the subtraction is done before the shift.
                itemBounds[i << 2] = innerWidth - itemBounds[(i << 2) + 2] >> 1;
            }
        }

        // Runs at most two passes: the first uses the plain viewport, and a second with room for
        // arrows follows when the content overflows or, for a resizable menu in a real layout,
        // when the arrow viewport still holds at least three rows; the second pass always ends the
        // loop.
        boolean resizeViewport = false;
        do
        {
            if (resizeViewport)
            {
                // leave room for the scroll arrows
                contentTop = baseContentTop + arrowSize;
                viewportHeight = viewportHeightExpanded;

                // Both arrows are centred horizontally on the menu.
                arrowX = viewWidth >> 1;
                // The up arrow sits in the middle of the strip reserved above the items.
                upArrowY = contentTop - arrowSize + (arrowSize >> 1);
                // The down arrow sits in the middle of the gap below the viewport.
                downArrowY = contentTop + viewportHeight + (arrowGap >> 1);
            } else
            {
                viewportHeight = firstViewportHeight;
            }

            // Layout 1 keeps 3 pixels of margin above and below its text.
            if (layout == 1)
            {
                contentTop += 3;
                viewportHeight -= 6;
                if (!keep)
                {
                    int itemSlotHeight = columnFontHeight + 3;
                    // center the whole text rows that fit
                    contentTop += viewportHeight % itemSlotHeight >> 1;
                    // Example: a 100-pixel viewport with 15-pixel rows has 10 spare pixels, so
                    // contentTop moves down 5 and the viewport becomes 90.
                    viewportHeight = viewportHeight / itemSlotHeight * itemSlotHeight;
                }
            }
            // Item y positions are relative to contentTop and restart from 0 in each pass.
            int runningTop = 0;

            for (int i = 0; i < itemCount; ++i)
            {
                itemBounds[(i << 2) + 1] = runningTop;
                runningTop += itemBounds[(i << 2) + 3];

                // snap to whole text rows
                if (layout == 1 && runningTop != 0)
                {
                    // Rounds up to the next row boundary. Example: 20 with 15-pixel rows becomes
                    // 30.
                    runningTop = ((runningTop - 1) / (columnFontHeight + 3) + 1) * (columnFontHeight + 3);
                }
            }
            // With no items, contentHeight keeps its previous value.
            if (itemCount > 0)
            {
                contentHeight = itemBounds[(itemCount - 1 << 2) + 1] + itemBounds[(itemCount - 1 << 2) + 3];
            }

            if (resizeViewport)
            {
                resizeViewport = false;
            } else if (contentHeight > viewportHeight)
            {
                resizeViewport = true;
            } else if (!keep && resizable)
            {
                if (layout == 0 && viewportHeightExpanded / rowHeight >= 3)
                {
                    resizeViewport = true;
                } else if (layout == 1 && viewportHeightExpanded / (columnFontHeight + 3) >= 3)
                {
                    resizeViewport = true;
                }
            }
        } while (resizeViewport);

        // Keep mode only measures, leaving selection and scrolling alone.
        if (keep)
        {
            return;
        }

        if (layout == 0)
        {
            // Counts whole rows only.
            visibleRows = viewportHeight / rowHeight;
        }

        // Keeps the focus on a selectable item: the search moves forward, and stepping back from
        // the result returns the start index if it is selectable, otherwise the nearest selectable
        // item before it, wrapping. Example: with 1 and 3 selectable and index 2, the forward
        // search finds 3 and the step back gives 1.
        if (selectedIndex == -1)
        {
            selectedIndex = 0;
        }
        selectedIndex = nextSelectable(selectedIndex);
        if (selectedIndex != -1)
        {
            selectedIndex = prevSelectable(selectedIndex);
        }
        // Scrolling restarts at the top, and focusItem then scrolls the focused item into view.
        scrollPos = 0;
        if (selectedIndex != -1)
        {
            focusItem(selectedIndex);
        }
    }

    /**
     * Lays out the menu in the given size and stores its anchor position.
     *
     * @param x top-left x coordinate
     * @param y top-left y coordinate
     * @param w width of the menu
     * @param h height of the menu
     */
    public final void setAnchor(int x, int y, int w, int h)
    {
        // The anchor is stored before layout, since layout uses anchorY to find the screen bottom.
        anchorX = x;
        anchorY = y;
        layout(w, h, false);
    }

    /**
     * Resets focus, scrolling, the title timer, the blink tick and the
     * arrow animations.
     */
    public final void reset()
    {
        // Refreshes the soft-key states for the focused item.
        resetFocus();
        scrollMode = 0;
        // Restarts the title marquee's timing; its offset and direction are kept.
        savedTitleTimer = 0;
        // blinkTick is static and shared by all menus.
        blinkTick = 0;
        upArrow.setAnimation(0, -1, true);
        downArrow.setAnimation(0, -1, true);
    }

    /**
     * Advances scrolling, marquee text and animations.
     *
     * @param t elapsed time in milliseconds
     * @return the pending event {@code [type, value]}, or {@code null}
     */
    public final int[] update(int t)
    {
        // animTick cycles through 0..1999 ms, the period of the highlight pulse.
        animTick += t;
        if (animTick >= 2000)
        {
            animTick -= 2000;
        }
        // Scrolling only happens when the content is taller than the viewport.
        if (scrollMode != 0 && contentHeight > viewportHeight)
        {
            scrollFrac += t;
            // Scrolls one text row per 300 ms and keeps the remainder. Example: a 15-pixel row
            // step and 50 ms gathered: 50 * 15 / 300 = 2 pixels, and 2 * 300 / 15 = 40 ms are
            // used, leaving 10.
            int scrollDelta = scrollFrac * (columnFontHeight + 3) / 300;
            scrollFrac -= scrollDelta * 300 / (columnFontHeight + 3);
            if (scrollMode == 2)
            {
                scrollPos -= scrollDelta;
            } else if (scrollMode == 1)
            {
                scrollPos += scrollDelta;
            }

            // stop once the key was released after the first step
            if (scrollPhase == 2)
            {
                scrollMode = 0;
            } else
            {
                scrollPhase = 1;
            }
            // Clamped to 0 .. contentHeight - viewportHeight.
            scrollPos = Math.max(scrollPos, 0);
            scrollPos = Math.min(scrollPos, contentHeight - viewportHeight);
        }

        if (hasTitle)
        {
            if (titleSprite != null)
            {
                titleSprite.update(t);
            }

            // The title's saved marquee state is loaded into the working fields, advanced, and
            // stored back.
            if (titleLines != null)
            {
                marqueeTimer = savedTitleTimer;
                marqueeOffset = savedTitleOffset;
                marqueeDir = savedTitleDir;

                // The overflow is measured against the text box minus its 6-pixel margin.
                advanceMarquee(t, stringWidth(titleFont, titleLines[0]), titleTextWidth - 6);

                savedTitleOffset = marqueeOffset;
                savedTitleDir = marqueeDir;
                savedTitleTimer = marqueeTimer;
            } else
            {
                // With no text lines, only the timer advances.
                savedTitleTimer += t;
            }
        }

        for (int i = 0; i < itemCount; ++i)
        {
            if (itemAnimations[i] != null)
            {
                itemAnimations[i].update(t);
            }

            if (itemOptionAnimations != null && itemOptionAnimations[i] != null)
            {
                itemOptionAnimations[i].update(t);
            }

            // Only the focused item's marquee runs, and it measures with rowFont whatever the
            // layout.
            if (i == selectedIndex && itemLines[i] != null)
            {
                marqueeTimer = savedItemTimer;

                if (itemLines[i] != null)
                {
                    marqueeOffset = savedItemOffset;
                    marqueeDir = savedItemDir;

                    advanceMarquee(t, stringWidth(rowFont, itemLines[i][0]), itemTextWidth[i] - 6);

                    savedItemOffset = marqueeOffset;
                    savedItemDir = marqueeDir;
                }
                savedItemTimer = marqueeTimer;
            }
            // blinkTick only advances while blinkIndex names an existing item.
            if (i == blinkIndex)
            {
                blinkTick += t;
            }
        }
        upArrow.update(t);
        downArrow.update(t);
        // In layout 1 each arrow shows animation 2 while scrolling in its direction and 0
        // otherwise.
        if (layout == 1)
        {
            int state = scrollMode == 2 ? 2 : 0;
            if (state != upArrow.getAnimation())
            {
                upArrow.setAnimation(state, -1, true);
            }

            state = scrollMode == 1 ? 2 : 0;
            if (state != downArrow.getAnimation())
            {
                downArrow.setAnimation(state, -1, true);
            }
        } else
        {
            // In layout 0 the one-shot animation 1 started by handleKey returns to 0 once it
            // reports finished.
            if (upArrow.isFinished())
            {
                upArrow.setAnimation(0, -1, true);
            }
            if (downArrow.isFinished())
            {
                downArrow.setAnimation(0, -1, true);
            }
        }

        // The queued event is delivered once, and clearing the flag lets handleKey accept keys
        // again.
        if (actionPending)
        {
            actionPending = false;
            return pendingAction;
        }
        return null;
    }

    /**
     * Paints this menu at the specified screen position: background,
     * border, title, visible items and scroll arrows.
     *
     * @param g graphics to paint on
     * @param x top-left x coordinate
     * @param y top-left y coordinate
     */
    public final void paintAt(Graphics g, int x, int y)
    {
        // The frame takes 4 pixels on each side; the same offset was taken off in layout.
        if (bordered)
        {
            x += 4;
            y += 4;
        }

        // The caller's clip is saved so the arrows can be drawn outside the menu and the clip
        // restored at the end.
        int prevScreenClipX = g.getClipX();
        int prevScreenClipY = g.getClipY();
        int prevScreenClipWidth = g.getClipWidth();
        int prevScreenClipHeight = g.getClipHeight();

        int titleX = 0;
        int titleY = 0;
        int titleWidth = 0;
        int titleBarHeight = 0;

        int bgX = x;
        int bgY = y;
        int bgWidth = this.viewWidth;
        int bgHeight = this.viewHeight;

        // A full-width title sits at the screen's left edge and screenY; otherwise it sits at the
        // menu's top-left.
        if (hasTitle)
        {
            if (titleFullWidth)
            {
                titleX = 0;
                titleY = screenY;
                titleWidth = screenWidth;
            } else
            {
                titleX = x;
                titleY = y;
                titleWidth = viewWidth;
            }
            titleBarHeight = this.titleHeight;
        }

        // The title bar is filled in 2-pixel gradient bands, and the background area starts below
        // it.
        if (hasTitle && titleBar)
        {
            g.setClip(titleX, titleY, titleWidth, titleBarHeight);
            fillGradient(g, titleX, titleY, titleWidth, titleBarHeight, titleColorTop, titleColorBottom, 2);
            bgY += titleBarHeight;
            bgHeight -= titleBarHeight;
        }

        if (hasBackground)
        {
            // The background gradient uses 1-pixel bands.
            fillGradient(g, bgX, bgY, bgWidth, bgHeight, bgColorTop, bgColorBottom, 1);
        }

        if (bordered)
        {
            // When the title bar belongs to the menu, the frame is stretched up to enclose it.
            if (!titleFullWidth && titleBar)
            {
                bgY -= titleBarHeight;
                bgHeight += titleBarHeight;
            }
            // The frame is drawn in the 4 pixels outside the menu area.
            bgX -= 4;
            bgY -= 4;
            bgWidth += 8;
            bgHeight += 8;

            int frameClipX = g.getClipX();
            int frameClipY = g.getClipY();
            int frameClipWidth = g.getClipWidth();
            int frameClipHeight = g.getClipHeight();
            g.setClip(bgX, bgY, bgWidth, bgHeight);
            g.setColor(0xff);
            // Rings at insets 0, 1 and 3 share one colour, and the ring at inset 2 uses the top
            // background colour.
            g.drawRect(bgX, bgY, bgWidth - 1, bgHeight - 1);
            g.drawRect(bgX + 1, bgY + 1, bgWidth - 3, bgHeight - 3);
            g.drawRect(bgX + 3, bgY + 3, bgWidth - 7, bgHeight - 7);
            g.setColor(this.bgColorTop);
            g.drawRect(bgX + 2, bgY + 2, bgWidth - 5, bgHeight - 5);
            g.setClip(frameClipX, frameClipY, frameClipWidth, frameClipHeight);
        }

        int menuTop = y;
        if (hasTitle)
        {
            // The title icon and text start at the offset that centres them.
            int titleLeft = titleX + titleOffsetX;
            g.setClip(titleLeft, titleY, titleWidth, this.titleHeight);

            this.paintItemImage(g, -2, titleLeft, titleY, this.titleIconWidth, titleBarHeight);
            this.paintItemText(g, -2, titleLeft + this.titleIconWidth, titleY - 4, this.titleTextWidth, titleBarHeight);

            // Items are painted below the title.
            menuTop += this.titleHeight;
        }

        // Clipped to the item area below the title.
        g.setClip(x, menuTop, viewWidth, viewHeight - this.titleHeight);

        // Short content is centred vertically. Example: a 90-pixel viewport with 60 pixels of
        // content moves everything down 15; the arrows move with it.
        if ((alignFlags & Graphics.VCENTER) != 0 && contentHeight < viewportHeight)
        {
            y += viewportHeight - contentHeight >> 1;
        }

        if (layout == 0)
        {
            for (int i = 0; i < itemCount; ++i)
            {
                int itemX = x + paddingLeft + itemBounds[i << 2];
                // Item y in viewport coordinates after scrolling.
                int itemY = itemBounds[(i << 2) + 1] - scrollPos;
                int itemWidth = itemBounds[(i << 2) + 2];
                int itemHeight = itemBounds[(i << 2) + 3];

                // only fully visible rows are painted
                if (itemY >= 0 && itemY + itemHeight <= viewportHeight)
                {
                    // Converted to screen coordinates.
                    int itemTop = itemY + (y + contentTop);
                    g.setClip(x + paddingLeft, y + contentTop, innerWidth, viewportHeight);
                    paintItem(g, i, itemX, itemTop, itemWidth, itemHeight, x);
                }
            }
        } else if (layout == 1)
        {
            for (int i = 0; i < itemCount; ++i)
            {
                int itemX = paddingLeft + itemBounds[i << 2];
                int itemY = contentTop + itemBounds[(i << 2) + 1] - scrollPos;
                int itemWidth = itemBounds[(i << 2) + 2];
                int itemHeight = itemBounds[(i << 2) + 3];

                // Layout 1 also paints partly visible items; the viewport clip trims them.
                if (itemY + itemHeight >= contentTop && itemY < contentTop + viewportHeight)
                {
                    g.setClip(x + paddingLeft, y + contentTop, innerWidth, viewportHeight);
                    paintItem(g, i, x + itemX, y + itemY, itemWidth, itemHeight, x);
                }
            }
        }

        // An arrow is shown when there is hidden content in its direction or while its one-shot
        // animation 1 is playing.
        boolean showUp = scrollPos > 0 | upArrow.getAnimation() == 1;
        boolean showDown = scrollPos + viewportHeight < contentHeight | downArrow.getAnimation() == 1;
        if (showUp)
        {
            int centerX = x + this.arrowX;
            int centerY = y + this.upArrowY;
            int drawX = centerX - (upArrow.bounds[2] >> 1);
            int drawY = centerY - (upArrow.bounds[3] >> 1);
            // The arrows lie outside the viewport, so the caller's clip is restored first.
            g.setClip(prevScreenClipX, prevScreenClipY, prevScreenClipWidth, prevScreenClipHeight);
            // bounds[0] and bounds[1] offset the sprite from its drawing position, so the frame's
            // centre lands on the arrow centre.
            upArrow.draw(g, drawX + upArrow.bounds[0], drawY + upArrow.bounds[1]);
        }
        if (showDown)
        {
            int centerX = x + this.arrowX;
            int centerY = y + this.downArrowY;
            int drawX = centerX - (downArrow.bounds[2] >> 1);
            int drawY = centerY - (downArrow.bounds[3] >> 1);
            g.setClip(prevScreenClipX, prevScreenClipY, prevScreenClipWidth, prevScreenClipHeight);
            downArrow.draw(g, drawX + downArrow.bounds[0], drawY + downArrow.bounds[1]);
        }

        g.setClip(prevScreenClipX, prevScreenClipY, prevScreenClipWidth, prevScreenClipHeight);
    }

    /**
     * Paints this menu at its anchor position.
     *
     * @param g graphics context to paint on
     */
    public final void paint(Graphics g)
    {
        paintAt(g, anchorX, anchorY);
    }

    /**
     * Processes a key event.
     * <p>
     * Type 0 is a key press, 1 a key release and 3 a soft key. Event 1
     * reports the selected item's action, event 0 reports the key code.
     *
     * @param code key code
     * @param type event type
     */
    public final void handleKey(int code, int type)
    {
        // -1 means no event; 0 reports a key code and 1 the selected item's action.
        int event = -1;

        // Keys are ignored until update has delivered the queued event.
        if (!actionPending)
        {
            switch (type)
            {
                case 0:
                {
                    // Key codes are mapped through Platform.gameAction and then compared with the
                    // Canvas number-key constants.
                    int keyCode = Platform.gameAction(code);
                    // In layout 0, on an option item (type 4 or 5) whose state is not 1, keys
                    // KEY_NUM4 and KEY_NUM6 step the option back and forward; a change reports the
                    // item's action.
                    if (layout == 0 && selectedIndex != -1
                            && (itemTypes[selectedIndex] == 4 || itemTypes[selectedIndex] == 5)
                            && itemState[selectedIndex] != 1)
                    {
                        int oldIndex = itemOptionIndex[selectedIndex];
                        if (keyCode == Canvas.KEY_NUM4)
                        {
                            itemOptionIndex[selectedIndex]--;
                        } else if (keyCode == Canvas.KEY_NUM6)
                        {
                            itemOptionIndex[selectedIndex]++;
                        }
                        // Wraps in both directions. Example: 3 options and index -1 give (-1 + 3)
                        // % 3 = 2.
                        itemOptionIndex[selectedIndex] = (itemOptionIndex[selectedIndex]
                                + itemOptionCount[selectedIndex]) % itemOptionCount[selectedIndex];
                        if (itemOptionIndex[selectedIndex] != oldIndex)
                        {
                            event = 1;
                        }
                    }
                    // In layout 0, KEY_NUM5 makes a type 0 item report its action, and makes an
                    // option item advance its option and report; other types do nothing. In other
                    // layouts the key reports the first soft key code as a key event.
                    if (keyCode == Canvas.KEY_NUM5)
                    {
                        if (layout == 0)
                        {
                            if (selectedIndex != -1 && itemState[selectedIndex] != 1)
                            {
                                if (itemTypes[selectedIndex] == 0)
                                {
                                    event = 1;
                                    // Leaves the switch, skipping the remaining key checks.
                                    break;
                                }
                                if (itemTypes[selectedIndex] != 5 && itemTypes[selectedIndex] != 4)
                                {
                                    break;
                                }
                                itemOptionIndex[selectedIndex] =
                                        (itemOptionIndex[selectedIndex] + 1) % itemOptionCount[selectedIndex];
                                event = 1;
                            }
                            break;
                        }
                        // In layout 1 the key is reported as the first soft key's code.
                        event = 0;
                        code = softKeyCodes[0];
                        break;
                    }
                    // KEY_NUM2 moves up: layout 0 focuses the previous selectable item, wrapping,
                    // and layout 1 starts scrolling down toward earlier text.
                    if (keyCode == Canvas.KEY_NUM2)
                    {
                        if (layout == 0)
                        {
                            int prevIndex;
                            if ((prevIndex = prevSelectable(selectedIndex)) != -1)
                            {
                                focusItem(prevIndex);
                                if (scrollPos > 0)
                                {
                                    // The up arrow plays its one-shot animation while hidden
                                    // content remains above.
                                    upArrow.setAnimation(1, 1, true);
                                }
                                // Refreshes the soft keys for the newly focused item; the
                                // indexJumped flag from focusItem makes it return before resetting
                                // the timer.
                                resetFocus();
                            }
                            break;
                        }
                        if (layout == 1)
                        {
                            scrollMode = 2;
                            scrollPhase = 0;
                        }
                        break;
                    }
                    // KEY_NUM8 is the mirror case: next selectable item in layout 0, scrolling
                    // toward later text in layout 1.
                    if (keyCode == Canvas.KEY_NUM8)
                    {
                        if (layout == 0)
                        {
                            int nextIndex;
                            if ((nextIndex = nextSelectable(selectedIndex)) != -1)
                            {
                                focusItem(nextIndex);
                                if (scrollPos + viewportHeight < contentHeight)
                                {
                                    downArrow.setAnimation(1, 1, true);
                                }
                                resetFocus();
                            }
                            break;
                        }
                        if (layout == 1)
                        {
                            scrollMode = 1;
                            scrollPhase = 0;
                        }
                    }
                    break;
                }
                // Any key release ends layout 1 scrolling as scrollPhase describes.
                case 1:
                    if (scrollPhase == 1)
                    {
                        scrollMode = 0;
                        break;
                    }
                    scrollPhase = 2;
                    break;
                // Soft keys: in layout 0 code 1 is reported as a key and code 0 activates an
                // enabled item, advancing an option item first; when both codes match, the item
                // action wins because it is set last. In layout 1 any soft key is reported as a
                // key.
                case 3:
                    if (layout == 0)
                    {
                        if (code == softKeyCodes[1])
                        {
                            event = 0;
                        }
                        if (selectedIndex != -1 && itemState[selectedIndex] != 1 && code == softKeyCodes[0])
                        {
                            if (itemTypes[selectedIndex] == 4 || itemTypes[selectedIndex] == 5)
                            {
                                itemOptionIndex[selectedIndex] =
                                        (itemOptionIndex[selectedIndex] + 1) % itemOptionCount[selectedIndex];
                            }
                            event = 1;
                        }
                        break;
                    }
                    event = 0;
                    break;
                default:
                    break;
            }
        }

        // Item actions report itemActions of the focused item; key events report the code, which
        // for KEY_NUM5 in layout 1 was replaced by softKeyCodes[0].
        if (event != -1)
        {
            actionPending = true;
            pendingAction[0] = event;
            if (event == 1)
            {
                pendingAction[1] = itemActions[selectedIndex];
                return;
            }
            pendingAction[1] = code;
        }
    }

    /**
     * Focuses the first selectable item starting at the given index and
     * scrolls so that it is visible.
     *
     * @param i item index to focus
     */
    public final void focusItem(int i)
    {
        // Searching from i - 1 finds the first selectable item at or after i, wrapping; with none,
        // focus becomes -1 and nothing scrolls.
        selectedIndex = nextSelectable(i - 1);
        if (selectedIndex == -1)
        {
            return;
        }

        indexJumped = true;

        // Direction 0 makes the marquee first count down to -25, which paintItemText draws
        // unshifted, so new text holds still for 25 steps of 40 ms (1000 ms) before moving.
        savedItemTimer = 0;
        savedItemOffset = 0;
        savedItemDir = 0;
        if (contentHeight > viewportHeight)
        {
            // Scrolling works in whole rows, relying on the uniform row height of layout 0.
            int currentRow = scrollPos / rowHeight;
            int maxRow = contentHeight / rowHeight;
            int destRow = itemBounds[(selectedIndex << 2) + 1] / rowHeight;

            // Keeps the current scroll unless the target row leaves the middle band, then clamps
            // to the content. Example: 5 visible rows, target row 8, current row 0, 10 rows of
            // content: max(0, 6) = 6, min(6, 6) = 6, then min(6, 10 - 5) = 5, showing rows 5 to 9.
            int nextRow = Math.max(currentRow, destRow - (visibleRows >> 1));
            nextRow = Math.min(nextRow, destRow - (visibleRows - 1 >> 1));
            nextRow = Math.max(nextRow, 0);
            nextRow = Math.min(nextRow, maxRow - visibleRows);

            scrollPos = nextRow * rowHeight;
        } else
        {
            scrollPos = 0;
        }
        savedItemDir = 0;
        savedItemOffset = 0;
    }

    /**
     * Fills a rectangle with a vertical gradient between two colours.
     *
     * @param g          graphics to paint on
     * @param x          top-left x
     * @param y          top-left y
     * @param w          width
     * @param h          height
     * @param startColor colour at the top
     * @param endColor   colour at the bottom
     * @param step       height of each filled band
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h,
                                    int startColor, int endColor, int step)
    {
        // Equal colours skip the per-band interpolation and fill once.
        if (startColor != endColor)
        {
            final int startR = (startColor >> 16) & 0xff;
            final int startG = (startColor >> 8) & 0xff;
            final int startB = startColor & 0xff;
            // Per-channel differences can be negative, so the gradient can darken or lighten.
            final int diffR = ((endColor >> 16) & 0xff) - startR;
            final int diffG = ((endColor >> 8) & 0xff) - startG;
            final int diffB = (endColor & 0xff) - startB;

            for (int offset = 0; offset < h; offset += step)
            {
                // The last band is cut to the remaining height.
                if (offset + step > h)
                {
                    step = h - offset;
                }
                // Each band takes the colour at its top offset; the offset h - 1 gets the end
                // colour exactly. Example: h = 3 and step 2 give bands at offsets 0 and 2, the
                // second cut to 1 pixel and coloured with the end colour.
                g.setColor(startR + offset * diffR / (h - 1),
                        startG + offset * diffG / (h - 1),
                        startB + offset * diffB / (h - 1));
                g.fillRect(x, y + offset, w, step);
            }
        } else
        {
            g.setColor(startColor);
            g.fillRect(x, y, w, h);
        }
    }

    /**
     * Moves the marquee offset back and forth over text that is wider
     * than the available space, one pixel every 40 ms.
     */
    private void advanceMarquee(int t, int contentSize, int visibleWidth)
    {
        // Text that fits rests at offset 0.
        int overflow = contentSize - visibleWidth;
        if (overflow <= 0)
        {
            marqueeOffset = 0;
            return;
        }
        // Extending the range by 25 past the overflow, and running down to -25 at the other end,
        // makes the text pause for 25 steps (1000 ms) at each end, since paintItemText caps the
        // shift at the overflow and ignores negative offsets. Example: 140-pixel text in a
        // 100-pixel box moves from -25 to 65 and back.
        overflow += 25;

        marqueeTimer -= t;
        // Large time steps catch up by several pixels at once.
        while (marqueeTimer < 0)
        {
            if (marqueeDir == 1)
            {
                ++marqueeOffset;
            } else
            {
                --marqueeOffset;
            }

            if (marqueeOffset > overflow)
            {
                marqueeOffset = overflow;
                marqueeDir = 0;
            } else if (marqueeOffset < -25)
            {
                marqueeOffset = -25;
                marqueeDir = 1;
            }
            marqueeTimer += 40;
        }
    }

    /**
     * Paints a single item: the pulsing highlight for the selected row,
     * the item image and text, and for option items the current option.
     *
     * @param g       graphics to paint on
     * @param i       item index to paint
     * @param x       item x coordinate
     * @param y       item y coordinate
     * @param w       item width
     * @param h       item height
     * @param offsetX menu x coordinate
     */
    private void paintItem(Graphics g, int i, int x, int y, int w, int h, int offsetX)
    {
        // The text box and icon widths come from layout.
        int textWidth = itemTextWidth[i];
        int iconWidth = itemImageWidth[i];

        // Layout 1 lines already include the icon indent, so the text starts at the item's left
        // edge.
        if (layout == 1 && textWidth > 0)
        {
            iconWidth = 0;
        }

        if (i == selectedIndex && layout == 0)
        {
            g.setColor(highlightColor);
            int color;
            // Pulse: in the first 1000 ms red stays 254 and green rises from 114 toward 254, then
            // red is 255 and green falls from 255 toward 115. Example: animTick 500 gives green
            // 114 + 70 = 184. Addition binds before the shifts.
            if (animTick < 1000)
            {
                color = (254 + animTick / 1000 << 16) + (114 + animTick * 141 / 1000 << 8);
            } else
            {
                int time = animTick - 1000;
                color = (255 - time / 1000 << 16) + (255 - time * 141 / 1000 << 8);
            }
            g.setColor(color);
            // The highlight covers the whole inner width at the menu's left padding, whatever the
            // item's own x.
            g.fillRect(offsetX + paddingLeft, y, innerWidth, h);
        }

        // The item at blinkIndex blinks. In the first 1500 ms of each 3500 ms cycle it is hidden
        // for 200 ms of every 500 ms (phases 300..499), then it is shown for 2000 ms.
        int phase = blinkTick % 3500;
        // Hidden when the phase is within the first 1500 ms and at 300..499 of a 500 ms slot.
        boolean visible = !(phase < 1500 && phase % 500 >= 300);

        // Only the blink item ever hides; the option area below is painted regardless.
        if (this.blinkIndex != i || visible)
        {
            this.paintItemImage(g, i, x, y, this.itemImageWidth[i], h);
            this.paintItemText(g, i, x + iconWidth, y, textWidth, h);
        }

        if (itemTypes[i] == 5)
        {
            int labelWidth = itemLabelWidth[i];
            int extraWidth = itemExtraWidth[i];
            // The option area is placed at the item's right edge: the image column first, then the
            // label.
            int optionX = x + w - labelWidth - extraWidth;
            int optionIndex = itemOptionIndex[i];

            Image image;
            if (itemOptionImages[i] != null && (image = itemOptionImages[i][optionIndex]) != null)
            {
                // The option image is centred in the image column and vertically in the row.
                g.drawImage(image, optionX + (extraWidth >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }

            if (itemOptionAnimations[i] != null)
            {
                Animation optionAnimation = itemOptionAnimations[i];
                // The option animation switches to the index of the current option.
                if (optionIndex != optionAnimation.getAnimation())
                {
                    optionAnimation.setAnimation(optionIndex, -1, true);
                }
                optionAnimation.draw(g,
                        optionX + optionAnimation.bounds[0] + (extraWidth - optionAnimation.bounds[2] >> 1),
                        y + optionAnimation.bounds[1] + (h - optionAnimation.bounds[3] >> 1));
            }

            String optionText;
            if (itemOptions[i] != null && (optionText = itemOptions[i][optionIndex]) != null)
            {
                // The label starts 3 pixels after the image column and is centred vertically by
                // font height.
                int textX = optionX + extraWidth + 3;
                int textY = y + (h - rowFontHeight >> 1);
                drawText(rowFont, g, optionText, textX, textY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Paints the item's image and animation; index -2 paints the title
     * icon. The image index follows the item state: 0 normal, 1 selected,
     * 2 not enabled, 3 option item with option 0.
     *
     * @param g graphics to paint on
     * @param i item index, or -2 for the title
     * @param x start x
     * @param y start y
     * @param w space width
     * @param h space height
     */
    private void paintItemImage(Graphics g, int i, int x, int y, int w, int h)
    {
        boolean isTitle = i == -2;
        int imageIndex;

        // Layout 0 items pick an image by state: 1 when focused and state 0, 2 when state is
        // non-zero, 0 otherwise; layout 1 items and the title always use 0.
        if (!isTitle && layout != 1)
        {
            if (itemState[i] == 0)
            {
                imageIndex = selectedIndex == i ? 1 : 0;
            } else
            {
                imageIndex = 2;
            }

            // Option index 0 overrides the state and uses image 3.
            if ((itemTypes[i] == 5 || itemTypes[i] == 4) && itemOptionIndex[i] == 0)
            {
                imageIndex = 3;
            }
        } else
        {
            imageIndex = 0;
        }

        Image img = null;
        if (isTitle)
        {
            img = titleIcon;
        } else if (itemImages[i] != null)
        {
            img = itemImages[i][imageIndex];
        }
        if (img != null)
        {
            // Centred horizontally in the given width.
            int drawX = x + (w - img.getWidth() >> 1);
            int drawY = y;

            // The title and layout 0 rows centre images vertically; layout 1 centres them beside
            // the indented rows only when the text continues below the icon, and otherwise keeps
            // them at the top. Example: 2 indented rows of 15 pixels give 27; a 20-pixel image
            // moves down (27 - 20) / 2 = 3, while a 30-pixel image uses 30 and stays at the top.
            if (isTitle || layout == 0)
            {
                drawY += h - img.getHeight() >> 1;
            } else if (itemLines[i] != null && itemLines[i].length > itemRowCount[i])
            {
                // center beside the indented text rows
                int linesHeight = itemRowCount[i] * (columnFontHeight + 3) - 3;
                if (img.getHeight() > linesHeight)
                {
                    linesHeight += 3;
                }
                drawY += linesHeight - img.getHeight() >> 1;
            }

            g.drawImage(img, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }

        Animation anim;
        if (isTitle)
        {
            anim = this.titleSprite;
        } else
        {
            anim = itemAnimations[i];
        }

        if (anim != null)
        {
            // The animation index follows the same state rule as the images.
            if (imageIndex != anim.getAnimation())
            {
                anim.setAnimation(imageIndex, -1, true);
            }

            int drawX = x + (w - anim.bounds[2] >> 1);
            int drawY = y;

            if (isTitle || layout == 0)
            {
                drawY += h - anim.bounds[3] >> 1;
            } else if (itemLines[i] != null && itemLines[i].length > itemRowCount[i])
            {
                int linesHeight = itemRowCount[i] * (columnFontHeight + 3) - 3;
                if (anim.bounds[3] > linesHeight)
                {
                    linesHeight += 3;
                }
                drawY += linesHeight - anim.bounds[3] >> 1;
            }

            anim.draw(g, drawX + anim.bounds[0], drawY + anim.bounds[1]);
        }
    }

    /**
     * Paints the text of an item; index -2 paints the title. In layout 1
     * all visible lines are drawn, otherwise the first line is drawn and
     * scrolled by the marquee when it does not fit.
     *
     * @param g graphics to paint on
     * @param i item index, or -2 for the title
     * @param x x coordinate
     * @param y y coordinate
     * @param w space width
     * @param h space height
     */
    private void paintItemText(Graphics g, int i, int x, int y, int w, int h)
    {
        String[] lines;
        if (i == -2)
        {
            lines = titleLines;
        } else
        {
            lines = itemLines[i];
        }
        if (lines != null)
        {
            // Half of the 6-pixel margin added to every text box.
            x += 3;
            int lineHeight;
            Object[] font;
            if (i == -2)
            {
                lineHeight = titleFontHeight;
                font = titleFont;
            } else if (layout == 0)
            {
                lineHeight = rowFontHeight;
                font = rowFont;
            } else
            {
                lineHeight = columnFontHeight;
                font = columnFont;
            }

            // Layout 1 items draw every line inside the clip; the title and layout 0 rows draw
            // just their first line.
            if (i != -2 && layout == 1)
            {
                int rowStep = lineHeight + 3;
                int lineTop = y;
                int clipY = g.getClipY();
                int clipHeight = g.getClipHeight();
                // only draw the lines inside the clip
                int firstRow = 0;
                if (lineTop < clipY)
                {
                    // Lines are skipped until the clip. Example: clip top 100, item top 70 and
                    // 15-pixel rows give firstRow 2; with a 90-pixel clip, remaining is 190 - 100
                    // = 90, so rows 2 to 7 are drawn, up to the number of lines.
                    firstRow = (clipY - lineTop) / rowStep;
                }
                int remaining = clipY + clipHeight - (lineTop + firstRow * rowStep);
                int lastRow = Math.min(firstRow + (remaining == 0 ? 0 : (remaining - 1) / rowStep + 1),
                        itemLines[i].length);

                int indent = 0;
                int indentRows = 0;
                if (layout == 1)
                {
                    indent = itemImageWidth[i];
                    indentRows = itemRowCount[i];
                }

                for (int row = firstRow; row < lastRow; ++row)
                {
                    String oneLine = itemLines[i][row];
                    int lineX = x;
                    int lineY = lineTop + rowStep * row;

                    // Rows beside the icon are pushed right by its width; other rows are centred
                    // when HCENTER is set, with the 3-pixel margin taken back.
                    if (row < indentRows)
                    {
                        lineX += indent;
                    } else if ((alignFlags & Graphics.HCENTER) != 0)
                    {
                        lineX += (w - stringWidth(font, oneLine) >> 1) - 3;
                    }

                    // The band is drawn from the line's x across the whole box width, under the
                    // text.
                    if (highlight != -1)
                    {
                        g.setColor(0x7CD1EA);
                        if (highlight == 0 && oneLine.startsWith("A."))
                        {
                            g.fillRect(lineX, lineY, w, rowStep);
                        } else if (highlight == 1 && oneLine.startsWith("B."))
                        {
                            g.fillRect(lineX, lineY, w, rowStep);
                        } else if (highlight == 2 && oneLine.startsWith("C."))
                        {
                            g.fillRect(lineX, lineY, w, rowStep);
                        }
                    }

                    drawText(font, g, oneLine, lineX, lineY, Graphics.TOP | Graphics.LEFT);
                }
            } else
            {
                // A single line is centred vertically in the row.
                int textY = y + (h - lineHeight >> 1);
                int textWidth = stringWidth(font, lines[0]);
                // The text fits if it is no wider than the box minus its 6-pixel margin.
                boolean fits = textWidth <= w - 6;

                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();

                if (!fits)
                {
                    int clipRight = clipX + clipWidth;
                    int clipBottom = clipY + clipHeight;
                    int left = Math.max(clipX, x);
                    int top = Math.max(clipY, y);
                    // The clip is narrowed to the text box inside the current clip; Math.max keeps
                    // the width and height from going negative.
                    g.setClip(left, top, Math.max(left, Math.min(clipRight, x + (w - 6))) - left,
                            Math.max(top, Math.min(clipBottom, y + h)) - top);
                    if (i == -2)
                    {
                        // Negative marquee offsets are the pause and draw unshifted; positive ones
                        // shift the text left by at most its overflow.
                        if (savedTitleOffset >= 0)
                        {
                            x -= Math.min(textWidth - (titleTextWidth - 6), savedTitleOffset);
                        }
                    } else if (i == selectedIndex && savedItemOffset >= 0)
                    {
                        x -= Math.min(textWidth - (itemTextWidth[i] - 6), savedItemOffset);
                    }
                }
                drawText(font, g, lines[0], x, textY, Graphics.TOP | Graphics.LEFT);
                // The caller's clip is restored for the next item.
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    /**
     * Resets the soft keys for the focused item and, unless the focus was
     * just moved by {@link #focusItem(int)}, the item marquee timer.
     */
    private void resetFocus()
    {
        // KeyState is cleared, then the soft keys in use for the focused item are set to state 0.
        KeyState.clear();

        int state = 0;
        // The bounds checks cover a -1 selection and a state array not yet allocated.
        if (itemState != null && selectedIndex < itemState.length && selectedIndex != -1)
        {
            state = itemState[selectedIndex];
        }

        // Soft key 0 is set only when the focused item is not in state 1.
        if (softKeyCodes[0] != -1 && state != 1)
        {
            KeyState.setState(softKeyCodes[0], 0);
        }

        if (softKeyCodes[1] != -1)
        {
            KeyState.setState(softKeyCodes[1], 0);
        }

        // Layout 1 returns to the top of the text.
        if (layout == 1)
        {
            scrollPos = 0;
        }
        // A focus move from focusItem already reset the marquee, so the flag is consumed and the
        // timer kept.
        if (indexJumped)
        {
            indexJumped = false;
            return;
        }

        savedItemTimer = 0;
    }

    // Finds the next selectable item after the given index, wrapping around
    private int nextSelectable(int startCursor)
    {
        // Searches from startCursor + 1, wrapping, and checks at most itemCount positions;
        // startCursor itself is the last position checked, and -1 starts at item 0. Returns -1
        // when none is selectable.
        if (itemCount == 0)
        {
            return -1;
        }
        int remaining = itemCount;
        do
        {
            startCursor = (startCursor + 1) % itemCount;
            if (remaining-- <= 0)
            {
                return -1;
            }
        } while (!isSelectable(startCursor));
        return startCursor;
    }

    // Finds the previous selectable item before the given index, wrapping around
    private int prevSelectable(int startCursor)
    {
        if (itemCount == 0)
        {
            return -1;
        }
        // -1 is treated as 0, so the search starts at the last item.
        if (startCursor == -1)
        {
            startCursor = 0;
        }
        int remaining = itemCount;
        do
        {
            // Adding itemCount keeps the index non-negative before the modulo.
            startCursor = (startCursor + itemCount - 1) % itemCount;
            if (remaining-- <= 0)
            {
                return -1;
            }
        } while (!isSelectable(startCursor));
        return startCursor;
    }

    private boolean isSelectable(int itemIndex)
    {
        // Only types 0, 3, 4, 5 and 7 can take focus; empty slots (-1) never can.
        if (itemTypes[itemIndex] != 0 && itemTypes[itemIndex] != 3 && itemTypes[itemIndex] != 4
                && itemTypes[itemIndex] != 5 && itemTypes[itemIndex] != 7)
        {
            return false;
        }
        return true;
    }

    /**
     * Splits text into lines that fit the given width using
     * {@link #wrapFont}, breaking at spaces, '.' or '/', and at the
     * two-character sequence backslash-n. The first {@code offsetRow}
     * lines are shortened by {@code offset}. Clears {@link #wrapFont}.
     */
    static String[] wrapText(String text, int width, int offset, int offsetRow, boolean firstLine)
    {
        // Fallback break characters for stretches without spaces.
        char[] breakOn = {'.', '/'};
        // wrapFont[9] is null for a system font; with an outline, 2 pixels are taken off, since
        // stringWidth adds them to every string.
        int maxWidth = width - (wrapFont[9] == null && ((byte[]) wrapFont[7])[2] != 0 ? 2 : 0);
        int start = 0;
        int end = 0;
        int length = text.length();
        Vector lines = new Vector();
        int rowCount = 0;
        // An empty string yields one empty line, because the loop below does not run.
        if (text.length() == 0)
        {
            lines.addElement(text);
        }

        while (end < length)
        {
            // The text is split at each literal backslash-n pair and every segment is wrapped on
            // its own.
            if ((end = text.indexOf("\\n", start)) == -1)
            {
                end = length;
            }
            boolean lastLine = false;
            while (!lastLine)
            {
                int i = start;
                int currWidth = 0;
                int breakAt = -1;
                // The first offsetRow rows lose the indent width of the icon beside them.
                int min = maxWidth;
                if (rowCount < offsetRow)
                {
                    min -= offset;
                }
                // Characters are added until the width passes the budget, so the loop stops one
                // character past what fits.
                while (currWidth <= min && i < end)
                {
                    char ch = text.charAt(i);
                    int delta;
                    if (wrapFont[9] != null)
                    {
                        int index = charIndex(wrapFont, ch);
                        // A bitmap glyph advances by its width plus the font spacing; a system
                        // font uses charWidth.
                        delta = ((byte[]) wrapFont[3])[index] + ((int[]) wrapFont[6])[2];
                    } else
                    {
                        delta = ((Font) wrapFont[8]).charWidth(ch);
                    }
                    currWidth += delta;
                    i++;
                    if (ch == ' ')
                    {
                        // breakAt points just after the most recent space.
                        breakAt = i;
                    }
                }
                // The rest of the segment fits, so this is its last line.
                if (i == end && currWidth <= min)
                {
                    lastLine = true;
                } else if (breakAt != -1)
                {
                    // Breaks before the space, leaving it out of the line.
                    i = breakAt - 1;
                } else
                {
                    // With no space, the overflowing character is dropped and the line breaks
                    // after the last '.' or '/', if any; otherwise it breaks right there.
                    i--;
                    boolean found = false;
                    for (int j = i; j > start && !found; j--)
                    {
                        char ch = text.charAt(j);
                        int k = breakOn.length;
                        while (--k >= 0 && !found)
                        {
                            if (ch == breakOn[k])
                            {
                                i = j + 1;
                                found = true;
                            }
                        }
                    }
                }
                // Example: "ab cd" with 10-pixel characters and a 30-pixel budget stops at 'c'
                // with a space at index 2, giving "ab"; the space is skipped and "cd" fits as the
                // last line.
                lines.addElement(text.substring(start, i));
                ++rowCount;
                // After a segment's last line, the two-character backslash-n is skipped.
                if (lastLine && i < length)
                {
                    i += 2;
                } else if (breakAt != -1)
                {
                    // Skips the space the line broke at.
                    ++i;
                }
                start = i;
            }
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; ++i)
        {
            result[i] = (String) lines.elementAt(i);
        }
        // Cleared so that each caller must set wrapFont before wrapping.
        wrapFont = null;
        return result;
    }

    /**
     * Frees the items' images and animations and the title sprite.
     */
    public final void dispose()
    {
        // Clearing each slot disposes item and option animations through clearItem.
        if (itemTypes != null)
        {
            for (int i = 0; i < itemCount; i++)
            {
                clearItem(i);
            }
        }

        if (titleSprite != null)
        {
            titleSprite.dispose();
        }
    }

    /**
     * Fills a font descriptor. With an image, the glyph metrics are read
     * from the stream and a character hash table is built; otherwise the
     * system font and its colours are stored.
     *
     * @param font        font descriptor to fill
     * @param image       glyph sheet image, or {@code null} for a system font
     * @param in          stream with the glyph metrics
     * @param defaultFont system font used without an image
     * @param fontColor   text colour
     * @param borderColor outline colour, or -1 for no outline
     */
    public static void loadFont(Object[] font, Image image, DataInputStream in, Font defaultFont, int fontColor, int borderColor)
            throws IOException
    {
        // Descriptor slots: [0] hash table, [1] to [5] per-glyph sheet y, sheet x, advance width,
        // height and top above the baseline, [6] {colour, outline colour, spacing}, [7] {ascent,
        // descent, outline flag}, [8] system Font, [9] glyph sheet. The other readers tell the two
        // kinds apart by whether [9] is null.
        font[6] = new int[3];
        font[7] = new byte[3];

        if (image != null)
        {
            font[9] = image;
            // Stream header: glyph count, spacing, ascent and descent.
            int glyphs = in.readShort();
            byte spacing = in.readByte();
            ((int[]) font[6])[2] = spacing;
            byte ascent = in.readByte();
            ((byte[]) font[7])[0] = ascent;
            byte descent = in.readByte();
            ((byte[]) font[7])[1] = descent;

            // hash table size: a power of two of at least 4/3 of the glyph count
            int tableSize;
            // Smallest power of two not below 4/3 of the glyph count, so the table stays at most
            // three quarters full and hashes can be masked. Example: 96 glyphs give 128.
            for (tableSize = 1; tableSize < (glyphs << 2) / 3; tableSize <<= 1)
            {
            }
            font[0] = new int[tableSize];
            font[2] = new byte[glyphs];
            font[1] = new short[glyphs];
            font[3] = new byte[glyphs];
            font[4] = new byte[glyphs];
            font[5] = new byte[glyphs];

            while (glyphs > 0)
            {
                // Each run gives an unsigned length and a first character, followed by five values
                // per glyph for consecutive characters.
                int runLength = in.read();
                char ch = in.readChar();
                while (runLength-- > 0)
                {
                    // Glyph slots are filled from the last one backwards.
                    glyphs--;
                    ((byte[]) font[2])[glyphs] = in.readByte();
                    ((short[]) font[1])[glyphs] = in.readShort();
                    ((byte[]) font[3])[glyphs] = in.readByte();
                    ((byte[]) font[4])[glyphs] = in.readByte();
                    ((byte[]) font[5])[glyphs] = in.readByte();

                    short glyphIndex = (short) glyphs;
                    int[] table = (int[]) font[0];
                    int hash = hashChar(ch);
                    for (int probe = 0; probe < table.length; probe++)
                    {
                        // Linear probing: a zero entry is empty, and a taken slot moves on to the
                        // next.
                        if (table[hash & table.length - 1] == 0)
                        {
                            // Upper 16 bits hold the character and lower 16 the glyph index, as
                            // findGlyph decodes them.
                            table[hash & table.length - 1] = ch << 16 | glyphIndex & 0xffff;
                            break;
                        }
                        hash++;
                    }
                    // The next glyph in the run belongs to the next character.
                    ch++;
                }
            }
        } else
        {
            // System fonts store the Font, the text and outline colours, and the outline flag; the
            // glyph slots stay unset.
            font[8] = defaultFont;
            ((int[]) font[6])[0] = fontColor;
            ((int[]) font[6])[1] = borderColor;
            ((byte[]) font[7])[2] = borderColor != -1 ? (byte) 1 : (byte) 0;
        }
    }

    /**
     * Returns the glyph index of a character, falling back to the space
     * glyph when the character is missing.
     */
    private static int charIndex(Object[] font, char ch)
    {
        int index;
        // A missing character falls back to the space glyph.
        if ((index = findGlyph(font, ch)) == -1)
        {
            index = findGlyph(font, ' ');
        }
        return index;
    }

    /**
     * Computes the pixel width of a string in the given font.
     *
     * @param font   font descriptor
     * @param string string to measure
     * @return width in pixels
     */
    public static final int stringWidth(Object[] font, String string)
    {
        // A bitmap font sums each glyph's advance plus the spacing.
        if (font[9] != null)
        {
            int width = 0;
            for (int i = 0; i < string.length(); ++i)
            {
                int index = charIndex(font, string.charAt(i));
                width += ((byte[]) font[3])[index] + ((int[]) font[6])[2];
            }
            // no trailing negative spacing
            if (((int[]) font[6])[2] < 0)
            {
                // Subtracting a negative spacing adds one spacing back. Example: three 5-pixel
                // glyphs with spacing -1 give 3 * 4 = 12, then 13.
                width -= ((int[]) font[6])[2];
            }
            return width;
        }
        // An outlined system font is 2 pixels wider, one on each side.
        return ((Font) font[8]).stringWidth(string) + (((byte[]) font[7])[2] != 0 ? 2 : 0);
    }

    public static final int fontHeight(Object[] font)
    {
        if (font[9] != null)
        {
            // Bitmap font height is ascent plus descent.
            return ((byte[]) font[7])[0] + ((byte[]) font[7])[1];
        }
        // An outlined system font is 2 pixels taller.
        return ((Font) font[8]).getHeight() + (((byte[]) font[7])[2] != 0 ? 2 : 0);
    }

    /**
     * Draws a string with the given font descriptor. Bitmap fonts ignore
     * {@code Graphics.VCENTER}; system fonts with an outline colour are
     * drawn with a one-pixel outline.
     *
     * @param font   font descriptor
     * @param g      graphics to paint on
     * @param string string to draw
     * @param x      x coordinate
     * @param y      y coordinate
     * @param anchor anchor flags
     */
    public static final void drawText(Object[] font, Graphics g, String string, int x, int y, int anchor)
    {
        if (font[9] != null)
        {
            // Horizontal anchors are applied by measuring the string.
            if ((anchor & Graphics.HCENTER) != 0)
            {
                x -= stringWidth(font, string) >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0)
            {
                x -= stringWidth(font, string);
            }
            // Bitmap glyphs are placed on a baseline: TOP moves down by the ascent, BOTTOM up by
            // the descent.
            if ((anchor & Graphics.TOP) != 0)
            {
                y += ((byte[]) font[7])[0];
            } else if ((anchor & Graphics.BOTTOM) != 0)
            {
                y -= ((byte[]) font[7])[1];
            }
            // A VCENTER anchor draws nothing with a bitmap font.
            if ((anchor & Graphics.VCENTER) != 0)
            {
                return;
            }
            // Each glyph is drawn by clipping to its box and drawing the whole sheet offset so
            // that the glyph lands at x; the clip is restored after the loop.
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipWidth = g.getClipWidth();
            int oldClipHeight = g.getClipHeight();

            for (int i = 0; i < string.length(); ++i)
            {
                char ch = string.charAt(i);
                int index = charIndex(font, ch);
                byte w = ((byte[]) font[3])[index];
                // Spaces only advance.
                if (ch != ' ')
                {
                    byte top = ((byte[]) font[5])[index];
                    byte h = ((byte[]) font[4])[index];
                    int clipRight = oldClipX + oldClipWidth;
                    int clipBottom = oldClipY + oldClipHeight;
                    int left = Math.max(oldClipX, x);
                    int upper = Math.max(oldClipY, y - top);
                    // The glyph box is intersected with the caller's clip; Math.max keeps the
                    // sizes non-negative.
                    g.setClip(left, upper, Math.max(left, Math.min(clipRight, x + w)) - left,
                            Math.max(upper, Math.min(clipBottom, y - top + h)) - upper);
                    g.drawImage((Image) font[9], x - (((byte[]) font[2])[index] & 0xff),
                            y - ((short[]) font[1])[index] - top, Graphics.TOP | Graphics.LEFT);
                }
                // Advance plus spacing, as stringWidth measures it.
                x += w + ((int[]) font[6])[2];
            }
            g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
            return;
        }
        g.setFont((Font) font[8]);
        int color = g.getColor();
        if (((byte[]) font[7])[2] != 0)
        {
            // An outline adds a pixel on each side, so the text moves 1 pixel into that margin
            // from the anchor side.
            if ((anchor & Graphics.LEFT) != 0)
            {
                x++;
            } else if ((anchor & Graphics.RIGHT) != 0)
            {
                x--;
            }
            if ((anchor & Graphics.TOP) != 0)
            {
                y++;
            } else if ((anchor & Graphics.BOTTOM) != 0)
            {
                y--;
            }
            // The outline is drawn by four one-pixel offset copies in the outline colour, then the
            // text on top in the main colour.
            g.setColor(((int[]) font[6])[1]);
            g.drawString(string, x, y - 1, anchor);
            g.drawString(string, x - 1, y, anchor);
            g.drawString(string, x + 1, y, anchor);
            g.drawString(string, x, y + 1, anchor);
        }
        g.setColor(((int[]) font[6])[0]);
        g.drawString(string, x, y, anchor);
        // The caller's colour is restored.
        g.setColor(color);
    }

    // Looks up a character in the font's open-addressing hash table
    private static int findGlyph(Object[] font, char ch)
    {
        int hash = hashChar(ch);
        int i = 0;
        int entry;
        // Probes from the hash slot until an empty entry or a full pass over the table, matching
        // the character in the upper 16 bits.
        for (; i < ((int[]) font[0]).length
                && (entry = ((int[]) font[0])[hash & ((int[]) font[0]).length - 1]) != 0; hash++, i++)
        {
            if (entry >>> 16 == ch)
            {
                return entry & 0xffff;
            }
        }
        return -1;
    }

    private static int hashChar(char ch)
    {
        // The product may overflow int, but only the bits under the table mask are used, so
        // loadFont and findGlyph reach the same slot for a character.
        return (ch + 0x1234) * (ch + 0x4321);
    }
}
