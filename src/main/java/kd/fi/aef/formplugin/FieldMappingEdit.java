/*
 * Edits a mapping between the fields of one source bill type and archive field identifiers, held
 * as rows of the entry grid "entryentity". Choosing a bill type in propertyChanged fills the grid
 * with preset rows through buildentry and buildDyn. Clicking the fieldname control opens a modal
 * chooser, and the rows picked there come back through closedCallBack and parseClosedCallBackInfo
 * as non-preset rows. Deletion is routed to deleteField instead of the standard entry delete, and
 * beforeDoOperation checks each row and the bill type's uniqueness before a save goes ahead. Every
 * grid change ends with updateEntryCache followed by updateView so the client shows the rebuilt
 * rows.
 */
package kd.fi.aef.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.aef.common.util.BizParamUtils;

public class FieldMappingEdit extends AbstractBillPlugIn {
    /**
     * Property keys on the form and its entry rows. BILLTYPE and FIELDNAME are also used as switch
     * case labels, so they must stay compile-time String constants.
     */
    public static final String BILLTYPE = "billtype";
    public static final String FIELDNAME = "fieldname";
    public static final String FIELDNUMBER = "fieldnumber";
    public static final String XMLFILED = "xmlfiled";
    public static final String ISSYSPRESET = "issyspreset";
    public static final String ENTRYENTITY = "entryentity";
    public static final String FIELDTYPE = "fieldtype";
    public static final String DISPLAYPROP = "displayprop";


    /**
     * Each getter returns a label loaded through ResManager under its own resource key, and
     * buildentry uses it as the fieldname text of preset rows. Because these are methods rather
     * than constants, the text is resolved each time a row is built.
     */
    private String getORG_CN(){return ResManager.loadKDString("组织","FieldMappingEdit_4","fi-aef-formplugin");}
    private String getPERIOD_CN(){return ResManager.loadKDString("期间","FieldMappingEdit_5","fi-aef-formplugin");}
    private String getBILLNO_CN(){return ResManager.loadKDString("凭证号","FieldMappingEdit_6","fi-aef-formplugin");}
    private String getATTACHMENT_CN(){return ResManager.loadKDString("附件数","FieldMappingEdit_7","fi-aef-formplugin");}
    private String getVOUCHERTYPE_CN(){return ResManager.loadKDString("凭证类型","FieldMappingEdit_8","fi-aef-formplugin");}
    private String getCURRENCY_CN(){return ResManager.loadKDString("币别","FieldMappingEdit_9","fi-aef-formplugin");}
    private String getVDESCRIPTION_CN(){return ResManager.loadKDString("摘要","FieldMappingEdit_10","fi-aef-formplugin");}
    private String getDEBITLOCAMOUNT_CN(){return ResManager.loadKDString("借方金额","FieldMappingEdit_11","fi-aef-formplugin");}
    private String getCREDITLOCAMOUNT_CN(){return ResManager.loadKDString("贷方金额","FieldMappingEdit_12","fi-aef-formplugin");}
    private String getAUDITING_CN(){return ResManager.loadKDString("审核人","FieldMappingEdit_13","fi-aef-formplugin");}
    private String getCREATER_CN(){return ResManager.loadKDString("制单人","FieldMappingEdit_14","fi-aef-formplugin");}


    private String getBILLCODE_CN(){return ResManager.loadKDString("单据编号","FieldMappingEdit_15","fi-aef-formplugin");}

