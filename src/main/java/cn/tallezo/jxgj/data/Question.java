/*
 * Carries one row of the question bank plus the user's marks on it. The constructor fills the
 * bank's columns, and the four setters add the favorite, delete, done and result marks afterwards.
 * get_id is the only value read back in Java.
 */
package cn.tallezo.jxgj.data;

/** A question of the bank, with the user's marks on it; sent to pages as JSON. */
public class Question {
    private int _id;
    private int question_id;
    private int media_type;
    private int chapter_id;
    private String label;
    private String question;
    /**
     * The question's media as raw bytes, with its width and height held separately in media_width
     * and media_height.
     */
    private byte[] media_content;
    private int media_width;
    private int media_height;
    private int answer;
    private String option_a;
    private String option_b;
    private String option_c;
    private String option_d;
    private String explain;
    private int difficulty;
    private int option_type;
    /**
     * The constructor doesn't set these four marks, so they stay 0 or null until their setters
     * run, and a Question sent without them carries those defaults.
     */
    private int isfavorite;
    private int isdelete;
    private int isok;
    private String result;

    /**
     * The parameters follow the field order; with seventeen of them, mostly int and String, two
     * swapped arguments of the same type still compile.
     */
    public Question(int _id, int question_id, int media_type, int chapter_id, String label, String question,
            byte[] media_content, int media_width, int media_height, int answer, String option_a, String option_b,
            String option_c, String option_d, String explain, int difficulty, int option_type) {
        this._id = _id;
        this.question_id = question_id;
        this.media_type = media_type;
        this.chapter_id = chapter_id;
        this.label = label;
        this.question = question;
        this.media_content = media_content;
        this.media_width = media_width;
        this.media_height = media_height;
        this.answer = answer;
        this.option_a = option_a;
        this.option_b = option_b;
        this.option_c = option_c;
        this.option_d = option_d;
        this.explain = explain;
        this.difficulty = difficulty;
        this.option_type = option_type;
    }

    /**
     * The only getter in the class, so the id is the one value other Java code can read back.
     */
    public int get_id() {
        return _id;
    }

    public void setIsfavorite(int isfavorite) {
        this.isfavorite = isfavorite;
    }

    public void setIsdelete(int isdelete) {
        this.isdelete = isdelete;
    }

    public void setIsok(int isok) {
        this.isok = isok;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
