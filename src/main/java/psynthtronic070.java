/*
 * A four-oscillator synthesizer whose sound is shaped by a step pattern. setup builds the
 * ControlP5 panel and four Patchera grids, then starts an Ess audio stream; Ess then calls
 * audioStreamWrite to fill each buffer one sample at a time. The sign changes of osc4 step a
 * column index through 8 columns, and after 8 steps playback moves to the next patch whose PATCH
 * toggle is on. The current column supplies period offsets, keyframe ramps and an on/off gate for
 * osc, osc2 and osc3, while osc2 and osc3 modulate the amplitude and period of osc. The GUI
 * callbacks write plain fields that the audio loop reads on its next sample, and draw plots the
 * last buffer and highlights the playing patch.
 */
import controlP5.ControlP5;
import controlP5.Controller;
import controlP5.Radio;

import krister.Ess.AudioStream;
import krister.Ess.Ess;
import krister.Ess.PitchShift;

import net.fladdict.oscillator.OscCos;
import net.fladdict.oscillator.OscSawTooth;
import net.fladdict.oscillator.OscSawTooth2;
import net.fladdict.oscillator.OscSin;
import net.fladdict.oscillator.OscSquare;
import net.fladdict.oscillator.OscTriangle;
import net.fladdict.oscillator.Oscillator;

import processing.core.PApplet;
import processing.core.PImage;

/////////////////////////////////////////////////////
// PSYNTRONIC _
// - sintetizador con capacidad de realizar patrones de audio
/////////////////////////////////////////////////////


public class psynthtronic070 extends PApplet {

  PImage fondo;
  
  ControlP5 controlP5;
  
  /**
   * Four pattern panels. Each owns its own ControlP5, so every panel can reuse the same controller
   * names, and patchC indexes into this array.
   */
  Patchera[] patchs;
  /**
   * Index of the patch driving the sequence, or -1 when none is active or doOSC is off.
   */
  int patchC = 0;

  AudioStream myStream;
  float[] streamBuffer;

  /**
   * osc is the one that is heard; osc2 feeds its amplitude offset, osc3 feeds its period offset,
   * and osc4 clocks the columns and scales the output.
   */
  Oscillator osc;
  Oscillator osc2;
  Oscillator osc3;
  Oscillator osc4;
  
  /**
   * Base periods set by the knobs. The audio loop adds keyframe and per-column offsets to the
   * first three, while oscPer4 only sets the ramp step length.
   */
  float oscPer1;
  float oscPer2;
  float oscPer3;
  float oscPer4;

  /**
   * Amplitude modulation depth in percent. It is divided by 100 where used, so 50 scales osc2's
   * value by 0.5.
   */
  float multiplicador1 = 50.0f;
  /**
   * Period modulation scale, applied to osc3's value without any division.
   */
  float multiplicador2 = 50.0f;

  /**
   * Gain applied to osc4 in the doOSC output; knob7 stores its value divided by 100.
   */
  float multiplicador3 = 0.5f;

  /**
   * Amplitude of osc; knob1b stores its value divided by 100, so a knob at 100 gives 1.0.
   */
  float multiplicador1b = 1.0f;

  int wave1tipo = 0;

  int modo2tipo = 0;
  
  int modo3tipo = 0;

  boolean doAmp1 = true;
  boolean doPer1 = false;

  /**
   * Gate threshold: any output sample whose magnitude is below this is zeroed.
   */
  float slider1 = 0.2f;
  
  float paneo = 0.0f;

  /**
   * Current column, 0 to 7; controller names use it plus one, so the names run 1 to 8.
   */
  int bloqAIndice = 0;
  /**
   * Last seen sign of osc4. It starts at 1, so the first column change comes when osc4 first goes
   * negative.
   */
  int bloqASign = 1;

  /**
   * Ramp state for osc's period, matched by groups 2 and 3 for osc2 and osc3. keyVal is added each
   * sample and then grows by keyStep, keyOpen marks a ramp in progress, and keyEnd is the 1-based
   * column where it stops. This state lives in the applet rather than in a patch, so a ramp
   * carries across a patch switch.
   */
  boolean keyOpen1 = false;
  float keyStep1 = 0.0f;
  float keyVal1 = 0.0f;
  int keyEnd1 = 0;

  boolean keyOpen2 = false;
  float keyStep2 = 0.0f;
  float keyVal2 = 0.0f;
  int keyEnd2 = 0;

  boolean keyOpen3 = false;
  float keyStep3 = 0.0f;
  float keyVal3 = 0.0f;
  int keyEnd3 = 0;

  /**
   * On: osc4 drives the sequencer and scales the output. Off: patchC is forced to -1 and only the
   * knobs shape the sound.
   */
  boolean doOSC = true;
  
  /**
   * Starts true, so the stream stays silent until the toggle is cleared.
   */
  boolean mute = true;
  
  /**
   * Applied to the finished buffer only when non-null.
   */
  PitchShift myPitchShift;

  public void settings( )
  {
    // The OPENGL renderer is requested here because Processing takes size() in settings.
    size( 1150, 600, OPENGL );
  }

