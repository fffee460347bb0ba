/*
 * Holds an image as a byte array in the bytes column, declared with length 65535, and converts to
 * and from BufferedImage through the Images helper on each call. Only bytes is persisted; getImage
 * and setImage are transient views over it.
 */
package com.landarel.db.account;

import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;
import com.landarel.util.layout.Images;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "image")
public final class ImageData extends Data
{
	private byte[] bytes;
	
	public ImageData() {}
	
	public ImageData(BufferedImage image)
	{
		setImage(image);
	}
	
	public ImageData(byte[] bytes)
	{
		setBytes(bytes);
	}
	
	@Column(name = "bytes", length = 65535)
	@ColumnRenderingHints(columnIndex = 1)
	public byte[] getBytes()
	{
		return bytes;
	}
	
	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}
	
	@Transient
	public BufferedImage getImage()
	{
		// Decodes the stored bytes anew on every call and caches nothing, so callers that need the
		// image repeatedly should keep the result.
		return Images.fromBytes(getBytes());
	}
	
	@Transient
	public void setImage(BufferedImage image)
	{
		// Replaces the stored bytes with whatever Images.toBytes produces for the format name jpg.
		setBytes(Images.toBytes(image, "jpg"));
	}
	
	@Override
	public String toTableString()
	{
		// Prints the raw bytes as a bracketed, comma-separated list of numbers; Arrays.toString
		// returns "null" when no bytes are set.
		return Arrays.toString(getBytes());
	}
}
