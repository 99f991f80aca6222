/*
 * Plain data holder for one bar configuration: a name, an id, and a flat set of int and String
 * settings grouped into bar, charge, text and general sections. Values go in either all at once
 * through the long constructor or one by one through the setters, and no method checks or converts
 * them. The getter and setter names keep the fields' underscores, so any code that maps properties
 * by accessor name sees those same spellings.
 */
package com.welnenix.batterybar;

public class PowerBarItem {

    /**
     * Not set by either constructor; stays null until setId is called.
     */
    private String id;
    private String name;

    // Battery Variable
    private int bar_variable;

    // Battery Bar Settings
    private int bar_minimize;
    private int bar_thickness;
    private int bar_position;
    /**
     * bar_range and bar_hex are held as Strings; nothing in this class parses or validates their
     * contents.
     */
    private String bar_range;
    private String bar_hex;
    private int bar_gradient;
    private int bar_segments;
    private int bar_faded;
    private int bar_hide_fs;
    private int bar_hide_lock;

    // Battery Charge Settings
    private int charge_colour;
    private int charge_match;
    private int charge_smooth;
    private int charge_animation;

    // Battery Text Settings
    private int text_show;
    private int text_show_symbol;
    private int text_thickness;
    private int text_position;
    private int text_match_colour;

    // General Settings
    private int gen_restart;
    private int gen_notification;
    private int gen_hide_icon;
    /**
     * gen_bar_downloaded is the one general setting the long constructor does not take, so it
     * starts at 0 and can only change through setGen_bar_downloaded.
     */
    private int gen_bar_downloaded;
    private int gen_notification_colour;
    private int gen_notification_darker;
    private int gen_notification_large;
    private int gen_notification_celsius;

    /**
     * Leaves every field at its Java default: null for id, name, bar_range and bar_hex, and 0 for
     * all int settings; callers fill it through the setters.
     */
    public PowerBarItem() {
    }

    /**
     * Takes every setting except id and gen_bar_downloaded, which keep their defaults of null and
     * 0. The parameters are positional and mostly int, so swapping two neighbouring arguments
     * still compiles; the order here must match each caller exactly, e.g. bar_hex is the seventh
     * argument and bar_gradient the eighth.
     */
    public PowerBarItem(String name, int bar_variable, int bar_minimize, int bar_thickness, int bar_position, String bar_range,
                        String bar_hex, int bar_gradient, int bar_segments, int bar_faded, int bar_hide_fs, int bar_hide_lock,
                        int charge_colour, int charge_match, int charge_smooth, int charge_animation, int text_show,
                        int text_show_symbol, int text_thickness, int text_position, int text_match_colour, int gen_restart,
                        int gen_notification, int gen_hide_icon, int gen_notification_colour, int gen_notification_darker, int gen_notification_large,
                        int gen_notification_celsius) {
        // Each parameter is copied straight into the same-named field without range checks, so
        // out-of-range values are stored as given.
        this.name = name;
        this.bar_variable = bar_variable;
        this.bar_minimize = bar_minimize;
        this.bar_thickness = bar_thickness;
        this.bar_position = bar_position;
        this.bar_range = bar_range;
        this.bar_hex = bar_hex;
        this.bar_gradient = bar_gradient;
        this.bar_segments = bar_segments;
        this.bar_faded = bar_faded;
        this.bar_hide_fs = bar_hide_fs;
        this.bar_hide_lock = bar_hide_lock;
        this.charge_colour = charge_colour;
        this.charge_match = charge_match;
        this.charge_smooth = charge_smooth;
        this.charge_animation = charge_animation;
        this.text_show = text_show;
        this.text_show_symbol = text_show_symbol;
        this.text_thickness = text_thickness;
        this.text_position = text_position;
        this.text_match_colour = text_match_colour;
        this.gen_restart = gen_restart;
        this.gen_notification = gen_notification;
        this.gen_hide_icon = gen_hide_icon;
        // The notification group skips gen_bar_downloaded, which sits between gen_hide_icon and
        // gen_notification_colour in the field list.
        this.gen_notification_colour = gen_notification_colour;
        this.gen_notification_darker = gen_notification_darker;
        this.gen_notification_large = gen_notification_large;
        this.gen_notification_celsius = gen_notification_celsius;
    }

    /**
     * Returns null unless setId has been called, since neither constructor assigns id.
     */
    public String getId() {
        return id;
    }

    /**
     * The only way to assign an id; the value is stored as given, with no null or duplicate check.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Name is the first constructor argument and is stored unchanged, so it may be null.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Read back as the int given to the constructor or setter; the class attaches no limits to it.
     */
    public int getBar_variable() {
        return bar_variable;
    }

    public void setBar_variable(int bar_variable) {
        this.bar_variable = bar_variable;
    }

    public int getBar_minimize() {
        return bar_minimize;
    }

    public void setBar_minimize(int bar_minimize) {
        this.bar_minimize = bar_minimize;
    }

    public int getBar_thickness() {
        return bar_thickness;
    }