  public void setup() 
  {
    fondo = loadImage( "interfaceAudio8.png" );

    Ess.start( this );
    
    myStream = new AudioStream( );
    // The per-sample timing of columns and ramps is counted in samples at this rate.
    myStream.sampleRate( 22050.0f );
    // Samples per callback; audioStreamWrite computes this many samples each time, and draw plots
    // the same count.
    myStream.bufferSize( 1837 );

    streamBuffer = new float[ myStream.size ];

    osc = new OscSin( 1.0f, 100.0f );
    osc2 = new OscSin( 1.0f, 128.0f );
    osc3 = new OscSin( 1.0f, 128.0f );
    osc4 = new OscSin( 1.0f, 128.0f );
    
    oscPer1 = 100.0f;
    oscPer2 = 128.0f;
    oscPer3 = 128.0f;
    oscPer4 = 128.0f;

    // ControlP5 calls an applet method named after each controller, such as knob1(int) or
    // DOCOPY(int), whenever that controller changes.
    controlP5 = new ControlP5( this );
    
    // knob1, knob2 and knob4 set the base periods of osc, osc2 and osc3. knob1b, knob3, knob5 and
    // knob7 are gains, and knob6 is osc4's period.
    controlP5.addKnob( "knob1", 000.0f, 2000.0f, 128.0f, 27, 290, 40 );
    controlP5.addKnob( "knob1b", 0.0f, 300.0f, 100.0f, 27, 345, 40 );
    controlP5.addKnob( "knob2", 000.0f, 1000.0f, 128.0f, 104, 290, 40 );
    controlP5.addKnob( "knob3", 0.0f, 200.0f, 50.0f, 104, 345, 40 );
    controlP5.addKnob( "knob4", 000.0f, 1000.0f, 128.0f, 179, 290, 40 );
    controlP5.addKnob( "knob5", 0.0f, 200.0f, 50.0f, 179, 345, 40 );
    controlP5.addKnob( "knob6", 000.0f, 100000.0f, 128.0f, 283, 70, 40 );
    
    // ControlP5 ties these toggles to the doOSC and mute fields by their names.
    controlP5.addToggle( "doOSC", true, 268, 50, 10, 10 ).setLabel( "do" );
    controlP5.addToggle( "mute", true, 325, 50, 10, 10 );

    // Typed period for osc4. Nothing happens until the SETVEL button copies it to knob6.
    controlP5.addNumberbox( "knob6v", 128.0f, 268, 350, 50, 20 );
    controlP5.addButton( "SETVEL", 0.0f, 268, 390, 50, 20 );
    
    controlP5.addKnob( "knob7", 0.0f, 200.0f, 50.0f, 283, 130, 40 );
    
    // Each radio's item values 0 to 5 select the waveform case in the matching waveN method.
    Radio p1 = controlP5.addRadio( "wave1", 24, 420 );
    
    p1.add( "sin", 0 );
    p1.add( "cos", 1 );
    p1.add( "triangle", 2 );
    p1.add( "square", 3 );
    p1.add( "sawt", 4 );
    p1.add( "sawt2", 5 );
    
    Radio p2 = controlP5.addRadio( "wave2", 100, 420 );
    
    p2.add( "sin", 0 );
    p2.add( "cos", 1 );
    p2.add( "triangle", 2 );
    p2.add( "square", 3 );
    p2.add( "sawt", 4 );
    p2.add( "sawt2", 5 );
    
    controlP5.addToggle( "doAmp1", true, 100, 510, 10, 10 );
    
    Radio p3 = controlP5.addRadio( "wave3", 178, 420 );
    
    p3.add( "sin", 0 );
    p3.add( "cos", 1 );
    p3.add( "triangle", 2 );
    p3.add( "square", 3 );
    p3.add( "sawt", 4 );
    p3.add( "sawt2", 5 );
    
    controlP5.addToggle( "doPer1", false, 178, 510, 10, 10 );
    
    Radio p4 = controlP5.addRadio( "wave4", 268, 240 );
    
    p4.add( "sin", 0 );
    p4.add( "cos", 1 );
    p4.add( "triangle", 2 );
    p4.add( "square", 3 );
    p4.add( "sawt", 4 );
    p4.add( "sawt2", 5 );
    
    // Named slider1 so that it writes the gate threshold field; its label only changes the text
    // shown.
    controlP5.addSlider( "slider1", 0.0f, 2.0f, 0.2f, 268, 190, 34, 10 ).setLabel( "CUTOFF" );
    
    controlP5.addSlider( "paneo", -1.0f, 1.0f, 0.0f, 268, 204, 34, 10 );
    
    // Source and destination patch indices read by DOCOPY.
    controlP5.addNumberbox( "copy1", 0.0f, 268, 448, 30, 10 );
    controlP5.addNumberbox( "copy2", 0.0f, 303, 448, 30, 10 );
    
    controlP5.addButton( "DOCOPY", 10.0f, 268, 480, 65, 20 );
    
    patchs = new Patchera[4];
    
    patchs[0] = new Patchera( this, 360, 380, 0 );
    patchs[1] = new Patchera( this, 760, 380, 1 );
    patchs[2] = new Patchera( this, 360, 80, 2 );
    patchs[3] = new Patchera( this, 760, 80, 3 );

    // Started last, because audioStreamWrite reads patchs and every oscillator from its first
    // callback onward.
    myStream.start( );
  }

  public void draw() 
  {
    // Redrawn every frame: the background image, a highlight behind the playing patch, then the
    // waveform.
    background( 100 );
    
    image( fondo, 0, 0 );
    
    fill( 255, 0, 141 );
    
    // -1 means no patch is active, and indexing patchs with it would throw. The audio thread moves
    // patchC on meanwhile, to -1 or for a moment to patchs.length, so it is read once.
    int patchD = patchC;
    if ( patchD != -1 && patchD < patchs.length )
      rect( patchs[patchD].x - 3, patchs[patchD].y -33, 365, 233 );
    
    stroke( 255 );

    // Stops one short of the end because each segment also reads buffer[i+1].
    for ( int i =0; i <myStream.size -1; i++ ) 
    {
      // Integer division puts 10 samples on each pixel column. Each segment is 10 px wide and
      // scaled by 25 around y 115, so the 1837 samples span about 190 px.
      line( 27 + i/10, 115 - myStream.buffer[i] * 25, 37 + i/10, 115 - myStream.buffer[i+1] * 25 );
    }
    
    noStroke( );    
  }

  /**
   * Samples since the last column change; it is reset at each change.
   */
  int cuenta = 0;

