/*
 * Wraps one directory path and creates files inside it on demand. The directory itself is created
 * by init, either at construction when forceInit is true or lazily from file(). save streams bytes
 * into a file obtained from file(), either appending or overwriting.
 */
package com.landarel.util;

import java.awt.Desktop;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Directory {
    private final File file;
    
    public Directory(String path, String child, boolean forceInit) {
        this(new File(path, child), forceInit);
    }
    
    public Directory(File file, boolean forceInit) {
        if (file == null) throw new IllegalArgumentException();
        
        this.file = file;

        // init uses mkdir, so only the last path level is created; if the parent is missing, init
        // returns false and the directory stays absent.
        if (forceInit) this.init();
    }
    
    public static Directory home(String directory) {
        String home = System.getProperty("user.home");
        // When the user.home property is missing, the directory is placed under the filesystem
        // root.
        if (home == null) home = "/";
        return new Directory(home, directory, true);
    }
    
    public boolean init() {
        if (file.exists()) return true;
        return file.mkdir();
    }
    
    public boolean exists() { return file.exists(); }
    
    /**
     * Opens the directory in the desktop's file browser.
     *
     * @return if the directory was opened
     */
    public boolean open() {
        if (!init()) return false;
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) return false;

        try {
            Desktop.getDesktop().open(file);
            return true;
        } catch (IOException | UnsupportedOperationException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    public boolean contains(FileFilter filter) {
        File[] files = file.listFiles(filter);
        // listFiles yields null when the path is not a readable directory, which counts as
        // containing nothing.
        return files != null && files.length > 0;
    }
    
    public File[] files() {
        if (!this.exists()) return new File[0];
        return file.listFiles();
    }

    /**
     *
     * @param relativePathName the name of the file relative to the directory
     * @return a file under the directory with the relative file name
     */
    public File file(String relativePathName) {
        // Returns null when the directory cannot be created, or when the file is missing and
        // cannot be created. An existing file is returned unchanged, so repeated calls are
        // harmless.
        if (!exists() && !init()) return null;

        File f = new File(file, relativePathName);

        if (!f.exists()) {
            try {
                return f.createNewFile() ? f : null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        return f;
    }
    
    public File[] directories() {
        if (!exists()) return new File[0];
        return file.listFiles(pathname -> pathname != null && pathname.isDirectory());
    }

    /**
     * Saves a stream of data into a given {@link File}. The File's path is generated from
     * the parent directory.
     *
     * @param stream  the input stream of the file content
     * @param relativePathName the name of the file to save to
     * @param replace if the file contents should be cleared
     * @return if the file was saved
     */
    public boolean save(InputStream stream, String relativePathName, boolean replace) {
        return save(stream, file(relativePathName), replace);
    }
    
    public boolean save(InputStream stream, File file, boolean replace) {
        if (stream == null || file == null) return false;

        if (!file.exists()) {
            try {
                if (!file.createNewFile()) return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        // The second argument is append mode: replace true truncates and replace false
        // appends. For example, an existing file holding ab plus a stream of cd becomes abcd.
        try (InputStream in = stream;
             FileOutputStream writer = new FileOutputStream(file, !replace)) {

            int i;
            // Copies one byte per read call until the stream reports -1 at its end, then closes
            // both streams, including the caller's input stream.
            while((i = stream.read()) != -1) {
                writer.write(i);
            }

            stream.close();
            writer.close();

            return true;
         } catch (IOException e) {
             e.printStackTrace();
             return false;
         }
     }
}
