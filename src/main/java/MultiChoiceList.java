/*
 * Shows a form's choices as a checkable list, enforces the form's selection limits and turns the
 * checked rows into an answer packet. rebuildItems builds the rows from the form's items, or first
 * regenerates those items from answers stored on other forms, marks choices already picked
 * elsewhere as excluded, shuffles once when asked and carries each row's checked state over from
 * the previous rows. Checks made by actions, reverts and rebuilds go through setItemChecked, which
 * applies the single_choice and max_select rules, draws the check mark and shows or hides the
 * choice-answer command by the result of validateSelection. runAction maps select, save and revert
 * actions onto these, and getAnswerPacket reads the row flags back either as one flat answer or
 * grouped by source question.
 */
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

/**
 * Checkbox list over the items of a FormInfo. When inlineTitle is set, row 0 is a disabled title
 * row, so row index i+1 matches content.items[i] and index i of every flag array from
 * getSelectedFlags.
 */
public final class MultiChoiceList extends ItemListMenu {

    /**
     * Left icon of a checked row; when this or uncheckedImage is null, rows show their state with
     * a ">> " title prefix instead. Both are loaded in applyStyles.
     */
    private SpriteWidget checkedImage;

    private SpriteWidget uncheckedImage;

    /**
     * The form whose items become rows; rebuildItems may replace content.items with generated
     * entries and shuffle that array in place, and getAnswerPacket stores its grouped result in
     * content.lastAnswer.
     */
    public FormInfo content;

    /**
     * Snapshot of the row flags taken at the end of the constructor and restored by the __revert
     * action.
     */
    public boolean[] initialFlags;

    /**
     * Set once in the constructor from the inline-title-flag style property, false when the
     * property is absent.
     */
    public boolean inlineTitle;
    /**
     * Name of a command shown only while validateSelection(false) passes; read from the
     * choice-answer-cmd style on every rebuild, and null leaves the commands untouched.
     */
    private String choiceAnswerCmd = null;
    /**
     * Lower bound on checked rows, taken from min_select; 0 when the property is missing or not a
     * number, and forced to 0 when no row is selectable.
     */
    private int minSelect = 0;
    /**
     * Upper bound taken from max_select; Integer.MAX_VALUE when missing or not a number, which
     * turns the limit off. Every rebuild overwrites the initializer value.
     */
    private int maxSelect = 1;
    /**
     * True until the first applyStyles call, the only call that may switch scrolling on.
     */
    private boolean firstLoad = true;

    /**
     * The ticker is set to the form title first and then settled by inlineTitle below.
     */
    public MultiChoiceList(final FormInfo inputListChoice, final ContentLoader loader, final Timer uiTimer) {
        super(inputListChoice, loader, uiTimer, inputListChoice.subtitle);

        this.content = inputListChoice;

        // Since this is an inputlist we want the input nodes title to be displayed
        super.setTicker(inputListChoice.title);

        // A missing property gives false. With an inline title the ticker is emptied and
        // setHidden(true) is called, while rebuildItems draws the title as row 0.
        this.inlineTitle = loader.getBoolProp("inline-title-flag", inputListChoice.style, false);

        if (this.inlineTitle) {
            super.setTicker("");
            super.setHidden(true);
        } else {
            super.setTicker(inputListChoice.title);
        }

        // Must run before the loop below, which reads content.items after rebuildItems may have
        // replaced it with generated entries.
        this.rebuildItems();

        int startingPos = ((inlineTitle) ? 1 : 0);
        for (int i=0; i < inputListChoice.items.length;i++) {
            // Copies each entry's own selected flag onto its row through the base class, shifted
            // one place past the title row; this path does not go through setItemChecked.
            super.setItemSelected(i+startingPos, inputListChoice.items[i].selected, true);

        }
        // Here we save the flagmask from the generated list so we can deploy our "undo" functionality
        this.initialFlags = this.getSelectedFlags();
    }

    /**
     * Loads the check sprites, then the base styles, then settles scrolling and the page scroll
     * images.
     */
    public final void applyStyles() {
        checkedImage = getStyles().getSpriteProp("checked-img", getStyleName());
        uncheckedImage = getStyles().getSpriteProp("unchecked-img", getStyleName());

        super.applyStyles();

        // A non-empty scroll-down-img lets only the first call turn scrolling on, and only when
        // scrollerY exists with a positive scroll limit; later calls leave scrolling as it is. An
        // absent or empty value turns scrolling off on every call.
        String scrollDownImgKey = getStyles().getProp("scroll-down-img", getStyleName());
        if (scrollDownImgKey != null && scrollDownImgKey.length() != 0) {
            if (firstLoad && scrollerY != null) {
                if (scrollerY.getScrollLimit() > 0) {
                    super.scrolling = true;
                }
            }
        } else {
            super.scrolling = false;
        }

        firstLoad = false;

        super.scrollUpImage = getImageStyle("page-scroll-up-img", false);
        super.scrollBottomImage = getImageStyle("page-scroll-down-img", false);
    }