  /**
   * Fills the whole buffer sample by sample, so a GUI change takes effect at the next sample
   * computed.
   */
  public void audioStreamWrite( AudioStream theStream ) 
  {
    myStream.pan( paneo );
    
    for ( int i =0; i <myStream.size; i++ ) 
    {
      // The three modulators advance first, so the column check and osc's offsets below use this
      // sample's values.
      osc2.update( );
      osc3.update( );
      osc4.update( );

      cuenta++;

      // A value of exactly 0 matches neither branch, so it never counts as a sign change.
      float valor = osc4.getValue( );
      boolean acabaDeCambiar = false;
      
      // osc4 changes sign twice per cycle, so the sequencer moves two columns per osc4 period.
      if ( doOSC )
      {
        // mirar si cambia de signo
        // en ese caso, entonces cambiamos el indice 

        if ( valor > 0.0f && bloqASign < 0 )
        {
          bloqASign = 1;
          acabaDeCambiar = true;
        }
        else if ( valor < 0.0f && bloqASign > 0 )
        {
          bloqASign = -1;
          acabaDeCambiar = true;
        }
        
        if ( acabaDeCambiar )
        {
          // Column 8 (index 7) wraps to 0, and only then does the patch advance.
          bloqAIndice++;
    
          if ( bloqAIndice == 8 )
          {
            bloqAIndice = 0;
            
            // Steps past the current patch first, so an active patch is left after its 8 columns
            // even if others are off. From -1 this starts the search at patch 0.
            patchC++;
            
            if ( patchC == patchs.length )
              patchC = 0;
            
            boolean encontrado = false;
            int plus = 0;
            
            // Tries offsets 0 to patchs.length, so the first patch is tried twice before giving
            // up. Example: patchC 1 with patches 2 and 3 off and 0 on becomes 2, skips 2 and 3,
            // then lands on 0.
            while ( encontrado == false )
            {
              if ( patchs[( patchC + plus ) % patchs.length].controlP5.controller( "PATCH" ).value( ) == 1.0f )
              {
                // patch activo
                encontrado = true;
                patchC = ( patchC + plus ) % patchs.length;
              }
              else
              {
                plus++;
                
                if ( plus > patchs.length )
                {
                  encontrado = true;
                  // No patch has PATCH on; the pattern, ramps and gates are bypassed until one is
                  // enabled and the next 8-column wrap.
                  patchC = -1;
                }
              }
            }
          }
          
          // Skipped at -1 because the checks index patchs[patchC].
          if ( patchC != -1 )
          {
            checkKeyFrame1( );
            checkKeyFrame2( );
            checkKeyFrame3( );
          }
          
          // Counted again from this column's first sample.
          cuenta = 0;
        }
      }
      else
      {
        // controlamos todo con los knobs
        patchC = -1;
      }
   
      // vamos a modificar los periodos con el sistema de keyframes
      float oP1 = oscPer1;
      // The knob periods are used as they are unless a patch is playing.
      float oP2 = oscPer2;
      float oP3 = oscPer3;
      
      if ( patchC != -1 )
      {
        // The value from before the step is used, so the first sample of a ramp uses its start
        // value exactly. With no patch playing, keyVal holds still.
        oP1 = oscPer1 + keyVal1; 
        keyVal1 += keyStep1;
        
        oP2 = oscPer2 + keyVal2;
        keyVal2 += keyStep2;
        
        oP3 = oscPer3 + keyVal3;
        keyVal3 += keyStep3;

        // y ahora le añadimos las direcciones
        Controller cMod = patchs[patchC].controlP5.controller( "modif" + ( bloqAIndice+1 ) );
        Controller cModB = patchs[patchC].controlP5.controller( "modifB" + ( bloqAIndice+1 ) );
        Controller cModC = patchs[patchC].controlP5.controller( "modifC" + ( bloqAIndice+1 ) );
    
        // The current row's three numberboxes shift the three periods for every sample of that
        // column.
        oP1 += cMod.value( );
        oP2 += cModB.value( );
        oP3 += cModC.value( );
      }

      // aplicamos modificaciones a los osciladores
      osc.setPeriod( oP1 );
      osc2.setPeriod( oP2 );
      osc3.setPeriod( oP3 );

      // The scaled modulator value is handed to setAmpOffset, and zero when the toggle is off.
      if ( doAmp1 )
      {
        osc.setAmpOffset( osc2.getValue( ) * ( multiplicador1/100.0f ) );
      }
      else
        osc.setAmpOffset( 0 );

      // The modulator value times knob5 is handed to setPerOffset, and zero when the toggle is
      // off.
      if ( doPer1 )
      {
        osc.setPerOffset( osc3.getValue( ) * multiplicador2 );
      }
      else
        osc.setPerOffset( 0 );

      // Set on every sample, so knob1b applies at once, even right after wave1 swaps in a new
      // oscillator.
      osc.setAmplitude( multiplicador1b );

      // Updated last, after all its parameters for this sample are set.
      osc.update( );
      
      // el bloque A entra en acción si el selector correspondiente patchs[patchC] está activado
      // aunque de todas formas va a seguir sumando los keyframes (ojo)
      boolean bloq = true;
      
      // Without a playing patch every column sounds; otherwise the current row's bloq toggle
      // decides.
      if ( patchC != -1 )
      {
        if ( patchs[patchC].controlP5.controller( "bloq" + ( bloqAIndice+1 ) ).value( ) == 1.0f )
          bloq = true;
        else
          bloq = false;
      }

      // solo suena si el bloque está activo y no estamos en mute
      if ( bloq && !mute )
      {
        // With doOSC on, osc4 scales the output as well as clocking it, so each column's sound
        // follows osc4's half-wave shape.
        if ( doOSC )
          // aplicamos el propio efecto
          myStream.buffer[i] =  osc.getValue( ) * ( osc4.getValue( ) * multiplicador3 );
        else
          myStream.buffer[i] = osc.getValue( ); 

        // gate
        if ( abs( myStream.buffer[i] ) < slider1 )
        {
          // Example: with slider1 at 0.2, a sample of 0.15 or -0.15 becomes 0, while 0.25 passes
          // unchanged.
          myStream.buffer[i] = 0;
        }
      }
      else
      {
        // Muted or gated-off columns write silence, but the oscillators and ramps have still
        // advanced.
        myStream.buffer[i] = 0;
      }
    }

    // Runs once over the finished buffer rather than per sample.
    if ( myPitchShift != null )
      myPitchShift.filter( myStream );
  } 

