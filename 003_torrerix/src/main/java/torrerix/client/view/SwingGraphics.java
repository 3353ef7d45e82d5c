/*
 * Adapts the GraphicsInterface drawing calls to a Java2D Graphics2D, resolving image and font
 * names through ResourcesSource lookups. CreateSubGraphics returns translated, clipped copies that
 * inherit the current sources, font ratio and image alpha; they are kept in a list so later source
 * changes reach them and dispose releases them recursively. Image calls apply the stored alpha
 * through a temporary composite that is restored afterwards, and line and circle outlines apply
 * the stored stroke. Every public draw call logs a RuntimeException before rethrowing it. Text
 * goes through drawParagraph, which wraps lines, can shrink the font to fit the height, then
 * places the block and each line with the Alignment.
 */
package torrerix.client.view;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import torrerix.model.Alignment;
import torrerix.model.GraphicsInterface;
import torrerix.model.ResourcesSource;

public class SwingGraphics implements GraphicsInterface {

    private static final Logger log = LoggerFactory.getLogger(SwingGraphics.class);
    /**
     * The wrapped Java2D context that receives every drawing call of this instance.
     */
    Graphics2D graphics;

    private ResourcesSource<Image> imageSource;
    private ResourcesSource<Font> fontSource;
    /**
     * Children created by CreateSubGraphics, kept so the source setters can propagate and dispose
     * can release them; only dispose empties it.
     */
    private List<SwingGraphics> allSubGraphics = new ArrayList<>();

    /**
     * Requested font sizes are divided by this, e.g. size 12 with ratio 2.0 derives a 6-point
     * font.
     */
    private double fontRatio = 1.0;
    /**
     * Applies only to the image draw methods; shapes and text take their alpha from SetColor.
     */
    private float imageAlpha = 1.0f;
    /**
     * Default outline of width 4 with round caps and joins, applied only by DrawLine and
     * DrawCircle.
     */
    private Stroke stroke = new BasicStroke(4, BasicStroke.CAP_ROUND,
            BasicStroke.JOIN_ROUND);

    /**
     * The hints are set on the passed-in context itself, so they persist on it beyond this
     * wrapper.
     */
    public SwingGraphics(Graphics2D graphics) {
        super();
        this.graphics = graphics;
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    public double getFontRatio() {
        return fontRatio;
    }

    public void setFontRatio(double fontRatio) {
        this.fontRatio = fontRatio;
    }

    /**
     * Each child first releases its own descendants, then its Graphics2D; this instance's own
     * context is not disposed here.
     */
    public void dispose() {
        for (SwingGraphics swingGraphics : allSubGraphics) {
            swingGraphics.dispose();
            swingGraphics.graphics.dispose();
        }
        allSubGraphics.clear();
    }

    public ResourcesSource<Image> getImageSource() {
        return imageSource;
    }

    /**
     * Pushes the source to existing children; children created later receive it in
     * CreateSubGraphics.
     */
    public void setImageSource(ResourcesSource<Image> imageSource) {
        this.imageSource = imageSource;
        for (SwingGraphics swingGraphics : allSubGraphics) {
            swingGraphics.setImageSource(imageSource);
        }
    }

    public ResourcesSource<Font> getFontSource() {
        return fontSource;
    }

    public void setFontSource(ResourcesSource<Font> fontSource) {
        this.fontSource = fontSource;
        for (SwingGraphics swingGraphics : allSubGraphics) {
            swingGraphics.setFontSource(fontSource);
        }
    }

    /**
     * graphics.create translates the copy to (x,y) and clips it to w by h, so the child draws in
     * coordinates relative to that corner. The stroke is not copied: the child starts with the
     * default width-4 stroke.
     */
    @Override
    public GraphicsInterface CreateSubGraphics(int x, int y, int w, int h) {
        SwingGraphics swingGraphics = new SwingGraphics((Graphics2D) graphics.create(x, y, w, h));
        swingGraphics.setFontSource(fontSource);
        swingGraphics.setImageSource(imageSource);
        swingGraphics.setFontRatio(fontRatio);
        swingGraphics.SetImageAlpha(imageAlpha);
        allSubGraphics.add(swingGraphics);
        return swingGraphics;
    }

    /**
     * Components in 0..1 are scaled to 0..255 and truncated, e.g. 0.5 gives 127; values outside
     * that range make the Color constructor throw.
     */
    @Override
    public void SetColor(double r, double g, double b, double a) {
        graphics.setColor(new Color((int) (255 * r), (int) (255 * g), (int) (255 * b), (int) (255 * a)));
    }

    @Override
    public void SetLineWidth(double width) {
        // Takes effect on the next DrawLine or DrawCircle, which install it on the context.
        stroke = new BasicStroke((float) width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    }

    @Override
    public void SetImageAlpha(double a) {
        imageAlpha = (float)a;
    }

    /**
     * x2, y2, ix2 and iy2 are sizes, not end corners: x1=10, x2=20 fills destination columns 10 to
     * 30, and the source rectangle is built the same way.
     */
    @Override
    public void DrawImagePiece(String image, int x1, int y1, int x2, int y2, int ix1, int iy1, int ix2, int iy2) {
        Composite oldComposite = graphics.getComposite();
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, imageAlpha));
        try {
            graphics.drawImage(imageSource.getResource(image), x1, y1, x1 + x2, y1 + y2, ix1, iy1, ix1 + ix2, iy1 + iy2, null);
        } catch (RuntimeException runtimeException) {
            log.error(runtimeException.getMessage(), runtimeException);
            throw runtimeException;
        } finally {
            graphics.setComposite(oldComposite);
        }
    }