    /**
     * Without generate-from-answer, the answer comes straight from the row flags. Otherwise items
     * are grouped by their genansqid, giving one child packet per source question in order of
     * first appearance, with choice ids and flags kept in item order. Example: genansqid A, B, A
     * with genanscid 3, 5, 7 and flags t, f, t gives A:[3,7]/[t,t] and B:[5]/[f]. The packet is
     * also stored in content.lastAnswer.
     */
    public final TypedDataPacket getAnswerPacket(final String inputListChoiceId) {
        System.out.println("SvengMultiChoice getAnswerPacket listChoiceId: " + this.content.name);

        if (this.content.getProperty("generate-from-answer") == null) {
            System.out.println("SvengMultiChoice listChoice.getProperty(SurveyObject.PROPERTY_GENERATE_FROM_QUESTION_ANSWER): " +
                        this.content.getProperty("generate-from-answer"));

            // Flat answer: one flag per data row in row order, built by the form's createAnswer;
            // this branch does not itself assign content.lastAnswer.
            return this.content.createAnswer(inputListChoiceId, this.getSelectedFlags());

        } else {
            System.out.println("SvengMultiChoice NOT!");

            // flagmask[i] lines up with content.items[i] because getSelectedFlags leaves out the title
            // row.
            boolean[] flagmask = this.getSelectedFlags();

            // Holds one Object[3] per source question, namely the question id, a Vector of choice
            // id strings and a Vector of Boolean flags, filled by addGeneratedChoice.
            Vector addedBaseQuestionIds = new Vector();

            for (int i=0; i<this.content.items.length;i++) {


                String genansqid = this.content.items[i].getProperty("genansqid");
                String genanscid = this.content.items[i].getProperty("genanscid");

                // Every item is added whether checked or not, so each group also carries its
                // unchecked choices with false flags.
                addGeneratedChoice(addedBaseQuestionIds, genansqid, genanscid, flagmask[i]);
            }

            Packet[] subquestionAnswerPackets = new Packet[addedBaseQuestionIds.size()];

            // iterate through every subquestion answer holder
            for (int groupIndex = 0; groupIndex < subquestionAnswerPackets.length; groupIndex++) {
                // Each genanscid must parse as an int, since buildGeneratedPacket converts it with
                // Integer.parseInt and a bad value throws NumberFormatException.
                subquestionAnswerPackets[groupIndex] = buildGeneratedPacket((Object[]) addedBaseQuestionIds.elementAt(groupIndex), inputListChoiceId);
            }


            // rebuildItems and getExclusionItems read the lastAnswer of the forms named in
            // generate-from-answer and exclude-from-answer, so storing the grouped answer here
            // makes it visible to lists that name this form.
            this.content.lastAnswer = new TypedDataPacket(inputListChoiceId, this.content.name, subquestionAnswerPackets);

            return this.content.lastAnswer;
        }
    }

    /**
     * Appends one choice to the holder for baseQuestionIdInput, creating that holder at the end of
     * the Vector when the id is new, so groups keep first-appearance order and choices keep call
     * order. The lookup is a linear scan comparing the stored id with equals.
     */
    private static final void addGeneratedChoice(final Vector addedBaseQuestionIds,
                                                 final String baseQuestionIdInput,
                                                 final String baseAnswerIdInput,
                                                 final boolean isFlagged) {
        // Find out if there already exists an answer holder with the same question id
        Object[] holder = null;

        for (int j = 0; j < addedBaseQuestionIds.size(); j++) {
            Object[] candidate = (Object[]) addedBaseQuestionIds.elementAt(j);
            String questionId = (String) candidate[0];

            if (questionId.equals(baseQuestionIdInput)) {
                holder = candidate;
                break;
            }
        }

        // No existing one found, create a new one!
        if (holder == null) {
            holder = new Object[3]; // First element is question id, second is a vector that will then contain all the anscid's, finally third is another vector which holds the flags (answer states)
            holder[0] = baseQuestionIdInput;
            holder[1] = new Vector();
            holder[2] = new Vector();

            addedBaseQuestionIds.addElement(holder);
        }

        // Add this entry
        ((Vector) holder[1]).addElement(baseAnswerIdInput);
        ((Vector) holder[2]).addElement(new Boolean(isFlagged));
    }

    /**
     * Turns one holder into a packet keyed by its question id with parallel int and boolean arrays
     * of equal length; for example holder "A", ["3","7"], [true,true] gives key "A", ints [3,7]
     * and flags [true,true]. A choice id that is not a decimal integer throws
     * NumberFormatException.
     */
    private static final TypedDataPacket buildGeneratedPacket(
            final Object[] subquestionAnswerHolder,
            final String inputListChoiceId) {
        TypedDataPacket newAnswerPacket;

        Vector answerIds = ((Vector) subquestionAnswerHolder[1]);
        Vector answerFlags = ((Vector) subquestionAnswerHolder[2]);

        int[] anscArray = new int[answerIds.size()];
        boolean[] flagArray = new boolean[anscArray.length];

        String answerId;

        for (int i = 0; i < anscArray.length; i++) {
            answerId = (String) answerIds.elementAt(i);
            anscArray[i] = Integer.parseInt(answerId);

            flagArray[i] = ((Boolean) answerFlags.elementAt(i)).booleanValue();
        }

        newAnswerPacket = new TypedDataPacket(inputListChoiceId,
                (String)subquestionAnswerHolder[0],
                anscArray,
                flagArray);
        return newAnswerPacket;
    }

    public final void runAction(final String text) {


        // Select and save are ignored while the UI is disabled or, with an inline title, while the
        // cursor is on row 0; revert checks neither condition.
        boolean menuItemVisible = ((!isUiDisabled()) && (!this.inlineTitle || super.selectedIndex != 0));

        // Matched by prefix, so any action text that starts with __select lands here.
        if (text.startsWith("__select")) {
            if (!menuItemVisible) return;

            MenuItem currentMenuItem = currentItem();
            if (currentMenuItem != null) {
                // Toggles through setItemChecked, so a check can be refused by max_select or can
                // clear other rows under single_choice; the repaint covers both outcomes.
                setItemChecked(currentMenuItem, !currentMenuItem.highlighted);
                UiCanvas.getInstance().repaintIfCurrent(this);
            }

        } else if (text.startsWith("__save")) {
            if (!menuItemVisible) return;

            // Sends the form, its item ids and the live row flags, indexed from the first data row
            // because getSelectedFlags leaves out the title row.
            getStyles().sendChoices(this.content, this.content.getItemIds(), this.getSelectedFlags());

        } else if (text.startsWith("__revert")) {
            // Each restored flag goes through setItemChecked, so the single_choice and max_select
            // rules apply again.
            this.setSelectedFlags(this.initialFlags);

        } else {
            super.runAction(text);
        }
    }


    /**
     * Null or empty rows give an empty array; otherwise there is one entry per row after the
     * title, so an inline title with four rows gives three flags read from rows 1 to 3.
     */
    public final boolean[] getSelectedFlags() {
        int startingPos = ((inlineTitle) ? 1 : 0);
        if (super.items == null || super.items.length == 0) return new boolean[0];

        boolean[] result = new boolean[super.items.length - startingPos];
        for (int i = 0; i < result.length; i++) {
            result[i] = super.items[i+ startingPos].highlighted;
        }
        return result;
    }