  /**
   * Ess is stopped before the applet shuts down.
   */
  public void dispose( ) 
  {
    Ess.stop( );
    super.dispose( );
  }
  
  /**
   * ControlP5 callback; the int parameter drops the fractional part of the knob value.
   */
  public void knob1( int valor )
  {
    oscPer1 = valor;
  }

  public void knob2( int valor )
  {
    oscPer2 = valor;
  }

  /**
   * knob4 drives osc3's base period, not a fourth oscillator.
   */
  public void knob4( int valor )
  {
    oscPer3 = valor;
  }

  /**
   * osc4's period is set right here, because the audio loop never calls setPeriod on osc4. It also
   * updates the ramp length and mirrors the value into the numberbox.
   */
  public void knob6( int valor )
  {
    osc4.setPeriod( valor );
    oscPer4=valor;
    
    controlP5.controller( "knob6v" ).setValue( valor );
  }
  
  /**
   * Empty handler for the numberbox; its value is only used when SETVEL reads it.
   */
  public void knob6v( float valor )
  {
    // no hacemos nada
  }

  /**
   * Stored as a percentage, divided by 100 in the audio loop.
   */
  public void knob3( int valor )
  {
    multiplicador1 = valor;
  }
  
  /**
   * Used without scaling as the multiplier for osc3's value.
   */
  public void knob5( int valor )
  {
    multiplicador2 = valor;
  }
  
  /**
   * Example: 50 gives 0.5.
   */
  public void knob7( int valor )
  {
    multiplicador3 = valor / 100.0f;
  }
  
  /**
   * Example: 100 gives amplitude 1.0 and 300 gives 3.0.
   */
  public void knob1b( int valor )
  {
    multiplicador1b = valor / 100.0f;
  }

  /**
   * Replaces osc with a new oscillator of the chosen shape at amplitude 1 and knob1's period. The
   * audio loop resets its period and offsets on the next sample.
   */
  public void wave1( int valor )
  {
    wave1tipo = valor;

    Controller c = controlP5.controller( "knob1" );

    // A value outside 0 to 5 leaves the current oscillator in place.
    switch ( wave1tipo ) 
    {
    case 0:
      osc = new OscSin( 1.0f, c.value( ) );
      break;
    case 1:
      osc = new OscCos( 1.0f, c.value( ) );
      break;
    case 2:
      osc = new OscTriangle( 1.0f, c.value( ) );
      break;
    case 3:
      osc = new OscSquare( 1.0f, c.value( ) );
      break;
    case 4:
      osc = new OscSawTooth( 1.0f, c.value( ) );
      break;
    case 5:
      osc = new OscSawTooth2( 1.0f, c.value( ) );
      break;
    }
  }

  /**
   * Replaces osc2 with the chosen shape; its period is overwritten from oscPer2 plus offsets on
   * the next sample.
   */
  public void wave2( int valor )
  {
    Controller c = controlP5.controller( "knob2" );

    switch ( valor ) 
    {
    case 0:
      osc2 = new OscSin( 1.0f, c.value( ) );
      break;
    case 1:
      osc2 = new OscCos( 1.0f, c.value( ) );
      break;
    case 2:
      osc2 = new OscTriangle( 1.0f, c.value( ) );
      break;
    case 3:
      osc2 = new OscSquare( 1.0f, c.value( ) );
      break;
    case 4:
      osc2 = new OscSawTooth( 1.0f, c.value( ) );
      break;
    case 5:
      osc2 = new OscSawTooth2( 1.0f, c.value( ) );
      break;
    }
  }

  /**
   * Replaces osc3, taking its start period from knob4, which is the knob that sets oscPer3.
   */
  public void wave3( int valor )
  {
    Controller c = controlP5.controller( "knob4" );

    switch ( valor ) 
    {
    case 0:
      osc3 = new OscSin( 1.0f, c.value( ) );
      break;
    case 1:
      osc3 = new OscCos( 1.0f, c.value( ) );
      break;
    case 2:
      osc3 = new OscTriangle( 1.0f, c.value( ) );
      break;
    case 3:
      osc3 = new OscSquare( 1.0f, c.value( ) );
      break;
    case 4:
      osc3 = new OscSawTooth( 1.0f, c.value( ) );
      break;
    case 5:
      osc3 = new OscSawTooth2( 1.0f, c.value( ) );
      break;
    }
  }

  /**
   * Replaces osc4 with knob6's period. Since the audio loop never resets osc4's period, this value
   * stands until knob6 or SETVEL changes it.
   */
  public void wave4( int valor )
  {
    Controller c = controlP5.controller( "knob6" );

    switch ( valor ) 
    {
    case 0:
      osc4 = new OscSin( 1.0f, c.value( ) );
      break;
    case 1:
      osc4 = new OscCos( 1.0f, c.value( ) );
      break;
    case 2:
      osc4 = new OscTriangle( 1.0f, c.value( ) );
      break;
    case 3:
      osc4 = new OscSquare( 1.0f, c.value( ) );
      break;
    case 4:
      osc4 = new OscSawTooth( 1.0f, c.value( ) );
      break;
    case 5:
      osc4 = new OscSawTooth2( 1.0f, c.value( ) );
      break;
    }
  }

  /**
   * Stores the selected value in modo2tipo.
   */
  public void modo2( int valor )
  {
    modo2tipo = valor;
  }
  
