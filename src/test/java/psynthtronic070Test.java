/*
 * Starts the sketch once in a real Processing window and shares it through a static field, so
 * every test sees the state the earlier ones left. Before each test, reset stops the stream thread
 * and puts every controller back to known values. Setting a controller through its setValue passes
 * the value to the sketch, the same way a mouse change does. Each test then calls audioStreamWrite
 * itself on the test thread and reads the buffer it fills. The test that disposes the sketch
 * carries the highest Order value, so it runs after the others.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import krister.Ess.Ess;
import net.fladdict.oscillator.OscCos;
import net.fladdict.oscillator.OscSawTooth;
import net.fladdict.oscillator.OscSawTooth2;
import net.fladdict.oscillator.OscSin;
import net.fladdict.oscillator.OscSquare;
import net.fladdict.oscillator.OscTriangle;
import net.fladdict.oscillator.Oscillator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PApplet;
import processing.event.MouseEvent;

/**
 * The sketch as Processing starts it, with its real setup(). Values go in through the controllers,
 * as the mouse would set them; sound is read from the stream's buffer after audioStreamWrite, with
 * the stream thread stopped so that each run is the same.
 */
@TestMethodOrder( MethodOrderer.OrderAnnotation.class )
class psynthtronic070Test
{
  /**
   * Row names of a patch's grid; each name takes the suffixes 1 to 8, one for each column, and
   * reset sets every bloq cell to 1 and every other cell to 0.
   */
  static final String[] ROWS = { "bloq", "modif", "modifB", "modifC", "modifD", "modifE", "modifF", "key", "keyB", "keyC" };

  static psynthtronic070 sketch;

  /** Records what the audio loop sets on an oscillator. */
  static class Spy extends OscSin
  {
    /**
     * Grows by one entry for each setPeriod and keeps growing across runs until it is cleared.
     */
    List<Float> periods = new ArrayList<Float>( );
    float lastAmplitude, lastAmpOffset, lastPerOffset;
    /**
     * Volatile because the stream thread increments it while the test thread reads it.
     */
    volatile int updates;

    Spy( float period )
    {
      super( 1.0f, period );
    }

    /**
     * Each override records the value and then calls the parent, so the spy still sounds like a
     * normal sine.
     */
    public void setPeriod( float p ) { periods.add( p ); super.setPeriod( p ); }
    public void setAmplitude( float a ) { lastAmplitude = a; super.setAmplitude( a ); }
    public void setAmpOffset( float o ) { lastAmpOffset = o; super.setAmpOffset( o ); }
    public void setPerOffset( float o ) { lastPerOffset = o; super.setPerOffset( o ); }
    public void update( ) { updates++; super.update( ); }

    /** The period set for sample i of the runs so far. */
    float period( int i ) { return periods.get( i ); }
  }

  @BeforeAll
  static void start( ) throws Exception
  {
    sketch = new psynthtronic070( );
    // runSketch returns before setup has run, so the wait below polls for frames and for a
    // sequencer step.
    PApplet.runSketch( new String[] { "psynthtronic070" }, sketch );
    // drawn, and the stream has stepped the sequencer
    waitFor( ( ) -> sketch.frameCount > 2 && sketch.bloqAIndice > 0 );
  }

  @BeforeEach
  void reset( )
  {
    // Joins every stream thread, so afterwards only run() calls audioStreamWrite and each run
    // gives the same buffer.
    Ess.stop( );
    for ( String name : new String[] { "doAmp1", "doPer1", "mute", "slider1", "paneo" } )
      set( name, 0 );
    set( "doOSC", 1 );
    set( "knob1", 100 );
    set( "knob1b", 100 );
    set( "knob2", 128 );
    set( "knob4", 128 );
    set( "knob7", 100 );
    set( "knob6", 400 );
    for ( int w = 1; w <= 3; w++ )
      set( "wave" + w, 0 );
    // Every patch is switched on, every column is on, and every modif and key value is 0.
    for ( int p = 0; p < 4; p++ )
    {
      setPatch( p, "PATCH", 1 );
      for ( String row : ROWS )
        for ( int i = 1; i <= 8; i++ )
          setPatch( p, row + i, row.equals( "bloq" ) ? 1 : 0 );
    }
    // Clears key-ramp state left by an earlier test, so no ramp carries into the next run.
    sketch.keyOpen1 = sketch.keyOpen2 = sketch.keyOpen3 = false;
    sketch.keyVal1 = sketch.keyVal2 = sketch.keyVal3 = 0.0f;
    sketch.keyStep1 = sketch.keyStep2 = sketch.keyStep3 = 0.0f;
    restart( );
  }

