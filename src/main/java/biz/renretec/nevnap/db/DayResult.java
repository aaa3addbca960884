package biz.renretec.nevnap.db;

/**
 * One name matched by a search: its day index, its country and the name itself.
 */
public class DayResult {

    private final int day;
    private final int lang;
    private final String name;

    public DayResult(int day, int lang, String name) {
        this.day = day;
        this.lang = lang;
        this.name = name;
    }

    public int getDay() {
        return day;
    }

    public int getLang() {
        return lang;
    }

    public String getName() {
        return name;
    }
}