  /**
   * Runs once per column change, only while a patch is playing, and decides osc's ramp for the
   * columns ahead. Example with key toggles on in columns 2, 5 and 7: column 2 starts ramp 2→5;
   * columns 3 and 4 leave it running; column 5 closes it and starts 5→7; column 7 closes that one.
   * Since no later key follows column 7, keyVal then resets to 0.
   */
  public void checkKeyFrame1( )
  {
    int startColumna = -1;
    int endColumna = -1;
    float startValor = 0.0f;
    float endValor = 0.0f;
    
    // alguno más cerrado de la cuenta
    if ( keyOpen1 && keyEnd1 == bloqAIndice+1 )
    {
      // Closes the ramp on reaching its end column, so that same column can start the next ramp
      // below.
      keyOpen1 = false;
    }
  
    // empezamos mirando si este está activo, y a ser posible, el siguiente
    if ( bloqAIndice < 7 )
    {
      // Column 8 cannot start a ramp because no later column can end it.
      Controller iK = patchs[patchC].controlP5.controller( "key" + ( bloqAIndice+1 ) );
   
      Controller iV = patchs[patchC].controlP5.controller( "modifD" + ( bloqAIndice+1 ) );
      
      if ( iK.value( ) == 1.0f )
      {
        // este está activo
        startColumna = bloqAIndice+1;
        startValor = iV.value( ); 
        endValor = 0.0f;
        
        // vemos el siguiente que esté activo
        for ( int i = bloqAIndice + 2; i <= 8; i++ )
        {
          Controller iZ = patchs[patchC].controlP5.controller( "key" + i );
          
          if ( iZ.value( ) == 1.0f )
          {
            endColumna = i;
            endValor = patchs[patchC].controlP5.controller( "modifD" + i ).value( );
            // Setting i to 8 ends the loop after this pass, so the nearest later active key is the
            // end point.
            i = 8;
          }
        }
      }
    }
    
    // y si ya lo habíamos cogido, pues no tocamos nada
    if ( !keyOpen1 )
    {
      // A ramp needs both an active current key and a later one. Otherwise keyVal falls back to 0,
      // so the period only carries an offset while a ramp is running.
      if ( endColumna != -1 && startColumna != -1 )
      {
        // Per-sample step. A column lasts half a period of osc4, so with start column 2 at 0, end
        // column 5 at 30 and oscPer4 128, the step is 30 / (3 * 64) = 0.15625 and the ramp reaches
        // the end value as column 5 begins. This is float division, so with oscPer4 at 0 (knob6's
        // minimum) the step becomes infinite or NaN rather than throwing.
        keyStep1 = ( endValor-startValor ) / ( ( endColumna-startColumna ) * oscPer4 / 2.0f );
        // The ramp starts from this column's modifD value, not from wherever keyVal was.
        keyVal1 = startValor;
        
        keyOpen1 = true;
        keyEnd1 = endColumna;
      }
      else
      {
        // si no, reseteamos
        keyVal1 = 0.0f;
        // A zero step keeps keyVal at 0 for each sample until the next column change.
        keyStep1 = 0.0f;
      }
    }
  }
  
  /**
   * Same ramp logic as checkKeyFrame1, for osc2's period, driven by the keyB toggles and modifE
   * values.
   */
  public void checkKeyFrame2( )
  {
    int startColumna = -1;
    int endColumna = -1;
    float startValor = 0.0f;
    float endValor = 0.0f;
    
    // alguno más cerrado de la cuenta
    if ( keyOpen2 && keyEnd2 == bloqAIndice+1 )
    {
      keyOpen2 = false;
    }
  
    // empezamos mirando si este está activo, y a ser posible, el siguiente
    if ( bloqAIndice < 7 )
    {
      Controller iK = patchs[patchC].controlP5.controller( "keyB" + ( bloqAIndice+1 ) );
   
      Controller iV = patchs[patchC].controlP5.controller( "modifE" + ( bloqAIndice+1 ) );
      
      if ( iK.value( ) == 1.0f )
      {
        // este está activo
        startColumna = bloqAIndice+1;
        startValor = iV.value( ); 
        endValor = 0.0f;
        
        // vemos el siguiente que esté activo
        for ( int i = bloqAIndice + 2; i <= 8; i++ )
        {
          Controller iZ = patchs[patchC].controlP5.controller( "keyB" + i );
          
          if ( iZ.value( ) == 1.0f )
          {
            endColumna = i;
            endValor = patchs[patchC].controlP5.controller( "modifE" + i ).value( );
            i = 8;
          }
        }
      }
    }
    
    // y si ya lo habíamos cogido, pues no tocamos nada
    if ( !keyOpen2 )
    {
      if ( endColumna != -1 && startColumna != -1 )
      {
        // Spread over the same number of samples as keyStep1, so the osc2 ramp lands on its end
        // value as its end column begins.
        keyStep2 = ( endValor-startValor ) / ( ( endColumna-startColumna ) * oscPer4 / 2.0f );
        keyVal2 = startValor;
        
        keyOpen2 = true;
        keyEnd2 = endColumna;
      }
      else
      {
        // si no, reseteamos
        keyVal2 = 0.0f;
        keyStep2 = 0.0f;
      }
    }
  }
  
