// Stand-in for the oscillator library net.fladdict.oscillator, which no registry serves.
package net.fladdict.oscillator;

/** Square: 1 for the first half of a cycle, -1 for the second. */
public class OscSquare extends Oscillator
{
  public OscSquare( float amplitude, float period )
  {
    super( amplitude, period );
  }

  protected float wave( double phase )
  {
    return phase < 0.5 ? 1.0f : -1.0f;
  }
}
