import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

// This is just for numeric or text input:
    public final class InputScreen extends TextBox
    implements Screen2, CommandListener {
    
    /**
     * Text box for one field element. Type 5 is free text; every other type is a numeric box.
     */
    private ContentLoader controller;
    private FieldElement settings;
    private String originalText;
    private boolean loading = false;	
    private String loadCommand = null;

    private ActionCommand[] defaultCommands;
    private ActionCommand[] activeCommands;
    private boolean answered = false;
    
    public InputScreen(FieldElement i, ContentLoader c) {
        // Type 5 takes its maximum size from maxValue and its constraints from width. Other types
        // are capped at 10 characters and use NUMERIC.
        super(i.label5, "", (i.getType() == 5) ? i.maxValue : 10,
                (i.getType() == 5) ? i.width : TextField.NUMERIC);
        this.setString(i.value);
        // For type 7, a stored "0" is shown as an empty box rather than a prefilled zero.
        if (i.getType() == 7 && i.value.equals("0")) {
            this.setString("");
        }
        // Type 7 with a finite maxValue limits input to that many digits, e.g. maxValue 250 allows
        // 3 characters.
        if (i.getType() == 7 && i.maxValue != Integer.MAX_VALUE) {
            super.setMaxSize(Integer.toString(i.maxValue).length());
        }
	// Read back from the box rather than from i.value, so __revert restores what was actually
	// shown after the blanking and size limit.
	this.originalText = super.getString();
        controller = c;
        this.settings = i;

        if (i.hint.length() > 0) {
            this.setInitialInputMode(i.hint);
        }
        // Keys and args are parallel arrays. An unresolved key leaves a null slot that keeps
        // indices aligned but is never added to the screen.
        defaultCommands = new ActionCommand[i.attributeNames.length];
        for (int n = 0; n < i.attributeNames.length; n++) {
            ActionCommand ac = c.createCommand(i.attributeNames[n], i.attributeValues[n]);
            defaultCommands[n] = ac;
            if (ac != null) {
                this.addCommand(ac);
            }
        }
        activeCommands = defaultCommands;
        this.setCommandListener(this);
    }
    
    
    /**
     * Switches between the loading state and the normal state. The loading state has a ticker, a
     * single abort command and uneditable text. A call with the current value does nothing, so
     * commands are not removed and re-added.
     */
    private void setLoading(boolean l) {
        Log.print("Setting loading: " + l);
    	if (loading == l) {
    		return;
    	}
    	this.loading = l;
    	if (l) {
                Log.print("Setting loading commands");
    	 	String cc = controller.getStringProp("load-abort", settings.style, ReactorMidlet.getProp("abort_cmd", "Abort"));
    		String ftitle = controller.getStringProp("load-txt", settings.style, "Loading...");
    	   			if (ftitle.length() > 0) {
        
    	   				this.setTicker(new Ticker(ftitle));
    	   			}
    				ActionCommand[] commands = new ActionCommand[]{
    		  	 	           new ActionCommand(cc, Command.CANCEL, 0, "__abort", "__abort")};
    		  	 this.setCommands(commands);
                          // UNEDITABLE is OR-ed in so the input type is kept while the text is
                          // frozen.
                          int c = this.getConstraints();
                          c |= TextField.UNEDITABLE;
                          this.setConstraints(c);
    	   		} else {
    	   			this.setTicker(null);
                                this.setCommands(defaultCommands);
                                this.setConstraints((this.settings.getType() == 5) ? this.settings.width : TextField.NUMERIC);
    	   		}
    }

    /**
     * Replaces the commands currently shown on this screen with the supplied list.
     */
    private synchronized void setCommands(ActionCommand[] cmds) {
        // Null slots are skipped both when removing and when adding.
        for (int i = 0; i < activeCommands.length; i++) {
            if (activeCommands[i] != null) {
                this.removeCommand(activeCommands[i]);
            }
        }
        activeCommands = cmds;
        for (int i = 0; i < cmds.length; i++) {
            if (cmds[i] != null) {
                this.addCommand(cmds[i]);
            }
        }
    }
    
    public final void load(StyledElement sct, ContentLoader containerSection, Timer timer) {
    }
        
    public final void setOriginalText(String t) {
    	this.originalText = t;
    }
    
    /**
     * The platform throws IllegalArgumentException for text that breaks the constraints or size.
     * Such a call is dropped without an error.
     */
    public final void setString(String text) {
        try {
            super.setString(text);
        } catch (IllegalArgumentException ex) {
            //Nothing to do really
        }
    }    
    
    public final void setListener(SurveyManager sc) {
        if (sc == null) {
                this.setTicker(null);
            } else {
                this.setTicker(sc.getTicker());
            }
    }
    
    public final void show(Display disp) {
        disp.setCurrent(this);
        this.setTitle(settings.label5);
    }
    
    public final String getText() {
        return super.getString();
    }
    
    public final PropertyObject getContent() {
        return settings;
    }
    
    /**
     * Level 2 marks the screen answered, which isClosed reports. Level 1 ends any loading state.
     */
    public final void setLevel(int l) {
        if (l == 2) {
            answered = true;
        } else if (l == 1) {
            if (loading) {
                this.setLoading(false);
            }
        }
    }
    
    public final boolean isClosed() {
        return answered;
    }
    
    public final void commandAction(Command c, Displayable d) {
        if (!(c instanceof ActionCommand)) {
            return;
        }
        // The __answer command goes through only when the input validates. isValid shows its own
        // alert on failure.
        ActionCommand defaultAnswer = BaseScreen.findCommandByAction("__answer", defaultCommands, controller, false);
        if (defaultAnswer == c && !this.isValid()) {
            return;
        }
                String t = ((ActionCommand) c).getName();
                // Each space-separated word is a separate method to run
                if (t != null) {
                    // e.g. "__revert __answer" runs runAction("__revert"), then
                    // runAction("__answer"). Consecutive spaces pass an empty name on as well.
                    int lastPos = 0;
                    for (int i = 0; i < t.length(); i++) {
                        if (t.charAt(i) == ' ') {
                            runAction(t.substring(lastPos, i));
                            lastPos = i + 1;
                        }
                    }
                    if (lastPos < t.length()) {
                        runAction(t.substring(lastPos, t.length()));
                    }
                }

    }
    
    /**
     * min_len applies to every type, and a value of 0 or less disables it. Type 7 must also lie
     * within minValue..maxValue inclusive. Each failure shows an alert with $min_len, $min and
     * $max filled in.
     */
    public final boolean isValid() {
        String minLenStr = settings.getAttribute("min_len");
        int minLen = 0;
        if (minLenStr != null && (minLen = Integer.parseInt(minLenStr)) > 0) {
            if (this.getString().length() < minLen) {
                String message = controller.getStringProp("textinput-writemore-txt", settings.style, "You need to enter more text");
               message = SessionController.replaceAll(message, "$min_len", Integer.toString(minLen));
               
               SessionController.showAlert(controller, message);
               return false;
            }
            
        }
        if (settings.getType() == 7) {
            
            int maxVal = settings.maxValue;
            int minVal = settings.minValue;

            int intVal = Integer.parseInt(this.getString());
            if (intVal > maxVal || intVal < minVal) {
                String message = controller.getStringProp("numinput-invalidnum-txt", settings.style, "You need to enter another value");
                message = SessionController.replaceAll(message, "$min", Integer.toString(minVal));
                message = SessionController.replaceAll(message, "$max", Integer.toString(maxVal));
                SessionController.showAlert(controller, message);
                return false;
            }
        }
        return true;
    }
    
    public final void runAction(String title) {

        // Most names match by prefix so arguments can follow the keyword. Earlier branches win;
        // __unload and __abort must match exactly.
        if (title.startsWith("__answer")) {

            if (settings.getType() == 5) {
                controller.sendInputText(settings, this.getString());
            } else {
                // A non-numeric entry is not applied.
                try {
                    controller.sendIndex(settings, Integer.parseInt(this.getString()));
                } catch (Exception ex) {
                }
            }
        } else if (title.startsWith("__revert")) {
            this.setString(originalText);
        } else if (title.startsWith("__rmssave")) {
            String key = ContentLoader.firstArg(title);
            controller.getApp().setRmsProperty(key, this.getString());
        } else if (title.startsWith("__rmsload")) {
            String key = ContentLoader.firstArg(title);
            String text = controller.getApp().getRmsProperty(key);
            if (text != null) {
                // Loaded text also becomes the revert target.
                originalText = text;
                this.setString(text);
            }
        } else if (title.startsWith("__setinitial")) {
            // Stores the current text as the field value, which the constructor uses as starting
            // text.
            settings.value = this.getString();
        } else if (ResourceCache.isMarkedMethod(title, "load")) {
            // Kept so that __abort can run it as a method while cancelling.
            this.loadCommand = ContentLoader.firstArg(title);
            this.setLoading(true);
        } else if (title.equals("__unload")) {
            this.setLoading(false);
    	} else if (title.equals("__abort")) {
                // Abort acts only while loading. It runs the stored load argument first, then asks
                // the controller to abort.
                if (loading) {
    			if (loadCommand != null && loadCommand.length() > 0) {
    				this.runAction(loadCommand);
    			}
    			controller.flushCache();
    			setLoading(false);
                }
    	} else if (ResourceCache.isMarkedMethod(title, "validateanswer")) {
    		// Argument 0 runs when the input is valid and argument 1 when it is not. Either may be
    		// absent.
    		String method = ResourceCache.getArgument(title, 0);
    		String failMethod = ResourceCache.getArgument(title, 1);
    			if (this.isValid()) {
    					if (method != null) {
    		    	        runAction(method);
    		    		}
    			} else if (failMethod != null) {
    					runAction(failMethod);
    			}
    	} else {
            // Any name not handled here goes to the controller.
            controller.invokeWithUi(title, this);
        }

    }
    
    public final void copyFrom(Screen2 s) {
        if (s instanceof InputScreen) {
            this.setString(((InputScreen) s).getString());
        }
    }
    
    public final String resolve(String constantId) {
        return null;
    }

    /**
     * Type 5 yields a text slot. Other types yield an integer item parsed from the box text.
     */
    public final TypedDataPacket createResult() {
        if (settings.getType() == 5) {
            return settings.createSlot(controller.getId(), this.getString());
        }

        return settings.createField(controller.getId(), Integer.parseInt(this.getString()));
    }
}
