/*
 * Mutable holder that pairs a BufferedImage with a filename string kept as originalFilename. The
 * constructor sets both, the setters replace either, and the image object is stored as given
 * rather than copied, so callers share it.
 */
package veldavik;

import java.awt.image.BufferedImage;

public class ImprovedImage {

    private BufferedImage improvedImage;
    private String originalFilename;


    public ImprovedImage(BufferedImage improvedImage, String originalFilename) {

        this.improvedImage = improvedImage;
        this.originalFilename = originalFilename;
    }


    public BufferedImage getImprovedImage() {
        return improvedImage;
    }


    public void setImprovedImage(BufferedImage improvedImage) {
        this.improvedImage = improvedImage;
    }


    public String getOriginalFilename() {
        return originalFilename;
    }


    public void setOriginalFilename(String originalFilename) {
        this.originalFilename = originalFilename;
    }
}
