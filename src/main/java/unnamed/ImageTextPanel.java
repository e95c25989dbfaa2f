/*
 * Shows a centred panel with an optional top icon, a wrapped text block in a view that scrolls
 * when the text is too tall, and optionally a row of label images cycled with animated left and
 * right arrows. Constructors build the label images and then call setText before layoutContent,
 * because layoutContent needs the view height that setText computes. Each frame, layout advances
 * the scroll animation and the arrow bounce, and paint draws from the positions these methods
 * store. Key presses and pointer taps, which are turned into key codes, change the scroll or the
 * selected label; the fire key reports the selection to MainMidlet as 666 plus the index.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import pl.calmetix.pyton.MainMidlet;

final public class ImageTextPanel
extends Component
{
    /**
     * Label images built from names, one per entry; only icons[index] is drawn, and the first
     * one's height sets the row size.
     */
    private Image[] icons;
    private Image icon;

    private Image arrowImage;

    /**
     * In multi-image mode these two arrays run parallel to icons, so each selection brings its own
     * top image and text.
     */
    private String labels[];
    private Image labelImages[];
    private BitmapFont font;
    
    private TextBlock text;

    /**
     * Counted down by frameDelta in layout; while it is positive, key and pointer input are
     * ignored.
     */
    public int delay;
    public boolean ready;

    /**
     * Height before any shrinking; setText and setup start again from it.
     */
    private int maxHeight;
    private int contentY;
    private int textY;
    private int viewHeight;
    private int arrowY;
    /**
     * Zero or negative, with its minimum at viewHeight - text.height, so the bottom of the text
     * lines up with the bottom of the view.
     */
    private int scrollOffset;
    private int scrollFrames;

    private int leftArrowX;
    private int rightArrowX;
    private int imageX;
    private int index;
    private boolean multiImage;

    private boolean canScroll;

    /**
     * Static, so one scroll animation is shared by every panel instance.
     */
    private static int scrollState; // 0= none, 1-up  2= down

    /**
     * Keeps the given block as the text and only rewraps it to the panel width, using its own font
     * for the labels.
     */
    public ImageTextPanel(int width, int height, FoodLegend text, String[] names)
    {
        this(width, height, null, text.font, names);

        this.text = text;
        setText(null, false);
        layoutContent();
    }

    public ImageTextPanel(int width, int height, String[] labels, String[] paths, Image[] images)
    {
        this(width, height, images != null && images.length != 0? images[0]: null, BitmapFont.defaultFont, paths);

        multiImage = true;
        labelImages = images;
        this.labels = labels;

        setText(labels[0], true);
        layoutContent();
    }

    public ImageTextPanel(int width, int height, String text, String[] names, Image icon)
    {
        this(width, height, icon, BitmapFont.defaultFont, names);

        setText(text, true);
        layoutContent();
    }

    /**
     * Sets only fields and builds labels 10 px wide in padding terms; it leaves all sizes to the
     * public constructors.
     */
    private ImageTextPanel(int width, int height, Image icon, BitmapFont font, String[] names)
    {
        super();

        this.width = width;
        this.height = this.maxHeight = height;
        this.icon = icon;
        this.font = font;

        arrowImage = MainMidlet.arrowImage;

        if(names != null)
        {
            icons = new Image[names.length];

            for(int i = 0; i < names.length; i++)
                icons[i] = MainMidlet.buildLabel(names[i], font, 0, 10);
        }
    }

    private void layoutContent()
    {
        // Label row sits below the text view; for example, with a 20 px icon and a 30 px view,
        // contentY = 10 + 30 + 25 = 65.
        contentY = 2 * 5 + viewHeight + (icon == null? 0: 5 + icon.getHeight());

        if(icons != null && icons.length > 0)
        {
            if(icons.length > 1)
                arrowY = contentY + ((icons[0]. getHeight() - arrowImage.getHeight()) >> 1);

            layoutArrows();
        }
    }

    /**
     * Rebuilds the layout for a new image and text; ready is false while it runs, and the panel is
     * re-centred only after setText, since that can shrink the height.
     */
    private void setup(Image image, String text)
    {
        height = maxHeight;
        viewHeight = 0;
        scrollOffset = 0;
        textY = 0;
        canScroll = false;
        ready = false;

        x = 0;
        y = 0;

        icon = image;

        setText(text, true);
        layoutContent();

        x = (GameView.screenWidth - width) >> 1;
        y = (GameView.screenHeight - height) >> 1;

        ready = true;
    }

    /**
     * When word is true, a new TextBlock replaces the old one; otherwise the existing block is
     * refreshed to the inner width of width minus 8.
     */
    private void setText(String str, boolean word)
    {
        if(word)
        {
            if(text != null)
            {
                text.reset();
                text = null;
            }

            text = new TextBlock(str, width - 2 * 4, font);
        }
        else
        {
            text.width = width - 2 * 4;
            text.refresh();
        }

        text.x = 4;
        // The view starts at maxHeight minus top and bottom padding, then loses 5 px plus the
        // height of the icon and of the label row, if present.
        viewHeight = maxHeight - 2 * 5;

        if(icon != null)
        {
            viewHeight -= 5 + icon.getHeight();
            text.y = 2 * 5 + icon.getHeight();
        }
        else
        {
            text.y = 5;
        }

        if(icons != null && icons.length > 0)
            viewHeight -= 5 + icons[0].getHeight();

        canScroll = false;

        // Short text shrinks the panel: for maxHeight 100, a view of 45 and text of 30, the height
        // becomes 85 and the view 30.
        if(text.height < viewHeight)
        {
            height -= viewHeight - text.height;
            viewHeight = text.height;
        }
        else if(text.height > viewHeight)
        {
            canScroll = true;

            // leave room for the scroll bar
            if(word)
            {
                // Rewraps 3 px narrower for the scroll bar; the text may grow taller, while the
                // view height stays unchanged.
                text.wrapText(width - 2 * 4 - 3, str);
            }
            else
            {
                text.width -= 3;
                text.refresh();
            }
        }

        textY = text.y;
    }

    /**
     * Runs every frame; a scroll moves 12 px per frame for at most 5 frames (60 px per press),
     * stopping early at either end.
     */
    public synchronized void layout()
    {
        switch(scrollState)
        {
            case 1:
                scrollOffset += 12;
                scrollFrames--;

                if(scrollOffset >= 0)
                {
                    scrollOffset = 0;
                    scrollFrames = 0;
                }

                if(scrollFrames == 0)
                {
                    scrollState = 0;
                    // Releases the input lock taken by keyPressed once the animation ends.
                    GameView.inputLocked = false;
                }
            break;

            case 2:
                scrollOffset -= 12;
                scrollFrames--;

                if(scrollOffset <= -text.height + viewHeight)
                {
                    scrollOffset = -text.height + viewHeight;
                    scrollFrames = 0;
                }

                if(scrollFrames == 0)
                {
                    scrollState = 0;
                    GameView.inputLocked = false;
                }
            break;
        }

        text.y = textY + scrollOffset;

        // Bounces the shared arrow animation index between the two ends of arrowOffsets by
        // reversing the step at each end.
        MainMidlet.arrowIndex += MainMidlet.arrowStep;

        if(MainMidlet.arrowIndex <= 0 || MainMidlet.arrowIndex >= MainMidlet.arrowOffsets.length - 1)
            MainMidlet.arrowStep = -MainMidlet.arrowStep;

        if(delay > 0)
            delay -= GameView.frameDelta;
    }

    private void layoutArrows()
    {
        if(icons != null && icons.length > 0)
        {
            // Centres the current label and puts each arrow 5 px outside its edges.
            imageX = (width - icons[index].getWidth()) >> 1;
            leftArrowX = imageX - 5 - arrowImage.getWidth();
            rightArrowX = imageX + icons[index].getWidth() + 5;
        }
        else
        {
            imageX = (width - icons[0].getWidth()) >> 1;
            leftArrowX = rightArrowX = Integer.MIN_VALUE;
        }
    }

    public synchronized void keyPressed(int keyCode)
    {
        if(delay > 0)
            return;

        switch(keyCode)
        {
            case -2:
                // Scrolls down only while text remains below the view.
                if(!canScroll || scrollOffset <= -text.height + viewHeight)
                    return;

                scrollState = 2;
                scrollFrames = 5;

                GameView.inputLocked = true;
            break;

            case -1:
                if(!canScroll || scrollOffset >= 0)
                    return;

                scrollState = 1;
                scrollFrames = 5;

                GameView.inputLocked = true;
            break;

            case -3:
                if(icons == null || icons.length <= 1)
                    break;

                // Wraps from the first label to the last.
                if((--index) < 0)
                    index = icons.length - 1;

                // In multi-image mode the top image and text change, so the whole layout is
                // rebuilt; otherwise only the arrows are re-centred for the new label width.
                if(multiImage)
                    setup(labelImages[index], labels[index]);
                else
                    layoutArrows();
            break;

            case -4:
                if(icons == null || icons.length <= 1)
                    break;

                if((++index) >= icons.length)
                    index = 0;

                if(multiImage)
                    setup(labelImages[index], labels[index]);
                else
                    layoutArrows();
            break;

            case -5:
                // Reports the current selection as a key code offset by 666.
                MainMidlet.instance.handleKey(666 + index);
            break;
        }
    }
    
    public synchronized void paint(Graphics g)
    {
        MainMidlet.drawPanel(g, 0, 0, width, height);

        if(icon != null)
            g.drawImage(icon, width >> 1, 5, Graphics.TOP | Graphics.HCENTER);

        if(icons != null && icons.length > 0)
        {
            g.drawImage(icons[index], imageX, contentY, Graphics.TOP | Graphics.LEFT);

            if(icons.length > 1)
            {
                g.translate(0, arrowY);

                // Scales the bounce offset by 10/15 with integer division, so an entry of 6 gives
                // 4 px, pushing the arrows outward.
                final int offset = (10 * MainMidlet.arrowOffsets[MainMidlet.arrowIndex]) / 15;

                if(leftArrowX != Integer.MIN_VALUE)
                    g.drawImage(arrowImage, leftArrowX - offset, 0, Graphics.TOP | Graphics.LEFT);

                if(rightArrowX != Integer.MIN_VALUE)
                    g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_MIRROR, rightArrowX + offset, 0, Graphics.TOP | Graphics.LEFT);

                g.translate(0, -arrowY);
            }
        }

        // The scroll bar is 3 px wide, just inside the right padding, and spans the text view.
        if(canScroll)
            MainMidlet.drawScrollbar(g, width - 4 - 3, textY, viewHeight, text.height, scrollOffset, 3);

        // The clip is set last so that only the text is cut to the view when it scrolls.
        g.setClip(4, textY, width - 2 * 4, viewHeight);
        text.render(g);
    }

    public synchronized void reset()
    {
        // Drops references to the text and images; the panel is not rebuilt afterwards.
        text.reset();
        text = null;

        if(labels != null)
        {
            for(int i = 0; i < labels.length; i++)
                labels[i] = null;

            labels = null;
        }

        if(labelImages != null)
        {
            for(int i = 0; i < labelImages.length; i++)
                labelImages[i] = null;

            labelImages = null;
        }

        if(icons != null)
        {
            for(int i = 0; i < icons.length; i++)
                icons[i] = null;

            icons = null;
        }

        arrowImage = null;
        icon = null;
    }

    public synchronized void pointerAction(int action, int x, int y)
    {
        if(delay > 0)
            return;

        switch(action)
        {
            case 0:
            if(icons == null || icons.length <= 0)
                break;

            // Checks the tap against the label's screen rectangle, using the panel's own x and y;
            // taps above or below the row do nothing.
            final Image image = icons[index];

            final int w = image.getWidth();
            final int x1 = this.x + ((width - w) >> 1);
            final int x2 = x1 + w;

            final int y1 = this.y + contentY;
            final int y2 = y1 + image.getHeight();

            if(y < y1 || y > y2)
                break;

            // A tap left of the label acts as the previous key, right of it as the next key, and
            // on it as fire.
            if(x < x1)
                MainMidlet.gameCanvas.keyPressed(-3);
            else if(x > x2)
                MainMidlet.gameCanvas.keyPressed(-4);
            else
                MainMidlet.gameCanvas.keyPressed(-5);
            break;

            // The other actions go through the game canvas as key codes, so they pass the same
            // delay and scroll checks.
            case 2:
                MainMidlet.gameCanvas.keyPressed(-2);
            break;

            case 3:
                MainMidlet.gameCanvas.keyPressed(-1);
            break;

            case 4:
                MainMidlet.gameCanvas.keyPressed(-3);
            break;

            case 5:
                MainMidlet.gameCanvas.keyPressed(-4);
            break;
        }
    }
}
