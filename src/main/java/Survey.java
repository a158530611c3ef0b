/*
 * Holds an ordered list of survey items read from a DataReader, where each item pairs a content
 * key with a visibility condition, and walks through them with an index, a stack of visited
 * indexes and one answer slot per item. start receives the ContentLoader used for every object
 * lookup and can rebuild the item list from earlier answers as __groupinput macro items.
 * presentCurrent then returns the id of the object to show and sets labels, titles and answer ids
 * on it; past the last item it returns a pending or default target. nextItem, previousItem and
 * jumpTo move the index and skip items that isItemActive rejects, after tokenize and compareAnswer
 * test the condition against stored answers. buildPacket wraps timing, time zone, configured extra
 * values and the stored answers into one packet.
 */
import java.util.TimeZone;
import java.util.Vector;

public final class Survey extends PropertyObject {
    /**
     * Written into the name of every answer packet by setAnswer and used as the name of every
     * packet built by buildPacket.
     */
    public String surveyId;
    /**
     * Key of the outer packet returned by buildPacket.
     */
    private String packetName;
    /**
     * Returned by presentCurrent once the index passes the last item and no pendingTarget is
     * waiting.
     */
    private String defaultTarget;
    /**
     * Returned straight away by start when the survey has already finished and this value is
     * non-empty.
     */
    private String endTarget;
    /**
     * Each pair's key is a content object id or a __groupinput(...) macro, and its value is the
     * visibility condition that isItemActive reads. start may replace this array.
     */
    public StringPair[] items;
    /**
     * Ranges from -1, after previousItem runs out of history, to items.length, when presentCurrent
     * reports the end.
     */
    public int currentIndex;
    /**
     * Parallel to items: slot i holds the answer for items[i], and null means unanswered. Every
     * replacement of items also replaces this array at the same length.
     */
    public TypedDataPacket[] answers;
    /**
     * Assigned by start. presentCurrent, getAutogenLabel and buildPacket dereference it, so they
     * need start to run first, and getChildSurvey returns null while it is unset.
     */
    public ContentLoader context;
    /**
     * Set by the parent's presentCurrent when this survey is the object behind one of its items.
     */
    public Survey parent;
    /**
     * Set by presentCurrent when the index reaches the end, and cleared by reset. Together with
     * endTarget it makes start skip the survey.
     */
    private boolean finished = false;
    /**
     * Set through onPropertySet("nextendtarget"). presentCurrent returns it once at the end and
     * then clears it.
     */
    private String pendingTarget = null;
    /**
     * Stack of item indexes stored as decimal strings. nextItem and jumpTo push onto it, and
     * previousItem pops from it. setTopRightTitle parses its top entry as an index into answers.
     */
    public Vector history = new Vector();
    /**
     * -1 means not started. start stamps it only once, so restarting keeps the first start time
     * until reset.
     */
    public long startTime = -1;
    /**
     * Only ever -1 here, so buildPacket reports the current time as the end time.
     */
    private long endTime = -1;

    /**
     * Reads the fields in a fixed order that must match the stream. The order is id, packet name,
     * a skipped int, default and end targets, two skipped strings, a short item count and that
     * many StringPair records. The base-class properties come last.
     */
    public Survey(DataReader dataReader) {
        super(dataReader);

        try {
            surveyId = dataReader.readString();
            packetName = dataReader.readString();
            // Values read without being stored must still be consumed, or every later field would
            // be read from the wrong position.
            dataReader.readInt();
            defaultTarget = dataReader.readString();
            endTarget = dataReader.readString();
            dataReader.readString();
            dataReader.readString();

            // answers is sized with the same count so the two arrays stay index-aligned.
            short itemCount=dataReader.readShort();
            items=new StringPair[itemCount];
            answers=new TypedDataPacket[itemCount];

            for(int i=0; i<itemCount; i++)
                items[i]=new StringPair(dataReader);

            // Any exception while reading is caught and ignored, so fields not yet reached keep
            // their defaults.
            super.load(dataReader);
        } catch(java.lang.Exception e) {}
    }

    /**
     * Returns the survey to its unstarted state, clearing times, the finished flag, answers, index
     * and history. It then resets every child survey reachable through its items, recursively.
     */
    public final void reset() {
        Log.print("Resetting survey " + name);
        startTime = -1;
        endTime = -1;
        finished = false;
        answers = new TypedDataPacket[items.length];
        currentIndex = 0;
        history.removeAllElements();

        // getChildSurvey returns null while context is unset, so the recursion only reaches
        // children once start has run.
        for(int i=0; i<items.length; i++) {
            Survey survey;
            if((survey = getChildSurvey(i)) != null)
                survey.reset();
        }
    }

    public final int getType() {
        return 35;
    }

    /**
     * Returns null when the index is -1 or at or past the end, instead of throwing.
     */
    public final String currentItemId() {
        if(currentIndex < 0 || currentIndex >= items.length)
            return null;

        return items[currentIndex].key;
    }

