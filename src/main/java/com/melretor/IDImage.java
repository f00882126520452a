/*
 * Wraps one BufferedImage with an API to edit it, draw on it and save it, in a format chosen from
 * a stored format string. iImg holds the pixels and iGraph is a Graphics2D bound to it, so the two
 * must always be replaced together. Rotate, Traslate, Scalate, Clip and Cut build a fresh image
 * and draw the old one into it through a transformed Graphics2D; Flip uses an AffineTransformOp
 * instead. The drawing methods set transforms, strokes and paints on iGraph, then dispose and
 * recreate it so nothing carries into the next call. CreateQRCode fetches an image from a chart
 * web service and wraps it the same way.
 */
package com.melretor;

import com.melretor.is.AGraph;
import com.melretor.is.Glb;
import com.melretor.is.WebEntryPoint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;

import javax.imageio.ImageIO;

/**
 * Serializable is declared, but the fields are plain BufferedImage and Graphics2D references,
 * which themselves do not implement Serializable.
 */
public class IDImage implements Serializable {

    /**
     * Pixel store that every draw and transform works on; it is replaced, not edited in place, by
     * the transform methods.
     */
    BufferedImage iImg;
    /**
     * Graphics context created from iImg; any method that swaps iImg must also recreate this, or
     * later drawing would go to the old image.
     */
    Graphics2D iGraph;
    /**
     * Format name that Save dispatches on; it is compared case-insensitively against bmp, gif and
     * png.
     */
    String iFormat;
    /**
     * Style values DrawLine, DrawRectangle and DrawEllipse switch on; any value other than
     * STYLE_SOLID gets a dashed stroke.
     */
    public final static int STYLE_SOLID = 0;       //SOLID LINE
    public final static int STYLE_DASH = 1;        //DASH LINE
    public final static int STYLE_DOT = 2;         //DOT LINE
    public final static int STYLE_DASHDOT = 3;     //DASH-DOT LINE

    public IDImage() {
        //create a 100x100 bmp image
        CreateImage(100, 100);
    }

    /**
     * Keeps the caller's image object without copying it, so drawing through this wrapper changes
     * that same BufferedImage.
     */
    public IDImage(BufferedImage Img, String intFormat) {
        iImg = Img;
        iFormat = intFormat;
        iGraph = iImg.createGraphics();
    }

    /**
     * Replaces any current image with a blank one of the given size and resets the format to bmp,
     * so a later Save writes a bmp.
     */
    public void CreateImage(int Width, int Heigth) {
        // Opaque, as a bmp is: ImageIO's BMP and JPEG writers refuse ARGB images.
        int format = BufferedImage.TYPE_INT_RGB;
        iImg = new BufferedImage(Width, Heigth, format);
        iGraph = iImg.createGraphics();
        iFormat = "bmp";
    }

