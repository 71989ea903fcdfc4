// Stand-in for the controlP5 library, which no registry serves:
// only the members that psynthtronic070 calls, written from its callers.
package controlP5;

import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;

/** A column of items; a click selects one, and its value becomes the radio's value. */
public class Radio extends Controller
{
  static final int ITEM = 12;

  List<String> labels = new ArrayList<String>( );
  List<Float> values = new ArrayList<Float>( );

  Radio( ControlP5 cp5, String name, int x, int y )
  {
    super( cp5, name, 0.0f, 0.0f, 0.0f, x, y, 60, 0 );
  }

  public void add( String label, int value )
  {
    labels.add( label );
    values.add( (float)value );
    height += ITEM;
  }

  void press( int mx, int my )
  {
    setValue( values.get( ( my - y ) / ITEM ) );
  }

  void draw( PApplet app )
  {
    for ( int i = 0; i < labels.size( ); i++ )
    {
      app.noStroke( );
      app.fill( values.get( i ) == value ? app.color( 0, 170, 255 ) : app.color( 0, 45, 90 ) );
      app.rect( x, y + i * ITEM, 9, 9 );
      app.fill( 255 );
      app.text( labels.get( i ), x + 13, y + i * ITEM + 8 );
    }
  }
}
