package com.landarel.awt;

import java.awt.image.BufferedImage;

/**
 * Represents a generic or abstract device that is capable of capturing images.
 * 
 */
public interface Camera {

    /**
     * Returns the name associated with the current camera.
     * 
     * @return The name for this camera; will be {@code null} if the name does not exist.
     */
    String name();

    /**
     * Capture an image from the camera.
     * 
     * @return A {@link BufferedImage} that contains the image from the camera | {@code null} if the image cannot be retrieved.
     * 
     */
    public BufferedImage capture();

    /**
     * Creates a dynamic stream of images from the camera, so-long as the camera stays open.
     * 
     * @return A seamless {@link ImageStream} of {@link BufferedImage}s from the camera | {@code null} if the stream cannot be created.
     * 
     */
    public ImageStream stream();

}
