/*
 * Runs one content section: it keeps the section's named objects in a name-sorted table, a stack
 * of up to ten screens, and a list of style properties, and turns action targets into work.
 * Targets go through dispatch, which tries the app's plugin handlers, then a named object (shown
 * as a screen or run by its type), then a long chain of built-in commands for surveys, navigation,
 * storage, connection, audio and timers. Screens enter through showScreen or showScreenWith and
 * leave through removeUiAt, and both hand the top screen to the current Transitioner, which may be
 * this loader itself. Server documents arrive in handleUpdate, which either replaces all objects
 * or merges some and rebuilds the affected screens. Style lookups cascade from a screen's style
 * names to the section style, the section theme and the app theme, and text passes through
 * expandMacros for $ macros.
 */
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Acts as its own fallback Transitioner: when a resolved transition throws, its startTransition
 * shows the screen directly, and it runs a pending target once the screen is up.
 */
public final class ContentLoader
implements AppController, Transitioner {
    /**
     * Section id, stamped on outgoing answer packets and on scheduled events.
     */
    private String ownerId;
    /**
     * Target run by show when no current target is set; taken from the type 6 entries of an
     * incoming document.
     */
    private String startTarget;
    /**
     * Public; show fills it from startTarget the first time and later calls reuse it.
     */
    public String currentTarget;
    /**
     * Section-wide style names, the second level of the getProp cascade; it stays null after the
     * id-only constructor, which makes that level return nothing.
     */
    private String style;
    /**
     * Guards objects and objectCount; it is a separate monitor from the loader's own, which the
     * synchronized stack methods take.
     */
    private Object lock = new Object();
    /**
     * Named objects sorted by name for lookupIndex; only the first objectCount slots are used, and
     * addObject doubles the array when it is full.
     */
    private PropertyObject[] objects = new PropertyObject[64];

    private int objectCount = 0;
    /**
     * Public counter of the binary searches made by lookupIndex.
     */
    public int lookupCount = 0;

    /**
     * Screen stack, bottom at index 0 and top at stackSize - 1; its length of ten is fixed, so
     * pushing onto a full stack drops the bottom screen.
     */
    private ContentScreen[] uiStack;
    private int stackSize;
    private SessionController app;
    /**
     * Ticker binding made by setTicker; while it is set, the screens on the stack and each newly
     * shown screen get it as listener.
     */
    private SurveyManager activeBinding = null;
    /**
     * Section theme, loaded from the resource named __theme(value) when a theme property arrives;
     * the third level of getProp.
     */
    private CachedResource theme = null;


    /**
     * Transitioner used for the next screen change; showScreenWith and removeUiAt replace it
     * unless it reports isReady, so a transition armed by the transition command survives the
     * change it was armed for.
     */
    private Transitioner transition = null;
    public boolean replace = false;

    /**
     * Target run by runConnLostTarget, set from the connlosttarget property.
     */
    private String connLostTarget = null;
    /**
     * Name of the section searched by lookupObject when a name is not found here; the empty string
     * ends the search.
     */
    private String parentName = "";

    /**
     * When set, the next back command only clears it instead of removing a screen.
     */
    public boolean suppressBack = false;
    /**
     * Passed to the next startTransition and cleared after it; showQuestion sets it for moves to
     * an earlier survey item.
     */
    private boolean skipAnimation = false;
    /**
     * hasPendingTarget and pendingTarget hold this loader's own Transitioner state:
     * setPendingLabel fills them, isReady reports the flag, and startTransition runs the target
     * once a screen is shown.
     */
    private boolean hasPendingTarget = false;
    private String pendingTarget = null;
    /**
     * Plain section properties as NameValueAttribute entries, kept in arrival order.
     */
    private Vector properties;

  /**
   * Builds an empty section with no objects, no screens and a null section style.
   */
  public ContentLoader(SessionController app, String id) {
    properties = new Vector();
    this.app = app;
    ownerId = id;

    uiStack = new ContentScreen[10];
    stackSize = 0;
  }
  /**
   * Names the section after the document, sets an empty section style and loads the document
   * through handleUpdate, so a document of size 0 fills the object table here.
   */
  public ContentLoader(SessionController app, NamedCompound doc) {
    this(app, doc.getName());
    style = "";
    handleUpdate(doc);
  }

  // binary search in the sorted object table; returns -(insertion point + 1) when the name is absent
  private int lookupIndex(String id) {
    lookupCount++;
    int left = 0;
    int right = objectCount - 1;
    while (left <= right) {
      // The unsigned shift keeps the midpoint non-negative even if left + right overflows int.
      int center = (left + right) >>> 1;
      PropertyObject current = objects[center];
      int diff = current.name.compareTo(id);
      if (diff < 0) {
        left = center + 1;
      } else if (diff > 0) {
        right = center - 1;
      } else {
        return center;
      }
    }
    // The + 1 keeps a miss at slot 0 negative (-1), apart from a hit at index 0.
    return -(left + 1);
  }

  public final SessionController getApp() {
    return this.app;
  }

  /**
   * Falls back to startTarget only when no target has been set yet; with neither set nothing is
   * shown.
   */
  public final void show(Display display) {
    if (currentTarget == null) {
      currentTarget = this.startTarget;
    }
    if (currentTarget != null) {
      invokeWithUi(this.currentTarget, null);
    }
  }

  /**
   * With a screen on the stack it is shown again on the given display and raised to level 0; a
   * null display leaves it alone. An empty stack goes through show instead.
   */
  public final void refresh(Display display) {
    ContentScreen ui;
    if ((ui = currentUi()) == null) {
      show(display);
    } else if (display != null) {
      ui.show(display);
      ui.setLevel(0);
    }
  }

  public final void pause(){
    return;
  }

  public final void destroy(){
    return;
  }

  public final void resume() {
    return;
  }

  public final void invoke(String target) {
    invokeWithUi(target, null);
  }

  /**
   * A null target is ignored here, so callers may pass optional arguments straight through;
   * everything else goes to dispatch.
   */
  public final void invokeWithUi(String target, ContentScreen sourceUi) {
    if(target == null) {
      return;
    }
    dispatch(target, sourceUi);
  }

  /**
   * Synchronized on the loader; nested calls from the same thread (checkconnection, ct, if,
   * skipped survey questions) re-enter the monitor, which Java allows.
   */
  private synchronized void dispatch(String target, ContentScreen sourceUi) {

    Log.print("invoking " + target);

    int i = 0;
    ActionHandler[] handlers = app.pluginHandlers;
    // Plugin handlers get the first chance, in array order; the first that returns true consumes
    // the target and nothing else runs.
    while (i < handlers.length) {
      if (handlers[i].handle(this, sourceUi, target)) {
        return;
      }
      ++i;
    }

    PropertyObject target_object;
    // A name found in this section or a parent section wins over the built-in commands; only names
    // that do not resolve are parsed as commands below.
    if ((target_object = this.lookupObject(target, false)) != null) {
      this.invokeObject(target_object, sourceUi);
    } else {
      // Top screen captured once before the command chain; commands that change the stack later
      // still see this value.
      ContentScreen top = this.currentUi();
      // Rebuilds the texts of the top screen and repaints it when the canvas is showing it; other
      // screen kinds are left unchanged.
      if (ResourceCache.isMarkedMethod(target, "refreshtexts")) {
        if (top instanceof BaseScreen) {
          ((BaseScreen)top).onShown();
          UiCanvas.getInstance().repaintIfCurrent(((BaseScreen)top));
        }
      } else if (ResourceCache.isMarkedMethod(target, "quiznext")) {
        // quiznext: validates the answer on the source screen, follows an alt<value>-next-target
        // branch if the source content defines one, and otherwise moves the survey to its next
        // item.
        Survey so;
        if ((so = (Survey)this.lookupObject(firstArg(target), false)) != null) {
          // Each source screen kind checks its own input; an invalid answer stops the move and the
          // current question stays on screen.
          if (sourceUi instanceof ChoiceEditor && !((ChoiceEditor)sourceUi).isAnswerValid()) {
            return;
          }

          if (sourceUi instanceof MultiChoiceList && !((MultiChoiceList)sourceUi).validateSelection(true)) {
            return;
          }
          if (sourceUi instanceof InputScreen && !((InputScreen)sourceUi).isValid()) {
            return;
          }
          // Single-choice branching: the current answer's intValue picks a property name, e.g.
          // answer 2 looks for alt2-next-target on the source content, and a value there is run as
          // the next target instead of advancing.
          if (sourceUi != null && sourceUi.getContent() instanceof ChoiceElement) {

            String alt_target = null;
            TypedDataPacket last_answer;
            if ((last_answer = so.getAnswer(so.presentCurrent())) != null) {
              alt_target = "alt" + last_answer.intValue + "-next-target";
            }

            if (alt_target != null && sourceUi.getContent().getProperty(alt_target) != null) {
              this.dispatch(sourceUi.getContent().getProperty(alt_target), sourceUi);
              return;
            }
          }
          TypedDataPacket last_answer;
          // Multi-choice branching: each selected value in intValues, in order, is checked for its
          // own alt<value>-next-target property and the first one found is run.
          if (sourceUi != null && sourceUi.getContent() instanceof FormInfo && (last_answer = so.getAnswer(so.presentCurrent())) != null && last_answer.intValues != null) {
            for(int goto_idx = 0; goto_idx < last_answer.intValues.length; ++goto_idx) {
              String alt_target_prop;
              if (last_answer.flags[goto_idx] && (alt_target_prop = "alt" + last_answer.intValues[goto_idx] + "-next-target") != null && sourceUi.getContent().getProperty(alt_target_prop) != null) {
                this.dispatch(sourceUi.getContent().getProperty(alt_target_prop), sourceUi);
                return;
              }
            }
          }

          // save a reference to the current so that it can be hidden after
          // its replacement is shown.
          String cur_item_id = so.presentCurrent();
          // Only a screen on this section's stack is found; a current item without one gives null
          // and nothing is removed later.
          ContentScreen cur_ui = cur_item_id == null ? null : this.findUi(cur_item_id);
          // nextItem advances the survey; null means there is no further item, and then no screen
          // changes.
          String new_item_id = so.nextItem();

          System.out.println("REACTORSECTION: new_item_id: " + new_item_id);
          if (new_item_id != null) {
            // Shows the new item as a panel on top before the old screen is removed, passing the
            // survey's current item id as the key for any stored answer.
            this.showQuestion(so, new_item_id, so.currentItemId());
            if (cur_ui != null) {

              // The old question is no longer the top, so removeUi takes it out of the middle of
              // the stack without a transition.
              this.removeUi(cur_ui);
            }

            ContentScreen new_ui;
            // The new screen is checked only after it is shown: generated questions left without
            // choices, or lists with no visible item, are skipped.
            if ((new_ui = this.findUi(new_item_id)) != null) {
              if (new_ui instanceof MultiChoiceList) {

                System.out.println("((SvengMultiChoiceList)new_ui).isGeneratedQuestionWithNoGeneratedChoices(): " + ((MultiChoiceList)new_ui).isGeneratedQuestionWithNoGeneratedChoices());
                System.out.println("((SvengMultiChoiceList)new_ui).hasVisibleItems(): " + ((MultiChoiceList)new_ui).hasVisibleItems());

                if (((MultiChoiceList)new_ui).isGeneratedQuestionWithNoGeneratedChoices() || !((MultiChoiceList)new_ui).hasVisibleItems()) {
                  Log.print("skip question - no generated items for new_ui: " + new_ui.getContent().name);
                  // Runs the same quiznext target again with the empty screen as source, which
                  // advances the survey once more and removes that screen, then popHistory drops
                  // an entry from the survey's history.
                  this.dispatch(target, new_ui);
                  so.popHistory();
                  return;
                }
              } else if (new_ui instanceof ChoiceEditor) {

                System.out.println("((SvengMultiChoiceList)new_ui).isGeneratedQuestionWithNoGeneratedChoices(): " + ((ChoiceEditor)new_ui).isGeneratedQuestionWithNoGeneratedChoices());
                System.out.println("((SvengChoice)new_ui).hasVisibleItems(): " + ((ChoiceEditor)new_ui).hasVisibleItems());
                if (((ChoiceEditor)new_ui).isGeneratedQuestionWithNoGeneratedChoices() || !((ChoiceEditor)new_ui).hasVisibleItems()) {
                  Log.print("skip question - no generated items for new_ui: " + new_ui.getContent().name);
                  this.dispatch(target, new_ui);
                  so.popHistory();
                  return;
                }
              } else {
                System.out.println("new_ui validation checks failed due to Unsupported UI Object for ContentObject with Type: " + new_ui.getContent().name);
              }
            } else {
              System.out.println("new_ui is null for new_item_id: " + new_item_id);
            }
          }
        } else {
          Log.print("Cannot start next survey item, SurveyObject not found: " + firstArg(target));
        }
      } else if (ResourceCache.isMarkedMethod(target, "quizprevious")) {
        // quizprevious: steps the survey back one item, falling back to the survey's
        // previous-target property when it has no earlier item.
        String so_id = ContentLoader.firstArg(target);
        System.out.println("SurveyObject.TARGET_MACRO_QUIZ_PREVIOUS: " + so_id);
        Survey so;
        if ((so = (Survey) this.lookupObject(so_id, false)) != null) {
          String cur_item_id = so.presentCurrent();
          System.out.println("TARGET_MACRO_QUIZ_PREVIOUS curr_obj: " + cur_item_id);
          ContentScreen cur_ui = cur_item_id == null ? null : this.findUi(cur_item_id);
          System.out.println("curr_ui: " + cur_ui);
          // With the quiz-previous-reset style property set to 1 on the leaving screen, its answer
          // is cleared before moving back.
          if (cur_ui != null && cur_ui instanceof BaseScreen && this.getBoolProp("quiz-previous-reset", ((BaseScreen)cur_ui).getStyleName(), false)) {
            so.clearAnswer(cur_item_id);
          }
          String new_item_id = so.previousItem();
          System.out.println("TARGET_MACRO_QUIZ_PREVIOUS new item id: " + new_item_id);
          if (new_item_id == null) {
            new_item_id = so.getProperty("previous-target");
            System.out.println("new_item_id == null trying from prop_prev_targ new_item_id: " + new_item_id);
          }

          if (new_item_id != null) {
            System.out.println("Display new question screen since new_item_id is not null: " + new_item_id);
            PropertyObject new_item_co;
            // When the previous target is itself a survey with an empty history, that survey's own
            // previous-target is used instead, so the step goes past it.
            if ((new_item_co = this.lookupObject(new_item_id, false)) instanceof Survey) {
              Survey new_so = (Survey)new_item_co;
              System.out.println("new_item_co instanceof SurveyObject new_so.invocationHistory.size(): " + new_so.history.size());
              if (new_so.history.size() == 0) {
                new_item_id = new_so.getProperty("previous-target");
              }
            }

            // An id that is not a styled element is run as a normal target inside showQuestion, so
            // previous-target may name any target.
            this.showQuestion(so, new_item_id, so.currentItemId());
          }

          // The old screen is removed even when no previous item exists; if it is the only screen,
          // removing it closes the section.
          if (cur_ui != null) {
            this.removeUi(cur_ui);
          }
        } else {
          Log.print("Cannot start previous survey item, SurveyObject not found: " + so_id);
        }
      } else if (ResourceCache.isMarkedMethod(target, "quizjump")) {
        // quizjump: the first argument names the survey and the second is passed to jumpTo; a null
        // result leaves the current screen in place.
        String so_id = ContentLoader.firstArg(target);
        Survey so;
        if ((so = (Survey)this.lookupObject(so_id, false)) != null) {
          String cur_item_id = so.presentCurrent();
          ContentScreen cur_ui = cur_item_id == null ? null : this.findUi(cur_item_id);
          String new_item_id;
          if ((new_item_id = so.jumpTo(ContentLoader.secondArg(target))) != null) {
            this.showQuestion(so, new_item_id, so.currentItemId());
            // With either display property set to 1, presentCurrent is called once more after the
            // new screen is shown.
            if (this.getBoolProp("show-question-id", null, false) || this.getBoolProp("show-previous-answer", null, false)) {
              so.presentCurrent();
            }

            if (cur_ui != null) {
              this.removeUi(cur_ui);
            }
          }
        } else {
          Log.print("Cannot start jump survey item, SurveyObject not found: " + so_id);
        }
      } else if (ResourceCache.isMarkedMethod(target, "quizanswer")) {
        // quizanswer: arguments are survey, question id and choice id; the answer is stored under
        // the survey's current item.
        String so_id = ResourceCache.getFirstArgument(target);
        String qid = ResourceCache.getSecondArgument(target);
        String cid = ResourceCache.getArgument(target, 2);

        // Without an explicit question id, the source content's answer_qid property supplies it.
        if (qid == null && sourceUi != null) {
          qid = sourceUi.getContent().getProperty("answer_qid");
        }
        Survey so;
        if ((so = (Survey)this.lookupObject(so_id, false)) == null) {
          Log.print("Could not answer, survey object not found: " + so_id);
        } else {
          Survey child_so;
          // A child survey at the current index supplies the whole answer as its packet; otherwise
          // the source screen type decides how the answer is built.
          if ((child_so = so.getChildSurvey(so.currentIndex)) == null) {
            if (cid != null) {
              this.lookupObject(cid, false);
            }

            // A source that is none of the listed screen types stores nothing.
            if (sourceUi instanceof ChoiceEditor) {
              // set the answer
              so.setAnswer(so.currentItemId(), qid, ((ChoiceEditor)sourceUi).buildAnswerPacket());
            }

            if (sourceUi instanceof MultiChoiceList) {
              // set the answer
              so.setAnswer(so.currentItemId(), qid, ((MultiChoiceList)sourceUi).getAnswerPacket(this.ownerId));
            }

            // An invalid text entry is not stored; the other kinds are stored without a check
            // here.
            if (sourceUi instanceof InputScreen && ((InputScreen)sourceUi).isValid()) {
              // set the answer
              so.setAnswer(so.currentItemId(), qid, ((InputScreen)sourceUi).createResult());
            }
            if (sourceUi instanceof DateQuestionForm) {
              so.setAnswer(so.currentItemId(), qid, ((DateQuestionForm)sourceUi).buildAnswer());
            }
            if (sourceUi instanceof CameraItem) {
              so.setAnswer(so.currentItemId(), qid, ((CameraItem)sourceUi).buildResult());
            }
          } else {
            // set the answer
            so.setAnswer(so.currentItemId(), qid, child_so.buildPacket());
          }
        }
      } else if (ResourceCache.isMarkedMethod(target, "quizsave")) {
        // quizsave: writes the survey's packet to a record store named <survey id>,<start time>,
        // so two runs with different start times use different stores.
        String so_id = ResourceCache.getFirstArgument(target);
        PropertyObject so_co;
        if ((so_co = this.lookupObject(so_id, false)) instanceof Survey) {
          Survey so = (Survey)so_co;
          RecordStore store = null;
          TypedDataPacket act_rec = so.buildPacket();
          long start_ts = so.startTime;
          try {
            String rec_name = so_id + "," + start_ts;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            act_rec.write(out);
            // true creates the store when it does not exist; the whole packet is added as one
            // record.
            store = RecordStore.openRecordStore(rec_name, true);
            store.addRecord(out.toByteArray(), 0, out.toByteArray().length);
            out.close();
            Log.print("Saving survey " + act_rec.name + "," + act_rec.key + "," + start_ts + " to recordstore");

          } catch (RecordStoreFullException e) {
            // We will just not save the record.
            Log.printError("Could not add resource header", e);
          } catch (Throwable e) {
            // We will just not save the record.
            Log.printError("Could not add resource header", e);
          } finally {
            // The store is closed whether or not the write succeeded; a failure to close is
            // ignored.
            if (store != null) {
              try {
                store.closeRecordStore();
              } catch (Exception e) {
              }
            }

          }
        } else {
          Log.print("Could not save answers, survey object not found: " + so_id);
        }
      } else if (ResourceCache.isMarkedMethod(target, "quizhassaved")) {
        // quizhassaved: runs the second argument when any record store name starts with the survey
        // id, otherwise the third.
        String so_id = ResourceCache.getFirstArgument(target);
        this.lookupObject(so_id, false);
        String[] survey_data_rs_names;
        if ((survey_data_rs_names = SurveyManager.listStoresWithPrefix(so_id)) != null && survey_data_rs_names.length > 0) {
          Log.print("There are " + survey_data_rs_names.length + " surveys saved for survey " + so_id);
          if (ResourceCache.getSecondArgument(target) != null) {
            this.invokeWithUi(ResourceCache.getSecondArgument(target), sourceUi);
          }
        } else {
          Log.print("There are 0 surveys saved for " + so_id);
          if (ResourceCache.getThirdArgument(target) != null) {
            this.invokeWithUi(ResourceCache.getThirdArgument(target), sourceUi);
          }
        }
      } else if (ResourceCache.isMarkedMethod(target, "quizuploadsaved")) {
        // quizuploadsaved: sends every stored packet that loads, one per record store; nothing is
        // deleted here, and answerreceipt deletes a store once its receipt arrives.
        String so_id = ResourceCache.getFirstArgument(target);
        if (this.lookupObject(so_id, false) instanceof Survey) {
          String[] survey_data_rs_names = SurveyManager.listStoresWithPrefix(so_id);
          if (survey_data_rs_names == null) {
            Log.print("NO STORED SURVEY FILES FOUND");
          } else {
            String rs_name;
            Log.print("STORED SURVEY FILES");

            for(i = 0; i < survey_data_rs_names.length; ++i) {
              rs_name = survey_data_rs_names[i];
              Log.print(rs_name);

              TypedDataPacket tdPacket;
              if ((tdPacket = SurveyManager.loadSurvey(rs_name)) != null) {
                this.app.sendPacket(tdPacket);
                Log.print("Survey uploaded: " + rs_name);
              }
            }
          }
        } else {
          Log.print("Could not upload saved answers, survey object not found: " + so_id);
        }
      } else if (ResourceCache.isMarkedMethod(target, "quizclearsaved")) {
        // quizclearsaved: deletes every record store whose name starts with the survey id.
        String so_id = ResourceCache.getFirstArgument(target);
        if (this.lookupObject(so_id, false) instanceof Survey) {
          String[] survey_data_rs_names = SurveyManager.listStoresWithPrefix(so_id);
          if (survey_data_rs_names != null) {
            for(i = 0; i < survey_data_rs_names.length; ++i) {
              String rs_name = survey_data_rs_names[i];
              SurveyManager.deleteStore(rs_name);
            }
          } else {
            Log.print("No surveys found in recordstore!");
          }
        }
      } else if (ResourceCache.isMarkedMethod(target, "answerreceipt")) {
        // answerreceipt: arguments are survey, question id, choice id and result; an OK result
        // with a non-empty choice id deletes the saved store whose name contains that id, and an
        // Event with the result is created either way.
        String so_id = ContentLoader.firstArg(target);
        String qid = ContentLoader.secondArg(target);
        String cid = ResourceCache.getThirdArgument(target);
        String result = ResourceCache.getArgument(target, 3);
        Log.print("Receipt received for " + so_id + "," + qid + "," + cid + " result=" + result);
        if (result.equals("OK") && cid != null && !cid.equals("")) {
          String rstore_name = SurveyManager.findStoreNameContaining(cid);
          SurveyManager.deleteStore(rstore_name);
        }

        new Event(this, "answerreceipt", result);
      } else if (ResourceCache.isMarkedMethod(target, "quizupload")) {
        // quizupload: sends the live survey's packet at once without saving it.
        String so_id = ResourceCache.getFirstArgument(target);
        PropertyObject so_co;
        if (!((so_co = this.lookupObject(so_id, false)) instanceof Survey)) {
          Log.print("Could not upload answers, survey object not found: " + so_id);
        } else {
          this.app.sendPacket(((Survey)so_co).buildPacket());
        }

      } else if (ResourceCache.isMarkedMethod(target, "quizreset")) {
        String so_id = ResourceCache.getFirstArgument(target);
        PropertyObject so_co;
        if ((so_co = this.lookupObject(so_id, false)) instanceof Survey) {
          ((Survey)so_co).reset();
        }
      } else if (ResourceCache.isMarkedMethod(target, "exit")) {
        SessionController.exitApp();
      } else if (ResourceCache.isMarkedMethod(target, "close")) {
        this.closeAll();
      } else if (ResourceCache.isMarkedMethod(target, "closeto")) {
        // closeto: pops sections down to the named one, or with no name pops every section above
        // index 0.
        String the_section_name = firstArg(target);
        if (the_section_name != null) {
          this.app.popSectionByName(the_section_name);
        } else {
          this.app.popSectionsAbove(0);
        }
      } else if (ResourceCache.isMarkedMethod(target, "back")) {
        // back: suppressBack swallows one back; with no screen the section closes, otherwise the
        // top is removed and the screen below it is shown.
        if (this.suppressBack) {
          this.suppressBack = false;
        } else if (top == null) {
          this.closeAll();
        } else {
          this.removeUi(top);
        }
      } else if (ResourceCache.isMarkedMethod(target, "backto")) {
        // backto: with a second or third argument it goes through backToTarget with a next target
        // and a fallback; with only a name it pops to that screen; with no name it keeps just the
        // bottom screen.
        String ui_name = firstArg(target);
        String arg2 = secondArg(target);
        String arg3 = argAt(target, 2);
        Log.print(ui_name + "." + arg2 + "." + arg3);
        if (ui_name != null && (arg2 != null || arg3 != null)) {
          this.backToTarget(ui_name, arg2, arg3);
        } else {
          if (ui_name == null) {
            this.popUntil(0);
            return;
          }

          this.backTo(ui_name);
        }
      } else if (ResourceCache.isMarkedMethod(target, "console")) {
        // The top screen is moved to level 1 before the debug console takes over.
        if (top != null) {
          top.setLevel(1);
        }
        this.app.showDebugConsole();
      } else if (ResourceCache.isMarkedMethod(target, "msg")) {
        // Sends the whole target text as a message attribute.
        this.app.sendPacket(new NameValueAttribute("message", target));
      } else if (ResourceCache.isMarkedMethod(target, "gc")) {
        System.gc();
      } else if (ResourceCache.isMarkedMethod(target, "clrres")) {
        this.app.clearCache();
      } else if (ResourceCache.isMarkedMethod(target, "clrcache")) {
        SessionController.clearAllResources();
      } else if (ResourceCache.isMarkedMethod(target, "resetrms")) {
        // Clears the stored records and drops the app's property cache.
        ReactorMidlet.clearRecords();
        this.app.propertyCache = null;
      } else if (ResourceCache.isMarkedMethod(target, "freeres")) {
        String res_name = firstArg(target);
        // freeres: with no name the cache evicts its lowest-scored entry; with a name that entry
        // is removed.
        if (res_name == null || res_name.length() == 0) {
          this.app.getResourceCache().evictLowestScore();
          return;
        }

        CachedResource res;
        if ((res = this.app.getResourceCache().remove(res_name, true)) != null) {
          Log.print("Resource " + res.getName() + " freed");
        }
      } else if (ResourceCache.isMarkedMethod(target, "delres")) {
        // delres: removes the resource from the record-store cache, the memory cache and the file
        // store.
        String res_name = firstArg(target);
        RmsResourceCache.removeByName(res_name);
        this.app.getResourceCache().remove(res_name, true);

        // The file store class is loaded by name at run time; any failure, including Class.forName
        // not finding the class, is only logged.
        try {
          ((DataStore)Class.forName("FileResource").newInstance()).deleteResource(res_name);
        } catch (Throwable e) {
          Log.printError("Could not delete file", e);
        }
      } else if (ResourceCache.isMarkedMethod(target, "cleanres")) {
        this.app.freeUnusedResources();
      } else if (ResourceCache.isMarkedMethod(target, "setcachesize")) {
        // setcachesize: a missing or unparsable size arrives as -1 and is rejected.
        int size = parseIntOr(target, -1);
        if (size < 0) {
          Log.print("Could not set cache size");
          return;
        }
        SessionController.setCacheSize(size);
      } else if (ResourceCache.isMarkedMethod(target, "vibrate")) {
        // vibrate and backlight take a duration from the first argument, 2000 when it is missing
        // or not a number.
        this.app.vibrate(parseIntOr(target, 2000));
      } else if (ResourceCache.isMarkedMethod(target, "backlight")) {
        this.app.flashBacklight(parseIntOr(target, 2000));
      } else if (ResourceCache.isMarkedMethod(target, "setbacklight")) {
        // setbacklight: on when the first argument is 1 or missing; the second and third integer
        // arguments default to -1.
        SessionController.setBacklight(parseIntOr(target, 1) == 1, ResourceCache.getIntArgument(target, 1, -1), ResourceCache.getIntArgument(target, 2, -1));
      } else if (ResourceCache.isMarkedMethod(target, "alertalarm")) {
        // The five alert targets play the matching system alert sound on this section's display.
        AlertType.ALARM.playSound(this.app.getDisplayFor(this));
      } else if (ResourceCache.isMarkedMethod(target, "alertconfirmation")) {
        AlertType.CONFIRMATION.playSound(this.app.getDisplayFor(this));
      } else if (ResourceCache.isMarkedMethod(target, "alerterror")) {
        AlertType.ERROR.playSound(this.app.getDisplayFor(this));
      } else if (ResourceCache.isMarkedMethod(target, "alertinfo")) {
        AlertType.INFO.playSound(this.app.getDisplayFor(this));
      } else if (ResourceCache.isMarkedMethod(target, "alertwarning")) {
        AlertType.WARNING.playSound(this.app.getDisplayFor(this));
      } else if (ResourceCache.isMarkedMethod(target, "stopaudio")) {
        this.app.stopAndReleasePlayer();
      } else if (ResourceCache.isMarkedMethod(target, "pauseaudio")) {
        this.app.pausePlayer();
      } else if (ResourceCache.isMarkedMethod(target, "resumeaudio")) {
        this.app.resumePlayer();
      } else if (ResourceCache.isMarkedMethod(target, "setaudiovol")) {
        // setaudiovol defaults to 50 and adjustaudiovol to 0 when the argument is missing or not a
        // number.
        this.app.setVolume(parseIntOr(target, 50));
      } else if (ResourceCache.isMarkedMethod(target, "adjustaudiovol")) {
        this.app.adjustVolume(parseIntOr(target, 0));
      } else if (ResourceCache.isMarkedMethod(target, "hide")) {
        // hide removes the source screen when one is given, otherwise the top; with an empty stack
        // the section closes.
        if (top == null) {
          this.closeAll();
          return;
        }

        if (sourceUi != null) {
          this.removeUi(sourceUi);
        } else {
          this.removeUi(top);
        }
      } else if (ResourceCache.isMarkedMethod(target, "hidebkg")) {
        // hidebkg removes the screen just below the top; with a single screen the index is -1 and
        // removeUiAt ignores it.
        this.popBelowTop();
      } else if (ResourceCache.isMarkedMethod(target, "connect")) {
        this.app.reconnect();
      } else if (ResourceCache.isMarkedMethod(target, "disconnect")) {
        this.app.disconnect();
      } else if (ResourceCache.isMarkedMethod(target, "disconnectwait")) {
        // disconnectwait only flushes the connection; reconnect flushes first and then reconnects.
        this.app.flushConnection();
      } else if (ResourceCache.isMarkedMethod(target, "tryconnect")) {
        // tryconnect passes its first three arguments and this loader to the app.
        this.app.tryConnect(this, firstArg(target), secondArg(target), ResourceCache.getThirdArgument(target));
      } else if (ResourceCache.isMarkedMethod(target, "checkconnection")) {
        // checkconnection runs the first argument when connected and the second otherwise, with
        // the same source screen.
        if (this.app.isConnected()) {
          Log.print("connected");
          this.dispatch(firstArg(target), sourceUi);
        } else {
          Log.print("not connected");
          this.dispatch(secondArg(target), sourceUi);
        }
      } else if (ResourceCache.isMarkedMethod(target, "reconnect")) {
        this.app.flushConnection();
        this.app.reconnect();
      } else if (ResourceCache.isMarkedMethod(target, "objtarget")) {
        // objtarget: two arguments run the second as an action on the named screen; a single
        // argument runs as an action on the top screen.
        String ui_name = firstArg(target);
        String arg2 = secondArg(target);
        if (ui_name != null && arg2 != null) {
          ContentScreen named_ui;
          if ((named_ui = this.findUi(ui_name)) != null) {
            named_ui.runAction(arg2);
          } else {
            Log.print("No such UI: " + ui_name);
          }
        } else if (ui_name != null && top != null) {
          top.runAction(ui_name);
        }
      } else if (ResourceCache.isMarkedMethod(target, "invoke")) {
        // invoke runs a target inside another section, both given by name.
        String section_name = firstArg(target);
        String section_target = secondArg(target);
        this.app.invokeSection(section_name, section_target);
      } else if (ResourceCache.isMarkedMethod(target, "pollinterval")) {
        this.app.setPollInterval(Integer.parseInt(firstArg(target)));
      } else if (ResourceCache.isMarkedMethod(target, "pollmax")) {
        this.app.setMaxPollInterval(Integer.parseInt(firstArg(target)));
      } else if (ResourceCache.isMarkedMethod(target, "if")) {
        // if: arguments are condition, value when true and value when false; the chosen value runs
        // as an action on the source screen if there is one, otherwise as a target, and a missing
        // value does nothing.
        String cond_expr = firstArg(target);
        String the_return_value = secondArg(target);
        String the_alt_return_value = argAt(target, 2);
        String the_result = the_return_value;

        if (!this.evalCondition(cond_expr)) {
          the_result = the_alt_return_value;
        }

        if (the_result == null) {
          return;
        }

        if (sourceUi != null) {
          sourceUi.runAction(the_result);
          return;
        }
        this.invokeWithUi(the_result, null);
      } else if (ResourceCache.isMarkedMethod(target, "rmsclear")) {
        // rmsclear and rmsset edit the app's persistent key-value store; rmsset needs a key and
        // stores an empty string when the value is missing.
        this.app.removeRmsProperty(firstArg(target));
      } else if (ResourceCache.isMarkedMethod(target, "rmsset")) {
        String the_key = firstArg(target);
        if (the_key == null) {
          return;
        }

        String the_value = secondArg(target);
        if (the_value == null) {
          the_value = "";
        }

        this.app.setRmsProperty(the_key, the_value);
        return;
      } else if (ResourceCache.isMarkedMethod(target, "setobjstyle")) {
        // setobjstyle: changes the style name of a styled element or a menu entry; other objects
        // are only logged.
        String objName = firstArg(target);
        String objNewStyle = secondArg(target);
        if (objName == null || objNewStyle == null) {
          return;
        }

        PropertyObject obj;
        if ((obj = this.lookupObject(objName, false)) instanceof StyledElement) {
          ((StyledElement)obj).style = objNewStyle;
        } else if (obj instanceof MenuEntry) {
          ((MenuEntry) obj).style = objNewStyle;
        } else {
          Log.print("Could not set style for object " + objName);
        }
        return;
      } else if (ResourceCache.isMarkedMethod(target, "revalidate")) {
        // revalidate sets level 4 on the source screen, or on the top when there is no source.
        ContentScreen current;
        if (sourceUi != null) {
          sourceUi.setLevel(4);
        } else {
          current = this.currentUi();
          if (current != null) {
            current.setLevel(4);
          }
        }

        return;
      } else if (ResourceCache.isMarkedMethod(target, "objset")) {
        // objset: the value goes through resolveValue first, so __rms and __prop values are read
        // at run time and the null marker passes null.
        String obj_name = firstArg(target);
        String attr_name = secondArg(target);
        String attr_value = argAt(target, 2);
        PropertyObject objectToUpdate;
        if ((objectToUpdate = lookupObject(obj_name, false)) == null) {
          Log.print("No such object: " + obj_name);
          return;
        }

        String processed_attr_value = resolveValue(attr_value);
        objectToUpdate.onPropertySet(attr_name, processed_attr_value);
      } else if (ResourceCache.isMarkedMethod(target, "delobj")) {
        String obj_name;
        // delobj removes the named object from this section's table only; parent sections are not
        // touched.
        if ((obj_name = firstArg(target)) != null) {
          this.deleteObject(obj_name);
        }

        return;
      } else if (ResourceCache.isMarkedMethod(target, "addparent")) {
        String parent_name;
        // addparent sets the section that lookupObject searches after this one; no argument clears
        // it and ends the search here.
        if ((parent_name = firstArg(target)) != null) {
          this.parentName = parent_name;
        } else {
          this.parentName = "";
        }
        return;
      } else if (ResourceCache.isMarkedMethod(target, "runtarget")) {
        // runtarget schedules the first argument as a target of this section after the delay in
        // the second argument, 0 by default.
        RecordEntry evt = new RecordEntry();
        evt.sectionName = this.ownerId;
        evt.uiName = firstArg(target);
        evt.delay = ResourceCache.getIntArgument(target, 1, 0);
        this.app.scheduleEvent(evt);
        return;
      } else if (ResourceCache.isMarkedMethod(target, "runtargetself")) {
        // runtargetself schedules the first argument as an action, with the source screen as
        // handler instead of a target name.
        RecordEntry evt = new RecordEntry();
        evt.sectionName = this.ownerId;
        evt.action = firstArg(target);
        evt.delay = ResourceCache.getIntArgument(target, 1, 0);
        evt.handler = sourceUi;
        this.app.scheduleEvent(evt);
      } else if (ResourceCache.isMarkedMethod(target, "checkmod")) {
        // checkmod, resreq and waitforres pass resource names to the app; waitforres also passes a
        // lock target and asks for contents only when the third argument is exactly true.
        String res_name = firstArg(target);
        this.app.refreshResource(res_name);
        return;
      } else if (ResourceCache.isMarkedMethod(target, "resreq")) {
        this.app.ensureResource(firstArg(target));
        return;
      } else if (ResourceCache.isMarkedMethod(target, "waitforres")) {
        String res_name = firstArg(target);
        String lock_target = secondArg(target);
        String get_contents = argAt(target, 2);
        if (get_contents != null && get_contents.equals("true")) {
          this.app.updateResource(res_name, lock_target, this.ownerId, true);
        } else {
          this.app.updateResource(res_name, lock_target, this.ownerId, false);
        }

        return;
      } else if (ResourceCache.isMarkedMethod(target, "ct")) {
        String part;
        // ct: runs each argument in order until getArgument returns null, through the source
        // screen when there is one.
        for(int j = 0; (part = ResourceCache.getArgument(target, j)) != null; ++j) {
          if (sourceUi == null) {
            this.invokeWithUi(part, null);
          } else {
            sourceUi.runAction(part);
          }
        }

        return;
      } else if (ResourceCache.isMarkedMethod(target, "transition")) {
        // transition: arguments are target, label, style and duration. The resolved Transitioner
        // is armed with the label before the target runs, so showScreenWith finds it ready and
        // keeps it, and it is reset afterwards whether or not a screen was shown.
        String the_target = ResourceCache.getArgument(target, 0);
        String next_label = ResourceCache.getArgument(target, 1);
        String the_style = ResourceCache.getArgument(target, 2);
        String the_dur = ResourceCache.getArgument(target, 3);
        if (the_style != null && the_style.length() > 0) {
          this.transition = AbstractUiFactory.resolve(this, the_style);
        } else {
          // Without a style argument the section's transition property is used, read with an empty
          // style list.
          this.transition = AbstractUiFactory.resolve(this, this.getProp("transition", ""));
        }

        this.transition.setPendingLabel(next_label, the_dur);
        this.invokeWithUi(the_target, sourceUi);
        this.transition.resetTransition();
        return;
      } else if (ResourceCache.isMarkedMethod(target, "clearpacketqueue")) {
        this.app.clearPacketBuffer();
        return;
      } else if (ResourceCache.isMarkedMethod(target, "setpacketqueuemode")) {
        SessionController.setPacketQueueMode(ResourceCache.getFirstArgument(target));
        return;
      } else if (ResourceCache.isMarkedMethod(target, "starttimedprogress")) {
        // starttimedprogress: the source screen runs the progress if it is a BaseScreen, else the
        // top screen; the duration defaults to 0.
        BaseScreen screen = null;
        if (sourceUi instanceof BaseScreen) {
          screen = (BaseScreen)sourceUi;
        } else if (top instanceof BaseScreen) {
          screen = (BaseScreen)top;
        }

        int dur = ResourceCache.getIntArgument(target, 0, 0);
        String poll = ResourceCache.getSecondArgument(target);
        if (screen != null) {
          screen.startProgress(dur, poll);
        }
        return;
      } else if (ResourceCache.isMarkedMethod(target, "dynsectionload")) {
        String res_name = ResourceCache.getFirstArgument(target);
        // dynsectionload opens another section by resource name without replacing this one.
        this.loadSection(res_name, null, false);
        return;
      } else if (ResourceCache.isMarkedMethod(target, "wakeupat")) {
        // The argument is in seconds. "wakeupat" takes an absolute time, while "wakeupin" below
        // adds the current time.
        long millis = (long) parseIntOr(target, 0) * 1000;
        SessionController.scheduleWakeup(millis);
        return;
      } else if (ResourceCache.isMarkedMethod(target, "wakeupin")) {
        // Example: 60 at current time t schedules t + 60000 ms; the long cast keeps the product of
        // large second counts from overflowing int.
        long millis = System.currentTimeMillis() + (long) parseIntOr(target, 0) * 1000;
        SessionController.scheduleWakeup(millis);
        return;
      } else if (ResourceCache.isMarkedMethod(target, "setwakeupconnection")) {
        // setwakeupconnection registers the first argument for SMS push.
        SessionController.registerSmsPush(ContentLoader.firstArg(target));
      } else if (ResourceCache.isMarkedMethod(target, "validateform")) {
        // validateform: with no error message the second argument runs as an action on the top
        // screen, or on the source when the stack is empty; with a message, the section named by
        // the first argument is shown with its first item's label text set to that message.
        if (sourceUi instanceof FormScreen) {
          String message;
          if ((message = ((FormScreen)sourceUi).getValidationError()) == null) {
            if (top == null) {
              sourceUi.runAction(ContentLoader.secondArg(target));
              return;
            }

            top.runAction(ContentLoader.secondArg(target));
          } else {
            // Any cast or lookup failure while showing the message is logged and nothing is shown.
            try {
              SectionData current_section = (SectionData)this.lookupObject(ContentLoader.firstArg(target), false);
              String first_item = current_section.items[0].name;
              ((LabelItem)this.lookupObject(first_item, false)).text = message;
              this.invokeObject(current_section, sourceUi);
            } catch (Exception e) {
              Log.print("Could not display validation message " + message);
            }
          }
        } else {
          Log.print("Could not validate " + target);
        }
      } else if (ResourceCache.isMarkedMethod(target, "setidledisconnect")) {
        // setidledisconnect hands the whole target string to the app.
        this.app.setIdleConfig(target, this);
      } else {
        // Targets that match nothing are only logged.
        Log.print("Could not invoke target " + target);
      }
    }

  }

  /**
   * Creates and shows the screen for one survey item with any stored answer filled in. answer_id
   * names the stored answer to load; when null, the item id itself is the key. An id that is not a
   * styled element is run as a normal target instead.
   */
  private void showQuestion(Survey so, String new_item_id, String answer_id) {
    PropertyObject new_item;
    // Example: going from item index 3 back to index 1 sets skipAnimation, so the transition gets
    // skipAnim true; going from 1 to 3 clears it.
    if ((new_item = this.lookupObject(new_item_id, false)) instanceof StyledElement) {

      // set unless the new item comes after the current one
      this.skipAnimation = !(so.indexOfItem(so.currentItemId()) < so.indexOfItem(new_item_id));

      ContentScreen ui;
      if (( ui = AbstractUiFactory.createUi((StyledElement) new_item, this)) instanceof BaseScreen) {
        ((BaseScreen)ui).setListener(so);
      }

      String answer_key;
      if (answer_id == null) {
        answer_key = new_item_id;
      } else {
        answer_key = answer_id;
      }

      TypedDataPacket answer;
      // A stored answer is applied before the screen is shown, except for FormScreen values, which
      // are applied after showScreenWith.
      if ((answer = so.getAnswer(answer_key)) != null) {
        if (ui instanceof ChoiceEditor) {
          ((ChoiceEditor)ui).applyAnswer(answer, new_item);
        }

        if (ui instanceof MultiChoiceList){
          MultiChoiceList list_ui = (MultiChoiceList)ui;
          if(answer == null) {
            Log.print("AnswerPacket is null");
          } else {
            try {
              // Flags are only built when the item is a FormInfo; other items leave the list
              // selection as created.
              FormInfo form = new_item instanceof FormInfo ? (FormInfo)new_item : null;
              if (form != null) {
                // the first list entry is a title when inlineTitle is set
                int noGenOffset = list_ui.inlineTitle ? 1 : 0;
                // One flag per content item (title row left out), as setSelectedFlags reads them.
                boolean[] selectedFlags = new boolean[list_ui.items.length - noGenOffset];
                // Example: with inlineTitle and four list entries there are three flags, and entry
                // 1 sets flag 0.
                int j;
                // Answers of type 45 are read as a set indexed by each entry's key parsed as an
                // int.
                if(answer.getType() == 45) {
                  for (int i = noGenOffset; i < list_ui.items.length; ++i) {
                    selectedFlags[i - noGenOffset] = answer.isSet(MultiChoiceList.parseIntSafe(list_ui.items[i].key));
                  }
                }
                // With an inline title, list entry j maps to content item j - 1. Entry 1 is
                // matched against content item 0; the title entry has no flag.
                if(answer.getType() == 37) {
                  for(j = noGenOffset; j < list_ui.items.length; ++j) {
                    String genansqid = list_ui.content.items[j - noGenOffset].getProperty("genansqid");

                    // Answers of type 37 hold child answers; the child whose key equals the item's
                    // genansqid is checked for the item's genanscid value.
                    for(int i = 0; i < answer.children.length; ++i) {
                      TypedDataPacket child_answer = (TypedDataPacket)answer.children[i];
                      if (child_answer.key.equals(genansqid)) {
                        selectedFlags[j - noGenOffset] =  child_answer.isSet(MultiChoiceList.parseIntSafe(list_ui.content.items[j - noGenOffset].getProperty("genanscid")));
                      }
                    }
                  }
                }

                list_ui.setSelectedFlags(selectedFlags);
              }
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }
        }
      }

      // Shown as a panel, so the previous question stays below it until the caller removes it.
      this.showScreenWith((StyledElement)new_item, ui, true);
      if (answer != null && ui instanceof FormScreen) {
        ((FormScreen)ui).applyPickedValue(answer, new_item);
      }

      // Reset here as well because showScreenWith returns early without a screen or a display,
      // which would otherwise leave the flag set.
      this.skipAnimation = false;
    } else {
      this.invokeWithUi(new_item_id, null);
    }

  }

  /**
   * Splits at whichever of || and && appears first: the text before it is one comparison and the
   * rest is evaluated again, so operators group to the right with no precedence. Example:
   * a==1&&b==2||c==3 is a==1 && (b==2 || c==3).
   */
  private boolean evalCondition(String cond_expr) {
    int oromark = cond_expr.indexOf("||");
    int andmark = cond_expr.indexOf("&&");
    boolean the_result;
    // The two indexes are equal only when both are -1, i.e. there is no operator and the text is a
    // single comparison.
    if (oromark == andmark) {
      the_result = this.evalComparison(cond_expr);
    } else if (oromark >= 0 && (oromark < andmark || andmark == -1)) {
      // || and && short-circuit, so the right side is not evaluated when the left side decides.
      if (this.evalComparison(cond_expr.substring(0, oromark)) || this.evalCondition(cond_expr.substring(oromark + 2, cond_expr.length()))) {
        the_result = true;
      } else {
        the_result = false;
      }
    } else if (this.evalComparison(cond_expr.substring(0, andmark)) && this.evalCondition(cond_expr.substring(andmark + 2, cond_expr.length()))) {
      the_result = true;
    } else {
      the_result = false;
    }

    return the_result;
  }

  /**
   * Handles a==b, a!=b, appver and ui.<name>; anything else is false. Sides are not trimmed, so
   * spaces count: in x == y the sides are "x " and " y".
   */
  private boolean evalComparison(String cond_expr) {
    int eql_mark = cond_expr.indexOf("==");
    boolean negate_comparison = false;
    // != is only looked for when no == is present, so a text holding both is split at the ==.
    if (eql_mark < 0) {
      negate_comparison = true;
      eql_mark = cond_expr.indexOf("!=");
    }

    String comparison_arg1;
    String comparison_arg2;
    if (eql_mark >= 0) {
      comparison_arg1 = cond_expr.substring(0, eql_mark);
      comparison_arg2 = cond_expr.substring(eql_mark + 2, cond_expr.length());
      comparison_arg1 = this.resolveValue(comparison_arg1);
      comparison_arg2 = this.resolveValue(comparison_arg2);
      // Two null sides count as equal by reference; one null side never equals a string.
      boolean the_result = comparison_arg1 == comparison_arg2;
      if (comparison_arg1 != null && comparison_arg2 != null) {
        the_result = comparison_arg1.equals(comparison_arg2);
      }

      if (negate_comparison) {
        if (!the_result) {
          return true;
        } else {
          return false;
        }
      } else {
        return the_result;
      }
    } else if (cond_expr.startsWith("appver")) {
      // true when the running version is at least the given one
      int[] min_app_version = parseVersion(ResourceCache.getArgument(cond_expr, 0));
      // Example: current 1.10 against minimum 1.9 returns true at the second part since 10 > 9;
      // 1.2 against 1.2.1 returns true because only the common parts are compared.
      int[] current_app_version = parseVersion(SessionController.getProperty("MIDlet-Version"));
      int min_length = Math.min(min_app_version.length, current_app_version.length);

      int i;
      for(i = 0; i < min_length; ++i) {
        if (current_app_version[i] > min_app_version[i]) {
          return true;
        }

        if (current_app_version[i] < min_app_version[i]) {
          return false;
        }
      }

      // All shared parts equal counts as reaching the minimum.
      return true;
    } else {
      ContentScreen scr;
      // ui.<name> asks the top screen to resolve the name and converts the result with
      // ResourceCache.toBoolean; with no screen it is false.
      if (cond_expr.startsWith("ui.")) {
        if ((scr = this.currentUi()) != null) {
          return ResourceCache.toBoolean(scr.resolve(cond_expr.substring(3)));
        } else {
          return false;
        }
      } else {
        return false;
      }
    }
  }

  /**
   * Splits on dots; a part that is not an integer stays 0, so 1.x reads as 1.0.
   */
  private static int[] parseVersion(String version) {
    String[] version_levels = SessionController.splitString(version, ".");
    int[] components = new int[version_levels.length];

    for(int i = 0; i < components.length; ++i) {
      try {
        components[i] = Integer.parseInt(version_levels[i]);
      } catch (Throwable e) {
      }
    }

    return components;
  }

  /**
   * Values starting with __rms read the app's persistent store and __prop an app property, each
   * keyed by the value's first argument; the null marker gives null and any other text is returned
   * as is.
   */
  private String resolveValue(String value) {
    String resolved = null;
    if (value == null) {
      resolved = null;
    } else if (value.startsWith("__rms")) {
      resolved = this.app.getRmsProperty(ResourceCache.getArgument(value, 0));
    } else if (value.startsWith("__prop")) {
      resolved = SessionController.getProperty(ResourceCache.getArgument(value, 0));
    } else if (ResourceCache.isMarkedMethod(value, "null")) {
      resolved = null;
    } else {
      resolved = value;
    }

    return resolved;
  }

  private static String argAt(String target, int index) {
    return ResourceCache.getArgument(target, index);
  }

  /**
   * Public shortcuts for the first and second target arguments through ResourceCache.getArgument.
   */
  public static String firstArg(String target) {
    return ResourceCache.getArgument(target, 0);
  }

  public static String secondArg(String target) {
    return ResourceCache.getArgument(target, 1);
  }

  /**
   * Parses the first argument as an int; a missing or non-numeric argument returns fallback, e.g.
   * 2000 for vibrate with no duration.
   */
  private static int parseIntOr(String target, int fallback) {
    try {
      return Integer.parseInt(firstArg(target));
    } catch (Exception e) {
    return fallback;
    }
  }

  /**
   * Top of the stack, or null when the stack is empty.
   */
  public final ContentScreen currentUi() {
    if (stackSize > 0) {
      return uiStack[stackSize - 1];
    }
    return null;
  }

  /**
   * The screen that owns the shared dock: the top screen, so covered screens that restyle do not
   * rebuild it.
   */
  public final ContentScreen getHomeScreen() {
    return currentUi();
  }

  /**
   * The element shown by the home screen, or null without a screen. The screen's "dock-menu"
   * style then decides whether a dock is shown.
   */
  public final PropertyObject getHomeMenu() {
    ContentScreen home;
    if ((home = getHomeScreen()) != null) {
      return home.getContent();
    }
    return null;
  }

  /**
   * Moves every screen to level 2, empties the stack and asks the app to close this section; the
   * object table is kept.
   */
  public final synchronized void closeAll() {
    int i = 0;
      while ( i < stackSize) {
        uiStack[i].setLevel(2);
        uiStack[i] = null;
        ++i;
      }
      stackSize = 0;
      app.closeSection(this);
  }

  /**
   * Runs a found object: styled elements are pushed as a panel screen, other objects are handled
   * by their type code, and an unknown type is only logged.
   */
  private synchronized void invokeObject(PropertyObject subject, ContentScreen sourceUi) {
    if (subject instanceof StyledElement) {
      Log.print("Invoking displayable");
      this.showScreen((StyledElement) subject, true);
      return;
    }

    switch (subject.getType()) {
      case 8:
        // Type 8 goes back to the screen named by backTo and then runs nextTarget, with no
        // fallback target.
        backToTarget(((NamedValue)subject).backTo,((NamedValue)subject).nextTarget,null);
        break;
      case 11:
        this.app.queueSoundRequest((ServerMessage)subject);
        break;
      case 12:
        this.app.performPlatformRequest((FlagInfo)subject);
        break;
      case 13:
        // Type 13: a number of __fromsource is replaced by the text of the source input screen,
        // the body gets its macros expanded with no style, and SmsPrompt takes the new item.
        SurveyTextItem sms = new SurveyTextItem((SurveyTextItem)subject);
        if (sms.number.equals("__fromsource") && sourceUi instanceof InputScreen) {
          sms.number = ((InputScreen) sourceUi).getText();
        }

        sms.body = this.expandMacros(sms.body, null);
        Log.print("SMS " + sms.body + " to number " + sms.number);

        new SmsPrompt(this, sms, sourceUi);
        break;
      case 21:
        StringArraySetting targets = (StringArraySetting)subject;

        // Type 21: each value runs in order, through the source screen when one exists.
        for(int j = 0; j < targets.values.length; ++j) {
          if (sourceUi == null) {
            this.invokeWithUi(targets.values[j], null);
          } else {
            sourceUi.runAction(targets.values[j]);
          }
        }
        break;
      // Type 23 sets or replaces the ticker through setTicker.
      case 23:
        this.setTicker((TextIntElement)subject);
        break;
      case 35:
        Survey survey = (Survey) subject;
        String new_item_id;
        // A survey already in progress is resumed at its previous item. Otherwise its first item
        // comes from start.
        if (survey.startTime != -1 && survey.history.size() > 0) {
          new_item_id = survey.previousItem();
        } else {
          new_item_id = survey.start(this);
        }

        // A survey with no item to show leaves the screens unchanged.
        if (new_item_id != null) {
          this.showQuestion(survey, new_item_id, survey.currentItemId());
        }
        break;
      default:
        Log.print("Could not invoke object of type " + subject.getType());
    }
  }

  /**
   * Installs a ticker, or removes it when null. A ticker with the same name as the active one only
   * updates the model and reschedules; a different ticker builds a new binding, sets it (or null)
   * as listener on every screen on the stack, and schedules it.
   */
  private void setTicker(TextIntElement ticker) {
    SurveyManager binding;
    if ((binding = activeBinding) != null && ticker != null && binding.model.name.equals(ticker.name)) {
      binding.setModel(ticker);
      binding.schedule(this, app.getTimer());
    } else {
      if (ticker == null) {
        binding = null;
      } else {
        binding = new SurveyManager(ticker);
      }
      for (int i = 0; i < stackSize; i++) {
        ContentScreen current;
        if ((current = uiStack[i]) != null) {
          if (binding == null) {
            current.setListener(null);
          } else {
            current.setListener(binding);
          }
        }
      }
      activeBinding = binding;
      if (binding != null) {
        binding.schedule(this, app.getTimer());
      }
    }
  }

  public final void onTickerExpired(ScheduledTask handler) {
    SurveyManager binding;
    // Only the timer of the active binding ends the ticker, so a finished timer from a replaced
    // binding is ignored.
    if ((binding = activeBinding) != null && binding.timerTask == handler) {
      // Expiry goes through setTicker(null), which removes the listener from every screen on the
      // stack.
      this.setTicker(null);
    }

  }

  /**
   * Creates the screen for the element and shows it through showScreenWith; the result may be
   * null, and showScreenWith then only logs.
   */
  public final ContentScreen showScreen(StyledElement prop, boolean isPanel) {
    ContentScreen ui = AbstractUiFactory.createUi(prop, this);
    showScreenWith(prop, ui, isPanel);
    return ui;
  }


  /**
   * Puts a screen on the stack and starts its transition. As a panel it goes on top and the old
   * top drops to level 1; otherwise it replaces the top, which gets level 2. Any error is logged,
   * possibly after the stack already changed.
   */
  public final void showScreenWith(StyledElement obj, ContentScreen newUi, boolean isPanel) {
    try {
      // A transition armed by the transition command is kept; otherwise the object's style picks
      // one.
      if (this.transition == null || !this.transition.isReady()) {
        this.transition = AbstractUiFactory.resolve(this, this.getProp("transition", obj.style));
      }
      if (newUi != null) {
        // The transition learns which screen is being covered, or null when the new screen
        // replaces the top or the stack is empty.
        if (this.stackSize > 0 && isPanel) {
          this.transition.onScreenChanged(this.uiStack[this.stackSize - 1]);
        } else {
          this.transition.onScreenChanged(null);
        }
        if (this.activeBinding != null) {
          newUi.setListener(this.activeBinding);
        }
        if (isPanel || this.stackSize == 0) {
          // Example with a full stack of ten: index 0 gets level 2 and is dropped, indexes 1..9
          // move down so the old top lands at 8, slot 9 still refers to it and gives it level 1,
          // then slot 9 takes the new screen; stackSize stays 10.
          if (this.stackSize >= this.uiStack.length) {
            // stack is full: drop the oldest screen
            this.uiStack[0].setLevel(2);

            for (int i = 0; i < (this.uiStack.length - 1); ++i) {
              this.uiStack[i] = this.uiStack[i + 1];
            }
            this.uiStack[(this.uiStack.length - 1)].setLevel(1);
            this.uiStack[(this.uiStack.length - 1)] = newUi;
          } else {
            if (this.stackSize > 0) {
              this.uiStack[(this.stackSize - 1)].setLevel(1);
            }
            this.uiStack[this.stackSize] = newUi;
            ++this.stackSize;
          }
        } else {
          // Replacing the top is only reached with a non-empty stack, since an empty stack always
          // takes the push branch.
          this.uiStack[this.stackSize - 1].setLevel(2);
          this.uiStack[this.stackSize - 1] = newUi;
        }
        Display display = this.app.getDisplayFor(this);
        // Without a display the screen stays on the stack but is not shown, and skipAnimation is
        // not reset.
        if (display == null) {
          Log.print("Could not get display");
          return;
        }
        try {
          // A transition that throws falls back to this loader's startTransition, which shows the
          // screen at once.
          this.transition.startTransition(newUi, this, display, this.skipAnimation);
        } catch (Throwable t) {
          this.startTransition(newUi, this, display, this.skipAnimation);
        }

        skipAnimation = false;
      } else {
        Log.print("Could not create UI");
      }
    } catch (Throwable t) {
      Log.printError("Could not display object", t);
    }

  }

  public final Display getDisplay() {
    return app.getDisplayFor(this);
  }

  public final void onScreenChanged(ContentScreen next) {
  }

  /**
   * Fallback Transitioner step: shows the screen at level 0 immediately, then runs a pending
   * target once and clears it.
   */
  public final void startTransition(ContentScreen newUi, ContentLoader handler,
      Display display, boolean skipAnim) {
    newUi.show(display);
    newUi.setLevel(0);
    if (this.pendingTarget != null) {
      this.invokeWithUi(this.pendingTarget, null);
      this.resetTransition();
    }
  }

  /**
   * This loader never animates, so while it is the transition handleUpdate shows rebuilt screens
   * directly.
   */
  public final boolean isTransitioning() {
    return false;
  }

  public final void onScreenShown(ContentScreen next) {
  }

  /**
   * Stores the target to run after the next shown screen and marks this transition ready.
   */
  public final void setPendingLabel(String label, String next_label) {
    this.pendingTarget = label;
    this.hasPendingTarget = true;
  }

  public final void resetTransition() {
    this.pendingTarget = null;
    this.hasPendingTarget = false;
  }

  /**
   * Ready means a target is pending; showScreenWith and removeUiAt keep a ready transition instead
   * of resolving a new one.
   */
  public final boolean isReady() {
    return this.hasPendingTarget;
  }

  private synchronized void backTo(String target) {
    backToTarget(target, null, null);
  }

  /**
   * Pops back to the highest screen whose content is named target and then runs nextTarget. If no
   * screen has that name, fallbackTarget runs when given; otherwise a screen for the named object
   * is built, put at the bottom, and every screen above it is popped.
   */
  private synchronized void backToTarget(String target, String nextTarget, String fallbackTarget) {
    int j = this.stackSize - 1;
    ContentScreen ui;
    PropertyObject object;

    // Searches from the top down, so with two screens of the same name the upper one is kept.
    for(; j >= 0; --j) {
      if (this.uiStack[j].getContent().name.equals(target)) {
        this.popUntil(j);
        if (nextTarget != null) {
          this.invokeWithUi(nextTarget, null);
        }

        return;
      }
    }

    if (fallbackTarget != null) {
          this.invokeWithUi(fallbackTarget, null);
    } else {
      if ((object = this.lookupObject(target, false)) instanceof StyledElement) {
        if ((ui = AbstractUiFactory.createUi((StyledElement)object, this)) != null) {
          // put the screen at the bottom of the stack, then pop everything above it
          if (this.stackSize >= this.uiStack.length) {
            // With a full stack the bottom screen is replaced instead of shifting, keeping the
            // length at ten.
            this.uiStack[0].setLevel(2);
            this.uiStack[0] = ui;
          } else {
            // Example: with screens A B C and target D, the stack becomes D A B C, then
            // popUntil(0) removes A, B and then C, and the last removal shows D.
            for (j = this.stackSize; j > 0; --j) {
              this.uiStack[j] = this.uiStack[j - 1];
            }
            this.uiStack[0] = ui;
            ++this.stackSize;
          }
          this.popUntil(0);
        }
      }

    }
  }

  private synchronized void popUntil(int index) {
    // This many removals at index + 1 leave indexes 0..index. With 5 screens and index 1,
    // three screens are removed.
    int count = this.stackSize - index - 1;

    for(int j = 0; j < count; ++j) {
      // Removing at index + 1 shifts later screens down, so only the last removal takes the top
      // and runs a transition. Example: five screens and index 1 remove at 2 twice from the
      // middle, then the top, showing screen 1.
      this.removeUiAt(index + 1);
    }
  }

  private synchronized void popBelowTop() {
    this.removeUiAt(this.stackSize - 2);
  }

  /**
   * Removes the given screen by identity, searching from the top; a screen not on the stack is
   * ignored.
   */
  private synchronized void removeUi(ContentScreen targetUi) {
    if (this.stackSize <= 0) {
      return;
    }
    for (int i = this.stackSize - 1; i >= 0; --i) {
      if (targetUi == this.uiStack[i]) {
        removeUiAt(i);
        return;
      }
    }
  }

  /**
   * Removing the top starts a transition back to the new top, or closes the section when none is
   * left. Removing any other index shifts the screens above it down with no display change; an
   * index out of range does nothing.
   */
  private synchronized void removeUiAt(final int index) {
    if (this.stackSize <= 0) {
      return;
    } else if (index >= 0 && index < this.stackSize) {
      if (index == this.stackSize - 1) {
        String transition_name = null;
        // The leaving screen's style picks the transition, unless a ready one is pending.
        if (this.uiStack[this.stackSize - 1].getContent() instanceof StyledElement) {
          transition_name = this.getProp("transition", ((StyledElement)this.uiStack[this.stackSize - 1].getContent()).style);
        }

        // With only one screen no transition is prepared, since closeAll follows.
        if (this.stackSize > 1) {
          // set a new transition
          if (this.transition == null || !this.transition.isReady()) {
            this.transition = AbstractUiFactory.resolve(this, transition_name);
          }
          this.transition.onScreenChanged(this.uiStack[this.stackSize - 1]);
        }
        this.uiStack[this.stackSize - 1].setLevel(2);
        this.uiStack[this.stackSize - 1] = null;
        --this.stackSize;
        if (this.stackSize != 0) {
          Display display = this.app.getDisplayFor(this);
          if (display != null) {
            try {
              // The screen below is shown with skipAnim true.
              this.transition.startTransition(this.uiStack[this.stackSize - 1], this, display,  true);
            } catch (Throwable t) {
              this.startTransition(this.uiStack[this.stackSize - 1], this, display,
                                   true);
            }
          }
        } else {
          this.closeAll();
        }
      } else {
        Log.print("Removing UI " + this.uiStack[index].getContent().name + " from stack");
        this.uiStack[index].setLevel(2);

        for(int i = index; i < this.stackSize - 1; ++i) {
          this.uiStack[i] = this.uiStack[i + 1];
        }
        --this.stackSize;
      }
    }
  }

  private void loadSection(String name, String param, boolean replace) {
    this.app.openSection(name, param, replace);
  }

  /**
   * Moves the top screen to level 1 and leaves the stack unchanged.
   */
  public final void suspendUi() {
    ContentScreen top;
    if ((top = this.currentUi()) != null) {
      top.setLevel(1);
    }
  }

  /**
   * The send methods build a packet for the owning element with this section's id and pass it to
   * the app.
   */
  public final void sendInputText(FieldElement owner, String data) {
    app.sendPacket(owner.createTextAnswer(this.ownerId, data));
  }

  public final void sendChoiceIndex(ChoiceElement owner, int value) {
    this.app.sendPacket(owner.createAnswer(this.ownerId, value));

  }

  public final void sendIndex(FieldElement owner, int index) {
    this.app.sendPacket(owner.createIndexAnswer(this.ownerId, index));
  }

  public final void sendBinary(RecordWithOptions owner, byte[] data, String mimeType) {
    this.app.sendPacket(owner.createPacket(this.ownerId, data, mimeType));
  }

  public final void sendAttachment(ChoiceInfo owner, byte[] data, String mimeType) {
    this.app.sendPacket(new TypedDataPacket(35, this.ownerId, owner.name, data, mimeType));
  }

  public final void sendBlob(SelectionItem owner, byte[] data, String mimeType) {
    this.app.sendPacket(new TypedDataPacket(36, this.ownerId, owner.name, data, mimeType));
  }

  public final void sendDate(DatePattern owner, Date value) {
    // A null date sends nothing.
    if (value == null) {
      return;
    }

    this.app.sendPacket(new TypedDataPacket(this.ownerId, owner.name, value));
  }

  public final void sendChoices(FormInfo owner, int[] indexes, boolean[] flags) {
    this.app.sendPacket(new TypedDataPacket(this.ownerId, owner.name, indexes, flags));

  }

  public final String getId() {
    return this.ownerId;
  }

  /**
   * Inserts or replaces an object, keeping the table sorted by name. A duplicate name releases the
   * old object and takes its slot; a new name shifts later slots up by one. notifyObject runs for
   * the new object in both cases.
   */
  private void addObject(PropertyObject so) {
    synchronized (lock) {
      int index;
      if ((index = lookupIndex(so.name)) >= 0) {
        releaseObject(objects[index]);
        objects[index] = so;
        notifyObject(so);
        return;
      }

      // Turns the negative search result back into the insertion slot: -3 gives slot 2.
      int insertAt = -1 - index;

      // A full table is doubled before the shift, e.g. 64 slots become 128.
      if (objectCount >= objects.length) {
        PropertyObject[] newArray = new PropertyObject[objects.length << 1];

        System.arraycopy(objects, 0, newArray, 0, objectCount);

        objects = newArray;
      }

      for(int i = objectCount; i > insertAt; --i) {
        objects[i] = objects[i - 1];
      }

      objects[insertAt] = so;
      ++objectCount;
    }

    notifyObject(so);
  }

  /**
   * For a dismissable server message, unlocks its attached resource; it runs whenever such an
   * object is replaced, deleted or cleared, balancing the lock taken in notifyObject.
   */
  private void releaseObject(PropertyObject what) {
    ServerMessage message;
    if (what instanceof ServerMessage && (message = (ServerMessage)what).dismissable) {
      CachedResource resource;
      if ((resource = (CachedResource) message.getAttachment()) != null) {
        resource.unlock();
      }
    }

  }

  /**
   * For a dismissable server message, asks the app to apply its resource request and locks the
   * attached resource while the object stays in the table.
   */
  private void notifyObject(PropertyObject what) {
    ServerMessage message;
    if (what instanceof ServerMessage && (message = (ServerMessage)what).dismissable) {
      app.applyResourceRequest(message);
      CachedResource resource;
      if ((resource = (CachedResource) message.getAttachment()) != null) {
        resource.lock();
      }
    }

  }

  /**
   * Removes a name from this section's table, releasing the object and closing the gap; an unknown
   * name does nothing.
   */
  private void deleteObject(String id) {
    synchronized (lock) {
      int index;
      if ((index = lookupIndex(id)) >= 0) {
        releaseObject(objects[index]);
        for(int i = index; i < objectCount - 1; ++i) {
          objects[i] = objects[i + 1];
        }
        objects[objectCount - 1] = null;
        --objectCount;
      }
    }
  }

  /**
   * Releases every object and empties the table; the array keeps its grown size.
   */
  public final void clearObjects() {
    synchronized (lock) {
      for (int i = 0; i < objectCount; ++i) {
        releaseObject(objects[i]);
        objects[i] = null;
      }
      objectCount = 0;
    }
  }

  public final PropertyObject getObject(String name) {
    return lookupObject(name, false);
  }

  // looks the name up here, then in the chain of parent sections
  private PropertyObject lookupObject(String id, boolean skipHandlers) {
    // Plugin handlers may create a setting for any name first unless skipHandlers is set; every
    // call in this class passes false.
    ContentLoader self = this;
    while(id != null) {
      if (!skipHandlers) {
        ActionHandler[] handlers = self.app.pluginHandlers;
        for(int i = 0; i < handlers.length; ++i) {
          PropertyObject obj;
          if ((obj = handlers[i].createSetting(id)) != null) {
            return obj;
          }
        }
      }

      synchronized (self.lock) {
        int index = self.lookupIndex(id);
        PropertyObject obj;
        if (index >= 0) {
          // A server message that is not URL based has its resource request applied again on every
          // lookup.
          if ((obj = self.objects[index]) instanceof ServerMessage && !((ServerMessage)obj).isUrlBased()) {
            self.app.applyResourceRequest((ServerMessage) obj);
          }
          long timestamp;
          // Publish window: a positive start_publish later than now, or a positive stop_publish at
          // or before now, hides the object, compared with System.currentTimeMillis. Example:
          // stop_publish 1000 with the clock past it returns null; a value of 0 disables that
          // bound.
          if (obj.getProperty("start_publish") != null && (timestamp = Long.parseLong(obj.getProperty("start_publish"))) > 0L && System.currentTimeMillis() < timestamp) {
            return null;
          } else {
            return obj.getProperty("stop_publish") != null && (timestamp = Long.parseLong(obj.getProperty("stop_publish"))) > 0L && System.currentTimeMillis() >= timestamp ? null : obj;
          }
        }
      }

      ContentLoader parent;
      // The search stops at an empty parent name, a parent the app cannot find, or a parent that
      // is this same loader.
      if (self.parentName.length() <= 0 || (parent = self.app.findSection(self.parentName)) == null || parent == self) {
        return null;
      }
      self = parent;
    }

    return null;
  }

  /**
   * Returns the lowest screen on the stack whose content has the name, or null.
   */
  public final synchronized ContentScreen findUi(String name) {
    for (int i = 0; i < this.stackSize; ++i) {
      ContentScreen ui;
      if ((ui = this.uiStack[i]).getContent().name.equals(name)) {
        return ui;
      }
    }
    return null;
  }

  /**
   * Sets the flag at each stack index whose screen content has the name; flag indexes match stack
   * indexes.
   */
  private synchronized void markMatching(String name, boolean[] result) {
    for(int i = 0; i < this.stackSize; ++i) {
      if (this.uiStack[i].getContent().name.equals(name)) {
        result[i] = true;
      }
    }

  }

  /**
   * A few names configure the loader itself; every other name is appended to properties. theme and
   * delobj ignore empty values.
   */
  private void setProperty(String name, String value) {
    Log.print("Setting property " + name + "=" + value);
    if (name.equals("style")) {
      this.style = value;
    } else if (name.equals("theme")) {
      if (value.length() > 0) {
        this.theme = this.app.getResource("__theme(" + value + ")");
      }
    } else if (name.equals("delobj")) {
      if (value.length() > 0) {
        this.deleteObject(value);
      }
    } else if (name.equals("connlosttarget")) {
      this.connLostTarget = value;
    } else if (name.equals("parent")) {
      this.parentName = value;
    } else {
      this.properties.addElement(new NameValueAttribute(name, value));
    }

  }

  /**
   * Returns the first matching plain property, so an earlier value hides a later duplicate; names
   * that setProperty handles itself are never found here.
   */
  public final String getProperty(String name) {
    for(int i = 0; i < this.properties.size(); ++i) {
      NameValueAttribute nvp;
      if ((nvp = (NameValueAttribute)this.properties.elementAt(i)).name.equals(name)) {
        return nvp.value;
      }
    }

    return null;
  }

  /**
   * A document of size 0 replaces the whole content, size 1 merges into it, and any other size is
   * ignored. Errors are logged and stop the rest of the update.
   */
  public final void handleUpdate(NamedCompound doc) {
    try {
      if (doc.getSize() == 0) {
        // full content: replace all objects
        this.clearObjects();
        // Type 1 entries carry an element, type 6 the start target and type 46 a property; other
        // entries are skipped.
        Packet[] elements = doc.getItems();
        for(int i = 0; i < elements.length; ++i) {
          switch (elements[i].getType()) {
            case 1:
              ElementFactory elementFactory = (ElementFactory) elements[i];
              if (elementFactory.getElement() != null) {
                this.addObject(elementFactory.getElement());
              }
              break;
            case 6:
              this.startTarget = ((StringEntry) elements[i]).getValue();
              break;
            case 46:
              NameValueAttribute pair = (NameValueAttribute) elements[i];
              this.setProperty(pair.name, pair.value);
              break;
          }
        }
      } else if (doc.getSize() == 1) {
        // partial update: merge objects and rebuild the affected screens
        Packet[] elements = doc.getItems();
        // One flag per stack slot, set for screens that must be rebuilt: those showing an updated
        // element or named by a type 21 entry.
        boolean[] flags = new boolean[this.uiStack.length];

        int i;
        for(i = 0; i < flags.length; ++i) {
          flags[i] = false;
        }

        boolean hasProps = false;

        for(i = 0; i < elements.length; ++i) {
          switch (elements[i].getType()) {
            case 1:
              ElementFactory factory = (ElementFactory)elements[i];
              if (factory.getElement() != null) {
                PropertyObject object = factory.getElement();
                synchronized (this) {
                  this.addObject(object);
                  // An update to the ticker already bound replaces its model and reschedules it
                  // without touching listeners.
                  if (object instanceof TextIntElement) {
                    TextIntElement ticker = (TextIntElement) object;
                    SurveyManager binding;
                    if ((binding = this.activeBinding) != null && binding.model.name.equals(ticker.name)) {
                      binding.setModel(ticker);
                      binding.schedule(this, this.app.getTimer());
                    }
                  }
                }
                this.markMatching(object.name, flags);
              }
              break;
            case 6:
              this.startTarget = ((StringEntry)elements[i]).getValue();
              break;
            case 21:
              this.markMatching(((StringEntry)elements[i]).getValue(), flags);
              break;
            case 46:
              NameValueAttribute pair = (NameValueAttribute)elements[i];
              this.setProperty(pair.name, pair.value);
              hasProps = true;
              break;
          }
        }

        synchronized (this) {
          for(i = 0; i < this.stackSize; ++i) {
            if (flags[i]) {
              ContentScreen ui;
              if ((ui = this.uiStack[i]) != null) {
                String name = ui.getContent().name;
                PropertyObject new_entry;
                // Each flagged screen is rebuilt from the current object, copies state from the
                // old screen and takes its slot, and the old one gets level 2. A name that no
                // longer resolves to a styled element keeps its old screen.
                if ((new_entry = this.lookupObject(name, false)) instanceof StyledElement) {
                  ContentScreen new_ui;
                  (new_ui = AbstractUiFactory.createUi((StyledElement)new_entry, this)).copyFrom(ui);
                  if (this.activeBinding != null) {
                    new_ui.setListener(this.activeBinding);
                  }
                  this.uiStack[i].setLevel(2);
                  this.uiStack[i] = new_ui;
                  Display display;
                  // Only the top is shown; while a transition is running it gets the new screen
                  // through onScreenShown instead.
                  if (i == this.stackSize - 1 && (display = this.app.getDisplayFor(this)) != null) {
                    if (transition.isTransitioning()) {
                      transition.onScreenShown(new_ui);
                    }else {
                      new_ui.show(display);
                      new_ui.setLevel(0);
                    }
                  }
                }
              }
            }
          }
        }

        ContentScreen top;
        // After property changes the top screen is set to level 4, as the revalidate command does.
        if (hasProps && (top = this.currentUi()) != null) {
          top.setLevel(4);
        }
      }
    } catch (Throwable e) {
      Log.printError("Could not handle incoming packet", e);
    }
  }

  /**
   * A finished resource goes to the top screen through onResourceDone when it is a BaseScreen;
   * other top screens are set to level 4.
   */
  public final void updateImage(CachedResource resource) {
    synchronized (this) {
      ContentScreen top;
      if ((top = this.currentUi()) instanceof BaseScreen ) {
        ((BaseScreen)top).onResourceDone(resource);
      } else if (top != null) {
        top.setLevel(4);
      }
    }

  }

  /**
   * Rebuilds every screen on the stack from its current object and shows the new top directly,
   * without asking the transition.
   */
  public final void refreshForms() {
    synchronized (this) {
      for(int i = 0; i < this.stackSize; ++i) {
        ContentScreen ui;
        String name = (ui = this.uiStack[i]).getContent().name;

        PropertyObject new_entry;
        if ((new_entry = this.lookupObject(name, false)) instanceof StyledElement) {
          ContentScreen new_ui = AbstractUiFactory.createUi((StyledElement)new_entry, this);
          if (this.activeBinding != null) {
            new_ui.setListener(this.activeBinding);
          }
          new_ui.copyFrom(ui);
          this.uiStack[i].setLevel(2);
          this.uiStack[i] = new_ui;
          Display display;
          if (i == this.stackSize - 1 && (display = this.app.getDisplayFor(this)) != null) {
            new_ui.show(display);
            new_ui.setLevel(0);
          }
        }
      }
    }

  }

  /**
   * Returns the object only when it is a server message of type 10; findSpriteObject does the same
   * for type 17.
   */
  private ServerMessage findImageObject(String src) {
    PropertyObject obj;
    if ((obj = this.lookupObject(src, false)) instanceof ServerMessage && ((ServerMessage)obj).getType() == 10) {
      return (ServerMessage)obj;
    } else {
      return null;
    }
  }

  public static CachedResource resourceOf(ServerMessage obj) {
    return (CachedResource) obj.getAttachment();
  }

  /**
   * An image object supplies its attached resource's image, null while nothing is attached; any
   * other non-empty name is fetched as a resource by name; an empty name gives null.
   */
  public final Image getImage(String src) {
    ServerMessage imageObject;
    Image image = null;
    if ((imageObject = this.findImageObject(src)) != null ) {
      CachedResource resource;
      if ((resource = (CachedResource) imageObject.getAttachment()) != null) {
        image = resource.getImage();
      }

    } else if (src.length() > 0) {
      CachedResource resource = this.app.getResource(src);
      image = resource.getImage();
    }

    return image;
  }

  /**
   * Image objects become sprites through toDrawable; other names are fetched with fetchResource,
   * given store priority 0 and wrapped as a plain sprite.
   */
  public final SpriteWidget getImageSprite(String src) {
    ServerMessage imageObject;
    if ((imageObject = this.findImageObject(src)) != null) {
      return this.toDrawable(imageObject);
    } else {
      if (src.length() == 0) {
        return null;
      }
      CachedResource resource = this.app.fetchResource(src, true);
      resource.setStorePriority(0);
      return new SpriteWidget(resource.getImage(), null);
    }
  }

  /**
   * Turns an image object into a sprite. When both size values read from the object are positive
   * the sprite is built with them and the alttxt-* colour and font properties; otherwise it is a
   * plain image with the object's description. A missing attachment gives null.
   */
  public final SpriteWidget toDrawable(ServerMessage sprite) {
    if (sprite == null) {
      return null;
    } else {
      CachedResource resource;
      if ((resource = (CachedResource)sprite.getAttachment()) != null) {
        Image image = resource.getImage();
        int spec_width = sprite.height;
        int spec_height = sprite.posX;
        // The second pair of fields is used only when both of the first pair are zero or negative.
        if (spec_width <= 0 && spec_height <= 0) {
          spec_width = sprite.priority;
          spec_height = sprite.width;
        }

        if (spec_width > 0 && spec_height > 0) {
          try {
            int text_color = this.getColorProp("alttxt-clr", "", 0);
            int border_color = this.getColorProp("alttxt-border-clr", "", 2105376);
            int border_color2 = this.getColorProp("alttxt-border-clr2", "", 10526880);
            TextLayout font = this.getFontPropWith("alttxt-font", "", TextLayout.getDefault());
            return new SpriteWidget(image, spec_width, spec_height, sprite.posY, sprite.description, text_color, border_color, border_color2, font);
          } catch (Throwable e) {
            Log.printError("Could not create sprite: " + sprite.resourceName, e);
            return null;
          }
        } else {
          return new SpriteWidget(image, sprite.description);
        }
      } else {
        return null;
      }
    }
  }

  public final ServerMessage findSpriteObject(String src) {
    PropertyObject obj;
    if ((obj = this.lookupObject(src, false)) instanceof ServerMessage && ((ServerMessage)obj).getType() == 17) {
      return (ServerMessage)obj;
    } else {
      return null;
    }
  }

  /**
   * Null bytes are ignored; the bytes and type go to the app's player.
   */
  public final void playBytes(byte[] bytes, String type, String resourceName) {
    if (bytes == null) {
      return;
    }

    this.app.playBytes(bytes, type, null);
  }

  /**
   * Builds a command only for a StringIntSetting of that name, with its icon sprite; other names
   * give null.
   */
  public final ActionCommand createCommand(String name, String id) {
    ActionCommand command = null;
    PropertyObject setting;
    if ((setting = this.lookupObject(name, false)) instanceof StringIntSetting) {
      command = new ActionCommand((StringIntSetting)setting, id, this.getImageSprite(((StringIntSetting)setting).iconName));
    }

    return command;
  }

  /**
   * Resets a command's icon from the StringIntSetting of the same id; other ids leave it
   * unchanged.
   */
  public final void applyCommand(ActionCommand item) {
    PropertyObject setting;
    if ((setting = this.lookupObject(item.getId(), false)) != null && setting instanceof StringIntSetting) {
      item.setImage(this.getImageSprite(((StringIntSetting)setting).iconName));
    }
  }

  /**
   * Finds a style by name in the object table, then in the section theme; an object of another
   * type raises a ClassCastException, which is caught and treated as not found.
   */
  private StyledValue findStyle(String styleName) {
    StyledValue found = null;

    try {
      found = (StyledValue)this.lookupObject(styleName, false);
    } catch (Exception e) {
    }

    if (found != null) {
      return found;
    } else {
      StyledValue themeStyle;
      if (this.theme != null && (themeStyle = this.theme.getTheme()) != null && (found = themeStyle.findChild(styleName)) != null) {
        return found;
      } else {
        return found;
      }
    }
  }

  /**
   * Property lookup cascade: the given style names, then the section style, then the section
   * theme, then the app theme string, which is returned even when null.
   */
  public final String getProp(String property, String style) {
    String value;
    if ((value = this.getPropFromList(property, style)) != null) {
      return value;
    } else {
      StyledValue themeStyle;
      if ((value = this.getPropFromList(property, this.style)) != null) {
        return value;
      } else if (this.theme != null && (themeStyle = this.theme.getTheme()) != null && (value = themeStyle.lookupValue(property)) != null) {
        return value;
      } else {
        return this.app.getThemeString(property);
      }
    }
  }

  // the style may list several names separated by spaces; the first one defining the property wins
  private String getPropFromList(String property, String styleList) {
    if (styleList == null) {
      return null;
    } else {
      int start = 0;

      // Example: property fg with the list title big checks style title, then big; a list ending
      // in a space adds no last check.
      for(int i = 0; i < styleList.length(); ++i) {
        if (styleList.charAt(i) == ' ') {
          String result = this.getPropFromTheme(property, styleList.substring(start, i));
          start = i + 1;
          if (result != null) {
            return result;
          }
        }
      }

      return start < styleList.length() ? this.getPropFromTheme(property, styleList.substring(start, styleList.length())) : null;
    }
  }

  /**
   * Reads the property from the named style, then from the theme named in that style's baseTheme.
   */
  private String getPropFromTheme(String property, String styleName) {
    StyledValue found;
    if ((found = this.findStyle(styleName)) != null) {
      String value;
      if ((value = found.lookupValue(property)) != null) {
        return value;
      }

      StyledValue themeStyle;
      // A style naming another theme in baseTheme falls back to that theme for properties it does
      // not define itself.
      if (found.baseTheme.length() > 0 && (themeStyle = this.app.getResource("__theme(" + found.baseTheme + ")").getTheme()) != null && (value = themeStyle.lookupValue(property)) != null) {
        return value;
      }
    }

    return null;
  }

  /**
   * Colour values go through StyledValue.parseHex, with def for a missing value.
   */
  public final int getColorProp(String name, String style, int def) {
    return StyledValue.parseHex(this.getProp(name, style), def);
  }

  /**
   * A named image file is fetched through the app's resource cache.
   */
  public final Image getImageProp(String name, String style) {
    String filename;
    if ((filename = this.getProp(name, style)) == null) {
      return null;
    } else {
      return this.app.getResource(filename).getImage();
    }
  }

  public final SpriteWidget getSpriteProp(String name, String style) {
    return getSpriteIfPresent(name, style);
  }

  /**
   * Returns null both for a missing property and for a sprite without an image.
   */
  public final SpriteWidget getSpriteIfPresent(String name, String style) {
    String filename;
    if ((filename = this.getProp(name, style)) == null) {
      return null;
    } else {
      SpriteWidget widget = this.getImageSprite(filename);
      return widget != null && widget.sprite != null ? widget : null;
    }
  }

  public final TextLayout getFontProp(String name, String style) {
    return getFontPropWith(name, style, TextLayout.getDefault());
  }

  /**
   * Padding is looked up per font property first, then the shared font-top-pad and
   * font-bottom-pad, then 10%. Example: for title-font, title-font-top-pad wins over font-top-pad.
   */
  public final TextLayout getFontPropWith(String name, String style, TextLayout font) {
    font = this.parseFont(name, style, font);
    String padTop = this.getStringProp("font-top-pad", style, "10%");
    String padBottom = this.getStringProp("font-bottom-pad", style, "10%");
    font.setPadding(this.getStringProp(name + "-top-pad", style, padTop), this.getStringProp(name + "-bottom-pad", style, padBottom));
    return font;
  }

  // accepts "size", "bitmap <sprite> <chars>" or "<face> <style> <size>"
  private TextLayout parseFont(String name, String style, TextLayout defaultValue) {
    String expression;
    if ((expression = this.getProp(name, style)) == null) {
      return defaultValue;
    }
    int separator1 = expression.indexOf(" ");
    try {
      // A single number is a size, e.g. 12 gives TextLayout.forSize(12); a non-number without a
      // space falls through to the default.
      if (separator1 < 0) {
        return TextLayout.forSize(Integer.parseInt(expression));
      }
    } catch (Exception e) {
    }
    int separator2 = expression.indexOf(" ", separator1 + 1);
    int endOfExpression = expression.length();
    if (separator1 >= 0 && separator2 >= 0) {
      // Example: bitmap digits 0123456789 takes the sprite digits and the rest as the character
      // list; a missing sprite gives the default.
      if (expression.startsWith("bitmap")) {
        String sprite = expression.substring(separator1 + 1, separator2);
        String chars = expression.substring(separator2 + 1, endOfExpression);
        SpriteWidget widget;
        if ((widget = this.getImageSprite(sprite)) == null) {
          return defaultValue;
        }
        // Compact only when the character list holds both 'a' (code 97) and 'A' (code 65).
        boolean compact = chars.indexOf(97) != -1 && chars.indexOf(65) != -1;
        return new TextLayout(widget, chars, compact);
      }
      // Example: 0 1 8 becomes face 0, style 1, size 8; any non-integer part gives the default.
      try {
        int face = Integer.parseInt(expression.substring(0, separator1));
        int fontStyle = Integer.parseInt(expression.substring(separator1 + 1, separator2));
        int size = Integer.parseInt(expression.substring(separator2 + 1, endOfExpression));
        return TextLayout.forStyle(face, fontStyle, size);
      } catch (Exception e) {
        return defaultValue;
      }
    }
    // Two words such as bold 12 have only one space and return the default.
    return defaultValue;
  }

  /**
   * Only the exact value 1 is true; true, yes or 0 are false, and a missing property gives def.
   */
  public final boolean getBoolProp(String name, String style, boolean def) {
    String value;
    if ((value = this.getProp(name, style)) == null) {
      return def;
    } else {
      return value.equals("1");
    }
  }

  /**
   * A value that is not an integer returns def.
   */
  public final int getIntProp(String name, String style, int def) {
    String val;
    if ((val = this.getProp(name, style)) == null) {
      return def;
    } else {
      int i;
      try {
        i = Integer.parseInt(val);
      } catch (NumberFormatException e) {
        return def;
      }

      return i;
    }
  }

  public final int getObjectCount() {
    return objectCount;
  }

  public final int getStackSize() {
    return stackSize;
  }

  public final String getStringProp(String name, String style, String def) {
    String value = this.getProp(name, style);
    if (value == null) {
      return def;
    } else {
      return value;
    }
  }

  public final void cancelPendingLoad() {
    app.resetLoadState();
  }

  public final long getCurrentTime() {
    return app.getServerTime();
  }

  public final void sendPacket(Packet what) {
    this.app.sendPacket(what);
  }


  /**
   * Detaches the resource from every server message holding that exact instance, compared by
   * identity.
   */
  public final void releaseImage(CachedResource resource) {
    synchronized (lock) {
      for (int i = 0; i< objectCount; ++i) {
        if (objects[i] instanceof ServerMessage) {
          if (((ServerMessage)objects[i]).getAttachment() == resource) {
            // set attachment to null
            ((ServerMessage)objects[i]).setAttachment(null);
          }
        }
      }
    }

  }

  /**
   * Runs the connection-lost target when one is configured and not empty.
   */
  public final void runConnLostTarget() {
    if (connLostTarget != null && connLostTarget.length() > 0) {
      this.invokeWithUi(connLostTarget, null);
    }

  }

  /**
   * Characters that end a macro name; ( is special and makes the macro run to its matching ).
   */
  private static String[] separators = new String[] {
      " ", "\t", "\n", "\r", ":", ";", "("};

  // replaces every $macro in the text with its value
  public final String expandMacros(String content, String style) {
    try {
      // Each $ is handled once; after a replacement the search resumes past it, or at the same
      // position when the macro expanded to nothing.
      for (int dpos = content.indexOf("$"); dpos >= 0; dpos = content.indexOf("$", dpos + 1)) {
        int macroEnd = -1;

        for(int i = 0; i < separators.length; ++i) {
          int sepPos;
          // The nearest separator after the $ ends the macro. Example: in Hi $time; the macro is
          // $time.
          if ((sepPos = content.indexOf(separators[i], dpos + 1)) != -1 && (macroEnd >= sepPos || macroEnd == -1)) {
            if (separators[i].equals("(")) {
              // the macro ends after the parenthesis that closes its argument list
              int close = -1;

              if (content != null) {
                int depth = 0;

                // Depth counts open parentheses from the $; the ) met at depth 1 closes the macro.
                // Example: in $limit(quizans(s,q),5) the inner ) drops depth to 1 and the outer )
                // ends the macro.
                for(int j = dpos + 1; j < content.length(); ++j) {
                  if (content.charAt(j) == '(') {
                    ++depth;
                  } else if (content.charAt(j) == ')') {
                    if (depth == 1) {
                      close = j;
                      break;
                    }

                    --depth;
                  }
                }
              }

              macroEnd = close + 1;
            } else {
              macroEnd = sepPos;
            }
          }
        }

        // With no separator the macro runs to the end of the text.
        if (macroEnd == -1) {
          macroEnd = content.length();
        }

        String macro = content.substring(dpos, macroEnd);
        String macroValue;
        if ((macroValue = this.expandMacro(macro)) == null) {
          macroValue = "";
        }

        // Every copy of the same macro text is replaced at once; a null value becomes empty.
        content = SessionController.replaceAll(content, macro, macroValue);
        if (macroValue.length() == 0) {
          --dpos;
        }
      }
    } catch (Exception e) {
    }

    // Example: with txt-clean-props set to 1, a summary line Name: with no value is dropped; every
    // kept line ends with a newline, including the last.
    if (this.getBoolProp("txt-clean-props", style, false)) {
      // drop lines that end with a colon, i.e. labels whose value is empty
      String[] lines = SessionController.splitString(content, "\n");
      content = "";

      for(int i = 0; i < lines.length; ++i) {
        if (!lines[i].endsWith(":")) {
          content = content + lines[i] + "\n";
        }
      }
    }

    return content;
  }

  /**
   * Matches $name exactly or $name followed by an argument list, so $datex does not match date.
   */
  public static boolean isMacro(String macro, String name) {
    if (macro.equals("$" + name)) return true;
    if (macro.startsWith("$" + name + "(")) return true;
    return false;
  }


  /**
   * Expands one macro to text; unknown names go to the plugin handlers and, if none answers, the
   * macro text itself is returned unchanged.
   */
  private String expandMacro(String macro) {
    // quizans(survey, key): the answer to the item with that key, shown as the choice's text when
    // the item is a ChoiceElement with text for that value; unanswered items and unknown keys give
    // the empty string.
    if (isMacro(macro, "quizans")) {
      String so_id = ResourceCache.getArgument(macro, 0);
      Survey so = (Survey)this.lookupObject(so_id, false);
      String key = ResourceCache.getArgument(macro, 1);

      for(int j = 0; j < so.items.length; ++j) {
        if (so.items[j].key.equals(key)) {
          if (so.answers[j] != null) {
            PropertyObject item;
            String lookup_value;
            if ((item = this.lookupObject(key, false)) instanceof ChoiceElement
                && (lookup_value = ((ChoiceElement)item).getStringForKey(so.answers[j].intValue)) != null) {
              return lookup_value;
            } else {
              return so.answers[j].getText();
            }
          }
          break;
        }
      }

      return "";
    } else if (isMacro(macro, "quizsummary")) {
      // quizsummary(survey): one line per answered item as label: value, using a field label or
      // choice prompt, replaced by summary-label when set. Example: label Age and answer 30 give
      // Age: 30.
      String so_id = ResourceCache.getArgument(macro, 0);
      Survey so = (Survey)this.lookupObject(so_id, false);
      StringBuffer summary = new StringBuffer();

      for(int j = 0; j < so.answers.length; ++j) {
        if (so.answers[j] != null) {
          // Items are looked up through the survey's context loader rather than this one.
          PropertyObject item = so.context.lookupObject(so.items[j].key, false);
          String label = "";
          String value = so.answers[j].getText();
          if (item instanceof FieldElement) {
            label = ((FieldElement)item).label;
          }

          String summaryLabel;
          if (item instanceof ChoiceElement) {
            ChoiceElement choice = (ChoiceElement)item;
            label = choice.prompt;
            String keyText = choice.getStringForKey(so.answers[j].intValue);
            if (keyText != null) {
              value = keyText;
            }
          }

          if (item != null && (summaryLabel = item.getProperty("summary-label")) != null) {
            label = summaryLabel;
          }

          if (!label.endsWith(":")) {
            label = label + ":";
          }

          if (label.length() > 0) {
            summary.append(label + " ");
          }

          summary.append(value + "\n");
        }
      }

      return summary.toString();
    } else if (isMacro(macro, "date")) {
      // date: day.month.year from the device clock, with the month counted from 1 and no leading
      // zeros.
      Calendar calendar;
      (calendar = Calendar.getInstance()).setTime(new Date());
      return calendar.get(Calendar.DATE) + "." + (calendar.get(Calendar.MONTH) + 1) + "." + calendar.get(Calendar.YEAR);
    } else if (isMacro(macro, "time")) {
      // time: 24-hour HH:MM with leading zeros, e.g. 9:05 gives 09:05.
      Calendar calendar;
      (calendar = Calendar.getInstance()).setTime(new Date());
      String hour;
      if ((hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY))).length() == 1) {
        hour = "0" + hour;
      }

      int minute;
      String time;
      if ((minute = calendar.get(Calendar.MINUTE)) < 10) {
        time = hour + ":0" + minute;
      } else {
        time = hour + ":" + minute;
      }
      return time;
    } else if (isMacro(macro, "limit")) {
      // limit(name, n): expands $name and cuts it to n characters; without n there is no limit.
      // Example: limit(time,2) gives the hour, such as 09.
      String macrobody;
      if ((macrobody = ResourceCache.getFirstArgument(macro)) == null) {
        macrobody = "";
      }

      macrobody = this.expandMacro("$" + macrobody);
      int limitSize = ResourceCache.getIntArgument(macro, 1, Integer.MAX_VALUE);
      if (macrobody.length() > limitSize) {
        macrobody = macrobody.substring(0, limitSize);
      }

      return macrobody;
    } else {
      // Plugin handlers are asked in order and the first non-null value wins.
      for(int i = 0; i < this.app.pluginHandlers.length; ++i) {
        String value;
        if ((value = this.app.pluginHandlers[i].resolve(macro, this)) != null) {
          return value;
        }
      }

      return macro;
    }
  }

}