  /** Column 1 of patch 0, with a new square osc4 of period 400: a column lasts 200 samples. */
  static void restart( )
  {
    sketch.patchC = 0;
    sketch.bloqAIndice = 0;
    // Setting wave4 puts a new square oscillator in place with its phase at 0, so the first sign
    // change comes after exactly 200 samples with knob6 at 400.
    sketch.bloqASign = 1;
    set( "wave4", 3 );
  }

  static void set( String name, float value )
  {
    // Throws NullPointerException for a name that has no controller.
    sketch.controlP5.controller( name ).setValue( value );
  }

  static void setPatch( int patch, String name, float value )
  {
    sketch.patchs[patch].controlP5.controller( name ).setValue( value );
  }

  static float valueOf( int patch, String name )
  {
    return sketch.patchs[patch].controlP5.controller( name ).value( );
  }

  /** Puts spies in place of osc, osc2 and osc3. */
  static Spy[] spyOscillators( )
  {
    // The starting periods match the knob values that reset leaves.
    Spy[] spies = { new Spy( 100 ), new Spy( 128 ), new Spy( 128 ) };
    sketch.osc = spies[0];
    sketch.osc2 = spies[1];
    sketch.osc3 = spies[2];
    return spies;
  }

  static float[] run( )
  {
    sketch.audioStreamWrite( sketch.myStream );
    // Cloned because the next run writes into the same array.
    return sketch.myStream.buffer.clone( );
  }

  static void waitFor( java.util.function.BooleanSupplier done ) throws InterruptedException
  {
    long end = System.currentTimeMillis( ) + 30000;
    while ( !done.getAsBoolean( ) && System.currentTimeMillis( ) < end )
      Thread.sleep( 20 );
    // Fails the test after 30 seconds rather than letting it hang.
    assertTrue( done.getAsBoolean( ) );
  }

  static float maxAbs( float[] b, int from, int to )
  {
    // Starts at 0, so an empty range gives 0.
    float m = 0.0f;
    for ( int i = from; i < to; i++ )
      m = Math.max( m, Math.abs( b[i] ) );
    return m;
  }

  @Test
  void startOpensTheWindowWithEveryController( ) throws Exception
  {
    assertEquals( 1150, sketch.width );
    assertEquals( 600, sketch.height );
    // Counting frames shows draw still runs, with the controllers drawn over the sketch.
    int frames = sketch.frameCount;
    waitFor( ( ) -> sketch.frameCount > frames + 2 );

    for ( String name : new String[] { "knob1", "knob1b", "knob2", "knob3", "knob4", "knob5", "knob6", "knob7",
        "doOSC", "mute", "knob6v", "SETVEL", "wave1", "wave2", "wave3", "wave4", "doAmp1", "doPer1",
        "slider1", "paneo", "copy1", "copy2", "DOCOPY" } )
      assertNotNull( sketch.controlP5.controller( name ), name );

    for ( int p = 0; p < 4; p++ )
    {
      assertNotNull( sketch.patchs[p].controlP5.controller( "PATCH" ) );
      for ( String row : ROWS )
        for ( int i = 1; i <= 8; i++ )
          assertNotNull( sketch.patchs[p].controlP5.controller( row + i ), p + " " + row + i );
    }
  }

