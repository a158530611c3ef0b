/*
 * Runs a migraine diary on MIDP: it turns UI action strings into changes on three draft entries
 * (an episode, a set of triggers and a free note), formats those drafts as macro text, and sends
 * finished entries through the session bridge as nested typed packets. handle picks a branch by
 * the action's marker name. resolve reads the same fields for display. The reset and restore
 * helpers copy values between the fields and the loader's widgets. The draft fields and the saved
 * section are written to a per-user record store after most changes and read back on login
 * success, so their write and read order must stay in step.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.rms.RecordStore;

/**
 * Holds exactly one draft of each entry kind at a time. The section field records which draft, if
 * any, the main menu offers to continue. The section and gender ints are compared against the
 * constant-like int fields declared below, not against literals, except in the continue-entry
 * switch.
 */
public final class MigraineDiaryController extends ActionHandler {

    /**
     * Session link used to reconnect at startup and to send the login, timing and finished-entry
     * packets.
     */
    private SessionController bridge;
    private String username;
    private String password;
    /**
     * 0 means the Remember me choice is selected and 1 that it is not, the same initialValue
     * pairing every choice in this class uses. Starting at 1 means a first run, with no stored
     * user info, shows empty login fields.
     */
    private int rememberMe = 1;
    /**
     * Day of the episode. A reset sets it to now, and a load can set it to null, which the date
     * macros show as "set date" or "N/A".
     */
    private Date episodesDate;
    /**
     * Start time merged onto episodesDate by the time action; null means not chosen yet, and
     * submit replaces null with the epoch before sending.
     */
    private Date episodesTime;
    /**
     * Length in minutes, built only from whole days and hours by the duration action, so a value
     * set there is a multiple of 60; 0 means not set and hides the duration text.
     */
    private int episodesDuration = 0;
    /**
     * Static, so it is shared by every instance and reachable from other classes without a
     * reference to this controller; it is still saved, loaded and reset with the episode draft.
     */
    public static int painIntensity = 0;
    /**
     * Free treatment text typed by the user, kept apart from the three checkbox labels below,
     * which hold their label text when chosen and "" when not.
     */
    private String treatmentsText = "";
    private String abortiveMedication = "";
    private String inactivity = "";
    private String darkness = "";
    /**
     * Only cleared, written and read in this class; it keeps a fixed slot in the stored record
     * layout between darkness and inactivity.
     */
    private String otherTreatments = "";
    /**
     * Comma-joined labels of the chosen treatment boxes, rebuilt only when resolve renders the
     * treatments macro; submit sends whatever it last held, and it is also stored with the draft.
     */
    private String treatmentsSummary = "";
    private String episodesNote = "";
    /**
     * Clock stamps for the episode entry: the start is set by the start-entry action, the end by
     * submit, and both are sent with the entry as held, null included.
     */
    private Date episodeEntryStartTime;
    private Date episodeEntryEndTime;
    private Date triggersDate;
    private Date triggersTime;
    /**
     * Free trigger text typed by the user; the seven fields below are checkbox labels, "" when
     * unchecked, with menstrualCycle used only by the female widget set.
     */
    private String triggersText = "";
    private String alcohol = "";
    private String caffeine = "";
    private String sleepPatterns = "";
    private String eatingHabits = "";
    private String weather = "";
    private String stress = "";
    private String menstrualCycle = "";
    /**
     * Comma-joined trigger labels, rebuilt only when resolve renders the trigger summary macro;
     * triggers submit sends its last value.
     */
    private String triggersSummary = "";
    private String triggersNote = "";
    private Date triggersEntryStartTime;
    private Date triggersEntryEndTime;
    /**
     * Text of the free note draft, sent as the note packet's first child.
     */
    private String noteText = "";
    private Date noteEntryStartTime;
    private Date noteEntryEndTime;
    /**
     * Which draft the main menu's continue item resumes: 0 none, 1 episodes, 2 triggers, 3 note.
     * The continue-entry switch in handle uses these same numbers as literals, and the value is
     * stored right after the user prefix.
     */
    private int section = 0;
    private int sectionNone = 0;
    private int sectionEpisodes = 1;
    private int sectionTriggers = 2;
    private int sectionNote = 3;
    /**
     * Chooses the trigger widget set: 0 the plain set, 1 the set with the menstrual choice.
     * resetTriggers, restoreTriggers and the check-gender action handle only 0 and 1, while the
     * trigger toggles treat every value other than 0 as the female set.
     */
    private int gender = 0;
    private int genderNone = 0;
    private int genderFemale = 1;
    /**
     * Answer packet kept from the login action so the later login-success action can read the
     * remember-me choice; it stays null until a login action has run.
     */
    private TypedDataPacket loginData;


    /**
     * Replaces the shared AbstractUiFactory instance each time a controller is built, before the
     * bridge is stored.
     */
    public MigraineDiaryController(SessionController bridge)
    {
        AbstractUiFactory.instance = new UiFactory();
        this.bridge = bridge;
    }

    /**
     * Clears the episode draft to today with no time, duration, pain, treatments or note, puts
     * each matching widget back to its default, then saves. If the menu was offering to continue
     * this draft, the continue item is switched off first because nothing is left to resume.
     */
    private void resetEpisodes(ContentLoader loader)
    {
        if (section == sectionEpisodes)
        {
            setSection(sectionNone, loader);
        }

        // The date, unlike the other fields, is reset to now instead of null, so the date macros
        // show today rather than "set date".
        episodesDate = new Date(System.currentTimeMillis());

        // Logs the new date for debugging only; nothing reads it back.
        Log.print("episodesDate reset to: " + episodesDate);

        episodesTime = null;
        episodesDuration = 0;
        treatmentsText = "";
        painIntensity = 0;
        episodesNote = "";
        episodeEntryStartTime = null;
        episodeEntryEndTime = null;
        abortiveMedication = "";
        inactivity = "";
        darkness = "";

        DatePattern datePicker = (DatePattern) loader.getObject("start_date.set_date");
        // In this class setDateAdjusted takes false for date pickers and true for time and
        // duration pickers, and the epoch stands for an empty time or duration.
        datePicker.setDateAdjusted(new Date(System.currentTimeMillis()), false);

        DatePattern timePicker = (DatePattern) loader.getObject("start_time.set_time");
        timePicker.setDateAdjusted(new Date(0), true);

        DatePattern durationPicker = (DatePattern) loader.getObject("duration.set_duration_new");
        durationPicker.setDateAdjusted(new Date(0), true);

        ChoiceElement choice = (ChoiceElement) loader.getObject("episodes_treatments.am");
        // initialValue 1 leaves the box unchecked, matching the "" labels just set; the toggle
        // actions use 0 for checked.
        choice.initialValue = 1;
        choice = (ChoiceElement) loader.getObject("episodes_treatments.in");
        choice.initialValue = 1;
        choice = (ChoiceElement) loader.getObject("episodes_treatments.dark");
        choice.initialValue = 1;

        FieldElement input = (FieldElement) loader.getObject("episodes_treatments_textinput");
        // Clears the typed treatment text in the widget as well as in the field, so reopening the
        // screen shows nothing.
        input.value = "";
        input = (FieldElement) loader.getObject("episodes_summary_noteinput");
        input.value = "";

        // Saves the cleared draft at once, so a later load does not bring back the old values.
        saveEpisodeRecord(username);
    }

    /**
     * Pushes the saved episode draft back into its widgets when the user resumes it. Only set
     * values are written: a null time, zero duration or empty text leaves that widget as it
     * already stands, which after a reset is its default.
     */
    private void restoreEpisodes(ContentLoader loader)
    {
        if (episodesTime != null)
        {
            ((DatePattern) loader.getObject("start_time.set_time")).setDate(episodesTime);
        }
        if (episodesDuration != 0)
        {
            // The duration picker holds the days in its minutes, as ubiqisaveepisodesduration reads them.
            Calendar duration = DatePattern.getCalendar();
            duration.setTime(new Date(0));
            // Worked example: 1560 minutes puts 1560/60/24 = 1 in the minute field and 1560/60%24
            // = 2 in the hour field, which the duration action reads back as (1*24+2)*60 = 1560.
            duration.set(Calendar.MINUTE, episodesDuration / 60 / 24);
            duration.set(Calendar.HOUR_OF_DAY, episodesDuration / 60 % 24);
            ((DatePattern) loader.getObject("duration.set_duration_new")).setDate(duration.getTime());
        }
        // A non-empty label means the box was checked, so it is shown checked with initialValue 0.
        if (!abortiveMedication.equals(""))
        {
            ((ChoiceElement) loader.getObject("episodes_treatments.am")).initialValue = 0;
        }
        if (!inactivity.equals(""))
        {
            ((ChoiceElement) loader.getObject("episodes_treatments.in")).initialValue = 0;
        }
        if (!darkness.equals(""))
        {
            ((ChoiceElement) loader.getObject("episodes_treatments.dark")).initialValue = 0;
        }
        if (!treatmentsText.equals(""))
        {
            ((FieldElement) loader.getObject("episodes_treatments_textinput")).value = treatmentsText;
        }
        if (!episodesNote.equals(""))
        {
            ((FieldElement) loader.getObject("episodes_summary_noteinput")).value = episodesNote;
        }
    }