    /**
     * A null array changes nothing; a shorter array unchecks the remaining rows and extra entries
     * are ignored. Flags are applied in row order through setItemChecked, so the max_select count
     * for each row sees earlier rows already updated and later rows still in their old state.
     */
    public final void setSelectedFlags(final boolean[] flags) {
        if (flags == null) return;
        int startingPos = ((inlineTitle) ? 1 : 0);
        for (int i=0; i < super.items.length-startingPos; i++) {
            boolean flag = false;
            if (i < flags.length) flag = flags[i];
            setItemChecked(super.items[i + startingPos], flag);
        }
    }

    /**
     * single_choice holds comma-separated exclusive keys and is consulted only when checking.
     * Checking a listed key clears every other data row; checking any other key clears the listed
     * rows that are checked. For example, with single_choice "9" and keys 1, 2, 9, checking 9
     * unchecks 1 and 2, and checking 2 unchecks 9.
     */
    private void setItemChecked(MenuItem item, boolean checked){
        // During rebuildItems this runs before the new rows are installed, so the loops below and
        // the max_select count read the items array installed at that moment.
        if(content.getProperty("single_choice") != null && checked){
            int startingPos = ((inlineTitle) ? 1 : 0);
            String[] ids = SessionController.splitString(content.getProperty("single_choice"), ",");
            for(int r = 0; r < ids.length;r++){
                if(ids[r].equals(item.key)){
                    for(int z = 0; z < super.items.length-startingPos;z++){
                        if(!super.items[z+startingPos].key.equals(item.key)){
                            super.items[z+startingPos].highlighted = false;
                            // Cleared rows are redrawn with the same icon-or-prefix rule used for
                            // the item itself further down.
                            if (checkedImage != null && uncheckedImage != null) {
                                super.items[z+startingPos].setLeftIcon(super.items[z+startingPos].highlighted ? checkedImage : uncheckedImage);
                                } else {
                                    String rowTitle = super.items[z+startingPos].title.text;
                                    if (super.items[z+startingPos].highlighted) {
                                      if (!rowTitle.startsWith(">> ")) {
                                          super.items[z+startingPos].title.text = ">> " + rowTitle;
                                          }
                                    } else {
                                      if (rowTitle.startsWith(">> ")) {
                                          super.items[z+startingPos].title.text = rowTitle.substring(3);
                                          }
                                    }
                                    }
                        }
                    }
                }else {
                    for(int z = 0; z < super.items.length-startingPos;z++){
                        if(super.items[z+startingPos].key.equals(ids[r])){
                            if(super.items[z+startingPos].highlighted){
                                super.items[z+startingPos].highlighted = false;
                                if (checkedImage != null && uncheckedImage != null) {
                                                    super.items[z+startingPos].setLeftIcon(super.items[z+startingPos].highlighted ? checkedImage : uncheckedImage);
                                                } else {
                                                    String rowTitle = super.items[z+startingPos].title.text;
                                                    if (super.items[z+startingPos].highlighted) {
                                                      if (!rowTitle.startsWith(">> ")) {
                                                          super.items[z+startingPos].title.text = ">> " + rowTitle;
                                                          }
                                                    } else {
                                                      if (rowTitle.startsWith(">> ")) {
                                                          super.items[z+startingPos].title.text = rowTitle.substring(3);
                                                          }
                                                    }
                                                    }
                            }
                            
                        }
                    }
                }
            }
        }

        // The row is set first so that checkMaxSelect counts it; when the count then exceeds
        // maxSelect the check is undone and an alert shows. With max_select 2 and two rows
        // checked, a third check is refused.
        item.highlighted = checked;
        if(checked){
            if(!checkMaxSelect(true)){
                item.highlighted = false;
            }
        }
        // With both sprites the left icon shows the state; otherwise a ">> " prefix is added or
        // removed, and the startsWith tests keep it from being doubled or stripping real text.
        if (checkedImage != null && uncheckedImage != null) {
            item.setLeftIcon(item.highlighted ? checkedImage : uncheckedImage);
        } else {
            String title = item.title.text;
            if (item.highlighted) {
                if (!title.startsWith(">> ")) item.title.text = ">> " + title;
            } else {
                if (title.startsWith(">> ")) item.title.text = title.substring(3);
            }
        }

        // Keeps the choice-answer command in step with the selection just made, with alerts off.
        if (choiceAnswerCmd != null) {
            applyChoiceCommand(choiceAnswerCmd, validateSelection(false));
        }
    }

    /**
     * isCommandHidden equal to visible means the command is in the wrong state, so its visibility
     * flips and the commands refresh; when it already matches nothing is refreshed. A command that
     * findCommand cannot find is ignored.
     */
    private void applyChoiceCommand(final String cmdName, final boolean visible) {
        if (cmdName == null) return;
        ActionCommand cmd = findCommand(cmdName);
        if (cmd != null && isCommandHidden(cmd) == visible) {
            setCommandVisible(cmd, visible);
            refreshCommands();
        }


    }

