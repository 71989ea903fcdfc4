// Stand-in for the controlP5 library, which no registry serves.
package controlP5;

import processing.core.PApplet;

/** Dragging up raises its value, one a pixel; dragging down lowers it. */
class Numberbox extends Controller
{
  Numberbox( ControlP5 cp5, String name, float value, int x, int y, int width, int height )
  {
    super( cp5, name, 0.0f, 0.0f, value, x, y, width, height );
  }

  void drag( int mx, int dy )
  {
    setValue( value - dy );
  }

  void draw( PApplet app )
  {
    box( app, 0.0f );
    app.fill( 255 );
    app.text( PApplet.nf( value, 0, 0 ), x + 2, y + height - 1 );
    labelBelow( app, label );
  }
}
