// Stand-in for the JSR-135 control interface, which MicroEmulator 2.0.4 does not ship: only the members the code calls.
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface RecordControl extends Control {
    void setRecordStream(OutputStream stream);

    int setRecordSizeLimit(int size) throws MediaException;

    void startRecord();

    void commit() throws IOException;

    String getContentType();
}