    /**
     * Returns the id of the object the caller should show for the current index. A negative index
     * gives null. An in-range plain item gives its key, and a __groupinput macro gives the
     * matching input object id after that object has been relabelled. Past the end the method
     * marks the survey finished and returns the pending target once, or defaultTarget.
     */
    public final String presentCurrent() {
        if(currentIndex < 0)
            return null;

        if(currentIndex < items.length) {
            String itemKey;
            // A child survey gets this survey as its parent so it can be linked back. Any other
            // object gets the top-right title instead.
            PropertyObject itemObject = context.getObject(itemKey = items[currentIndex].key);

            if(itemObject instanceof Survey)
                ((Survey)itemObject).parent = this;
            else
                setTopRightTitle(itemKey, itemObject);

            if(itemKey.startsWith("__groupinput(")) {
                // The "input-obj" property lists the candidate input objects, separated by commas.
                // With a single candidate, every macro goes to it.
                String[] inputObjectIds = SessionController.splitString(getProperty("input-obj"), ",");
                String inputObjectId;

                for(int k = 0; k < inputObjectIds.length; k++) {
                    String[] macroArgs;
                    PropertyObject inputObject;

                    inputObjectId = inputObjectIds[k];
                    // With several candidates, the macro's third argument picks one. For key
                    // __groupinput(pkg.q1,5,objB) and input-obj "objA,objB", objA is skipped
                    // because "objB" differs, and objB is used.
                    if(inputObjectIds.length > 1) {
                        // Removing the prefix and every ")" leaves the comma-separated arguments,
                        // here pkg.q1,5,objB.
                        String macroArgsText = SessionController.replaceAll(SessionController.replaceAll(itemKey, "__groupinput(", ""), ")", "");

                        if(!(macroArgs = SessionController.splitString(macroArgsText, ","))[2].equals(inputObjectId))
                            continue;
                    }

                    // Three input shapes are handled: a two-item SectionData of label plus field,
                    // a lone FieldElement, or a ChoiceElement. Any other type is only logged, but
                    // it still gets a title and its id is returned.
                    inputObject = context.getObject(inputObjectId);

                    if(inputObject instanceof SectionData) {
                        SectionData section = (SectionData)inputObject;

                        // Only a section with exactly two items, a LabelItem followed by a
                        // FieldElement, is relabelled.
                        if(section.items.length == 2) {
                            PropertyObject labelObject = context.getObject(section.items[0].name);
                            PropertyObject fieldObject = context.getObject(section.items[1].name);

                            if((labelObject instanceof LabelItem) && (fieldObject instanceof FieldElement)) {
                                String originalText;
                                LabelItem lbl;

                                // The first text seen is kept in "original-txt", so each later
                                // macro builds its label from that text and not from the previous
                                // generated label.
                                if((originalText = (lbl = (LabelItem)labelObject).getProperty("original-txt")) == null) {
                                    lbl.setProperty("original-txt", lbl.text);
                                    originalText = lbl.text;
                                }

                                String labelText;

                                // A $altlabel placeholder is replaced by the generated option
                                // label. Without a placeholder, the label goes on a new line below
                                // the original text.
                                if(originalText.indexOf("$altlabel") != -1)
                                    labelText = SessionController.replaceAll(originalText, "$altlabel", getAutogenLabel(itemKey));
                                else
                                    labelText = originalText + "\n" + getAutogenLabel(itemKey);

                                lbl.text = labelText;
                                ((FieldElement)fieldObject).title = labelText;
                                // answer_qid records which option this input answers, in the form
                                // built by buildAnswerId.
                                fieldObject.setProperty("answer_qid", buildAnswerId(itemKey));
                            }
                        }
                    } else if(inputObject instanceof FieldElement) {
                        ((FieldElement)inputObject).title = getAutogenLabel(itemKey);
                        inputObject.setProperty("answer_qid", buildAnswerId(itemKey));
                    } else if(inputObject instanceof ChoiceElement) {
                        String originalText;
                        ChoiceElement choiceElement;

                        // Same original-text caching as for the label, applied to the choice
                        // prompt.
                        if((originalText = (choiceElement = (ChoiceElement)inputObject).getProperty("original-txt")) == null) {
                            choiceElement.setProperty("original-txt", choiceElement.prompt);
                            originalText = choiceElement.prompt;
                        }

                        String labelText;

                        if(originalText.indexOf("$altlabel") != -1)
                            labelText = SessionController.replaceAll(originalText, "$altlabel", getAutogenLabel(itemKey));
                        else
                            labelText = originalText + "\n" + getAutogenLabel(itemKey);

                        choiceElement.prompt = labelText;

                        String answerId = buildAnswerId(itemKey);
                        System.out.println("answerid: " + answerId);

                        inputObject.setProperty("answer_qid", answerId);
                    } else
                        Log.print("groupinput cannot be used for object " + inputObjectId);

                    // Only the first candidate that is not skipped is configured and returned. If
                    // every candidate is skipped, control falls through and the raw macro key is
                    // returned.
                    setTopRightTitle(itemKey, inputObject);
                    return inputObjectId;
                }
            }

            return itemKey;
        } else {
            // Reaching the end sets finished, which later lets start return endTarget at once.
            finished = true;

            if(pendingTarget != null) {
                String target = pendingTarget;
                pendingTarget = null;
                return target;
            }
        }

        return defaultTarget;
    }

