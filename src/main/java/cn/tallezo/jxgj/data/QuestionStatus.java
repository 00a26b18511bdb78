package cn.tallezo.jxgj.data;

/** A question's state: -1 answered wrong, 1 done, 0 not yet; sent to pages as JSON. */
public class QuestionStatus {
    /**
     * Integer, so id can stay null while status, an int, defaults to 0.
     */
    private Integer id;
    private int status;

    public void setId(Integer id) {
        this.id = id;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