    /**
     * Rebuilds the limits, items and rows from content and from other forms' answers;
     * synchronized, so two rebuilds of the same list cannot interleave.
     */
    public final synchronized void rebuildItems() {
        String generate_from = "empty";
        String exclude_from = "";
        if (content != null) {
            generate_from = content.getProperty("generate-from-answer");
            exclude_from = content.getProperty("exclude-from-answer");
        }
        System.out.println("SvengMultiChoiceList createItems:generate_from: " + generate_from);

        int rowWidth = getRowTextWidth();

        super.itemsHeight = 0;

        // Reset before parsing so that dropping min_select from the form returns the bound to 0; a
        // missing property makes parseInt throw and the catch keeps the default.
        minSelect = 0;
        try{
            minSelect = Integer.parseInt(content.getProperty("min_select"));
        }catch(Exception e){
        }

        // Same pattern as min_select, with no limit as the default.
        maxSelect = Integer.MAX_VALUE;
        try{
            maxSelect = Integer.parseInt(content.getProperty("max_select"));
        }catch(Exception e){
        }

        choiceAnswerCmd = styles.getProp("choice-answer-cmd", getStyleName());

        // Evaluated against the rows installed before this rebuild; setItemChecked updates the
        // command again as each new row is built.
        if (choiceAnswerCmd != null) {
            applyChoiceCommand(choiceAnswerCmd, validateSelection(false));
        }


        // Without a form the list gets an empty rows array and nothing further is built.
        if(this.content == null){
            super.items = new MenuItem[0];
            System.out.println("listChoice is null returning!!!");
            return;
        }
        MenuEntry entries_array[] = this.content.items;
        String baseExclusionObjectIds[] = null;

        if (exclude_from != null) baseExclusionObjectIds = SessionController.splitString(exclude_from, ",");


        // generate-from-answer lists form ids separated by commas, read in order, and their
        // answers replace content.items; forms that are missing or not a FormInfo are logged and
        // skipped, and forms with no last answer add nothing.
        if (generate_from != null) {
            System.out.println("generate_from: " +
                        generate_from);
            String query_obj_ids[] = SessionController.splitString(generate_from, ",");
            // Computed once for the whole generation; the marking step further down computes it
            // again.
            Vector exclusionItems = getExclusionItems(baseExclusionObjectIds);
            Vector baseGeneratedEntries = new Vector();
            for (int i=0; i<query_obj_ids.length; i++) {
                PropertyObject base_obj = styles.getObject(query_obj_ids[i]);
                System.out.println("base_obj.id: " + query_obj_ids[i] + ", found: " + base_obj);
                if (base_obj == null) {
                    Log.print("generate_from object not found");
                } else if (base_obj instanceof FormInfo) {
                    FormInfo gensurveyObj = (FormInfo) base_obj;

                    if (gensurveyObj.lastAnswer != null) {

                        // A type 37 answer carries child packets; only type 45 children are read,
                        // each holding parallel intValues and flags plus a key that names the
                        // answered question.
                        if (gensurveyObj.lastAnswer.getType() == 37) {

                            Packet[] inputPackets = gensurveyObj.lastAnswer.children;

                            for (int j = 0; j < inputPackets.length; j++) {
                                TypedDataPacket mciComplexContentItem = (TypedDataPacket) inputPackets[j];
                                if (mciComplexContentItem.getType() == 45) {

                                    for (int k = 0; k < mciComplexContentItem.intValues.length; k++) {

                                        int originatingContentItemId = mciComplexContentItem.intValues[k];

                                        if (mciComplexContentItem.flags[k]) {

                                            String refid = mciComplexContentItem.key;
                                            System.out.println("refid: " + mciComplexContentItem.key);

                                            // We need to get the reference to the question that was answered on a question in a previous inputForm by the user in order to be able to display its text
                                            if (refid != null && refid.length() != 0) {
                                                // Creating a new baseRefQuestion Id
                                                String[] split = SessionController.splitString(refid, ".");
                                                // The last dot-separated segment of the child key,
                                                // prefixed with the package part of content.name,
                                                // gives the id of the form whose choice was picked.
                                                String baseRefQuestionId = split[split.length - 1];
                                                baseRefQuestionId = Survey.getPackageName(content.name) + "." + baseRefQuestionId;
                                                System.out.println("Retrieving multichoiceinput contentitem from base_qid: "
                                                        + baseRefQuestionId);
                                                FormInfo mci = (FormInfo) styles.getObject(baseRefQuestionId);
                                                if (mci == null) {
                                                    System.out.println("createItems mci is null! for base_qid: " + baseRefQuestionId);
                                                    continue;
                                                }

                                                // The flagged value is a choice id of that form, and
                                                // its entry supplies the title, icon, keys, style
                                                // and hint for the copy.
                                                MenuEntry origin_item = mci.findItem(originatingContentItemId);

                                                String inherited_generate_qid = origin_item.getProperty("genansqid");
                                                origin_item.getProperty("genanscid");

                                                if (inherited_generate_qid != null && inherited_generate_qid.length() > 0) {
                                                    System.out.println("TODO! Implement recursive method for finding out the base question id and choice.");
                                                }

                                                boolean entryAlreadyExists = false;

                                                // We need to create a new MenuEntry from the old and add it here
                                                MenuEntry tmp_entry = new MenuEntry((short) baseGeneratedEntries.size());
                                                tmp_entry.title = origin_item.title;
                                                tmp_entry.iconPath = origin_item.iconPath;
                                                tmp_entry.shortcutKeys = origin_item.shortcutKeys;
                                                tmp_entry.style = origin_item.style;
                                                tmp_entry.hint = origin_item.hint;

                                                // genansqid and genanscid record where the copy came
                                                // from; getAnswerPacket groups by them and the
                                                // exclusion test below compares both, so exclusion
                                                // entries lacking either property never match.
                                                String matchQuestion = Survey.getSimpleName(content.name) + "." + refid;
                                                String matchChoiceId = origin_item.name;
                                                tmp_entry.setProperty("genansqid", matchQuestion);
                                                tmp_entry.setProperty("genanscid", origin_item.name);

                                                for (int m = 0; m < exclusionItems.size(); m++) {
                                                    MenuEntry a_entry = (MenuEntry) exclusionItems.elementAt(m);
                                                    String aMatchQuestionId = a_entry.getProperty("genansqid");
                                                    String aMatchChoiceId = a_entry.getProperty("genanscid");

                                                    if (matchQuestion.equals(aMatchQuestionId) &&
                                                            matchChoiceId.equals(aMatchChoiceId)) {
                                                        entryAlreadyExists = true;
                                                        System.out.println("Skipping item with matchQuestion: " + matchQuestion + ", matchChoiceId: " + matchChoiceId + " Text: " + origin_item.hint);
                                                        break;
                                                    }
                                                }

                                                // The copy is kept only when no exclusion entry has
                                                // the same question and choice ids.
                                                if (!entryAlreadyExists) baseGeneratedEntries.addElement(tmp_entry);

                                            } else {
                                                System.out.println("createItems refid is null or empty! for answer id: " + mciComplexContentItem.key);
                                            }
                                        }
                                    }

                                } else {
                                    System.out.println("Unsupported packet! in content item generation logic.");
                                }
                            }

                        } else { // Generating from any normal type of answer

                            // we iterate through the present content items in the source question
                            for (int j=0; j<gensurveyObj.items.length; j++) {

                                // Choices marked autogen-exclude are never copied, and only
                                // choices set in the source's last answer are considered. Source item names
                                // must be numeric.
                                boolean nodeRestricted = gensurveyObj.items[j].getBooleanProperty("autogen-exclude", false);

                                // We check that the answer is set in the source question
                                if (gensurveyObj.lastAnswer.isSet(Integer.parseInt(gensurveyObj.items[j].name)) &&
                                        !nodeRestricted) {
                                    // We need to create a new MenuEntry from the old and add it here
                                    MenuEntry tmp_entry = new MenuEntry((short) baseGeneratedEntries.size());
                                    tmp_entry.title = gensurveyObj.items[j].title;
                                    tmp_entry.iconPath = gensurveyObj.items[j].iconPath;
                                    tmp_entry.shortcutKeys = gensurveyObj.items[j].shortcutKeys;
                                    tmp_entry.style = gensurveyObj.items[j].style;
                                    tmp_entry.hint = gensurveyObj.items[j].hint;

                                    // Copies from a plain answer point to the source form by its
                                    // simple name, unlike the type 37 branch which uses the child
                                    // key, and no exclusion test is made in this branch.
                                    String matchQuestionId = Survey.getSimpleName(content.name) + "." + Survey.getSimpleName(gensurveyObj.name);
                                    tmp_entry.setProperty("genansqid", matchQuestionId);
                                    tmp_entry.setProperty("genanscid", gensurveyObj.items[j].name);

                                    System.out.println("setting id of item " + baseGeneratedEntries.size() + " to " + tmp_entry.name);
                                    baseGeneratedEntries.addElement(tmp_entry);
                                }
                            }
                        }
                    }
                } else {
                    Log.print("generate_from obj is of unsupported type");
                }
            }


            // Adding possible hardcoded default entries to the list
            for (int i=0; i<this.content.itemsAlias.length; i++) {
                // Alias entries go after the generated copies with genansqid built from this
                // form's simple name twice; they are tagged and added as the same objects, not
                // copies, so they return on every rebuild.
                String matchQuestionId = Survey.getSimpleName(content.name)
                        + "." + Survey.getSimpleName(content.name);
                this.content.itemsAlias[i].setProperty("genansqid", matchQuestionId);

                this.content.itemsAlias[i].setProperty("genanscid", this.content.itemsAlias[i].name);

                baseGeneratedEntries.addElement(this.content.itemsAlias[i]);
            }

            // content.items becomes the generated copies followed by the aliases;
            // isGeneratedQuestionWithNoGeneratedChoices depends on this when it compares the two
            // lengths.
            entries_array = new MenuEntry[baseGeneratedEntries.size()];

            // Adding the generated ContentItem's
            for (int i=0; i<baseGeneratedEntries.size(); i++) {
                entries_array[i] = (MenuEntry) baseGeneratedEntries.elementAt(i);
            }

            // Lastly we need to update our listChoice with the new values we've generated
            this.content.items = entries_array;
        }

        // Entries whose numeric name matches an exclusion entry get checked=true and are disabled
        // further down. Every rebuild sets the flag anew, so it follows the current answers.
        Vector exclusionItems = this.getExclusionItems(baseExclusionObjectIds);

        // Mark every item that appears among the exclusion items
        for (int i=0; i<this.content.items.length; i++) {
            MenuEntry originatingEntry = this.content.items[i];
            originatingEntry.excluded = false;
            for (int j=0; j<exclusionItems.size(); j++) {
                // Names compare as integers, so "07" matches "7"; a non-numeric name on either
                // side throws NumberFormatException.
                if (Integer.parseInt(originatingEntry.name) ==
                        Integer.parseInt(((MenuEntry)exclusionItems.elementAt(j)).name)) {
                    originatingEntry.excluded = true;
                    break;
                } 
            }
        }

        // The shuffle happens once per form: ready is set afterwards, so later rebuilds keep the
        // first order. anchor lists item names that keep their positions.
        if (this.content.getProperty("randomize") != null &&
                this.content.getProperty("randomize").equals("1") &&
                !this.content.ready) {

            if (this.content.getProperty("anchor") != null) {
                String[] anchors = SessionController.splitString(this.content.getProperty("anchor"), ",");
                // randomizeItems swaps entries inside the very array that entries_array refers to,
                // so the rows built below follow the shuffled order.
                content = randomizeItems(content, anchors);
                this.content.ready = true;
            } else {
                String[] anchors = new String[]{};
                content = randomizeItems(content, anchors);
                this.content.ready = true;
            }
        }
        // One row per entry, plus the title row when inlineTitle is set.
        int entryCount = entries_array.length;
        MenuItem itemsTmp[] = new MenuItem[entryCount + ((this.inlineTitle) ? 1 : 0)];

        int startingindex = 0;

        if (this.inlineTitle) {
            // The title row has key "title", is disabled and shows the form title as its hint; its
            // highlighted flag carries over from the previous title row.
            itemsTmp[0] = new MenuItem("title", "");
            // Making sure it is not selectable
            itemsTmp[0].enabled = false;
            itemsTmp[0].setHint(resolveStyle(this.content.title, this.getStyleName()));
            itemsTmp[0].applyStyle(this.getStyles(), this.getStyleName());
            itemsTmp[0].layout(rowWidth);
            MenuItem preselectedTitle = this.findItem("title");
            if (preselectedTitle != null) itemsTmp[0].highlighted = preselectedTitle.highlighted;

            this.itemsHeight += itemsTmp[0].rowHeight;

            startingindex++;
        }
        // Rows whose name appears in any mandatory-answers group get the title colour from
        // bat-mandatory-sel-txt-clr.
        String mandatoryIds[] = getMandatoryAnswerIds();
        int alertClr = getStyles().getColorProp("bat-mandatory-sel-txt-clr", this.getStyleName(), 0xcccccc);


        // select-from-answer names one form whose selected answer ids become checked rows here; a
        // missing form or one without an answer leaves intValues null and selects nothing extra.
        String selectFromAnswer = this.content.getProperty("select-from-answer");

        int[] intValues = null;

        if(selectFromAnswer != null){
            PropertyObject base_obj = styles.getObject(selectFromAnswer);

            if(base_obj != null && base_obj instanceof FormInfo){

                FormInfo simpleSurvObj = (FormInfo) base_obj;

                if(simpleSurvObj.lastAnswer != null){

                    intValues = simpleSurvObj.lastAnswer.getSelectedAnswers();

                }
            }
        }




        for (int i=startingindex; i < itemsTmp.length; i++) {
            MenuEntry originatingEntry = entries_array[i-startingindex];
            // The row key is the entry name parsed as an int, so every entry name must be numeric.
            MenuItem row = itemsTmp[i] = new MenuItem(
                    Integer.parseInt(originatingEntry.name),
                    originatingEntry.title);

            // Enabled and focusable both start from the entry's enabled flag, then a false
            // if-expression or an exclusion turns them off; the if test runs only when a listener
            // is set.
            itemsTmp[i].enabled = originatingEntry.enabled; // save the enabled state
            itemsTmp[i].focusable = originatingEntry.enabled;

            // If event uses if-statement and it evaluates to false we disable it
            if(listener != null){
                if(originatingEntry.getProperty("if") != null){
                    if(!listener.evaluate(originatingEntry.getProperty("if"))){
                        itemsTmp[i].enabled = false;
                        itemsTmp[i].focusable = false;
                    }
                }
            }

            if(originatingEntry.excluded){
                itemsTmp[i].enabled = false;
                itemsTmp[i].focusable = false;
            }

            itemsTmp[i].setTitle(resolveStyle(row.title.text, this.getStyleName()));
            itemsTmp[i].title.setFont(getTextFont());
            itemsTmp[i].title.color = getTextColor();
            itemsTmp[i].setRightIcon(getStyles().getImageSprite(originatingEntry.iconPath));
            itemsTmp[i].applyStyle(this.getStyles(), this.getStyleName());
            itemsTmp[i].layout(rowWidth);
            // set the selected state initially.
            // Indexed by name (String)
            MenuItem previous = this.findItem(String.valueOf(Integer.parseInt(originatingEntry.name)));
            if (previous != null) itemsTmp[i].highlighted = previous.highlighted;


            // Passing through setItemChecked draws the icon or prefix for the new row, and a
            // carried-over check can still be refused by max_select.
            setItemChecked(itemsTmp[i], itemsTmp[i].highlighted);

            // Commands for which createCommand returns null are dropped and the array trimmed;
            // three extra keys with the second giving null leave two options.
            ActionCommand[] opts = new ActionCommand[originatingEntry.extraKeys.length];
            int counter = 0;
            for (int j=0; j < originatingEntry.extraKeys.length; j++) {
                opts[counter] = styles.createCommand(originatingEntry.extraKeys[j], originatingEntry.extraValues[j]);
                if (opts[counter] != null) counter++;
            }

            itemsTmp[i].options = new ActionCommand[counter];
            System.arraycopy(opts, 0, itemsTmp[i].options, 0, counter);

            // Only focusable rows add to itemsHeight; the title row is always counted.
            if (itemsTmp[i].focusable) this.itemsHeight += itemsTmp[i].rowHeight;

            // Matched as strings against the unparsed name, so here "07" does not match "7".
            if (mandatoryIds != null && mandatoryIds.length > 0) {
                for (int m=0; m < mandatoryIds.length; m++) {
                    String mid = mandatoryIds[m];
                    if (originatingEntry.name.equals(mid)) {
                        itemsTmp[i].title.color = alertClr;
                    }
                }
            }

            // Rows whose id is among the selected answers of select-from-answer are checked
            // through setItemChecked, after any carried-over state was applied.
            if(intValues != null){
                for(int n = 0; n < intValues.length;n++){
                    if(((Integer.parseInt(originatingEntry.name)) == intValues[n])){
                        itemsTmp[i].highlighted = true;
                        setItemChecked(itemsTmp[i], itemsTmp[i].highlighted);
                    }
                }
            }

        }

        // Rows are installed only now, after every setItemChecked call above.
        this.items = itemsTmp;

        boolean anyVisible = this.hasVisibleItems();
        // With no selectable row the minimum is dropped, so validateSelection cannot fail on
        // min_select for an empty list.
        if (!anyVisible) minSelect = 0;

    }
    
