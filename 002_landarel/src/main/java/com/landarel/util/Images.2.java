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

public class Images {
    private Images() {}

    public static BufferedImage resize(Image image, java.awt.Dimension size) {
        if(null == size)
            return null;
        return Images.resize(image, size.width, size.height);
    }

    public static BufferedImage resize(Image image, java.awt.Dimension size, int type) {
        if(null == size)
            return null;
        return Images.resize(image, size.width, size.height, type);
    }

    public static BufferedImage resize(Image image, int width, int height) {
        return Images.resize(image, width, height, BufferedImage.TYPE_INT_ARGB);
    }

    public static BufferedImage resize(Image image, int width, int height, int type) {
        if(null == image)
            return null;

        double sx, sy;
        if(width == -1 && height != -1) {
            sx = sy = ((double)height)/image.getHeight(null);
            width = (int)Math.round(image.getWidth(null)*sx);
        } else if(width != -1 && height == -1) {
            sx = sy = ((double)width)/image.getWidth(null);
            height = (int)Math.round(image.getHeight(null)*sy);
        } else {
            sx = ((double)width)/image.getWidth(null);
            sy = ((double)height)/image.getHeight(null);
        }

        BufferedImage buffered = new BufferedImage(width, height, type);
        Graphics2D graphics = (Graphics2D)buffered.getGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        graphics.scale(sx, sy);
        graphics.drawImage(image, 0, 0, null);
        return buffered;
    }

    public static byte[] toBytes(BufferedImage image, String type) {
        if(null == image || null == type)
            return null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, type, baos);
            baos.flush();
            byte[] bytes = baos.toByteArray();
            baos.close();
            return bytes;
        } catch(IOException e) {
            return null;
        }
    }

    public static BufferedImage fromBytes(byte[] bytes) {
        if(null == bytes)
            return null;

        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch(IOException e) {
            return null;
        }
    }

    public static BufferedImage convert(javafx.scene.image.Image image) {
        return (null == image) ? null : SwingFXUtils.fromFXImage(image, null);
    }

    public static javafx.scene.image.Image convert(BufferedImage image) {
        return (null == image) ? null : SwingFXUtils.toFXImage(image, null);
    }
}
