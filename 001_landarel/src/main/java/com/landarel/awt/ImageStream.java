package com.landarel.awt;

import java.awt.image.BufferedImage;

/**
 * Represents a dynamic stream of images read from a device.
 * 
 */
public interface ImageStream {

    /**
     * Read a {@link BufferedImage} from the current stream.
     * 
     * @return {@link BufferedImage} from the current stream.
     * 
     */
    BufferedImage read();

    /**
     * Verifies whether the current image stream is open and available for reads.
     * 
     * @return {@code true} if the stream is open and can return images | {@code false} if the stream is closed and will not return
     *         images from reads.
     * 
     */
    boolean isOpen();

    /**
     * Closes the current stream and the underlying device from which the stream was initialized.
     * 
     * @implNote Closing streams when they are done is important, as an open stream keeps the underlying device in use.
     * 
     */
    void close();
}
