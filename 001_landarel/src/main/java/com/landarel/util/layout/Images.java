package com.landarel.util.layout;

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
 * General image processing utilities
 */
public class Images
{
    private Images() {
        // Noop, cannot instantiate
    }


    /**
     * Resized the given image to the given resolution, will draw the image as high resolution while scaling
     *
     * @param image the image to resize
     * @param targetResolution the resolution to resize to, NULL will produce a NULL image
     * @return the resized generated image
     */
    public static BufferedImage resize(Image image, Dimension targetResolution)
    {
        if (targetResolution == null)
            return null;

        return Images.resize(image, targetResolution.width, targetResolution.height);
    }


    /**
     * Re-sizes the given image, will draw the image as high resolution while scaling
     *
     * @param image the image to resize
     * @param targetResolution the target resolution to resize, NULL will produce a NULL image
     * @param type the rendering type to use
     * @return the resized image, NULL if the image or the resolution is NULL
     */
    public static BufferedImage resize(Image image, Dimension targetResolution, int type)
    {
        if (targetResolution == null)
            return null;

        return Images.resize(image, targetResolution.width, targetResolution.height, type);
    }


    /**
     * Resized the given image to the given resolution, will draw the image as high resolution while scaling
     *
     * @param image the image to resize
     * @param width the width of the new image, -1 indicates auto width scaling according to height
     * @param height the height of the new image, -1 indicates auto height scaling according to width
     * @return the resized generated image
     */
    public static BufferedImage resize(Image image, int width, int height)
    {
        return Images.resize(image, width, height, BufferedImage.TYPE_INT_ARGB);
    }


    /**
     * Re-sizes the given image, will draw the image as high resolution while scaling
     *
     * @param image the image to resize
     * @param width the image's target resolution, -1 indicates auto resolution scaling according to height
     * @param height the image's target resolution, -1 indicates auto resolution scaling according to width
     * @param type the rendering type to use
     * @return the resized image, NULL if the given image is NULL
     */
    public static BufferedImage resize(Image image, int width, int height, int type)
    {
        // Make sure a valid image is actually passed in
        if (image == null)
            return null;

        double scaleX, scaleY;

        // Auto scale height when the width is specified but the height is not
        if (width != -1 && height == -1)
        {
            scaleX = (double) width / image.getWidth(null);
            scaleY = scaleX;
            height = (int) Math.round(image.getHeight(null) * scaleY);
        }
        // Auto scale width when the height is specified but the width is not
        else if (width == -1 && height != -1)
        {
            scaleY = (double) height / image.getHeight(null);
            scaleX = scaleY;
            width = (int) Math.round(image.getWidth(null) * scaleX);
        }
        // Otherwise the width and the height are a manual size
        else
        {
            scaleX = (double) width / image.getWidth(null);
            scaleY = (double) height / image.getHeight(null);
        }

        // Create a new image with the given type and set properties to draw the best quality
        // version of the image
        BufferedImage resized = new BufferedImage(width, height, type);
        Graphics2D graphics = (Graphics2D) resized.getGraphics();

        // Use bicubic interpolation to create the new image
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

        // Scale the image to the new size and return it
        graphics.scale(scaleX, scaleY);
        graphics.drawImage(image, 0, 0, null);
        graphics.dispose();

        return resized;
    }


    /**
     * Converts the given image to a byte array
     *
     * @param image the image to convert
     * @param format the image format to use
     * @return the converted byte array
     */
    public static byte[] toBytes(BufferedImage image, String format)
    {
        // Return NULL on invalid arguments
        if (image == null || format == null)
            return null;

        // Generate a data output stream and feed the converted object into the stream
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            if (!ImageIO.write(image, format, baos))
                return null;
            baos.flush();

            // Read the byte array from the byte array output stream
            byte[] result = baos.toByteArray();
            baos.close();

            return result;
        }
        catch (IOException ignored)
        {
            return null;
        }
    }


    /**
     * Loads an image from the given data array
     *
     * @param data the image byte array to build the image out of
     * @return the generated image, NULL if it failed
     */
    public static BufferedImage fromBytes(byte[] data)
    {
        // Ignore NULL data requests
        if (data == null)
            return null;

        try
        {
            // Read in a new buffered image from the input stream
            return ImageIO.read(new ByteArrayInputStream(data));
        }
        catch (IOException ignored)
        {
            return null;
        }
    }


    /**
     * Converts a javafx Image object to a buffered image object
     *
     * @param image the JFX image to convert
     * @return the converted swing image
     */
    public static BufferedImage convert(javafx.scene.image.Image image)
    {
        return image == null? null : SwingFXUtils.fromFXImage(image, null);
    }


    /**
     * Converts a java AWT buffered image to a javafx Image object
     *
     * @param image the AWT image to convert
     * @return the converted JFX image
     */
    public static javafx.scene.image.Image convert(BufferedImage image) {
        return image == null? null : SwingFXUtils.toFXImage(image, null);
    }
}
