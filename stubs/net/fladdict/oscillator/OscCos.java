// Stand-in for the oscillator library net.fladdict.oscillator, which no registry serves.
package net.fladdict.oscillator;

/** Cosine of the phase. */
public class OscCos extends Oscillator
{
  public OscCos( float amplitude, float period )
  {
    super( amplitude, period );
  }

  protected float wave( double phase )
  {
    return (float)Math.cos( 2.0 * Math.PI * phase );
  }
}
