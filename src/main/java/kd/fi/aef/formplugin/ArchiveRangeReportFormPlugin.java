/*
 * Drives a modal form where the user picks an archive range for reports: a model, organizations,
 * report forms, an amount unit and a currency. It returns them to the parent as a serialized
 * ArchiveRangeInfo plus a readable description. afterCreateNewData restores the fields from the
 * JSON the parent passes in largesamplejson_tag, and afterBindData can lock every input.
 * Organizations come from a separate member-picker form opened on the org field's button. Its
 * closed callback writes the display names into org and the member list as JSON into orgjson, two
 * fields that must stay in step. Changing the model clears the dependent fields, and the report
 * and currency F7 lists are filtered by the chosen model.
 */
package kd.fi.aef.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.aef.entity.ArchiveRangeInfo;

public class ArchiveRangeReportFormPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {

    /**
     * Field and control keys of the form: ORG holds the joined display names, while ORGJSON holds
     * the serialized member list behind them.
     */
    private static final String MODEL = "model";
    private static final String ORG = "org";
    private static final String ORGJSON = "orgjson";
    private static final String REPORTFORM = "reportform";
    private static final String AMOUNTUNIT = "amountunit";
    private static final String CURRENCY = "currency";

    // fi-aef-formplugin
    private static final String FI_AEF_FORMPLUGIN = "fi-aef-formplugin";

    //组织字段
    private static final String ENTITY = "Entity";

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * The org field is a text field with a button, so its button click goes to click(), which
     * opens the member picker. Report and currency lookups go to beforeF7Select for model
     * filtering.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit org = this.getView().getControl(ORG);
        org.addButtonClickListener(this);
        this.addClickListeners("btnok");

        BasedataEdit reportForm = this.getControl(REPORTFORM);
        reportForm.addBeforeF7SelectListener(this);

        BasedataEdit currency = this.getControl(CURRENCY);
        currency.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter showParam = this.getView().getFormShowParameter();
        // Only a Boolean.TRUE custom parameter makes the form read-only; a missing value or the
        // string "true" leaves it editable. The OK button is disabled too, so a locked form can
        // only be closed without returning data.
        if (Boolean.TRUE.equals(showParam.getCustomParam("enable_archiverange_rpt"))) {
            List<String> fields = new ArrayList<>();
            fields.add(MODEL);
            fields.add(ORG);
            fields.add(REPORTFORM);
            fields.add(AMOUNTUNIT);
            fields.add(CURRENCY);
            fields.add("btnok");
            this.getView().setEnable(Boolean.FALSE, fields.toArray(new String[0]));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        // Only the first entry of the change set is inspected.
        ChangeData changeData = e.getChangeSet()[0];
        switch (key) {
            case MODEL:
                // 选择体系后，清除组织、报表、币别的值
                Object newValue = changeData.getNewValue();
                // Clearing happens only when a new model is chosen, because org, reports and
                // currency all belong to the previous model; setting the model to null leaves them
                // as they are.
                if (newValue != null) {
                    model.setValue(ORG, "");
                    model.setValue(REPORTFORM, "");
                    model.setValue(CURRENCY, "");
                }
                break;
            case ORG:
                // orgjson is emptied whenever org becomes empty, so member JSON from an earlier
                // selection is not passed to the picker or returned.
                if (StringUtils.isEmpty(changeData.getNewValue().toString())) {
                    model.setValue(ORGJSON, "");
                }
                break;
        }
    }