    /**
     * Builds the "top-right-title" property on the shown object from context flags. The title can
     * hold the item key, the previous answer, or both. Example: with both flags on, history top
     * "3" and answers[3] of type 10 with intValue 2, the title is "q5 2" for item key q5. With
     * only the previous-answer flag, the title keeps a leading space.
     */
    private void setTopRightTitle(String itemKey, PropertyObject targetObject) {

        if( targetObject != null )
        {
            String title = "";

            if( context.getBoolProp( "show-question-id", null, false ) )
            {
                title = itemKey;
            }


            if (context.getBoolProp("show-previous-answer", null, false))
            {
                if( history != null )
                {
                    if ( history.size() > 0 )
                    {
                        if( history.lastElement() != null )
                        {
                            if( history.lastElement() instanceof String )
                            {
                                // The top history entry is the index of the item answered just
                                // before this one, as pushed by nextItem or jumpTo.
                                String sHistLastElement = (String)history.lastElement();

                                TypedDataPacket lastAnswer;

                                // An empty answer slot adds nothing, so the title can stay empty
                                // and the property is then not written.
                                if(  ( lastAnswer = answers[Integer.parseInt(sHistLastElement)] ) != null )
                                {

                                    if( lastAnswer.getType() == 10 )
                                    {
                                        title = title +" "+ lastAnswer.intValue;
                                    }
                                    else if( lastAnswer.getType() == 45 )
                                    {
                                        // For a type 45 answer, every flagged value is appended,
                                        // separated by spaces.
                                        for( int ii = 0; ii < lastAnswer.intValues.length; ii++)
                                        {
                                            if( lastAnswer.flags[ii] )
                                            {
                                                title = title +" "+ lastAnswer.intValues[ii];
                                            }
                                        }
                                    }
                                    else if( lastAnswer != null )
                                    {
                                        if( lastAnswer.getType() == 10 )
                                        {
                                            title = title +" "+ lastAnswer.intValue;
                                        }

                                        // Among the remaining types, only type 9 adds its string
                                        // value.
                                        if( lastAnswer.getType() == 9 )
                                        {
                                            title = title +" "+ lastAnswer.stringValue;
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }

            // Leaves any earlier title untouched when no flag produced text.
            if(!title.equals("")) {
                targetObject.setProperty("top-right-title", title);
            }
        }


    }

    /**
     * Returns the part after the last dot: "a.b.c" gives "c", and a name without a dot is returned
     * whole.
     */
    public static String getSimpleName(String sFullName) {
        int i;
        if((i=sFullName.lastIndexOf('.')) == -1)
            return sFullName;
        else
            return sFullName.substring(i+1);
    }

    /**
     * Returns the part before the last dot: "a.b.c" gives "a.b". A name without a dot is returned
     * whole, not as an empty string.
     */
    public static String getPackageName(String sFullName) {
        int i;
        if((i=sFullName.lastIndexOf('.')) == -1)
            return sFullName;
        else
            return sFullName.substring(0, i);
    }

    /**
     * Joins four parts with dots: this survey's simple name, the simple name of the macro's first
     * argument, and the macro's second and third arguments. For survey pkg.s1 and a macro whose
     * arguments are pkg.q1, 5 and objB, the result is s1.q1.5.objB.
     */
    private String buildAnswerId(String groupMacro) {
        return getSimpleName(name) + "." + getSimpleName(ResourceCache.getFirstArgument(groupMacro)) + "." + ResourceCache.getSecondArgument(groupMacro) + "." + ResourceCache.getThirdArgument(groupMacro);
    }

    /**
     * Returns the Survey behind item i, or null when context is unset, i is out of range, or the
     * item resolves to another type.
     */
    public final Survey getChildSurvey(int i) {
        if(context == null)
            return null;

        if(i < 0 || i >= items.length)
            return null;

        PropertyObject itemObject = context.getObject(items[i].key);

        if(itemObject instanceof Survey)
            return (Survey)itemObject;

        return null;
    }

    /**
     * Finds the display title of the option named by the macro's second argument inside the
     * FormInfo named by its first argument. Returns null when that object is not a FormInfo or no
     * option matches.
     */
    private String getAutogenLabel(String groupMacro) {
        System.out.println("getAutogenItemLabel! group_input_macro: " + groupMacro);

        String optionId = ResourceCache.getSecondArgument(groupMacro);
        PropertyObject contentObject;

        if((contentObject = context.getObject(ResourceCache.getFirstArgument(groupMacro))) instanceof FormInfo) {
            FormInfo formInfo = (FormInfo)contentObject;
            PropertyObject option;

            for(int i = 0; i < formInfo.items.length; i++) {
                option = formInfo.items[i];
                MenuEntry optionEntry;
                // Every option name is parsed as an int to look the entry up, so option names must
                // be numeric.
                optionEntry = formInfo.findItem(Integer.parseInt(option.name));
                String genAnswerQid = optionEntry.getProperty("genansqid");
                String genAnswerCid = optionEntry.getProperty("genanscid");

                // An entry carrying "genansqid" matches on its "genanscid" property. An entry
                // without it matches on its own name.
                if(genAnswerQid != null) {
                    String[] qidSegments = SessionController.splitString(genAnswerQid, ".");
                    String lastSegment = qidSegments[qidSegments.length - 1];
                    String localQid =  getPackageName(name)+"."+lastSegment;

                    System.out.println("!!!Getting label from the alternative generated from: "+genAnswerQid);

                    if( optionId != null && optionId.equals( genAnswerCid ) )
                    {
                        return optionEntry.title;
                    }
                } else if(optionEntry.name.equals(optionId)) {
                    return optionEntry.title;
                }
            }
        }

        return null;
    }

    /**
     * Writes each item's index, key and condition to the log. start calls it after rebuilding the
     * list.
     */
    private void logItems() {
        for(int i = 0; i < items.length; i++) {
            StringPair item = items[i];
            Log.print("item " + i + " - id: " + item.key + " condition: " + item.value);
        }

    }

    /**
     * Stores the loader, optionally regenerates the items, stamps the start time and presents the
     * first active item. A finished survey with a non-empty endTarget returns that target without
     * touching the index or items.
     */
    public final String start(ContentLoader loader) {
        context = loader;
        if(finished && endTarget != null && endTarget.length() > 0)
            return endTarget;

        // When "generate-from-answer" is set, the item list is rebuilt from the listed inputs'
        // last answers, and the stored items are replaced on every such call.
        String generateFrom = getProperty("generate-from-answer");
        if(generateFrom != null)
        {
            Log.print("generating survey items");
                String excludeFrom = getProperty("exclude-from-answer");
                String includeFrom = getProperty("generate-if-exists-in-content-item");
                // Each comma-separated id names a FormInfo whose last answer supplies the options
                // to generate from.
                String[] generate_from_list = SessionController.splitString(generateFrom, ",");

                String[] exclude_from_list = null;

                Log.print("generate_from: "+generateFrom);
                Log.print("exclude_from: "+excludeFrom);

                if( excludeFrom != null )
                    exclude_from_list = SessionController.splitString(excludeFrom, ",");

                if( exclude_from_list != null )
                {
                    System.out.println("exclude_generated_from_list count: "+exclude_from_list.length);
                }

                String[] generate_if_exists_in_content_item_list = null;

                // Optional allow-list source. When it yields any ids, only generated options found
                // among them are kept.
                if( includeFrom != null )
                    generate_if_exists_in_content_item_list = SessionController.splitString(includeFrom, ",");
                else
                    generate_if_exists_in_content_item_list = new String[0];

                Vector genIncludeItemList = new Vector();

                // Collects every option id of each listed FormInfo or ChoiceElement. Option names
                // are parsed as ints. Objects of other types and missing ids add nothing.
                for (int ii = 0; ii < generate_if_exists_in_content_item_list.length; ii++)
                {
                    PropertyObject base_qo = context.getObject(generate_if_exists_in_content_item_list[ii]);

                    if (base_qo instanceof FormInfo)
                    {
                        FormInfo input = (FormInfo) base_qo;
                        MenuEntry[] all_input_options = input.items;

                        for (int mc = 0; mc < all_input_options.length; mc++) {
                            PropertyObject all_option_item = all_input_options[mc];
                            int choiceItemId = Integer.parseInt(all_option_item.name);

                            genIncludeItemList.addElement(new Integer(choiceItemId));
                        }
                    }
                    else if(base_qo instanceof ChoiceElement)
                    {
                        ChoiceElement input = (ChoiceElement) base_qo;
                        MenuEntry[] all_input_options = input.items;

                        for (int mc = 0; mc < all_input_options.length; mc++) {
                            PropertyObject all_option_item = all_input_options[mc];
                            int choiceItemId = Integer.parseInt(all_option_item.name);

                            genIncludeItemList.addElement(new Integer(choiceItemId));
                        }
                    }
                }



                // Collects option ids answered in the "exclude-from-answer" inputs: every flagged
                // id of a type 45 answer and the intValue of a type 10 choice answer. Other packet
                // types add nothing.
                Vector excludeItems = new Vector();

                // Missing exclude objects are logged and skipped, and type 37 answers there
                // contribute nothing.
                if( exclude_from_list != null )
                {
                    System.out.println("exclude_generated_from_list start looping!");

                    for (int jj = 0; jj < exclude_from_list.length; jj++) {

                        PropertyObject base_ex_obj = context.getObject(exclude_from_list[jj]);

                        if (base_ex_obj == null) {
                            Log.print("Exclude base_ex_obj not found!");
                        } else {

                            if (base_ex_obj instanceof FormInfo) {
                                FormInfo input = (FormInfo) base_ex_obj;

                                if (input.lastAnswer != null) {
                                    System.out.println("Exclude Generating from input id: " + input.name + " with answers: " + input.getItemStates().length + ", last answer: " + input.lastAnswer);
                                }

                                if (input.lastAnswer != null) {
                                    if (input.lastAnswer.getType() == 45) {
                                        TypedDataPacket ap = input.lastAnswer;

                                        System.out.println("Exclude createItems ap is PACKET_TYPE_MULTI_CHOICE_ANSWER!");

                                        for (int mc = 0; mc < ap.intValues.length; mc++) {
                                            int choiceItemId = ap.intValues[mc];

                                            if (ap.flags[mc]) {
                                                excludeItems.addElement(new Integer(choiceItemId));
                                            }
                                        }

                                    } else if (input.lastAnswer.getType() == 37) {
                                        Log.print("Not supported. Implement if needed!");

                                    } else {
                                        System.out.println("Packet type not supported!");
                                    }
                                }

                            } else if(base_ex_obj instanceof ChoiceElement) {
                                ChoiceElement input = (ChoiceElement) base_ex_obj;

                                if (input.lastAnswer != null) {
                                    System.out.println("Exclude Generating from input id: " + input.name + " with lastAnswerId: " + input.lastAnswer.key + ", last answer: " + input.lastAnswer);
                                }

                                if (input.lastAnswer != null) {
                                    if (input.lastAnswer.getType() == 10) {
                                        TypedDataPacket ap =  input.lastAnswer;

                                        System.out.println("Exclude createItems ap is PACKET_TYPE_CHOICE_ANSWER!");
                                        Integer ii = new Integer(ap.intValue);
                                        excludeItems.addElement( ii );
                                        System.out.println("excludeItems: Added element: "+ii.intValue());
                                    }
                                }
                            } else {
                                System.out.println("Input type not supported! input is: "+base_ex_obj.toString());
                            }
                        }

                    }
                }

                // An empty exclude list leaves every option eligible, and generation still goes
                // on.
                if (excludeItems.size() == 0)
                {
                    System.out.println("ExcludeItems does not contain any items!");
                }

                // Generated items are collected in order: per source input, then per option, then
                // per input-obj entry.
                Vector new_item_list = new Vector();

                for (int ii = 0; ii < generate_from_list.length; ii++) {

                    PropertyObject base_qo = context.getObject(generate_from_list[ii]);

                    // A missing or non-FormInfo source is logged and contributes no items, and the
                    // rest of the list is still processed.
                    if( base_qo == null )
                    {
                        Log.print("Base question object not found");
                    }
                    else
                    {

                        if (base_qo instanceof FormInfo)


                        {

                            Log.print("generate_from: MultiChoiceInput");

                            FormInfo input = (FormInfo) base_qo;

                            // A source without a last answer yields no items.
                            if (input.lastAnswer == null)
                            {
                                System.out.println("generate_from: input.lastAnswer is null!");

                            }


                        else
                        {

                          System.out.println("generate_from: input.choiceItems.length: "+input.items.length);

                          // getSelectedAnswers is only read for the log output below, and
                          // generation does not depend on it.
                          int[] selected_choice_id_array = input.lastAnswer.getSelectedAnswers();

                          for( int k = 0; k < selected_choice_id_array.length; k++ )
                          {
                              System.out.println("SelectedAnswers: "+selected_choice_id_array[k]);
                          }



                        // For a type 37 answer, each child packet of type 45 is walked. Its flagged
                        // ids produce two-argument items that reference the input named by the
                        // child's key, moved into this survey's package.
                        if (input.lastAnswer.getType() == 37) {
                            System.out.println("if (input.lastAnswer.getType() == ReactorPacket.PACKET_TYPE_FORM_ANSWER)");

                            Packet ap_array[] = input.lastAnswer.children;

                            // Each child is cast to TypedDataPacket. Children of a type other than
                            // 45 are logged and skipped.
                            for (int p_count = 0; p_count < ap_array.length; p_count++) {

                                TypedDataPacket ap = (TypedDataPacket)ap_array[p_count];
                                if( ap.getType() == 45 )
                                {
                                    System.out.println("createItems ap is PACKET_TYPE_MULTI_CHOICE_ANSWER!");
                                    for (int mc = 0; mc < ap.intValues.length; mc++) {
                                        // Ids found in excludeItems are dropped before the flag
                                        // and allow-list checks.
                                        boolean exclude = false;
                                        int choiceItemId = ap.intValues[mc];

                                        for( int ec = 0; ec < excludeItems.size(); ec++ )
                                        {
                                            if( choiceItemId == ((Integer)excludeItems.elementAt( ec )).intValue() )
                                            {


                                                    Log.print("EXCLUDE MATCH choiceItemId: "+choiceItemId);
                                                    exclude = true;
                                                    break;


                                            }
                                        }

                                        if (!exclude)
                                        {
                                          if (ap.flags[mc]) {

                                              String base_ref_qid = ap.key;

                                              System.out.println("refid: "+ap.key);

                                              // The child's key names the input to reference. Only
                                              // its last dotted segment is kept and moved into
                                              // this survey's package: for survey pkg.s1 and key
                                              // other.q7 it becomes pkg.q7.
                                              if( base_ref_qid != null && base_ref_qid.length() != 0 )
                                              {
                                                  String[] qidSegments = SessionController.splitString(base_ref_qid, ".");

                                                  String lastSegment = qidSegments[qidSegments.length - 1];

                                                  base_ref_qid = getPackageName(name) + "." + lastSegment;

                                                  System.out.println("Retrieving multichoiceinput contentitem from base_qid: " + base_ref_qid);

                                                  PropertyObject base_ref_qo = context.getObject(base_ref_qid);
                                                  FormInfo input_multi = (FormInfo) base_ref_qo;

                                                  // When no object exists under the rebuilt id, only
                                                  // this option is skipped and the loop goes on to the
                                                  // next id.
                                                  if( input_multi == null )
                                                  {
                                                      System.out.println("createItems mci is null! for base_qid: "+base_ref_qid);
                                                      continue;
                                                  }

                                                  // Options marked "autogen-exclude" are dropped. An
                                                  // unmarked option is also dropped when the
                                                  // allow-list has ids and does not contain it.
                                                  MenuEntry option_item = input_multi.findItem(choiceItemId);

                                                  boolean option_exclude = option_item.getBooleanProperty("autogen-exclude", false);

                                                  if (!option_exclude) {

                                                      if (genIncludeItemList.size() > 0) {

                                                          boolean match = false;

                                                          for (int ic = 0; ic < genIncludeItemList.size(); ic++) {
                                                              if (choiceItemId == ((Integer) genIncludeItemList.elementAt(ic)).intValue()) {
                                                                  match = true;
                                                                  break;
                                                              }
                                                          }

                                                          if (match) {
                                                              option_exclude = false;
                                                          } else {
                                                              option_exclude = true;
                                                          }
                                                      }
                                                  }

                                                  if (!option_exclude) {
                                                      StringPair newItem = new StringPair();
                                                      // Two-argument macro, e.g. __groupinput(pkg.q7,4).
                                                      // The empty value makes the item always active.
                                                      newItem.key = "__groupinput(" + base_ref_qid + "," + option_item.name + ")";
                                                      newItem.value = "";
                                                      System.out.println("Adding __groupinput(" + base_ref_qid + "," + option_item.name + ")");

                                                      new_item_list.addElement(newItem);
                                                  }

                                              }
                                              else
                                              {
                                                  System.out.println("createItems refid is null or empty! for answer id: "+ap.key);
                                              }
                                          }
                                        }
                                    }
                                }
                                else
                                {
                                    System.out.println("Current packet type not supported!");
                                }
                            }
                        }
                        else
                        {
                            // For any other answer type, every option of the input is tested with
                            // isSet after the exclude and include lists. Each selected option that
                            // survives yields one three-argument item per entry of "input-obj", so
                            // presentCurrent can route it to that object.
                            System.out.println("input.lastAnswer.getType() == : "+input.lastAnswer.getType() );

                            for (int mc = 0; mc < input.items.length; mc++) {
                                boolean exclude = false;

                                // Starts from the option's own "autogen-exclude" mark. The
                                // allow-list can only turn an unmarked option into an excluded
                                // one, never the reverse.
                                exclude = input.items[mc].getBooleanProperty("autogen-exclude", false);

                                int choiceItemId = Integer.parseInt(input.items[mc].name);

                                boolean match = false;

                                // Options answered in the exclude inputs are skipped outright,
                                // whatever their marks.
                                for (int oi = 0; oi < excludeItems.size(); oi++) {
                                    if (choiceItemId == ((Integer) excludeItems.elementAt(oi)).intValue()) {
                                        Log.print("EXCLUDE MATCH choiceItemId: " + choiceItemId);
                                        match = true;
                                        break;
                                    }
                                }

                                if (!match) {

                                    if (!exclude)
                                    {
                                        if (genIncludeItemList.size() > 0) {
                                            boolean ma = false;

                                            for (int ic = 0; ic < genIncludeItemList.size(); ic++) {
                                                if (choiceItemId == ((Integer) genIncludeItemList.elementAt(ic)).intValue()) {
                                                    ma = true;
                                                    break;
                                                }
                                            }

                                            if (ma) {
                                                exclude = false;
                                            } else {
                                                exclude = true;
                                            }
                                        }
                                    }

                                    TypedDataPacket ap = input.lastAnswer;
                                    MenuEntry option_item = input.items[mc];

                                    int option_content_id = Integer.parseInt(option_item.name);



                                    // Only options set in the source's last answer generate items.
                                    boolean isMatch = ap.isSet(option_content_id);

                                    if (isMatch) {
                                        if (!exclude)
                                        {

                                            String option_input_obj = null;

                                            option_input_obj = getProperty("input-obj");

                                            // One item per "input-obj" entry. For source q1,
                                            // selected option 5 and input-obj "objA,objB", this
                                            // gives __groupinput(q1,5,objA) and
                                            // __groupinput(q1,5,objB).
                                            String[] obj_array = SessionController.splitString(option_input_obj, ",");

                                            for( int obji = 0; obji < obj_array.length; obji++ )
                                            {
                                                String opt_input_obj = obj_array[obji];

                                                StringPair newItem = new StringPair();
                                                newItem.key = "__groupinput(" + generate_from_list[ii] + "," + input.items[mc].name + "," + opt_input_obj + ")";
                                                newItem.value = "";

                                                new_item_list.addElement(newItem);

                                            }

                                        }
                                    }
                                }
                            }
                        }

                      }


                        }
                        else
                        {
                            Log.print("Base question is of an unsupported type");
                        }

                      } // base_qo == null


                    }


                // Copies the vector into a fresh array that replaces items.
                StringPair new_items[] = new StringPair[new_item_list.size()];

                System.out.println("new_items.length: "+new_items.length);

                for( int oi = 0; oi < new_item_list.size(); oi++ )
                {
                    new_items[oi] = (StringPair)new_item_list.elementAt( oi );
                }

                // Answers survive regeneration only where a new key equals an old key, so answers
                // to items still generated are kept and all others are dropped.
                TypedDataPacket[] new_answers = new TypedDataPacket[new_items.length];

                for( int na = 0; na < new_items.length; na++ )
                {
                    for( int a = 0; a < answers.length; a++ )
                    {
                        if( new_items[na].key.equals( items[a].key ) )
                        {
                            new_answers[na] = answers[a];
                        }
                    }
                }

                // The two arrays are swapped together so they stay index-aligned. Old indexes held
                // in history then refer to the new list.
                items = new_items;
                answers = new_answers;

                logItems();

        } // if getProperty("generate-from-answer") != null

        // Starting always begins from the first item, even when the survey was started before.
        currentIndex = 0;

        if(startTime == -1)
            startTime = System.currentTimeMillis();

        // isItemActive returns true for indexes past the end, so this loop stops at items.length
        // at the latest, and presentCurrent then reports the end.
        while(!isItemActive(currentIndex))
            currentIndex++;

        return presentCurrent();
    }

    /**
     * Pushes the current index onto history, then advances to the next active item and presents
     * it. Past the last item this yields the end target.
     */
    public final String nextItem() {
        history.addElement(Integer.toString(currentIndex));
        currentIndex++;

        while(!isItemActive(currentIndex))
            currentIndex++;

        return presentCurrent();
    }

    /**
     * Pops history until an active index comes up, and discards entries for items that have since
     * become inactive. When history empties, the index becomes -1 and null is returned, meaning
     * there is nothing before the first item.
     */
    public final String previousItem() {
        do {
            if(history.size() == 0) {
                currentIndex = -1;
                return null;
            }

            // The index is read before it is popped, so it moves back to the item that pushed the
            // entry.
            currentIndex = Integer.parseInt((String)history.lastElement());
            popHistory();
        } while(!isItemActive(currentIndex));

        return presentCurrent();
    }

    /**
     * Does nothing on an empty history.
     */
    public final void popHistory() {
        if(history.size() > 0)
            history.removeElementAt(history.size() - 1);
    }

    /**
     * Clears only the first item with this key. An unknown key changes nothing.
     */
    public final void clearAnswer(String itemKey) {
        for(int i = 0; i < items.length; i++)
            if(items[i].key.equals(itemKey)) {
                answers[i] = null;
                return;
            }
    }

    /**
     * Clears answers from the target up to, but not including, the current item, so only a
     * backward jump discards answers. The current index is pushed so previousItem can return to
     * it. Returns null if no item has key itemKey.
     */
    public final String jumpTo(String itemKey) {
        // Only the first item with the key is used. Moving back from index 5 to item 2 clears
        // answers 2, 3 and 4, while a forward jump clears none. The target is not presented here.
        for(int i = 0; i < items.length; i++)
            if(items[i].key.equals(itemKey)) {
                for(int j = i; j < currentIndex; j++)
                    answers[j] = null;

                history.addElement(Integer.toString(currentIndex));
                currentIndex = i;
                return itemKey;
            }

        return null;
    }

    /**
     * Splits a condition into bracketed sub-expressions, top-level AND and OR operators, and a
     * final A or D action. Spaces are dropped everywhere. Example: "[ans,q1,=,2] AND [ans,q2,=,3]
     * A" gives ans,q1,=,2 then AND then ans,q2,=,3 then A. Unbalanced brackets are logged and give
     * an empty vector.
     */
    private Vector tokenize(String condition) {
        String expr;
        if((expr = condition.trim()).length() == 0)
            return new Vector();

        StringBuffer sb = new StringBuffer();
        Vector tokens = new Vector();
        // bracket nesting depth
        int depth = 0;

        // depth counts open brackets. Only text at depth 0 is cut into tokens, and nested brackets
        // are kept inside their outer token for a later recursive pass.
        for(int i = 0; i < expr.length(); i++) {
            char c = expr.charAt(i);
            // Holds the pending text with edge commas removed. It is recomputed before each
            // character and used when a boundary is reached.
            String token = trimCommas(sb.toString().trim());
            if(c == '[') {
                if(token.length() != 0 && depth == 0) {
                    tokens.addElement(token);
                    sb = new StringBuffer();
                } else if(depth != 0)
                    sb.append(c);
                depth++;
            } else
				if(c == ']') {
					// Closing the outermost bracket emits its content as one token. Inner closing
					// brackets stay in the text.
					depth--;
					if(token.length() != 0 && depth == 0) {
						tokens.addElement(token);
						sb = new StringBuffer();
					} else if(depth != 0)
						sb.append(c);
				} else
					if((c == 'A' || c == 'D') && i == expr.length() - 1) {
						// An A or D counts as the action only as the very last character, and any
						// pending text before it is emitted first.
						if(depth != 0) {
							Log.print("Invalid expression: " + expr);
							return new Vector();
						}
						if(token.length() != 0) {
							tokens.addElement(token);
							sb = new StringBuffer();
							tokens.addElement(String.valueOf(c));
						} else {
							tokens.addElement(String.valueOf(c));
							sb = new StringBuffer();
						}
					} else
						if(expr.substring(i).startsWith("OR")) {
							// The operator is recognised by its letters at this position. Inside
							// brackets it is copied back into the text.
							if(depth == 0) {
								if(token.length() != 0) {
									tokens.addElement(token);
									sb = new StringBuffer();
									tokens.addElement("OR");
								} else {
									tokens.addElement("OR");
									sb = new StringBuffer();
								}
							} else
								sb.append("OR");
							// Skips the remaining letter of OR. The loop's own increment covers
							// the first.
							i++;
						} else
							if(expr.substring(i).startsWith("AND")) {
								if(depth == 0) {
									if(token.length() != 0) {
										tokens.addElement(token);
										sb = new StringBuffer();
										tokens.addElement("AND");
									} else {
										tokens.addElement("AND");
										sb = new StringBuffer();
									}
								} else
									sb.append("AND");
								// Skips the remaining two letters of AND.
								i += 2;
							} else
								if(c != ' ')
									sb.append(c);
        }

        // Text after the last boundary becomes the final token.
        if(sb.toString().trim().length() != 0 && depth == 0)
            tokens.addElement(trimCommas(sb.toString().trim()));

        if(depth != 0) {
            Log.print("Invalid expression: " + expr);
            return new Vector();
        } else
            return tokens;
    }

    /**
     * Trims whitespace and then strips every leading and trailing comma: ",a,b," gives "a,b". The
     * commas inside are kept.
     */
    private static String trimCommas(String text) {
        String trimmed = text.trim();
        while(trimmed.startsWith(","))
            trimmed = trimmed.substring(1);
        while(trimmed.endsWith(","))
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        return trimmed;
    }

    /**
     * Reduces a token list in place: first every AND pair left to right, then every OR, so AND
     * binds tighter. Each reduction replaces three tokens with "true" or "false", which evaluate
     * accepts on the next step. Example: x AND y OR z A becomes r1 OR z A and then r2 A. The
     * result is r2.
     */
    private boolean evaluateTokens(Vector tokens) {
        // A single condition followed by an action has no operator to reduce, so it is evaluated
        // directly here.
        if(tokens.indexOf("AND") == -1 && tokens.indexOf("OR") == -1 && tokens.size() == 2)
            if(evaluate((String)tokens.elementAt(0)))
                tokens.setElementAt("true", 0);
            else
                tokens.setElementAt("false", 0);

        int i;
        while((i = tokens.indexOf("AND")) != -1)
            if("AND".equals(tokens.elementAt(i))) {
                if(evaluate((String)tokens.elementAt(i - 1)) && evaluate((String)tokens.elementAt(i + 1)))
                    tokens.setElementAt("true", i);
                else
                    tokens.setElementAt("false", i);
                tokens.removeElementAt(i + 1);
                tokens.removeElementAt(i - 1);
            }

        while((i = tokens.indexOf("OR")) != -1)
            if("OR".equals(tokens.elementAt(i))) {
                if(evaluate((String)tokens.elementAt(i - 1)) || evaluate((String)tokens.elementAt(i + 1)))
                    tokens.setElementAt("true", i);
                else
                    tokens.setElementAt("false", i);
                tokens.removeElementAt(i + 1);
                tokens.removeElementAt(i - 1);
            }

        boolean flag;
        // Only a list whose first token is exactly "true" counts as holding. A lone token that was
        // never reduced counts as false.
        if("true".equals(tokens.elementAt(0)))
            flag = true;
        else
            flag = false;
        return flag;
    }

    /**
     * Returns whether an expression holds. Brackets or operators send it through tokenize and
     * evaluateTokens. Literals "true" and "false" return as they are. Otherwise the text must read
     * ans,id,op,value, and it holds when any stored answer with that key passes compareAnswer.
     */
    public final boolean evaluate(String expr) {
        if(expr.indexOf("[") != -1 || expr.indexOf("]") != -1 || expr.indexOf("AND") != -1 || expr.indexOf("OR") != -1)
            return evaluateTokens(tokenize(expr));
        if(expr.equals("true"))
            return true;
        if(expr.equals("false"))
            return false;


        // All spaces are removed so that "ans, q1, =, 2" parses like "ans,q1,=,2".
        while(expr.indexOf(" ") != -1)
            expr = expr.substring(0, expr.indexOf(" ")) + expr.substring(expr.indexOf(" ") + 1);
        // The ResourceCache argument helpers are given the text wrapped in parentheses.
        expr = "(" + expr + ")";
        if(ResourceCache.getFirstArgument(expr).equals("ans")) {
            String answerId = ResourceCache.getSecondArgument(expr);
            String op = ResourceCache.getArgument(expr, 2);
            String value = ResourceCache.getArgument(expr, 3);
            if(answerId == null || op == null || value == null) {
                Log.print("Invalid expression: " + expr);
                return false;
            }

            for(int i = 0; i < answers.length; i++)
                if(answers[i] != null && answers[i].key.equals(answerId) && compareAnswer(op, value, answers[i]))
                    return true;

        }
        // Unknown keywords and unmatched answers both give false.
        return false;
    }

    /**
     * Decides whether item i is shown. Out-of-range indexes and empty conditions count as active.
     * Rules separated by "|" are tried in order, and the first one that decides wins. If none
     * decides, the item is inactive. Example: "ans,q1,=,2,A|D" shows the item when q1 is 2 and
     * otherwise reaches D.
     */
    private boolean isItemActive(int i) {
        if(i < 0 || i >= items.length)
            return true;
        String condition;
        if((condition = items[i].value) == null || condition.length() == 0)
            return true;
        String[] rules =SessionController.splitString(condition, "|");
        for(int j = 0; j < rules.length; j++) {
            String rule = rules[j];
            // A compound rule decides only when it holds. Its last token then chooses active (A)
            // or inactive (D), and a rule that does not hold passes to the next one.
            if(rule.indexOf("[") != -1 || rule.indexOf("]") != -1 || rule.indexOf("AND") != -1 || rule.indexOf("OR") != -1) {
                Vector tokens = tokenize(rule);
                boolean holds = evaluateTokens(tokens);
                if(holds && "A".equals(tokens.lastElement()))
                    return true;
                if(holds && "D".equals(tokens.lastElement()))
                    return false;
            } else {
                // Simple rules are A, D, ans,id,op,value,action or hasans,id,action.
                String ruleExpr = "(" + rule + ")";
                String keyword;
                if((keyword = ResourceCache.getFirstArgument(ruleExpr)) != null) {
                    if(keyword.equals("A"))
                        return true;
                    if(keyword.equals("D"))
                        return false;
                    if(keyword.equals("ans")) {
                        String answerId = ResourceCache.getSecondArgument(ruleExpr);
                        String op = ResourceCache.getArgument(ruleExpr, 2);
                        String value = ResourceCache.getArgument(ruleExpr, 3);
                        String action = ResourceCache.getArgument(ruleExpr, 4);
                        // A rule with missing arguments is logged and skipped, and the next rule
                        // still gets a chance.
                        if(answerId == null || op == null || value == null || action == null) {
                            Log.print("Invalid expression: " + ruleExpr);
                        } else {
                            // The first answer with this key that passes the comparison decides.
                            // Action A means active and any other action means inactive. If no
                            // answer matches, the next rule is tried.
                            for(int k = 0; k < answers.length; k++)
                                if(answers[k] != null && answers[k].key != null && answers[k].key.equals(answerId) && compareAnswer(op, value, answers[k]))
                                    if(action.equals("A"))
                                        return true;
                                    else
                                        return false;
                        }

                    }
                    // Decides as soon as any answer with this key is stored, whatever its value.
                    if(keyword.equals("hasans")) {
                        String answerId = ResourceCache.getSecondArgument(ruleExpr);
                        String action = ResourceCache.getArgument(ruleExpr, 2);
                        if(answerId == null || action == null) {
                            Log.print("Invalid expression: " + ruleExpr);
                        } else {
                            for(int l = 0; l < answers.length; l++)
                                if(answers[l] != null && answers[l].key != null && answers[l].key.equals(answerId))
                                    if(action.equals("A"))
                                        return true;
                                    else
                                        return false;
                        }

                    }
                }
            }
        }

        return false;
    }

    /**
     * itemKey is the item key and answerId the answer id stored in answer.key. The packet's name
     * is overwritten with surveyId. An unknown item key stores nothing.
     */
    public final void setAnswer(String itemKey, String answerId,TypedDataPacket answer) {
        // A null answer clears the item's slot instead of being stored.
        if(answer == null) {
            clearAnswer(itemKey);
            return;
        }
        // The packet is relabelled before the item lookup, so it is changed even when no item has
        // this key.
        answer.name = surveyId;
        answer.key = answerId;
        for(int i = 0; i < items.length; i++)
            if(items[i].key.equals(itemKey)) {
                answers[i] = answer;
                return;
            }
    }

    /**
     * Returns the first matching item's answer. An unknown key and an unanswered item both return
     * null.
     */
    public final TypedDataPacket getAnswer(String itemKey) {
        for(int i = 0; i < items.length; i++){
            if(items[i].key.equals(itemKey))
                return answers[i];
        }
        return null;
    }

    /**
     * Builds one packet named surveyId under packetName. Its children are, in order: four timing
     * and time-zone values, the configured extra values, then every stored answer in item order,
     * with empty slots skipped.
     */
    public final TypedDataPacket buildPacket(){
    	Vector packets = new Vector();

        // startTime is -1 if start never ran.
        packets.addElement(new TypedDataPacket(surveyId, "ClientStartTime", Long.toString(startTime)));
        packets.addElement(new TypedDataPacket(surveyId, "ClientEndTime", ((endTime != -1) ? (String.valueOf(endTime)) : Long.toString(System.currentTimeMillis()))));
        packets.addElement(new TypedDataPacket(surveyId, "ClientTz", TimeZone.getDefault().getID()));
        // getRawOffset is the standard offset in milliseconds and does not include daylight saving
        // time.
        packets.addElement(new TypedDataPacket(surveyId, "ClientTzOfs", Integer.toString(TimeZone.getDefault().getRawOffset())));

        String additionalAnswers;
        // Comma-separated key=value pairs. Entries without '=' are ignored.
        additionalAnswers = getProperty("additional-answers");

        System.out.println("additional_props: "+additionalAnswers);

        String[] entries;


        if( additionalAnswers != null )
        {
        	entries=SessionController.splitString(additionalAnswers,",");

            for (int i = 0; i < entries.length; i++)
            {
                int eqIndex;

                if( ( eqIndex = entries[i].indexOf('=') ) != -1 )
                {
                    String key = entries[i].substring(0,eqIndex);
                    String value = entries[i].substring(eqIndex+1);

                    // A value starting with $ is offered to each plugin handler in order, and the
                    // first non-null result wins. If none resolves it, the context property named
                    // by the text after $ is used: "$locale" reads the property "locale".
                    if( value.startsWith("$") )
                    {
                        String resolved = null;

                        for( int hi = 0; hi < context.getApp().pluginHandlers.length; hi++ )
                        {
                            if( (resolved = context.getApp().pluginHandlers[hi].resolve( value, context )) != null )
                            {
                                value = resolved;
                                break;
                            }
                        }

                        if( resolved == null ) value = context.getProperty(value.substring(1));
                    }

                    // A value that stays null after resolving adds no packet.
                    if( value != null )
                    {
                        packets.addElement(new TypedDataPacket(surveyId,key,value));
                    }

                }
             }

        }


        for( int i = 0; i < answers.length; i++ )
        {
            if( answers[i] != null )
            {
                packets.addElement(answers[i]);
            }
        }

        Packet packetArray[] = new Packet[packets.size()];

        for( int i = 0; i < packets.size(); i++ )
            packetArray[i] = (Packet)packets.elementAt(i);

        return new TypedDataPacket(surveyId, packetName, packetArray);

    }

    /**
     * Compares one stored answer to a condition value using op. The answer type decides the
     * comparison: type 10 compares intValue as an int, type 45 tests whether the value is set,
     * type 11 compares intValue numerically, and type 9 compares numerically when both sides parse
     * as ints and as text otherwise. Any other case is logged and gives false.
     */
    private static boolean compareAnswer(String op, String condVal, TypedDataPacket answer){
        // The flags can combine: ">=" sets both eqFlag and gtFlag, so equality is tested first and
        // greater-than second. Only the exact "!=" sets neFlag.
        boolean neFlag = op.equals("!=");
        boolean eqFlag = op.indexOf('=') != -1 && !neFlag;
        boolean gtFlag = op.startsWith(">");
        boolean ltFlag = op.startsWith("<");

        int type=answer.getType();

        if(type == 10){
            int expected = Integer.parseInt(condVal.trim());
            // Example with op ">=" and condVal 3: intValue 3 passes the equality test, 4 passes
            // the greater-than test, and 2 fails the greater-than test.
            if(eqFlag && answer.intValue == expected)
                return true;
            if(neFlag)
                if(answer.intValue != expected)
                    return true;
                else
                    return false;
            if(gtFlag)
                if(answer.intValue > expected)
                    return true;
                else
                    return false;
            if(ltFlag)
                if(answer.intValue < expected)
                    return true;
                else
                    return false;
            return false;
        }

        // Type 45 supports only equality and inequality, and they test whether the numbered value
        // is set. Other operators fall through to the final log line.
        if(type == 45){
        	boolean isSet = answer.isSet(Integer.parseInt(condVal));
            if(eqFlag)
                return isSet;
            if(neFlag)
                if(!isSet)
                    return true;
                else
                    return false;
        }

        boolean isNumeric = type == 11;
        int intValue = answer.intValue;

        // Both strings must parse as ints for a numeric comparison: "12" against "10" with ">"
        // gives true. Otherwise the comparison is textual.
        if(type == 9){
            try{
                intValue = Integer.parseInt(answer.stringValue);
                Integer.parseInt(condVal);
                isNumeric = true;
            }
            catch(java.lang.Exception e) {}

            // Equality on text ignores case, so "Yes" equals "yes". contains and !contains are
            // case-sensitive substring tests, and text with < or > falls through to the log line.
            if(!isNumeric){
                if(eqFlag)
                    return answer.stringValue.equalsIgnoreCase(condVal);
                if(neFlag)
                    if(!answer.stringValue.equalsIgnoreCase(condVal))
                        return true;
                    else
                        return false;
                if(op.startsWith("contains"))
                    if(answer.stringValue.indexOf(condVal) != -1)
                        return true;
                    else
                        return false;
                if(op.startsWith("!contains"))
                    if(answer.stringValue.indexOf(condVal) == -1)
                        return true;
                    else
                        return false;
            }
        }

        // An equality test that does not match has no return of its own here and reaches the final
        // log line, which returns false.
        if(isNumeric){
            int expected = Integer.parseInt(condVal);
            if(eqFlag && intValue == expected)
                return true;
            if(neFlag)
                if(intValue != expected)
                    return true;
                else
                    return false;
            if(gtFlag)
                if(intValue > expected)
                    return true;
                else
                    return false;
            if(ltFlag)
                if(intValue < expected)
                    return true;
                else
                    return false;
        }

        Log.print("Invalid condition or not implemented for answer type " + type);
        return false;
    }

    /**
     * Returns the index of the first item with this key, or -1.
     */
    public final int indexOfItem(String itemKey) {
        for(int i = 0; i < items.length; i++)
            if(items[i].key.equals(itemKey))
                return i;

        return -1;
    }

    /**
     * Only "nextendtarget" is handled. It sets the target that presentCurrent returns once at the
     * end of the survey instead of defaultTarget.
     */
    public final void onPropertySet(String key,String value) {
        if(key.equals("nextendtarget"))
            pendingTarget = value;
    }

}
