/*
 * Shows one date question as a form holding a single date field, seeded from the question's time
 * of day or else the current time. The constructor turns the question's attribute name/value pairs
 * into commands through the controller, and commandAction splits each command name on spaces into
 * tags for runAction. "__answer" sends the current date to the controller, "__revert" restores the
 * default date, and any other tag goes to controller.invokeWithUi. buildAnswer packs either the
 * date set through setChosenDate or the field's date into a TypedDataPacket, and setLevel(2) marks
 * the form closed.
 */
import java.util.Date;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class DateQuestionForm extends Form implements ContentScreen, CommandListener {	
	private ContentLoader controller;
	private DatePattern question;
	private DateField dateField;
	private Date defaultDate;
	private Date chosenDate;
	private boolean answered = false;
	
	public DateQuestionForm(DatePattern question, ContentLoader controller) {
		super(question.label);
		// The field has an empty label, and its date/time mode comes from the question's format
		// type.
		this.dateField = new DateField("", question.getFormatType());		
		Date timeOfDay = question.getTimeOfDay();
		if (timeOfDay != null) {
			this.dateField.setDate(timeOfDay);
		} else {
			this.dateField.setDate(new Date());
		}
		super.append(dateField);
		
		this.question = question;
		this.controller = controller;
		// attributeValues needs at least as many entries as attributeNames. Commands that come back
		// null are skipped.
		for (int i=0; i<question.attributeNames.length; i++) {
			String cmdName = question.attributeNames[i];
			ActionCommand cmd = controller.createCommand(cmdName, question.attributeValues[i]);
			if (cmd != null) {
				addCommand(cmd);
			}
		}
		setCommandListener(this);
		
		// Read back after the seed date is set, so "__revert" returns to that first value unless
		// setDefaultDate replaces it.
		this.defaultDate = this.dateField.getDate();
	}

	public final void load(StyledElement question, ContentLoader controller, Timer retrySync) {}
	
	public final void setDefaultDate(Date date) {
		this.defaultDate = date;
	}
	
	public final void setDate(Date date) {
		this.dateField.setDate(date);
	}
	
	public final void setChosenDate(Date date) {
		// A null argument is ignored, so once a chosen date is set it can be replaced but not
		// cleared.
		if (date != null) this.chosenDate = date;
	}
	
	public final Date getDate() {
		// Falls back from the field's date, to the question's time of day, to the current time, so
		// the result is never null.
		Date date = dateField.getDate();
		if (date != null) return date;
		date = question.getTimeOfDay();
		if (date != null) return date;
		return new Date();
	}

	public final void setListener(SurveyManager listener) {
		if (listener == null) {
			setTicker(null);
			return;
		}
		setTicker(listener.getTicker());
	}

	public final void show(Display display) {
		display.setCurrent(this);
	}

	public final PropertyObject getContent() {
		return question;
	}

	public final void setLevel(int level) {
		// Only level 2 changes state, and nothing sets answered back to false.
		if (level == 2) {
			this.answered = true;
		}
	}

	public final boolean isClosed() {
		return answered;
	}

	public final void copyFrom(ContentScreen otherScreen) {}

	public final void commandAction(Command c, Displayable d) {
		if (!(c instanceof ActionCommand)) return;
		String name = ((ActionCommand)c).getName();
		if (name == null) return;
		
		// For example, "__answer next" runs "__answer" and then "next". Two spaces in a row pass
		// an empty tag, and a trailing space adds nothing because start then equals the length.
		int start = 0;
		for (int i=0; i<name.length(); i++) {
			if (name.charAt(i) == ' ') {
				runAction(name.substring(start, i));
				start = i+1;
			}
		}
		if (start < name.length()) {
			runAction(name.substring(start, name.length()));
		}
	}

	// Navigation commands
	
	public final void runAction(String tag) {
		// Prefix match, so any tag beginning with "__answer" sends the date.
		if (tag.startsWith("__answer")) {
			controller.sendDate(question, getDate());
			
		} 
		else if (tag.startsWith("__revert")) 
		{
			if (defaultDate != null) {
				dateField.setDate(defaultDate);
			}
		} 
		else 
		{
			controller.invokeWithUi(tag, this);
		}
	}

	public final TypedDataPacket buildAnswer() {		
		// A date set through setChosenDate wins over whatever the field shows.
		if (chosenDate != null) {
			return new TypedDataPacket(controller.getId(), question.name, chosenDate);	
		} else {
			return new TypedDataPacket(controller.getId(), question.name, getDate());
		}
	}

	public final String resolve(String variableName) {
		return null;
	}
}
