package veldavik;

import java.awt.image.BufferedImage;

public class ImprovedImage {

    private BufferedImage improvedImage;
    private String origialFilename;


    public ImprovedImage(BufferedImage improvedImage, String origialFilename) {

        this.improvedImage = improvedImage;
        this.origialFilename = origialFilename;
    }


    public BufferedImage getImprovedImage() {
        return improvedImage;
    }


    public void setImprovedImage(BufferedImage improvedImage) {
        this.improvedImage = improvedImage;
    }


    public String getOrigialFilename() {
        return origialFilename;
    }


    public void setOrigialFilename(String origialFilename) {
        this.origialFilename = origialFilename;
    }
}
