/*
 * Drives a modal dialog where the user lists print templates in an entry grid, each row optionally
 * carrying a filter condition, and returns that list to the calling form. The caller passes the
 * offered templates (key to caption), any earlier selection as JSON, a single legacy template
 * value and the bill type; afterCreateNewData turns these into combo items and grid rows and keeps
 * the bill type and template map in the page cache. The condition field's button opens the
 * aef_condition form, whose result closedCallBack writes back into the current row. On OK,
 * checkData validates the rows and getSelectedValue converts them to PrintTemplate objects for
 * returnDataToParent.
 */
package kd.fi.aef.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.aef.entity.PrintTemplate;

/**
 * 打印模板多选插件
 */
public class PrintTemplateMultiSelect extends AbstractFormPlugin implements ClickListener {
    private static final String TEMPLATENAME = "templatename";
    private static final String TEMPLATENUMBER = "templatenumber";
    private static final String EXPRESSDESC = "expressdesc";
    private static final String EXPRESSJSON = "expressjson";
    private static final String ENTRYENTITY = "entryentity";
    private static final String BILLTYPE = "billtype";

    @Override
    public void initialize() {
        super.initialize();
        // The condition field is a text edit with a button, so its button click arrives in click()
        // under the key "expressdesc" alongside the two toolbar buttons.
        this.addClickListeners("btncancel", "btnok");
        TextEdit caption = getView().getControl(EXPRESSDESC);
        caption.addButtonClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The map keys are the combo values stored in the grid, later copied into templatenumber;
        // the map values are the captions shown in the combo and returned as template names.
        Map<String, String> printsmaplels = (Map<String, String> ) this.getView().getFormShowParameter().getCustomParam("formLs");
        initTemplateCom(printsmaplels);
        String templatelistjson = (String)this.getView().getFormShowParameter().getCustomParam("templatelist");
        String oldprintsmaple = (String)this.getView().getFormShowParameter().getCustomParam("oldprintsmaple");
        // Only a brand-new selection gets a default: the first row's template is preset to the
        // map's first key, which depends on the iteration order of the map the caller passed.
        if (StringUtils.isBlank(templatelistjson) && StringUtils.isBlank(oldprintsmaple) && printsmaplels.size() > 0) {
            this.getModel().setValue(TEMPLATENUMBER, printsmaplels.keySet().iterator().next(), 0);
            this.getModel().setValue(TEMPLATENAME, printsmaplels.keySet().iterator().next(), 0);
        }
        List<PrintTemplate> templateList = new ArrayList<>(2);
        // The page cache holds only strings and outlives this event, so the bill type and the JSON
        // form of the template map are stored here for later events to read.
        this.getPageCache().put(BILLTYPE,(String)this.getView().getFormShowParameter().getCustomParam(BILLTYPE));
        this.getPageCache().put("printsmaplels",SerializationUtils.toJsonString(printsmaplels));

        //获取已经选择的打印模板数据
        if(StringUtils.isNotBlank(templatelistjson)){
            templateList = SerializationUtils.fromJsonStringToList(templatelistjson, PrintTemplate.class);
        }
        //兼容字段上之前设置的模板
        if (StringUtils.isNotBlank(oldprintsmaple)){
            PrintTemplate printTemplate = new PrintTemplate();
            printTemplate.setTemplateName(oldprintsmaple);
            printTemplate.setTemplateNumber(oldprintsmaple);
            printTemplate.setExpressdesc("");
            printTemplate.setExpressjson("");
            templateList.add(printTemplate);
        }
        // With nothing to restore the grid is left as created, apart from the default set above.
        if(templateList.size() > 0){
            DynamicObjectCollection collection = getModel().getEntryEntity(ENTRYENTITY);
            collection.clear();
            for(PrintTemplate printTemplate : templateList){
                DynamicObject row = (DynamicObject)collection.getDynamicObjectType().createInstance();
                // The name field is a combo whose value is the template key, so the number is
                // written to both fields; the caption comes from the combo items.
                row.set(TEMPLATENAME,printTemplate.getTemplateNumber());
                row.set(TEMPLATENUMBER,printTemplate.getTemplateNumber());
                row.set(EXPRESSDESC,printTemplate.getExpressdesc());
                row.set(EXPRESSJSON,printTemplate.getExpressjson());
                collection.add(row);
            }
            getModel().setValue(ENTRYENTITY,collection);
            getView().updateView(ENTRYENTITY);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        switch (((Control)evt.getSource()).getKey()) {
            case "btncancel":
                this.getView().close();
                break;
            case "btnok":
                // A non-blank message blocks the return, and the dialog stays open so the user can
                // correct the rows.
                String errMessage = checkData();
                if (StringUtils.isNotBlank(errMessage)) {
                    getView().showTipNotification(errMessage);
                    return;
                }
                Object value = getSelectedValue();
                this.getView().returnDataToParent(value);
                this.getView().close();
                break;
            case "expressdesc":
                //账表类型不能设置取值条件
                String billtype = this.getPageCache().get(BILLTYPE);
                // Report-type bills are refused before the condition dialog opens, so rows for
                // them can only keep an empty condition.
                if ("gl_rpt_generalledger".equals(billtype) || "gl_rpt_subledger".equals(billtype) ||
                        "gl_rpt_subsidiaryledger".equals(billtype) || "cas_bankjournalformrpt".equals(billtype) ||
                        "cas_cashjournalformrpt".equals(billtype) || "fa_rpt_card".equals(billtype)){
                    getView().showTipNotification(ResManager.loadKDString("账表类型归档不能设置模板的取值条件。","PrintTemplateMultiSelect_3","fi-aef-formplugin",new Object[0]));
                    return;
                }
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("aef_condition");
                int rowIndex =getModel().getEntryCurrentRowIndex(ENTRYENTITY);
                showParameter.getCustomParams().put(BILLTYPE,billtype);
                // The current row's condition JSON is passed in so the condition form can start
                // from the existing condition.
                showParameter.getCustomParams().put(EXPRESSJSON,getModel().getValue(EXPRESSJSON,rowIndex));
                // The action id EXPRESSDESC is what routes the dialog's result to the matching
                // case in closedCallBack.
                showParameter.setCloseCallBack(new CloseCallBack(this, EXPRESSDESC));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnValue = closedCallBackEvent.getReturnData();
        // A null return means the condition dialog was closed without data, and the row keeps its
        // previous condition.
        if(returnValue == null) {
            return;
        }
        IDataModel model = getModel();
        switch (closedCallBackEvent.getActionId()) {
            case EXPRESSDESC:
                // The row written is whichever grid row is current when the dialog closes.
                int rowIndex =getModel().getEntryCurrentRowIndex(ENTRYENTITY);
                Map<String,String> dataMap = (Map<String,String>)returnValue;
                String expressdesc = dataMap.get(EXPRESSDESC);
                String expressjson = dataMap.get(EXPRESSJSON);
                model.setValue(EXPRESSDESC,expressdesc,rowIndex);
                model.setValue(EXPRESSJSON,expressjson,rowIndex);
                break;
            default:
                break;
        }

    }
    private void initTemplateCom(Map<String, String> printsmaplels) {
        // With a null or empty map the combo keeps whatever items it was designed with.
        if((printsmaplels == null || printsmaplels.size() == 0))
            return;
        ComboEdit comboEdit = this.getView().getControl(TEMPLATENAME);
        List<ComboItem> itemList = new ArrayList<>(2);
        Iterator<Map.Entry<String, String>> it = printsmaplels.entrySet().iterator();
        ComboItem item;
        while(it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            item = new ComboItem();
            item.setValue(entry.getKey());
            item.setCaption(new LocaleString(entry.getValue()));
            itemList.add(item);
        }
        comboEdit.setComboItems(itemList);
    }

    /**
     * Returns null when all rows pass, otherwise the messages joined by a full-width semicolon and
     * ending in a full stop.
     */
    private String checkData() {
        List<String> errmessages = new ArrayList<>(2);
        DynamicObjectCollection collection = getModel().getEntryEntity(ENTRYENTITY);
        int i = 1;
        Map<String,String> printsmaplels = SerializationUtils.fromJsonString(this.getPageCache().get("printsmaplels"),Map.class);
        // Rows whose condition is blank act as the catch-all; more than one makes the check stop
        // at once with a single message.
        List<DynamicObject> blankdyns = collection.stream().filter(row -> StringUtils.isBlank(row.getString(EXPRESSDESC))).collect(Collectors.toList());
        if (blankdyns.size() > 1){
            errmessages.add(ResManager.loadKDString("最多只能配置一行没有过滤条件的数据","PrintTemplateMultiSelect_1","fi-aef-formplugin",new Object[0]));
            return String.join("；",errmessages) + "。";
        }
        for (int j=0;j <collection.size();j++) {
            DynamicObject dynamicObject = collection.get(j);
            String templatename = printsmaplels.get(dynamicObject.getString(TEMPLATENAME));
            String templatenumber = dynamicObject.getString(TEMPLATENUMBER);
            String expressdesc = dynamicObject.getString(EXPRESSDESC);
            // A blank condition is allowed only on the last row or when there is a single row. For
            // example, with three rows and a blank condition on row 2, i is 2 and size is 3, so
            // the message is added and the loop stops.
            if (StringUtils.isBlank(expressdesc) && (collection.size() != i && collection.size() != 1)){
                errmessages.add(String.format(ResManager.loadKDString("没有过滤条件的数据应配置在最后一行","PrintTemplateMultiSelect_2","fi-aef-formplugin",new Object[0]),i));
                break;
            }
            // The stored key is looked up again in the map the caller offered; a key the caller no
            // longer offers yields no name and the row is reported by its 1-based number.
            if (StringUtils.isBlank(templatename) || StringUtils.isBlank(templatenumber)) {
                errmessages.add(String.format(ResManager.loadKDString("第%s行打印模板无效，请检查该模板是否已废弃","PrintTemplateMultiSelect_0","fi-aef-formplugin",new Object[0]),i));
            }
            i++;
        }
        if (errmessages.size()>0){
            return String.join("；",errmessages) + "。";
        }
        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        IDataModel model = getModel();
        // Only the first change in the set is read, so the row index comes from that single
        // change.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (key) {
            case TEMPLATENAME:
                // Choosing a template copies its key into the number field, keeping the two in
                // step.
                model.setValue(TEMPLATENUMBER,model.getValue(TEMPLATENAME,rowIndex),rowIndex);
                break;
            case EXPRESSDESC:
                // Clearing the description also clears the condition JSON, so a row with no
                // visible condition never returns a hidden condition.
                if(StringUtils.isBlank(model.getValue(EXPRESSDESC,rowIndex))){
                    model.setValue(EXPRESSJSON,"",rowIndex);
                }
                break;
            default:
                break;
        }
    }
    private List<PrintTemplate> getSelectedValue(){
        List<PrintTemplate> returnList = new ArrayList<>(8);
        DynamicObjectCollection collection = getModel().getEntryEntity(ENTRYENTITY);
        Map<String,String> printsmaplels = SerializationUtils.fromJsonString(this.getPageCache().get("printsmaplels"),Map.class);
        for (DynamicObject dynamicObject : collection){
            PrintTemplate printTemplate = new PrintTemplate();
            // The returned name is the caption from the cached map rather than the stored key,
            // while the number keeps the key.
            printTemplate.setTemplateName(printsmaplels.get(dynamicObject.getString(TEMPLATENAME)));
            printTemplate.setTemplateNumber(dynamicObject.getString(TEMPLATENUMBER));
            printTemplate.setExpressdesc(dynamicObject.getString(EXPRESSDESC));
            printTemplate.setExpressjson(dynamicObject.getString(EXPRESSJSON));
            returnList.add(printTemplate);
        }
        return returnList;
    }
}
