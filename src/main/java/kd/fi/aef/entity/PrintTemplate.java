/*
 * Bean for a print template, identified by a name and a number, with a condition held in two
 * forms: expressdesc as plain text and expressjson as a JSON string. It has no logic of its own;
 * the round-trip test serialises a list of these and reads it back through the getter and setter
 * pairs.
 */
package kd.fi.aef.entity;

/**
 * 打印模板及其取值条件
 */
public class PrintTemplate {

    private String templateName;
    private String templateNumber;
    private String expressdesc;
    private String expressjson;

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getExpressdesc() {
        return expressdesc;
    }

    public void setExpressdesc(String expressdesc) {
        this.expressdesc = expressdesc;
    }

    public String getExpressjson() {
        return expressjson;
    }

    public void setExpressjson(String expressjson) {
        this.expressjson = expressjson;
    }
}
