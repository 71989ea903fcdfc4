// Stand-in for the Ess audio library (krister.Ess), which no registry serves.
package krister.Ess;

/** Shifts a stream's pitch by reading its buffer faster or slower, by the given ratio. */
public class PitchShift
{
  float ratio;

  public PitchShift( float ratio )
  {
    this.ratio = ratio;
  }

  public void filter( AudioStream stream )
  {
    float[] in = stream.buffer.clone( );

    for ( int i = 0; i < stream.size; i++ )
      stream.buffer[i] = in[(int)( i * ratio ) % stream.size];
  }
}
