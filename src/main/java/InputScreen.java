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
    implements ContentScreen, CommandListener {
    
    /**
     * Text box for one field element. Type 5 is free text; every other type is a numeric box.
     */
    private ContentLoader controller;
    private FieldElement field;
    private String originalText;
    private boolean loading = false;	
    private String loadCommand = null;

    private ActionCommand[] defaultCommands;
    private ActionCommand[] activeCommands;
    private boolean answered = false;
    
    public InputScreen(FieldElement field, ContentLoader loader) {
        // Type 5 takes its maximum size from maxValue and its own constraints. Other types
        // are capped at 10 characters and use NUMERIC.
        super(field.title, "", (field.getType() == 5) ? field.maxValue : 10,
                (field.getType() == 5) ? field.constraints : TextField.NUMERIC);
        this.setString(field.value);
        // For type 7, a stored "0" is shown as an empty box rather than a prefilled zero.
        if (field.getType() == 7 && field.value.equals("0")) {
            this.setString("");
        }
        // Type 7 with a finite maxValue limits input to that many digits, e.g. maxValue 250 allows
        // 3 characters.
        if (field.getType() == 7 && field.maxValue != Integer.MAX_VALUE) {
            super.setMaxSize(Integer.toString(field.maxValue).length());
        }
	// Read back from the box rather than from field.value, so __revert restores what was actually
	// shown after the blanking and size limit.
	this.originalText = super.getString();
        controller = loader;
        this.field = field;

        if (field.hint.length() > 0) {
            this.setInitialInputMode(field.hint);
        }
        // Keys and args are parallel arrays. An unresolved key leaves a null slot that keeps
        // indices aligned but is never added to the screen.
        defaultCommands = new ActionCommand[field.attributeNames.length];
        for (int n = 0; n < field.attributeNames.length; n++) {
            ActionCommand ac = loader.createCommand(field.attributeNames[n], field.attributeValues[n]);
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
    private void setLoading(boolean enable) {
        Log.print("Setting loading: " + enable);
    	if (loading == enable) {
    		return;
    	}
    	this.loading = enable;
    	if (enable) {
                Log.print("Setting loading commands");
    	 	String abortLabel = controller.getStringProp("load-abort", field.style, ReactorMidlet.getProp("abort_cmd", "Abort"));
    		String loadingText = controller.getStringProp("load-txt", field.style, "Loading...");
    	   			if (loadingText.length() > 0) {
        
    	   				this.setTicker(new Ticker(loadingText));
    	   			}
    				ActionCommand[] commands = new ActionCommand[]{
    		  	 	           new ActionCommand(abortLabel, Command.CANCEL, 0, "__abort", "__abort")};
    		  	 this.setCommands(commands);
                          // UNEDITABLE is OR-ed in so the input type is kept while the text is
                          // frozen.
                          int constraints = this.getConstraints();
                          constraints |= TextField.UNEDITABLE;
                          this.setConstraints(constraints);
    	   		} else {
    	   			this.setTicker(null);
                                this.setCommands(defaultCommands);
                                this.setConstraints((this.field.getType() == 5) ? this.field.constraints : TextField.NUMERIC);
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
        this.setTitle(field.title);
    }
    
    public final String getText() {
        return super.getString();
    }
    
    public final PropertyObject getContent() {
        return field;
    }
    
    /**
     * Level 2 marks the screen answered, which isClosed reports. Level 1 ends any loading state.
     */
    public final void setLevel(int level) {
        if (level == 2) {
            answered = true;
        } else if (level == 1) {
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
                String names = ((ActionCommand) c).getName();
                // Each space-separated word is a separate method to run
                if (names != null) {
                    // e.g. "__revert __answer" runs runAction("__revert"), then
                    // runAction("__answer"). Consecutive spaces pass an empty name on as well.
                    int lastPos = 0;
                    for (int i = 0; i < names.length(); i++) {
                        if (names.charAt(i) == ' ') {
                            runAction(names.substring(lastPos, i));
                            lastPos = i + 1;
                        }
                    }
                    if (lastPos < names.length()) {
                        runAction(names.substring(lastPos, names.length()));
                    }
                }

    }
    
    /**
     * min_len applies to every type, and a value of 0 or less disables it. Type 7 must also lie
     * within minValue..maxValue inclusive. Each failure shows an alert with $min_len, $min and
     * $max filled in.
     */
    public final boolean isValid() {
        String minLenStr = field.getAttribute("min_len");
        int minLen = 0;
        if (minLenStr != null && (minLen = Integer.parseInt(minLenStr)) > 0) {
            if (this.getString().length() < minLen) {
                String message = controller.getStringProp("textinput-writemore-txt", field.style, "You need to enter more text");
               message = SessionController.replaceAll(message, "$min_len", Integer.toString(minLen));
               
               SessionController.showAlert(controller, message);
               return false;
            }
            
        }
        if (field.getType() == 7) {
            
            int maxVal = field.maxValue;
            int minVal = field.minValue;

            int intVal = Integer.parseInt(this.getString());
            if (intVal > maxVal || intVal < minVal) {
                String message = controller.getStringProp("numinput-invalidnum-txt", field.style, "You need to enter another value");
                message = SessionController.replaceAll(message, "$min", Integer.toString(minVal));
                message = SessionController.replaceAll(message, "$max", Integer.toString(maxVal));
                SessionController.showAlert(controller, message);
                return false;
            }
        }
        return true;
    }
    
    public final void runAction(String action) {

        // Most names match by prefix so arguments can follow the keyword. Earlier branches win;
        // __unload and __abort must match exactly.
        if (action.startsWith("__answer")) {

            if (field.getType() == 5) {
                controller.sendInputText(field, this.getString());
            } else {
                // A non-numeric entry is not applied.
                try {
                    controller.sendIndex(field, Integer.parseInt(this.getString()));
                } catch (Exception ex) {
                }
            }
        } else if (action.startsWith("__revert")) {
            this.setString(originalText);
        } else if (action.startsWith("__rmssave")) {
            String key = ContentLoader.firstArg(action);
            controller.getApp().setRmsProperty(key, this.getString());
        } else if (action.startsWith("__rmsload")) {
            String key = ContentLoader.firstArg(action);
            String text = controller.getApp().getRmsProperty(key);
            if (text != null) {
                // Loaded text also becomes the revert target.
                originalText = text;
                this.setString(text);
            }
        } else if (action.startsWith("__setinitial")) {
            // Stores the current text as the field value, which the constructor uses as starting
            // text.
            field.value = this.getString();
        } else if (ResourceCache.isMarkedMethod(action, "load")) {
            // Kept so that __abort can run it as a method while cancelling.
            this.loadCommand = ContentLoader.firstArg(action);
            this.setLoading(true);
        } else if (action.equals("__unload")) {
            this.setLoading(false);
    	} else if (action.equals("__abort")) {
                // Abort acts only while loading. It runs the stored load argument first, then asks
                // the controller to abort.
                if (loading) {
    			if (loadCommand != null && loadCommand.length() > 0) {
    				this.runAction(loadCommand);
    			}
    			controller.cancelPendingLoad();
    			setLoading(false);
                }
    	} else if (ResourceCache.isMarkedMethod(action, "validateanswer")) {
    		// Argument 0 runs when the input is valid and argument 1 when it is not. Either may be
    		// absent.
    		String method = ResourceCache.getArgument(action, 0);
    		String failMethod = ResourceCache.getArgument(action, 1);
    			if (this.isValid()) {
    					if (method != null) {
    		    	        runAction(method);
    		    		}
    			} else if (failMethod != null) {
    					runAction(failMethod);
    			}
    	} else {
            // Any name not handled here goes to the controller.
            controller.invokeWithUi(action, this);
        }

    }
    
    public final void copyFrom(ContentScreen s) {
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
        if (field.getType() == 5) {
            return field.createTextAnswer(controller.getId(), this.getString());
        }

        return field.createIndexAnswer(controller.getId(), Integer.parseInt(this.getString()));
    }
}