    /**
     * Nine-slice draw: insets icl/icr/ict/icb cut the source image into corners, edges and centre,
     * and rcl/rcr/rct/rcb give the matching sizes at the destination. With a 30-pixel-wide image,
     * icl=icr=10, rcl=rcr=10 and x2=100, the side columns stay 10 wide and the middle 10 source
     * pixels stretch to 80.
     */
    @Override
    public void DrawImageCut(String image, int x1, int y1, int x2, int y2, int icl, int icr, int ict, int icb, int rcl, int rcr, int rct, int rcb) {
        Composite oldComposite = graphics.getComposite();
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, imageAlpha));
        try {
            Image img = imageSource.getResource(image);
            int width = img.getWidth(null);
            int height = img.getHeight(null);
            // The four corners come first: top-left, bottom-left, top-right, bottom-right.
            graphics.drawImage(img, x1, y1, x1 + rcl, y1 + rct, 0, 0, icl, ict, null);
            graphics.drawImage(img, x1, y1 + y2 - rcb, x1 + rcl, y1 + y2, 0, height - icb, icl, height, null);
            graphics.drawImage(img, x1 + x2 - rcr, y1, x1 + x2, y1 + rct, width - icr, 0, width, ict, null);
            graphics.drawImage(img, x1 + x2 - rcr, y1 + y2 - rcb, x1 + x2, y1 + y2, width - icr, height - icb, width, height, null);
            // Top and bottom edges stretch only horizontally.
            graphics.drawImage(img, x1 + rcl, y1, x1 + x2 - rcr, y1 + rct, icl, 0, width - icr, ict, null);
            graphics.drawImage(img, x1 + rcl, y1 + y2 - rcb, x1 + x2 - rcr, y1 + y2, icl, height - icb, width - icr, height, null);
            // Left and right edges stretch only vertically.
            graphics.drawImage(img, x1, y1 + rct, x1 + rcl, y1 + y2 - rcb, 0, ict, icl, height - icb, null);
            graphics.drawImage(img, x1 + x2 - rcr, y1 + rct, x1 + x2, y1 + y2 - rcb, width - icr, ict, width, height - icb, null);
            // The centre stretches in both directions to fill what the insets leave.
            graphics.drawImage(img, x1 + rcl, y1 + rct, x1 + x2 - rcr, y1 + y2 - rcb, icl, ict, width - icr, height - icb, null);
        } catch (RuntimeException runtimeException) {
            log.error(runtimeException.getMessage(), runtimeException);
            throw runtimeException;
        } finally {
            graphics.setComposite(oldComposite);
        }
    }

    @Override
    public void DrawImageStretch(String image, int x, int y, int w, int h) {
        Composite oldComposite = graphics.getComposite();
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, imageAlpha));
        try {
            // This drawImage overload scales the whole image to w by h.
            graphics.drawImage(imageSource.getResource(image), x, y, w, h, null);
        } catch (RuntimeException runtimeException) {
            log.error(runtimeException.getMessage(), runtimeException);
            throw runtimeException;
        } finally {
            graphics.setComposite(oldComposite);
        }
    }

    @Override
    public void DrawImage(String image, int x, int y) {
        Composite oldComposite = graphics.getComposite();
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, imageAlpha));
        try {
            // Draws at the image's natural size with its top-left corner at (x,y).
            graphics.drawImage(imageSource.getResource(image), x, y, null);
        } catch (RuntimeException runtimeException) {
            log.error(runtimeException.getMessage(), runtimeException);
            throw runtimeException;
        } finally {
            graphics.setComposite(oldComposite);
        }
    }

    @Override
    public void DrawText(String fontfamily, String text, float fontsize, int x, int y, int w, int h, Alignment alignment, boolean dynamicfontsize) {
        try {
            drawParagraph(fontfamily, text, fontsize, x, y, w, h, alignment, dynamicfontsize);
        } catch (RuntimeException runtimeException) {
            log.error(runtimeException.getMessage(), runtimeException);
            throw runtimeException;
        }
    }

    @Override
    public void DrawLine(int x1, int y1, int x2, int y2) {
        try {
            // The stroke stays installed on the context after this call.
            graphics.setStroke(stroke);
            graphics.drawLine(x1, y1, x2, y2);
        } catch (RuntimeException runtimeException) {
            log.error(runtimeException.getMessage(), runtimeException);
            throw runtimeException;
        }
    }

    @Override
    public void DrawRect(int x, int y, int w, int h) {
        try {
            // No stroke is set here, so the outline uses whatever the context holds, which after a
            // DrawLine or DrawCircle is the stored stroke.
            graphics.drawRect(x, y, w, h);
        } catch (RuntimeException runtimeException) {
            log.error(runtimeException.getMessage(), runtimeException);
            throw runtimeException;
        }
    }

    @Override
    public void DrawCircle(int x, int y, int r) {
        try {
            graphics.setStroke(stroke);
            // (x,y) is the centre: r=5 at (20,20) gives the bounding box (15,15,10,10).
            graphics.drawArc(x - r, y - r, r * 2, r * 2, 0, 360);
        } catch (RuntimeException runtimeException) {
            log.error(runtimeException.getMessage(), runtimeException);
            throw runtimeException;
        }
    }

    @Override
    public void FillRect(int x, int y, int w, int h) {
        try {
            graphics.fillRect(x, y, w, h);
        } catch (RuntimeException runtimeException) {
            log.error(runtimeException.getMessage(), runtimeException);
            throw runtimeException;
        }
    }

    @Override
    public void FillCircle(int x, int y, int r) {
        try {
            graphics.fillArc(x - r, y - r, r * 2, r * 2, 0, 360);
        } catch (RuntimeException runtimeException) {
            log.error(runtimeException.getMessage(), runtimeException);
            throw runtimeException;
        }
    }

    /**
     * Looks up the named font each time it is sized, so the font source must be set before any
     * text is drawn.
     */
    private void drawParagraph(String fontName, String text, float fontsize, int x, int y, int w, int h, Alignment alignment, boolean dynamicfontsize) {

        Font font = fontSource.getResource(fontName).deriveFont((float) (fontsize / fontRatio));
        graphics.setFont(font);

        int height = 0;
        int width = 0;
        List<Integer> lineAscent = new ArrayList<Integer>();
        List<Point2D> linePositions = new ArrayList<Point2D>();
        List<TextLayout> textLayouts = new ArrayList<TextLayout>();
        boolean doesFit = false;

        // Each pass rebuilds all layouts from scratch; an overflowing pass lowers the size by one
        // point and repeats. Without dynamicfontsize there is a single pass.
        while (!doesFit) { // <- shrinks the text to fit the rectangle
            lineAscent.clear();
            linePositions.clear();
            textLayouts.clear();
            height = 0;
            width = 0;
            doesFit = true;

            // Empty pieces are skipped below, so blank lines add no vertical space: "a\n\nb"
            // stacks two adjacent lines.
            String[] lines = text.split("\n");
            for (String line : lines) {
                // an empty range cannot carry a font attribute
                if (line.isEmpty()) {
                    continue;
                }
                AttributedString attributedString = new AttributedString(line);
                attributedString.addAttribute(TextAttribute.FONT, font, 0, line.length());
                LineBreakMeasurer linebreaker = new LineBreakMeasurer(
                        attributedString.getIterator(),
                        graphics.getFontRenderContext()
                );
                while (linebreaker.getPosition() < line.length()) {
                    // Each wrapped line is limited to w - 1 pixels.
                    TextLayout textLayout = linebreaker.nextLayout(w - 1);

                    textLayouts.add(textLayout);

                    // width ends as the widest line's bounds, rounded up, and later sizes the
                    // block for alignment.
                    int lineWidth = (int) Math.ceil(textLayout.getBounds().getWidth());
                    if (lineWidth > width) {
                        width = lineWidth;
                    }

                    // The ascent is stored per line because draw needs the baseline, not the top.
                    lineAscent.add((int) textLayout.getAscent());
                    linePositions.add(new Point2D.Float(0, height));
                    // Height grows by ascent, then descent plus leading, each truncated: ascent
                    // 11.7, descent 3.2, leading 0.5 add 11 + 3 = 14.
                    height += (int) textLayout.getAscent();
                    height += (int) (textLayout.getDescent() + textLayout.getLeading());

                    // Shrinking only happens from size 3 or more, so the smallest size reached is
                    // 2; an overflow at 2 is drawn anyway.
                    if (dynamicfontsize && height > h && fontsize >= 3) {
                        doesFit = false;
                        fontsize -= 1;
                        font = fontSource.getResource(fontName).deriveFont((float) (fontsize / fontRatio));
                        graphics.setFont(font);
                        // Exits the wrapping loop; the check below then leaves the line loop so
                        // the outer loop restarts.
                        break;
                    }
                }
                if (!doesFit) {
                    break;
                }
            }
        }

        Rectangle2D bounds = new Rectangle2D.Float(0, 0, width, height);
        // Aligns the whole block of width by height inside the (w-1) by (h-1) box, giving the
        // block's top-left offset.
        Point2D position = alignment.position(bounds, new Rectangle2D.Float(0, 0, w - 1, h - 1));

        for (int t = 0; t < textLayouts.size(); t++) {
            Point2D linePosition = linePositions.get(t);
            TextLayout line = textLayouts.get(t);
            Rectangle2D lineBounds = line.getBounds();
            // Each line is placed again by the same Alignment, inside a box at its stacked offset
            // that spans the block width less 1/fontRatio and its own bounds height less 1.
            linePosition = alignment.position(lineBounds, new Rectangle2D.Float(
                    (float) linePosition.getX(),
                    (float) linePosition.getY(),
                    (float) width - (float) (1 / fontRatio),
                    (float) lineBounds.getHeight() - 1));
            // TextLayout.draw takes the baseline, hence the ascent added to the y coordinate.
            line.draw(graphics,
                    (int) (x + position.getX() + linePosition.getX()),
                    (int) (y + lineAscent.get(t) + position.getY() + linePosition.getY()));
        }

    }
}
