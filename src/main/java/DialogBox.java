/*
 * Shows a modal dialog as a bordered box that grows from the centre, stays open while a Form
 * inside it takes input, then shrinks away. The constructors build the Form and load border
 * sprites by kind. advance() moves progress (0 to 20) and state through opening (1), open (2),
 * closing (3) and closed (0). paint() scales the box by progress, and handleKey() and dismiss()
 * act only in the open state. Callers are expected to call advance and paint each frame and read
 * getState to see when the dialog has closed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox {
    private int maxWidth, maxHeight, baseY;
    /**
     * state: 1 opening, 2 open, 3 closing, 0 closed; progress is the animation step from 0 to 20,
     * where 20 means full size.
     */
    private int state, progress, scrollOffset;
    private Form form;
    private Sprite icon;
    private Sprite[] frames;
    private int tick, kind;
    private boolean hasTitle;
    private int flagged;

    // sprite ids of the border pieces for each kind
    private static final int[][] layoutIndices = {
        {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
        {458763, 458767, 458762, 458759, 458755, 458757, 458760, 458765},
        {458768, 524290, 458762, 458759, 458755, 458757, 458760, 524288},
        {524299, 524307, 524298, 524295, 524291, 524293, 524296, 524303},
        {524301, 524308, 524298, 524295, 524291, 524293, 524296, 524305}
    };

    /**
     * Background colour of the box interior, indexed by kind like layoutIndices.
     */
    private static final int[] fillColors = { 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xA63834, 0xA63834 };

    DialogBox(int width, int height, String title, String message) {
        // The width and height arguments are not used; the box size here is always the fixed 140
        // by 122 of kind 2.
        this(140, 122, 2);
        form = new Form();
        form.setLayout(1, 4, 3);
        form.setMode(2);
        form.setTextStyle(DCSweet.textFont, DCSweet.textStyle, null);
        int nRow = 0;
        if (title != null) {
            hasTitle = true;
            if (hasTitle)
                form.setTitleBounds(0, baseY - frames[0].bounds[3] + (frames[0].bounds[3] >> 1) - (Form.getFontHeight(DCSweet.titleFont) >> 1), 176, 204, 30);
            form.setTitle(title, (Sprite) null, 1);
        }
        icon = ImageLoader.getSprite(-1);
        if (icon != null) form.addIconCell(nRow++, 1, null, icon, -1);
        form.addTextCell(nRow, 1, message, (Image[]) null, -1);
        form.setSize(140, 142, false);
        form.layout();
        reset();
    }

    DialogBox(int message) {
        this(142, 1, 31, message, -1);
    }

    DialogBox(int message, int iconId) {
        this(102, 1, 17, message, iconId);
    }

    private DialogBox(int width, int height, int kind) {
        maxWidth = width;
        maxHeight = height;
        this.kind = kind;
        // Centres the box vertically around y = 102; the five-argument constructor may override
        // this after measuring or with its own baseY.
        baseY = 102 - (maxHeight >> 1);
        progress = 0;
        state = 1;
        form = null;
        tick = 0;
        hasTitle = false;
        flagged = -1;
        // Kind 5 loads no border sprites, so paint must skip the frame drawing for it.
        if (this.kind != 5) {
            frames = new Sprite[layoutIndices[kind].length];
            for (int i = 0; i < frames.length; ++i)
                frames[i] = ImageLoader.getSprite(layoutIndices[kind][i]);
        }
        ImageLoader.getSprite(-1);
        ImageLoader.getSprite(-1);
        ImageLoader.getSprite(-1);
    }

    // height == -1: the height is measured from the form's content
    private DialogBox(int height, int mode, int baseY, int message, int iconId) {
        this(123, height, 1);
        // -1 keeps the centred baseY computed from the height; any other value pins the box top.
        if (baseY != -1) this.baseY = baseY;
        form = new Form();
        form.setLayout(1, 4, 3);
        form.setMode(2);
        form.setTextStyle(DCSweet.textFont, DCSweet.textStyle, null);
        int nRow = 0;
        icon = ImageLoader.getSprite(iconId);
        if (icon != null) {
            form.addIconCell(nRow++, 1, null, icon, -1);
        }
        form.addTextCell(nRow, 1, UiUtil.getText(message), (Image[]) null, -1);
        // When measured, maxHeight is taken from the form afterwards so the box border fits the
        // laid-out text.
        if (height == -1) {
            int col = form.measureHeight(123, 102);
            form.setSize(123, col, false);
            this.maxHeight = form.height;
        } else {
            form.setSize(123, height + 20, false);
        }
        form.layout();
        reset();
    }

    private void reset() {
        tick = 0;
        ImageLoader.getSprite(-1);
        ImageLoader.getSprite(-1);
        ImageLoader.getSprite(-1);
        ImageLoader.getSprite(-1);
        ImageLoader.getSprite(-1);
    }

    public final void paint(Graphics g) {
        // Nothing is drawn during the first steps of opening, so the box appears once it is a
        // quarter of full size.
        if (progress < 5) return;
        if (kind != 5) {
            // Box size scales linearly with progress, e.g. maxWidth 123 at progress 10 gives width
            // 61 at x = 88 - 30 = 58, centred on x 88.
            int width = Math.min(maxWidth, (maxWidth * Math.abs(progress)) / 20);
            int height = Math.min(maxHeight, (maxHeight * Math.abs(progress)) / 20);
            int i = 88 - (width >> 1);
            int i2 = baseY;
            g.setColor(fillColors[kind]);
            g.fillRect(i, i2, width, height);
            g.setClip(i, 0, width, 204);
            // The clip set just above keeps the tiled top and bottom edge sprites from running
            // past the box width; the next clip does the same for the side edges.
            for (int j = i; j < width + i; j += frames[0].bounds[2]) {
                frames[0].draw(g, j, i2);
                frames[4].draw(g, j, i2 + height);
            }
            g.setClip(0, i2, 176, height);
            for (int j = i2; j < height + i2; j += frames[2].bounds[3]) {
                frames[2].draw(g, i + width, j);
                frames[6].draw(g, i, j);
            }
            // The clip is reset to the full 176 by 204 area before the four corners are drawn,
            // because the corners sit outside the strips clipped for the edges.
            g.setClip(0, 0, 176, 204);
            frames[1].draw(g, i + width, i2);
            frames[3].draw(g, i + width, i2 + height);
            frames[5].draw(g, i, i2 + height);
            frames[7].draw(g, i, i2);
        }
        int offset = 0;
        // The form contents show only while fully open, never during the grow or shrink animation.
        if (form != null && state == 2) {
            int width = maxWidth;
            int y = baseY - 10;
            form.paint(g, 88 - width / 2, y);
        }
    }

    public final void advance(int delta) {
        switch (state) {
            case 1:
                // Opening: progress rises by delta and is capped at 20, e.g. delta 3 gives 3, 6,
                // ..., 18, 20, and reaching 20 switches to the open state.
                progress = Math.min(progress + delta, 20);
                if (progress == 20) setState(2);
                break;
            case 2:
                scrollOffset += delta;
                if (form != null)
                    form.update(delta);
                break;
            case 3:
                // Closing mirrors opening: progress falls to 0 and then the state becomes 0, which
                // callers can detect through getState.
                progress = Math.max(progress - delta, 0);
                if (progress == 0) setState(0);
                break;
        }
    }

    public final void handleKey(int key, int type) {
        if (state != 2) return;
        // Other event types are ignored; the mapped key 53 closes the dialog only on type 0, and
        // every other key goes to the form.
        if (type != 0 && type != 1) return;
        switch (UiUtil.mapKey(key)) {
            case 53:
                if (type == 0) this.dismiss();
                break;
            default:
                if (form != null) form.handleKey(key, type);
                break;
        }
    }

    public final void dismiss() {
        // Dismissing is ignored unless fully open, so a second call during closing does not
        // restart the animation.
        if (state != 2) return;
        setState(3);
    }

    private void setState(int state) {
        // Entering the open state forces full size, so paint draws the whole box even if progress
        // was changed directly.
        if (state == 2) progress = 20;
        this.state = state;
    }

    public final int getState() { return state; }

    public final void refreshForm() {
        // Sets the form's first flag before laying it out again; call this after changing the
        // form's contents.
        form.flags[0] = 1;
        form.layout();
    }

    public final void resetProgress() {
        progress = 0;
    }

    public final void markDirty() {
        flagged = 1;
        if (flagged == 0) {
            maxHeight += ((Sprite) null).bounds[3] / 2;
        }
    }
}