    /**
     * Returns the entries of choices already chosen in the listed forms. A null id list gives an
     * empty Vector. Forms not found, of another type, or with no last answer add nothing.
     */
    private Vector getExclusionItems(String[] baseExclusionObjectIds) {
        System.out.println("SvengMultiChoiceList: getExclusionItems()");
        Vector exclusionEntries = new Vector();
        if (baseExclusionObjectIds == null) return exclusionEntries;
        for (int i=0; i<baseExclusionObjectIds.length; i++) {
            PropertyObject base_ex_obj = styles.getObject(baseExclusionObjectIds[i]);
            if (base_ex_obj == null) {
                Log.print("Exclude base_ex_obj not found!");
                continue;
            }

            if (!(base_ex_obj instanceof FormInfo)) continue;

            FormInfo gensurveyObj = (FormInfo) base_ex_obj;

            if (gensurveyObj == null) System.out.println("The Source exclusion ContentObject with id: " + baseExclusionObjectIds[i] + ", is null!!!");

            // If a question hasn't been answered we have no choice exclusion item
            if (gensurveyObj.lastAnswer == null) continue;

            // Read as in rebuildItems: each flagged value of a type 45 child is looked up in the
            // form named by the last segment of the child key under this form's package.
            if (gensurveyObj.lastAnswer.getType() == 37) {

                Packet[] inputPackets = gensurveyObj.lastAnswer.children;

                for (int j = 0; j < inputPackets.length; j++) {

                    TypedDataPacket mciComplexContentItem = (TypedDataPacket) inputPackets[j];

                    if (mciComplexContentItem.getType() == 45) {

                        for (int k = 0; k < mciComplexContentItem.intValues.length; k++) {

                            int originatingContentItemId = mciComplexContentItem.intValues[k];



                            if (mciComplexContentItem.flags[k]) {

                                String refid = mciComplexContentItem.key;
                                System.out.println("refid: " + mciComplexContentItem.key);

                                // We need to get the reference to the question that was answered on a question in a previous inputForm by the user in order to be able to display its text
                                if (refid != null && refid.length() != 0) {
                                    // Creating a new baseRefQuestion Id
                                    String[] split = SessionController.splitString(refid, ".");
                                    String baseRefQuestionId = split[split.length - 1];
                                    baseRefQuestionId = Survey.getPackageName(content.name) + "." + baseRefQuestionId;

                                    FormInfo mci = (FormInfo) styles.getObject(baseRefQuestionId);
                                    if (mci == null) {
                                        System.out.println("Exclude createItems mci is null! for base_qid: " + baseRefQuestionId);
                                        continue;
                                    }

                                    exclusionEntries.addElement(mci.findItem(originatingContentItemId));

                                } else {
                                    System.out.println("Exclude createItems refid is null or empty! for answer id: " + mciComplexContentItem.key);
                                }
                            }
                        }
                    } else {
                        System.out.println("Unsupported packet! in content item generation logic.");
                    }
                }

            }
            else if (gensurveyObj.lastAnswer.getType() == 45) { // Generating from a MC input w/ or w/o single choice restriction

                // A plain type 45 answer adds the entry of each source item whose numeric name
                // equals a selected id.
                TypedDataPacket multipleChoice = gensurveyObj.lastAnswer;

                int[] selectedIds = multipleChoice.getSelectedAnswers();

                for (int z=0; z<selectedIds.length; z++) {
                    for (int y=0; y<gensurveyObj.items.length; y++) {
                        if (Integer.parseInt(gensurveyObj.items[y].name) ==
                                selectedIds[z]) {
                            MenuEntry entry = gensurveyObj.findItem(selectedIds[z]);
                            exclusionEntries.addElement(entry);
                            System.out.println("SvengMultiChoiceList adding exclusion item: " + Integer.parseInt(entry.name) +
                                    ", from input: " + gensurveyObj.name);
                        }
                    }
                }

            } else {
                System.out.println("Unsupported packet! in content item exclusion logic. Packet is of type: " + gensurveyObj.lastAnswer.getType());
            }
        }

        return exclusionEntries;
    }