    public void setBar_thickness(int bar_thickness) {
        this.bar_thickness = bar_thickness;
    }

    public int getBar_position() {
        return bar_position;
    }

    public void setBar_position(int bar_position) {
        this.bar_position = bar_position;
    }

    /**
     * Returned as stored, with no parsing in this class.
     */
    public String getBar_range() {
        return bar_range;
    }

    public void setBar_range(String bar_range) {
        this.bar_range = bar_range;
    }

    /**
     * Also stored as raw text; whatever format the caller writes is what later reads get back.
     */
    public String getBar_hex() {
        return bar_hex;
    }

    public void setBar_hex(String bar_hex) {
        this.bar_hex = bar_hex;
    }

    public int getBar_gradient() {
        return bar_gradient;
    }

    public void setBar_gradient(int bar_gradient) {
        this.bar_gradient = bar_gradient;
    }

    /**
     * bar_segments is stored as given; zero or negative values are kept, not rejected.
     */
    public int getBar_segments() {
        return bar_segments;
    }

    public void setBar_segments(int bar_segments) {
        this.bar_segments = bar_segments;
    }

    public int getBar_faded() {
        return bar_faded;
    }

    public void setBar_faded(int bar_faded) {
        this.bar_faded = bar_faded;
    }

    public int getBar_hide_fs() {
        return bar_hide_fs;
    }

    public void setBar_hide_fs(int bar_hide_fs) {
        this.bar_hide_fs = bar_hide_fs;
    }

    public int getBar_hide_lock() {
        return bar_hide_lock;
    }

    public void setBar_hide_lock(int bar_hide_lock) {
        this.bar_hide_lock = bar_hide_lock;
    }

    public int getCharge_colour() {
        return charge_colour;
    }

    public void setCharge_colour(int charge_colour) {
        this.charge_colour = charge_colour;
    }

    public int getCharge_match() {
        return charge_match;
    }

    public void setCharge_match(int charge_match) {
        this.charge_match = charge_match;
    }

    public int getCharge_smooth() {
        return charge_smooth;
    }

    public void setCharge_smooth(int charge_smooth) {
        this.charge_smooth = charge_smooth;
    }

    public int getCharge_animation() {
        return charge_animation;
    }

    public void setCharge_animation(int charge_animation) {
        this.charge_animation = charge_animation;
    }

    public int getText_show() {
        return text_show;
    }

    public void setText_show(int text_show) {
        this.text_show = text_show;
    }

    public int getText_show_symbol() {
        return text_show_symbol;
    }

    public void setText_show_symbol(int text_show_symbol) {
        this.text_show_symbol = text_show_symbol;
    }

    public int getText_thickness() {
        return text_thickness;
    }

    public void setText_thickness(int text_thickness) {
        this.text_thickness = text_thickness;
    }

    public int getText_position() {
        return text_position;
    }

    public void setText_position(int text_position) {
        this.text_position = text_position;
    }

    public int getText_match_colour() {
        return text_match_colour;
    }

    public void setText_match_colour(int text_match_colour) {
        this.text_match_colour = text_match_colour;
    }

    public int getGen_restart() {
        return gen_restart;
    }

    public void setGen_restart(int gen_restart) {
        this.gen_restart = gen_restart;
    }

    public int getGen_notification() {
        return gen_notification;
    }

    public void setGen_notification(int gen_notification) {
        this.gen_notification = gen_notification;
    }

    public int getGen_hide_icon() {
        return gen_hide_icon;
    }

    public void setGen_hide_icon(int gen_hide_icon) {
        this.gen_hide_icon = gen_hide_icon;
    }

    /**
     * Always 0 on a freshly constructed item, from either constructor, until the setter below
     * runs.
     */
    public int getGen_bar_downloaded() {
        return gen_bar_downloaded;
    }

    /**
     * Sole writer of gen_bar_downloaded, since the long constructor omits it.
     */
    public void setGen_bar_downloaded(int gen_bar_downloaded) {
        this.gen_bar_downloaded = gen_bar_downloaded;
    }

    public int getGen_notification_colour() {
        return gen_notification_colour;
    }

    public void setGen_notification_colour(int gen_notification_colour) {
        this.gen_notification_colour = gen_notification_colour;
    }

    public int getGen_notification_darker() {
        return gen_notification_darker;
    }

    public void setGen_notification_darker(int gen_notification_darker) {
        this.gen_notification_darker = gen_notification_darker;
    }

    public int getGen_notification_large() {
        return gen_notification_large;
    }

    public void setGen_notification_large(int gen_notification_large) {
        this.gen_notification_large = gen_notification_large;
    }

    /**
     * Returns the stored int unchanged; this class performs no unit conversion.
     */
    public int getGen_notification_celsius() {
        return gen_notification_celsius;
    }

    /**
     * Like every other setter it overwrites the field with no validation or change notification.
     */
    public void setGen_notification_celsius(int gen_notification_celsius) {
        this.gen_notification_celsius = gen_notification_celsius;
    }
}
