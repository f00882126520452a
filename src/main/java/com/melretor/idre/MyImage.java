/*
 * Holds one image in one of two forms, a Swing ImageIcon or a PdfImage. Every setter and loader
 * fills one field and clears the other, so at most one is non-null, and width and height read
 * whichever is set, giving 0 when empty. The byte-array and file loaders hand raw bytes to
 * PdfDocument.AddImage to build the PdfImage form. Failures are printed to standard error rather
 * than thrown.
 */
package com.melretor.idre;

import com.melretor.ia.WebEntryPoint;
import com.melretor.idre.pdf.PdfDocument;
import com.melretor.idre.pdf.images.PdfImage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;

import javax.swing.ImageIcon;

public final class MyImage implements Serializable
{

  private ImageIcon    Image1 = null;
  private PdfImage     Image2 = null;

  public void Empty()
  {
    this.Image1 = null;
    this.Image2 = null;
  }

  public boolean IsEmpty()
  {
    return (this.Image1 == null && this.Image2 == null);
  }

  public void set_Image(final ImageIcon Img)
  {
    this.Image1 = Img;
    this.Image2 = null;
  }

  public void set_Image(final PdfImage Img)
  {
    this.Image1 = null;
    this.Image2 = Img;
  }

  /**
   * The argument must be a PdfImage; any other type throws ClassCastException before either field
   * changes.
   */
  public void set_ServletImage(final Object Image)
  {
    this.Image2 = (PdfImage) Image;
    this.Image1 = null;
  }

  public void set_AppletImage(final Object Image)
  {
    this.Image1 = (ImageIcon) Image;
    this.Image2 = null;
  }

  public PdfImage ServletImage()
  {
    return this.Image2;
  }

  /**
   * If AddImage throws, the message is printed and the image held before the call stays in place.
   */
  public void set_ServletImage(final byte buf[])
  {
    try
    {
      this.Image2 = PdfDocument.AddImage(buf, buf.length);
      this.Image1 = null;
    }
    catch (final Exception e)
    {
      System.err.println("[MyImage::set_ServletImage] Exception: " + e.getMessage());
    }
  }

  public ImageIcon AppletImage()
  {
    return this.Image1;
  }

  public void set_AppletImage(final byte buf[])
  {
    this.Image1 = new ImageIcon(buf);
    this.Image2 = null;
  }

  /**
   * The ImageIcon form is checked first; the value is in that form's own units, and 0 means empty.
   */
  public float width()
  {
    if (this.Image1 != null)
      return this.Image1.getIconWidth();
    if (this.Image2 != null)
      return this.Image2.Width;
    else
      return 0f;
  }

  public float height()
  {
    if (this.Image1 != null)
      return this.Image1.getIconHeight();
    if (this.Image2 != null)
      return this.Image2.Height;
    else
      return 0f;
  }

  public ImageIcon LoadAppletImage(final String ImgPath, final WebEntryPoint w)
  {
    this.Image1 = w.LoadImage(ImgPath);
    this.Image2 = null;
    return this.Image1;
  }

  /**
   * Reads the whole file into an array sized from its channel length. Returns null after any
   * exception, leaving the fields unchanged. If AddImage returns null, Image1 is still cleared, so
   * the object ends up empty.
   */
  public PdfImage LoadServletImage(final String ImgPath)
  {
    try
    {
      final FileInputStream in = new FileInputStream(new File(ImgPath));
      final BufferedInputStream bs = new BufferedInputStream(in);
      // The file length is cast to int to size the buffer.
      final int FileSize = (int) in.getChannel().size();
      final byte pvData[] = new byte[FileSize];
      bs.read(pvData);
      bs.close();

      this.Image2 = PdfDocument.AddImage(pvData, pvData.length);
      if (this.Image2 == null)
        System.err.println("[MyImage::LoadServletImage] Image " + ImgPath + " not loaded");
      this.Image1 = null;
      return this.Image2;
    }
    catch (final Exception e)
    {
      System.err.println("[MyImage::LoadServletImage] Image " + ImgPath + " Exception: " + e.getMessage());
      return null;
    }
  }
}
