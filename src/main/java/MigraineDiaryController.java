import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.rms.RecordStore;

public final class MigraineDiaryController extends ActionHandler {

    private SessionController bridge;
    private String username;
    private String password;
    private int rememberMe = 1;
    private Date episodesDate;
    private Date episodesTime;
    private int episodesDuration = 0;
    public static int painIntensity = 0;
    private String treatmentsText = "";
    private String abortiveMedication = "";
    private String inactivity = "";
    private String darkness = "";
    private String otherTreatments = "";
    private String treatmentsSummary = "";
    private String episodesNote = "";
    private Date episodeEntryStartTime;
    private Date episodeEntryEndTime;
    private Date triggersDate;
    private Date triggersTime;
    private String triggersText = "";
    private String alcohol = "";
    private String caffeine = "";
    private String sleepPatterns = "";
    private String eatingHabits = "";
    private String weather = "";
    private String stress = "";
    private String menstrualCycle = "";
    private String triggersSummary = "";
    private String triggersNote = "";
    private Date triggersEntryStartTime;
    private Date triggersEntryEndTime;
    private String noteText = "";
    private Date noteEntryStartTime;
    private Date noteEntryEndTime;
    private int section = 0;
    private int sectionNone = 0;
    private int sectionEpisodes = 1;
    private int sectionTriggers = 2;
    private int sectionNote = 3;
    private int gender = 0;
    private int genderNone = 0;
    private int genderFemale = 1;
    private TypedDataPacket loginData;


    public MigraineDiaryController(SessionController bridge)
    {
        UiFactory2.instance = new UiFactory();
        this.bridge = bridge;
    }

