/**
 * Reads a short type code and builds the matching element, which then reads its own fields from
 * the same reader; getElement returns the result. Most codes map to exactly one class, while
 * SectionData, FieldElement and ServerMessage each serve several codes and are passed the code
 * they were built for. Codes without a case, such as 14, 29, 33 and 34, fall to the default. The
 * packet itself is always created with type 1, whatever the element's code is.
 */
public final class ElementFactory extends Packet
{
    private PropertyObject content;

    public ElementFactory( DataReader dr )
    {
        super( 1 );
        int type = dr.readShort();
        switch( type ) 
        {
        case 1:
            content = new Survey( dr );
            break;
        case 2:
            content = new SectionData( dr, 2 );
            break;
        case 3:
            content = new NamedValue( dr );
            break;
        case 4:
            content = new SurveyTextItem( dr );
            break;
        case 5:
            content = new FieldElement( dr, 5 );
            break;
        case 6:
            content = new StyledValue( dr );
            break;
        case 7:
            content = new FieldElement( dr, 7 );
            break;
        case 8:
            content = new PropertyIntElement( dr );
            break;
        case 9:
            content = new SectionData( dr, 9 );
            break;
        case 10:
            content = new ServerMessage( dr, 10 );
            break;
        case 11:
            content = new ServerMessage( dr, 11 );
            break;
        case 12:
            content = new NamedValueElement( dr );
            break;
        case 13:
            content = new SelectionItem( dr );
            break;
        case 15:
            content = new LabelItem( dr );
            break;
        case 16:
            content = new ChoiceElement( dr );
            break;
        case 17:
            content = new ServerMessage( dr, 17 );
            break;
        case 18:
            content = new MediaItem( dr );
            break;
        case 19:
            content = new SettingsRecord( dr );
            break;
        case 20:
            content = new StringIntSetting( dr );
            break;
        case 21:
            content = new StringArraySetting( dr );
            break;
        case 22:
            content = new FlagInfo( dr );
            break;
        case 23:
            content = new ContentInfo( dr );
            break;
        case 24:
            content = new RecordWithOptions( dr );
            break;
        case 25:
            content = new ClipInfo( dr );
            break;
        case 26:
            content = new ChoiceInfo( dr );
            break;
        case 27:
            content = new FormInfo( dr );
            break;
        case 28:
            content = new OptionListItem( dr );
            break;
        case 30:
            content = new GridItem( dr );
            break;
        case 31:
            content = new SelectListQuestion( dr );
            break;
        case 32:
            content = new DatePattern( dr );
            break;
        case 35:
            content = new MenuEntry( dr );
            break;
        case 36:
            content = new TextElement( dr );
            break;
        case 37:
            content = new TextIntElement( dr );
            break;
        // For an unknown code nothing further is read here, and getElement returns null.
        default: 
            content = null;
            break;
        }
    }
    
    public final PropertyObject getElement()
    {
        return content;
    }
}