  /**
   * Same ramp logic again, for osc3's period, driven by the keyC toggles and modifF values.
   */
  public void checkKeyFrame3( )
  {
    int startColumna = -1;
    int endColumna = -1;
    float startValor = 0.0f;
    float endValor = 0.0f;
    
    // alguno más cerrado de la cuenta
    if ( keyOpen3 && keyEnd3 == bloqAIndice+1 )
    {
      keyOpen3 = false;
    }
  
    // empezamos mirando si este está activo, y a ser posible, el siguiente
    if ( bloqAIndice < 7 )
    {
      Controller iK = patchs[patchC].controlP5.controller( "keyC" + ( bloqAIndice+1 ) );
   
      Controller iV = patchs[patchC].controlP5.controller( "modifF" + ( bloqAIndice+1 ) );
      
      if ( iK.value( ) == 1.0f )
      {
        // este está activo
        startColumna = bloqAIndice+1;
        startValor = iV.value( ); 
        endValor = 0.0f;
        
        // vemos el siguiente que esté activo
        for ( int i = bloqAIndice + 2; i <= 8; i++ )
        {
          Controller iZ = patchs[patchC].controlP5.controller( "keyC" + i );
          
          if ( iZ.value( ) == 1.0f )
          {
            endColumna = i; 

            endValor = patchs[patchC].controlP5.controller( "modifF" + i ).value( );

            i = 8;
          }
        }
      }
    }
    
    // y si ya lo habíamos cogido, pues no tocamos nada
    if ( !keyOpen3 )
    {
      if ( endColumna != -1 && startColumna != -1 )
      {
        // Like the other two, it depends on oscPer4 at the moment the ramp opens; changing knob6
        // mid-ramp does not rescale it.
        keyStep3 = ( endValor-startValor ) / ( ( endColumna-startColumna ) * oscPer4 / 2.0f );
        keyVal3 = startValor;
        
        keyOpen3 = true;
        keyEnd3 = endColumna;
      }
      else
      {
        // si no, reseteamos
        keyVal3 = 0.0f;
        keyStep3 = 0.0f;
      }
    }
  }
  

  
  /**
   * Copies every row of one patch's pattern onto another: gates, offsets, keyframe values and key
   * toggles. The PATCH toggles are left alone.
   */
  public void DOCOPY( int valor )
  {
    Controller cCopy1 = controlP5.controller( "copy1" );
    Controller cCopy2 = controlP5.controller( "copy2" );
    
    // The cast drops fractions, so a numberbox showing 2.7 selects patch 2.
    int cOrigen = (int)cCopy1.value( );
    int cDestino = (int)cCopy2.value( );
    
    // indices validos y distintos?
    if ( cOrigen >= 0 && cOrigen < patchs.length &&
         cDestino >= 0 && cDestino < patchs.length &&
         cOrigen != cDestino )
    {
      // Copies ten controllers per row over rows 1 to 8, setting each destination through
      // setValue.
      for ( int i=1; i <= 8; i++ )
      {
        patchs[cDestino].controlP5.controller( "bloq" + i ).setValue( 
          patchs[cOrigen].controlP5.controller( "bloq" + i ).value( ) );
    
        patchs[cDestino].controlP5.controller( "modif" + i ).setValue(  
          patchs[cOrigen].controlP5.controller( "modif" + i ).value( ) );
          
        patchs[cDestino].controlP5.controller( "modifB" + i ).setValue(  
          patchs[cOrigen].controlP5.controller( "modifB" + i ).value( ) );
          
        patchs[cDestino].controlP5.controller( "modifC" + i ).setValue(  
          patchs[cOrigen].controlP5.controller( "modifC" + i ).value( ) );
          
        patchs[cDestino].controlP5.controller( "modifD" + i ).setValue(  
          patchs[cOrigen].controlP5.controller( "modifD" + i ).value( ) );
          
        patchs[cDestino].controlP5.controller( "modifE" + i ).setValue(  
          patchs[cOrigen].controlP5.controller( "modifE" + i ).value( ) );
          
        patchs[cDestino].controlP5.controller( "modifF" + i ).setValue(  
          patchs[cOrigen].controlP5.controller( "modifF" + i ).value( ) );
          
        patchs[cDestino].controlP5.controller( "key" + i ).setValue(  
          patchs[cOrigen].controlP5.controller( "key" + i ).value( ) );
          
        patchs[cDestino].controlP5.controller( "keyB" + i ).setValue(  
          patchs[cOrigen].controlP5.controller( "keyB" + i ).value( ) );
          
        patchs[cDestino].controlP5.controller( "keyC" + i ).setValue(  
          patchs[cOrigen].controlP5.controller( "keyC" + i ).value( ) );
      }
    }
  }
  
  /**
   * Applies the typed numberbox period to osc4, moving knob6 to match and updating the ramp
   * length.
   */
  public void SETVEL( float valor )
  {
    // buscamos valor
    float v = controlP5.controller( "knob6v" ).value( );
    
    // knob6, osc4's period and oscPer4 are all set here, so the three agree after the button.
    controlP5.controller( "knob6" ).setValue( v );
        
    osc4.setPeriod( v );
    
    oscPer4 = v;
  }

  /**
   * Launches the sketch by class name through Processing's own entry point.
   */
  public static void main( String[] args ) 
  {
    PApplet.main( new String[] { "psynthtronic070" } );
  }

  //===================================================================================
  
  /*
  * Esta clase gestiona el patchs para una sola línea
   */
  class Patchera 
  {
    /**
     * The applet reads each row's state through the named controllers below, not through these
     * fields.
     */
    boolean key1 = false;
    boolean key2 = false;
    boolean key3 = false;
    boolean key4 = false;
    boolean key5 = false;
    boolean key6 = false;
    boolean key7 = false;
    boolean key8 = false;

    boolean keyB1 = false;
    boolean keyB2 = false;
    boolean keyB3 = false;
    boolean keyB4 = false;
    boolean keyB5 = false;
    boolean keyB6 = false;
    boolean keyB7 = false;
    boolean keyB8 = false;

    boolean keyC1 = false;
    boolean keyC2 = false;
    boolean keyC3 = false;
    boolean keyC4 = false;
    boolean keyC5 = false;
    boolean keyC6 = false;
    boolean keyC7 = false;
    boolean keyC8 = false;

    /**
     * Per-row offsets for osc, osc2 and osc3; the audio loop adds the current row's values to
     * their periods.
     */
    float modif1 = 0.0f;
    float modif2 = 0.0f;
    float modif3 = 0.0f;
    float modif4 = 0.0f;
    float modif5 = 0.0f;
    float modif6 = 0.0f;
    float modif7 = 0.0f;
    float modif8 = 0.0f;

    float modifB1 = 0.0f;
    float modifB2 = 0.0f;
    float modifB3 = 0.0f;
    float modifB4 = 0.0f;
    float modifB5 = 0.0f;
    float modifB6 = 0.0f;
    float modifB7 = 0.0f;
    float modifB8 = 0.0f;

