/*
 * Reads a whole file into a byte array, and deletes a file by path while reporting whether it is
 * gone afterwards.
 */
package it.aruba.adt.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Lettura e cancellazione di file.
 */
public class FileUtils
{
    public static byte[] readFile(String szPath) throws IOException
    {
        return readFile(new File(szPath));
    }

    public static byte[] readFile(File oFile) throws IOException
    {
        long nLength = oFile.length();
        // Arrays are indexed by int, so a longer file could not be held, and the cast below would
        // truncate its size.
        if (nLength > Integer.MAX_VALUE)
            throw new IOException("File troppo grande: " + oFile.getPath());

        byte[] aData = new byte[(int) nLength];
        FileInputStream oStream = new FileInputStream(oFile);
        try
        {
            int nOffset = 0;
            // read may return fewer bytes than asked for, so the loop repeats until the array,
            // sized from the length taken above, is full.
            while (nOffset < aData.length)
            {
                int nRead = oStream.read(aData, nOffset, aData.length - nOffset);
                // A result of -1 before the array is full means the file got shorter after its
                // length was taken.
                if (nRead < 0)
                    throw new IOException("Fine del file inattesa: " + oFile.getPath());
                nOffset += nRead;
            }
        }
        finally
        {
            oStream.close();
        }

        return aData;
    }

    /**
     * @return true se il file non esiste piu'.
     */
    public static boolean deleteFile(String szPath)
    {
        if (szPath == null)
            return false;

        File oFile = new File(szPath);
        // A file that does not exist already counts as success; otherwise the result is that of
        // delete.
        return !oFile.exists() || oFile.delete();
    }
}
