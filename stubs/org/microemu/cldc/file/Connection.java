/*
 * Stand-in for the phone's file system: the emulator's "file" protocol, which it loads under this
 * name. file:///a/mobile/audio/x.mid is the file a/mobile/audio/x.mid under the phone root, a
 * folder of this machine named by the system property phone.root (default: "phone").
 */
package org.microemu.cldc.file;

import com.motorola.io.FileConnection;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, FileConnection
{
    private String path;
    private File file;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
        throws IOException
    {
        Connection connection = new Connection();
        connection.path = name.substring("file://".length());
        connection.file = new File(System.getProperty("phone.root", "phone"), connection.path);
        return connection;
    }

    public String[] list() throws IOException
    {
        String names[] = file.list();
        if (names == null)
            throw new IOException("Not a folder: " + path);
        Arrays.sort(names);
        String folder = path.endsWith("/") ? path : path + "/";
        for (int i = 0; i < names.length; i++)
            names[i] = folder + names[i];
        return names;
    }

    public boolean isDirectory()
    {
        return file.isDirectory();
    }

    public InputStream openInputStream() throws IOException
    {
        return new FileInputStream(file);
    }

    public DataInputStream openDataInputStream() throws IOException
    {
        return new DataInputStream(openInputStream());
    }

    public void close()
    {
    }
}