    /**
     * True when at least one row is both focusable and enabled; the inline title row is disabled,
     * so it never counts. A log line is written when no row qualifies.
     */
    public final boolean hasVisibleItems() {
        boolean anyVisible = false;

        for (int i=0; i < this.items.length; i++) {
            // This action allows to skip invisible MenuItem's
            if (!this.items[i].focusable || !this.items[i].enabled) continue;

            anyVisible = true;
        }
        if(!anyVisible){
            Log.print("MultiChoice does not contain any visible items!!!!!!!!!!");
        }

        return anyVisible;
    }

    /**
     * After generation content.items is the generated copies followed by itemsAlias, so equal
     * lengths mean no copy was made: 2 aliases and 2 items gives true. Without
     * generate-from-answer the result is false.
     */
    public final boolean isGeneratedQuestionWithNoGeneratedChoices() {
        if (this.content.getProperty("generate-from-answer") != null &&
                this.content.itemsAlias.length == this.content.items.length) return true;

        return false;
    }

    /**
     * Shuffles the form's items array in place and returns the same form. Each non-anchored
     * position is swapped with a random position, redrawn until it is not an anchor index, so
     * anchored entries stay put. With items A, B, C, D and anchor D, D stays last while A, B and C
     * trade places among the first three slots.
     */
    private static FormInfo randomizeItems(FormInfo listChoiceObject, String[] anchors) {

        int numItems = listChoiceObject.items.length;
        MenuEntry[] tempItems = listChoiceObject.items;
        Random generator = new Random();

        int anchorIndexes[] = new int[anchors.length];

        // Finding the array indexes of each anchored item
        for (int a=0; a < anchorIndexes.length; a++) {
            for (int j=0; j < numItems; j++){
                // When a name occurs twice, the later index is the one kept.
                if (tempItems[j].name.equals(anchors[a])) anchorIndexes[a] = j;
            }
        }

        for (int i=0; i < numItems; i++) {
            boolean isAnchored = false;

            // checking if this is an anchored item
            for (int a=0; a < anchorIndexes.length; a++) {
                if (i == anchorIndexes[a]) isAnchored = true;
            }

            // Swap non-anchored items with a random non-anchored position
            if (!isAnchored) {
                int randomIndex;
                boolean anchorDrawn;
                do {
                    anchorDrawn = false;
                    randomIndex = generator.nextInt(numItems);
                    for (int a=0; a < anchorIndexes.length; a++) {
                        if (anchorIndexes[a] == randomIndex) anchorDrawn = true;
                    }
                } while (anchorDrawn);

                MenuEntry temp = tempItems[i];
                tempItems[i] = tempItems[randomIndex];
                tempItems[randomIndex] = temp;
            }


        }
        listChoiceObject.items = tempItems;

        return listChoiceObject;
    }