    float modifC1 = 0.0f;
    float modifC2 = 0.0f;
    float modifC3 = 0.0f;
    float modifC4 = 0.0f;
    float modifC5 = 0.0f;
    float modifC6 = 0.0f;
    float modifC7 = 0.0f;
    float modifC8 = 0.0f;

    /**
     * Keyframe values for the osc, osc2 and osc3 ramps, in that order.
     */
    float modifD1 = 0.0f;
    float modifD2 = 0.0f;
    float modifD3 = 0.0f;
    float modifD4 = 0.0f;
    float modifD5 = 0.0f;
    float modifD6 = 0.0f;
    float modifD7 = 0.0f;
    float modifD8 = 0.0f;
    
    float modifE1 = 0.0f;
    float modifE2 = 0.0f;
    float modifE3 = 0.0f;
    float modifE4 = 0.0f;
    float modifE5 = 0.0f;
    float modifE6 = 0.0f;
    float modifE7 = 0.0f;
    float modifE8 = 0.0f;
    
    float modifF1 = 0.0f;
    float modifF2 = 0.0f;
    float modifF3 = 0.0f;
    float modifF4 = 0.0f;
    float modifF5 = 0.0f;
    float modifF6 = 0.0f;
    float modifF7 = 0.0f;
    float modifF8 = 0.0f;

    /**
     * Per-row gates; all rows start on, so a new patch plays every column.
     */
    boolean bloq1 = true;
    boolean bloq2 = true;
    boolean bloq3 = true;
    boolean bloq4 = true;
    boolean bloq5 = true;
    boolean bloq6 = true;
    boolean bloq7 = true;
    boolean bloq8 = true;

    /**
     * Top-left of the grid; draw uses it to place the highlight for the playing patch.
     */
    int x = 0;
    int y = 0;

    /**
     * A separate ControlP5 per patch, so names like "bloq1" are looked up within one patch.
     */
    ControlP5 controlP5;
    
    int indice = 0;

