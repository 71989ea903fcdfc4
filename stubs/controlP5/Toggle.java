// Stand-in for the controlP5 library, which no registry serves.
package controlP5;

import processing.core.PApplet;

/** A click flips it between 0 and 1. */
class Toggle extends Controller
{
  Toggle( ControlP5 cp5, String name, float value, int x, int y, int width, int height )
  {
    super( cp5, name, 0.0f, 1.0f, value, x, y, width, height );
  }

  void press( int mx, int my )
  {
    setValue( value == 0.0f ? 1.0f : 0.0f );
  }

  void draw( PApplet app )
  {
    box( app, value );
    labelBelow( app, label );
  }
}