    private void resetEpisodes(ContentLoader loader)
    {
        if (section == sectionEpisodes)
        {
            setSection(sectionNone, loader);
        }

        episodesDate = new Date(System.currentTimeMillis());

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

        DatePattern date_date = (DatePattern) loader.getObject("start_date.set_date");
        date_date.setDateAdjusted(new Date(System.currentTimeMillis()), false);

        DatePattern start_time = (DatePattern) loader.getObject("start_time.set_time");
        start_time.setDateAdjusted(new Date(0), true);

        DatePattern duration_time = (DatePattern) loader.getObject("duration.set_duration_new");
        duration_time.setDateAdjusted(new Date(0), true);

        ChoiceElement choice = (ChoiceElement) loader.getObject("episodes_treatments.am");
        choice.initialValue = 1;
        choice = (ChoiceElement) loader.getObject("episodes_treatments.in");
        choice.initialValue = 1;
        choice = (ChoiceElement) loader.getObject("episodes_treatments.dark");
        choice.initialValue = 1;

        FieldElement input = (FieldElement) loader.getObject("episodes_treatments_textinput");
        input.value = "";
        input = (FieldElement) loader.getObject("episodes_summary_noteinput");
        input.value = "";

        saveEpisodeRecord(username);
    }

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
            duration.set(Calendar.MINUTE, episodesDuration / 60 / 24);
            duration.set(Calendar.HOUR_OF_DAY, episodesDuration / 60 % 24);
            ((DatePattern) loader.getObject("duration.set_duration_new")).setDate(duration.getTime());
        }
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

    private void resetTriggers(ContentLoader loader)
    {
        ChoiceElement choice;

        if (section == sectionTriggers)
        {
            setSection(sectionNone, loader);
        }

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

        DatePattern date_date = (DatePattern) loader.getObject("triggers_start_date.set_date");
        date_date.setDateAdjusted(new Date(System.currentTimeMillis()), false);

        DatePattern start_time = (DatePattern) loader.getObject("triggers_start_time.set_time");
        start_time.setDateAdjusted(new Date(0), true);


        FieldElement input = (FieldElement) loader.getObject("triggers_enter_textinput");
        input.value = "";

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

        input = (FieldElement) loader.getObject("triggers_summary_noteinput");
        input.value = "";

        saveEpisodeRecord(username);
    }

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

        if (!triggersNote.equals(""))
        {
            ((FieldElement) loader.getObject("triggers_summary_noteinput")).value = triggersNote;
        }
    }

    private void resetNote(ContentLoader loader)
    {
        if (section == sectionNote)
        {
            setSection(sectionNone, loader);
        }

        noteText = "";
        noteEntryStartTime = null;
        noteEntryEndTime = null;

        FieldElement input = (FieldElement) loader.getObject("note_create_input");
        input.value = "";

        saveEpisodeRecord(username);
    }

    private void restoreNote(ContentLoader loader)
    {
        if (!noteText.equals(""))
        {
            ((FieldElement) loader.getObject("note_create_input")).value = noteText;
        }
    }

    public final boolean handle(ContentLoader loader, Screen2 screen, String action)
    {

        TypedDataPacket data;
        String button1;
        String button2;
        String button3;
        Date date;
        ChoiceElement choice;
        String message;
        DatePattern duration_time;
        Calendar cal;
        DatePattern date_date;
        DatePattern start_time;
        Calendar cal2;
        Calendar cal3;
        Calendar duration;
        FieldElement input;

        if (ResourceCache.isMarkedMethod(action, "ubiqistartup"))
        {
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
            data = extractData(screen);
            loginData = data;
            username = data.findChild("login.username").stringValue;
            password = data.findChild("login.password").stringValue;

            if ((data.findChild("login.rm") != null) &&
                (data.findChild("login.rm").intValue == 0))
            {
                rememberMe = 0;
            }
            else
            {
                rememberMe = 1;
            }

            button1 = "male_login_success";
            button2 = "female_login_success";
            button3 = "login_error";

            saveUserInfo();

            message = String.valueOf(System.currentTimeMillis());

            // We need to send a value to verify user exists and test username/password
            NameValueAttribute tmp = new NameValueAttribute("message", "__msg(__logintime(" + username + "," + password + ","
                + button1 + "," + button2 + "," + button3 + "," + message + "))");
            tmp.markSent(true);
            bridge.sendPacket(tmp);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqisetgender"))
        {
            gender = Integer.parseInt(ResourceCache.getFirstArgument(action));
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqiloginsuccess"))
        {
            loadEpisodeRecord(username);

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

            saveUserInfo();
            saveEpisodeRecord(username);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqisetsavedentry"))
        {
            setSection(section, loader);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqiepisodes"))
        {
            button1 = ResourceCache.getFirstArgument(action);
            button2 = ResourceCache.getSecondArgument(action);
            if (section != sectionEpisodes)
            {
                resetEpisodes(loader);
                loader.invoke(button1);
            }
            else
            {
                restoreEpisodes(loader);
                loader.invoke(button2);
            }
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqisaveepisodesdate"))
        {
            date = new Date(System.currentTimeMillis());
            data = extractData(screen);
            button1 = ResourceCache.getFirstArgument(action);
            button2 = ResourceCache.getSecondArgument(action);

            if (date.getTime() < data.dateValue.getTime())
            {
                loader.invoke(button1);
            }
            else
            {
                episodesDate = data.dateValue;

                if (episodesTime != null)
                {
                    cal = Calendar.getInstance();
                    cal.setTime(episodesDate);
                    cal2 = Calendar.getInstance();
                    cal2.setTime(episodesTime);
                    cal.set(Calendar.HOUR, cal2.get(Calendar.HOUR));
                    cal.set(Calendar.MINUTE, cal2.get(Calendar.MINUTE));
                    cal.set(Calendar.AM_PM, cal2.get(Calendar.AM_PM));
                    episodesTime = new Date(cal.getTime().getTime());
                }

                date_date = (DatePattern) loader.getObject("start_date.set_date");
                date_date.setDateAdjusted(episodesDate, false);

                loader.invoke(button2);
            }
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqisaveepisodestime"))
        {
            data = extractData(screen);
            button1 = ResourceCache.getFirstArgument(action);
            button2 = ResourceCache.getSecondArgument(action);

            message = DatePattern.formatWithPattern(data.dateValue, "HH:mm");
            episodesTime = data.dateValue;

            cal3 = Calendar.getInstance();
            cal3.setTime(episodesDate);
            cal2 = Calendar.getInstance();
            cal2.setTime(episodesTime);
            cal3.set(Calendar.HOUR, cal2.get(Calendar.HOUR));
            cal3.set(Calendar.MINUTE, cal2.get(Calendar.MINUTE));
            cal3.set(Calendar.AM_PM, cal2.get(Calendar.AM_PM));
            episodesTime = new Date(cal3.getTime().getTime());

            start_time = (DatePattern) loader.getObject("start_time.set_time");
            start_time.setDate(episodesTime);
            loader.invoke(button2);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqisaveepisodesduration"))
        {
            data = extractData(screen);
            Log.print("Episodesduration date: " + data.dateValue);
            duration = DatePattern.getCalendar();
            duration.setTime(data.dateValue);
            episodesDuration = (duration.get(Calendar.MINUTE) * 24 + duration.get(Calendar.HOUR_OF_DAY)) * 60;
            duration_time = (DatePattern) loader.getObject("duration.set_duration_new");
            duration_time.setDate(data.dateValue);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqisaveepisodestreatments"))
        {
            data = extractData(screen);
            treatmentsText = data.stringValue;
            input = (FieldElement) loader.getObject("episodes_treatments_textinput");
            input.value = treatmentsText;
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqiepisodessaveabortive"))
        {
            choice = (ChoiceElement) loader.getObject("episodes_treatments.am");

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
            data = extractData(screen);
            episodesNote = data.stringValue;
            input = (FieldElement) loader.getObject("episodes_summary_noteinput");
            input.value = episodesNote;
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqiepisodessubmit"))
        {
            episodeEntryEndTime = new Date(System.currentTimeMillis());

            Packet[] packets = new Packet[8];

            cal = Calendar.getInstance();
            cal.setTime(episodesDate);

            // Adjust the timezone as we store episodesDate in UTC
            packets[0] = new TypedDataPacket("ubiqi", "episodesDate", new Date(episodesDate.getTime() - cal.getTimeZone().getRawOffset()));

            if (episodesTime == null)
            {
                episodesTime = new Date(0);
            }

            packets[1] = new TypedDataPacket("ubiqi", "episodesTime", episodesTime);

            packets[2] = new TypedDataPacket("ubiqi", "episodesDuration", String.valueOf(episodesDuration));

            packets[3] = new TypedDataPacket("ubiqi", "painIntensity", String.valueOf(painIntensity));

            packets[4] = new TypedDataPacket("ubiqi", "episodesTreatments", treatmentsText + ", " + treatmentsSummary);

            if (episodesNote.equals(""))
            {
                episodesNote = "Episodes post on " + DatePattern.formatWithPattern(new Date(System.currentTimeMillis()), "yyyy-dd-MM");
            }

            packets[5] = new TypedDataPacket("ubiqi", "episodesNote", episodesNote);

            packets[6] = new TypedDataPacket("ubiqi", "episodesEntryStartTime", episodeEntryStartTime);

            packets[7] = new TypedDataPacket("ubiqi", "episodesEntryEndTime", episodeEntryEndTime);

            TypedDataPacket finalPacket = new TypedDataPacket("ubiqi", "episode", packets);

            bridge.sendPacket(finalPacket);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqilinkepisodetriggers"))
        {
            resetTriggers(loader);

            triggersDate = episodesDate;
            triggersTime = episodesTime;

            date_date = (DatePattern) loader.getObject("triggers_start_date.set_date");
            date_date.setDate(triggersDate);
            start_time = (DatePattern) loader.getObject("triggers_start_time.set_time");
            start_time.setDate(triggersTime);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqiepisodessaveback"))
        {
            setSection(sectionEpisodes, loader);
            saveEpisodeRecord(username);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqiepisodesreset"))
        {
            resetEpisodes(loader);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqitriggers"))
        {
            button1 = ResourceCache.getFirstArgument(action);
            button2 = ResourceCache.getSecondArgument(action);
            if (section != sectionTriggers)
            {
                resetTriggers(loader);
                loader.invoke(button1);
            }
            else
            {
                restoreTriggers(loader);
                loader.invoke(button2);
            }
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqisavetriggersdate"))
        {
            date = new Date(System.currentTimeMillis());
            data = extractData(screen);
            button1 = ResourceCache.getFirstArgument(action);
            button2 = ResourceCache.getSecondArgument(action);

            if (date.getTime() < data.dateValue.getTime())
            {
                loader.invoke(button1);
            }
            else
            {
                triggersDate = data.dateValue;

                if (triggersTime != null)
                {
                    cal = Calendar.getInstance();
                    cal.setTime(triggersDate);
                    cal2 = Calendar.getInstance();
                    cal2.setTime(triggersTime);
                    cal.set(Calendar.HOUR, cal2.get(Calendar.HOUR));
                    cal.set(Calendar.MINUTE, cal2.get(Calendar.MINUTE));
                    cal.set(Calendar.AM_PM, cal2.get(Calendar.AM_PM));
                    triggersTime = new Date(cal.getTime().getTime());
                }

                date_date = (DatePattern) loader.getObject("triggers_start_date.set_date");
                date_date.setDateAdjusted(triggersDate, false);

                loader.invoke(button2);
            }
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqisavetriggerstime"))
        {
            data = extractData(screen);
            button1 = ResourceCache.getFirstArgument(action);
            button2 = ResourceCache.getSecondArgument(action);

            message = DatePattern.formatWithPattern(data.dateValue, "HH:mm");

            triggersTime = data.dateValue;

            cal3 = Calendar.getInstance();
            cal3.setTime(triggersDate);
            cal2 = Calendar.getInstance();
            cal2.setTime(triggersTime);
            cal3.set(Calendar.HOUR, cal2.get(Calendar.HOUR));
            cal3.set(Calendar.MINUTE, cal2.get(Calendar.MINUTE));
            cal3.set(Calendar.AM_PM, cal2.get(Calendar.AM_PM));
            triggersTime = new Date(cal3.getTime().getTime());

            duration_time = (DatePattern) loader.getObject("triggers_start_time.set_time");
            duration_time.setDate(triggersTime);

            loader.invoke(button2);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqicheckgender"))
        {
            SelectListQuestion query;
            String[] lab;

            if (gender == genderNone)
            {
                query = (SelectListQuestion) loader.getObject("triggers_dock");
                lab = ((SelectListQuestion) query).itemValues;

                for (int i = 0; i < lab.length; i++)
                {
                    if (lab[i].equals("triggers_dock.4"))
                    {
                        ((SelectListQuestion) loader.getObject("triggers_dock")).itemLabels[i] = "triggers_enter";
                    }
                }
            }
            else if (gender == genderFemale)
            {
                query = (SelectListQuestion) loader.getObject("triggers_dock");
                lab = ((SelectListQuestion) query).itemValues;

                for (int i = 0; i < lab.length; i++)
                {
                    if (lab[i].equals("triggers_dock.4"))
                    {
                        ((SelectListQuestion) loader.getObject("triggers_dock")).itemLabels[i] = "triggers_enter_female";
                    }
                }
            }
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqisavetriggerstriggers"))
        {
            data = extractData(screen);
            triggersText = data.stringValue;
            input = (FieldElement) loader.getObject("triggers_enter_textinput");
            input.value = triggersText;
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqitriggerssavealcohol"))
        {
            if (gender == genderNone)
            {
                choice = (ChoiceElement) loader.getObject("triggers_enter.alcohol");
            }
            else
            {
                choice = (ChoiceElement) loader.getObject("triggers_enter_female.alcohol");
            }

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
            data = extractData(screen);
            triggersNote = data.stringValue;
            input = (FieldElement) loader.getObject("triggers_summary_noteinput");
            input.value = triggersNote;
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqitriggerssubmit"))
        {
            triggersEntryEndTime = new Date(System.currentTimeMillis());

            Packet[] packets = new Packet[6];
            cal = Calendar.getInstance();
            cal.setTime(triggersDate);

            // Adjust the timezone as we store triggersDate in UTC
            packets[0] = new TypedDataPacket("ubiqi", "triggersDate", new Date(triggersDate.getTime() - cal.getTimeZone().getRawOffset()));

            if (triggersTime == null)
            {
                triggersTime = new Date(0);
            }

            packets[1] = new TypedDataPacket("ubiqi", "triggersTime", triggersTime);

            packets[2] = new TypedDataPacket("ubiqi", "triggersTriggers", triggersText + ", " + triggersSummary);

            if (triggersNote.equals(""))
            {
                triggersNote = "Triggers post on " + DatePattern.formatWithPattern(new Date(System.currentTimeMillis()), "yyyy-dd-MM");
            }

            packets[3] = new TypedDataPacket("ubiqi", "triggersNote", triggersNote);

            packets[4] = new TypedDataPacket("ubiqi", "triggersEntryStartTime", triggersEntryStartTime);

            packets[5] = new TypedDataPacket("ubiqi", "triggersEntryEndTime", triggersEntryEndTime);

            TypedDataPacket finalPacket = new TypedDataPacket("ubiqi", "trigger", packets);

            bridge.sendPacket(finalPacket);

            resetTriggers(loader);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqitriggerssaveback"))
        {
            setSection(sectionTriggers, loader);
            saveEpisodeRecord(username);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqitriggersreset"))
        {
            resetTriggers(loader);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqinote"))
        {
            button1 = ResourceCache.getFirstArgument(action);
            button2 = ResourceCache.getSecondArgument(action);

            if (section != sectionNote)
            {
                resetNote(loader);
                loader.invoke(button1);
            }
            else
            {
                restoreNote(loader);
                loader.invoke(button2);
            }
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqinotesave"))
        {
            data = extractData(screen);
            noteText = data.stringValue;
            input = (FieldElement) loader.getObject("note_create_input");
            input.value = noteText;
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqinotesaveback"))
        {
            setSection(sectionNote, loader);
            saveEpisodeRecord(username);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqinotereset"))
        {
            resetNote(loader);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqicontinueentry"))
        {
            button1 = ResourceCache.getFirstArgument(action);
            button2 = ResourceCache.getSecondArgument(action);
            button3 = ResourceCache.getThirdArgument(action);

            switch (section)
            {
                case 0:
                    break;
                case 1:
                    restoreEpisodes(loader);
                    loader.invoke(button1);
                    break;
                case 2:
                    restoreTriggers(loader);
                    loader.invoke(button2);
                    break;
                case 3:
                    restoreNote(loader);
                    loader.invoke(button3);
                default:
            }
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqinotesubmit"))
        {
            noteEntryEndTime = new Date(System.currentTimeMillis());

            TypedDataPacket finalPacket;
            Packet[] packets = new Packet[3];

            packets[0] = new TypedDataPacket("ubiqi", "note", noteText);

            packets[1] = new TypedDataPacket("ubiqi", "noteEntryStartTime", noteEntryStartTime);

            packets[2] = new TypedDataPacket("ubiqi", "noteEntryEndTime", noteEntryEndTime);

            finalPacket = new TypedDataPacket("ubiqi", "note", packets);

            bridge.sendPacket(finalPacket);

            resetNote(loader);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqilogintime"))
        {
            String currentTime = String.valueOf(System.currentTimeMillis());
            NameValueAttribute dataAttribute = new NameValueAttribute("message", "__msg(__logintime(" + currentTime + "))");
            bridge.sendPacket(dataAttribute);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqilogouttime"))
        {
            String currentTime = String.valueOf(System.currentTimeMillis());
            NameValueAttribute dataAttribute = new NameValueAttribute("message", "__msg(__logouttime(" + currentTime + "))");
            bridge.sendPacket(dataAttribute);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqistartepisodesentry"))
        {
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
            loadEpisodeRecord(username);
        }
        else if (ResourceCache.isMarkedMethod(action, "ubiqisaverms"))
        {
            saveEpisodeRecord(username);
        }

        return action.startsWith("__ubiqi");
    }

    private static TypedDataPacket extractData(Screen2 screen)
    {
        if (screen instanceof InputScreen)
        {
            InputScreen form = (InputScreen) screen;
            return form.createResult();
        }
        else if (screen instanceof MultiChoiceList)
        {
            MultiChoiceList list = (MultiChoiceList) screen;

            String selected = ((BaseScreen) list).styles.getId();
            return list.getAnswerPacket(selected);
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
            return form.getOverlay0();
        }
        else
        {
            return null;
        }
    }

    public final String resolve(String target, ContentLoader loader)
    {
        int monthIndex;
        String months;
        String times;
        String duration;
        String durations;
        String harvestedData;
        String treatmentsData;
        String triggersData;

        if (ContentLoader.isMacro(target, "ubiqiepisodesdate"))
        {
            if (episodesDate == null)
            {
                return "set date";
            }

            monthIndex = Integer.parseInt(DatePattern.formatWithPattern(episodesDate, "MM"));
            months = monthName(monthIndex) + " " + DatePattern.formatWithPattern(episodesDate, "dd");

            return months;
        }
        else if (ContentLoader.isMacro(target, "ubiqiepisodessummarydate"))
        {
            if (episodesDate == null)
            {
                return "migraine on N/A";
            }

            monthIndex = Integer.parseInt(DatePattern.formatWithPattern(episodesDate, "MM"));
            months = monthName(monthIndex) + " " + DatePattern.formatWithPattern(episodesDate, "dd");
            months = "migraine on " + months;

            return months;
        }
        else if (ContentLoader.isMacro(target, "ubiqiepisodestime"))
        {
            if (episodesTime == null)
            {
                return "set start time";
            }

            DatePattern formstarttime = (DatePattern) loader.getObject("start_time.set_time");

            months = DatePattern.formatWithPattern(episodesTime, formstarttime.pattern);
            return "from " + months;
        }
        else if (ContentLoader.isMacro(target, "ubiqiepisodessummarytimeduration"))
        {
            times = "N/A";

            if (episodesTime != null)
            {
                DatePattern formstarttime2 = (DatePattern) loader.getObject("start_time.set_time");
                times = DatePattern.formatWithPattern(episodesTime, formstarttime2.pattern);
            }

            duration = "N/A";

            if (episodesDuration != 0)
            {
                duration = formatDuration();
            }

            durations = "at " + times + " " + "for " + duration;

            return durations;
        }
        else if (ContentLoader.isMacro(target, "ubiqiepisodesduration"))
        {
            if (episodesDuration == 0)
            {
                return "set episode duration";
            }

            durations = "lasted for " + formatDuration();

            return durations;
        }
        else if (ContentLoader.isMacro(target, "ubiqiepisodespainintensity"))
        {
            harvestedData = "" + painIntensity;
            return harvestedData;
        }
        else if (ContentLoader.isMacro(target, "ubiqiepisodestreatments"))
        {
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
                    treatmentsData = treatmentsText + ", " + treatmentsSummary;
                    return treatmentsData;
                }
                else
                {
                    return treatmentsText;
                }
            }
        }
        else if (ContentLoader.isMacro(target, "ubiqitriggersdate"))
        {
            if (triggersDate == null)
            {
                return "set date";
            }

            monthIndex = Integer.parseInt(DatePattern.formatWithPattern(triggersDate, "MM"));
            months = monthName(monthIndex) + " " + DatePattern.formatWithPattern(triggersDate, "dd");

            return months;
        }
        else if (ContentLoader.isMacro(target, "ubiqitriggerstime"))
        {
            if (triggersTime == null)
            {
                return "set start time";
            }

            DatePattern formstarttime = (DatePattern) loader.getObject("triggers_start_time.set_time");

            months = DatePattern.formatWithPattern(triggersTime, formstarttime.pattern);
            return "from " + months;
        }
        else if (ContentLoader.isMacro(target, "ubiqitriggerssummarydate"))
        {
            if (triggersDate == null)
            {
                return "triggers on N/A";
            }

            monthIndex = Integer.parseInt(DatePattern.formatWithPattern(triggersDate, "MM"));
            months = monthName(monthIndex) + " " + DatePattern.formatWithPattern(triggersDate, "dd");
            months = "triggers on " + months;

            return months;
        }
        else if (ContentLoader.isMacro(target, "ubiqitriggerssummarytriggers"))
        {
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

            if (triggersSummary.startsWith(","))
            {
                triggersSummary = triggersSummary.substring(2);
            }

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
                    triggersData = triggersText + ", " + triggersSummary;
                    return triggersData;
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

    private static String monthName(int val)
    {
        String output = "";

        if ((val > 0) && (val <= 12))
        {
            output = DatePattern.monthNames[val - 1];
        }
        return output;
    }

    private String formatDuration()
    {
        int durationDays = episodesDuration / 60 / 24;
        int durationHours = (episodesDuration - (durationDays * 60) * 24) / 60;
        String durations = "";

        if (durationDays > 0)
        {
            durations += durationDays + " days ";
        }
        if (durationHours > 0)
        {
            durations += durationHours + " hrs";
        }

        return durations;
    }

    public final PropertyObject createSetting(String triggersFemaleDock)
    {
        if (triggersFemaleDock.startsWith("__selectintensity"))
        {
            PainIntensityForm listUI = new PainIntensityForm(triggersFemaleDock);
            listUI.label6 = "use arrows or number keys";
            listUI.hint = "0 for no pain\n10 for worst pain";
            listUI.style = "episodes_dockstyle bigfont";
            return listUI;
        }

        return null;
    }

    private void setSection(int sectionNumber, ContentLoader loader)
    {
        section = sectionNumber;

        if (section == sectionNone)
        {
            ((MenuEntry) loader.getObject("main.4")).style = "button_dark";

            SelectListQuestion query = (SelectListQuestion) loader.getObject("main");
            String[] lab = ((SelectListQuestion) query).itemValues;

            for (int i = 0; i < lab.length; i++)
            {
                if (lab[i].equals("main.4"))
                {
                    ((SelectListQuestion) loader.getObject("main")).itemLabels[i] = "__null";
                }
            }
        }
        else
        {
            ((MenuEntry) loader.getObject("main.4")).style = "button";

            SelectListQuestion query = (SelectListQuestion) loader.getObject("main");
            String[] lab = ((SelectListQuestion) query).itemValues;

            for (int i = 0; i < lab.length; i++)
            {
                if (lab[i].equals("main.4"))
                {
                    ((SelectListQuestion) loader.getObject("main")).itemLabels[i] = "__ubiqicontinueentry(episodes_time,triggers_time,note_create)";
                }
            }
        }
    }

    private void saveEpisodeRecord(String username)
    {
        int recordId = 1;
        byte[] data;
        RecordStore record = null;

        try
        {
            String name = "UBIQI" + username;

            Log.print("Saving record " + name + ", " + recordId);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(output);
            writeUserInfo(dataOutput);

            Log.print("Saving saved entry to RMS");
            dataOutput.writeInt(section);

            Log.print("Saving episodes data to RMS");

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

            dataOutput.flush();
            dataOutput.close();

            data = output.toByteArray();

            Log.print("Saving " + data.length + " bytes");

            record = RecordStore.openRecordStore(name, true);

            // Make sure records 1 and 2 both exist
            while (record.getNumRecords() < 2)
            {
                record.addRecord(null, 0, 0);
            }

            record.setRecord(recordId, data, 0, data.length);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (record != null)
            {
                try
                {
                    record.closeRecordStore();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    private void saveUserInfo()
    {
        int recordId = 2;
        byte[] data;
        String name = "userinfo";
        RecordStore record = null;

        try
        {
            Log.print("Saving record " + name + ", " + recordId);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(output);
            writeUserInfo(dataOutput);

            dataOutput.flush();
            dataOutput.close();

            data = output.toByteArray();

            Log.print("Saving " + data.length + " bytes");

            record = RecordStore.openRecordStore(name, true);

            while (record.getNumRecords() < recordId)
            {
                record.addRecord(null, 0, 0);
            }

            record.setRecord(recordId, data, 0, data.length);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (record != null)
            {
                try
                {
                    record.closeRecordStore();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    private int loadUserInfo()
    {
        int size = 0;
        int recordId = 2;
        byte[] data;
        String name = "userinfo";
        RecordStore record = null;

        try
        {
            Log.print("Loading records from " + name);
            record = RecordStore.openRecordStore(name, false);
            Log.print("Loading record " + recordId);

            data = record.getRecord(recordId);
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
            Log.printError("Could not load record " + name, ex);
        }
        finally
        {
            if (record != null)
            {
                try
                {
                    record.closeRecordStore();
                }
                catch (Exception ex)
                {
                }
            }
        }

        return size;
    }

    private int loadEpisodeRecord(String username)
    {
        int size = 0;
        int first = 1;
        int last = 2;
        int count;
        byte[] data;
        RecordStore record = null;
        String name = "UBIQI" + username;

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
            Log.print("Loading records from " + name);
            record = RecordStore.openRecordStore(name, false);

            for (count = first; count <= last; count++)
            {
                Log.print("Loading record " + count);

                data = record.getRecord(count);
                if (data != null && data.length > 0)
                {
                    DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(data));
                    // Skip the stored user prefix: the name, password and remember-me just entered stay
                    dataInput.readUTF();
                    dataInput.readUTF();
                    dataInput.readInt();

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
                    episodesDuration = dataInput.readInt();
                    painIntensity = dataInput.readInt();
                    treatmentsText = dataInput.readUTF();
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

                    size += data.length;
                }
            }
        }
        catch (Throwable ex)
        {
            Log.printError("Could not load record " + name, ex);
        }
        finally
        {
            if (record != null)
            {
                try
                {
                    record.closeRecordStore();
                }
                catch (Exception ex)
                {
                }
            }
        }

        return size;
    }

    private void writeUserInfo(DataOutputStream dataOutput)
        throws IOException
    {
        Log.print("Saving userinfo to RMS");
        dataOutput.writeUTF(username);
        // The password is not kept on the device: Remember me keeps the name, the password is typed again
        dataOutput.writeUTF("");
        dataOutput.writeInt(rememberMe);
    }

    private void readUserInfo(DataInputStream dataInput)
        throws IOException
    {
        username = dataInput.readUTF();
        password = dataInput.readUTF();
        rememberMe = dataInput.readInt();
    }
}
