// Stand-in for the controlP5 library, which no registry serves.
package controlP5;

import processing.core.PApplet;

/** Pressed or dragged, its value follows the mouse from min at the left to max at the right. */
class Slider extends Controller
{
  Slider( ControlP5 cp5, String name, float min, float max, float value, int x, int y, int width, int height )
  {
    super( cp5, name, min, max, value, x, y, width, height );
  }

  void press( int mx, int my )
  {
    setValue( along( mx ) );
  }

  void drag( int mx, int dy )
  {
    setValue( along( mx ) );
  }

  /** The value for a mouse at mx, from min at the left edge to max at the right. */
  float along( int mx )
  {
    return PApplet.constrain( min + ( mx - x ) * ( max - min ) / width, min, max );
  }

  void draw( PApplet app )
  {
    box( app, ( value - min ) / ( max - min ) );
    app.fill( 255 );
    app.text( label + " " + PApplet.nf( value, 0, 2 ), x + width + 4, y + height - 1 );
  }
}