    /**
     * @param s the text to parse
     * @return the parsed value, or Integer.MIN_VALUE for invalid values
     */
    public static int parseIntSafe(String s) {
        int result;
        // Integer.parseInt also throws NumberFormatException for null, so a null string returns
        // Integer.MIN_VALUE as well.
        try {
            result = Integer.parseInt(s);
        } catch (NumberFormatException nfe) {
            result = Integer.MIN_VALUE;
        }
        return result;
    }

    /**
     * Runs min_select, max_select and mandatory-answers in that order and returns false at the
     * first failure, so at most one alert shows when showAlerts is true. With min_select 2 and one
     * row checked, the result is false and the min-select-txt message shows with $min replaced by
     * 2.
     */
    public final boolean validateSelection(final boolean showAlerts) {
        final FormInfo listChoiceObject = this.content;

        boolean result = true;


        {
            if (this.countSelected() < this.minSelect) {
                result = false;

                if (showAlerts) {
                    final String attr = "min-select-txt";
                    String template = styles.getStringProp(attr, this.getStyleName(), "You must select at least $min item");
                    String message = SessionController.replaceAll(template, "$min", Integer.toString(this.minSelect));

                    SessionController.showAlert(styles, message);
                }
            }
        }

        if (result == false) return result;

        // checkMaxSelect shows its own alert when showAlerts is set.
        result = checkMaxSelect(showAlerts);

        if (result == false) return result;

        {
			// Then we check whether a "mandatory"-flagged answerid is set.
            String mandatoryAnswers = listChoiceObject.getProperty("mandatory-answers");
            System.out.println("mandatoryAnswers: " + mandatoryAnswers);

            if (mandatoryAnswers == null || mandatoryAnswers.length() == 0) {
                result = true;
            } else {
                // Groups are separated by ":" and hold comma-separated ids inside optional
                // parentheses; every group must be met, and a group is met when any of its ids is
                // flagged. "(1,2):(5)" passes when 1 or 2 is flagged and 5 is flagged too.
                String[] groups = SessionController.splitString(mandatoryAnswers, ":");

                boolean[] groupsMet = new boolean[groups.length];
                for (int g = 0; g < groups.length; g++) {

                    boolean atleastoneanswer;
                    // Get the simple & pairwise comparisons from the parentheses
                    String groupText = SessionController.replaceAll(groups[g], "(", "");
                    groupText = SessionController.replaceAll(groupText, ")", "");


                    // We now have a pairwise comparison
                    String[] groupIds = SessionController.splitString(groupText, ",");

                    // A group with no ids counts as met.
                    if (groupIds == null || groupIds.length == 0) {
                        atleastoneanswer = true;
                    } else {
                        atleastoneanswer = false;
                        for (int idIndex = 0; idIndex < groupIds.length; idIndex++) {
                            // The groups are tested against content.lastAnswer, not against the live row
                            // flags. When content.lastAnswer is null, every non-empty group fails.
                            if (this.content.lastAnswer != null) {
                                TypedDataPacket inputPacket = this.content.lastAnswer;
                                for (int k = 0; k < inputPacket.intValues.length; k++) {
                                    if (!inputPacket.flags[k]) continue;

                                    //We can compare the two answer id's now
                                    int mandatoryAnswerId = Integer.parseInt(groupIds[idIndex]);

                                    if (mandatoryAnswerId == inputPacket.intValues[k]) {
                                            atleastoneanswer = true;
                                        System.out.println("COMPARISON MATCH!: atleastoneanswer: " + atleastoneanswer);

                                        break;
                                    }
                                }

                            }
                        }
                    }

                    groupsMet[g] = atleastoneanswer;

                }

				/** (boolean) checking that every group has at least one answer set */

                boolean allOrsSet = true;
                for (int g = 0; g < groups.length; g++) {
                    if (!groupsMet[g]) {
                        allOrsSet = false;
                        break;
                    }
                }

                result = allOrsSet;


            }

            // Show an alert if necessary to let the user know what she/he missed.
            if (showAlerts && !result) {
                String mandatoryAnswerTxt = "mandatory-select-txt";
                String msg = styles.getStringProp(
                        mandatoryAnswerTxt, this.getStyleName(), "You have not selected one of the mandatory grouped items.");
                SessionController.showAlert(styles, msg);

            }

        }

        return result;
    }