  @Test
  void mouseReachesTheControls( ) throws Exception
  {
    // the mute toggle at 325,50 and knob1 (0 to 2000) at 27,290
    sketch.postEvent( new MouseEvent( null, 0, MouseEvent.PRESS, 0, 330, 55, PApplet.LEFT, 1 ) );
    // Events are handled on the animation thread, so the test waits below. The drag moves up 10
    // pixels from the press at 310, so dy is -10. With a 2000 range that is 20 a pixel, taking
    // knob1 from 100 to 300.
    sketch.postEvent( new MouseEvent( null, 0, MouseEvent.RELEASE, 0, 330, 55, PApplet.LEFT, 1 ) );
    sketch.postEvent( new MouseEvent( null, 0, MouseEvent.PRESS, 0, 47, 310, PApplet.LEFT, 1 ) );
    sketch.postEvent( new MouseEvent( null, 0, MouseEvent.DRAG, 0, 47, 300, PApplet.LEFT, 1 ) );
    sketch.postEvent( new MouseEvent( null, 0, MouseEvent.RELEASE, 0, 47, 300, PApplet.LEFT, 1 ) );
    waitFor( ( ) -> sketch.oscPer1 == 300.0f );
    // Events are handled in order, so once the drag is seen, the earlier mute press has been
    // handled too.
    assertTrue( sketch.mute );
  }

  @Test
  void soundFollowsMuteAndCutoff( )
  {
    float[] b = run( );
    assertEquals( 1.0f, maxAbs( b, 0, b.length ), 0.01f );
    // The test expects each sample to be osc times osc4.
    assertEquals( sketch.osc.getValue( ) * sketch.osc4.getValue( ), b[b.length - 1], 1e-6f );

    set( "slider1", 0.5f );
    b = run( );
    // Expected gating: a sample is either zeroed or at least 0.5 in magnitude.
    for ( float v : b )
      assertTrue( v == 0.0f || Math.abs( v ) >= 0.5f, "gated " + v );
    assertTrue( maxAbs( b, 0, b.length ) > 0.9f );

    set( "mute", 1 );
    // Reuses the previous buffer's length, since every run fills a buffer of the same size.
    assertEquals( 0.0f, maxAbs( run( ), 0, b.length ) );
  }

  @Test
  void knobsReachPeriodsAndDepths( )
  {
    Spy[] spies = spyOscillators( );
    Spy osc = spies[0], osc2 = spies[1], osc3 = spies[2];
    set( "knob1", 300 );
    set( "knob1b", 150 );
    set( "knob2", 250 );
    set( "knob3", 120 );
    set( "knob4", 60 );
    set( "knob5", 40 );
    set( "knob7", 150 );
    set( "doAmp1", 1 );
    set( "doPer1", 1 );

    float[] b = run( );
    // Sample 10 is read after the knob values have taken effect; knob1 drives osc, knob2 drives
    // osc2 and knob4 drives osc3.
    assertEquals( 300.0f, osc.period( 10 ) );
    assertEquals( 250.0f, osc2.period( 10 ) );
    assertEquals( 60.0f, osc3.period( 10 ) );
    // The expected scaling: knob7 150 gives 1.5, knob3 120 gives a depth of 1.2 on osc2, and knob5
    // 40 gives a depth of 40 samples on osc3.
    assertEquals( 1.5f, osc.lastAmplitude );
    assertEquals( osc2.getValue( ) * 1.2f, osc.lastAmpOffset, 1e-6f );
    assertEquals( osc3.getValue( ) * 40.0f, osc.lastPerOffset, 1e-4f );
    assertEquals( osc.getValue( ) * sketch.osc4.getValue( ) * 1.5f, b[b.length - 1], 1e-6f );
  }

  @Test
  void speedKnobAndSetvelClockTheSequencer( )
  {
    set( "knob6", 500 );
    assertEquals( 500.0f, sketch.oscPer4 );
    // knob6 and knob6v mirror each other, and SETVEL copies knob6v back into knob6 and oscPer4.
    assertEquals( 500.0f, sketch.controlP5.controller( "knob6v" ).value( ) );

    set( "knob6v", 250.5f );
    set( "SETVEL", 0 );
    assertEquals( 250.5f, sketch.oscPer4 );
    assertEquals( 250.5f, sketch.controlP5.controller( "knob6" ).value( ) );

    // a column every 125.25 samples: 14 in 1837, so 8 in patch 0 and 6 in patch 1
    run( );
    assertEquals( 1, sketch.patchC );
    assertEquals( 6, sketch.bloqAIndice );
  }

