/**
 * A message from the server.
 *
 */
public final class ServerMessage extends PropertyObject {

    /**
     * Set from the constructor argument and returned by getType; it decides which of the fields
     * below were read.
     */
    private int kind;

    public String resourceName;
    public String title;
    public int priority;
    public String description;
    public boolean dismissable;
    public boolean hidden;
    public int width;
    public int height;
    public int posX;
    public int posY;
    /**
     * Stays -1 for kind 10, which carries no expiry.
     */
    public long expiry = -1;

    // Internal attachment
    private Object attachment = null;

    public boolean sticky = false;
    public boolean urgent = false;
    public int level = 0;
    /**
     * resourceName must be non-null. Only kinds 10, 11 and 17 set it.
     */
    public final boolean isUrlBased() {
        if (resourceName.indexOf("://") != -1) {
            return true;
        } else {
            return false;
        }
    }

    /** Parses a message from an input stream. */
    public ServerMessage(DataReader in, int kind) {
        super(in);
        
        this.kind = kind;
        // Any failure while reading is caught below, so the object is still built, keeping the
        // fields read so far and defaults for the rest.
        try {
            // Each kind reads its fields in a fixed order, so reordering any read shifts every
            // later field.
            if (kind == 10) {

                resourceName = in.readString();
                description = in.readString();
                priority = in.readInt();

                width = in.readInt();
                height = in.readInt();
                posX = in.readInt();
                posY = in.readInt();

                dismissable = in.readBoolean();
                hidden = in.readBoolean();

                sticky = in.readBoolean();
                urgent = in.readBoolean();

                // Read as a short and widened to int.
                level = in.readShort();

                // Runs after the fixed fields, so it reads whatever follows them in the stream.
                load(in);

            } else if (kind == 11) {

                resourceName = in.readString();
                title = in.readString();
                dismissable = in.readBoolean();
                hidden = in.readBoolean();

                // Never hide messages with a reserved name prefix
                if (this.resourceName.startsWith("__alarm") ||
                    this.resourceName.startsWith("__confirmation") ||
                    this.resourceName.startsWith("__error") ||
                    this.resourceName.startsWith("__info") ||
                    this.resourceName.startsWith("__warning")
                    ) {
                    hidden = false;
                }

                // Read after the prefix check, so that override only affects hidden.
                expiry = in.readLong();

                sticky = in.readBoolean();
                urgent = in.readBoolean();

                level = in.readShort();

                load(in);

            } else if (kind == 17) {

                resourceName = in.readString();
                title = in.readString();
                dismissable = in.readBoolean();
                hidden = in.readBoolean();

                // Kind 17 reads priority and width but no height or position, so those keep their
                // defaults.
                priority = in.readInt();
                width = in.readInt();
                expiry = in.readLong();

                sticky = in.readBoolean();
                urgent = in.readBoolean();

                level = in.readShort();

                load(in);

            }

        } catch (Throwable t) {
            // Logs and swallows any error, including a stream that ends early; the caller gets no
            // exception.
            Log.printError("Running towards old server", t);
        }
    }

    public final int getType() { return kind; }

    public final Object getAttachment() { return attachment; }

    /**
     * Not read from the stream; only a caller sets it.
     */
    public final void setAttachment(Object attach) { attachment = attach; }
}
