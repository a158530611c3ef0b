import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;

    /**
     * Diagnostic form listing recent log lines. Its commands print connection, memory, system,
     * section and cache details into the log. Every command except Back redraws the lines
     * afterwards.
     */
    public final class DebugConsole implements ContentScreen, CommandListener {

    private SessionController owner;

    private Form form;
    private Command backCommand = new Command("Back", Command.BACK, 0);
    private Command openLobbyCommand = new Command("Open lobby", Command.SCREEN, 1);
    private Command packetCountCommand = new Command("Show packet count", Command.SCREEN, 1);
    private Command sendPacketCommand = new Command("Send Packet", Command.SCREEN, 1);
    private Command updateCommand = new Command("Update console", Command.SCREEN, 1);
    private Command clearCommand = new Command("Clear console", Command.SCREEN, 1);
    private Command netstatCommand = new Command("Netstat", Command.SCREEN, 1);
    private Command memstatCommand = new Command("Memstat", Command.SCREEN, 1);
    private Command sysInfoCommand = new Command("System info", Command.SCREEN, 1);
    private Command sectionInfoCommand = new Command("Section info", Command.SCREEN, 1);
    private Command cacheStatusCommand = new Command("Cache status", Command.SCREEN, 1);
    private Font consoleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private boolean answered = false;

    public DebugConsole(SessionController controller) {
        this.owner = controller;
        form = new Form("Reactor console");
        form.addCommand(openLobbyCommand);
        form.addCommand(packetCountCommand);
        form.addCommand(sendPacketCommand);
        form.addCommand(backCommand);
        form.addCommand(updateCommand);
        form.addCommand(clearCommand);
        form.addCommand(netstatCommand);
        form.addCommand(memstatCommand);
        form.addCommand(sysInfoCommand);
        form.addCommand(sectionInfoCommand);
        form.addCommand(cacheStatusCommand);
        form.setCommandListener(this);
        // Filled once here so the form shows the current log straight away.
        refreshLines();
    }

    public final void load(StyledElement content, ContentLoader controller, Timer timer) {
    }

    public final void setListener(SurveyManager surveyController) {
    }

    public final void show(Display display) {
        display.setCurrent(form);
    }

    public final PropertyObject getContent() {
        return null;
    }

    public final void setLevel(int level) {
        if (level == 2) {
            answered = true;
        }
    }

    public final boolean isClosed() {
        return answered;
    }
    
    // Log lines are kept in a ring buffer; newest ends up on top
    private synchronized void refreshLines() {
        // Rebuilt from scratch on every call. getPosition is taken as the oldest slot, and each
        // line is inserted at index 0, so the newest ends first. E.g. 4 slots at position 2 are
        // read 2, 3, 0, 1, and slot 1 ends on top. Empty slots are skipped.
        this.form.deleteAll();
        String[] lines = Log.instance.getLines();
        int slot = Log.instance.getPosition();
        for (int i = 0; i < lines.length; i++) {
            if (slot >= lines.length) {
                slot = 0;
            }
            String line = lines[slot];
            slot++;
            if (line == null) {
                continue;
            }
            StringItem item = new StringItem("", line);
            item.setFont(consoleFont);
            item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            form.insert(0, item);
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == openLobbyCommand) {
            owner.openLobby();
        } else if (c == packetCountCommand) {
            Log.print("Packet count=" + owner.getPacketCount());
        } else if (c == sendPacketCommand) {
            Log.print("Sending null packet");
            // Type 0 writes no body, so this sends only the 6-byte header with length 0.
            owner.sendPacket(new Packet(0));
        } else if (c == backCommand) {
            // Back returns to the session display without redrawing the console.
            this.owner.refreshDisplay();
            return;
        } else if (c == clearCommand) {
            Log.instance.clear();
        } else if (c == netstatCommand) {
            Log.print("Resource data downloaded: " + this.owner.receivedBytes);
            Log.print("Not mod count: " + this.owner.notModifiedCount);
            Log.print("Incoming data count: " + this.owner.getInputBytes());

            Log.print("time diff: " + this.owner.clockOffset);
            Log.print("time rtt: " + this.owner.minLatency);

            owner.logConnectionStatus();
        } else if (c == memstatCommand) {
            // The cache state of each resource is logged first, then the memory figures.
            this.owner.getResourceCache().logStatus();
            Log.print("free mem: " + Runtime.getRuntime().freeMemory() + "/" + Runtime.getRuntime().totalMemory());
            Log.print("resources: " + owner.getCachedResourceCount() + "(" + owner.getCachedResourceSize() + ")");
            Log.print("sections: " + owner.getRegisteredSectionCount() + "(" + owner.getOpenSectionCount() + ")");
            Log.print("objects: " + owner.getTotalObjectCount());
            Log.print("uis: " + owner.getTotalSectionItems());
        } else if (c == sysInfoCommand) {
            Log.print("SYS INFO:");

            for (int i = 0; i < SessionController.systemPropertyKeys.length; i++) {
                Log.print(SessionController.systemPropertyKeys[i] + "=" + System.getProperty(SessionController.systemPropertyKeys[i]));
            }
            StringBuffer protocolsList = new StringBuffer("supported protocols: ");
            // Passing null asks for everything the platform supports, not for one content type or
            // protocol.
            String[] types = Manager.getSupportedProtocols(null);
            for (int i = 0; i < types.length; i++) {
                if (i > 0) {
                    protocolsList.append(", ");
                }
                protocolsList.append(types[i]);
            }
            Log.print(protocolsList.toString());
            StringBuffer contentTypesList = new StringBuffer("supported content types: ");
            types = Manager.getSupportedContentTypes(null);
            ContentLoader section;
            for (int i = 0; i < types.length; i++) {
                if (i > 0) {
                    contentTypesList.append(", ");
                }
                contentTypesList.append(types[i]);
            }
            Log.print(contentTypesList.toString());

            if ((section = this.owner.getCurrentSection()) == null) {
                Log.print("No section found");
            } else {
                ContentScreen ui = section.currentUi();
                if (ui instanceof BaseScreen) {
                    Log.print("validations: " + ((BaseScreen) ui).updateCount);
                }
            }
            Log.print("Mem: " + Runtime.getRuntime().freeMemory() + "/" + Runtime.getRuntime().totalMemory());
        } else if (c == this.sectionInfoCommand) {
            ContentLoader section = owner.getCurrentSection();
            if (section == null) {
                Log.print("No section found");
            } else {
                Log.print("Section " + section.getId() + ", objcount=" + section.getObjectCount());
                Log.print("Search count: " + section.lookupCount);
            }

        } else if (c == this.cacheStatusCommand) {
            CachedResource.getFileCacheStatus();
        }

        // Handled commands end here so their log output appears at once.
        this.refreshLines();
    }

    public final void runAction(String title) {
    }

    public final void copyFrom(ContentScreen s) {
    }

    public final String resolve(String id) {

        return null;
    }
}
