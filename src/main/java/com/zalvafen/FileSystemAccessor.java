package com.zalvafen;

import com.motorola.io.FileConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

/**
 * FileSystemAccessor - доступ к файлу или папке телефона по пути
 * (например, "/a/mobile/audio/").
 */
public class FileSystemAccessor
{
    private String path;

    public FileSystemAccessor(String path)
    {
        this.path = path;
    }

    private FileConnection open() throws IOException
    {
        return (FileConnection) Connector.open("file://" + path);
    }

    /**
     * Содержимое папки.
     * @return полные пути (папка + имя) или null, если папку не прочесть.
     */
    public String[] list()
    {
        String result[] = null;
        try
        {
            FileConnection fileConnection = open();
            result = fileConnection.list();
            fileConnection.close();
        }
        catch (IOException e)
        {
        }
        // Stays null when the connection cannot be opened or the listing fails.
        return result;
    }

    public boolean isDirectory()
    {
        boolean result = false;
        try
        {
            FileConnection fileConnection = open();
            result = fileConnection.isDirectory();
            fileConnection.close();
        }
        catch (IOException e)
        {
        }
        // An unopenable path gives false, the same as an existing plain file.
        return result;
    }

    /**
     * Чтение всего файла.
     */
    public byte[] read() throws IOException
    {
        FileConnection fileConnection = open();
        InputStream inputStream = fileConnection.openInputStream();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The file is copied in 512-byte chunks. A 1200-byte file takes reads of 512, 512 and 176
        // bytes, and then read returns -1.
        byte buffer[] = new byte[512];
        int n;
        while ((n = inputStream.read(buffer)) != -1)
            output.write(buffer, 0, n);
        inputStream.close();
        fileConnection.close();
        return output.toByteArray();
    }
}
