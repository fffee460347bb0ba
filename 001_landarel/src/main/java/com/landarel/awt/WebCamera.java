package com.landarel.awt;

import com.github.sarxos.webcam.Webcam;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Generic or abstract "WebCamera" class allows to mimic built-in webcam utilities.
 * 
 */
public class WebCamera implements Camera {

    /**
     * A collection of all active webcam image-streams.
     */
    private static final Queue<ImageStream> active = new ArrayBlockingQueue<>(10);

    /**
     * The webcam device utility.
     * 
     * @see Webcam
     */
    private Webcam webcam;

    /**
     * Instantiate a web-camera using the default web-camera device on the current system.
     * 
     * @see Webcam
     */
    public WebCamera() {
        this(Webcam.getDefault());
    }

    /**
     * Instantiate a web-camera using the specified webcam device utility.
     * 
     * @param webcam
     *            A webcam device utility.
     * 
     * @see Webcam
     */
    public WebCamera(Webcam webcam) {
        this.webcam = webcam;
    }

    /**
     * Gets all active image streams.
     * 
     * @return An array of all active image streams.
     */
    public static ImageStream[] getActive() {
        return active.toArray(new ImageStream[active.size()]);
    }

    /**
     * Closes all remaining open streams (their underlying webcam devices).
     * 
     * @implNote Basically a utility to close all of the streams without exhausting checks, in case that the user forgot.
     */
    public static void close() {
        while (!active.isEmpty()) {
            active.poll().close();
        }
    }

    /**
     * Dynamically sets the current webcam utility.
     * 
     * @param webcam
     *            A webcam device utility.
     * 
     */
    public void webcam(Webcam webcam) {
        this.webcam = webcam;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String name() {
        Webcam webcam = this.webcam;
        return webcam == null ? null : webcam.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized BufferedImage capture() {

        // Ensure the webcam utility exists
        Webcam webcam = this.webcam;
        boolean opened = false;
        if (webcam == null) {
            return null;
        }

        // Use the last of the available view sizes
        if (!webcam.isOpen()) {

            Dimension[] dims = webcam.getViewSizes();
            if ((dims != null) && (dims.length > 0)) {
                webcam.setViewSize(dims[dims.length - 1]);
            }

            if (!webcam.open(true)) {
                return null;
            }
            opened = true;

        }

        BufferedImage image = webcam.getImage();
        if (opened) {
            webcam.close();
        }

        return image;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ImageStream stream() {
        // Ensure the webcam utility exists
        Webcam webcam = this.webcam;
        if (webcam == null) {
            return null;
        }

        // Use the last of the available view sizes
        if (!webcam.isOpen()) {

            Dimension[] dims = webcam.getViewSizes();
            if ((dims != null) && (dims.length > 0)) {
                webcam.setViewSize(dims[dims.length - 1]);
            }

            if (!webcam.open(true)) {
                return null;
            }

        }

        // Create a seamless image-stream
        ImageStream stream = new ImageStream() {

            @Override
            public BufferedImage read() {
                return webcam.getImage();
            }

            @Override
            public boolean isOpen() {
                return webcam.isOpen();
            }

            @Override
            public void close() {
                active.remove(this);
                webcam.close();
            }

        };

        // Track the stream so that it can be closed later through close()
        active.add(stream);

        return stream;

    }

}
