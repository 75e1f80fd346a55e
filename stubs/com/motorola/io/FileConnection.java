/*
 * Stand-in for the phone's file API (Motorola's FileConnection), which the emulator lacks: only
 * the members the player calls. org.microemu.cldc.file.Connection implements it.
 */
package com.motorola.io;

import java.io.IOException;

import javax.microedition.io.InputConnection;

public interface FileConnection extends InputConnection
{
    /** The entries of this folder as full paths (folder + name). */
    String[] list() throws IOException;

    boolean isDirectory();
}
