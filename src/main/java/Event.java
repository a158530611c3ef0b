/**
 * Holds a source object, a message type string and a data object; toString joins all three and
 * calls toString on data and source.
 */
public class Event {	
	private Object source;
	private String message_type;
	private Object data;
	
	public Event(Object source, String message_type, Object data) {
		this.source = source;
		this.message_type = message_type;
		this.data = data;
	}

	public String toString() {
	    return "Event msg= " + message_type + " class=" + Event.class.getName() + " data=" + data.toString() + " source=" +source.toString();
    }


}
