// Stand-in for the controlP5 library, which no registry serves:
// only the members that psynthtronic070 and its Patchera call, written from their callers.
package controlP5;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import processing.core.PApplet;
import processing.event.MouseEvent;

/**
 * Draws its controllers over the sketch every frame and takes the mouse. Every change of a
 * controller's value is handed on to the applet: to a public method of the controller's name
 * taking one int or one float, else to a boolean or float field of that name.
 */
public class ControlP5
{
  PApplet app;

  Map<String, Controller> controllers = new LinkedHashMap<String, Controller>( );

  // the controller the mouse pressed, until it is released
  Controller active;
  int lastY;

  public ControlP5( PApplet app )
  {
    this.app = app;
    app.registerMethod( "draw", this );
    app.registerMethod( "mouseEvent", this );
  }

  public Controller addKnob( String name, float min, float max, float value, int x, int y, int diameter )
  {
    return add( new Knob( this, name, min, max, value, x, y, diameter ) );
  }

  public Controller addToggle( String name, boolean value, int x, int y, int width, int height )
  {
    return add( new Toggle( this, name, value ? 1.0f : 0.0f, x, y, width, height ) );
  }

  public Controller addNumberbox( String name, float value, int x, int y, int width, int height )
  {
    return add( new Numberbox( this, name, value, x, y, width, height ) );
  }

  public Controller addButton( String name, float value, int x, int y, int width, int height )
  {
    return add( new Button( this, name, value, x, y, width, height ) );
  }

  public Controller addSlider( String name, float min, float max, float value, int x, int y, int width, int height )
  {
    return add( new Slider( this, name, min, max, value, x, y, width, height ) );
  }

  public Radio addRadio( String name, int x, int y )
  {
    return (Radio)add( new Radio( this, name, x, y ) );
  }

  public Controller controller( String name )
  {
    return controllers.get( name );
  }

  Controller add( Controller c )
  {
    controllers.put( c.name, c );
    return c;
  }

  /** Called by Processing after the sketch's draw(). */
  public void draw( )
  {
    app.pushStyle( );
    app.textSize( 9 );

    for ( Controller c : controllers.values( ) )
      c.draw( app );

    app.popStyle( );
  }

  /** Called by Processing for each mouse event. */
  public void mouseEvent( MouseEvent e )
  {
    int x = e.getX( );
    int y = e.getY( );

    switch ( e.getAction( ) )
    {
    case MouseEvent.PRESS:
      for ( Controller c : controllers.values( ) )
      {
        if ( c.inside( x, y ) )
        {
          active = c;
          c.press( x, y );
        }
      }
      break;
    case MouseEvent.DRAG:
      if ( active != null )
        active.drag( x, y - lastY );
      break;
    case MouseEvent.RELEASE:
      active = null;
      break;
    }

    lastY = y;
  }

  void handOn( Controller c )
  {
    try
    {
      for ( Method m : app.getClass( ).getMethods( ) )
      {
        if ( m.getName( ).equals( c.name ) && m.getParameterCount( ) == 1 )
        {
          Class<?> type = m.getParameterTypes( )[0];

          if ( type == int.class )
          {
            m.invoke( app, (int)c.value );
            return;
          }
          if ( type == float.class )
          {
            m.invoke( app, c.value );
            return;
          }
        }
      }

      Field f = app.getClass( ).getDeclaredField( c.name );
      f.setAccessible( true );

      if ( f.getType( ) == boolean.class )
        f.setBoolean( app, c.value != 0.0f );
      else
        f.setFloat( app, c.value );
    }
    catch ( NoSuchFieldException e )
    {
      // the applet doesn't hold this name: the controller only keeps its value
    }
    catch ( InvocationTargetException e )
    {
      throw new RuntimeException( e.getCause( ) );
    }
    catch ( IllegalAccessException e )
    {
      throw new RuntimeException( e );
    }
  }
}
