package cn.tallezo.jxgj.data;

/** A chapter of the question bank and how many questions it counts; sent to pages as JSON. */
public class Chapter {
    private int id;
    private String title;
    private int count;

    /**
     * Setters only; nothing in this class reads the fields back.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