    /**
     * Lays out a 9-column by 8-row grid of controls at (x, y), with rows 25 px apart.
     */
    Patchera( PApplet app, int x, int y, int indice ) 
    {
      this.x = x;
      this.y = y;

      // Controls are created on the applet passed in, so they draw alongside the main panel.
      controlP5 = new ControlP5( app );
      
      // Starts on; the patch search in audioStreamWrite only visits patches whose toggle reads 1.
      controlP5.addToggle( "PATCH", true, this.x, this.y - 30, 10, 10 );
      controlP5.controller( "PATCH" ).setLabel( "PATCH " + indice );

      this.indice = indice;

      // agrego todos los controlP5 necesarios para la gestion de patchs
      controlP5.addToggle( "bloq1", true, this.x, this.y, 10, 10 );
      // Column of gates read as "bloq" plus the current column number.
      controlP5.addToggle( "bloq2", true, this.x, this.y + 25, 10, 10 );
      controlP5.addToggle( "bloq3", true, this.x, this.y + 50, 10, 10 );
      controlP5.addToggle( "bloq4", true, this.x, this.y + 75, 10, 10 );
      controlP5.addToggle( "bloq5", true, this.x, this.y + 100, 10, 10 );
      controlP5.addToggle( "bloq6", true, this.x, this.y + 125, 10, 10 );
      controlP5.addToggle( "bloq7", true, this.x, this.y + 150, 10, 10 );
      controlP5.addToggle( "bloq8", true, this.x, this.y + 175, 10, 10 );      
      
      // The next three numberbox columns, 40 px apart, hold the osc, osc2 and osc3 period offsets.
      controlP5.addNumberbox( "modif1", 0.0f, this.x + 40, this.y, 30, 10 );
      controlP5.addNumberbox( "modif2", 0.0f, this.x + 40, this.y + 25, 30, 10 );
      controlP5.addNumberbox( "modif3", 0.0f, this.x + 40, this.y + 50, 30, 10 );
      controlP5.addNumberbox( "modif4", 0.0f, this.x + 40, this.y + 75, 30, 10 );
      controlP5.addNumberbox( "modif5", 0.0f, this.x + 40, this.y + 100, 30, 10 );
      controlP5.addNumberbox( "modif6", 0.0f, this.x + 40, this.y + 125, 30, 10 );
      controlP5.addNumberbox( "modif7", 0.0f, this.x + 40, this.y + 150, 30, 10 );
      controlP5.addNumberbox( "modif8", 0.0f, this.x + 40, this.y + 175, 30, 10 );
      
      controlP5.addNumberbox( "modifB1", 0.0f, this.x + 80, this.y, 30, 10 );
      controlP5.addNumberbox( "modifB2", 0.0f, this.x + 80, this.y + 25, 30, 10 );
      controlP5.addNumberbox( "modifB3", 0.0f, this.x + 80, this.y + 50, 30, 10 );
      controlP5.addNumberbox( "modifB4", 0.0f, this.x + 80, this.y + 75, 30, 10 );
      controlP5.addNumberbox( "modifB5", 0.0f, this.x + 80, this.y + 100, 30, 10 );
      controlP5.addNumberbox( "modifB6", 0.0f, this.x + 80, this.y + 125, 30, 10 );
      controlP5.addNumberbox( "modifB7", 0.0f, this.x + 80, this.y + 150, 30, 10 );
      controlP5.addNumberbox( "modifB8", 0.0f, this.x + 80, this.y + 175, 30, 10 );      
      
      controlP5.addNumberbox( "modifC1", 0.0f, this.x + 120, this.y, 30, 10 );
      controlP5.addNumberbox( "modifC2", 0.0f, this.x + 120, this.y + 25, 30, 10 );
      controlP5.addNumberbox( "modifC3", 0.0f, this.x + 120, this.y + 50, 30, 10 );
      controlP5.addNumberbox( "modifC4", 0.0f, this.x + 120, this.y + 75, 30, 10 );
      controlP5.addNumberbox( "modifC5", 0.0f, this.x + 120, this.y + 100, 30, 10 );
      controlP5.addNumberbox( "modifC6", 0.0f, this.x + 120, this.y + 125, 30, 10 );
      controlP5.addNumberbox( "modifC7", 0.0f, this.x + 120, this.y + 150, 30, 10 );
      controlP5.addNumberbox( "modifC8", 0.0f, this.x + 120, this.y + 175, 30, 10 );
   
      controlP5.addNumberbox( "modifD1", 0.0f, this.x + 160, this.y, 30, 10 );
      controlP5.addNumberbox( "modifD2", 0.0f, this.x + 160, this.y + 25, 30, 10 );
      controlP5.addNumberbox( "modifD3", 0.0f, this.x + 160, this.y + 50, 30, 10 );
      controlP5.addNumberbox( "modifD4", 0.0f, this.x + 160, this.y + 75, 30, 10 );
      controlP5.addNumberbox( "modifD5", 0.0f, this.x + 160, this.y + 100, 30, 10 );
      controlP5.addNumberbox( "modifD6", 0.0f, this.x + 160, this.y + 125, 30, 10 );
      controlP5.addNumberbox( "modifD7", 0.0f, this.x + 160, this.y + 150, 30, 10 );
      controlP5.addNumberbox( "modifD8", 0.0f, this.x + 160, this.y + 175, 30, 10 );

      // The key toggles sit left of the modifE column; together with modifD they form osc's ramp
      // keyframes.
      controlP5.addToggle( "key1", false, this.x + 200, this.y, 10, 10 );
      controlP5.addToggle( "key2", false, this.x + 200, this.y + 25, 10, 10 );
      controlP5.addToggle( "key3", false, this.x + 200, this.y + 50, 10, 10 );
      controlP5.addToggle( "key4", false, this.x + 200, this.y + 75, 10, 10 );
      controlP5.addToggle( "key5", false, this.x + 200, this.y + 100, 10, 10 );
      controlP5.addToggle( "key6", false, this.x + 200, this.y + 125, 10, 10 );
      controlP5.addToggle( "key7", false, this.x + 200, this.y + 150, 10, 10 );
      controlP5.addToggle( "key8", false, this.x + 200, this.y + 175, 10, 10 );
      
      controlP5.addNumberbox( "modifE1", 0.0f, this.x + 220, this.y, 30, 10 );
      controlP5.addNumberbox( "modifE2", 0.0f, this.x + 220, this.y + 25, 30, 10 );
      controlP5.addNumberbox( "modifE3", 0.0f, this.x + 220, this.y + 50, 30, 10 );
      controlP5.addNumberbox( "modifE4", 0.0f, this.x + 220, this.y + 75, 30, 10 );
      controlP5.addNumberbox( "modifE5", 0.0f, this.x + 220, this.y + 100, 30, 10 );
      controlP5.addNumberbox( "modifE6", 0.0f, this.x + 220, this.y + 125, 30, 10 );
      controlP5.addNumberbox( "modifE7", 0.0f, this.x + 220, this.y + 150, 30, 10 );
      controlP5.addNumberbox( "modifE8", 0.0f, this.x + 220, this.y + 175, 30, 10 );
      
      // keyB toggles, paired with the modifE values, set osc2's ramp keyframes.
      controlP5.addToggle( "keyB1", false, this.x + 260, this.y, 10, 10 );
      controlP5.addToggle( "keyB2", false, this.x + 260, this.y + 25, 10, 10 );
      controlP5.addToggle( "keyB3", false, this.x + 260, this.y + 50, 10, 10 );
      controlP5.addToggle( "keyB4", false, this.x + 260, this.y + 75, 10, 10 );
      controlP5.addToggle( "keyB5", false, this.x + 260, this.y + 100, 10, 10 );
      controlP5.addToggle( "keyB6", false, this.x + 260, this.y + 125, 10, 10 );
      controlP5.addToggle( "keyB7", false, this.x + 260, this.y + 150, 10, 10 );
      controlP5.addToggle( "keyB8", false, this.x + 260, this.y + 175, 10, 10 );
      
      controlP5.addNumberbox( "modifF1", 0.0f, this.x + 280, this.y, 30, 10 );
      controlP5.addNumberbox( "modifF2", 0.0f, this.x + 280, this.y + 25, 30, 10 );
      controlP5.addNumberbox( "modifF3", 0.0f, this.x + 280, this.y + 50, 30, 10 );
      controlP5.addNumberbox( "modifF4", 0.0f, this.x + 280, this.y + 75, 30, 10 );
      controlP5.addNumberbox( "modifF5", 0.0f, this.x + 280, this.y + 100, 30, 10 );
      controlP5.addNumberbox( "modifF6", 0.0f, this.x + 280, this.y + 125, 30, 10 );
      controlP5.addNumberbox( "modifF7", 0.0f, this.x + 280, this.y + 150, 30, 10 );
      controlP5.addNumberbox( "modifF8", 0.0f, this.x + 280, this.y + 175, 30, 10 );
      
      // keyC toggles, paired with the modifF values, set osc3's ramp keyframes.
      controlP5.addToggle( "keyC1", false, this.x + 320, this.y, 10, 10 );
      controlP5.addToggle( "keyC2", false, this.x + 320, this.y + 25, 10, 10 );
      controlP5.addToggle( "keyC3", false, this.x + 320, this.y + 50, 10, 10 );
      controlP5.addToggle( "keyC4", false, this.x + 320, this.y + 75, 10, 10 );
      controlP5.addToggle( "keyC5", false, this.x + 320, this.y + 100, 10, 10 );
      controlP5.addToggle( "keyC6", false, this.x + 320, this.y + 125, 10, 10 );
      controlP5.addToggle( "keyC7", false, this.x + 320, this.y + 150, 10, 10 );
      controlP5.addToggle( "keyC8", false, this.x + 320, this.y + 175, 10, 10 );
    }
  }
}
