// Stand-in for the controlP5 library, which no registry serves.
package controlP5;

import processing.core.PApplet;

/** Dragging up turns it towards max, a hundredth of its range a pixel. */
class Knob extends Controller
{
  Knob( ControlP5 cp5, String name, float min, float max, float value, int x, int y, int diameter )
  {
    super( cp5, name, min, max, value, x, y, diameter, diameter );
  }

  void drag( int mx, int dy )
  {
    setValue( PApplet.constrain( value - dy * ( max - min ) / 100.0f, min, max ) );
  }

  void draw( PApplet app )
  {
    float r = width / 2.0f;
    float angle = PApplet.PI * 0.75f + ( value - min ) / ( max - min ) * PApplet.PI * 1.5f;

    app.noStroke( );
    app.fill( 0, 45, 90 );
    app.ellipse( x + r, y + r, width, width );
    app.stroke( 0, 170, 255 );
    app.strokeWeight( 2 );
    app.line( x + r, y + r, x + r + PApplet.cos( angle ) * r, y + r + PApplet.sin( angle ) * r );
    labelBelow( app, label + " " + PApplet.nf( value, 0, 0 ) );
  }
}
