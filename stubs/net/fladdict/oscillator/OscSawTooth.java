// Stand-in for the oscillator library net.fladdict.oscillator, which no registry serves.
package net.fladdict.oscillator;

/** Sawtooth ramping up from -1 to 1 across a cycle. */
public class OscSawTooth extends Oscillator
{
  public OscSawTooth( float amplitude, float period )
  {
    super( amplitude, period );
  }

  protected float wave( double phase )
  {
    return (float)( 2.0 * phase - 1.0 );
  }
}
