// Stand-in for the Ess audio library (krister.Ess), which no registry serves:
// only the members that psynthtronic070 calls, written from its callers.
package krister.Ess;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Buffer after buffer, the applet's audioStreamWrite(AudioStream) fills buffer, which is played
 * through JavaSound's default output line as 16-bit stereo, at the stream's sample rate. Without
 * an output line the stream still runs, silent.
 */
public class AudioStream
{
  public int size;
  public float[] buffer;

  float rate = 44100.0f;
  float pan = 0.0f;

  volatile boolean running = false;
  Thread thread;

  public void sampleRate( float rate )
  {
    this.rate = rate;
  }

  public void bufferSize( int size )
  {
    this.size = size;
    buffer = new float[size];
  }

  /** -1 left, 0 centre, 1 right. */
  public void pan( float pan )
  {
    this.pan = pan;
  }

  public void start( )
  {
    final Object applet = Ess.applet;
    final Method write;

    try
    {
      write = applet.getClass( ).getMethod( "audioStreamWrite", AudioStream.class );
    }
    catch ( NoSuchMethodException e )
    {
      throw new IllegalStateException( "the applet has no public audioStreamWrite(AudioStream)", e );
    }

    running = true;
    thread = new Thread( ( ) -> play( applet, write ), "AudioStream" );
    thread.setDaemon( true );

    synchronized ( Ess.streams )
    {
      Ess.streams.add( this );
    }

    thread.start( );
  }

  void stop( )
  {
    running = false;

    try
    {
      thread.join( );
    }
    catch ( InterruptedException e )
    {
      Thread.currentThread( ).interrupt( );
    }
  }

  void play( Object applet, Method write )
  {
    AudioFormat format = new AudioFormat( rate, 16, 2, true, false );
    SourceDataLine line = null;

    try
    {
      line = AudioSystem.getSourceDataLine( format );
      line.open( format, size * 8 );
      line.start( );
    }
    catch ( Exception e )
    {
      // no sound device: the stream runs silent
      line = null;
    }

    byte[] bytes = new byte[size * 4];
    long nanosPerBuffer = (long)( size * 1e9 / rate );
    long next = System.nanoTime( );

    try
    {
      while ( running )
      {
        write.invoke( applet, this );

        if ( line != null )
        {
          toBytes( bytes );
          line.write( bytes, 0, bytes.length );
        }

        // keeps the stream at its sample rate, one buffer ahead, where the line doesn't
        next += nanosPerBuffer;
        long wait = next - nanosPerBuffer - System.nanoTime( );

        if ( wait > 0 )
          Thread.sleep( wait / 1000000, (int)( wait % 1000000 ) );
      }
    }
    catch ( InvocationTargetException e )
    {
      throw new RuntimeException( e.getCause( ) );
    }
    catch ( IllegalAccessException | InterruptedException e )
    {
      throw new RuntimeException( e );
    }
    finally
    {
      if ( line != null )
        line.close( );
    }
  }

  /** 16-bit little-endian stereo frames, each side scaled by the pan. */
  void toBytes( byte[] bytes )
  {
    float left = Math.min( 1.0f, 1.0f - pan );
    float right = Math.min( 1.0f, 1.0f + pan );

    for ( int i = 0; i < size; i++ )
    {
      float v = Math.max( -1.0f, Math.min( 1.0f, buffer[i] ) );
      short l = (short)( v * left * 32767 );
      short r = (short)( v * right * 32767 );

      bytes[i * 4] = (byte)l;
      bytes[i * 4 + 1] = (byte)( l >> 8 );
      bytes[i * 4 + 2] = (byte)r;
      bytes[i * 4 + 3] = (byte)( r >> 8 );
    }
  }
}
