/**
 * Holds a media element's title and video reference. When a property named video or title is set,
 * the matching field follows it, with null turned into an empty string. getType reports 18, the
 * code ElementFactory uses to build it.
 */
public final class MediaItem extends StyledElement 
{
    public String title;
    public String video;

    /**
     * The read order is fixed by the stream: attributes, title, video, style, tag name, then
     * properties.
     */
    public MediaItem( DataReader dr ) 
    {
        super( dr );
        super.readAttributes( dr );
        title = dr.readString();
        video = dr.readString();
        style = dr.readString();
        defaultCommandKey = dr.readString();
        load( dr );
    }

    public final int getType()
    {
        return 18;
    }
    
    public final void onPropertySet( String key, String value )
    {
        super.onPropertySet( key, value );
        
        if( key.equals( "video" ))
        {
            if( value == null )
            {
                video = "";
            }
            else
            {
                video = value;
            }
        }
        if( key.equals( "title" ))
        {
            if( value == null )
            {
                title = "";
            }
            else
            {
                title = value;
            }
        }	
    }
}
