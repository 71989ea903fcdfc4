// Stand-in for the oscillator library net.fladdict.oscillator, which no registry serves:
// only the members that psynthtronic070 calls, written from its callers.
package net.fladdict.oscillator;

/**
 * A wave from -1 to 1 times (amplitude + amp offset). The period, plus its offset, is counted in
 * samples: each update() moves the phase on by one sample. While period plus offset is not above
 * 0 the phase holds, and it moves on again once the period is valid.
 */
public abstract class Oscillator
{
  protected float amplitude;
  protected float period;
  protected float ampOffset = 0.0f;
  protected float perOffset = 0.0f;

  // fraction of a cycle, from 0 up to 1
  protected double phase = 0.0;

  public Oscillator( float amplitude, float period )
  {
    this.amplitude = amplitude;
    this.period = period;
  }

  /** The wave at a phase from 0 up to 1, between -1 and 1. */
  protected abstract float wave( double phase );

  public void update( )
  {
    double p = period + perOffset;

    // false for NaN too; an infinite period gives a step of 0
    if ( p > 0.0 )
      phase = ( phase + 1.0 / p ) % 1.0;
  }

  public float getValue( )
  {
    return wave( phase ) * ( amplitude + ampOffset );
  }

  public void setPeriod( float period )
  {
    this.period = period;
  }

  public void setAmplitude( float amplitude )
  {
    this.amplitude = amplitude;
  }

  public void setAmpOffset( float ampOffset )
  {
    this.ampOffset = ampOffset;
  }

  public void setPerOffset( float perOffset )
  {
    this.perOffset = perOffset;
  }
}