    private String getASSETCODE_CN(){return ResManager.loadKDString("资产编码","FieldMappingEdit_20","fi-aef-formplugin");}
    private String getASSETNAME_CN(){return ResManager.loadKDString("资产名称","FieldMappingEdit_21","fi-aef-formplugin");}
    private String getASSETTYPE_CN(){return ResManager.loadKDString("资产类别","FieldMappingEdit_22","fi-aef-formplugin");}
    private String getUSEDEPT_CN(){return ResManager.loadKDString("使用部门","FieldMappingEdit_23","fi-aef-formplugin");}
    private String getUSESTARTTIME_CN(){return ResManager.loadKDString("开始使用日期","FieldMappingEdit_24","fi-aef-formplugin");}
    private String getDEPRECIATION_CN(){return ResManager.loadKDString("折旧方法","FieldMappingEdit_25","fi-aef-formplugin");}
    private String getORIGINALVALUE_CN(){return ResManager.loadKDString("原值","FieldMappingEdit_26","fi-aef-formplugin");}
    private String getRECNAME_CN(){return ResManager.loadKDString("收款人名称","FieldMappingEdit_27","fi-aef-formplugin");}
    private String getRECNO_CN(){return ResManager.loadKDString("收方账号","FieldMappingEdit_28","fi-aef-formplugin");}
    private String getRECBANKNAME_CN(){return ResManager.loadKDString("收方开户银行名称","FieldMappingEdit_29","fi-aef-formplugin");}
    private String getACCNO_CN(){return ResManager.loadKDString("付方账号","FieldMappingEdit_30","fi-aef-formplugin");}
    private String getBANKNAME_CN(){return ResManager.loadKDString("付方开户银行名称","FieldMappingEdit_31","fi-aef-formplugin");}
    private String getBIZDATE_CN(){return ResManager.loadKDString("交易日期","FieldMappingEdit_32","fi-aef-formplugin");}
    private String getAMOUNT_CN(){return ResManager.loadKDString("金额","FieldMappingEdit_33","fi-aef-formplugin");}
    private String getREMARKS_CN(){return ResManager.loadKDString("备注","FieldMappingEdit_34","fi-aef-formplugin");}
    private String getDESCRIPTION_CN(){return ResManager.loadKDString("摘要","FieldMappingEdit_35","fi-aef-formplugin");}
    private String getDETAILID_CN(){return ResManager.loadKDString("明细流水号","FieldMappingEdit_36","fi-aef-formplugin");}
    private String getVALIDCODE_CN(){return ResManager.loadKDString("验证码","FieldMappingEdit_37","fi-aef-formplugin");}
    private String getRECEIPTNO_CN(){return ResManager.loadKDString("电子回单号","FieldMappingEdit_38","fi-aef-formplugin");}
    private String getACCNAME_CN(){return ResManager.loadKDString("付款人名称","FieldMappingEdit_39","fi-aef-formplugin");}

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click() would never see the fieldname control and the chooser
        // could not open.
        this.addClickListeners("fieldname");
        addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 点击删除按钮前，删除字段行，原来的删除操作取消
        if (args.getSource() instanceof DeleteEntry) {
            deleteField();
            args.setCancel(true);
        }
        // 保存操作，校验分录字段配置
        if (args.getSource() instanceof Save) {
            // 非预置字段最多10条
            DynamicObjectCollection dyns = getModel().getEntryEntity(ENTRYENTITY);
            // Counts rows with issyspreset false. Preset rows built by buildDyn never count toward
            // the limit checked after the loop.
            int fieldcnt = 0;
            // The loop does not stop at the first bad row, so every failing row raises its own tip
            // and cancels the save.
            for (int i = 0; i < dyns.size(); i++) {
                DynamicObject dynamicObject = dyns.get(i);
                if (!dynamicObject.getBoolean(ISSYSPRESET)) {
                    fieldcnt += 1;
                }
                // 校验XMLFILED字段是否合法

                String xmlField = dynamicObject.getString("xmlfiled");
                // Rows inserted by parseClosedCallBackInfo never get an xmlfiled value, so
                // validateStr rejects them until one is entered.
                if(! validateStr(xmlField)){
                    String mString = String.format(ResManager
                            .loadKDString("第%s行分录归档字段标识不合法。", "FieldMappingEdit_19", "fi-aef-formplugin"),i+1);
                    this.getView().showTipNotification(mString);
                    args.setCancel(true);
                }

                // Rows of field type "3" must carry an archive property. buildentry always gives
                // its preset type-"3" rows "1" or "2", so in practice only rows from the chooser
                // can fail here.
                if ("3".equals(dynamicObject.getString(FIELDTYPE)) && StringUtils.isBlank(dynamicObject.getString(DISPLAYPROP))) {
                    String mString = String.format(ResManager
                            .loadKDString("第%s行分录基础资料\u201C归档属性\u201D不能为空。", "FieldMappingEdit_16", "fi-aef-formplugin"),i+1);
                    this.getView().showTipNotification(mString);
                    args.setCancel(true);
                }
            }
            // The limit is strict: exactly ten non-preset rows still saves, while eleven cancels
            // the save.
            if (fieldcnt > 10) {
                String mString = ResManager
                        .loadKDString("非预置字段数量不能超过十个。", "FieldMappingEdit_18", "fi-aef-formplugin");
                this.getView().showTipNotification(mString);
                args.setCancel(true);
            }
            // 配置过的单据不能重复配置
            DynamicObject billdyn = (DynamicObject) getModel().getValue(BILLTYPE);
            // With no bill type there is nothing to compare; the required-field check reports it.
            if (billdyn == null) {
                return;
            }
            QFilter qFilter = new QFilter(BILLTYPE, "=", billdyn.get("id"));
            String entityname = this.getModel().getDataEntity().getDataEntityType().getName();
            Long id = (Long) this.getModel().getValue("id");
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityname, "id", qFilter.toArray());
            if (dynamicObject != null) {
                // The message is left null when the record found is the one being saved (same id).
                // Saving an existing record again is therefore allowed, and only a different
                // record with this bill type blocks the save.
                String message = id.longValue() == dynamicObject.getLong("id") ? null
                        : String.format(ResManager.loadKDString("单据类型为%s的字段配置已存在，不能重复配置。", "FieldMappingEdit_2", "fi-aef-formplugin"),
                        billdyn.getString("name"));
                if(StringUtils.isNotEmpty(message)) {
                    this.getView().showTipNotification(message);
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }



    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        switch (key) {
            case BILLTYPE:
                // A chosen bill type drives the record's number and name and rebuilds the grid; a
                // cleared one empties the grid.
                if(StringUtils.isNotBlank(model.getValue(BILLTYPE))){
                    DynamicObject bill = (DynamicObject) model.getValue(BILLTYPE);
                    String billtype = bill.getString("number");
                    String billname = bill.getString("name");
                    // The record's number and name are copied from the bill type's, so they always
                    // follow the selection.
                    model.setValue("number",billtype);
                    model.setValue("name",billname);
                    // Rebuilding discards every existing row, including ones added through the
                    // chooser.
                    buildentry(billtype);
                }else {
                    // Clearing the rows and then refreshing the cache and the view keeps the
                    // client grid in step with the emptied model.
                    DynamicObjectCollection entryColl = getModel().getEntryEntity(ENTRYENTITY);
                    getModel().getEntryEntity(ENTRYENTITY).clear();
                    getModel().updateEntryCache(entryColl);
                    this.getView().updateView(ENTRYENTITY);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Clears the grid, then adds preset rows: fixed lists for three known bill types, or rows
     * derived from entity metadata for any other type.
     */
    private void buildentry(String billtype){
        DynamicObjectCollection entryColl = getModel().getEntryEntity(ENTRYENTITY);
        DynamicObjectType entryType = getModel().getEntryEntity(ENTRYENTITY).getDynamicObjectType();

        getModel().getEntryEntity(ENTRYENTITY).clear();
        // 参数依次为：字段名称、字段标识、归档字段标识、字段类型、归档属性
        if("fa_card_fin".equals(billtype)) {
            // Every branch starts with the same id row, so each mapping carries the source id as
            // billid.
            this.buildDyn(entryColl,entryType,"id","id","billid","1","");
            // The org field appears twice, with display property "1" under voucherorgnumber and
            // "2" under voucherorgname, so one source field feeds two archive fields.
            this.buildDyn(entryColl,entryType,getORG_CN(),"org","voucherorgnumber","3","1");
            this.buildDyn(entryColl,entryType,getORG_CN(),"org","voucherorgname","3","2");
            this.buildDyn(entryColl,entryType,getPERIOD_CN(),"period","period","3","1");
            this.buildDyn(entryColl, entryType, getASSETCODE_CN(),"realcard","assetcode","3","1");
            this.buildDyn(entryColl, entryType, getASSETNAME_CN(),"realcard.assetname","assetname","1","");
            this.buildDyn(entryColl, entryType, getASSETTYPE_CN(),"realcard.assetcat","assettype","3","2");
            this.buildDyn(entryColl, entryType, getUSEDEPT_CN(),"realcard.headusedept","usedept","3","2");
            this.buildDyn(entryColl, entryType, getUSESTARTTIME_CN(),"realcard.usedate","usestarttime","5","");
            this.buildDyn(entryColl, entryType, getDEPRECIATION_CN(),"depremethod","depreciation","3","2");
            this.buildDyn(entryColl, entryType, getORIGINALVALUE_CN(),"originalval","originalvalue","2","");
            this.buildDyn(entryColl, entryType, getCURRENCY_CN(),"basecurrency","currency","3","1");
        }else if("gl_voucher".equals(billtype)){
            this.buildDyn(entryColl,entryType,"id","id","billid","1","");
            this.buildDyn(entryColl,entryType,getORG_CN(),"org","voucherorgnumber","3","1");
            this.buildDyn(entryColl,entryType,getORG_CN(),"org","voucherorgname","3","2");
            this.buildDyn(entryColl,entryType,getPERIOD_CN(),"period","period","3","1");
            this.buildDyn(entryColl, entryType, getBILLNO_CN(),"billno","vouchernum","1","");
            this.buildDyn(entryColl, entryType, getATTACHMENT_CN(),"attachment","attachnum","1","");
            this.buildDyn(entryColl, entryType, getVOUCHERTYPE_CN(),"vouchertype","vouchertype","3","2");
            this.buildDyn(entryColl, entryType, getCURRENCY_CN(),"localcur","currency","3","1");
            this.buildDyn(entryColl, entryType, getVDESCRIPTION_CN(),"vdescription","desc","1","");
            this.buildDyn(entryColl, entryType, getDEBITLOCAMOUNT_CN(),"debitlocamount","totaldebitloc","2","");
            this.buildDyn(entryColl, entryType, getCREDITLOCAMOUNT_CN(),"creditlocamount","totalcreditloc","2","");
            this.buildDyn(entryColl, entryType, getAUDITING_CN(),"auditor","auditing","3","2");
            this.buildDyn(entryColl, entryType, getCREATER_CN(),"submitter","creater","3","2");
        }else if("bei_elecreceipt".equals(billtype)){
            this.buildDyn(entryColl,entryType,"id","id","billid","1","");
            this.buildDyn(entryColl,entryType,getRECNAME_CN(),"recname","payeename","1","");
            this.buildDyn(entryColl,entryType,getRECNO_CN(),"recno","payeeaccount","1","");
            this.buildDyn(entryColl,entryType,getRECBANKNAME_CN(),"recbankname","payeebank","1","");
            this.buildDyn(entryColl,entryType,getACCNO_CN(),"accno","paymentaccount","1","");
            this.buildDyn(entryColl,entryType,getACCNAME_CN(),"accname","paymentname","1","");
            this.buildDyn(entryColl,entryType,getBANKNAME_CN(),"bankname","paymentbank","1","");
            this.buildDyn(entryColl,entryType,getBIZDATE_CN(),"bizdate","tradedate","5","");
            this.buildDyn(entryColl,entryType,getAMOUNT_CN(),"amount","amount","2","");
            this.buildDyn(entryColl,entryType,getREMARKS_CN(),"remarks","desc","1","");
            this.buildDyn(entryColl,entryType,getDESCRIPTION_CN(),"description","postscript","1","");
            this.buildDyn(entryColl,entryType,getDETAILID_CN(),"detailid","tradeid","1","");
            this.buildDyn(entryColl,entryType,getCURRENCY_CN(),"currency","currency","3","2");
            this.buildDyn(entryColl,entryType,getRECEIPTNO_CN(),"receiptno","tradenumber","1","");
        }else {
            // This branch assumes the bill type names a bill entity, because the metadata is cast
            // to BillEntityType to read its bill-number field.
            MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(billtype);
            String billfield = ((BillEntityType)srcEntityType).getBillNo();
            Map<String, String> billType2ArchiveOrgCfgFieldMap = BizParamUtils.getBillType2ArchiveOrgCfgFieldMap(Collections.singleton(billtype));
            // A configured archive org field takes priority. For example, when the map has no
            // entry for this bill type, the entity's main org field is used instead.
            String orgField = billType2ArchiveOrgCfgFieldMap.get(billtype)==null ? srcEntityType.getMainOrg():billType2ArchiveOrgCfgFieldMap.get(billtype);
            this.buildDyn(entryColl,entryType,"id","id","billid","1","");
            this.buildDyn(entryColl,entryType,getBILLCODE_CN(),billfield,"billcode","1","");
            this.buildDyn(entryColl,entryType,getORG_CN(),orgField,"voucherorgnumber","3","1");
            this.buildDyn(entryColl,entryType,getORG_CN(),orgField,"voucherorgname","3","2");
            // Only these two bill types also get a period row in the generic branch.
            if("cas_balanceadjust".equals(billtype) || "cas_bankstatement".equals(billtype)){
                this.buildDyn(entryColl,entryType,getPERIOD_CN(),"period","period","3","1");
            }
        }
        // The rows were added straight to the collection, so the cache and the view are refreshed
        // here to make them show up.
        getModel().updateEntryCache(entryColl);
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * The varargs are positional: args[0] to args[4] become fieldname, fieldnumber, xmlfiled,
     * fieldtype and displayprop, and fewer than five arguments throws
     * ArrayIndexOutOfBoundsException. Every row built here is marked preset, which shields it from
     * deleteField and from the ten-row limit.
     */
    private void buildDyn(DynamicObjectCollection entryColl,DynamicObjectType entryType,String... args){
        DynamicObject entryObj = new DynamicObject(entryType);
        entryObj.set("fieldname", args[0]);
        entryObj.set("fieldnumber", args[1]);
        entryObj.set("xmlfiled", args[2]);
        entryObj.set("fieldtype", args[3]);
        entryObj.set("displayprop", args[4]);
        entryObj.set("issyspreset", true);
        entryColl.add(entryObj);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the fieldname control is routed; any other click key falls through and does
        // nothing.
        String key = ((Control) evt.getSource()).getKey();
        switch (key){
            case FIELDNAME:
                // 选择字段
                chooseField();
                break;
            default:
                break;
        }

    }

    /**
     * Removes the selected rows that are not preset and counts the preset ones it skips, so it can
     * warn when nothing could be deleted.
     */
    private void deleteField(){
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entity = getModel().getEntryEntity(ENTRYENTITY);
        int presetCount =0;
        if (selectRows != null && selectRows.length >0) {
            // Walking backward keeps the lower indices valid after each removal when the selection
            // is in ascending order. For example, with selection [1,3], row 3 is removed before
            // row 1; going forward, removing row 1 first would make index 3 point at the old row
            // 4.
            for (int i = selectRows.length - 1; i >= 0; i--) {
                DynamicObject dynamicRow = entity.get(selectRows[i]);
                if(dynamicRow.getBoolean(ISSYSPRESET)){
                    presetCount ++;
                }else {
                    entity.remove(selectRows[i]);
                }
            }
        }
        getModel().updateEntryCache(entity);
        this.getView().updateView(ENTRYENTITY);
        // The tip appears only when every selected row was preset. For a non-null empty selection
        // both counts are zero, so the tip is shown then too.
        if((selectRows != null) && (presetCount == selectRows.length)){
            this.getView().showTipNotification(ResManager.loadKDString("预置数据不能被删除。","FieldMappingEdit_0","fi-aef-formplugin"),3000);
        }
    }


    /**
     * Opens the aef_field_choose form as a modal, passing the bill type number and the current row
     * index. The reply is handled by closedCallBack under the action id
     * "field_choose_close_call_back".
     */
    private void chooseField() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("aef_field_choose");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        IDataModel model = this.getModel();
        int index = model.getEntryCurrentRowIndex(ENTRYENTITY);
        DynamicObject billtype = (DynamicObject) model.getValue(BILLTYPE);
        // The double negation means the chooser opens only when a bill type has been chosen;
        // otherwise the user gets a tip and nothing opens.
        if(!StringUtils.isNotBlank(billtype)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“单据类型”,再配置单据字段。","FieldMappingEdit_1","fi-aef-formplugin"),2000);
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("billnumber",billtype.get("number"));
        // 传入当前选中行的行号
        map.put("index",index);
        parameter.setCustomParams(map);
        parameter.setCloseCallBack(new CloseCallBack(this, "field_choose_close_call_back"));
        this.getView().showForm(parameter);
    }
    /**
     * 关闭回调方法
     * @param closedCallBackEvent 关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A null return means the chooser closed without a selection, and in that case the grid is
        // left untouched.
        if(returnData == null){
            return;
        }
        // Routes by the action id set in chooseField; other ids are ignored.
        switch (actionId) {
            case "field_choose_close_call_back":
                parseClosedCallBackInfo(returnData);
                break;
            default:
                break;
        }
    }
    /**
     * 解析返回信息并赋值给界面字段
     * @param returnData 返回数据
     */
    private void parseClosedCallBackInfo(Object returnData) {
        // Expects a list of maps whose string values are fieldname, fieldnumber, fieldtype,
        // displayprop and index. Any other shape fails at the cast or when the values are read.
        ArrayList<HashMap<String,String>> returnParams = (ArrayList) returnData;
        DynamicObjectType entryType = getModel().getEntryEntity(ENTRYENTITY).getDynamicObjectType();
        DynamicObjectCollection entryColl = getModel().getEntryEntity(ENTRYENTITY);
        // The current row is the one whose fieldname was clicked. It is removed so the chosen
        // fields replace it, and when the grid is empty nothing is removed.
        if(CollectionUtils.isNotEmpty(entryColl)){
            entryColl.remove(getModel().getEntryCurrentRowIndex(ENTRYENTITY));
        }
        for(HashMap<String,String> returnParam:returnParams){
            DynamicObject entryObj = new DynamicObject(entryType);
            entryObj.set("fieldname", returnParam.get("fieldname"));
            entryObj.set("fieldnumber", returnParam.get("fieldnumber"));
            entryObj.set("fieldtype", returnParam.get("fieldtype"));
            entryObj.set("displayprop", returnParam.get("displayprop"));
            entryObj.set("issyspreset", false);
            // Integer.parseInt throws on a non-numeric index, and an index beyond the list size
            // throws from add. If several maps carry the same index, each later insert lands
            // before the earlier ones, so they appear in reverse order.
            entryColl.add(Integer.parseInt(returnParam.get("index")),entryObj);
        }
        // 更新分录数据缓存
        getModel().updateEntryCache(entryColl);
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     *   字段符合规则，返回true，不符合，返回false
     * @param str  要校验的字段
     * @return
     */
    private static boolean validateStr(String str) {
        if (str == null || str.isEmpty()) {
            return false; // 空字符串或null不符合规则
        }
        // The first character must be an ASCII letter, and the rest may be only letters, digits or
        // underscores. For example, "bill_id2" passes, while "2id" and "bill-id" fail.
        String regex = "^[a-zA-Z][\\w]*$";
        return str.matches(regex);
    }

}
