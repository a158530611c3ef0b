/*
 * Presents a choice question as a selectable list of rows and turns the user's pick into an
 * answer. Each row stands for one entry of the element, and the entry's name is parsed as its
 * integer value. When the title is shown inline, a disabled title row comes first, so every row
 * index is the item index plus one. Two selection states are kept: the superclass's selectedIndex
 * is the cursor row, and each row's highlighted flag marks it as checked. rebuildItems creates the
 * rows and disables entries already chosen in other answers. applyStyles loads the icons and finds
 * the answer command; runAction handles the select, answer, revert and RMS save/load commands.
 */
import java.util.Timer;
import java.util.Vector;

public final class ChoiceEditor
extends ItemListMenu
{
    /**
     * Question being edited; its items array lines up with the rows, shifted by one when
     * inlineTitle is set.
     */
    private ChoiceElement element;
    /**
     * Item value restored by __revert; set by the constructor, setInitialValue and __rmsload.
     */
    private int initialValue;
    /**
     * When true, row 0 is the disabled title row, so every conversion between row and item index
     * adds or subtracts one.
     */
    private boolean inlineTitle;
    private boolean inlineAlt;
    /**
     * Chooses which row the answer is taken from: the cursor row (checked on answer) when true,
     * otherwise the already checked row. Outside checkbox mode it is always true.
     */
    private boolean answerSelects;

    /**
     * In checkbox mode a checked row also shows a checked icon or a text prefix; otherwise only
     * the highlighted flag changes.
     */
    private boolean checkboxMode;
    /**
     * Loaded in applyStyles; both icons must be present, or setItemChecked falls back to the text
     * prefix.
     */
    private SpriteWidget checkedIcon;
    private SpriteWidget uncheckedIcon;
    /**
     * Cleared by applyStyles when no __select command exists and never set back to true; it gates
     * answer-command toggling and the non-empty check in isAnswerValid.
     */
    private boolean hasSelectCommand = true;

    /**
     * When set, digit keys pick rows directly in onKeyPress.
     */
    private boolean numSelect = false;
    /**
     * Null until applyStyles finds a command, and updateAnswerCommand does nothing while it is
     * null.
     */
    private ActionCommand answerCommand = null;
    /**
     * Lets applyStyles switch scrolling on only during its first run.
     */
    private boolean firstCall = true;

    public ChoiceEditor(ChoiceElement choiceElement, ContentLoader loader, Timer timer)
    {
        super(choiceElement, loader, timer, choiceElement.caption);
        element = choiceElement;

        // Checkbox mode and the options below are read from the element's style, each defaulting
        // to false.
        checkboxMode = loader.getBoolProp("choice-checkbox-flag", choiceElement.style, false);
        // Without checkboxes there is no separate checked state to answer from, so the cursor row
        // is used.
        if (!checkboxMode) {
            answerSelects = true;
        } else {
            answerSelects = loader.getBoolProp("choice-answer-selects-flag", choiceElement.style, false);
        }

        inlineTitle = loader.getBoolProp("inline-title-flag", choiceElement.style, false);
        inlineAlt = loader.getBoolProp("inline-alt-flag", choiceElement.style, false);
        // The prompt becomes the title row's hint in rebuildItems, so the ticker is emptied
        // instead of repeating it.
        if (inlineTitle) {
            super.setTicker("");
            super.setHidden(true);
        } else {
            super.setTicker(choiceElement.prompt);
        }

        // Rows must exist before selectValue, which sets the cursor and checked state by row
        // index.
        rebuildItems();

        selectValue(element.initialValue);
        // initialValue holds an item id value, not a row; __revert passes it back to selectValue.
        // It is -1 when initialValue matches no item.
        initialValue = getSelectedValue();

        // the answer command is enabled only while a value is selected
        updateAnswerCommand(initialValue != -1);
    }

    /**
     * Enables or disables the answer command.
     */
    private void updateAnswerCommand(boolean enabled)
    {
        // Calls made before applyStyles has found a command are ignored.
        if (answerCommand == null) {
            return;
        }
        // Acts only when the current visibility differs from the wanted one. For example, enabled
        // true while the command is hidden shows it and refreshes; an already visible command
        // causes no refresh.
        if (isCommandHidden(answerCommand) == enabled) {
            setCommandVisible(answerCommand, enabled);
            refreshCommands();
        }
    }

    /**
     * Moves the cursor to the row whose entry has the given value and makes it the only checked
     * row. The first match wins; with no match nothing changes.
     */
    public final void selectValue(int value)
    {
        for (int i = 0; i < element.items.length; i++) {
            MenuEntry entry = element.items[i];
            // Names that are not integers make parseInt throw NumberFormatException.
            if (Integer.parseInt(entry.name) == value) {
                if (inlineTitle) {
                    super.selectedIndex = i + 1;
                } else {
                    super.selectedIndex = i;
                }

                // selectOnly also enables the answer command when a select command exists.
                scrollToItem(super.selectedIndex, true);
                selectOnly(super.selectedIndex, true);
                return;
            }
        }
    }

    public final void setInitialValue(int value)
    {
        initialValue = value;
    }

    /**
     * Returns the row index of the first checked row, counting the title row, or -1 when none is
     * checked.
     */
    private int findCheckedIndex()
    {
        MenuItem[] items = super.items;
        for (int i = 0; i < items.length; i++) {
            if (items[i].highlighted) return i;
        }
        return -1;
    }

    /**
     * Re-reads style-dependent state; it may run more than once, and answerCommand and the
     * scrolling flag depend on its order of steps.
     */
    public final void applyStyles()
    {
        // Load the checkbox images from the styles
        checkedIcon = this.styles.getSpriteProp("checked-img", getStyleName());
        uncheckedIcon = this.styles.getSpriteProp("unchecked-img", getStyleName());

        super.applyStyles();

        if (checkboxMode) {
            // Redraws checked marks with the freshly loaded icons. With nothing checked the index
            // is -1, so every row is unchecked.
            selectOnly(findCheckedIndex(), true);
        }
        
        numSelect = this.styles.getBoolProp("choice-num-select-flag", getStyleName(), false);

        if (findCommand("__select") == null) {
            // No select command
            hasSelectCommand = false;
        }
        
        if (hasSelectCommand) {
            // Keep the command as it is enabled/disabled on selection changes
            answerCommand = findCommand("__answer");
            // fall back to a mapped quizanswer command
            if (answerCommand == null) {
                // The second argument is passed through to the prefix lookup unchanged.
                answerCommand = findCommandByPrefix("__quizanswer", true);
            }
            // Runs after the selectOnly above, which enables the command unconditionally, so the
            // final state matches whether any row is actually checked.
            updateAnswerCommand(findCheckedIndex() != -1);
        }
        
    	// Test for the scroller:
    	String scrollDown = this.getStyles().getProp("scroll-down-img", this.getStyleName());
    	// Without a scroll-down image, scrolling is always off.
    	if (scrollDown == null || scrollDown.length() == 0) {
    		this.scrolling = false;
    	} else {
    		// On later calls with an image present, the scrolling flag keeps whatever value it
    		// already had.
    		if (firstCall) {
    			if (this.scrollerY != null && this.scrollerY.getScrollLimit() > 0) {
    				this.scrolling = true;
    			}
    		}
    	}
    	firstCall = false;
        this.scrollUpImage = this.getImageStyle("page-scroll-up-img", false);
        this.scrollBottomImage = this.getImageStyle("page-scroll-down-img", false);
    }

    /**
     * Converts the cursor row to an item value. With inlineTitle, cursor row 3 maps to item 2 and
     * returns that entry's parsed name; the title row maps to -1, which is out of range and yields
     * -1.
     */
    public final int getSelectedValue()
    {
        int index = super.selectedIndex;
        if (inlineTitle) {
            --index;
        }
        if (index >= 0 && index < element.items.length) {
            MenuEntry entry = element.items[index];
            return Integer.parseInt(entry.name);
        }
        return -1;
    }

    private int currentAnswerValue()
    {
        // In checkbox mode without answerSelects and no checked row, -1 (or -2 with a title row)
        // falls outside the range and gives -1.
        int index = answerSelects ? super.selectedIndex : findCheckedIndex();
        if (inlineTitle) {
            --index;
        }
        if (index >= 0 && index < element.items.length) {
            MenuEntry entry = element.items[index];
            return Integer.parseInt(entry.name);
        }
        return -1;
    }

    public final TypedDataPacket buildAnswerPacket()
    {
        // The packet is kept on the element, so other editors reading its lastAnswer, such as
        // exclusion lists, can see it later.
        element.lastAnswer = element.createAnswer(this.styles.getId(), currentAnswerValue());
        return element.lastAnswer;
    }

    public final void runAction(String cmd)
    {
    	// An action counts only when the UI is enabled and the cursor is not on the title row.
    	boolean isValidItemSelected = !this.isUiDisabled() && (!inlineTitle || super.selectedIndex != 0);
        // Commands are matched by prefix, so a command carrying arguments after its name still
        // matches its branch.
        if (cmd.startsWith("__select")) {
        	if (isValidItemSelected) {
                selectOnly(super.selectedIndex, true);
        	}
        } else if (cmd.startsWith("__answer")) {
        	if (!isValidItemSelected) {
                // No valid item is selected
        		return;
        	}

        	// Answering from the cursor row checks that row first, so the value sent equals the
        	// row shown as checked.
        	if (answerSelects) {
                selectOnly(super.selectedIndex, true);
            }
            // Stops here when a select command exists but no value can be taken; the onans script
            // and sending are both skipped.
            if (!isAnswerValid()) {
                return;
            }
            
            // The onans script runs before the answer is sent.
            String onans = element.getAttribute("onans");
            if (onans != null) {
                this.getStyles().invokeWithUi(onans, this);
            }

            // Submit the answer
            this.getStyles().sendChoiceIndex(element, currentAnswerValue());
        } else if (cmd.startsWith("__revert")) {
            selectValue(initialValue);
        } else if (cmd.startsWith("__rmssave")) {
            // Stores the current answer value under the command's first argument; with nothing
            // selected the value is -1.
            String id = ContentLoader.firstArg(cmd);
            this.styles.getApp().setRmsProperty(id, currentAnswerValue());
        } else if (cmd.startsWith("__rmsload")) {
            String id = ContentLoader.firstArg(cmd);
            String v = this.styles.getApp().getRmsProperty(id);
            // A missing property leaves the selection untouched.
            if (v == null) return;
            try {
                // parseInt throws before the assignment, so bad stored text leaves initialValue
                // and the selection unchanged.
                this.initialValue = Integer.parseInt(v);
                this.selectValue(initialValue);
            } catch (Exception ignore) {
            }
        } else {
            super.runAction(cmd);
        }
    }

    /**
     * Makes the row at index the only checked row; -1 unchecks all rows.
     */
    private void selectOnly(int index, boolean user)
    {
        MenuItem[] items = super.items;
        for (int i = 0; i < items.length; i++) {
            // Disabled rows are skipped inside setItemChecked and keep their previous flag.
            setItemChecked(items[i], i == index);
        }

        if (hasSelectCommand) {
            updateAnswerCommand(true);
        }

        refreshScreen();
    }

    private void setItemChecked(MenuItem item, boolean checked)
    {
        // Disabled rows, including the title row and excluded entries, never change their checked
        // state.
        if (!item.enabled) return;

        item.highlighted = checked;
        if (!checkboxMode) return;

        if (checkedIcon != null && uncheckedIcon != null) {
            item.setLeftIcon(item.highlighted ? checkedIcon : uncheckedIcon);
        } else {
            // Without images, mark the checked item with a text prefix
            String title = item.title.text;
            if (item.highlighted) {
                // The guard stops the prefix from piling up over repeated calls: "Yes" becomes ">>
                // Yes" once, and unchecking removes exactly the three prefix characters.
                if (!title.startsWith(">> ")) {
                    item.title.text = ">> " + title;
                }
            } else {
                if (title.startsWith(">> ")) {
                    item.title.text = title.substring(3);
                }
            }
        }
    }

    /**
     * Rebuilds all rows from the element, marking entries chosen in referenced answers as
     * excluded, and totals the rows' height. Checked flags are carried over by row name from the
     * rows being replaced.
     */
    public final synchronized void rebuildItems()
    {
        int width = getRowTextWidth();
        System.out.println("SvengChoice createItems!");
    	// Stays empty only when there is no element; otherwise it takes the attribute value, and a
    	// missing attribute gives null and no exclusion list.
    	String excludeFrom = "";
    	String generateFrom = null;
        if(this.element != null )
        {
            generateFrom = this.element.getAttribute("generate-from-answer");
            excludeFrom=this.element.getAttribute("exclude-from-answer");
            System.out.println("SvengChoice generate_from: " + generateFrom);
            
            System.out.println("ToDo!!!");
        }

        String exclude_generated_from_list[] = null;
        if(excludeFrom != null)
        {
            exclude_generated_from_list = SessionController.splitString(excludeFrom, ",");
        }
        
        // The height is recomputed from zero as each new row is laid out.
        super.itemsHeight = 0;
        if (this.element == null) {
            super.items = new MenuItem[0];
            return;
        }

        if(exclude_generated_from_list != null){
            System.out.println("FETCHING EXCLUSION ITEMS BASED ON: " + exclude_generated_from_list);
            for(int i=0;i<exclude_generated_from_list.length;i++){
                System.out.println("exclude_generated_from_list: " + exclude_generated_from_list[i]);
            }
        }
        
        Vector excludedItems = collectExcludedItems(exclude_generated_from_list);

        // Mark the items that were selected in the referenced answers
        for (int a=0; a<element.items.length; a++)
       {
           MenuEntry generated_obj = element.items[a];
           generated_obj.excluded = false;
           for(int b=0;b<excludedItems.size();b++)
           {
        	   MenuEntry excludedEntry = (MenuEntry) excludedItems.elementAt(b);

        	   // Entries are matched by numeric value, not by object, since excluded entries
        	   // belong to other questions.
        	   if((Integer.parseInt(generated_obj.name ) == Integer.parseInt(excludedEntry.name ) ))
			   {
				   System.out.println("MATCH Should EXCLUDE ID: " + Integer.parseInt(generated_obj.name ));
				   
				   generated_obj.excluded=true;
				   break;
			   }
           }

       }
        
        
        // One row per entry, plus one when the title is shown inline.
        MenuItem[] values = new MenuItem[element.items.length + (inlineTitle ? 1 : 0)];
        int titleRows = 0;
        if (inlineTitle) {
            // Add the title as the first element in the choice
            values[0] = new MenuItem("title", "");
            values[0].enabled = false;
            values[0].setHint(resolveStyle(element.prompt, getStyleName()));
            values[0].applyStyle(getStyles(), getStyleName());
            values[0].layout(width);
            
            // The title row is looked up by the fixed name "title", just as entry rows are looked
            // up by their entry name.
            MenuItem old_item = findItem("title");
            if(old_item != null)
                values[0].highlighted = old_item.highlighted;
            
            itemsHeight += values[0].rowHeight;
            ++titleRows;
        }
        for (int i = titleRows; i < values.length; i++) {
            MenuEntry entry = element.items[i - titleRows];
            values[i] = new MenuItem(entry, null, this.styles, shortcutsEnabled ? entry.shortcutKeys : null, getStyleName());
            // Rows start from the entry's own state; a failed "if" condition or an exclusion can
            // only disable them further.
            values[i].enabled = entry.enabled;
            values[i].focusable = entry.enabled;
            // Disable items whose condition fails
            if (listener != null) {
                // Conditions are evaluated only when a listener is present; otherwise they have no
                // effect.
                if (entry.getProperty("if") != null) {
                    if (!listener.evaluate(entry.getProperty("if"))) {
                        values[i].enabled = false;
                        values[i].focusable = false;
                    }
                }
            }
            if(entry.excluded)
            {
            	 values[i].enabled = false;
                 values[i].focusable = false;
            }
            
            // With inlineAlt, an entry without a hint shows its title in the hint slot instead.
            if (inlineAlt && entry.hint.length() == 0) {
                values[i].setHint(resolveStyle(entry.title, getStyleName()));
                values[i].setTitle("");
            }
            values[i].applyStyleWithState(getStyles(), entry, getStyleName(), isUiDisabled());
            // Check if there is an icon for this item
            values[i].setLeftIcon(getStyles().getImageSprite(entry.iconPath));
            // Lay out the item
            values[i].layout(width);
            
            
            // Keeps the user's check across rebuilds, for example when another answer changes the
            // exclusions.
            MenuItem old_item = findItem(entry.name);
            if(old_item != null)
                values[i].highlighted = old_item.highlighted;
            
            // Applies the icon or prefix for the carried-over state; disabled rows are skipped by
            // setItemChecked.
            setItemChecked(values[i], values[i].highlighted);
            
            itemsHeight += values[i].rowHeight;
        }
        // The rows are assigned only after the loop, so the old rows stay in place while the new
        // ones are built.
        super.items = values;
    }
    
    /**
     * Collects the entries chosen in the last answers of the referenced questions. Only FormInfo
     * answers of type 37 or 45 and ChoiceElement answers of type 10 contribute; any other case is
     * logged and skipped.
     */
    private Vector collectExcludedItems(String[] exclusion_list_ids_as_array)
    {
    	Vector excludedItems = new Vector();
        if(exclusion_list_ids_as_array != null)
        {
            for(int i=0;i< exclusion_list_ids_as_array.length;i++) {

                // Each id names another question whose stored answer supplies entries to exclude.
                PropertyObject base_ex_obj = this.styles.getObject(exclusion_list_ids_as_array[i]);

                if(base_ex_obj == null)
                {
                    Log.print("Exclude base_ex_obj not found!");
                }
                else if(base_ex_obj instanceof FormInfo)
                {
                    System.out.println("Exclusion ContentObject is MultiChoiceInput");

                    FormInfo mci = (FormInfo) base_ex_obj;

                    if(mci.lastAnswer != null)
                    {
                        // A type 37 answer holds several packets; only type 45 packets contribute,
                        // and only entries whose flag is set.
                        if(mci.lastAnswer.getType() == 37)
                        { // Packets holding several answers: go through all of them and compile an exclusion list
                            Packet[] tdp_array = mci.lastAnswer.children;
                            for(int tdps=0;tdps<tdp_array.length;tdps++){
                                TypedDataPacket tdp = (TypedDataPacket) tdp_array[tdps];

                                if(tdp.getType() == 45)
                                {
                                    int[] answerIds = tdp.intValues;

                                    for(int fs=0;fs<answerIds.length;fs++)
                                    {
                                        int answer_id = tdp.intValues[fs];

                                        boolean answer_selected = tdp.flags[fs];

                                        if(answer_selected)
                                        {
                                            String refid = tdp.key;

                                            System.out.println("refid: " + tdp.key + "");
                                            // An empty key gives no question to look up, so these
                                            // selections are skipped.
                                            if(refid == null || refid.length() == 0)
                                            {
                                                System.out.println("Exclude createItems refid is null or empty! for answer id: " + tdp.key + "");
                                            }
                                            else
                                            {
                                                String[] split_refid = SessionController.splitString(refid, ".");

                                                // Only the last dotted segment of the key is kept
                                                // and is joined to this element's package name; for
                                                // key "a.b.c" the lookup name is the package name
                                                // plus ".c".
                                                refid = split_refid[split_refid.length -1];

                                                String base_qid = Survey.getPackageName(element.name) + "." + refid;
                                                FormInfo refMci = (FormInfo)this.styles.getObject(base_qid);
                                                if(refMci == null)
                                                {
                                                    System.out.println("Exclude createItems mci is null! for base_qid: " + base_qid + "");
                                                }
                                                else
                                                {
                                                    // answer_id is the value of a flagged selection,
                                                    // looked up among the items of the question named by
                                                    // the packet key.
                                                    PropertyObject obj = refMci.findItem(answer_id);

                                                    excludedItems.addElement(obj);
                                                }
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    System.out.println("Unsupported packet! in content item exclusion logic. Packet is of type: " + mci.lastAnswer.getType() + ", for CO: " + mci.name);
                                }
                            }
                        }
                        else if(mci.lastAnswer.getType() == 45)
                        { // A packet with a single answer: add its selections to the exclusion list
                            int[] options = mci.lastAnswer.getSelectedAnswers();

                            for (int a=0; a < options.length; ++a) {
                                // A selection is added only when the question has an item with
                                // that value.
                                for (int b=0; b < mci.items.length; ++b) {
                                    MenuEntry item = mci.items[b];
                                    if (Integer.parseInt(item.name) == options[a]) {
                                        excludedItems.addElement(mci.findItem(options[a]));
                                    }
                                }
                            }
                        }
                        else
                        {
                            System.out.println("Unsupported packet! in content item exclusion logic. Packet is of type: " + mci.lastAnswer.getType() + ", for CO: " + mci.name);
                        }
                    }
                }
                else if(base_ex_obj instanceof ChoiceElement)
                {
                    System.out.println("Exclusion ContentObject is ChoiceInput");

                    ChoiceElement ci = (ChoiceElement) base_ex_obj;

                    if(ci.lastAnswer == null)
                    {
                        System.out.println("lastanswer is null!");
                    }
                    else if(ci.lastAnswer.getType() == 10)
                    {
                        TypedDataPacket tdp = ci.lastAnswer;
                        int[] sel_answers_ids = tdp.getSelectedAnswers();
                        if(sel_answers_ids.length == 0)
                        {
                            System.out.println("Selected answers is empty!");
                        }
                        for(int sai=0;sai<sel_answers_ids.length;sai++)
                        {
                            for (int b=0; b < ci.items.length; ++b) {
                                MenuEntry item = ci.items[b];
                                if (Integer.parseInt(item.name) == sel_answers_ids[sai]) {
                                    // Entries come from getItemForKey here, but the same value
                                    // check as for FormInfo applies first.
                                    excludedItems.addElement(ci.getItemForKey(sel_answers_ids[sai]));
                                }
                            }
                        }
                    }
                    else
                    {
                        System.out.println("Unsupported packet! in content item exclusion logic. Packet is of type: " + ci.lastAnswer.getType() + ", for CO: " + ci.name);
                    }
                }
                else
                {
                    System.out.println("Unsupported content item to fetch exclusion items from, it is of type: " + base_ex_obj.getType() + "");
                }
            }
        }
        
        return excludedItems;
    }
    
    /**
     * Returns true once any row can take focus; rows disabled by entry state, a failed condition
     * or exclusion are not focusable.
     */
    public final boolean hasVisibleItems()
    {
    	for(int i=0;i<items.length;i++)
    	{
    		if(this.items[i].focusable)
    		{
    			return true;
    		}
    	}
    	Log.print("MultiChoice does not contain any visible items!!!!!!!!!!");
    	return false;
    }
    
    public final boolean isGeneratedQuestionWithNoGeneratedChoices()
    {
    	boolean generated_answers = false;
    	
    	// True only when the attribute is set and itemList and items have the same length.
    	if(this.element.getAttribute("generate-from-answer") != null)
    	{
    		
    		if(this.element.itemList.length == this.element.items.length)
    		{
    			generated_answers = true;
    		}
    		
    	}
    	
    	return generated_answers;
    }

    public final void onKeyPress(int keyId, int amount)
    {
        if (numSelect && keyId > 0 && items != null && !uiDisabled) {
            char c = (char)keyId;
            // Key '1' maps to item 0; '3' maps to item 2, which is row 3 when the title row is
            // present. Keys below '1' give a negative index and fall through.
            int index = c - '1';
            // The item count excludes the title row, so only existing entries, at most nine, can
            // be reached.
            if (index >= 0 && index < items.length - (inlineTitle ? 1 : 0)) {
                if (inlineTitle) {
                    super.selectedIndex = index + 1;
                } else {
                    super.selectedIndex = index;
                }
                // The key is consumed even when there is no target to run.
                if (super.selectedTarget != null) {
                    runActions(super.selectedTarget);
                }
                return;
            }
        }

        // Keys not taken for numeric selection go to the default handling.
        super.onKeyPress(keyId, amount);
    }

    public final void onKeyRelease(int x, int y)
    {
        super.onKeyRelease(x, y);
    }

    public final String resolve(String expr)
    {
        // "isselected" compares its argument with the current value as strings and returns "true"
        // or "false"; with value 4, "4" gives "true" but "04" gives "false". A missing argument
        // gives null.
        if (expr.startsWith("isselected")) {
            String val = ResourceCache.getArgument(expr, 0);
            if (val == null) return null;
            return String.valueOf(String.valueOf(getSelectedValue()).equals(val));
        }
        return super.resolve(expr);
    }

    public final boolean isAnswerValid()
    {
        // Without a select command any state is accepted, even when no value is selected.
        if (hasSelectCommand && currentAnswerValue() == -1) return false;
        return true;
    }

    public final void applyAnswer(TypedDataPacket lastAnswer, PropertyObject obj)
    {
        if(lastAnswer == null)
        {
        	Log.print("AnswerPacket is null");
        	return;
        }
        ChoiceElement choice = null;
        if(obj instanceof ChoiceElement)
        {
            choice = (ChoiceElement) obj;
        }
        
        // Only type 10 answers for a ChoiceElement are applied; anything else leaves the selection
        // unchanged.
        if(choice != null && lastAnswer.getType() == 10)
        {
            for (int i = 0; i < choice.items.length; ++i) {
                MenuEntry item = choice.items[i];
                if (lastAnswer.isSet(Integer.parseInt(item.name))) {
                    // Each selectValue unchecks the other rows, so when several values are set,
                    // the last one in item order is the one that ends up selected.
                    selectValue(Integer.parseInt(item.name));
                }
            }
        }
    }
}