  @Test
  void radiosPutTheirShapeInPlaceWithTheKnobsPeriod( )
  {
    // Listed in radio-value order: 0 sine, 1 cosine, 2 triangle, 3 square, 4 rising saw, 5 falling
    // saw.
    Class<?>[] shapes = { OscSin.class, OscCos.class, OscTriangle.class, OscSquare.class, OscSawTooth.class, OscSawTooth2.class };
    String[] knobs = { "knob1", "knob2", "knob4", "knob6" };

    for ( int w = 0; w < 4; w++ )
    {
      for ( int v = 0; v < shapes.length; v++ )
      {
        set( "wave" + ( w + 1 ), v );
        assertEquals( shapes[v], oscillator( w ).getClass( ) );
      }

      // a square of period 200 turns negative after 100 samples
      set( knobs[w], 200 );
      set( "wave" + ( w + 1 ), 3 );
      Oscillator o = oscillator( w );
      for ( int i = 0; i < 99; i++ )
        o.update( );
      assertEquals( 1.0f, o.getValue( ) );
      o.update( );
      o.update( );
      assertEquals( -1.0f, o.getValue( ), "wave" + ( w + 1 ) );
    }
  }

  static Oscillator oscillator( int w )
  {
    // The index is the wave radio's number minus one.
    return new Oscillator[] { sketch.osc, sketch.osc2, sketch.osc3, sketch.osc4 }[w];
  }

  @Test
  void sequencerStepsColumnsAndPatches( )
  {
    Spy[] spies = spyOscillators( );
    Spy osc = spies[0], osc2 = spies[1], osc3 = spies[2];
    // Column 2 is switched off, so samples 200 to 400 are silent. Column 3 adds 30, 20 and 10 to
    // the three periods. The checked ranges keep 10 samples clear of each column edge.
    setPatch( 0, "bloq2", 0 );
    setPatch( 0, "modif3", 30 );
    setPatch( 0, "modifB3", 20 );
    setPatch( 0, "modifC3", 10 );

    // 9 sign changes in 1837 samples: 8 columns of patch 0, then column 2 of patch 1
    float[] b = run( );
    assertEquals( 1, sketch.patchC );
    assertEquals( 1, sketch.bloqAIndice );
    assertTrue( maxAbs( b, 10, 190 ) > 0.9f );
    assertEquals( 0.0f, maxAbs( b, 210, 390 ) );
    assertTrue( maxAbs( b, 410, 590 ) > 0.9f );
    // Sample 300 is in column 2, 500 in column 3 (100+30, 128+20, 128+10), and 700 in column 4,
    // back at the base.
    assertEquals( 100.0f, osc.period( 300 ) );
    assertEquals( 130.0f, osc.period( 500 ) );
    assertEquals( 148.0f, osc2.period( 500 ) );
    assertEquals( 138.0f, osc3.period( 500 ) );
    assertEquals( 100.0f, osc.period( 700 ) );

    // the next patch whose PATCH toggle is on, and -1 when none is
    restart( );
    setPatch( 1, "PATCH", 0 );
    run( );
    assertEquals( 2, sketch.patchC );
    restart( );
    for ( int p = 0; p < 4; p++ )
      setPatch( p, "PATCH", 0 );
    run( );
    assertEquals( -1, sketch.patchC );

    // doOSC off: no columns, the knobs alone, osc itself in the buffer
    restart( );
    set( "doOSC", 0 );
    // Cleared so that index 500 counts from this run only.
    osc.periods.clear( );
    b = run( );
    assertEquals( -1, sketch.patchC );
    assertEquals( 0, sketch.bloqAIndice );
    assertEquals( 100.0f, osc.period( 500 ) );
    // Exact equality: osc4 does not scale the output here.
    assertEquals( osc.getValue( ), b[b.length - 1] );
  }

