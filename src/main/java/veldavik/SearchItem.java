/*
 * Holds either an image or a scroll step count, depending on the constructor; isImage is true only
 * for a non-null image, so a null image reads as a zero-step scroll.
 */
package veldavik;

import java.awt.image.BufferedImage;

/**
 * Image or scroll item.
 */

public class SearchItem
{
  private BufferedImage image = null;
  private int scrollSteps = 0;

  public SearchItem(BufferedImage image)
  {
    this.image = image;
  }

  public SearchItem(int scrollSteps)
  {
    this.scrollSteps = scrollSteps;
  }

  public boolean isImage()
  {
    if (image != null)
    {
      return true;
    }
    return false;
  }

  public BufferedImage getImage()
  {
    return image;
  }

  public int getScrollSteps()
  {
    return scrollSteps;
  }
}
