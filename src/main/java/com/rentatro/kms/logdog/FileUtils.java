/*
 * Stores text compressed: writeToFile appends CompressionUtil.compress output to a file, and
 * readFromFile reads the whole file back through CompressionUtil.decompress.
 */
package com.rentatro.kms.logdog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class FileUtils
{

    protected static void writeToFile(File file, String data)
    {
        // Append mode, so each call adds its compressed bytes after earlier content.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file, true))
        {
            byte[] bytes = CompressionUtil.compress(data);
            fileOutputStream.write(bytes);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    protected static String readFromFile(File file)
    {
        // Returned unchanged when opening or reading fails; the exception is only printed.
        String data = "";
        try (FileInputStream fileInputStream = new FileInputStream(file))
        {

            byte[] msgBuffer = new byte[(int) file.length()];
            fileInputStream.read(msgBuffer);
            data = CompressionUtil.decompress(msgBuffer);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        return data;
    }
}
