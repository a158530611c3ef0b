/**
 * Prints each message to standard output and also keeps it in a 125-slot ring buffer held by one
 * static instance. Readers pair getLines with getPosition, which marks the slot that will be
 * overwritten next.
 */
public final class Log
{
	public static Log instance;
	
	static
	{
		instance = new Log(125);
    }
	
	public static void print(String message)
	{
		System.out.println(message);
		instance.append(message);
    }
	
	public static void printError(String message, Throwable error)
	{
		print(message + " " + error + ": " + error.getMessage());
    }
	
	private String[] lines;
	private int next;
    
    private Log(int capacity)
    {
        lines = new String[125];
        clear();
    }
    
    // Ring buffer of the most recent lines.
    private synchronized void append(String line)
    {
        // After the last slot the index wraps to 0, so the oldest stored line is the next one
        // replaced.
        lines[next++] = line;
        if(next >= lines.length)
            next = 0;
    }
    
    /**
     * Returns the buffer array itself, so later appends show up in it.
     */
    public final String[] getLines()
    {
        return lines;
    }
    
    public final int getPosition()
    {
        return next;
    }
    
    public final void clear()
    {
        for(int index = 0; index < lines.length; index++)
            lines[index] = null;

        next = 0;
    }
}
