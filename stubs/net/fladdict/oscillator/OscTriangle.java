// Stand-in for the oscillator library net.fladdict.oscillator, which no registry serves.
package net.fladdict.oscillator;

/** Triangle: -1 at the start of a cycle, 1 at its middle. */
public class OscTriangle extends Oscillator
{
  public OscTriangle( float amplitude, float period )
  {
    super( amplitude, period );
  }

  protected float wave( double phase )
  {
    return (float)( 1.0 - 4.0 * Math.abs( phase - 0.5 ) );
  }
}