    /**
     * Fails only when the count exceeds maxSelect, so reaching the limit exactly passes; the $max
     * placeholder in max-select-txt is replaced by the limit.
     */
    private boolean checkMaxSelect(boolean showAlerts) {
		/** is more */
        if (this.countSelected() > this.maxSelect) {
            if (showAlerts) {
                final String attr = "max-select-txt";
                String template = styles.getStringProp(attr, this.getStyleName(), "You cannot select more than $max items");
                String message = SessionController.replaceAll(template, "$max", Integer.toString(this.maxSelect));

                SessionController.showAlert(styles, message);
            }
            return false;
        }
        return true;
    }



    /**
     * Flattens every mandatory-answers group into one array of id strings, so "(1,2):(5)" gives
     * "1", "2", "5"; returns null when the property is missing or empty or yields no ids.
     * rebuildItems uses the result to colour rows.
     */
    private String[] getMandatoryAnswerIds() {
        Vector idVector;
        String mandatoryAnswers = this.content.getProperty("mandatory-answers");
        String ids[] = null;

        idVector = new Vector();
        if (mandatoryAnswers == null || mandatoryAnswers.length() == 0) {
            idVector = null;
        } else {
            String[] groups = SessionController.splitString(mandatoryAnswers, ":");
            for (int g = 0; g < groups.length; g++) {
                // Get the simple & pairwise comparisons from the parentheses
                String groupText = SessionController.replaceAll(groups[g], "(", "");
                groupText = SessionController.replaceAll(groupText, ")", "");

                // We now have a pairwise comparison
                String[] groupIds = SessionController.splitString(groupText, ",");
                for (int j = 0; j < groupIds.length; j++) {
                    idVector.addElement(groupIds[j]);
                }
            }
        }

        if (idVector != null && idVector.size() > 0) {
            ids = new String[idVector.size()];
            for (int i = 0; i < idVector.size(); i++) {
                ids[i] = (String) idVector.elementAt(i);
            }
        }
        return ids;
    }

    /**
     * Counts checked data rows only, since getSelectedFlags leaves out the title row.
     */
    private int countSelected() {
        int selected = 0;
        boolean[] flags = getSelectedFlags();
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) selected++;
        }
        return selected;
    }
}
