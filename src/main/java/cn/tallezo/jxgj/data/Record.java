/*
 * Serializable bean of answer statistics: four Integer counts (count, weizuo, error, success) and
 * five String fields, four of them percentage-style scales. Every accessor simply gets or sets its
 * field, except setZhengqueScale, which rewrites "NaN%" to "0.00%".
 */
package cn.tallezo.jxgj.data;

import java.io.Serializable;

public final class Record implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable across builds as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;
    /**
     * These are Integer wrappers, so an unset count is null. Unboxing it into an int would throw a
     * NullPointerException.
     */
    private Integer count;
    private Integer weizuo;
    private Integer error;
    private Integer success;
    private String zhengque;
    private String weizuoScale;
    private String errorScale;
    private String successScale;
    private String zhengqueScale;

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Integer getWeizuo() {
        return weizuo;
    }

    public void setWeizuo(Integer weizuo) {
        this.weizuo = weizuo;
    }

    public Integer getError() {
        return error;
    }

    public void setError(Integer error) {
        this.error = error;
    }

    public Integer getSuccess() {
        return success;
    }

    public void setSuccess(Integer success) {
        this.success = success;
    }

    public String getZhengque() {
        return zhengque;
    }

    public void setZhengque(String zhengque) {
        this.zhengque = zhengque;
    }

    public String getWeizuoScale() {
        return weizuoScale;
    }

    public void setWeizuoScale(String weizuoScale) {
        this.weizuoScale = weizuoScale;
    }

    public String getErrorScale() {
        return errorScale;
    }

    public void setErrorScale(String errorScale) {
        this.errorScale = errorScale;
    }

    public String getSuccessScale() {
        return successScale;
    }

    public void setSuccessScale(String successScale) {
        this.successScale = successScale;
    }

    public String getZhengqueScale() {
        return zhengqueScale;
    }

    public void setZhengqueScale(String zhengqueScale) {
        this.zhengqueScale = zhengqueScale;
        // A rate computed as 0/0 and formatted as a percentage gives "NaN%"; storing "0.00%"
        // instead shows it as zero. The match is exact, null passes through unchanged, and the
        // other scale setters are not normalized.
        if ("NaN%".equals(zhengqueScale)) {
            this.zhengqueScale = "0.00%";
        }
    }
}
