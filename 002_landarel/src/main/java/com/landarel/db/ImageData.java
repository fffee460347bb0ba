/*
 * Maps an image to the image table as a byte array and converts to and from BufferedImage through
 * the Images helper.
 */
package com.landarel.db;

import com.landarel.io.Data;
import com.landarel.util.ColumnRenderingHints;
import com.landarel.util.Images;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Stores an image as its encoded bytes.
 */
@Entity
@Table(name = "image")
public final class ImageData extends Data {
    
    private byte[] bytes;

    public ImageData() {}

    public ImageData(BufferedImage image) {
        setImage(image);
    }

    public ImageData(byte[] bytes) {
        setBytes(bytes);
    }

    @Column(name = "bytes", length = 65535)
    @ColumnRenderingHints(columnIndex = 1)
    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Marked transient so the image is not a mapped column. Each call converts the stored bytes
     * again through Images.fromBytes.
     */
    @Transient
    public BufferedImage getImage() {
        return Images.fromBytes(getBytes());
    }
    
    /**
     * Replaces any earlier bytes with Images.toBytes output in the format named "jpg".
     */
    @Transient
    public void setImage(BufferedImage image) {
        setBytes(Images.toBytes(image, "jpg"));
    }

    /**
     * Renders the raw bytes as a bracketed list, e.g. [1, 2, 3].
     */
    @Override
    public String toTableString() {
        return Arrays.toString(getBytes());
    }
    
}
