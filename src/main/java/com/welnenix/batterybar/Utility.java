/*
 * Gathers static helpers for the battery bar app: starting, stopping and detecting MainService,
 * turning saved preferences into a PowerBarItem, screening text against a word list, adjusting
 * colours, converting temperatures and picking a numbered drawable for a battery level. The word
 * screen shares two static fields: loadConfigs fills words and largestWordLength from the raw
 * word_filter resource, and badWordsFound reads them, calling loadConfigs first whenever the map
 * is empty. getCurrentBarSettings writes every preference into static fields before passing them
 * to the PowerBarItem constructor, so those fields hold the values of the latest call. The colour
 * methods work one RGB channel at a time through the private lightenColor and darkenColor and keep
 * the alpha unchanged.
 */
package com.welnenix.batterybar;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class containing several static sections
 */
public class Utility {

    /**
     * Maps each filter word, with its spaces removed, to the condition words that excuse a match
     * when any of them appears in the checked text; an entry with an empty array is never excused.
     * Being public and static, it is shared by every caller; loadConfigs adds to it, and a later
     * line with the same word replaces the earlier entry.
     */
    public static Map<String, String[]> words = new HashMap<>();
    /**
     * Length of the longest first column read by loadConfigs, measured before spaces are removed,
     * so it can exceed the longest key. badWordsFound uses it to cap substring length, and while
     * it is 0 no substrings are checked at all.
     */
    static int largestWordLength = 0;

    /**
     * Restart the main service
     *
     * @param context Context
     * @param reLaunch Flag indicates whether to restart the service
     */
    public static void restartService(Context context, boolean reLaunch) {

        // Stop the main service
        context.stopService(new Intent(context, MainService.class));

        // If user requested a reboot
        if (reLaunch) {
            // The launch comes only after stopService, so with reLaunch false the method just
            // stops the service.
            launchMainService(context); // Launch the service
        }
    }