    /**
     * Returns a true variant on success; a missing file or any read failure returns false and
     * leaves the current image untouched.
     */
    public IDVariant LoadImage(String path) {
        File f = new File(path);
        if (!f.exists()) {
            return new IDVariant(false);
        }
        try {
            //read the image file
            FileInputStream in = new FileInputStream(f);
            BufferedInputStream bs = new BufferedInputStream(in);
            // The buffer is sized from the file channel, so the whole file is read into memory
            // before decoding.
            int FileSize = (int) in.getChannel().size();
            byte[] pvData = new byte[FileSize];
            bs.read(pvData);
            bs.close();
            in.close();
            // ImageIO.read returns null when no reader recognises the bytes; the next line then
            // throws, the catch reports it, and the method returns false.
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(pvData));
            // The graphics context is created before iImg is assigned, so a failure here changes
            // neither field.
            iGraph = img.createGraphics();
            iImg = img;
        } catch (Exception e) {
            e.printStackTrace(System.err);
            return new IDVariant(false);
        }
        //save the image format
        iFormat = VBFiles.FileExt(new IDVariant(path)).stringValue();
        return new IDVariant(true);
    }

    public BufferedImage getNativeImg() {
        return iImg;
    }

    public void setNativeImg(BufferedImage im) {
        iImg = im;
        iGraph = iImg.createGraphics();
    }

    public IDVariant Width() {
        return new IDVariant(iImg.getWidth());
    }

    public IDVariant Height() {
        return new IDVariant(iImg.getHeight());
    }

    public IDVariant Format() {
        return new IDVariant(iFormat);
    }

    /**
     * Any stored format other than bmp, gif or png, including an empty one, falls through to the
     * jpg writer.
     */
    public boolean Save(String path) {
        if (iFormat.compareToIgnoreCase("bmp") == 0) {
            return SaveBmp(path);
        } else if (iFormat.compareToIgnoreCase("gif") == 0) {
            return SaveGif(path);
        } else if (iFormat.compareToIgnoreCase("png") == 0) {
            return SavePng(path);
        } else {
            return SaveJpg(path);
        }
    }

    /**
     * Returns ImageIO.write's result, which is false when no writer handles the format; any
     * exception also yields false.
     */
    public boolean SaveBmp(String path) {
        try {
            //force format
            IDVariant ext = VBFiles.FileExt(new IDVariant(path));
            // The check ignores case, so pic.BMP is kept, while pic.png becomes pic.png.bmp.
            if (ext.stringValue().compareToIgnoreCase("bmp") != 0) {
                path = path + ".bmp";
            }
            File outf = new File(path);
            outf.createNewFile();
            return ImageIO.write(iImg, "bmp", outf);
        } catch (Exception e) {
            e.printStackTrace(System.err);
            return false;
        }
    }

    public boolean SaveGif(String path) {
        try {
            //force format
            IDVariant ext = VBFiles.FileExt(new IDVariant(path));
            if (ext.stringValue().compareToIgnoreCase("gif") != 0) {
                path = path + ".gif";
            }
            File outf = new File(path);
            outf.createNewFile();
            return ImageIO.write(iImg, "gif", outf);
        } catch (Exception e) {
            e.printStackTrace(System.err);
            return false;
        }
    }

    public boolean SaveJpg(String path) {
        try {
            //force format
            IDVariant ext = VBFiles.FileExt(new IDVariant(path));
            // Both jpg and jpeg are accepted as they are; any other extension gets .jpg appended.
            if (ext.stringValue().compareToIgnoreCase("jpg") != 0
                    && ext.stringValue().compareToIgnoreCase("jpeg") != 0) {
                path = path + ".jpg";
            }
            File outf = new File(path);
            outf.createNewFile();
            return ImageIO.write(iImg, "jpg", outf);
        } catch (Exception e) {
            e.printStackTrace(System.err);
            return false;
        }
    }

    public boolean SavePng(String path) {
        try {
            //force format
            IDVariant ext = VBFiles.FileExt(new IDVariant(path));
            if (ext.stringValue().compareToIgnoreCase("png") != 0) {
                path = path + ".png";
            }
            File outf = new File(path);
            outf.createNewFile();
            return ImageIO.write(iImg, "png", outf);
        } catch (Exception e) {
            e.printStackTrace(System.err);
            return false;
        }
    }

    /**
     * Rotates the content about the image centre on a canvas of the same size, so corners that
     * swing outside are cut off. For a 200x100 image the pivot is (100,50), and at 90 degrees only
     * the middle 100x100 square of the source stays on the canvas.
     */
    public void Rotate(int angle) {
        int imgType = iImg.getType();
        // Handling images with 8-bit RGB or 8-bit RGBA color components
        if (imgType == BufferedImage.TYPE_CUSTOM) {
            // The BufferedImage constructor rejects TYPE_CUSTOM, which ImageIO can return for
            // decoded files, so such images are mapped to an int type that keeps alpha when the
            // source has it.
            imgType = iImg.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        }
        // Create an new image to draw in
        BufferedImage image2;
        image2 = new BufferedImage(iImg.getWidth(), iImg.getHeight(), imgType);
        Graphics2D g = image2.createGraphics();
        //set alpha (0 transparent-255 opaque)
        Color col = Color.WHITE;
        if (iImg.getColorModel().hasAlpha()) {
            col = new Color(255, 255, 255, 0);
        }
        // The whole canvas is filled white first, so the areas the rotated content no longer
        // covers come out white.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, iImg.getWidth(), iImg.getHeight());
        double radAngle = Math.toRadians(angle);
        // The width and height are halved with int division, so for odd sizes the pivot sits up to
        // half a pixel off the true centre.
        g.rotate(radAngle, iImg.getWidth() / 2, iImg.getHeight() / 2);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawRenderedImage(iImg, null);
        // The old context is disposed before iImg is swapped, and a new one is made on the rotated
        // image.
        iGraph.dispose();
        g.dispose();
        iImg = image2;
        iGraph = iImg.createGraphics();
    }

    /**
     * Case 1 mirrors top to bottom, case 2 left to right and case 3 both; a row at y maps to
     * height minus y under case 1. Any other value keeps the bare scale(1,-1) with no translate.
     */
    public void Flip(int fliptype) {
        AffineTransform tx = AffineTransform.getScaleInstance(1.0, -1.0);
        switch (fliptype) {
            case 1:
                tx.translate(0, -iImg.getHeight());
                break;
            case 2:
                tx = AffineTransform.getScaleInstance(-1.0, 1.0);
                tx.translate(-iImg.getWidth(), 0);
                break;
            case 3:
                tx = AffineTransform.getScaleInstance(-1.0, -1.0);
                tx.translate(-iImg.getWidth(), -iImg.getHeight());
                break;
        }
        AffineTransformOp op;
        op = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
        // With a null destination, filter allocates a new image, so iImg is replaced rather than
        // changed in place.
        iImg = op.filter(iImg, null);
        iGraph.dispose();
        iGraph = iImg.createGraphics();
    }

    /**
     * Shifts the content by DeltaX, DeltaY on a same-size white canvas; content pushed past an
     * edge is lost, and the uncovered strip stays white.
     */
    public void Traslate(int DeltaX, int DeltaY) {
        int imgType = iImg.getType();
        // Handling images with 8-bit RGB or 8-bit RGBA color components
        if (imgType == BufferedImage.TYPE_CUSTOM) {
            imgType = iImg.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        }
        // Create an new image to draw in
        BufferedImage image2;
        image2 = new BufferedImage(iImg.getWidth(), iImg.getHeight(), imgType);
        Graphics2D g = image2.createGraphics();
        //set alpha (0 transparent-255 opaque)
        Color col = Color.WHITE;
        if (iImg.getColorModel().hasAlpha()) {
            col = new Color(255, 255, 255, 0);
        }
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, iImg.getWidth(), iImg.getHeight());
        g.translate(DeltaX, DeltaY);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawRenderedImage(iImg, null);
        iGraph.dispose();
        g.dispose();
        iImg = image2;
        iGraph = iImg.createGraphics();
    }

    /**
     * Stretches the image to exactly newWidth by newHeight, so the aspect ratio can change; zero
     * or negative sizes make the BufferedImage constructor throw.
     */
    public void Scalate(int newWidth, int newHeight) {
        int imgType = iImg.getType();
        // Handling images with 8-bit RGB or 8-bit RGBA color components
        if (imgType == BufferedImage.TYPE_CUSTOM) {
            imgType = iImg.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        }
        // Create an new image to draw in
        BufferedImage image2;
        image2 = new BufferedImage(newWidth, newHeight, imgType);
        Graphics2D g = image2.createGraphics();
        //get the scaling from the desired/old height
        double scaleX = newWidth / (double) iImg.getWidth();
        double scaleY = newHeight / (double) iImg.getHeight();
        g.scale(scaleX, scaleY);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawRenderedImage(iImg, null);
        iGraph.dispose();
        g.dispose();
        iImg = image2;
        iGraph = iImg.createGraphics();
    }

    /**
     * Crops this image in place: translating by (-x,-y) puts the source point (x,y) at the new
     * origin. Parts of the w by h box outside the source keep the new image's default zero pixels.
     */
    public void Clip(int x, int y, int w, int h) {
        int imgType = iImg.getType();
        // Handling images with 8-bit RGB or 8-bit RGBA color components
        if (imgType == BufferedImage.TYPE_CUSTOM) {
            imgType = iImg.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        }
        // Create an new image to draw in
        BufferedImage image2;
        image2 = new BufferedImage(w, h, imgType);
        Graphics2D g = image2.createGraphics();
        g.translate(-x, -y);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawRenderedImage(iImg, null);
        iGraph.dispose();
        g.dispose();
        iImg = image2;
        iGraph = iImg.createGraphics();
    }

    /**
     * Draws srcImg onto this image with its top-left corner at (x,y), rotated about that corner by
     * Angle degrees; srcImg itself is not changed.
     */
    public void Paste(IDImage srcImg, int x, int y, int Angle) {
        iGraph.translate(x, y);
        if (Angle != 0) {
            double radAngle = Math.toRadians(Angle);
            iGraph.rotate(radAngle);
        }

        iGraph.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        iGraph.drawRenderedImage(srcImg.iImg, null);

        // Disposing and recreating resets the translate and rotate, so the next paste or draw
        // starts from the image origin again.
        iGraph.dispose();
        iGraph = iImg.createGraphics();
    }

    /**
     * Same crop as Clip, but the result goes into a new IDImage with this image's format, and this
     * image is left unchanged.
     */
    public IDImage Cut(int x, int y, int w, int h) {
        int imgType = iImg.getType();
        // Handling images with 8-bit RGB or 8-bit RGBA color components
        if (imgType == BufferedImage.TYPE_CUSTOM) {
            imgType = iImg.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        }
        // Create an new image to draw in
        BufferedImage image2;
        image2 = new BufferedImage(w, h, imgType);
        Graphics2D g = image2.createGraphics();
        g.translate(-x, -y);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawRenderedImage(iImg, null);
        // The new wrapper creates its own graphics context, so disposing g afterwards does not
        // affect it.
        IDImage tmp = new IDImage(image2, iFormat);
        g.dispose();
        return tmp;
    }

    /**
     * Colour is a BGR int that Glb.BGRToARGB converts. An arrowhead replaces the last stretch of
     * the line at each flagged end, and the line is shortened to meet the arrow's base.
     */
    public void DrawLine(int x1, int y1, int x2, int y2,
            int colore, int width, int Style,
            boolean StartArrow, boolean EndArrow) {
        // Default dash pattern of 10 on, 10 off; it is used for STYLE_DASH and for any unknown
        // non-solid style.
        float[] dash1 = {10.0f};
        switch (Style) {
            case STYLE_DOT:
                dash1 = new float[1];
                dash1[0] = 5.0f;
                break;
            case STYLE_DASHDOT:
                dash1 = new float[4];
                dash1[0] = 10;
                dash1[1] = 10;
                dash1[2] = 5;
                dash1[3] = 5;
                break;
            case STYLE_DASH:
                break;
        }
        //set the line style and width
        BasicStroke str = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
        if (Style != STYLE_SOLID) {
            str = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                    10.0f, dash1, 0.0f);
        }
        //set the color
        Color col = new Color(Glb.BGRToARGB(colore), true);
        iGraph.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        iGraph.setPaint(col);
        //set the style and widht
        iGraph.setStroke(str);

        //arrows
        float theta = 0.423f;
        float[] vecLine = new float[2];
        float[] vecLeft = new float[2];
        int[] xPoints = new int[3];
        int[] yPoints = new int[3];
        //position of the line part
        int[] linept = new int[4];
        linept[0] = x1;
        linept[1] = y1;
        linept[2] = x2;
        linept[3] = y2;

        if (StartArrow) {
            xPoints[0] = x1;
            yPoints[0] = y1;
            vecLine[0] = xPoints[0] - x2;
            vecLine[1] = yPoints[0] - y2;
            vecLeft[0] = -vecLine[1];
            vecLeft[1] = vecLine[0];
            //length
            float fLength = (float) Math.sqrt(vecLine[0] * vecLine[0] + vecLine[1] * vecLine[1]);
            // vecLeft has the same length as the line, so th times it gives an offset of exactly
            // width pixels on each side, and the arrow base is 2*width wide.
            float th = width * 2.0f / (2.0f * fLength);
            float ta = 10.0f / (2.0f * ((float) Math.tan(theta) / 2.0f) * fLength);
            //find the base of the arrow
            float baseX = xPoints[0] - ta * vecLine[0];
            float baseY = yPoints[0] - ta * vecLine[1];
            //find the base of the triange
            xPoints[1] = (int) (baseX + th * vecLeft[0]);
            yPoints[1] = (int) (baseY + th * vecLeft[1]);
            xPoints[2] = (int) (baseX - th * vecLeft[0]);
            yPoints[2] = (int) (baseY - th * vecLeft[1]);
            //cut the line
            linept[0] = (int) baseX;
            linept[1] = (int) baseY;
            //draw the triangle
            iGraph.fillPolygon(xPoints, yPoints, 3);
        }
        if (EndArrow) {
            xPoints[0] = x2;
            yPoints[0] = y2;
            vecLine[0] = xPoints[0] - x1;
            vecLine[1] = yPoints[0] - y1;
            vecLeft[0] = -vecLine[1];
            vecLeft[1] = vecLine[0];
            //length
            float fLength = (float) Math.sqrt(vecLine[0] * vecLine[0] + vecLine[1] * vecLine[1]);
            // When both endpoints are equal the length is zero; the float math then gives NaN, and
            // the int casts turn every computed point into 0.
            float th = width * 2.0f / (2.0f * fLength);
            float ta = 10.0f / (2.0f * ((float) Math.tan(theta) / 2.0f) * fLength);
            //find the base of the arrow
            float baseX = xPoints[0] - ta * vecLine[0];
            float baseY = yPoints[0] - ta * vecLine[1];
            //find the base of the triange
            xPoints[1] = (int) (baseX + th * vecLeft[0]);
            yPoints[1] = (int) (baseY + th * vecLeft[1]);
            xPoints[2] = (int) (baseX - th * vecLeft[0]);
            yPoints[2] = (int) (baseY - th * vecLeft[1]);
            //cut the line
            linept[2] = (int) baseX;
            linept[3] = (int) baseY;
            //draw the triangle
            iGraph.fillPolygon(xPoints, yPoints, 3);
        }
        //draw the line
        iGraph.drawLine(linept[0], linept[1], linept[2], linept[3]);



        iGraph.dispose();
        iGraph = iImg.createGraphics();
    }

    /**
     * Draws a rectangle with its top-left corner at (X,Y) and rotated about that corner. A fill
     * colour of -2 is replaced by Glb.RGB(255,255,255,0) before conversion.
     */
    public void DrawRectangle(int X, int Y, int Width, int Height,
            int ColoreLinea, int LineWidth, int LineStyle,
            int ColoreFill, boolean RoundBorders, float Angle) {
        if (ColoreFill == -2) {
            ColoreFill = Glb.RGB(255, 255, 255, 0);
        }
        float[] dash1 = {10.0f};
        switch (LineStyle) {
            case STYLE_DOT:
                dash1 = new float[1];
                dash1[0] = 5.0f;
                break;
            case STYLE_DASHDOT:
                dash1 = new float[4];
                dash1[0] = 10;
                dash1[1] = 10;
                dash1[2] = 5;
                dash1[3] = 5;
                break;
            case STYLE_DASH:
                break;
        }
        //set the line style and width
        BasicStroke str = new BasicStroke(LineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
        if (LineStyle != STYLE_SOLID) {
            str = new BasicStroke(LineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                    10.0f, dash1, 0.0f);
        }
        //translate
        iGraph.translate(X, Y);
        //rotate
        if (Angle != 0) {
            double radAngle = Math.toRadians(Angle);
            iGraph.rotate(radAngle);
        }
        iGraph.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        //create the object to paint
        Shape sh = new Rectangle2D.Double(0, 0, Width, Height);
        if (RoundBorders) {
            // The corner arcs have a fixed 10 by 10 size, whatever the size of the rectangle.
            sh = new RoundRectangle2D.Double(0, 0, Width, Height, 10, 10);
        }
        //fill
        Color col = new Color(Glb.BGRToARGB(ColoreFill), true);
        iGraph.setPaint(col);
        // The fill comes before the outline, so the stroke paints over the fill's edge.
        iGraph.fill(sh);
        //draw line
        col = new Color(Glb.BGRToARGB(ColoreLinea), true);
        iGraph.setPaint(col);
        //set the style and width
        iGraph.setStroke(str);
        iGraph.draw(sh);

        iGraph.dispose();
        iGraph = iImg.createGraphics();
    }

    /**
     * X,Y is the centre and Width, Height are the radii, so the bounding box is twice their size.
     * Example: centre (50,40) with radii 20 and 10 gives a 40x20 box at (30,30).
     */
    public void DrawEllipse(int X, int Y, int Width, int Height,
            int LineColor, int LineWidth, int LineStyle,
            int FillColor, float Angle) {
        //centred ellipse: X,Y is the center (not calculated on rectangle)
        int rectW = Width * 2;
        int rectH = Height * 2;
        int rectX = X - Width;
        int rectY = Y - Height;

        if (FillColor == -2) {
            FillColor = Glb.RGB(255, 255, 255, 0);
        }
        float[] dash1 = {10.0f};
        switch (LineStyle) {
            case STYLE_DOT:
                dash1 = new float[1];
                dash1[0] = 5.0f;
                break;
            case STYLE_DASHDOT:
                dash1 = new float[4];
                dash1[0] = 10;
                dash1[1] = 10;
                dash1[2] = 5;
                dash1[3] = 5;
                break;
            case STYLE_DASH:
                break;
        }
        //set the line style and width
        BasicStroke str = new BasicStroke(LineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
        if (LineStyle != STYLE_SOLID) {
            str = new BasicStroke(LineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                    10.0f, dash1, 0.0f);
        }
        //translate
        iGraph.translate(rectX, rectY);
        //rotate
        if (Angle != 0) {
            double radAngle = Math.toRadians(Angle);
            iGraph.rotate(radAngle);
        }
        iGraph.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        //create the object to paint
        Shape sh = new Ellipse2D.Double(0, 0, rectW, rectH);
        //fill
        Color col = new Color(Glb.BGRToARGB(FillColor), true);
        iGraph.setPaint(col);
        iGraph.fill(sh);
        //draw line
        col = new Color(Glb.BGRToARGB(LineColor), true);
        iGraph.setPaint(col);
        //set the style and width
        iGraph.setStroke(str);
        iGraph.draw(sh);

        iGraph.dispose();
        iGraph = iImg.createGraphics();
    }

    /**
     * Draws Text with its baseline starting at (X,Y), rotated about that point. A colour of -2 is
     * replaced by Glb.RGB(0,0,0,100); AGraph.getFont turns FontDef into the Font.
     */
    public void WriteText(String Text, int X, int Y, String FontDef, int StringColor, float Angle) {
        if (StringColor == -2) {
            StringColor = Glb.RGB(0, 0, 0, 100);
        }
        Font stringFont = AGraph.getFont(FontDef);
        iGraph.setFont(stringFont);
        iGraph.translate(X, Y);
        //rotate at angle
        if (Angle != 0) {
            double radAngle = Math.toRadians(Angle);
            iGraph.rotate(radAngle);
        }
        //set the color
        Color col = new Color(Glb.BGRToARGB(StringColor), true);
        iGraph.setPaint(col);
        iGraph.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // Drawing at (0,0) after the translate puts the baseline origin at (X,Y) in image space.
        iGraph.drawString(Text, 0, 0);

        iGraph.dispose();
        iGraph = iImg.createGraphics();
    }
//Shortcut to the Google API
    public static IDImage CreateQRCode(WebEntryPoint w,
            String Text, int Width, int Height, String CorrectionLevel, int Margin)
            throws Exception {
        // A null CorrectionLevel throws here; an empty one becomes L, and a Margin of -1 becomes
        // 4, so with both defaults chld is L|4.
        if (CorrectionLevel.length() == 0) {
            CorrectionLevel = "L";
        }
        if (Margin == -1) {
            Margin = 4;
        }

        IDMap par = new IDMap();
        par.set_Value(new IDVariant("cht"), new IDVariant("qr"));
        // The size goes out as WIDTHxHEIGHT, e.g. 200 and 200 give 200x200.
        par.set_Value(new IDVariant("chs"), new IDVariant(Width + "x" + Height));
        par.set_Value(new IDVariant("chl"), new IDVariant(Text));
        par.set_Value(new IDVariant("chld"), new IDVariant(CorrectionLevel + "|" + Margin));

        // The system property com.melretor.IDImage.QRChartUrl overrides the default service URL,
        // and the parameters in par go with the request.
        IDVariant blob = IDL.HttpRequest(w, new IDVariant(System.getProperty("com.melretor.IDImage.QRChartUrl", "https://chart.googleapis.com/chart")), par);
        // Any result whose Type is not 6 is logged through w.DTTObj.AddMsg, and null is returned
        // instead of throwing.
        if (blob.Type != 6) {
            w.DTTObj.AddMsg(1, "", 600, "IDImage.CreateQRCode", "Invalid response from Google");
            return null;
        }
        // here we strip the first 16 byte of the output
        byte[] imgData = new byte[((byte[]) blob.Value).length - 16];
        System.arraycopy((byte[]) blob.Value, 16, imgData, 0, imgData.length);

        BufferedImage im = ImageIO.read(new ByteArrayInputStream(imgData));
        // If ImageIO cannot decode the bytes it returns null, and this constructor then throws
        // when it calls createGraphics; the stored format is always png.
        IDImage newImage = new IDImage(im, "png");

        return newImage;
    }
}
