// Stand-in for the Ess audio library (krister.Ess), which no registry serves:
// only the members that psynthtronic070 calls, written from its callers.
package krister.Ess;

import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;

public class Ess
{
  static PApplet applet;

  static final List<AudioStream> streams = new ArrayList<AudioStream>( );

  /** The applet whose audioStreamWrite(AudioStream) fills every stream started from now on. */
  public static void start( PApplet applet )
  {
    Ess.applet = applet;
  }

  /** Stops every stream started and closes its line. */
  public static void stop( )
  {
    List<AudioStream> running;

    synchronized ( streams )
    {
      running = new ArrayList<AudioStream>( streams );
      streams.clear( );
    }

    for ( AudioStream stream : running )
      stream.stop( );
  }
}