    /**
     * Clears the trigger draft to today with no time, text, labels or note, resets the widgets of
     * the current gender's set and saves. As with episodes, the menu's continue item is switched
     * off first when it pointed at this draft.
     */
    private void resetTriggers(ContentLoader loader)
    {
        ChoiceElement choice;

        if (section == sectionTriggers)
        {
            setSection(sectionNone, loader);
        }

        // Reset to now, like the episode date, so the trigger date macro shows today.
        triggersDate = new Date(System.currentTimeMillis());
        triggersTime = null;
        triggersText = "";
        alcohol = "";
        caffeine = "";
        sleepPatterns = "";
        eatingHabits = "";
        weather = "";
        stress = "";
        menstrualCycle = "";
        triggersNote = "";
        triggersEntryStartTime = null;
        triggersEntryEndTime = null;

        DatePattern datePicker = (DatePattern) loader.getObject("triggers_start_date.set_date");
        datePicker.setDateAdjusted(new Date(System.currentTimeMillis()), false);

        DatePattern timePicker = (DatePattern) loader.getObject("triggers_start_time.set_time");
        // The epoch marks the time picker as empty; triggersTime itself becomes null above.
        timePicker.setDateAdjusted(new Date(0), true);


        FieldElement input = (FieldElement) loader.getObject("triggers_enter_textinput");
        input.value = "";

        // Only the widget set for the current gender is reset; the other set keeps whatever checks
        // it had.
        if (gender == genderNone)
        {
            choice = (ChoiceElement) loader.getObject("triggers_enter.alcohol");
            choice.initialValue = 1;
            choice = (ChoiceElement) loader.getObject("triggers_enter.caffeine");
            choice.initialValue = 1;
            choice = (ChoiceElement) loader.getObject("triggers_enter.sleeppatterns");
            choice.initialValue = 1;
            choice = (ChoiceElement) loader.getObject("triggers_enter.eatinghabits");
            choice.initialValue = 1;
            choice = (ChoiceElement) loader.getObject("triggers_enter.weather");
            choice.initialValue = 1;
            choice = (ChoiceElement) loader.getObject("triggers_enter.stress");
            choice.initialValue = 1;
        }
        else if (gender == genderFemale)
        {
            choice = (ChoiceElement) loader.getObject("triggers_enter_female.alcohol");
            choice.initialValue = 1;
            choice = (ChoiceElement) loader.getObject("triggers_enter_female.caffeine");
            choice.initialValue = 1;
            choice = (ChoiceElement) loader.getObject("triggers_enter_female.sleeppatterns");
            choice.initialValue = 1;
            choice = (ChoiceElement) loader.getObject("triggers_enter_female.eatinghabits");
            choice.initialValue = 1;
            choice = (ChoiceElement) loader.getObject("triggers_enter_female.weather");
            choice.initialValue = 1;
            choice = (ChoiceElement) loader.getObject("triggers_enter_female.stress");
            choice.initialValue = 1;
            choice = (ChoiceElement) loader.getObject("triggers_enter_female.menstrual");
            choice.initialValue = 1;
        }

        // Clears the summary note widget; its field was cleared with the other trigger fields
        // above.
        input = (FieldElement) loader.getObject("triggers_summary_noteinput");
        input.value = "";

        // Saves the cleared draft, the same store write the other reset helpers end with.
        saveEpisodeRecord(username);
    }

    /**
     * Pushes the saved trigger draft back into the widgets of the current gender's set; empty
     * labels and a null time leave their widget unchanged.
     */
    private void restoreTriggers(ContentLoader loader)
    {
        if (triggersTime != null)
        {
            ((DatePattern) loader.getObject("triggers_start_time.set_time")).setDate(triggersTime);
        }
        if (!triggersText.equals(""))
        {
            ((FieldElement) loader.getObject("triggers_enter_textinput")).value = triggersText;
        }

        // Only 0 and 1 are handled, so with any other gender value just the time, text and note
        // widgets are restored.
        if (gender == genderNone)
        {
            if (!alcohol.equals(""))
            {
                ((ChoiceElement) loader.getObject("triggers_enter.alcohol")).initialValue = 0;
            }
            if (!caffeine.equals(""))
            {
                ((ChoiceElement) loader.getObject("triggers_enter.caffeine")).initialValue = 0;
            }
            if (!sleepPatterns.equals(""))
            {
                ((ChoiceElement) loader.getObject("triggers_enter.sleeppatterns")).initialValue = 0;
            }
            if (!eatingHabits.equals(""))
            {
                ((ChoiceElement) loader.getObject("triggers_enter.eatinghabits")).initialValue = 0;
            }
            if (!weather.equals(""))
            {
                ((ChoiceElement) loader.getObject("triggers_enter.weather")).initialValue = 0;
            }
            if (!stress.equals(""))
            {
                ((ChoiceElement) loader.getObject("triggers_enter.stress")).initialValue = 0;
            }
        }
        else if (gender == genderFemale)
        {
            if (!alcohol.equals(""))
            {
                ((ChoiceElement) loader.getObject("triggers_enter_female.alcohol")).initialValue = 0;
            }
            if (!caffeine.equals(""))
            {
                ((ChoiceElement) loader.getObject("triggers_enter_female.caffeine")).initialValue = 0;
            }
            if (!sleepPatterns.equals(""))
            {
                ((ChoiceElement) loader.getObject("triggers_enter_female.sleeppatterns")).initialValue = 0;
            }
            if (!eatingHabits.equals(""))
            {
                ((ChoiceElement) loader.getObject("triggers_enter_female.eatinghabits")).initialValue = 0;
            }
            if (!weather.equals(""))
            {
                ((ChoiceElement) loader.getObject("triggers_enter_female.weather")).initialValue = 0;
            }
            if (!stress.equals(""))
            {
                ((ChoiceElement) loader.getObject("triggers_enter_female.stress")).initialValue = 0;
            }
            if (!menstrualCycle.equals(""))
            {
                ((ChoiceElement) loader.getObject("triggers_enter_female.menstrual")).initialValue = 0;
            }

        }

        // The note widget is shared by both gender sets, so it is restored outside the gender
        // branches.
        if (!triggersNote.equals(""))
        {
            ((FieldElement) loader.getObject("triggers_summary_noteinput")).value = triggersNote;
        }
    }

    /**
     * Clears the note draft and its input widget, drops the continue item if it pointed at the
     * note, and saves.
     */
    private void resetNote(ContentLoader loader)
    {
        if (section == sectionNote)
        {
            setSection(sectionNone, loader);
        }

        // The start and end stamps go back to null with the text, so the next entry records its
        // own times.
        noteText = "";
        noteEntryStartTime = null;
        noteEntryEndTime = null;

        FieldElement input = (FieldElement) loader.getObject("note_create_input");
        input.value = "";

        saveEpisodeRecord(username);
    }

    /**
     * Copies a non-empty saved note back into its input; an empty note leaves the widget as reset
     * left it.
     */
    private void restoreNote(ContentLoader loader)
    {
        if (!noteText.equals(""))
        {
            ((FieldElement) loader.getObject("note_create_input")).value = noteText;
        }
    }