    /**
     *
     * every opening of this form, read from the largesamplejson_tag and set it as the default value
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParam = this.getView().getFormShowParameter();
        // This carries the JSON that getArchiveRangeInfo returned earlier, so reopening the form
        // restores the last selection.
        String largesamplejsonTag = (String) showParam.getCustomParam("largesamplejson_tag");
        if (StringUtils.isNotEmpty(largesamplejsonTag)) {
            ArchiveRangeInfo info = SerializationUtils.fromJsonString(largesamplejsonTag, ArchiveRangeInfo.class);
            if (null == info) {
                return;
            }

            IDataModel model = this.getModel();
            // The model is set before the dependent fields, so any clearing done on a model change
            // cannot wipe the values restored after it.
            model.setValue(MODEL, info.getModelId());

            String orgJson = info.getOrgJson();
            // The JSON is the list of maps that closedCallBack builds, each with id, scope, number
            // and name; only name is used to rebuild the display text.
            List<Map<String, String>> orgList = SerializationUtils.fromJsonString(orgJson, List.class);
            if (null != orgList && !orgList.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                for (Map<String, String> map : orgList) {
                    // "；" 中文的分号，表示join
                    builder.append(map.get("name"));
                    builder.append("；");
                }
                String names = builder.toString();
                // Drops the trailing one-character separator; for example, orgs A and B give
                // "A；B；" and then "A；B".
                model.setValue(ORG, names.substring(0, names.length() - 1));
            }

            // The raw JSON is stored even when no names were derived from it, keeping orgjson
            // exactly as passed.
            model.setValue(ORGJSON, orgJson);

            List<Long> reportIds = info.getReportEntityIds();
            if (null != reportIds && !reportIds.isEmpty()) {
                // The multi-select report field is set from an array of report ids.
                model.setValue(REPORTFORM, reportIds.toArray(new Long[0]));
            }

            // 金额单位
            model.setValue(AMOUNTUNIT, info.getAmountUnit());

            // 币别
            model.setValue(CURRENCY, info.getCurrencyId());
        }
    }

    /**
     * Handles both the OK button and the org field's button, told apart by the control key.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            IDataModel model = this.getModel();
            DynamicObject modelObj = (DynamicObject)model.getValue(MODEL);
            // Collects a label for every missing field, each ending in a full-width comma, so all
            // gaps are reported in one tip rather than one at a time.
            StringBuilder builder = new StringBuilder();
            //报告体系
            if (null == modelObj) {
                builder.append(ResManager.loadKDString("体系，", "ArchiveRangeReportFormPlugin_1",
                        FI_AEF_FORMPLUGIN));
            }
            //组织
            String org = (String)model.getValue(ORG);
            if (StringUtils.isBlank(org)) {
                builder.append(ResManager.loadKDString("组织，", "ArchiveRangeReportFormPlugin_2",
                        FI_AEF_FORMPLUGIN));
            }
            //报表
            DynamicObjectCollection reportform = (DynamicObjectCollection)model.getValue(REPORTFORM);
            if (null == reportform || reportform.isEmpty()) {
                builder.append(ResManager.loadKDString("报表，", "ArchiveRangeReportFormPlugin_3",
                        FI_AEF_FORMPLUGIN));
            }
            //金额单位
            String amountunit = (String)model.getValue(AMOUNTUNIT);
            if (StringUtils.isEmpty(amountunit)) {
                builder.append(ResManager.loadKDString("金额单位，", "ArchiveRangeReportFormPlugin_4",
                        FI_AEF_FORMPLUGIN));
            }
            //币别
            DynamicObject currency = (DynamicObject)model.getValue(CURRENCY);
            if (null == currency) {
                builder.append(ResManager.loadKDString("币别，", "ArchiveRangeReportFormPlugin_5", FI_AEF_FORMPLUGIN));
            }

            String tipMsg = builder.toString();
            if (StringUtils.isNotEmpty(tipMsg)) {
                // 请选择“%s”。
                String kdString = ResManager.loadKDString("请选择“%s”。",
                        "ArchiveRangeReportFormPlugin_0", FI_AEF_FORMPLUGIN);
                // The trailing comma is cut before formatting; for example, a missing model and
                // currency give one message naming both.
                this.getView().showTipNotification(String.format(kdString, tipMsg.substring(0, tipMsg.length() - 1)));
                // Returning here keeps the form open and sends nothing to the parent.
                return;
            }

            // 将设置的参数返回给父页面
            Map<String, String> dataMap = this.getArchiveRangeInfo(); // 回显信息
            this.getView().returnDataToParent(dataMap);

            // 关闭当前页面
            this.getView().close();
        }

        // Clicking the org field's button opens the picker; this is a separate check from the OK
        // branch.
        if (ORG.equals(key)) {
            this.showSelectOrgView();
        }
    }

    /**
     *
     * show the page of select org
     */
    private void showSelectOrgView() {
        // 必须先选择体系
        IDataModel model = this.getModel();
        // The picker is scoped to the model's id, so it cannot open until a model is chosen.
        DynamicObject modelObj = (DynamicObject)model.getValue(MODEL);
        if (null == modelObj) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“体系”。",
                    "ArchiveRangeReportFormPlugin_11", FI_AEF_FORMPLUGIN));
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_mulmemberf7base_tem");
        //"成员选择 - 组织"
        formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织",
                "ArchiveRangeReportFormPlugin_12", FI_AEF_FORMPLUGIN));

        formShowParameter.setParentFormId(this.getView().getFormShowParameter().getFormId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("dimension", "1");
        formShowParameter.setCustomParam("sign", "Entity");
        formShowParameter.setCustomParam("isUpDownBtn", true);
        // The picker receives the model id as a string.
        formShowParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(modelObj.getLong("id")));
        // 传值
        String org = (String)model.getValue(ORG); // 组织名称
        String orgJson = (String)model.getValue(ORGJSON); // 选择组织后存放的json数组
        formShowParameter.setCustomParam("sign", ENTITY);
        // Existing JSON is passed back so the picker can show the current selection. Both org and
        // orgjson must be non-empty; otherwise an empty array opens the picker with nothing
        // selected.
        if (StringUtils.isNotEmpty(org) && StringUtils.isNotEmpty(orgJson)) {
            //带入组织json数组
            formShowParameter.setCustomParam(ENTITY, orgJson);
        } else {
            formShowParameter.setCustomParam(ENTITY, "[]");
        }
        // 监听弹窗的关闭事件
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectmember");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // A null return leaves org and orgjson unchanged, while an empty collection clears both.
        if ("selectmember".equals(actionId) && e.getReturnData() != null) {
            IDataModel model = this.getModel();
            DynamicObjectCollection newdoc = (DynamicObjectCollection)e.getReturnData();

            if (null != newdoc && !newdoc.isEmpty()) {
                List<Map<String, String>> newList = new ArrayList<>(newdoc.size());
                //回显到list成员、主页面
                StringBuilder builder = new StringBuilder();
                // Each selected row supplies mid1, filltypevalue1, mnum1 and mname1, stored as id,
                // scope, number and name. afterCreateNewData reads that same shape back.
                for (DynamicObject object : newdoc) {
                    String name = object.getString("mname1");
                    builder.append(name);
                    builder.append("；");

                    Map<String, String> m = new HashMap<>(4);
                    m.put("id", object.getString("mid1"));
                    m.put("scope", object.getString("filltypevalue1"));
                    m.put("number", object.getString("mnum1"));
                    m.put("name", name);

                    newList.add(m);
                }
                String names = builder.toString();
                // Removes the trailing separator after the last name, the same way
                // afterCreateNewData does.
                model.setValue(ORG, names.substring(0, names.length() - 1));
                model.setValue(ORGJSON, SerializationUtils.toJsonString(newList));
            } else{
                model.setValue(ORG, "");
                model.setValue(ORGJSON, "");
            }
        }
    }

    /**
     *
     * generate the archive range info and set to the return map
     */
    private Map<String, String> getArchiveRangeInfo() {
        // Builds the two-entry return map from fields that click has already checked.
        IDataModel model = this.getModel();
        ArchiveRangeInfo info = new ArchiveRangeInfo();
        // 体系
        DynamicObject modelObj = (DynamicObject)model.getValue(MODEL);
        Long modelId = modelObj.getLong("id");
        info.setModelId(modelId);

        // 组织
        String orgjson = (String)model.getValue(ORGJSON);
        info.setOrgJson(orgjson);

        // 报表
        DynamicObjectCollection reportforms = (DynamicObjectCollection)model.getValue(REPORTFORM);
        List<Long> reportEntityIds = new ArrayList<>();
        StringBuilder rfBuilder = new StringBuilder();
        // The report section of the description starts with its numbered label, followed by the
        // report names joined by full-width semicolons.
        rfBuilder.append(ResManager.loadKDString("（3）报表 ", "ArchiveRangeReportFormPlugin_8", FI_AEF_FORMPLUGIN));
        for (DynamicObject reportform : reportforms) {
            // Each row of the multi-select field wraps the selected report in fbasedataid, which
            // supplies both the id and the name.
            DynamicObject reportEntity = (DynamicObject)reportform.get("fbasedataid");
            Long reportEntityId = reportEntity.getLong("id");
            String name = reportEntity.getString("name");
            // save as id list to the archive info
            reportEntityIds.add(reportEntityId);
            rfBuilder.append(name);
            rfBuilder.append("；");
        }
        // Drops the trailing semicolon after the last report name.
        String reportformStr = rfBuilder.substring(0, rfBuilder.length() - 1);
        info.setReportEntityIds(reportEntityIds);

        // 金额单位
        String amountUnit = (String)model.getValue(AMOUNTUNIT);
        // The combo holds the unit as a string, but the info stores it as an int, so a non-numeric
        // value throws NumberFormatException.
        info.setAmountUnit(Integer.parseInt(amountUnit));
        // 币别
        DynamicObject currency = (DynamicObject)model.getValue(CURRENCY);
        info.setCurrencyId(currency.getLong("id"));

        // Returns the JSON that afterCreateNewData reads when the form reopens, plus the
        // description shown by the parent.
        Map<String, String> dataMap = new HashMap<>(2);
        // set archive_range info with json format
        dataMap.put("largesamplejson_tag", SerializationUtils.toJsonString(info));
        // 归档范围描述
        String archiverangereport = String.format(ResManager.loadKDString("（1）体系【%s】", "ArchiveRangeReportFormPlugin_6",
                FI_AEF_FORMPLUGIN), modelObj.getString("name")) + " "
                + String.format(ResManager.loadKDString("（2）组织【%s】", "ArchiveRangeReportFormPlugin_7",
                FI_AEF_FORMPLUGIN), model.getValue(ORG)) + " " + reportformStr
                // 金额单位：%s
                + String.format(ResManager.loadKDString("（4）金额单位【%s】", "ArchiveRangeReportFormPlugin_9",
                FI_AEF_FORMPLUGIN), this.getAmountUnitName(amountUnit)) + " "
                //币种：%s
                + String.format(ResManager.loadKDString("（5）币种【%s】", "ArchiveRangeReportFormPlugin_10",
                FI_AEF_FORMPLUGIN), currency.getString("name"));

        // 描述最多保留500个字符
        if (archiverangereport.length() > 500) {
            // Long descriptions are cut to 500 characters plus an ellipsis, so the result can be
            // 503 characters long.
            archiverangereport = archiverangereport.substring(0, 500) + "...";
        }
        dataMap.put("archiverangereport", archiverangereport);
        return dataMap;
    }

    /**
     * Resolves the stored amount-unit value to its text through the combo field's property, for
     * use in the description.
     */
    private String getAmountUnitName(String amountUnit) {
        ComboEdit comboEdit = this.getView().getControl(AMOUNTUNIT);
        return ((ComboProp)comboEdit.getProperty()).getItemByName(amountUnit);
    }

    /**
     * Both report and currency lookups are limited to the chosen model; opening either one without
     * a model is cancelled with a tip.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit baseData = (BasedataEdit)e.getSource();
        ListShowParameter f7List = (ListShowParameter)e.getFormShowParameter();
        DynamicObject model = (DynamicObject)this.getModel().getValue(MODEL);
        if (null == model) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“体系”。",
                    "ArchiveRangeReportFormPlugin_11", FI_AEF_FORMPLUGIN));
            e.setCancel(true);
            return;
        }
        Long id = model.getLong("id");
        List<QFilter> filters = new ArrayList<>(2);
        // 报表过滤，根据体系进行过滤
        if (REPORTFORM.equals(baseData.getKey())) {
            filters.add(new QFilter("model.id", "=", id));
            f7List.getListFilterParameter().setQFilters(filters);
        } else if (CURRENCY.equals(baseData.getKey())) {
            // 币别过滤，根据体系过滤且只取明细
            filters.add(new QFilter("model.id", "=", id));
            // Currency lookups also keep only leaf entries.
            filters.add(new QFilter("isleaf", "=", Boolean.TRUE));
            f7List.getListFilterParameter().setQFilters(filters);
        }
    }
}
