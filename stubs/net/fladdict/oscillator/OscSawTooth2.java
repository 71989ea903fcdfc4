// Stand-in for the oscillator library net.fladdict.oscillator, which no registry serves.
package net.fladdict.oscillator;

/** Sawtooth ramping down from 1 to -1 across a cycle. */
public class OscSawTooth2 extends Oscillator
{
  public OscSawTooth2( float amplitude, float period )
  {
    super( amplitude, period );
  }

  protected float wave( double phase )
  {
    return (float)( 1.0 - 2.0 * phase );
  }
}