    /**
     * Runs at most one branch, chosen by the action's marker name, for each action string. The
     * return value depends only on whether the action starts with the "__ubiqi" prefix, not on
     * whether a branch matched.
     */
    public final boolean handle(ContentLoader loader, ContentScreen screen, String action)
    {

        TypedDataPacket data;
        String firstTarget;
        String secondTarget;
        String thirdTarget;
        Date now;
        ChoiceElement choice;
        String timeText;
        DatePattern durationPicker;
        Calendar dateCalendar;
        DatePattern datePicker;
        DatePattern timePicker;
        Calendar timeCalendar;
        Calendar duration;
        FieldElement input;

        // Reads the stored user info first, so rememberMe, name and password are known before the
        // form is filled. The password read back is the empty string writeUserInfo stores.
        if (ResourceCache.isMarkedMethod(action, "ubiqistartup"))
        {
            // A missing userinfo store is only logged inside loadUserInfo, so startup carries on
            // with the default rememberMe of 1.
            loadUserInfo();
            bridge.reconnect();
            if (rememberMe == 0)
            {
                ((ChoiceElement) loader.getObject("login.rm")).initialValue = 0;
                ((FieldElement) loader.getObject("login.username")).value = username;
                ((FieldElement) loader.getObject("login.password")).value = password;
            }
            else
            {
                ((ChoiceElement) loader.getObject("login.rm")).initialValue = 1;
                ((FieldElement) loader.getObject("login.username")).value = "";
                ((FieldElement) loader.getObject("login.password")).value = "";
            }
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqilogin"))
        {
            // Keeps the whole answer packet for the success action and copies the name and
            // password out of it.
            data = extractData(screen);
            loginData = data;
            username = data.findChild("login.username").stringValue;
            password = data.findChild("login.password").stringValue;

            // A missing remember-me child counts as not selected, giving rememberMe 1.
            if ((data.findChild("login.rm") != null) &&
                (data.findChild("login.rm").intValue == 0))
            {
                rememberMe = 0;
            }
            else
            {
                rememberMe = 1;
            }

            // The three targets travel inside the message; the reply chooses among them by the
            // outcome and gender.
            firstTarget = "male_login_success";
            secondTarget = "female_login_success";
            thirdTarget = "login_error";

            // Saving before the reply arrives stores the name and remember-me choice even if the
            // login later fails.
            saveUserInfo();

            // Current time in milliseconds, appended as the message's last argument.
            timeText = String.valueOf(System.currentTimeMillis());

            // We need to send a value to verify user exists and test username/password
            NameValueAttribute loginMessage = new NameValueAttribute("message", "__msg(__logintime(" + username + "," + password + ","
                + firstTarget + "," + secondTarget + "," + thirdTarget + "," + timeText + "))");
            loginMessage.markImportant(true);
            bridge.sendPacket(loginMessage);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqisetgender"))
        {
            // The first action argument must be a decimal integer; Integer.parseInt throws
            // NumberFormatException otherwise.
            gender = Integer.parseInt(ResourceCache.getFirstArgument(action));
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqiloginsuccess"))
        {
            // Loads this user's draft before the form is touched; the load clears every draft
            // field first, so nothing from a previous user survives.
            loadEpisodeRecord(username);

            // Reads the remember-me answer kept by the login action, so the login action must have
            // run earlier in this session.
            if ((loginData.findChild("login.rm") != null) &&
                (loginData.findChild("login.rm").intValue == 0))
            {
                ((ChoiceElement) loader.getObject("login.rm")).initialValue = 0;
                ((FieldElement) loader.getObject("login.username")).value = username;
                ((FieldElement) loader.getObject("login.password")).value = password;
                rememberMe = 0;
            }
            else
            {
                ((ChoiceElement) loader.getObject("login.rm")).initialValue = 1;
                ((FieldElement) loader.getObject("login.username")).value = "";
                ((FieldElement) loader.getObject("login.password")).value = "";
                rememberMe = 1;
            }

            // Writes both stores: the userinfo store with the prefix alone, and the per-user store
            // whose record also begins with that prefix.
            saveUserInfo();
            saveEpisodeRecord(username);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqisetsavedentry"))
        {
            // Re-applies the current section, so the main menu's continue item matches a section
            // just loaded.
            setSection(section, loader);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqiepisodes"))
        {
            firstTarget = ResourceCache.getFirstArgument(action);
            secondTarget = ResourceCache.getSecondArgument(action);
            // A draft that is not the saved one is reset and the first target opened; the saved
            // one is restored and the second target opened.
            if (section != sectionEpisodes)
            {
                resetEpisodes(loader);
                loader.invoke(firstTarget);
            }
            else
            {
                restoreEpisodes(loader);
                loader.invoke(secondTarget);
            }
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqisaveepisodesdate"))
        {
            now = new Date(System.currentTimeMillis());
            data = extractData(screen);
            firstTarget = ResourceCache.getFirstArgument(action);
            secondTarget = ResourceCache.getSecondArgument(action);

            // A date later than now is refused: the first target opens and episodesDate stays as
            // it was.
            if (now.getTime() < data.dateValue.getTime())
            {
                loader.invoke(firstTarget);
            }
            else
            {
                episodesDate = data.dateValue;

                // Keeps an already chosen start time on the newly chosen day. Example: a 2:30 PM
                // time and a new date of the 5th copy HOUR 2, MINUTE 30 and PM onto the 5th.
                if (episodesTime != null)
                {
                    dateCalendar = Calendar.getInstance();
                    dateCalendar.setTime(episodesDate);
                    timeCalendar = Calendar.getInstance();
                    timeCalendar.setTime(episodesTime);
                    dateCalendar.set(Calendar.HOUR, timeCalendar.get(Calendar.HOUR));
                    dateCalendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE));
                    dateCalendar.set(Calendar.AM_PM, timeCalendar.get(Calendar.AM_PM));
                    episodesTime = new Date(dateCalendar.getTime().getTime());
                }

                // The picker gets the accepted date back so it reopens on it.
                datePicker = (DatePattern) loader.getObject("start_date.set_date");
                datePicker.setDateAdjusted(episodesDate, false);

                loader.invoke(secondTarget);
            }
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqisaveepisodestime"))
        {
            data = extractData(screen);
            firstTarget = ResourceCache.getFirstArgument(action);
            secondTarget = ResourceCache.getSecondArgument(action);

            timeText = DatePattern.formatWithPattern(data.dateValue, "HH:mm");
            episodesTime = data.dateValue;

            // Merges the picked clock time onto the episode day. HOUR is the 12-hour field, so
            // AM_PM is copied too: 14:30 becomes HOUR 2, MINUTE 30, PM. episodesDate must not be
            // null here.
            dateCalendar = Calendar.getInstance();
            dateCalendar.setTime(episodesDate);
            timeCalendar = Calendar.getInstance();
            timeCalendar.setTime(episodesTime);
            dateCalendar.set(Calendar.HOUR, timeCalendar.get(Calendar.HOUR));
            dateCalendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE));
            dateCalendar.set(Calendar.AM_PM, timeCalendar.get(Calendar.AM_PM));
            episodesTime = new Date(dateCalendar.getTime().getTime());

            timePicker = (DatePattern) loader.getObject("start_time.set_time");
            // The picker is given the merged date, not the raw picked value.
            timePicker.setDate(episodesTime);
            loader.invoke(secondTarget);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqisaveepisodesduration"))
        {
            // The duration screen answers with a date whose minute and hour fields carry the days
            // and hours.
            data = extractData(screen);
            Log.print("Episodesduration date: " + data.dateValue);
            duration = DatePattern.getCalendar();
            duration.setTime(data.dateValue);
            // Example: minute field 2 and hour field 5 give (2*24+5)*60 = 3180 minutes, shown by
            // formatDuration as "2 days 5 hrs".
            episodesDuration = (duration.get(Calendar.MINUTE) * 24 + duration.get(Calendar.HOUR_OF_DAY)) * 60;
            durationPicker = (DatePattern) loader.getObject("duration.set_duration_new");
            // The picker keeps the raw picked value, which restoreEpisodes rebuilds from the
            // minutes later.
            durationPicker.setDate(data.dateValue);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqisaveepisodestreatments"))
        {
            data = extractData(screen);
            // Copies the typed text into the field and the input widget, so reopening the screen
            // shows it.
            treatmentsText = data.stringValue;
            input = (FieldElement) loader.getObject("episodes_treatments_textinput");
            input.value = treatmentsText;
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqiepisodessaveabortive"))
        {
            choice = (ChoiceElement) loader.getObject("episodes_treatments.am");

            // Each tap flips the label between "" and its text and the box between 1 and 0;
            // resolve joins the non-empty labels into the summary.
            if (abortiveMedication.equals(""))
            {
                abortiveMedication = "abortive medication";
                choice.initialValue = 0;
            }
            else
            {
                abortiveMedication = "";
                choice.initialValue = 1;
            }
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqiepisodessaveinactivity"))
        {
            choice = (ChoiceElement) loader.getObject("episodes_treatments.in");

            if (inactivity.equals(""))
            {
                inactivity = "inactivity";
                choice.initialValue = 0;
            }
            else
            {
                inactivity = "";
                choice.initialValue = 1;
            }
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqiepisodessavedarkness"))
        {
            choice = (ChoiceElement) loader.getObject("episodes_treatments.dark");

            if (darkness.equals(""))
            {
                darkness = "darkness";
                choice.initialValue = 0;
            }
            else
            {
                darkness = "";
                choice.initialValue = 1;
            }
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqisaveepisodesnote"))
        {
            // The summary note is stored the same way as the treatment text: field first, then the
            // widget.
            data = extractData(screen);
            episodesNote = data.stringValue;
            input = (FieldElement) loader.getObject("episodes_summary_noteinput");
            input.value = episodesNote;
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqiepisodessubmit"))
        {
            // End stamp from the clock; the start stamp was set by the start-entry action, if it
            // ran.
            episodeEntryEndTime = new Date(System.currentTimeMillis());

            // Eight children in a fixed order, wrapped below in one parent packet named "episode".
            Packet[] packets = new Packet[8];

            // With a raw offset of +1 hour, 3,600,000 ms are taken off the day before sending.
            // getRawOffset leaves out daylight saving.
            dateCalendar = Calendar.getInstance();
            dateCalendar.setTime(episodesDate);

            // Adjust the timezone as we store episodesDate in UTC
            packets[0] = new TypedDataPacket("ubiqi", "episodesDate", new Date(episodesDate.getTime() - dateCalendar.getTimeZone().getRawOffset()));

            // A missing time is sent as the epoch and also kept in the field, so the time macro
            // afterwards shows a time rather than "set start time".
            if (episodesTime == null)
            {
                episodesTime = new Date(0);
            }

            packets[1] = new TypedDataPacket("ubiqi", "episodesTime", episodesTime);

            // Duration and pain intensity are sent as decimal strings, not as numbers.
            packets[2] = new TypedDataPacket("ubiqi", "episodesDuration", String.valueOf(episodesDuration));

            packets[3] = new TypedDataPacket("ubiqi", "painIntensity", String.valueOf(painIntensity));

            // Uses treatmentsSummary as resolve last built it, joined to the free text by ", "
            // even when one side is empty.
            packets[4] = new TypedDataPacket("ubiqi", "episodesTreatments", treatmentsText + ", " + treatmentsSummary);

            // An empty note gets a dated default text, which also stays in the field after
            // sending.
            if (episodesNote.equals(""))
            {
                episodesNote = "Episodes post on " + DatePattern.formatWithPattern(new Date(System.currentTimeMillis()), "yyyy-dd-MM");
            }

            packets[5] = new TypedDataPacket("ubiqi", "episodesNote", episodesNote);

            packets[6] = new TypedDataPacket("ubiqi", "episodesEntryStartTime", episodeEntryStartTime);

            packets[7] = new TypedDataPacket("ubiqi", "episodesEntryEndTime", episodeEntryEndTime);

            // Parent packet holding the eight children; only this one packet is handed to the
            // bridge.
            TypedDataPacket finalPacket = new TypedDataPacket("ubiqi", "episode", packets);

            // The episode draft is not cleared here, so the link-triggers action can still copy
            // its date and time.
            bridge.sendPacket(finalPacket);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqilinkepisodetriggers"))
        {
            // Resets the trigger draft first, then copies the episode's day and time over, so the
            // new triggers entry starts at the episode's moment.
            resetTriggers(loader);

            triggersDate = episodesDate;
            triggersTime = episodesTime;

            // The pickers are updated directly with setDate rather than setDateAdjusted.
            datePicker = (DatePattern) loader.getObject("triggers_start_date.set_date");
            datePicker.setDate(triggersDate);
            timePicker = (DatePattern) loader.getObject("triggers_start_time.set_time");
            timePicker.setDate(triggersTime);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqiepisodessaveback"))
        {
            // Going back from the episode screens marks the episode draft as the one to continue,
            // then saves that choice with the draft.
            setSection(sectionEpisodes, loader);
            saveEpisodeRecord(username);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqiepisodesreset"))
        {
            // A user-requested reset, which also saves the cleared draft.
            resetEpisodes(loader);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqitriggers"))
        {
            firstTarget = ResourceCache.getFirstArgument(action);
            secondTarget = ResourceCache.getSecondArgument(action);
            // Same rule as episodes: another draft is reset, the saved trigger draft is restored.
            if (section != sectionTriggers)
            {
                resetTriggers(loader);
                loader.invoke(firstTarget);
            }
            else
            {
                restoreTriggers(loader);
                loader.invoke(secondTarget);
            }
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqisavetriggersdate"))
        {
            now = new Date(System.currentTimeMillis());
            data = extractData(screen);
            firstTarget = ResourceCache.getFirstArgument(action);
            secondTarget = ResourceCache.getSecondArgument(action);

            // A future date is refused and triggersDate stays as it was, as in the episode date
            // action.
            if (now.getTime() < data.dateValue.getTime())
            {
                loader.invoke(firstTarget);
            }
            else
            {
                triggersDate = data.dateValue;

                // Keeps an already chosen trigger time on the new day, copying HOUR, MINUTE and
                // AM_PM as for episodes.
                if (triggersTime != null)
                {
                    dateCalendar = Calendar.getInstance();
                    dateCalendar.setTime(triggersDate);
                    timeCalendar = Calendar.getInstance();
                    timeCalendar.setTime(triggersTime);
                    dateCalendar.set(Calendar.HOUR, timeCalendar.get(Calendar.HOUR));
                    dateCalendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE));
                    dateCalendar.set(Calendar.AM_PM, timeCalendar.get(Calendar.AM_PM));
                    triggersTime = new Date(dateCalendar.getTime().getTime());
                }

                datePicker = (DatePattern) loader.getObject("triggers_start_date.set_date");
                datePicker.setDateAdjusted(triggersDate, false);

                loader.invoke(secondTarget);
            }
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqisavetriggerstime"))
        {
            data = extractData(screen);
            firstTarget = ResourceCache.getFirstArgument(action);
            secondTarget = ResourceCache.getSecondArgument(action);

            timeText = DatePattern.formatWithPattern(data.dateValue, "HH:mm");

            triggersTime = data.dateValue;

            // Merges the picked clock time onto triggersDate; triggersDate must not be null here.
            dateCalendar = Calendar.getInstance();
            dateCalendar.setTime(triggersDate);
            timeCalendar = Calendar.getInstance();
            timeCalendar.setTime(triggersTime);
            dateCalendar.set(Calendar.HOUR, timeCalendar.get(Calendar.HOUR));
            dateCalendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE));
            dateCalendar.set(Calendar.AM_PM, timeCalendar.get(Calendar.AM_PM));
            triggersTime = new Date(dateCalendar.getTime().getTime());

            timePicker = (DatePattern) loader.getObject("triggers_start_time.set_time");
            timePicker.setDate(triggersTime);

            loader.invoke(secondTarget);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqicheckgender"))
        {
            SelectListQuestion triggersDock;
            String[] itemKeys;

            // Points the dock item keyed triggers_dock.4 at the plain or the female trigger entry
            // screen, so the menu opens the widget set that matches gender.
            if (gender == genderNone)
            {
                triggersDock = (SelectListQuestion) loader.getObject("triggers_dock");
                itemKeys = triggersDock.itemKeys;

                for (int i = 0; i < itemKeys.length; i++)
                {
                    // Found by key rather than by index, so the item may sit anywhere in the dock.
                    if (itemKeys[i].equals("triggers_dock.4"))
                    {
                        ((SelectListQuestion) loader.getObject("triggers_dock")).itemTargets[i] = "triggers_enter";
                    }
                }
            }
            else if (gender == genderFemale)
            {
                triggersDock = (SelectListQuestion) loader.getObject("triggers_dock");
                itemKeys = triggersDock.itemKeys;

                for (int i = 0; i < itemKeys.length; i++)
                {
                    if (itemKeys[i].equals("triggers_dock.4"))
                    {
                        ((SelectListQuestion) loader.getObject("triggers_dock")).itemTargets[i] = "triggers_enter_female";
                    }
                }
            }
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqisavetriggerstriggers"))
        {
            // Free trigger text is copied into the field and its input widget.
            data = extractData(screen);
            triggersText = data.stringValue;
            input = (FieldElement) loader.getObject("triggers_enter_textinput");
            input.value = triggersText;
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqitriggerssavealcohol"))
        {
            // Every gender other than 0 uses the female widget set here, while resetTriggers
            // handles only 0 and 1.
            if (gender == genderNone)
            {
                choice = (ChoiceElement) loader.getObject("triggers_enter.alcohol");
            }
            else
            {
                choice = (ChoiceElement) loader.getObject("triggers_enter_female.alcohol");
            }

            // Same flip as the treatment boxes: label and "" alternate, box 0 and 1.
            if (alcohol.equals(""))
            {
                alcohol = "alcohol";
                choice.initialValue = 0;
            }
            else
            {
                alcohol = "";
                choice.initialValue = 1;
            }
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqitriggerssavecaffeine"))
        {
            if (gender == genderNone)
            {
                choice = (ChoiceElement) loader.getObject("triggers_enter.caffeine");
            }
            else
            {
                choice = (ChoiceElement) loader.getObject("triggers_enter_female.caffeine");
            }

            if (caffeine.equals(""))
            {
                caffeine = "caffeine";
                choice.initialValue = 0;
            }
            else
            {
                caffeine = "";
                choice.initialValue = 1;
            }
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqitriggerssavesleeppatterns"))
        {
            if (gender == genderNone)
            {
                choice = (ChoiceElement) loader.getObject("triggers_enter.sleeppatterns");
            }
            else
            {
                choice = (ChoiceElement) loader.getObject("triggers_enter_female.sleeppatterns");
            }

            if (sleepPatterns.equals(""))
            {
                sleepPatterns = "change in sleep patterns";
                choice.initialValue = 0;
            }
            else
            {
                sleepPatterns = "";
                choice.initialValue = 1;
            }
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqitriggerssaveeatinghabits"))
        {
            if (gender == genderNone)
            {
                choice = (ChoiceElement) loader.getObject("triggers_enter.eatinghabits");
            }
            else
            {
                choice = (ChoiceElement) loader.getObject("triggers_enter_female.eatinghabits");
            }

            if (eatingHabits.equals(""))
            {
                eatingHabits = "change in eating habits";
                choice.initialValue = 0;
            }
            else
            {
                eatingHabits = "";
                choice.initialValue = 1;
            }
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqitriggerssaveweather"))
        {
            if (gender == genderNone)
            {
                choice = (ChoiceElement) loader.getObject("triggers_enter.weather");
            }
            else
            {
                choice = (ChoiceElement) loader.getObject("triggers_enter_female.weather");
            }

            if (weather.equals(""))
            {
                weather = "change in weather";
                choice.initialValue = 0;
            }
            else
            {
                weather = "";
                choice.initialValue = 1;
            }
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqitriggerssavestress"))
        {
            if (gender == genderNone)
            {
                choice = (ChoiceElement) loader.getObject("triggers_enter.stress");
            }
            else
            {
                choice = (ChoiceElement) loader.getObject("triggers_enter_female.stress");
            }

            if (stress.equals(""))
            {
                stress = "stress";
                choice.initialValue = 0;
            }
            else
            {
                stress = "";
                choice.initialValue = 1;
            }
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqitriggerssavemenstrual"))
        {
            // Only the female set has this box, so it is looked up without checking gender.
            choice = (ChoiceElement) loader.getObject("triggers_enter_female.menstrual");

            if (menstrualCycle.equals(""))
            {
                menstrualCycle = "menstrual cycle";
                choice.initialValue = 0;
            }
            else
            {
                menstrualCycle = "";
                choice.initialValue = 1;
            }
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqisavetriggersnote"))
        {
            // The trigger summary note is stored like the episode note: field, then widget.
            data = extractData(screen);
            triggersNote = data.stringValue;
            input = (FieldElement) loader.getObject("triggers_summary_noteinput");
            input.value = triggersNote;
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqitriggerssubmit"))
        {
            // End stamp from the clock; the start stamp comes from the start-triggers-entry
            // action.
            triggersEntryEndTime = new Date(System.currentTimeMillis());

            // Six children in a fixed order, wrapped below in one parent packet named "trigger".
            Packet[] packets = new Packet[6];
            dateCalendar = Calendar.getInstance();
            dateCalendar.setTime(triggersDate);

            // Adjust the timezone as we store triggersDate in UTC
            packets[0] = new TypedDataPacket("ubiqi", "triggersDate", new Date(triggersDate.getTime() - dateCalendar.getTimeZone().getRawOffset()));

            // A missing trigger time is sent as the epoch and kept in the field, as for episodes.
            if (triggersTime == null)
            {
                triggersTime = new Date(0);
            }

            packets[1] = new TypedDataPacket("ubiqi", "triggersTime", triggersTime);

            // Sends triggersSummary as resolve last built it, joined to the free text by ", ".
            packets[2] = new TypedDataPacket("ubiqi", "triggersTriggers", triggersText + ", " + triggersSummary);

            if (triggersNote.equals(""))
            {
                // An empty note gets a dated default text before sending.
                triggersNote = "Triggers post on " + DatePattern.formatWithPattern(new Date(System.currentTimeMillis()), "yyyy-dd-MM");
            }

            packets[3] = new TypedDataPacket("ubiqi", "triggersNote", triggersNote);

            packets[4] = new TypedDataPacket("ubiqi", "triggersEntryStartTime", triggersEntryStartTime);

            packets[5] = new TypedDataPacket("ubiqi", "triggersEntryEndTime", triggersEntryEndTime);

            TypedDataPacket finalPacket = new TypedDataPacket("ubiqi", "trigger", packets);

            bridge.sendPacket(finalPacket);

            // Clears the trigger draft after sending, which also drops the continue item if it
            // pointed here and saves the empty draft.
            resetTriggers(loader);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqitriggerssaveback"))
        {
            // Going back from the trigger screens marks that draft as the one to continue and
            // saves.
            setSection(sectionTriggers, loader);
            saveEpisodeRecord(username);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqitriggersreset"))
        {
            resetTriggers(loader);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqinote"))
        {
            firstTarget = ResourceCache.getFirstArgument(action);
            secondTarget = ResourceCache.getSecondArgument(action);

            // Same rule as the other drafts: a non-saved note is reset, the saved one restored.
            if (section != sectionNote)
            {
                resetNote(loader);
                loader.invoke(firstTarget);
            }
            else
            {
                restoreNote(loader);
                loader.invoke(secondTarget);
            }
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqinotesave"))
        {
            // Typed note text goes into the field and the input widget.
            data = extractData(screen);
            noteText = data.stringValue;
            input = (FieldElement) loader.getObject("note_create_input");
            input.value = noteText;
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqinotesaveback"))
        {
            // Going back from the note screen marks the note as the draft to continue and saves.
            setSection(sectionNote, loader);
            saveEpisodeRecord(username);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqinotereset"))
        {
            resetNote(loader);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqicontinueentry"))
        {
            firstTarget = ResourceCache.getFirstArgument(action);
            secondTarget = ResourceCache.getSecondArgument(action);
            thirdTarget = ResourceCache.getThirdArgument(action);

            // The case numbers are the values of sectionNone, sectionEpisodes, sectionTriggers and
            // sectionNote. The three arguments are the episode, trigger and note screens in that
            // order, as setSection writes them into the menu action.
            switch (section)
            {
                case 0:
                    break;
                case 1:
                    restoreEpisodes(loader);
                    loader.invoke(firstTarget);
                    break;
                case 2:
                    restoreTriggers(loader);
                    loader.invoke(secondTarget);
                    break;
                case 3:
                    restoreNote(loader);
                    loader.invoke(thirdTarget);
                default:
            }
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqinotesubmit"))
        {
            // End stamp for the note; the start stamp comes from the start-note-entry action.
            noteEntryEndTime = new Date(System.currentTimeMillis());

            TypedDataPacket finalPacket;
            Packet[] packets = new Packet[3];

            packets[0] = new TypedDataPacket("ubiqi", "note", noteText);

            packets[1] = new TypedDataPacket("ubiqi", "noteEntryStartTime", noteEntryStartTime);

            packets[2] = new TypedDataPacket("ubiqi", "noteEntryEndTime", noteEntryEndTime);

            // The parent is named "note", the same name as its text child.
            finalPacket = new TypedDataPacket("ubiqi", "note", packets);

            bridge.sendPacket(finalPacket);

            // Clears and saves the note draft after sending.
            resetNote(loader);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqilogintime"))
        {
            // Sends only the current time, without the name, password and targets the login action
            // adds.
            String currentTime = String.valueOf(System.currentTimeMillis());
            NameValueAttribute dataAttribute = new NameValueAttribute("message", "__msg(__logintime(" + currentTime + "))");
            bridge.sendPacket(dataAttribute);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqilogouttime"))
        {
            // Logout stamp in the same message form as the login stamp.
            String currentTime = String.valueOf(System.currentTimeMillis());
            NameValueAttribute dataAttribute = new NameValueAttribute("message", "__msg(__logouttime(" + currentTime + "))");
            bridge.sendPacket(dataAttribute);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqistartepisodesentry"))
        {
            // Start stamps are set here and sent later by the matching submit; a reset sets them
            // back to null.
            episodeEntryStartTime = new Date(System.currentTimeMillis());
            Log.print("entry start time: " + episodeEntryStartTime);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqistarttriggersentry"))
        {
            triggersEntryStartTime = new Date(System.currentTimeMillis());
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqistartnoteentry"))
        {
            noteEntryStartTime = new Date(System.currentTimeMillis());
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqiloadrms"))
        {
            // Reloads the user's draft on demand; this clears every field before reading.
            loadEpisodeRecord(username);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqisaverms"))
        {
            // Saves the current draft on demand.
            saveEpisodeRecord(username);
        }

        // True for every action with this prefix, even one that no branch matched.
        return action.startsWith("__ubiqi");
    }

    /**
     * Asks the current screen for its answer packet, choosing the call by screen type. The first
     * instanceof that matches wins, and any other screen gives null; the actions that read a field
     * from the result need one of these screen types.
     */
    private static TypedDataPacket extractData(ContentScreen screen)
    {
        if (screen instanceof InputScreen)
        {
            InputScreen form = (InputScreen) screen;
            return form.createResult();
        }
        else if (screen instanceof MultiChoiceList)
        {
            MultiChoiceList list = (MultiChoiceList) screen;

            // A multi-choice list is asked for its answer under its own style id.
            String ownerId = list.styles.getId();
            return list.getAnswerPacket(ownerId);
        }
        else if (screen instanceof ChoiceEditor)
        {
            ChoiceEditor choiceForm = (ChoiceEditor) screen;
            return choiceForm.buildAnswerPacket();
        }
        else if (screen instanceof DateQuestionForm)
        {
            DateQuestionForm form = (DateQuestionForm) screen;
            return form.buildAnswer();
        }
        else if (screen instanceof FormScreen)
        {
            FormScreen form = (FormScreen) screen;
            return form.buildAnswer();
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns display text for a macro target from the draft fields, or null when the target is
     * not one of this controller's macros. The treatments and trigger-summary branches also
     * rebuild the summary fields that submit sends.
     */
    public final String resolve(String target, ContentLoader loader)
    {
        int monthIndex;
        String label;
        String timeText;
        String durationText;

        if (ContentLoader.isMacro(target, "ubiqiepisodesdate"))
        {
            // A null date shows a prompt instead of a formatted day.
            if (episodesDate == null)
            {
                return "set date";
            }

            // Month number from the "MM" pattern: "03" parses to 3 and shows the third month name,
            // followed by the two-digit day.
            monthIndex = Integer.parseInt(DatePattern.formatWithPattern(episodesDate, "MM"));
            label = monthName(monthIndex) + " " + DatePattern.formatWithPattern(episodesDate, "dd");

            return label;
        }
        else if (ContentLoader.isMacro(target, "ubiqiepisodessummarydate"))
        {
            if (episodesDate == null)
            {
                return "migraine on N/A";
            }

            monthIndex = Integer.parseInt(DatePattern.formatWithPattern(episodesDate, "MM"));
            label = monthName(monthIndex) + " " + DatePattern.formatWithPattern(episodesDate, "dd");
            label = "migraine on " + label;

            return label;
        }
        else if (ContentLoader.isMacro(target, "ubiqiepisodestime"))
        {
            if (episodesTime == null)
            {
                return "set start time";
            }

            // Uses the picker's own pattern so the label matches what the picker shows.
            DatePattern timePicker = (DatePattern) loader.getObject("start_time.set_time");

            label = DatePattern.formatWithPattern(episodesTime, timePicker.pattern);
            return "from " + label;
        }
        else if (ContentLoader.isMacro(target, "ubiqiepisodessummarytimeduration"))
        {
            // Time and duration fall back to "N/A" one by one, so each can be missing alone.
            timeText = "N/A";

            if (episodesTime != null)
            {
                DatePattern timePicker = (DatePattern) loader.getObject("start_time.set_time");
                timeText = DatePattern.formatWithPattern(episodesTime, timePicker.pattern);
            }

            durationText = "N/A";

            if (episodesDuration != 0)
            {
                durationText = formatDuration();
            }

            return "at " + timeText + " " + "for " + durationText;
        }
        else if (ContentLoader.isMacro(target, "ubiqiepisodesduration"))
        {
            // Zero means no duration was picked, so a prompt is shown instead.
            if (episodesDuration == 0)
            {
                return "set episode duration";
            }

            return "lasted for " + formatDuration();
        }
        else if (ContentLoader.isMacro(target, "ubiqiepisodespainintensity"))
        {
            // Shown as a plain decimal number.
            return "" + painIntensity;
        }
        else if (ContentLoader.isMacro(target, "ubiqiepisodestreatments"))
        {
            // Joins the chosen labels with ", ". Example: inactivity and darkness alone give ",
            // inactivity, darkness", and the leading two characters are cut, leaving "inactivity,
            // darkness".
            treatmentsSummary = "";

            if (!abortiveMedication.equals(""))
            {
                treatmentsSummary = abortiveMedication;
            }
            if (!inactivity.equals(""))
            {
                treatmentsSummary += ", " + inactivity;
            }
            if (!darkness.equals(""))
            {
                treatmentsSummary += ", " + darkness;
            }

            if (treatmentsSummary.startsWith(","))
            {
                treatmentsSummary = treatmentsSummary.substring(2);
            }

            // Combines free text and summary; with neither it returns "N/A".
            if (treatmentsText.equals(""))
            {
                if (!treatmentsSummary.equals(""))
                {
                    return treatmentsSummary;
                }
                else
                {
                    return "N/A";
                }
            }
            else
            {
                if (!treatmentsSummary.equals(""))
                {
                    return treatmentsText + ", " + treatmentsSummary;
                }
                else
                {
                    return treatmentsText;
                }
            }
        }
        else if (ContentLoader.isMacro(target, "ubiqitriggersdate"))
        {
            // Trigger day formatted the same way as the episode day.
            if (triggersDate == null)
            {
                return "set date";
            }

            monthIndex = Integer.parseInt(DatePattern.formatWithPattern(triggersDate, "MM"));
            label = monthName(monthIndex) + " " + DatePattern.formatWithPattern(triggersDate, "dd");

            return label;
        }
        else if (ContentLoader.isMacro(target, "ubiqitriggerstime"))
        {
            // Uses the trigger picker's pattern so the label matches that picker.
            if (triggersTime == null)
            {
                return "set start time";
            }

            DatePattern timePicker = (DatePattern) loader.getObject("triggers_start_time.set_time");

            label = DatePattern.formatWithPattern(triggersTime, timePicker.pattern);
            return "from " + label;
        }
        else if (ContentLoader.isMacro(target, "ubiqitriggerssummarydate"))
        {
            if (triggersDate == null)
            {
                return "triggers on N/A";
            }

            monthIndex = Integer.parseInt(DatePattern.formatWithPattern(triggersDate, "MM"));
            label = monthName(monthIndex) + " " + DatePattern.formatWithPattern(triggersDate, "dd");
            label = "triggers on " + label;

            return label;
        }
        else if (ContentLoader.isMacro(target, "ubiqitriggerssummarytriggers"))
        {
            // Joins the chosen trigger labels with ", "; the menstrual label is included whenever
            // set, whichever gender is current.
            triggersSummary = "";

            if (!alcohol.equals(""))
            {
                triggersSummary = alcohol;
            }
            if (!caffeine.equals(""))
            {
                triggersSummary += ", " + caffeine;
            }
            if (!sleepPatterns.equals(""))
            {
                triggersSummary += ", " + sleepPatterns;
            }
            if (!eatingHabits.equals(""))
            {
                triggersSummary += ", " + eatingHabits;
            }
            if (!weather.equals(""))
            {
                triggersSummary += ", " + weather;
            }
            if (!stress.equals(""))
            {
                triggersSummary += ", " + stress;
            }
            if (!menstrualCycle.equals(""))
            {
                triggersSummary += ", " + menstrualCycle;
            }

            // Cuts the leading ", " left when alcohol was not chosen.
            if (triggersSummary.startsWith(","))
            {
                triggersSummary = triggersSummary.substring(2);
            }

            // Free text and summary are combined as for treatments, with "N/A" when both are
            // empty.
            if (triggersText.equals(""))
            {
                if (!triggersSummary.equals(""))
                {
                    return triggersSummary;
                }
                else
                {
                    return "N/A";
                }
            }
            else
            {
                if (!triggersSummary.equals(""))
                {
                    return triggersText + ", " + triggersSummary;
                }
                else
                {
                    return triggersText;
                }
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Maps 1 to 12 onto DatePattern.monthNames; any other number gives "" instead of an index
     * error.
     */
    private static String monthName(int month)
    {
        String name = "";

        if ((month > 0) && (month <= 12))
        {
            name = DatePattern.monthNames[month - 1];
        }
        return name;
    }

    /**
     * Splits the minutes into whole days, then the remaining whole hours; a zero part is left out.
     * 1560 gives "1 days 2 hrs", 1440 gives "1 days " with a trailing space, and 120 gives "2
     * hrs".
     */
    private String formatDuration()
    {
        int durationDays = episodesDuration / 60 / 24;
        int durationHours = (episodesDuration - (durationDays * 60) * 24) / 60;
        String text = "";

        if (durationDays > 0)
        {
            text += durationDays + " days ";
        }
        if (durationHours > 0)
        {
            text += durationHours + " hrs";
        }

        return text;
    }

    /**
     * Builds the pain intensity form for any id starting with "__selectintensity", with its
     * ticker, hint and style set; every other id gets null.
     */
    public final PropertyObject createSetting(String id)
    {
        if (id.startsWith("__selectintensity"))
        {
            PainIntensityForm intensityForm = new PainIntensityForm(id);
            intensityForm.tickerText = "use arrows or number keys";
            intensityForm.hint = "0 for no pain\n10 for worst pain";
            intensityForm.style = "episodes_dockstyle bigfont";
            return intensityForm;
        }

        return null;
    }

    /**
     * Stores the section and updates main menu item main.4 to match: dark style and the "__null"
     * target when nothing is saved, normal style and the continue-entry action otherwise. That
     * action lists the episode, trigger and note screens in the order the continue switch in
     * handle expects.
     */
    private void setSection(int sectionNumber, ContentLoader loader)
    {
        section = sectionNumber;

        if (section == sectionNone)
        {
            ((MenuEntry) loader.getObject("main.4")).style = "button_dark";

            SelectListQuestion mainMenu = (SelectListQuestion) loader.getObject("main");
            String[] itemKeys = mainMenu.itemKeys;

            // Found by key rather than by index, so the item's menu position can change.
            for (int i = 0; i < itemKeys.length; i++)
            {
                if (itemKeys[i].equals("main.4"))
                {
                    ((SelectListQuestion) loader.getObject("main")).itemTargets[i] = "__null";
                }
            }
        }
        else
        {
            ((MenuEntry) loader.getObject("main.4")).style = "button";

            SelectListQuestion mainMenu = (SelectListQuestion) loader.getObject("main");
            String[] itemKeys = mainMenu.itemKeys;

            for (int i = 0; i < itemKeys.length; i++)
            {
                if (itemKeys[i].equals("main.4"))
                {
                    ((SelectListQuestion) loader.getObject("main")).itemTargets[i] = "__ubiqicontinueentry(episodes_time,triggers_time,note_create)";
                }
            }
        }
    }

    /**
     * Serialises the user prefix, the section and every draft field into record 1 of a store named
     * after the user, in a fixed order loadEpisodeRecord reads back field by field; a change to
     * one must be made to the other. Each date is a presence boolean, then the millisecond long
     * when present. Errors are printed and swallowed.
     */
    private void saveEpisodeRecord(String username)
    {
        int recordId = 1;
        byte[] data;
        RecordStore store = null;

        try
        {
            // One store per user name, so each user keeps a separate draft.
            String storeName = "UBIQI" + username;

            Log.print("Saving record " + storeName + ", " + recordId);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(output);
            writeUserInfo(dataOutput);

            Log.print("Saving saved entry to RMS");
            // The section comes straight after the user prefix and is the first value
            // loadEpisodeRecord keeps.
            dataOutput.writeInt(section);

            Log.print("Saving episodes data to RMS");

            // Nullable dates are written as false alone, or true followed by the long, so the
            // reader knows whether a long follows.
            if (episodesDate == null)
            {
                dataOutput.writeBoolean(false);
            }
            else
            {
                dataOutput.writeBoolean(true);
                dataOutput.writeLong(episodesDate.getTime());
            }

            if (episodesTime == null)
            {
                dataOutput.writeBoolean(false);
            }
            else
            {
                dataOutput.writeBoolean(true);
                dataOutput.writeLong(episodesTime.getTime());
            }
            dataOutput.writeInt(episodesDuration);
            dataOutput.writeInt(painIntensity);
            dataOutput.writeUTF(treatmentsText);
            // Treatment labels are written as abortive, darkness, other, inactivity, which differs
            // from the field declaration order; the loader reads them in this written order.
            dataOutput.writeUTF(abortiveMedication);
            dataOutput.writeUTF(darkness);
            dataOutput.writeUTF(otherTreatments);
            dataOutput.writeUTF(inactivity);
            dataOutput.writeUTF(treatmentsSummary);
            dataOutput.writeUTF(episodesNote);
            if (episodeEntryStartTime == null)
            {
                dataOutput.writeBoolean(false);
            }
            else
            {
                dataOutput.writeBoolean(true);
                dataOutput.writeLong(episodeEntryStartTime.getTime());
            }
            if (episodeEntryEndTime == null)
            {
                dataOutput.writeBoolean(false);
            }
            else
            {
                dataOutput.writeBoolean(true);
                dataOutput.writeLong(episodeEntryEndTime.getTime());
            }

            // Trigger block: date, time, ten strings, then the two entry stamps.
            Log.print("Saving triggers data to RMS");
            if (triggersDate == null)
            {
                dataOutput.writeBoolean(false);
            }
            else
            {
                dataOutput.writeBoolean(true);
                dataOutput.writeLong(triggersDate.getTime());
            }
            if (triggersTime == null)
            {
                dataOutput.writeBoolean(false);
            }
            else
            {
                dataOutput.writeBoolean(true);
                dataOutput.writeLong(triggersTime.getTime());
            }
            dataOutput.writeUTF(triggersText);
            dataOutput.writeUTF(alcohol);
            dataOutput.writeUTF(caffeine);
            dataOutput.writeUTF(sleepPatterns);
            dataOutput.writeUTF(eatingHabits);
            dataOutput.writeUTF(weather);
            dataOutput.writeUTF(stress);
            dataOutput.writeUTF(menstrualCycle);
            dataOutput.writeUTF(triggersSummary);
            dataOutput.writeUTF(triggersNote);
            Log.print("Saving triggers data to RMS");
            if (triggersEntryStartTime == null)
            {
                dataOutput.writeBoolean(false);
            }
            else
            {
                dataOutput.writeBoolean(true);
                dataOutput.writeLong(triggersEntryStartTime.getTime());
            }
            if (triggersEntryEndTime == null)
            {
                dataOutput.writeBoolean(false);
            }
            else
            {
                dataOutput.writeBoolean(true);
                dataOutput.writeLong(triggersEntryEndTime.getTime());
            }

            Log.print("Saving note data to RMS");
            // Note block, last in the record: text, then the two entry stamps.
            dataOutput.writeUTF(noteText);
            if (noteEntryStartTime == null)
            {
                dataOutput.writeBoolean(false);
            }
            else
            {
                dataOutput.writeBoolean(true);
                dataOutput.writeLong(noteEntryStartTime.getTime());
            }
            if (noteEntryEndTime == null)
            {
                dataOutput.writeBoolean(false);
            }
            else
            {
                dataOutput.writeBoolean(true);
                dataOutput.writeLong(noteEntryEndTime.getTime());
            }

            // Closing the data stream flushes every byte into the array before it is copied out.
            dataOutput.flush();
            dataOutput.close();

            data = output.toByteArray();

            Log.print("Saving " + data.length + " bytes");

            // true creates the store if it is missing, so the first save for a new user works.
            store = RecordStore.openRecordStore(storeName, true);

            // Make sure records 1 and 2 both exist
            while (store.getNumRecords() < 2)
            {
                // Adds empty records until two exist, because setRecord throws for an id never
                // added and record ids start at 1.
                store.addRecord(null, 0, 0);
            }

            store.setRecord(recordId, data, 0, data.length);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    // Closed in finally whether or not the write succeeded; a close error is
                    // ignored.
                    store.closeRecordStore();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Writes the user prefix alone into record 2 of the shared "userinfo" store, adding empty
     * records until id 2 exists, so record 1 there is only padding. Errors are printed and
     * swallowed.
     */
    private void saveUserInfo()
    {
        int recordId = 2;
        byte[] data;
        String storeName = "userinfo";
        RecordStore store = null;

        try
        {
            Log.print("Saving record " + storeName + ", " + recordId);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(output);
            writeUserInfo(dataOutput);

            dataOutput.flush();
            dataOutput.close();

            data = output.toByteArray();

            Log.print("Saving " + data.length + " bytes");

            store = RecordStore.openRecordStore(storeName, true);

            while (store.getNumRecords() < recordId)
            {
                store.addRecord(null, 0, 0);
            }

            store.setRecord(recordId, data, 0, data.length);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Reads record 2 of the userinfo store into the name, password and remember-me fields and
     * returns the number of bytes read, 0 when nothing was found. A missing store makes
     * openRecordStore with false throw; that is logged and the fields keep their values.
     */
    private int loadUserInfo()
    {
        int size = 0;
        int recordId = 2;
        byte[] data;
        String storeName = "userinfo";
        RecordStore store = null;

        try
        {
            Log.print("Loading records from " + storeName);
            store = RecordStore.openRecordStore(storeName, false);
            Log.print("Loading record " + recordId);

            data = store.getRecord(recordId);
            // An empty padding record returns null or no bytes and is skipped.
            if (data != null && data.length > 0)
            {
                DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(data));
                readUserInfo(dataInput);

                dataInput.close();

                size += data.length;
            }
        }
        catch (Throwable ex)
        {
            Log.printError("Could not load record " + storeName, ex);
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception ex)
                {
                }
            }
        }

        return size;
    }

    /**
     * Clears every draft field, then reads records 1 and 2 of the user's store; each non-empty
     * record overwrites the fields in the layout saveEpisodeRecord writes. Returns the total bytes
     * read, 0 when the store is missing or empty. An error partway through leaves the fields read
     * so far in place.
     */
    private int loadEpisodeRecord(String username)
    {
        int size = 0;
        // Records 1 and 2 are tried; on save, record 2 is only the empty padding added, so the
        // check below skips it.
        int first = 1;
        int last = 2;
        int recordId;
        byte[] data;
        RecordStore store = null;
        String storeName = "UBIQI" + username;

        // Start from an empty entry, so a user without a record does not keep the previous user's entry
        section = sectionNone;
        episodesDate = null;
        episodesTime = null;
        episodesDuration = 0;
        painIntensity = 0;
        treatmentsText = "";
        abortiveMedication = "";
        darkness = "";
        otherTreatments = "";
        inactivity = "";
        treatmentsSummary = "";
        episodesNote = "";
        episodeEntryStartTime = null;
        episodeEntryEndTime = null;
        triggersDate = null;
        triggersTime = null;
        triggersText = "";
        alcohol = "";
        caffeine = "";
        sleepPatterns = "";
        eatingHabits = "";
        weather = "";
        stress = "";
        menstrualCycle = "";
        triggersSummary = "";
        triggersNote = "";
        triggersEntryStartTime = null;
        triggersEntryEndTime = null;
        noteText = "";
        noteEntryStartTime = null;
        noteEntryEndTime = null;

        try
        {
            Log.print("Loading records from " + storeName);
            store = RecordStore.openRecordStore(storeName, false);

            for (recordId = first; recordId <= last; recordId++)
            {
                Log.print("Loading record " + recordId);

                data = store.getRecord(recordId);
                // Empty padding records are skipped, leaving the cleared defaults.
                if (data != null && data.length > 0)
                {
                    DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(data));
                    // Skip the stored user prefix: the name, password and remember-me just entered stay
                    dataInput.readUTF();
                    dataInput.readUTF();
                    dataInput.readInt();

                    // Fields are read in exactly the order saveEpisodeRecord writes them; one slot
                    // out of order shifts every later value.
                    section = dataInput.readInt();
                    if (dataInput.readBoolean())
                    {
                        episodesDate = new Date(dataInput.readLong());
                    }
                    else
                    {
                        episodesDate = null;
                    }
                    if (dataInput.readBoolean())
                    {
                        episodesTime = new Date(dataInput.readLong());
                    }
                    else
                    {
                        episodesTime = null;
                    }
                    // Duration and pain are plain ints with no presence flag.
                    episodesDuration = dataInput.readInt();
                    painIntensity = dataInput.readInt();
                    treatmentsText = dataInput.readUTF();
                    // Read as abortive, darkness, other, inactivity, the order the save writes
                    // them.
                    abortiveMedication = dataInput.readUTF();
                    darkness = dataInput.readUTF();
                    otherTreatments = dataInput.readUTF();
                    inactivity = dataInput.readUTF();
                    treatmentsSummary = dataInput.readUTF();
                    episodesNote = dataInput.readUTF();
                    if (dataInput.readBoolean())
                    {
                        episodeEntryStartTime = new Date(dataInput.readLong());
                    }
                    else
                    {
                        episodeEntryStartTime = null;
                    }
                    if (dataInput.readBoolean())
                    {
                        episodeEntryEndTime = new Date(dataInput.readLong());
                    }
                    else
                    {
                        episodeEntryEndTime = null;
                    }

                    if (dataInput.readBoolean())
                    {
                        triggersDate = new Date(dataInput.readLong());
                    }
                    else
                    {
                        triggersDate = null;
                    }
                    if (dataInput.readBoolean())
                    {
                        triggersTime = new Date(dataInput.readLong());
                    }
                    else
                    {
                        triggersTime = null;
                    }
                    triggersText = dataInput.readUTF();
                    alcohol = dataInput.readUTF();
                    caffeine = dataInput.readUTF();
                    sleepPatterns = dataInput.readUTF();
                    eatingHabits = dataInput.readUTF();
                    weather = dataInput.readUTF();
                    stress = dataInput.readUTF();
                    menstrualCycle = dataInput.readUTF();
                    triggersSummary = dataInput.readUTF();
                    triggersNote = dataInput.readUTF();
                    if (dataInput.readBoolean())
                    {
                        triggersEntryStartTime = new Date(dataInput.readLong());
                    }
                    else
                    {
                        triggersEntryStartTime = null;
                    }
                    if (dataInput.readBoolean())
                    {
                        triggersEntryEndTime = new Date(dataInput.readLong());
                    }
                    else
                    {
                        triggersEntryEndTime = null;
                    }

                    // The note block comes last, matching the end of the written record.
                    noteText = dataInput.readUTF();
                    if (dataInput.readBoolean())
                    {
                        noteEntryStartTime = new Date(dataInput.readLong());
                    }
                    else
                    {
                        noteEntryStartTime = null;
                    }
                    if (dataInput.readBoolean())
                    {
                        noteEntryEndTime = new Date(dataInput.readLong());
                    }
                    else
                    {
                        noteEntryEndTime = null;
                    }

                    dataInput.close();

                    // Counts bytes from each record read, which is the return value.
                    size += data.length;
                }
            }
        }
        catch (Throwable ex)
        {
            // Any failure, a missing store included, is logged and the load carries on to close
            // the store.
            Log.printError("Could not load record " + storeName, ex);
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception ex)
                {
                }
            }
        }

        return size;
    }

    /**
     * Writes the user prefix that starts the record in both stores: UTF name, UTF password slot,
     * int remember-me. readUserInfo and loadEpisodeRecord read exactly these three values in this
     * order.
     */
    private void writeUserInfo(DataOutputStream dataOutput)
        throws IOException
    {
        Log.print("Saving userinfo to RMS");
        dataOutput.writeUTF(username);
        // The password is not kept on the device: Remember me keeps the name, the password is typed again
        dataOutput.writeUTF("");
        // The remember-me int closes the prefix; loadEpisodeRecord skips it along with the two
        // strings.
        dataOutput.writeInt(rememberMe);
    }

    /**
     * Restores the three prefix values in the order written; the password read back is the empty
     * slot.
     */
    private void readUserInfo(DataInputStream dataInput)
        throws IOException
    {
        username = dataInput.readUTF();
        password = dataInput.readUTF();
        rememberMe = dataInput.readInt();
    }
}
