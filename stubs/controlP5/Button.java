// Stand-in for the controlP5 library, which no registry serves.
package controlP5;

import processing.core.PApplet;

/** A click sends its value. */
class Button extends Controller
{
  Button( ControlP5 cp5, String name, float value, int x, int y, int width, int height )
  {
    super( cp5, name, 0.0f, 0.0f, value, x, y, width, height );
  }

  void press( int mx, int my )
  {
    setValue( value );
  }

  void draw( PApplet app )
  {
    box( app, 1.0f );
    app.fill( 255 );
    app.text( label, x + 3, y + height - 4 );
  }
}
