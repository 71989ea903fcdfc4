// Stand-in for the oscillator library net.fladdict.oscillator, which no registry serves.
package net.fladdict.oscillator;

/** Sine of the phase. */
public class OscSin extends Oscillator
{
  public OscSin( float amplitude, float period )
  {
    super( amplitude, period );
  }

  protected float wave( double phase )
  {
    return (float)Math.sin( 2.0 * Math.PI * phase );
  }
}
