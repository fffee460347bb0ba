/*
 * Provides static helpers for AWT and JavaFX images: rescaling an image onto a new BufferedImage,
 * encoding to and decoding from byte arrays with ImageIO, and converting between BufferedImage and
 * JavaFX Image through SwingFXUtils. Every method returns null for null input instead of throwing,
 * so calls can be chained without checks in between. All resize overloads end in the four-argument
 * version, which does the drawing.
 */
package com.landarel.util;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javafx.embed.swing.SwingFXUtils;

import javax.imageio.ImageIO;

/**
 * A simple utility class that attempts to facilitate the
 * basic interactions with both {@link BufferedImage BufferedImages}
 * and {@link javafx.scene.image.Image Images}.
 */
@SuppressWarnings("unused")
public class Images {
    
    private Images() {}
    
    //Resizing support
    public static BufferedImage resize(Image image, Dimension dimension) {
        // A null dimension yields null before any size is read; otherwise its width and height go
        // through unchanged, including -1.
        return dimension == null
                ? null
                : resize(image, dimension.width, dimension.height);
    }
    public static BufferedImage resize(Image image, Dimension dimension, int scalingMode) {
        return dimension == null
                ? null
                : resize(image, dimension.width, dimension.height, scalingMode);
    }
    public static BufferedImage resize(Image image, int width, int height) {
        // The default fourth argument is TYPE_INT_ARGB, which becomes the pixel type of the new
        // image, so transparency is kept.
        return resize(image, width, height, BufferedImage.TYPE_INT_ARGB);
    }
    public static BufferedImage resize(Image image, int width, int height, int scalingMode) {
        if(image == null)
            return null;
        double scaleX, scaleY;
        // A width of -1 keeps the aspect ratio from the height: a 200x100 image asked for height
        // 50 gets scale 0.5 and width round(200*0.5)=100.
        if(width == -1 && height != -1) {
            scaleY = (double)height/(double)image.getHeight(null);
            scaleX = scaleY;
            width = (int)Math.round((double)image.getWidth(null)*scaleX);
        }else if(width != -1 && height == -1) {
            scaleX = (double)width/(double)image.getWidth(null);
            scaleY = scaleX;
            height = (int)Math.round((double)image.getHeight(null)*scaleY);
        }else {
            // When both sizes are given, each axis scales on its own, so the aspect ratio may
            // change.
            scaleX = (double)width/(double)image.getWidth(null);
            scaleY = (double)height/(double)image.getHeight(null);
        }
        // The parameter named scalingMode is used as the BufferedImage pixel type, not as an
        // interpolation choice.
        BufferedImage resizedImage = new BufferedImage(width, height, scalingMode);
        Graphics2D newGraphics = (Graphics2D)resizedImage.getGraphics();
        newGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        // The graphics are scaled before drawing, so drawing the source at its own size at (0,0)
        // fills exactly the target width and height.
        newGraphics.scale(scaleX, scaleY);
        newGraphics.drawImage(image, 0, 0, null);
        newGraphics.dispose();
        return resizedImage;
    }
    
    //Conversion support
    public static byte[] toBytes(BufferedImage image, String format) {
        if(image == null || format == null)
            return null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // ImageIO.write returns false when no writer matches the format, and then the returned
            // array is empty rather than null.
            ImageIO.write(image, format, baos);
            baos.flush();
            byte[] bytes = baos.toByteArray();
            baos.close();
            return bytes;
        }catch(IOException ex) {
            return null;
        }
    }
    public static BufferedImage fromBytes(byte[] data) {
        if(data == null)
            return null;
        try {
            // ImageIO.read returns null when no reader recognises the bytes, so unreadable data
            // also gives null.
            return ImageIO.read(new ByteArrayInputStream(data));
        }catch(IOException ex) {
            return null;
        }
    }
    public static BufferedImage convert(javafx.scene.image.Image image) {
        return image == null ? null : SwingFXUtils.fromFXImage(image, null);
    }
    public static javafx.scene.image.Image convert(BufferedImage image) {
        return image == null ? null : SwingFXUtils.toFXImage(image, null);
    }
}
