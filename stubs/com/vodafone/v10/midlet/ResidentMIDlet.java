/*
 * Stand-in for Vodafone's resident-MIDlet class, which the phone provides and the emulator lacks.
 * On the phone the platform calls these methods on call events; here nothing does unless a test
 * calls them as the phone would.
 */
package com.vodafone.v10.midlet;

import javax.microedition.midlet.MIDlet;

public abstract class ResidentMIDlet extends MIDlet
{
    public abstract void received(int inboundcall);

    public abstract void ring();

    public abstract void notice(String notice);

    public abstract void hungup();

    public abstract void ringStarted();

    public abstract void ringStopped();
}
