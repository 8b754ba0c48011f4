/*
 * Bean that describes a report archive range: a model id, the organisations as raw JSON text, the
 * report ids, an amount unit and a currency id. All fields are boxed and start as null, and
 * nothing here validates them. The run test builds it from a scheme entry's JSON with
 * SerializationUtils.fromJsonString, which relies on the setters.
 */
package kd.fi.aef.entity;

import java.util.List;

/**
 * 报表归档范围：体系、组织、报表、金额单位、币别
 */
public class ArchiveRangeInfo {

    private Long modelId;
    /**
     * Kept as unparsed JSON text; the run test reads it as a JSON array and counts its elements.
     */
    private String orgJson;
    private List<Long> reportEntityIds;
    private Integer amountUnit;
    private Long currencyId;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getOrgJson() {
        return orgJson;
    }

    public void setOrgJson(String orgJson) {
        this.orgJson = orgJson;
    }

    public List<Long> getReportEntityIds() {
        return reportEntityIds;
    }

    public void setReportEntityIds(List<Long> reportEntityIds) {
        this.reportEntityIds = reportEntityIds;
    }

    public Integer getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(Integer amountUnit) {
        this.amountUnit = amountUnit;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }
}
