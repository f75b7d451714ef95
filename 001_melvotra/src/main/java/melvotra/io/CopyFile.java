/*
 * Copies a file's bytes to another path in one of three ways: a stream loop with a reusable
 * buffer, FileChannel.transferTo, or a zip archive that holds the source as a single entry. The
 * stream and channel copies return early when both paths resolve to the same canonical file.
 */
package melvotra.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CopyFile
{

    public static void copy(File src, File dst) throws IOException
    {
        // Passing the file length as the transfer count lets transferTo move the whole file in one
        // call where the platform allows.
        copyFileChannel(src, dst, src.length());
    }

    public static void copyFileStream(File src, File dst) throws IOException
    {
        copyFileStream(src, dst, 2*1024*1024);
    }
        
    public static void copyFileStream(File src, File dst, int buffSize) throws IOException
    {
        // Opening a FileOutputStream truncates its target, so copying a file onto itself would
        // erase the source before anything is read.
        if (FilenameManager.equal(src, dst)) {
            return;
        }
        FileInputStream   in = new FileInputStream(src);
        OutputStream  out = new FileOutputStream(dst);
        byte []       buff = new byte[buffSize];

        int i = in.read(buff);
        while (i != -1)
        {
          out.write(buff, 0, i);
          i = in.read(buff);
        }
        in.close();
        out.close();
    }        
        
    public static void copyAndZipFileStream(File src, File dst) throws IOException
    {
        copyAndZipFileStream(src, dst, 2*1024*1024, Deflater.DEFAULT_COMPRESSION);
    }
    public static void copyAndZipFileStream(File src, File dst, int compressionLevel) throws IOException
    {
        copyAndZipFileStream(src, dst, 2*1024*1024, compressionLevel);
    }

    public static void copyAndZipFileStream(File src, File dst, int buffSize, int compressionLevel) throws IOException
    {
        FileInputStream     in = new FileInputStream(src);
        ZipOutputStream     out = new ZipOutputStream(new FileOutputStream(dst));
        out.setLevel(compressionLevel);
        // The entry takes the source's bare name, without its directory, and the output file is
        // rewritten on each call.
        out.putNextEntry(new ZipEntry(src.getName()));
        
        byte[]  buff = new byte[buffSize];
        
        int i = in.read(buff);
        while (i != -1) {
          out.write(buff, 0, i);
          i = in.read(buff);
        }
        in.close();
        out.close();
    }
    
    public static void copyFileChannel(File src, File dst, long buffSize) throws IOException
    {
        if (FilenameManager.equal(src, dst)) {
            return;
        }
        FileInputStream srcStrm = null;
        FileOutputStream dstStrm = null;

        try {
            srcStrm = new FileInputStream(src);
            dstStrm = new FileOutputStream(dst);

            FileChannel srcChan = srcStrm.getChannel();
            FileChannel dstChan = dstStrm.getChannel();

            // copy the data from src to dst
            long bytesRead = 0;
            long size = srcChan.size();
            // transferTo may move fewer bytes than asked, so the position grows by its return
            // value until it reaches the size read at the start. An empty source skips the loop
            // and leaves an empty destination.
            while (bytesRead < size) {
                bytesRead += srcChan.transferTo(bytesRead, buffSize, dstChan);
            }
        } finally {
            IOUtil.closeSilently(srcStrm);
            IOUtil.closeSilently(dstStrm);
        }
    }
    
}