    /**
     * Launch the main service
     *
     * @param context Context
     */
    public static void launchMainService(Context context) {

        // Services need to be launched differently depending on Oreo or not, else it throws a
        // background exception
        Intent i = new Intent(context, MainService.class);
        // startForegroundService exists from API 26 (Oreo), and Android expects a service started
        // this way to call startForeground soon after, or the system stops it with an error.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(i);
        } else {
            // Below API 26 startForegroundService does not exist, so the plain start is the only
            // option there.
            context.startService(i);
        }
    }

    /**
     * Method to check whether the main service is already running.
     *
     * @param serviceClass Main service
     * @return Return whether the service is running
     */
    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {

        // Find the active services available
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every entry the system will return, and the match is on the
        // fully qualified class name. From Android O this call reports only the caller's own
        // services, which is enough for checking a service of this app.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) { // If it's found
                return true;
            }
        }
        // Reached when no entry matches, including when the returned list is empty.
        return false;
    }

    /**
     * Scratch fields filled by getCurrentBarSettings; being static, they keep the values of the
     * most recent call and are shared by all callers. Flags are held as 1 or 0 rather than as
     * booleans.
     */
    private static int bar_variable, bar_minimize, bar_thickness, bar_position, bar_gradient,
            bar_segments, bar_faded, bar_hide_fs, bar_hide_lock, charge_colour, charge_match,
            charge_smooth, charge_animation;

    /**
     * Range and hex preference strings, passed on unparsed; an absent key gives the empty string.
     */
    private static String bar_range, bar_hex;

    /**
     * Text and general settings, filled the same way as the bar fields above.
     */
    private static int text_show, text_show_symbol, text_thickness, text_position, text_match_colour,
            gen_restart, gen_notification, gen_hide_icon, gen_notification_colour,
            gen_notification_darker, gen_notification_large, gen_notification_celsius;

    /**
     * Method to retrieve all of the details for the current software configuration
     *
     * @param prefs Access to Shared Preferences
     * @param context Context
     */
    public static PowerBarItem getCurrentBarSettings(SharedPreferences prefs, Context context) {

        // Get the saved preference values
        bar_variable = (prefs.getBoolean(context.getResources().getString(R.string.pref_statusbar), false)) ? 1 : 0;
        // Boolean preferences are stored as 1 for true and 0 for false. Missing keys fall back to
        // the defaults shown, for example thickness 10 and position 0.
        bar_minimize = (prefs.getBoolean(context.getResources().getString(R.string.pref_minimize), false)) ? 1 : 0;
        bar_thickness = prefs.getInt(context.getResources().getString(R.string.pref_thick), 10);
        bar_position = prefs.getInt(context.getResources().getString(R.string.pref_start_position), 0);
        bar_range = prefs.getString(context.getResources().getString(R.string.pref_range_values), "");
        bar_hex = prefs.getString(context.getResources().getString(R.string.pref_hex_values), "");
        bar_gradient = (prefs.getBoolean(context.getResources().getString(R.string.pref_gradient), false)) ? 1 : 0;
        bar_segments = (prefs.getBoolean(context.getResources().getString(R.string.pref_segments), false)) ? 1 : 0;
        bar_faded = (prefs.getBoolean(context.getResources().getString(R.string.pref_empty_section), false)) ? 1 : 0;
        bar_hide_fs = (prefs.getBoolean(context.getResources().getString(R.string.pref_auto_hide), false)) ? 1 : 0;
        bar_hide_lock = (prefs.getBoolean(context.getResources().getString(R.string.pref_hide_lockscreen), false)) ? 1 : 0;
        // The default is the colorAccent resource resolved at call time, so a saved colour wins
        // and only an absent key falls back to the accent.
        charge_colour = prefs.getInt(context.getResources().getString(R.string.pref_chargebar_color), context.getResources().getColor(R.color.colorAccent));
        charge_match = (prefs.getBoolean(context.getResources().getString(R.string.pref_chargebar_match_colour), false)) ? 1 : 0;
        charge_smooth = (prefs.getBoolean(context.getResources().getString(R.string.pref_smooth_charge), false)) ? 1 : 0;
        // Read as an int choice rather than a flag, so unlike the boolean keys it is passed
        // through unchanged.
        charge_animation = prefs.getInt(context.getResources().getString(R.string.pref_charging_animation), 0);
        text_show = (prefs.getBoolean(context.getResources().getString(R.string.pref_show_percentage), false)) ? 1 : 0;
        text_show_symbol = (prefs.getBoolean(context.getResources().getString(R.string.pref_show_percentage_symbol), false)) ? 1 : 0;
        text_thickness = prefs.getInt(context.getResources().getString(R.string.pref_percentage_thickness), 15);
        text_position = prefs.getInt(context.getResources().getString(R.string.pref_percentage_position), 0);
        text_match_colour = (prefs.getBoolean(context.getResources().getString(R.string.pref_percentage_match_color), false)) ? 1 : 0;
        gen_restart = (prefs.getBoolean(context.getResources().getString(R.string.pref_activate_on_boot), false)) ? 1 : 0;
        gen_notification = (prefs.getBoolean(context.getResources().getString(R.string.pref_notification), false)) ? 1 : 0;
        gen_notification_colour = (prefs.getBoolean(context.getResources().getString(R.string.pref_notification_colour), false)) ? 1 : 0;
        gen_notification_darker = (prefs.getBoolean(context.getResources().getString(R.string.pref_notification_darker), false)) ? 1 : 0;
        gen_notification_large = (prefs.getBoolean(context.getResources().getString(R.string.pref_notification_large), false)) ? 1 : 0;
        // The only preference here whose default is true, so this flag is 1 when the key has never
        // been saved.
        gen_notification_celsius = (prefs.getBoolean(context.getResources().getString(R.string.pref_notification_celsius), true)) ? 1 : 0;
        // Read last here but passed to PowerBarItem between gen_notification and
        // gen_notification_colour; the constructor's parameter order, not this read order, decides
        // which field receives each value.
        gen_hide_icon = (prefs.getBoolean(context.getResources().getString(R.string.pref_notification_hide_icon), false)) ? 1 : 0;

        // Return the current configuration
        return new PowerBarItem("Current", bar_variable, bar_minimize, bar_thickness,
                bar_position, bar_range, bar_hex, bar_gradient, bar_segments, bar_faded,
                bar_hide_fs, bar_hide_lock, charge_colour, charge_match, charge_smooth,
                charge_animation, text_show, text_show_symbol, text_thickness, text_position,
                text_match_colour, gen_restart, gen_notification, gen_hide_icon, gen_notification_colour,
                gen_notification_darker, gen_notification_large, gen_notification_celsius);
    }

    /**
     * Reads the raw word_filter resource line by line, expecting a word in the first comma
     * separated column and optional underscore separated condition words in the second; further
     * columns are ignored. For instance the line cat,scatter_catalog stores key cat with
     * conditions scatter and catalog. try-with-resources closes the reader chain even when reading
     * fails, and entries are added without clearing the map, so a second call puts the same keys
     * again.
     */
    public static void loadConfigs(Context context) {
        try (InputStream is = context.getResources().openRawResource(R.raw.word_filter);
             InputStreamReader isr = new InputStreamReader(is);
             BufferedReader br = new BufferedReader(isr)) {
            String line;
            int i = 0;
            while ((line = br.readLine()) != null) {
                i++;
                try {
                    // split drops trailing empty strings, so a line made only of commas yields
                    // length 0 and is skipped below.
                    String[] csv = line.split(",");
                    if (csv.length == 0) {
                        continue;
                    }
                    String sWord = csv[0];
                    String[] conditionWords = new String[0];
                    // If it has any associated check words
                    if (csv.length > 1) {
                        // Condition words are kept as written, without the lowercasing and letter
                        // stripping that badWordsFound applies to its input.
                        conditionWords = csv[1].split("_");
                    }
                    // Measured on the raw first column, so ice cream counts 9 even though its key
                    // is the 8 letter icecream.
                    if (sWord.length() > largestWordLength) {
                        largestWordLength = sWord.length();
                    }
                    // Spaces are removed because badWordsFound strips everything but letters from
                    // its input, so a key containing a space could never match.
                    words.put(sWord.replaceAll(" ", ""), conditionWords);
                } catch (Exception e) {
                    // A bad line is only logged; the loop carries on with the next one.
                    e.printStackTrace();
                }
            }
            // i counts every line read, including skipped or failed ones, so the logged total can
            // exceed the number of map entries.
            System.out.println("Loaded " + i + " words to filter out");
        } catch (IOException ioe) {
            // On an open or read failure the map keeps whatever lines were added before it.
            ioe.printStackTrace();
        }
    }

    /**
     * Returns every normalized substring of input that is a key in words and not excused by a
     * condition word, ordered by start position and then by length; a word found at two positions
     * appears twice.
     */
    public static ArrayList<String> badWordsFound(Context context,String input) {
        // Null input returns an empty list without loading the word list.
        if (input == null) {
            return new ArrayList<String>();
        }
        if (words.size() == 0) {
            // Loads lazily on first use; if the resource yields no entries the map stays empty and
            // loading is attempted again on each call.
            loadConfigs(context);
        }
        // Look-alike characters are mapped to letters before the non-letter strip below, which
        // would otherwise delete them; for example h3ll0 becomes hello. None of these patterns is
        // a regex metacharacter, so replaceAll matches them literally.
        input = input.replaceAll("1", "i");
        input = input.replaceAll("!", "i");
        input = input.replaceAll("3", "e");
        input = input.replaceAll("4", "a");
        input = input.replaceAll("@", "a");
        input = input.replaceAll("5", "s");
        input = input.replaceAll("7", "t");
        input = input.replaceAll("0", "o");
        input = input.replaceAll("9", "g");
        ArrayList<String> badWordsFound = new ArrayList<String>();
        // After lowercasing, everything but a to z is removed, spaces included, so words split by
        // spaces or punctuation still match: Big Cat! ends as bigcati, the ! having become i
        // above.
        input = input.toLowerCase().replaceAll("[^a-zA-Z]", "");
        for (int start = 0; start < input.length(); start++) {
            // Checks every substring that starts at start, does not run past the end of the input,
            // and is no longer than largestWordLength. Example: for input "abcd" with
            // largestWordLength 3, start 0 checks "a", "ab" and "abc".
            for (int offset = 1; offset < (input.length()+1 - start) && offset <= largestWordLength; offset++) {
                String wordToCheck = input.substring(start, start + offset);
                if (words.containsKey(wordToCheck)) {
                    String[] allowedToContain = words.get(wordToCheck);
                    boolean isAllowed = false;
                    // A match is excused if any condition word occurs anywhere in the whole
                    // normalized input, not only around the match. With key cat and conditions
                    // scatter and catalog, Scatter! normalizes to scatteri, which contains
                    // scatter, so cat is not reported; an empty conditions array leaves isAllowed
                    // false.
                    for (int n = 0; n < allowedToContain.length; n++) {
                        if (input.contains(allowedToContain[n])) {
                            isAllowed = true;
                            break;
                        }
                    }
                    if (!isAllowed) {
                        // Adds the substring itself, which equals the key; the same key found at
                        // several start positions is added each time.
                        badWordsFound.add(wordToCheck);
                    }
                }
            }
        }
        // Never null; empty when nothing matched or every match was excused.
        return badWordsFound;
    }

    /**
     * Utility method to lighten a colour by a percentage.
     *
     * @param color Input colour
     * @param factor Percentage to adjust
     * @return Returns the new adjusted colour
     */
    public static int lighten(int color, double factor) {
        // Each colour channel is scaled separately by lightenColor, while alpha is read from the
        // input and passed back unchanged.
        final int r = lightenColor(Color.red(color), factor);
        final int g = lightenColor(Color.green(color), factor);
        final int b = lightenColor(Color.blue(color), factor);
        return Color.argb(Color.alpha(color), r, g, b);
    }

    /**
     * Utility method to darken a colour by a percentage.
     *
     * @param color Input colour
     * @param factor Percentage to adjust
     * @return Returns the new adjusted colour
     */
    public static int darken(int color, double factor) {
        // Same per-channel scheme through darkenColor, so factor 0.25 turns a channel of 200 into
        // 150 and alpha is kept.
        final int r = darkenColor(Color.red(color), factor);
        final int g = darkenColor(Color.green(color), factor);
        final int b = darkenColor(Color.blue(color), factor);
        return Color.argb(Color.alpha(color), r, g, b);
    }

    /**
     * Utility method to convert celcius to fahrenheit.
     *
     * @param celcius Current temperature value
     * @return Returns the new adjusted value
     */
    public static float convertCelciusToFahrenheit(float celcius) {
        // Computes F = C times 9/5 plus 32 in float arithmetic; 37 gives about 98.6 and -40 gives
        // -40.
        return (((9f * celcius) / 5f) + 32f);
    }

    // Get the correct number id based off the current battery level
    public static int getCorrectNumberToDisplay(int value) {
        // Each value from 0 to 100 selects its own num_ drawable; anything outside that range,
        // such as -1 or 101, falls through to the default.
        int number;
        switch (value) {
            case 0:
                number = R.drawable.num_00;
                break;
            case 1:
                number = R.drawable.num_01;
                break;
            case 2:
                number = R.drawable.num_02;
                break;
            case 3:
                number = R.drawable.num_03;
                break;
            case 4:
                number = R.drawable.num_04;
                break;
            case 5:
                number = R.drawable.num_05;
                break;
            case 6:
                number = R.drawable.num_06;
                break;
            case 7:
                number = R.drawable.num_07;
                break;
            case 8:
                number = R.drawable.num_08;
                break;
            case 9:
                number = R.drawable.num_09;
                break;
            case 10:
                number = R.drawable.num_10;
                break;
            case 11:
                number = R.drawable.num_11;
                break;
            case 12:
                number = R.drawable.num_12;
                break;
            case 13:
                number = R.drawable.num_13;
                break;
            case 14:
                number = R.drawable.num_14;
                break;
            case 15:
                number = R.drawable.num_15;
                break;
            case 16:
                number = R.drawable.num_16;
                break;
            case 17:
                number = R.drawable.num_17;
                break;
            case 18:
                number = R.drawable.num_18;
                break;
            case 19:
                number = R.drawable.num_19;
                break;
            case 20:
                number = R.drawable.num_20;
                break;
            case 21:
                number = R.drawable.num_21;
                break;
            case 22:
                number = R.drawable.num_22;
                break;
            case 23:
                number = R.drawable.num_23;
                break;
            case 24:
                number = R.drawable.num_24;
                break;
            case 25:
                number = R.drawable.num_25;
                break;
            case 26:
                number = R.drawable.num_26;
                break;
            case 27:
                number = R.drawable.num_27;
                break;
            case 28:
                number = R.drawable.num_28;
                break;
            case 29:
                number = R.drawable.num_29;
                break;
            case 30:
                number = R.drawable.num_30;
                break;
            case 31:
                number = R.drawable.num_31;
                break;
            case 32:
                number = R.drawable.num_32;
                break;
            case 33:
                number = R.drawable.num_33;
                break;
            case 34:
                number = R.drawable.num_34;
                break;
            case 35:
                number = R.drawable.num_35;
                break;
            case 36:
                number = R.drawable.num_36;
                break;
            case 37:
                number = R.drawable.num_37;
                break;
            case 38:
                number = R.drawable.num_38;
                break;
            case 39:
                number = R.drawable.num_39;
                break;
            case 40:
                number = R.drawable.num_40;
                break;
            case 41:
                number = R.drawable.num_41;
                break;
            case 42:
                number = R.drawable.num_42;
                break;
            case 43:
                number = R.drawable.num_43;
                break;
            case 44:
                number = R.drawable.num_44;
                break;
            case 45:
                number = R.drawable.num_45;
                break;
            case 46:
                number = R.drawable.num_46;
                break;
            case 47:
                number = R.drawable.num_47;
                break;
            case 48:
                number = R.drawable.num_48;
                break;
            case 49:
                number = R.drawable.num_49;
                break;
            case 50:
                number = R.drawable.num_50;
                break;
            case 51:
                number = R.drawable.num_51;
                break;
            case 52:
                number = R.drawable.num_52;
                break;
            case 53:
                number = R.drawable.num_53;
                break;
            case 54:
                number = R.drawable.num_54;
                break;
            case 55:
                number = R.drawable.num_55;
                break;
            case 56:
                number = R.drawable.num_56;
                break;
            case 57:
                number = R.drawable.num_57;
                break;
            case 58:
                number = R.drawable.num_58;
                break;
            case 59:
                number = R.drawable.num_59;
                break;
            case 60:
                number = R.drawable.num_60;
                break;
            case 61:
                number = R.drawable.num_61;
                break;
            case 62:
                number = R.drawable.num_62;
                break;
            case 63:
                number = R.drawable.num_63;
                break;
            case 64:
                number = R.drawable.num_64;
                break;
            case 65:
                number = R.drawable.num_65;
                break;
            case 66:
                number = R.drawable.num_66;
                break;
            case 67:
                number = R.drawable.num_67;
                break;
            case 68:
                number = R.drawable.num_68;
                break;
            case 69:
                number = R.drawable.num_69;
                break;
            case 70:
                number = R.drawable.num_70;
                break;
            case 71:
                number = R.drawable.num_71;
                break;
            case 72:
                number = R.drawable.num_72;
                break;
            case 73:
                number = R.drawable.num_73;
                break;
            case 74:
                number = R.drawable.num_74;
                break;
            case 75:
                number = R.drawable.num_75;
                break;
            case 76:
                number = R.drawable.num_76;
                break;
            case 77:
                number = R.drawable.num_77;
                break;
            case 78:
                number = R.drawable.num_78;
                break;
            case 79:
                number = R.drawable.num_79;
                break;
            case 80:
                number = R.drawable.num_80;
                break;
            case 81:
                number = R.drawable.num_81;
                break;
            case 82:
                number = R.drawable.num_82;
                break;
            case 83:
                number = R.drawable.num_83;
                break;
            case 84:
                number = R.drawable.num_84;
                break;
            case 85:
                number = R.drawable.num_85;
                break;
            case 86:
                number = R.drawable.num_86;
                break;
            case 87:
                number = R.drawable.num_87;
                break;
            case 88:
                number = R.drawable.num_88;
                break;
            case 89:
                number = R.drawable.num_89;
                break;
            case 90:
                number = R.drawable.num_90;
                break;
            case 91:
                number = R.drawable.num_91;
                break;
            case 92:
                number = R.drawable.num_92;
                break;
            case 93:
                number = R.drawable.num_93;
                break;
            case 94:
                number = R.drawable.num_94;
                break;
            case 95:
                number = R.drawable.num_95;
                break;
            case 96:
                number = R.drawable.num_96;
                break;
            case 97:
                number = R.drawable.num_97;
                break;
            case 98:
                number = R.drawable.num_98;
                break;
            case 99:
                number = R.drawable.num_99;
                break;
            case 100:
                number = R.drawable.num_100;
                break;
            // Out-of-range values get the general ic_stat_batterybar icon instead of a number.
            default:
                number = R.drawable.ic_stat_batterybar;
                break;
        }
        return number;
    }

    /**
     * Utility method to darken a colour by a percentage.
     *
     * @param color Input colour
     * @param fraction Percentage to adjust
     * @return Returns the new adjusted colour
     */
    private static int darkenColor(int color, double fraction) {
        // Subtracts the given fraction of the channel and truncates: 255 with 0.1 gives 229.5,
        // cast to 229. The max keeps the result at 0 when fraction exceeds 1.
        return (int) Math.max(color - (color * fraction), 0);
    }

    /**
     * Utility method to lighten a colour by a percentage.
     *
     * @param color Input colour
     * @param fraction Percentage to adjust
     * @return Returns the new adjusted colour
     */
    private static int lightenColor(int color, double fraction) {
        // Adds the given fraction of the channel, caps at 255 and truncates: 200 with 0.2 gives
        // 240, while 250 with 0.2 gives 300, capped to 255. A channel of 0 stays 0, because the
        // increase is proportional to the channel.
        return (int) Math.min(color + (color * fraction), 255);
    }
}
