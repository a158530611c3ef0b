import java.util.TimeZone;
import java.util.Vector;

public final class Survey extends PropertyObject {
    public String surveyId;
    private String packetName;
    private String defaultTarget;
    private String endTarget;
    public StringPair[] items;
    /**
     * -1 after backing out of the first item; items.length or more once past the end.
     */
    public int currentIndex;
    public TypedDataPacket[] answers;
    public ContentLoader context;
    public Survey parent;
    private boolean finished = false;
    private String pendingTarget = null;
    /**
     * Holds visited item indexes as strings, most recent last.
     */
    public Vector history = new Vector();
    /**
     * -1 means not started.
     */
    public long startTime = -1;
    private long endTime = -1;

    public Survey(DataReader dataReader) {
        super(dataReader);

        try {
            surveyId = dataReader.readString();
            packetName = dataReader.readString();
            // Reads must follow this order to match the stream layout. The int and the two strings
            // read without storing are consumed only to reach the fields after them.
            dataReader.readInt();
            defaultTarget = dataReader.readString();
            endTarget = dataReader.readString();
            dataReader.readString();
            dataReader.readString();

            // The item count is a short, and answers is sized to match. Items and answers stay
            // parallel arrays indexed alike, and every lookup by item key depends on that.
            short s=dataReader.readShort();
            items=new StringPair[s];
            answers=new TypedDataPacket[s];

            for(int i=0; i<s; i++)
                items[i]=new StringPair(dataReader);

            super.load(dataReader);
        } catch(java.lang.Exception e) {}
    }

    /**
     * Clears progress, answers and history, and does the same for any child survey items. Answers
     * is resized to the current items, which may be a generated list.
     */
    public final void reset() {
        Log.print("Resetting survey " + name);
        startTime = -1;
        endTime = -1;
        finished = false;
        answers = new TypedDataPacket[items.length];
        currentIndex = 0;
        history.removeAllElements();

        for(int i=0; i<items.length; i++) {
            Survey survey;
            if((survey = getChildSurvey(i)) != null)
                survey.reset();
        }
    }

    public final int getType() {
        return 35;
    }

    public final String currentItemId() {
        if(currentIndex < 0 || currentIndex >= items.length)
            return null;

        return items[currentIndex].key;
    }

