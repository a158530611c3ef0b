/*
 * Defines what every screen offers: showing on a Display, a SurveyManager listener, content,
 * actions, a level, state copying, a closed check, loading and key resolution.
 */
import java.util.Timer;

import javax.microedition.lcdui.Display;

public interface ContentScreen 
{
    void show( Display display );

    void setListener( SurveyManager listener );

    PropertyObject getContent();

    void runAction( String action );

    void setLevel( int level );

    void copyFrom( ContentScreen source );

    boolean isClosed();

    void load( StyledElement element, ContentLoader loader, Timer timer );

    String resolve( String key );
}
