// Stand-in for the controlP5 library, which no registry serves:
// only the members that psynthtronic070 and its Patchera call, written from their callers.
package controlP5;

import processing.core.PApplet;

public class Controller
{
  ControlP5 cp5;
  String name;
  String label;
  float min;
  float max;
  float value;
  int x;
  int y;
  int width;
  int height;

  Controller( ControlP5 cp5, String name, float min, float max, float value, int x, int y, int width, int height )
  {
    this.cp5 = cp5;
    this.name = name;
    this.label = name;
    this.min = min;
    this.max = max;
    this.value = value;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public float value( )
  {
    return value;
  }

  /** Sets the value and hands it on to the applet. */
  public void setValue( float value )
  {
    this.value = value;
    cp5.handOn( this );
  }

  public void setLabel( String label )
  {
    this.label = label;
  }

  boolean inside( int mx, int my )
  {
    return mx >= x && mx < x + width && my >= y && my < y + height;
  }

  void press( int mx, int my )
  {
  }

  /** dy: how far the mouse moved down since the last event. */
  void drag( int mx, int dy )
  {
  }

  void draw( PApplet app )
  {
  }

  void box( PApplet app, float fraction )
  {
    app.noStroke( );
    app.fill( 0, 45, 90 );
    app.rect( x, y, width, height );
    app.fill( 0, 116, 217 );
    app.rect( x, y, width * fraction, height );
  }

  void labelBelow( PApplet app, String text )
  {
    app.fill( 255 );
    app.text( text, x, y + height + 10 );
  }
}