    public final String presentCurrent() {
        if(currentIndex < 0)
            return null;

        if(currentIndex < items.length) {
            String s;
            PropertyObject propertyObject = context.getObject(s = items[currentIndex].key);

            if(propertyObject instanceof Survey)
                ((Survey)propertyObject).parent = this;
            else
                setTopRightTitle(s, propertyObject);

            // A group-input item is presented through one of the objects in "input-obj" rather
            // than under its own key. The id of that object is returned in place of the item key.
            if(s.startsWith("__groupinput(")) {
                String s1;
                String[] objects = SessionController.splitString(s1 = getProperty("input-obj"), ",");
                String s2;

                for(int k = 0; k < objects.length; k++) {
                    String[] ss;
                    PropertyObject propertyObject2;

                    s2 = objects[k];
                    // With several input objects, the macro's third argument picks the one to use.
                    // With a single object, that object is used directly. Example:
                    // "__groupinput(main.q1,3,objB)" strips to "main.q1,3,objB", whose third field
                    // is "objB". The replace removes every ")", not only the closing one.
                    if(objects.length > 1) {
                        String s3 = SessionController.replaceAll(SessionController.replaceAll(s, "__groupinput(", ""), ")", "");

                        if(!(ss = SessionController.splitString(s3, ","))[2].equals(s2))
                            continue;
                    }

                    propertyObject2 = context.getObject(s2);

                    if(propertyObject2 instanceof SectionData) {
                        SectionData dp = (SectionData)propertyObject2;

                        if(dp.items.length == 2) {
                            PropertyObject propertyObject3 = context.getObject(dp.items[0].name);
                            PropertyObject propertyObject4 = context.getObject(dp.items[1].name);

                            if((propertyObject3 instanceof LabelItem) && (propertyObject4 instanceof FieldElement)) {
                                String s5;
                                LabelItem lbl;

                                // The first presentation saves the unmodified text as
                                // "original-txt". Later presentations rebuild the label from it
                                // instead of appending the generated label again. A "$altlabel"
                                // placeholder is replaced in place; without one, the generated
                                // label goes on a new line.
                                if((s5 = (lbl = (LabelItem)propertyObject3).getProperty("original-txt")) == null) {
                                    lbl.setProperty("original-txt", lbl.text);
                                    s5 = lbl.text;
                                }

                                String s7;

                                if(s5.indexOf("$altlabel") != -1)
                                    s7 = SessionController.replaceAll(s5, "$altlabel", getAutogenLabel(s));
                                else
                                    s7 = s5 + "\n" + getAutogenLabel(s);

                                lbl.text = s7;
                                ((FieldElement)propertyObject4).title = s7;
                                // The answer id recorded on the input ties its answer back to this
                                // group item; see buildAnswerId.
                                propertyObject4.setProperty("answer_qid", buildAnswerId(s));
                            }
                        }
                    } else if(propertyObject2 instanceof FieldElement) {
                        ((FieldElement)propertyObject2).title = getAutogenLabel(s);
                        propertyObject2.setProperty("answer_qid", buildAnswerId(s));
                    } else if(propertyObject2 instanceof ChoiceElement) {
                        String s5;
                        ChoiceElement choiceElement;

                        if((s5 = (choiceElement = (ChoiceElement)propertyObject2).getProperty("original-txt")) == null) {
                            choiceElement.setProperty("original-txt", choiceElement.prompt);
                            s5 = choiceElement.prompt;
                        }

                        String s7;

                        if(s5.indexOf("$altlabel") != -1)
                            s7 = SessionController.replaceAll(s5, "$altlabel", getAutogenLabel(s));
                        else
                            s7 = s5 + "\n" + getAutogenLabel(s);

                        ((ChoiceElement)propertyObject2).prompt = s7;

                        String s8 = buildAnswerId(s);
                        System.out.println("answerid: " + s8);

                        propertyObject2.setProperty("answer_qid", s8);
                    } else
                        Log.print("groupinput cannot be used for object " + s2);

                    setTopRightTitle(s, propertyObject2);
                    // Only the first matching input object is presented. If none matches, the raw
                    // item key is returned below.
                    return s2;
                }
            }

            return s;
        } else {
            // Running past the last item marks the survey finished. A pending "nextendtarget" is
            // used once and cleared; otherwise defaultTarget applies.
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
     * Builds "top-right-title" from the question id, the previous answer, or both, depending on
     * the "show-question-id" and "show-previous-answer" settings. The last history entry is an
     * item index string, so it indexes answers directly. When nothing is shown, the property is
     * left as it was rather than cleared.
     */
    private void setTopRightTitle(String s, PropertyObject propertyObject) {

        if( propertyObject != null )
        {
            String s2 = "";

            if( context.getBoolProp( "show-question-id", null, false ) )
            {
                s2 = s;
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
                                String sHistLastElement = (String)history.lastElement();

                                TypedDataPacket typeLastAnswer;

                                if(  ( typeLastAnswer = answers[Integer.parseInt(sHistLastElement)] ) != null )
                                {

                                    // Type 10 adds the int value, type 45 adds each flagged id,
                                    // and type 9 adds the string value.
                                    if( typeLastAnswer.getType() == 10 )
                                    {
                                        s2 = s2 +" "+ typeLastAnswer.intValue;
                                    }
                                    else if( typeLastAnswer.getType() == 45 )
                                    {
                                        for( int ii = 0; ii < typeLastAnswer.intValues.length; ii++)
                                        {
                                            if( typeLastAnswer.flags[ii] )
                                            {
                                                s2 = s2 +" "+ typeLastAnswer.intValues[ii];
                                            }
                                        }
                                    }
                                    else if( typeLastAnswer != null )
                                    {
                                        if( typeLastAnswer.getType() == 10 )
                                        {
                                            s2 = s2 +" "+ typeLastAnswer.intValue;
                                        }

                                        if( typeLastAnswer.getType() == 9 )
                                        {
                                            s2 = s2 +" "+ typeLastAnswer.stringValue;
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }

            if(!s2.equals("")) {
                propertyObject.setProperty("top-right-title", s2);
            }
        }


    }

    /**
     * Returns the text after the last dot, or the whole string when there is no dot. Example:
     * "a.b.c" gives "c".
     */
    public static String getSimpleName(String sFullName) {
        int i;
        if((i=sFullName.lastIndexOf('.')) == -1)
            return sFullName;
        else
            return sFullName.substring(i+1);
    }

    /**
     * Returns the text before the last dot. Without a dot, the whole string is returned, not an
     * empty one. Example: "a.b.c" gives "a.b".
     */
    public static String getPackageName(String sFullName) {
        int i;
        if((i=sFullName.lastIndexOf('.')) == -1)
            return sFullName;
        else
            return sFullName.substring(0, i);
    }

    /**
     * Example: survey name "main.s1" and macro arguments "main.q1", "3", "objB" give
     * "s1.q1.3.objB".
     */
    private String buildAnswerId(String s) {
        return getSimpleName(name) + "." + getSimpleName(ResourceCache.getFirstArgument(s)) + "." + ResourceCache.getSecondArgument(s) + "." + ResourceCache.getThirdArgument(s);
    }

    /**
     * Returns null before start has set the context, for an out-of-range index, or when the item
     * is not a survey. reset relies on this to skip non-survey items.
     */
    public final Survey getChildSurvey(int i) {
        if(context == null)
            return null;

        if(i < 0 || i >= items.length)
            return null;

        String s;
        PropertyObject propertyObject = context.getObject(s = items[i].key);

        if(propertyObject instanceof Survey)
            return (Survey)propertyObject;

        return null;
    }

    /**
     * Looks up the option title for a group macro: the first argument names the FormInfo and the
     * second the option. Options with a "genansqid" property match on their "genanscid" instead of
     * the option name. Returns null if nothing matches.
     */
    private String getAutogenLabel(String s) {
        System.out.println("getAutogenItemLabel! group_input_macro: " + s);

        String s2 = ResourceCache.getSecondArgument(s);
        PropertyObject contentObject;

        if((contentObject = context.getObject(ResourceCache.getFirstArgument(s))) instanceof FormInfo) {
            FormInfo formInfo = (FormInfo)contentObject;
            PropertyObject entry;

            for(int i = 0; i < formInfo.items.length; i++) {
                entry = formInfo.items[i];
                MenuEntry item;
                // Option names must parse as ints, since options are looked up by numeric id.
                item = formInfo.findItem(Integer.parseInt(entry.name));
                String s4 = item.getProperty("genansqid");
                String s5 = item.getProperty("genanscid");

                if(s4 != null) {
                    String[] ss = SessionController.splitString(s4, ".");
                    String s6 = ss[ss.length - 1];
                    String s3_local =  getPackageName(name)+"."+s6;

                    System.out.println("!!!Getting label from the alternative generated from: "+s4);

                    if( s2 != null && s2.equals( s5 ) )
                    {
                        return item.title;
                    }
                } else if(item.name.equals(s2)) {
                    return item.title;
                }
            }
        }

        return null;
    }

    private void logItems() {
        for(int i = 0; i < items.length; i++) {
            StringPair item = items[i];
            Log.print("item " + i + " - id: " + item.key + " condition: " + item.value);
        }

    }

    /**
     * The loader is stored first because every lookup below, and in presentCurrent, goes through
     * context. A finished survey with a non-empty end target goes there without regenerating or
     * re-presenting.
     */
    public final String start(ContentLoader loader) {
        context = loader;
        if(finished && endTarget != null && endTarget.length() > 0)
            return endTarget;

        // When "generate-from-answer" is set, items are rebuilt on every start from earlier
        // answers. Each selected option of each listed input gives one "__groupinput(...)" item.
        // Options are left out if excluded by earlier answers, by their "autogen-exclude" flag, or
        // by absence from the include list.
        String expr = getProperty("generate-from-answer");
        if(expr != null)
        {
            Log.print("generating survey items");
                String expr2 = getProperty("exclude-from-answer");
                String expr3 = getProperty("generate-if-exists-in-content-item");
                String[] generate_from_list = SessionController.splitString(expr, ",");

                String[] exclude_from_list = null;

                Log.print("generate_from: "+expr);
                Log.print("exclude_from: "+expr2);

                if( expr2 != null )
                    exclude_from_list = SessionController.splitString(expr2, ",");

                if( exclude_from_list != null )
                {
                    System.out.println("exclude_generated_from_list count: "+exclude_from_list.length);
                }

                String[] generate_if_exists_in_content_item_list = null;

                if( expr3 != null )
                    generate_if_exists_in_content_item_list = SessionController.splitString(expr3, ",");
                else
                    generate_if_exists_in_content_item_list = new String[0];

                // Collects option ids of the "generate-if-exists-in-content-item" inputs. An empty
                // list means no include restriction; a non-empty one lets only listed ids through.
                // Option names must parse as ints.
                Vector genIncludeItemList = new Vector();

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

                if (excludeItems.size() == 0)
                {
                    System.out.println("ExcludeItems does not contain any items!");
                }

                Vector new_item_list = new Vector();

                for (int ii = 0; ii < generate_from_list.length; ii++) {

                    PropertyObject base_qo = context.getObject(generate_from_list[ii]);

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

                            if (input.lastAnswer == null)
                            {
                                System.out.println("generate_from: input.lastAnswer is null!");

                            }


                        else
                        {

                          System.out.println("generate_from: input.choiceItems.length: "+input.items.length);

                          int[] selected_choice_id_array = input.lastAnswer.getSelectedAnswers2();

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

                            for (int p_count = 0; p_count < ap_array.length; p_count++) {

                                TypedDataPacket ap = (TypedDataPacket)ap_array[p_count];
                                if( ap.getType() == 45 )
                                {
                                    System.out.println("createItems ap is PACKET_TYPE_MULTI_CHOICE_ANSWER!");
                                    for (int mc = 0; mc < ap.intValues.length; mc++) {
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

                                              if( base_ref_qid != null && base_ref_qid.length() != 0 )
                                              {
                                                  String[] ss = SessionController.splitString(base_ref_qid, ".");

                                                  String s3 = ss[ss.length - 1];

                                                  // Only the last segment of the referenced id is kept
                                                  // and re-rooted under this survey's package.
                                                  // Example: key "other.pkg.q7" in survey "main.s1"
                                                  // gives "main.q7".
                                                  base_ref_qid = getPackageName(name) + "." + s3;

                                                  System.out.println("Retrieving multichoiceinput contentitem from base_qid: " + base_ref_qid);

                                                  PropertyObject base_ref_qo = context.getObject(base_ref_qid);
                                                  FormInfo input_multi = (FormInfo) base_ref_qo;

                                                  if( input_multi == null )
                                                  {
                                                      System.out.println("createItems mci is null! for base_qid: "+base_ref_qid);
                                                      continue;
                                                  }

                                                  MenuEntry option_item = input_multi.findItem(choiceItemId);

                                                  boolean option_exclude = option_item.getBooleanProperty("autogen-exclude", false);

                                                  if (!option_exclude) {

                                                      // The include list applies only when it is
                                                      // non-empty. A match clears the exclusion and a miss
                                                      // sets it.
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
                                                      StringPair dh2 = new StringPair();
                                                      dh2.key = "__groupinput(" + base_ref_qid + "," + option_item.name + ")";
                                                      dh2.value = "";
                                                      System.out.println("Adding __groupinput(" + base_ref_qid + "," + option_item.name + ")");

                                                      new_item_list.addElement(dh2);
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

                                exclude = input.items[mc].getBooleanProperty("autogen-exclude", false);

                                int choiceItemId = Integer.parseInt(input.items[mc].name);

                                boolean match = false;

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



                                    boolean isMatch = ap.isSet(option_content_id);

                                    if (isMatch) {
                                        if (!exclude)
                                        {

                                            String option_input_obj = null;

                                            option_input_obj = getProperty("input-obj");

                                            String[] obj_array = SessionController.splitString(option_input_obj, ",");

                                            for( int obji = 0; obji < obj_array.length; obji++ )
                                            {
                                                String opt_input_obj = obj_array[obji];

                                                StringPair dh2 = new StringPair();
                                                dh2.key = "__groupinput(" + generate_from_list[ii] + "," + input.items[mc].name + "," + opt_input_obj + ")";
                                                dh2.value = "";

                                                new_item_list.addElement(dh2);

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


                StringPair new_items[] = new StringPair[new_item_list.size()];

                System.out.println("new_items.length: "+new_items.length);

                for( int oi = 0; oi < new_item_list.size(); oi++ )
                {
                    new_items[oi] = (StringPair)new_item_list.elementAt( oi );
                }

                // Answers are carried over by matching item keys, so a regeneration keeps answers
                // for items that are produced again. The loop relies on answers having the same
                // length as the old items.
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

                items = new_items;
                answers = new_answers;

                logItems();

        } // if getProperty("generate-from-answer") != null

        currentIndex = 0;

        // The start time is recorded once. A restart keeps the first value until reset clears it.
        if(startTime == -1)
            startTime = System.currentTimeMillis();

        // This loop always ends because isItemActive returns true past the last index. At worst it
        // stops on items.length, which presentCurrent treats as finished.
        while(!isItemActive(currentIndex))
            currentIndex++;

        return presentCurrent();
    }

    /**
     * The current index is pushed before advancing, so previousItem and the title can refer back
     * to it. History stores indexes as strings.
     */
    public final String nextItem() {
        history.addElement(Integer.toString(currentIndex));
        currentIndex++;

        while(!isItemActive(currentIndex))
            currentIndex++;

        return presentCurrent();
    }

    /**
     * Pops history until an active item is found. Once history is empty, the index becomes -1 and
     * null is returned; presentCurrent also returns null for -1.
     */
    public final String previousItem() {
        do {
            if(history.size() == 0) {
                currentIndex = -1;
                return null;
            }

            currentIndex = Integer.parseInt((String)history.lastElement());
            popHistory();
        } while(!isItemActive(currentIndex));

        return presentCurrent();
    }

    public final void popHistory() {
        if(history.size() > 0)
            history.removeElementAt(history.size() - 1);
    }

    public final void clearAnswer(String s) {
        for(int i = 0; i < items.length; i++)
            if(items[i].key.equals(s)) {
                answers[i] = null;
                return;
            }
    }

    /**
     * Clears answers from the target up to, but not including, the current item, so only a
     * backward jump discards answers. The current index is pushed so previousItem can return to
     * it. Returns null if no item has key s.
     */
    public final String jumpTo(String s) {
        for(int i = 0; i < items.length; i++)
            if(items[i].key.equals(s)) {
                for(int j = i; j < currentIndex; j++)
                    answers[j] = null;

                history.addElement(Integer.toString(currentIndex));
                currentIndex = i;
                return s;
            }

        return null;
    }

    /**
     * Splits a condition into operand strings, "AND", "OR" and a final "A" or "D" action. Spaces
     * are dropped. Text inside top-level brackets stays one token with its inner operators, and
     * evaluate tokenizes that token again later. Example: "[ans,q1,=,3 OR ans,q2,=,1] AND
     * ans,q3,>,2 A" yields "ans,q1,=,3ORans,q2,=,1", "AND", "ans,q3,>,2", "A". Unbalanced brackets
     * are logged and give an empty vector.
     */
    private Vector tokenize(String s) {
        String s1;
        if((s1 = s.trim()).length() == 0)
            return new Vector();

        StringBuffer sb = new StringBuffer();
        Vector vector = new Vector();
        // bracket nesting depth
        int depth = 0;

        for(int i = 0; i < s1.length(); i++) {
            char c = s1.charAt(i);
            String s2 = trimCommas(sb.toString().trim());
            if(c == '[') {
                if(s2.length() != 0 && depth == 0) {
                    vector.addElement(s2);
                    sb = new StringBuffer();
                } else if(depth != 0)
                    sb.append(c);
                depth++;
            } else
				if(c == ']') {
					depth--;
					if(s2.length() != 0 && depth == 0) {
						vector.addElement(s2);
						sb = new StringBuffer();
					} else if(depth != 0)
						sb.append(c);
				} else
					if((c == 'A' || c == 'D') && i == s1.length() - 1) {
						if(depth != 0) {
							Log.print("Invalid expression: " + s1);
							return new Vector();
						}
						if(s2.length() != 0) {
							vector.addElement(s2);
							sb = new StringBuffer();
							vector.addElement(String.valueOf(c));
						} else {
							vector.addElement(String.valueOf(c));
							sb = new StringBuffer();
						}
					} else
						if(s1.substring(i).startsWith("OR")) {
							if(depth == 0) {
								if(s2.length() != 0) {
									vector.addElement(s2);
									sb = new StringBuffer();
									vector.addElement("OR");
								} else {
									vector.addElement("OR");
									sb = new StringBuffer();
								}
							} else
								sb.append("OR");
							i++;
						} else
							if(s1.substring(i).startsWith("AND")) {
								if(depth == 0) {
									if(s2.length() != 0) {
										vector.addElement(s2);
										sb = new StringBuffer();
										vector.addElement("AND");
									} else {
										vector.addElement("AND");
										sb = new StringBuffer();
									}
								} else
									sb.append("AND");
								i += 2;
							} else
								if(c != ' ')
									sb.append(c);
        }

        if(sb.toString().trim().length() != 0 && depth == 0)
            vector.addElement(trimCommas(sb.toString().trim()));

        if(depth != 0) {
            Log.print("Invalid expression: " + s1);
            return new Vector();
        } else
            return vector;
    }

    private static String trimCommas(String s) {
        String s2 = s.trim();
        while(s2.startsWith(","))
            s2 = s2.substring(1);
        while(s2.endsWith(","))
            s2 = s2.substring(0, s2.length() - 1);
        return s2;
    }

    /**
     * Collapses a token list from tokenize in place. Every AND is resolved before any OR, so AND
     * binds tighter, and the result ends up as "true" or "false" in element 0. A trailing "A" or
     * "D" token is never consumed, so isItemActive can read it from the same vector afterwards.
     * Example: ["x", "AND", "y", "A"] becomes ["true", "A"] when x and y both hold.
     */
    private boolean evaluateTokens(Vector vector) {
        Vector vector1 = vector;
        // A lone operand followed by its action has no operator to collapse it, so it is evaluated
        // here. Otherwise element 0 would still hold the raw expression and read as false.
        if(vector.indexOf("AND") == -1 && vector1.indexOf("OR") == -1 && vector1.size() == 2)
            if(evaluate((String)vector1.elementAt(0)))
                vector1.setElementAt("true", 0);
            else
                vector1.setElementAt("false", 0);

        int i;
        while((i = vector1.indexOf("AND")) != -1)
            if("AND".equals(vector1.elementAt(i))) {
                if(evaluate((String)vector1.elementAt(i - 1)) && evaluate((String)vector1.elementAt(i + 1)))
                    vector1.setElementAt("true", i);
                else
                    vector1.setElementAt("false", i);
                // Removing i + 1 before i - 1 keeps the left index valid. In the other order the
                // right operand would shift down and the wrong element would be removed.
                vector1.removeElementAt(i + 1);
                vector1.removeElementAt(i - 1);
            }

        while((i = vector1.indexOf("OR")) != -1)
            if("OR".equals(vector1.elementAt(i))) {
                if(evaluate((String)vector1.elementAt(i - 1)) || evaluate((String)vector1.elementAt(i + 1)))
                    vector1.setElementAt("true", i);
                else
                    vector1.setElementAt("false", i);
                vector1.removeElementAt(i + 1);
                vector1.removeElementAt(i - 1);
            }

        boolean flag;
        if("true".equals(vector1.elementAt(0)))
            flag = true;
        else
            flag = false;
        return flag;
    }

    /**
     * Evaluates one operand. Bracketed or AND/OR text is tokenized again, and "true" and "false"
     * are the results written by evaluateTokens. Otherwise spaces are removed, and
     * "ans,qid,op,value" is true when any stored answer with id qid satisfies the comparison.
     * Answer ids are the keys set by setAnswer, not item keys.
     */
    public final boolean evaluate(String expr) {
        if(expr.indexOf("[") != -1 || expr.indexOf("]") != -1 || expr.indexOf("AND") != -1 || expr.indexOf("OR") != -1)
            return evaluateTokens(tokenize(expr));
        if(expr.equals("true"))
            return true;
        if(expr.equals("false"))
            return false;


        while(expr.indexOf(" ") != -1)
            expr = expr.substring(0, expr.indexOf(" ")) + expr.substring(expr.indexOf(" ") + 1);
        expr = "(" + expr + ")";
        String s1;
        if((s1 = ResourceCache.getFirstArgument(expr)).equals("ans")) {
            String s2 = ResourceCache.getSecondArgument(expr);
            String s3 = ResourceCache.getArgument(expr, 2);
            String s4 = ResourceCache.getArgument(expr, 3);
            if(s2 == null || s3 == null || s4 == null) {
                Log.print("Invalid expression: " + expr);
                return false;
            }

            for(int i = 0; i < answers.length; i++)
                if(answers[i] != null && answers[i].key.equals(s2) && compareAnswer(s3, s4, answers[i]))
                    return true;

        }
        return false;
    }

    /**
     * Decides whether item i is shown. Out-of-range indexes count as active, so the skip loops in
     * start and nextItem stop at the end of the list. An empty condition means always active.
     * Otherwise the condition is a "|"-separated list of rules tried in order. The first rule that
     * decides wins, and if none decides the item is inactive.
     */
    private boolean isItemActive(int i) {
        if(i < 0 || i >= items.length)
            return true;
        String s;
        if((s = items[i].value) == null || s.length() == 0)
            return true;
        String[] ss =SessionController.splitString(s, "|");
        for(int j = 0; j < ss.length; j++) {
            String s1 = ss[j];
            // Bracketed or AND/OR rules decide only when they evaluate true. The action is the
            // last token, which evaluateTokens leaves in place.
            if(s1.indexOf("[") != -1 || s1.indexOf("]") != -1 || s1.indexOf("AND") != -1 || s1.indexOf("OR") != -1) {
                Vector vector = tokenize(s1);
                boolean flag = evaluateTokens(vector);
                if(flag && "A".equals((String)vector.lastElement()))
                    return true;
                if(flag && "D".equals((String)vector.lastElement()))
                    return false;
            } else {
                // Simple rules are wrapped in parentheses before ResourceCache reads their
                // arguments. "A" or "D" decides outright. "ans,qid,op,value,A|D" decides on the
                // first answer with that id that satisfies the comparison. "hasans,qid,A|D"
                // decides as soon as any answer has that id. Any action other than "A" hides the
                // item.
                String s2 = "(" + s1 + ")";
                String s3;
                if((s3 = ResourceCache.getFirstArgument(s2)) != null) {
                    if(s3.equals("A"))
                        return true;
                    if(s3.equals("D"))
                        return false;
                    if(s3.equals("ans")) {
                        String s4 = ResourceCache.getSecondArgument(s2);
                        String s5 = ResourceCache.getArgument(s2, 2);
                        String s6 = ResourceCache.getArgument(s2, 3);
                        String s7 = ResourceCache.getArgument(s2, 4);
                        // A malformed rule is logged and skipped, so later rules can still decide.
                        if(s4 == null || s5 == null || s6 == null || s7 == null) {
                            Log.print("Invalid expression: " + s2);
                        } else {
                            for(int k = 0; k < answers.length; k++)
                                if(answers[k] != null && answers[k].key != null && answers[k].key.equals(s4) && compareAnswer(s5, s6, answers[k]))
                                    if(s7.equals("A"))
                                        return true;
                                    else
                                        return false;
                        }

                    }
                    if(s3.equals("hasans")) {
                        String s8 = ResourceCache.getSecondArgument(s2);
                        String s10 = ResourceCache.getArgument(s2, 2);
                        if(s8 == null || s10 == null) {
                            Log.print("Invalid expression: " + s2);
                        } else {
                            for(int l = 0; l < answers.length; l++)
                                if(answers[l] != null && answers[l].key != null && answers[l].key.equals(s8))
                                    if(s10.equals("A"))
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
     * s is the item key and s1 the answer id stored in dp.key. The packet's name is overwritten
     * with surveyId. An unknown item key stores nothing.
     */
    public final void setAnswer(String s, String s1,TypedDataPacket dp) {
        if(dp == null) {
            clearAnswer(s);
            return;
        }
        dp.name = surveyId;
        dp.key = s1;
        for(int i = 0; i < items.length; i++)
            if(items[i].key.equals(s)) {
                answers[i] = dp;
                return;
            }
    }

    public final TypedDataPacket getAnswer(String s) {
        for(int i = 0; i < items.length; i++){
            if(items[i].key.equals(s))
                return answers[i];
        }
        return null;
    }

    /**
     * Builds the result packet in this order: start and end times in milliseconds, time zone id
     * and raw offset, the "additional-answers" values, then every non-null answer in item order.
     * Without a set endTime, the current time is used; startTime is -1 if start never ran.
     */
    public final TypedDataPacket buildPacket(){
    	Vector vector = new Vector();

        vector.addElement(new TypedDataPacket(surveyId, "ClientStartTime", Long.toString(startTime)));
        vector.addElement(new TypedDataPacket(surveyId, "ClientEndTime", ((endTime != -1) ? (String.valueOf(endTime)) : Long.toString(System.currentTimeMillis()))));
        vector.addElement(new TypedDataPacket(surveyId, "ClientTz", TimeZone.getDefault().getID()));
        // getRawOffset is in milliseconds and excludes daylight saving.
        vector.addElement(new TypedDataPacket(surveyId, "ClientTzOfs", Integer.toString(TimeZone.getDefault().getRawOffset())));

        String s1;
        s1 = getProperty("additional-answers");

        System.out.println("additional_props: "+s1);

        String[] split_s1;


        if( s1 != null )
        {
        	split_s1=SessionController.splitString(s1,",");

            for (int i = 0; i < split_s1.length; i++)
            {
                int ei;

                // Entries take the form "key=value", and entries without "=" are skipped. A value
                // starting with "$" goes to each variable provider in order, and the first
                // non-null result wins. Failing that, the context variable named without the "$"
                // is used. Example: "site=$siteId" asks the providers for "$siteId", then calls
                // getVariable("siteId"). A null result leaves the entry out.
                if( ( ei = split_s1[i].indexOf((int)'=') ) != -1 )
                {
                    String key_s1 = split_s1[i].substring(0,ei);
                    String value_s1 = split_s1[i].substring(ei+1);

                    if( value_s1.startsWith("$") )
                    {
                        String s_default = null;

                        for( int hi = 0; hi < context.getApp().pluginHandlers.length; hi++ )
                        {
                            if( (s_default = context.getApp().pluginHandlers[hi].resolve( value_s1, context )) != null )
                            {
                                value_s1 = s_default;
                                break;
                            }
                        }

                        if( s_default == null ) value_s1 = context.getProperty(value_s1.substring(1));
                    }

                    if( value_s1 != null )
                    {
                        vector.addElement(new TypedDataPacket(surveyId,key_s1,value_s1));
                    }

                }
             }

        }


        for( int i = 0; i < answers.length; i++ )
        {
            if( answers[i] != null )
            {
                vector.addElement(answers[i]);
            }
        }

        Packet p[] = new Packet[vector.size()];

        for( int i = 0; i < vector.size(); i++ )
            p[i] = (Packet)vector.elementAt(i);

        return new TypedDataPacket(surveyId, packetName, p);

    }

    /**
     * "=" checks equality, "!=" inequality, and ">" and "<" order. Because equality is checked
     * first, ">=" and "<=" also work: for ">=" with value 5, an answer of 5 matches on equality
     * and 6 on the greater-than test. Type 10 compares intValue. Type 45 tests whether the id is
     * set and supports only "=" and "!=". Type 11 compares intValue numerically. Type 9 compares
     * numerically when both sides parse as ints. Otherwise type 9 compares case-insensitively for
     * "=" and "!=", and case-sensitively for "contains" and "!contains". Anything else is logged
     * and returns false.
     */
    private static boolean compareAnswer(String op, String condVal, TypedDataPacket answer){
        boolean neFlag = op.equals("!=");
        boolean eqFlag = op.indexOf('=') != -1 && !neFlag;
        boolean gtFlag = op.startsWith(">");
        boolean ltFlag = op.startsWith("<");

        int type=answer.getType();

        if(type == 10){
            int j1 = Integer.parseInt(condVal.trim());
            if(eqFlag && answer.intValue == j1)
                return true;
            if(neFlag)
                if(answer.intValue != j1)
                    return true;
                else
                    return false;
            if(gtFlag)
                if(answer.intValue > j1)
                    return true;
                else
                    return false;
            if(ltFlag)
                if(answer.intValue < j1)
                    return true;
                else
                    return false;
            return false;
        }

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

        if(type == 9){
            try{
                intValue = Integer.parseInt(answer.stringValue);
                Integer.parseInt(condVal);
                isNumeric = true;
            }
            catch(java.lang.Exception e) {}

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

        if(isNumeric){
            int k1 = Integer.parseInt(condVal);
            if(eqFlag && intValue == k1)
                return true;
            if(neFlag)
                if(intValue != k1)
                    return true;
                else
                    return false;
            if(gtFlag)
                if(intValue > k1)
                    return true;
                else
                    return false;
            if(ltFlag)
                if(intValue < k1)
                    return true;
                else
                    return false;
        }

        Log.print("Invalid condition or not implemented for answer type " + type);
        return false;
    }

    public final int indexOfItem(String s) {
        for(int i = 0; i < items.length; i++)
            if(items[i].key.equals(s))
                return i;

        return -1;
    }

    /**
     * "nextendtarget" sets a one-shot target that presentCurrent returns once after the last item.
     */
    public final void onPropertySet(String s,String s1) {
        if(s.equals("nextendtarget"))
            pendingTarget = s1;
    }

}
