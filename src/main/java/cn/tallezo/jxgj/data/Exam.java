/*
 * Holds one mock-exam record in fields that only the constructor sets; there are no getters, so
 * the values reach the pages through JSON serialization of the fields.
 */
package cn.tallezo.jxgj.data;

/** A mock exam taken; sent to pages as JSON. */
public class Exam {
    private int id;
    private int score;
    private String time;
    private String yongshi;
    private int zongtishu;
    private String errorNum;
    private String kemu;

    public Exam(int id, int score, String time, String yongshi, int zongtishu, String errorNum, String kemu) {
        this.id = id;
        this.score = score;
        this.time = time;
        this.yongshi = yongshi;
        this.zongtishu = zongtishu;
        this.errorNum = errorNum;
        this.kemu = kemu;
    }
}