  @Test
  void keyColumnsRampThePeriodOffset( )
  {
    Spy[] spies = spyOscillators( );
    String[][] rows = { { "key", "modifD" }, { "keyB", "modifE" }, { "keyC", "modifF" } };
    // row s ramps from 10 * (s + 1) to 30 more
    for ( int s = 0; s < 3; s++ )
    {
      // The key toggles at columns 2 and 5 mark where the ramp starts and ends. For s=1 the period
      // offset rises from 20 to 50.
      setPatch( 0, rows[s][0] + 2, 1 );
      setPatch( 0, rows[s][1] + 2, 10 * ( s + 1 ) );
      setPatch( 0, rows[s][0] + 5, 1 );
      setPatch( 0, rows[s][1] + 5, 10 * ( s + 1 ) + 30 );
    }

    run( );
    for ( int s = 0; s < 3; s++ )
    {
      Spy o = spies[s];
      // Sample 0 comes before any ramp, so it gives the knob period alone.
      float base = o.period( 0 );
      // the ramp starts with column 2, near sample 200, at the start value
      int first = 0;
      // Finds the first sample whose period differs from the base; column 2 starts when osc4 first
      // changes sign.
      while ( o.period( first ) == base )
        first++;
      assertEquals( 200.0f, first, 2.0f );
      float from = base + 10 * ( s + 1 );
      assertEquals( from, o.period( first ) );
      // and rises to the end value as column 5 begins, 600 samples later, where it stops
      for ( int i = first + 1; i < first + 600; i++ )
        assertTrue( o.period( i ) > o.period( i - 1 ) && o.period( i ) < from + 30, "sample " + i );
      assertEquals( from + 30, o.period( first + 599 ), 0.1f );
      // Ten samples after the ramp ends, the period is back at its base.
      assertEquals( base, o.period( 810 ) );
    }
  }

  @Test
  void docopyCopiesEveryRowOfOnePatchOntoAnother( )
  {
    for ( String row : ROWS )
      for ( int i = 1; i <= 8; i++ )
        setPatch( 2, row + i, row.startsWith( "modif" ) ? i * 10 + row.length( ) : i % 2 );
    setPatch( 2, "PATCH", 0 );

    // equal or out-of-range indices change nothing
    float[][] pairs = { { 2, 2 }, { 4, 1 }, { -1, 1 }, { 2, 4 } };
    for ( float[] pair : pairs )
    {
      set( "copy1", pair[0] );
      set( "copy2", pair[1] );
      set( "DOCOPY", 10 );
    }
    assertEquals( 0.0f, valueOf( 1, "modif3" ) );
    // Patch 1 still holds reset's values, not patch 2's 35 and 0.
    assertEquals( 1.0f, valueOf( 1, "bloq2" ) );

    set( "copy1", 2 );
    set( "copy2", 3 );
    set( "DOCOPY", 10 );
    for ( String row : ROWS )
      for ( int i = 1; i <= 8; i++ )
        assertEquals( valueOf( 2, row + i ), valueOf( 3, row + i ), row + i );
    // The target's PATCH toggle stays on while the source's is off, so PATCH is not copied.
    assertEquals( 1.0f, valueOf( 3, "PATCH" ) );
  }

  @Test
  @Order( Integer.MAX_VALUE )
  void closingStopsTheStream( ) throws Exception
  {
    Spy osc2 = new Spy( 128 );
    sketch.osc2 = osc2;
    // reset stopped the stream, so it is restarted; a rising update count shows the stream thread
    // is calling audioStreamWrite.
    sketch.myStream.start( );
    waitFor( ( ) -> osc2.updates > 0 );

    sketch.dispose( );
    int updates = osc2.updates;
    Thread.sleep( 300 );
    // An update count that stays the same for 300 ms after dispose shows the stream has stopped.
    assertEquals( updates, osc2.updates );
  }
}
