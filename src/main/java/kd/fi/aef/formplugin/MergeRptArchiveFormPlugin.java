/*
 * Archives consolidated-report data from a form. The user picks a model (体系), organizations
 * through a modal multi-member selector, reports, amount unit, currency, scenario, fiscal year and
 * periods. On confirmation these choices are validated and packed into an OperateOption, and the
 * "fi_archive" operation on a new "aef_archive" object runs on a background pool thread. The
 * worker and the form share state through a distributed cache whose keys start with a per-run page
 * id; the id itself lives in the page cache. Progress-bar ticks poll those keys to update the
 * count labels, and once the run is finished they show the result, clear the keys and re-enable
 * the archive button.
 */
package kd.fi.aef.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.fi.aef.cache.CacheHelper;
import kd.fi.aef.cache.CacheModule;
import kd.fi.aef.cache.DistributeCache;
import kd.fi.aef.common.util.ContextUtil;
import kd.fi.aef.entity.ArchiveRangeInfo;
import kd.fi.aef.entity.Task;

/**
 * @Description 「合并报表」报表归档
 */
public class MergeRptArchiveFormPlugin extends AbstractFormPlugin implements ClickListener, ProgresssListener,
    BeforeF7SelectListener {
    private final static Log logger = LogFactory.getLog(MergeRptArchiveFormPlugin.class);
    /**
     * Static, so all instances of this form share one pool of two threads, and archive runs beyond
     * two wait in its queue.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("fi/aef/MergeRptArchiveFormPlugin", 2);
    /**
     * A distributed cache rather than the page cache, because the archive task writes its finish
     * flag on a pool thread while onProgress reads it on later requests of the view.
     */
    private final DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.archive);
   private final static String MODEL="model";
   private final static String ORG="org";
   /**
    * ORG holds only the display names joined by "；"; ORG_JSON holds the JSON list of
    * id/scope/number/name maps built in closedCallBack, and getOperateOption sends only ORG_JSON.
    */
   private final static String ORG_JSON="orgjson";
   private final static String REPORT_FORM="reportform";
   private final static String AMOUNT_UNIT="amountunit";
   private final static String CURRENCY="currency";
    private static final String FI_AEF_FORMPLUGIN = "fi-aef-formplugin";
    /**
     * Option variable used as an error channel: getOperateOption sets it and returns early on the
     * first missing input, and confirmCallBack shows it and stops before starting any task.
     */
    private static final String MSG="msg";
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Opening the form is tied to the same permission item that checkPermission tests before
        // archiving.
        e.getFormShowParameter().setPermissionItemId("/=N=NAA4+3V2");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The organization field is a text box with a button; the click opens the custom member
        // selector in showSelectOrgView instead of a standard F7 list.
        TextEdit org = getView().getControl(ORG);
        org.addButtonClickListener(this);

        BasedataEdit reportForm = getControl(REPORT_FORM);
        reportForm.addBeforeF7SelectListener(this);

        BasedataEdit currency = getControl(CURRENCY);
        currency.addBeforeF7SelectListener(this);

        // Scenario, fiscal year and period lookups go through beforeF7Select too, where they are
        // narrowed to the chosen model.
        BasedataEdit bcmSceneBase = getView().getControl("bcmscene");
        bcmSceneBase.addBeforeF7SelectListener(this);

        BasedataEdit bcmFyBase = getView().getControl("bcmfy");
        bcmFyBase.addBeforeF7SelectListener(this);

        BasedataEdit bcmPeriodBase = getView().getControl("bcmperiod");
        bcmPeriodBase.addBeforeF7SelectListener(this);

        // The archive button only leads to a permission check and a confirm box; the work starts
        // in confirmCallBack.
        addClickListeners("doarchive");

        // Once bar.start() runs in confirmCallBack, each timer tick of this bar calls onProgress.
        ProgressBar bar = getView().getControl("progressbarap");
        bar.addProgressListener(this);
    }

    /**
     * The progress labels stay hidden until a run starts; setPage(false) shows them and
     * setPage(true) hides them again.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //隐藏进度条
        getView().setVisible(false, "processlable", "leftbrackets", "hasarchievecount",
            "percent", "allcount", "rightbrackets");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty()
            .getName();
        IDataModel model = getModel();
        // Only the first entry of the change set is read, so a batch change to several rows reacts
        // only to the first one.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        switch (key) {
            case MODEL:
                // Dependent fields are cleared only when a new model is chosen, not when the model
                // is cleared. Every dependent lookup is filtered by model id, so values from
                // another model would no longer match.
                if (Objects.nonNull(newValue)) {
                    model.setValue(ORG, "");
                    model.setValue(REPORT_FORM, "");
                    model.setValue(CURRENCY, "");
                    model.setValue("bcmscene", "");
                    model.setValue("bcmfy", "");
                    model.setValue("bcmperiod", "");
                    break;
                }
                break;
            case "bcmscene":
                if (Objects.nonNull(newValue)) {
                    // Periods are limited to those of the chosen scenario (see getPeriodIds), so a
                    // new scenario invalidates the selected periods.
                    model.setValue("bcmperiod", "");
                }
                break;
            case ORG:
                if (Objects.nonNull(newValue)) {
                    //若组织名称清空，则清空组织信息json
                    if (StringUtils.isEmpty(newValue.toString())) {
                        model.setValue(ORG_JSON, "");
                    }
                }
                break;
            default:
                break;
        }
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        // The "contentChange" callback id passed to showConfirm is the one confirmCallBack waits
        // for before running.
        if (ORG.equals(key)) {
            showSelectOrgView();
        } else if ("doarchive".equals(key)){
            if (!checkPermission()) {
                this.getView().showTipNotification(ResManager.loadKDString("您没有会计档案归档的归档操作权限。", "ArchiveEdit_0",
                    FI_AEF_FORMPLUGIN, new Object[0]));
                return;
            }
            this.getView().showConfirm(ResManager.loadKDString("执行归档后，组织下的数据将上传到档案系统，请确认是否继续？", "ArchiveEdit_40",
                FI_AEF_FORMPLUGIN, new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("contentChange"));

        }
    }

    /**
     * Resolves the id of the "aef" app and asks whether the current user holds the given
     * permission item on the "aef_archive" entity.
     */
    private boolean checkPermission() {
        String appId = AppMetadataCache.getAppInfo("aef").getId();
        return PermissionServiceHelper.hasSpecificPerm(ContextUtil.getUserId(), appId, "aef_archive", "/=N=NAA4+3V2");
    }

    /**
     * The selector needs the model id, so nothing opens without a model. The previous selection is
     * passed as the "Entity" parameter so the selector can open with it, and the result comes back
     * through closedCallBack under "selectMember".
     */
    private void showSelectOrgView() {
        IDataModel model = getModel();
        DynamicObject dynamicObject= (DynamicObject)model.getValue(MODEL);
        if (Objects.isNull(dynamicObject)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“体系”。","ArchiveRangeReportFormPlugin_11",
                FI_AEF_FORMPLUGIN, new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_mulmemberf7base_tem"); //多选成员F7
        formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织","ArchiveRangeReportFormPlugin_12",FI_AEF_FORMPLUGIN,
            new Object[0]));
        formShowParameter.setParentFormId(getView().getFormShowParameter().getFormId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("dimension", "1"); //维度编码
        formShowParameter.setCustomParam("sign", "Entity"); //多选F7维度标识
        formShowParameter.setCustomParam("isUpDownBtn", true); //是否为上下结构
        formShowParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(dynamicObject.getLong("id"))); //体系参数

        String org= (String) model.getValue(ORG);
        String orgJson= (String) model.getValue(ORG_JSON);
        formShowParameter.setCustomParam("sign","Entity"); //多选F7维度标识
        // The earlier selection is handed over only when both the names and the JSON are present;
        // otherwise "[]" opens the selector with nothing selected.
        if(StringUtils.isNotEmpty(org) && StringUtils.isNotEmpty(orgJson)){
            formShowParameter.setCustomParam("Entity", orgJson);
        }else {
            formShowParameter.setCustomParam("Entity", "[]");
        }

        CloseCallBack closeCallBack = new CloseCallBack(this, "selectMember");
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);

    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        MessageBoxResult result = evt.getResult();
        String callBackId = evt.getCallBackId();

        // Runs only for the archive confirm box and only on Yes; a No answer or any other callback
        // leaves the form unchanged.
        if ("contentChange".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            OperateOption option =getOperateOption();
            // Validation runs first, so a missing input stops here before the page is locked or
            // any cache key is written.
            if(option.containsVariable(MSG)){
                this.getView().showTipNotification(option.getVariableValue(MSG));
                return;
            }
            option.setVariableValue("archiveplan","0");
            // Each run gets a fresh id stored in the page cache, so onProgress and removeCache
            // later build the same key prefix.
            final String pageId = Task.createTaskId();
            setPageId(pageId);
            //设置页面为非可操作
            setPage(false);

            // This key has no prefix, so each run overwrites it with its own page id.
            cache.put("pageId",pageId);
            // Counters are seeded with "0" so the labels show zeros before the worker reports
            // anything, and isFinish starts as "false" so onProgress keeps polling.
            cache.put(pageId + "finishedBill", "0");
            cache.put(pageId + "isFinish", "false");
            cache.put(pageId + "hasarchievecount", "0");
            cache.put(pageId + "allcount", "0");
            cache.remove(pageId + "exporturl");

          // The lambda runs on a pool thread. It adds the page id and the merge-report flag to the
          // option, then runs "fi_archive" on a new, unsaved "aef_archive" object; the archive
          // range travels in the option variables.
          Task archive  =new Task(pageId, () -> {
                    option.setVariableValue("pageId", getPageId());

                    option.setVariableValue("mergeRptArchivePage", "1");
                    DynamicObject data = BusinessDataServiceHelper.newDynamicObject("aef_archive");
                    OperationResult executeOperate =
                        OperationServiceHelper.executeOperate("fi_archive", "aef_archive", new DynamicObject[]{data}, option);
                    // isSuccess from the operation result is written before isFinish, so a tick
                    // that sees the finish flag also sees the result; onProgress reacts to the pair.
                    cache.put(pageId + "isSuccess",String.valueOf(executeOperate.isSuccess()));
                    cache.put(pageId + "isFinish","true");
                });
            MergeRptArchiveFormPlugin.threadPool.execute(archive);
            //开启定时器 更新任务状态
            ProgressBar bar = getView().getControl("progressbarap");
            bar.start();
        }
    }

    /**
     * Checks inputs in a fixed order: model, organizations, reports, amount unit, currency,
     * scenario, fiscal year, periods. The first missing one sets MSG and returns the option at
     * once, with the variables set so far still in it.
     */
    private OperateOption getOperateOption() {
        OperateOption option   = OperateOption.create();
        ArchiveRangeInfo info  = new ArchiveRangeInfo();
        //报表归档
        option.setVariableValue("archivetype","reportform");
        //体系
        DynamicObject modelDyn = (DynamicObject)getModel().getValue(MODEL);
        if (Objects.isNull(modelDyn)){
            option.setVariableValue(MSG,ResManager.loadKDString("请先选择“体系”。","ArchiveRangeReportFormPlugin_11",
                FI_AEF_FORMPLUGIN, new Object[0]));
            return option;
        }
        // The model id goes into ArchiveRangeInfo, which is serialized once the currency has been
        // read.
        Long modelId = modelDyn.getLong("id");
        info.setModelId(modelId);
        //归档组织
        Object orgJson = getModel().getValue(ORG_JSON);
        if (!Objects.isNull(orgJson) && !StringUtils.isEmpty(orgJson.toString())) {
            info.setOrgJson(orgJson.toString());
            //报表
            DynamicObjectCollection reportFormDynCollection = (DynamicObjectCollection)getModel().getValue(REPORT_FORM);
            if (Objects.isNull(reportFormDynCollection) || reportFormDynCollection.size() == 0){
                option.setVariableValue(MSG,ResManager.loadKDString("请选择报表。","ArchiveEdit_3",FI_AEF_FORMPLUGIN, new Object[0]));
                return option;
            }
            List<Long> reportEntityIds = new ArrayList<>();
            for (DynamicObject reportForm : reportFormDynCollection){
                // The report field is multi-select base data: each row's "fbasedataid" is the
                // referenced report, whose id is collected.
                DynamicObject dynObj = (DynamicObject)reportForm.get("fbasedataid");
                reportEntityIds.add(dynObj.getLong("id"));
            }
            info.setReportEntityIds(reportEntityIds);
            //金额单位
            String amountUnit = (String)getModel().getValue(AMOUNT_UNIT);
            if (StringUtils.isEmpty(amountUnit)){
                option.setVariableValue(MSG,ResManager.loadKDString("请选择“金额单位”。","ArchiveEdit_36",FI_AEF_FORMPLUGIN, new Object[0]));
                return option;
            }
            // The amount unit is stored as a numeric string, for example "3" becomes 3; a
            // non-numeric value would throw NumberFormatException here.
            info.setAmountUnit(Integer.parseInt(amountUnit));
            //币别
            DynamicObject currencyDyn = (DynamicObject)getModel().getValue(CURRENCY);
            if (Objects.isNull(currencyDyn)){
                option.setVariableValue(MSG,ResManager.loadKDString("请选择“币别”。","ArchiveEdit_37",FI_AEF_FORMPLUGIN, new Object[0]));
                return option;
            }
            info.setCurrencyId(currencyDyn.getLong("id"));
            // The range info carries the model, organizations, reports, amount unit and currency;
            // scenario, fiscal year and periods are sent as separate variables after it.
            option.setVariableValue("mergeRptArchiveRangeJsonInfo",SerializationUtils.toJsonString(info));
            //情景
            Long bcmSceneId = (Long)getModel().getValue("bcmscene_id");
            // A null or zero id both count as no scenario chosen.
            if (Objects.isNull(bcmSceneId) || bcmSceneId == 0L){
                option.setVariableValue(MSG,ResManager.loadKDString("请选择“情景”。","ArchiveEdit_26",
                    FI_AEF_FORMPLUGIN, new Object[0]));
                return option;
            }
            // The scenario number is sent as its type; beforeF7Select limits scenarios to the
            // numbers MRpt, QRpt and ARpt.
            option.setVariableValue("bcmsceneType",((DynamicObject)getModel().getValue("bcmscene")).getString("number"));
            option.setVariableValue("bcmscene",bcmSceneId.toString());
            //财年
            Long bcmFyId = (Long)getModel().getValue("bcmfy_id");
            // As with the scenario, a null or zero fiscal year id means none was chosen.
            if (Objects.isNull(bcmFyId) || bcmFyId == 0L){
                option.setVariableValue(MSG,ResManager.loadKDString("请选择“财年”。","ArchiveEdit_27",FI_AEF_FORMPLUGIN, new Object[0]));
                return option;
            }
            option.setVariableValue("bcmfyName",((DynamicObject)getModel().getValue("bcmfy")).getString("name"));
            option.setVariableValue("bcmfy",bcmFyId.toString());
            //期间
            DynamicObjectCollection bcmPeriod = (DynamicObjectCollection)getModel().getValue("bcmperiod");
            if (Objects.isNull(bcmPeriod) || bcmPeriod.isEmpty()){
                option.setVariableValue(MSG,ResManager.loadKDString("请选择“期间”。","ArchiveEdit_28",FI_AEF_FORMPLUGIN, new Object[0]));
                return option;
            }
            // Builds a map from period id to period name, sent as a Base64 string; a duplicate id
            // keeps the last name.
            Map<Long,String> bcmPeriodMap = new HashMap<>(bcmPeriod.size());
            for (DynamicObject obj : bcmPeriod){
                DynamicObject data = (DynamicObject)obj.get("fbasedataid");
                bcmPeriodMap.put(data.getLong("id"),data.getString("name"));
            }
            option.setVariableValue("bcmperiod",SerializationUtils.serializeToBase64(bcmPeriodMap));
            //是否需要附件
            option.setVariableValue("isneedattachfile",(String)getModel().getValue("isneedattachfile"));
        }else {
            // Reached when no organization JSON exists, so the organization message wins over
            // every later check.
            option.setVariableValue(MSG,ResManager.loadKDString("请选择“归档组织”。","ArchiveEdit_1",FI_AEF_FORMPLUGIN, new Object[0]));
            return option;
        }

        return option;
    }

    /**
     * true ends a run (button enabled, progress labels hidden); false starts one (button disabled,
     * labels shown).
     */
    private void setPage(boolean finish) {
        getView().setEnable(finish,"doarchive");
        getView().setVisible(!finish, "processlable", "leftbrackets", "hasarchievecount", "percent", "allcount", "rightbrackets");
    }

    /**
     * Kept in the page cache so later callbacks on this view (onProgress, stopProgressBar,
     * removeCache) read the same id.
     */
    private void setPageId(String pageId) {
        getPageCache().put("pageId", pageId);
    }

    private String getPageId() {
        return getPageCache().get("pageId");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // A selector closed without return data leaves the organization fields as they were; an
        // empty collection clears them below.
        if("selectMember".equals(actionId) && Objects.nonNull(e.getReturnData())){
            IDataModel model = getModel();
            DynamicObjectCollection returnData = (DynamicObjectCollection) e.getReturnData();
            if(Objects.nonNull(returnData) && !returnData.isEmpty()){
                List<Map<String, String>> mapList = new ArrayList<>(returnData.size());
                StringBuilder builder = new StringBuilder();
                for (DynamicObject object : returnData){
                    // Each returned row carries the member's name, id, fill type and number under
                    // the keys read here.
                    String name = object.getString("mname1");
                    //显示组织名称回填到组织文本框
                    builder.append(name).append("；");
                    //多选F7回填
                    Map<String, String> map = new HashMap<>(4);
                    map.put("id", object.getString("mid1"));
                    //维护方式
                    map.put("scope", object.getString("filltypevalue1"));
                    map.put("number", object.getString("mnum1"));
                    map.put("name", name);
                    mapList.add(map);
                }
                String names = builder.toString();
                // Drops the trailing separator: rows named A and B build "A；B；", stored as "A；B".
                // The loop appended at least one name, so the length is at least 1.
                model.setValue(ORG, names.substring(0, names.length() - 1));
                // This JSON is what showSelectOrgView hands back to the selector and what
                // getOperateOption sends as the organization range.
                model.setValue(ORG_JSON, SerializationUtils.toJsonString(mapList));
            }else {
                model.setValue(ORG, "");
                model.setValue(ORG_JSON, "");
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit baseData = (BasedataEdit) e.getSource() ;
        String key = baseData.getKey();
        ListShowParameter f7List =(ListShowParameter) e.getFormShowParameter();
        // 获取体系
        DynamicObject modelDyn = (DynamicObject)getModel().getValue(MODEL);
        // Every lookup handled here depends on the model, so without one the F7 is cancelled.
        if (Objects.isNull(modelDyn)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“体系”。","ArchiveRangeReportFormPlugin_11",
                FI_AEF_FORMPLUGIN, new Object[0]));
            e.setCancel(true);
            return;
        }
        Long modelId = modelDyn.getLong("id");
        List<QFilter> filters = new ArrayList<>(2);
        //报表
        if (REPORT_FORM.equals(key)){
            // Reports are limited to those of the chosen model.
            filters.add(new QFilter("model.id","=",modelId));
            f7List.getListFilterParameter().setQFilters(filters);
        }
        //币别
        else if(CURRENCY.equals(key)){
            filters.add(new QFilter("model.id","=",modelId));
            // Currencies are limited to leaf members of the chosen model.
            filters.add(new QFilter("isleaf","=",Boolean.TRUE));
            f7List.getListFilterParameter().setQFilters(filters);
        }
        //体系下的财年、情景、期间
        else if ("bcmfy".equals(key) || "bcmscene".equals(key) || "bcmperiod".equals(key)){
            // Fiscal years, scenarios and periods must belong to the model, be enabled and be leaf
            // members. Fiscal years also need aggoprt "1", and scenarios must have one of three
            // numbers.
            filters.add(new QFilter("model","=",modelId));
            filters.add(new QFilter("enable","=","1"));
            filters.add(new QFilter("isleaf","=",Boolean.TRUE));
            if("bcmfy".equals(key)){
                filters.add(new QFilter("aggoprt","=","1"));
            }
            if("bcmscene".equals(key)){
                filters.add(new QFilter("number","in",Arrays.asList("MRpt", "QRpt", "ARpt")));
            }
            //期间
            if ("bcmperiod".equals(key)){
                IDataModel model = getModel();
                DynamicObject bcmScene = (DynamicObject) model.getValue("bcmscene");
                // Periods depend on the scenario, so the period lookup is cancelled until one is
                // chosen.
                if (Objects.isNull(bcmScene)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择“情景”。", "ArchiveEdit_12", FI_AEF_FORMPLUGIN, new Object[0]));
                    e.setCancel(true);
                    return;
                }
                List<Long> periodIds = getPeriodIds(modelId, bcmScene.getLong("id"));
                filters.add(new QFilter("id","in",periodIds));
            }

            f7List.getListFilterParameter().setQFilters(filters);
        }
    }

    /**
     * Loads the scenario member tree row matching the model and scenario id, fetching only its
     * "sceneperiod" collection, and returns the ids of its non-null period references. When
     * nothing is found it returns an empty list.
     */
    private List<Long> getPeriodIds(long modelId, long scenarioId) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("id", "=", scenarioId));
        DynamicObject scene = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "sceneperiod", filters.toArray(new QFilter[0]));
        List<Long> periodIds = new ArrayList<>();
        if (Objects.nonNull(scene)) {
            DynamicObjectCollection coll = scene.getDynamicObjectCollection("sceneperiod");
            if (Objects.nonNull(coll) && !coll.isEmpty()) {
               coll.forEach(p -> {
                   DynamicObject period = p.getDynamicObject("fbasedataid");
                   if (Objects.nonNull(period))
                       periodIds.add(period.getLong("id"));
               });
            }
        }
        return periodIds;
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // The page id ties this tick to the run started in confirmCallBack; the labels read keys
        // under this prefix.
        String pageId = getPageId();

        boolean isFinish = Boolean.parseBoolean(cache.get(pageId + "isFinish"));
        String notHaveTemplate = cache.get(pageId + "nothavetemplate");
        //任务完成后提示信息 并停止进度条
        if (isFinish) {
            // A missing isSuccess counts as success, so only an explicit "false" leads to the
            // failure messages.
            boolean isSuccess = (cache.get(pageId + "isSuccess") == null) ? true : Boolean.parseBoolean(cache.get(pageId + "isSuccess"));
            if (!isSuccess){
                String errorMsg = cache.get(pageId + "errorMsg");
                errorMsg = (errorMsg == null) ? "" : errorMsg;
                String key = pageId + "hasarchievecount";
                String hasArchiveCount = cache.get(key);
                String allCount = cache.get(pageId + "allcount");
                // A failed run that still archived something is shown as partial success; for
                // example "3" archived of "10" shows both counts and the error text.
                if ((hasArchiveCount!=null)&&Integer.parseInt(hasArchiveCount)>0){
                    this.getView ().showTipNotification(String.format(ResManager.loadKDString("本次归档部分成功,已成功归档%1$s,共%2$s张。错误信息：%3$s",
                            "ArchiveEdit_8", FI_AEF_FORMPLUGIN, new Object[0]), hasArchiveCount, allCount, errorMsg), 200000);

                }else if (StringUtils.isEmpty(notHaveTemplate)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("归档失败，原因为“%s”。",
                        "ArchiveEdit_4", FI_AEF_FORMPLUGIN, new Object[0]),errorMsg));
                } else {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("归档失败，原因为“%s”。",
                        "ArchiveEdit_4", FI_AEF_FORMPLUGIN, new Object[0]), notHaveTemplate));
                }
            } else {
                String key = pageId + "hasarchievecount";
                logger.info("获取归档成功的key：{}", key);
                String hasArchiveCount = cache.get(key);
                logger.info("获取到的已归档的数量：{}", hasArchiveCount);
                if (StringUtils.isEmpty(notHaveTemplate)) {
                    // A null or "0" count after success means nothing needed archiving, which gets
                    // a separate tip.
                    if (hasArchiveCount != null && !"0".equals(hasArchiveCount)) {
                        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("归档成功%s张。",
                            "ArchiveEdit_10", FI_AEF_FORMPLUGIN, new Object[0]), hasArchiveCount),600000);
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("暂无需要归档的数据。", "ArchiveEdit_9",
                            FI_AEF_FORMPLUGIN, new Object[0]), 30000);
                    }
                } else {
                    // Success with a template message reports the count, treating a null count as
                    // "0", and appends that message.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("归档成功%1$s张，%2$s",
                        "ArchiveEdit_11", FI_AEF_FORMPLUGIN, new Object[0]), hasArchiveCount == null ? "0" : hasArchiveCount,
                        notHaveTemplate),60000);
                }
            }
            // Runs only after a result message, so the cache keys those messages read are still
            // present when they are built.
            stopProgressBar();
        } else{
            // While running, the labels copy the two counters the cache holds for this run.
            Label hasArchiveCountLabel = getControl("hasarchievecount");
            Label allCountLabel = getControl("allcount");
            hasArchiveCountLabel.setText(cache.get(pageId + "hasarchievecount"));
            allCountLabel.setText(cache.get(pageId + "allcount"));
        }
    }
    /**
     * Stops the timer first so no further tick reads the keys removeCache is about to delete, then
     * resets the labels and unlocks the page.
     */
    private void stopProgressBar() {
        ProgressBar bar = getView().getControl("progressbarap");
        bar.stop();
        removeCache();
        Label hasArchiveCountLabel = getControl("hasarchievecount");
        Label allCountLabel = getControl("allcount");
        hasArchiveCountLabel.setText("0");
        allCountLabel.setText("0");
        setPage(true);
    }

    /**
     * Deletes the run's keys under the current prefix, then the page id itself; the id is read
     * first because the prefix is built from it.
     */
    private void removeCache() {
        String pageId = getPageId();
        cache.remove(pageId+"isFinish");
        cache.remove(pageId+"isSuccess");
        cache.remove(pageId+"hasarchievecount");
        cache.remove(pageId+"allcount");
        cache.remove(pageId+"errorMsg");
        cache.remove(pageId+"finishedBill");
        cache.remove(pageId+"exporturl");
        cache.remove(pageId+"orgUnionCode");
        getPageCache().remove("pageId");
    }

}
