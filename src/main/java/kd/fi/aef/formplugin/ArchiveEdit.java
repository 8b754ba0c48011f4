/*
 * Drives the archive form: the user picks an archive scheme, one or more organisations and,
 * depending on the scheme's archive type (finance, bill, report form or tax), a book type, period
 * type, depreciation use, period range, date range or bcm scene, fiscal year and periods. Field
 * edits cascade through propertyChanged, which derives an app id from the scheme's first bill type
 * and fills defaults from gl_accountbook, cas_cashmgtinit or fa_assetbook rows, while
 * beforeF7Select narrows each lookup list to data the chosen organisations actually have. Pressing
 * the archive button, after a permission check and a confirmation, validates the form into an
 * OperateOption and runs the archive operation on a shared two-thread pool. The run and the form
 * talk only through a distributed cache keyed by a task id kept in the page cache; progress-bar
 * ticks poll those keys, refresh the counters and, once the run flags completion, show the outcome
 * and clear the keys.
 */
package kd.fi.aef.formplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.ksql.util.StringUtil;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.aef.cache.CacheHelper;
import kd.fi.aef.cache.CacheModule;
import kd.fi.aef.cache.DistributeCache;
import kd.fi.aef.common.util.ContextUtil;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.entity.ArchiveRangeInfo;
import kd.fi.aef.entity.Task;

/**
 * Form plugin that is also the click, progress and F7 listener for its own controls;
 * registerListener wires it to both buttons, both progress bars and most basedata fields, so one
 * instance receives every event handled below.
 */
public class ArchiveEdit extends AbstractFormPlugin implements ClickListener, ProgresssListener, BeforeF7SelectListener {
    /**
     * Distributed cache shared with the background archive run; every run key is the task id plus
     * a suffix, e.g. task id T gives T + "isFinish" and T + "allcount", so runs started from
     * different pages keep separate keys.
     */
    private final DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.archive);

    /**
     * Worker count of the static pool below.
     */
    private static final int THREAD_SIZE = 2;
    /**
     * Static, so one pool of two worker threads is shared by every form instance in the JVM; a
     * third archive started while two are running waits in the pool's queue rather than starting
     * at once.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("fi/aef/ArchiveEdit", THREAD_SIZE);

    /**
     * Model field keys and archive-type values used throughout; ORG holds the single leading
     * organisation, ORGS the multi-select list that drives the archive, and FINANCE, BILL,
     * REPORTFORM and TAX are compared against a scheme's archivetype.
     */
    private static final String ORG = "org";
    private static final String ORGS = "orgs";
    private static final String ARCHIVEPLAN = "archiveplan";
    private static final String BOOKTYPE = "booktype";
    private static final String FADEPREUSE = "fadepreuse";
    private static final String PERIODTYPE = "periodtype";
    private static final String FINANCE = "finance";
    private static final String BILL = "bill";
    private static final String REPORTFORM = "reportform";
    private static final String TAX = "tax";
    /**
     * Variable name getOperateOption uses to report a validation failure; confirmCallBack checks
     * for it and shows its text instead of starting a run.
     */
    private static final String MSG = "msg";

    /**
     * Binds the form to the permission item whose id is also passed to the organisation permission
     * queries and to checkPermission, so all three checks refer to the same item.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().setPermissionItemId("/=N=NAA4+3V2");
    }

    /**
     * Registers listeners; the lambdas on org, orgs and archiveplan add their filters directly,
     * while the book type, period, depreciation-use and bcm fields all route through
     * beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("doarchive");
        this.addClickListeners("stopexecute");

        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.addProgressListener(this);
        ProgressBar bars = this.getView().getControl("progressbaraps");
        bars.addProgressListener(this);
        BasedataEdit org = this.getControl(ORG);
        // Organisation lookup: users without permission on all organisations see only the
        // organisations getAllPermOrgs returns for this form's permission item, and a tax scheme
        // further keeps only organisations flagged fistax.
        org.addBeforeF7SelectListener(evt -> {
            ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = sp.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            long userId = ContextUtil.getUserId();
            HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(userId);
            if (!result.hasAllOrgPerm()) {
                HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, "15", "aef", "aef_archive", "/=N=NAA4+3V2");
                qFilters.add(new QFilter("id", "in", permOrgResult.getHasPermOrgs()));
            }

            // The scheme is read when the lookup opens, not at registration, so the tax
            // restriction follows whichever scheme is currently chosen.
            final DynamicObject plan = (DynamicObject) this.getModel().getValue(ARCHIVEPLAN);
            if (plan != null && (TAX.equals(plan.getString("archivetype")))) {
                qFilters.add(new QFilter("fistax", "=", "1"));
            }

        });
        BasedataEdit orgs = this.getControl(ORGS);
        // Same filtering for the multi-select organisation list; the only difference from the
        // single field is the extra false argument to getUserHasPermOrgs.
        orgs.addBeforeF7SelectListener(evt -> {
            ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = sp.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            long userId = ContextUtil.getUserId();
            HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(userId, false);
            if (!result.hasAllOrgPerm()) {
                HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, "15", "aef", "aef_archive", "/=N=NAA4+3V2");
                qFilters.add(new QFilter("id", "in", permOrgResult.getHasPermOrgs()));
            }
            final DynamicObject plan = (DynamicObject) this.getModel().getValue(ARCHIVEPLAN);
            if (plan != null && (TAX.equals(plan.getString("archivetype")))) {
                qFilters.add(new QFilter("fistax", "=", "1"));
            }
        });
        // Rejects a selection larger than getOrgLimitSize by throwing a business exception
        // carrying the limit, e.g. picking 120 organisations with the default limit of 100 throws
        // with 100 in the message.
        orgs.addAfterF7SelectListener(evt -> {
            int orgLimitSize = getOrgLimitSize();
            int selectSize = evt.getListSelectedRowCollection().size();
            if (selectSize > orgLimitSize) {
                throw new KDBizException(ResManager.loadKDString("所选组织数量不能超过%s。", "ArchiveEdit_47", "fi-aef-formplugin", new Object[]{orgLimitSize}));
            }
        });
        BasedataEdit scheme = this.getControl(ARCHIVEPLAN);
        // Scheme lookup shows only enabled schemes and, when the export switch is on, also leaves
        // out report-form schemes.
        scheme.addBeforeF7SelectListener(evt -> {
            ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = sp.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(new QFilter("enable", "=", "1"));
            if (isExport()) {
                qFilters.add(new QFilter("archivetype", "!=", "reportform"));
            }
        });

        // These fields share beforeF7Select, which decides by field key and scheme type which
        // filter to set or whether to cancel the lookup.
        BasedataEdit bookTypeBase = this.getView().getControl(BOOKTYPE);
        bookTypeBase.addBeforeF7SelectListener(this);
        BasedataEdit periodTypeBase = this.getView().getControl(PERIODTYPE);
        periodTypeBase.addBeforeF7SelectListener(this);
        BasedataEdit startperiodBase = this.getView().getControl("startperiod");
        startperiodBase.addBeforeF7SelectListener(this);
        BasedataEdit endperiodBase = this.getView().getControl("endperiod");
        endperiodBase.addBeforeF7SelectListener(this);
        BasedataEdit fadepreuseBase = this.getView().getControl(FADEPREUSE);
        fadepreuseBase.addBeforeF7SelectListener(this);

        BasedataEdit bcmsceneBase = this.getView().getControl("bcmscene");
        bcmsceneBase.addBeforeF7SelectListener(this);
        BasedataEdit bcmfyBase = this.getView().getControl("bcmfy");
        bcmfyBase.addBeforeF7SelectListener(this);
        BasedataEdit bcmperiodBase = this.getView().getControl("bcmperiod");
        bcmperiodBase.addBeforeF7SelectListener(this);
    }

    /**
     * Fills defaults for a new form, then hides the counter labels and the stop button, which only
     * appear once setPage or setPages is called with finish=false at the start of a run.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.setDefaultValue();
        this.getView().setVisible(Boolean.FALSE, new String[] {"processlable", "leftbrackets", "hasarchievecount", "hasarchievecounts", "percent", "allcount", "allcounts", "rightbrackets"});
        this.getView().setEnable(Boolean.FALSE, new String[] {"stopexecute"});
        this.getView().setVisible(Boolean.FALSE, new String[] {"stopexecute"});
    }

    /**
     * Reacts to field edits. A change whose new value is null is ignored, so clearing a field
     * never cascades. Cases that return finish on their own; ORG and ORGS break out of the switch
     * so the block after it refreshes the finance fields for the possibly changed leading
     * organisation.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        DynamicObject archiveScheme = (DynamicObject) this.getModel().getValue(ARCHIVEPLAN);
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (newValue == null) return;
        // Derived from the scheme as it is now, before any case runs; an empty string when no
        // scheme is set.
        String appId = this.getAppId(archiveScheme);
        IDataModel model = this.getModel();
        String propertyName = e.getProperty().getName();
        switch(propertyName) {
        case ORG: {
            break;
        }
        // Scheme switch: a tax scheme resets organisations and dates, other types pick a leading
        // organisation and load type-specific defaults.
        case ARCHIVEPLAN: {
            if (archiveScheme != null) {
                final DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue(ORGS);
                if (archiveScheme.getString("archivetype").equals(TAX)) {
                    // Organisations are cleared only when moving from a non-tax scheme to a tax
                    // one, because the tax lookup only offers fistax organisations; staying on tax
                    // keeps the current choice.
                    final DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
                    if (oldValue != null && !oldValue.getString("archivetype").equals(TAX)) {
                        this.getModel().setValue(ORG, "");
                        this.getModel().setValue(ORGS, "");
                    }
                    this.showTax();
                    this.setDateTax();
                } else {
                    // With no organisations chosen, falls back to the request's organisation, or
                    // to the first permitted one when the user lacks access to it; e.g. request
                    // org 10 with permitted [20, 30] gives 20.
                    if(orgs==null || orgs.size()==0){
                        Long orgid = RequestContext.get().getOrgId();
                        final HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(ContextUtil.getUserId());
                        if (result.hasAllOrgPerm()) {
                            this.getModel().setValue(ORG, orgid);
                            this.getModel().setValue(ORGS, new Long[] {orgid});
                        } else {
                            final List<Long> orgIds = result.getHasPermOrgs();
                            if (orgIds != null && !orgIds.isEmpty() && !orgIds.contains(orgid)) {
                                orgid = orgIds.get(0);
                            }
                            this.getModel().setValue(ORG, orgid);
                            this.getModel().setValue(ORGS, new Long[] {orgid});
                        }
                    }else{
                        // With organisations already chosen, the leading one becomes the first
                        // with archivable data according to getFirstOrgId.
                        this.getModel().setValue(ORG,getFirstOrgId(appId,archiveScheme,orgs,null,null));
                    }
                    if (archiveScheme.getString("archivetype").equals(FINANCE)) {
                        // Finance schemes load book and period defaults for the leading
                        // organisation; "fa" goes through setFa, while gl and cas take book type
                        // and period type from getSetBookType before computing the period range.
                        DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
                        long orgId = org.getLong("id");
                        if("fa".equals(appId)) {
                            setFa(orgId,false,null,null);
                            showFaCard();
                        }else {
                            DynamicObject bookType = getSetBookType(orgId, appId);
                            Long bookTypeId = null;
                            Long periodTypeId = null;
                            if (Objects.nonNull(bookType)){
                                // gl rows carry the dotted column names of the gl_accountbook
                                // query, while a cas_cashmgtinit row exposes periodtype directly;
                                // cas has no book type, so bookTypeId stays null.
                                if("gl".equals(appId)){
                                    bookTypeId = bookType.getLong("bookstype.id");
                                    periodTypeId = bookType.getLong("periodtype.id");
                                }else if("cas".equals(appId)) {
                                    periodTypeId = bookType.getLong(PERIODTYPE);
                                }
                            }
                            setStartAndEndPeriod(appId,bookTypeId,periodTypeId);
                            setFinanceFieldVisible(appId);
                        }
                    }else if(archiveScheme.getString("archivetype").equals(BILL)){
                        // Bill schemes show the date range and default it to the month up to now.
                        showbill();
                        setDaterange();
                    }else if(archiveScheme.getString("archivetype").equals(REPORTFORM)){
                        showreportform();
                    }
                }
            }
            return;
        }
        // A new organisation list re-picks the leading organisation and then falls through to the
        // refresh after the switch; an empty list stops here.
        case ORGS: {
            if (archiveScheme != null) {
                DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue(ORGS);
                if(orgs!=null && orgs.size()>0){
                    this.getModel().setValue(ORG,getFirstOrgId(appId,archiveScheme,orgs,null,null));
                }else{
                    return;
                }
            }
            break;
        }
        // A new book type re-picks the leading organisation among books of that type and
        // recomputes the period range with no period-type filter.
        case BOOKTYPE: {
            if (archiveScheme != null) {
                DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue(ORGS);
                if(orgs!=null && orgs.size()>0){
                    this.getModel().setValue(ORG,getFirstOrgId(appId,archiveScheme,orgs,((DynamicObject) newValue).getLong("id"),null));
                }
            }
            setStartAndEndPeriod(appId, ((DynamicObject)newValue).getLong("id"), null);
            return;
        }
        // For "fa" the depreciation use must already be set; its id is passed in the book-type
        // slot of getFirstOrgId and setFa, which filter asset books by depreuse.
        case PERIODTYPE: {
            if ("fa".equals(appId)) {
                DynamicObject fadepreuseDyn = (DynamicObject)getModel().getValue(FADEPREUSE);
                if (fadepreuseDyn == null || archiveScheme==null) {
                    return;
                }
                DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue(ORGS);
                if(orgs!=null && orgs.size()>0){
                    this.getModel().setValue(ORG,getFirstOrgId(appId,archiveScheme,orgs,fadepreuseDyn.getLong("id"),((DynamicObject) newValue).getLong("id")));
                }else{
                    return;
                }
                DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
                setFa(org.getLong("id"),false,fadepreuseDyn.getLong("id"),((DynamicObject) newValue).getLong("id"));
            }else {
                // The range is recomputed only when a book type is set; for cas nothing in this
                // class writes the book type field.
                DynamicObject bookTypeDyn = (DynamicObject)getModel().getValue(BOOKTYPE);
                if (bookTypeDyn!=null){
                    if(archiveScheme!=null) {
                        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue(ORGS);
                        if (orgs != null && orgs.size() > 0) {
                            this.getModel().setValue(ORG, getFirstOrgId(appId, archiveScheme, orgs, bookTypeDyn.getLong("id"), ((DynamicObject) newValue).getLong("id")));
                        }
                    }
                    setStartAndEndPeriod(appId,bookTypeDyn.getLong("id"), ((DynamicObject)newValue).getLong("id"));
                }
            }
            return;
        }
        // A new depreciation use re-picks the leading organisation among asset books with that use
        // and reloads the "fa" period defaults.
        case FADEPREUSE: {
            if (archiveScheme != null) {
                DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue(ORGS);
                if(orgs!=null && orgs.size()>0){
                    this.getModel().setValue(ORG,getFirstOrgId(appId,archiveScheme,orgs,((DynamicObject) newValue).getLong("id"),null));
                }else{
                    return;
                }
                DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
                setFa(org.getLong("id"),false,((DynamicObject) newValue).getLong("id"),null);
            }
            return;
        }
        // Keeps the range ordered by period id: if the end is empty or earlier, it is moved to the
        // new start, e.g. start 105 with end 100 sets end to 105, while an end of 110 is left
        // alone.
        case "startperiod": {
            if (model.getValue("startperiod") != null){
                long startPeriod = ((DynamicObject)newValue).getLong("id");
                long endPeriod = model.getValue("endperiod") == null ? 0L : ((DynamicObject)model.getValue("endperiod")).getLong("id");
                if (endPeriod != 0L && endPeriod >= startPeriod){
                    return;
                }
                model.setValue("endperiod", startPeriod);
            }
            return;
        }
        // Mirror rule for the end: a later start is pulled down to the new end, e.g. end 105 with
        // start 110 sets start to 105; with no start only a tip is shown.
        case "endperiod": {
            if (model.getValue("endperiod") != null){
                long endPeriod = ((DynamicObject)newValue).getLong("id");
                DynamicObject startPeriodDyn = (DynamicObject)model.getValue("startperiod");
                if (Objects.isNull(startPeriodDyn)){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“开始期间”。", "ArchiveEdit_24", "fi-aef-formplugin", new Object[0]));
                    return;
                }
                long startPeriod = startPeriodDyn.getLong("id");
                if (startPeriod != 0L && startPeriod <= endPeriod){
                    return;
                }
                model.setValue("startperiod", endPeriod);
            }
            return;
        }
        // The period list depends on the scene, so changing the scene clears the chosen periods.
        case "bcmscene":
            model.setValue("bcmperiod", null);
            return;
        default:
            return;
        }

        // Shared refresh after ORG or ORGS changes: "fa" reloads asset-book defaults, keeping any
        // chosen depreciation use; gl and cas recompute the range from the chosen book type or,
        // when none is set, look up the organisation's default book first.
        if (archiveScheme != null) {
            DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
            long orgId = org.getLong("id");
            if(archiveScheme.getString("archivetype").equals(FINANCE)) {
                if("fa".equals(appId)) {
                    DynamicObject fadepreuseDyn = (DynamicObject)getModel().getValue(FADEPREUSE);
                    if (fadepreuseDyn!=null){
                        setFa(orgId,false,fadepreuseDyn.getLong("id"),null);
                        showFaCard();
                    }else{
                        setFa(orgId,false,null,null);
                        showFaCard();
                    }
                }else {
                    DynamicObject bookTypeDyn = (DynamicObject)getModel().getValue(BOOKTYPE);
                    if (bookTypeDyn!=null){
                        setStartAndEndPeriod(appId,bookTypeDyn.getLong("id"),null);
                        setFinanceFieldVisible(appId);
                    }else{
                        DynamicObject bookType = getSetBookType(orgId, appId);
                        Long bookTypeId = null;
                        Long periodTypeId = null;
                        if (Objects.nonNull(bookType)){
                            if("gl".equals(appId)){
                                bookTypeId = bookType.getLong("bookstype.id");
                                periodTypeId = bookType.getLong("periodtype.id");
                            }else if("cas".equals(appId)) {
                                periodTypeId = bookType.getLong(PERIODTYPE);
                            }
                        }
                        setStartAndEndPeriod(appId,bookTypeId,periodTypeId);
                        setFinanceFieldVisible(appId);
                    }
                }
            }
        }

    }

    /**
     * True when the user holds the form's permission item in the aef app; the app id is resolved
     * from app metadata on each call.
     */
    private boolean checkPermission() {
        String appId = AppMetadataCache.getAppInfo("aef").getId();
        long userId = ContextUtil.getUserId();
        return PermissionServiceHelper.hasSpecificPerm(userId, appId, "aef_archive", "/=N=NAA4+3V2");
    }

    /**
     * Both buttons only open a Yes/No confirmation; the work happens in confirmCallBack under the
     * callback ids contentChange and contentStop.
     */
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if ("doarchive".equals(key)) {
            if (!this.checkPermission()) {
                this.getView().showTipNotification(ResManager.loadKDString("您没有会计档案归档的归档操作权限。", "ArchiveEdit_0", "fi-aef-formplugin", new Object[0]));
                return;
            }

            this.getView().showConfirm(ResManager.loadKDString("执行归档后，组织下的数据将上传到档案系统，请确认是否继续？", "ArchiveEdit_40", "fi-aef-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("contentChange"));
        }else if ("stopexecute".equals(key)) {
            this.getView().showConfirm(ResManager.loadKDString("执行终止后，组织下的数据将停止上传到档案系统，请确认是否继续？", "ArchiveEdit_46", "fi-aef-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("contentStop"));
        }
    }

    /**
     * On confirming an archive, validates the form, creates a task id, seeds the run's cache keys
     * and hands the operation to the pool; on confirming a stop, writes the stop flag and resets
     * the multi-organisation progress bar.
     */
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        MessageBoxResult result = evt.getResult();
        if ("contentChange".equals(evt.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(result)) {
                DynamicObject archiveScheme = (DynamicObject)this.getModel().getValue(ARCHIVEPLAN);
                if (archiveScheme == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“归档方案”。", "ArchiveEdit_2", "fi-aef-formplugin", new Object[0]));
                    return;
                }

                // Any validation failure arrives as the MSG variable, so nothing is cached or
                // started when it is present.
                OperateOption option = this.getOperateOption(archiveScheme);
                if (option.containsVariable(MSG)) {
                    this.getView().showTipNotification(option.getVariableValue(MSG));
                    return;
                }

                DynamicObjectCollection orgDyns = (DynamicObjectCollection)this.getModel().getValue(ORGS);
                option.setVariableValue("archiveplan", archiveScheme.getString("id"));
                // The task id is put in the page cache before the task starts; the runnable,
                // onProgress and removeCache all read it back from there.
                final String pageId = Task.createTaskId();
                this.setPageId(pageId);

                // More than one organisation uses the plural counters and bar, one organisation
                // the singular ones; the same size test picks the stop key and the bar started
                // below, so the three tests must stay in step.
                if(orgDyns!=null && orgDyns.size()>1){
                    setPages(false);
                }else{
                    setPage(false);
                }

                // Both singular and plural keys are seeded, so onProgress finds a defined
                // not-finished state with zero counts whichever bar polls.
                this.cache.put("pageId", pageId);
                this.cache.put(pageId + "finishedBill", "0");
                this.cache.put(pageId + "isFinish", "false");
                this.cache.put(pageId + "hasarchievecount", "0");
                this.cache.put(pageId + "allcount", "0");
                this.cache.put(pageId + "isFinishes", "false");
                this.cache.put(pageId + "hasarchievecounts", "0");
                this.cache.put(pageId + "allcounts", "0");
                if(orgDyns!=null && orgDyns.size()>1){
                    this.cache.put(pageId + "stop", "false");
                }
                // The organisation's uniformsocialcreditcode is cached for the run, falling back
                // to its number when blank.
                DynamicObject orgDyn = (DynamicObject)this.getModel().getValue(ORG);
                if(!StringUtils.isBlank(orgDyn.getString("uniformsocialcreditcode"))){
                    this.cache.put(pageId + "orgUnionCode", orgDyn.getString("uniformsocialcreditcode"));
                }else{
                    this.cache.put(pageId + "orgUnionCode", orgDyn.getString("number"));
                }
                // Any export URLs stored under this task id are cleared before the run writes new
                // ones.
                this.cache.remove(pageId + "exporturl");
                this.cache.remove(pageId + "exporturls");
                // Runs on a pool thread: executes the fi_archive operation on a new empty
                // aef_archive object with the options built above, then sets finished and success
                // flags under both singular and plural keys so either progress bar can detect the
                // end.
                Task archive = new Task(pageId, new Runnable() {
                    public void run() {
                        // The pageId variable is the task id of this run, even when a stop has
                        // already removed it from the page cache.
                        option.setVariableValue("pageId", pageId);
                        option.setVariableValue("archievePage", "1");
                        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("aef_archive");
                        OperationResult result = OperationServiceHelper.executeOperate("fi_archive", "aef_archive", new DynamicObject[] {data}, option);
                        ArchiveEdit.this.cache.put(pageId + "isSuccess", String.valueOf(result.isSuccess()));
                        ArchiveEdit.this.cache.put(pageId + "isFinish", "true");
                        ArchiveEdit.this.cache.put(pageId + "isSuccesses", String.valueOf(result.isSuccess()));
                        ArchiveEdit.this.cache.put(pageId + "isFinishes", "true");
                    }
                });
                threadPool.execute(archive);

                // Starting the bar begins the periodic onProgress calls that poll the cache.
                if(orgDyns!=null && orgDyns.size()>1){
                    ProgressBar bars = this.getView().getControl("progressbaraps");
                    bars.start();
                }else{
                    ProgressBar bar = this.getView().getControl("progressbarap");
                    bar.start();
                }

            }
        }else if("contentStop".equals(evt.getCallBackId())){
            // Only the flag is written here; this code does not interrupt the running task, and
            // stopProgressBars resets the bar and cache keys at once.
            if (MessageBoxResult.Yes.equals(result)) {
                String pageId = this.getPageId();
                this.cache.put(pageId + "stop","true");
                this.stopProgressBars();
            }
        }
    }

    /**
     * Builds the operation variables for the chosen scheme. Checks run in a fixed order and the
     * first failure stores its message under MSG and returns, so later variables are absent from a
     * failed option; the caller must test MSG before using the rest.
     */
    private OperateOption getOperateOption(DynamicObject archiveScheme) {
        OperateOption option = OperateOption.create();
        String archivetype = archiveScheme.getString("archivetype");
        option.setVariableValue("archivetype",archivetype);

        // Report form: scene, fiscal year and at least one period are required; periods travel as
        // a Base64-serialised map of period id to name.
        if(REPORTFORM.equals(archivetype)){
            Long bcmsceneId = (Long) getModel().getValue("bcmscene_id");
            // The _id value of a basedata field is compared with 0 to detect that the field is
            // empty.
            if (bcmsceneId.longValue() == 0L) {
                option.setVariableValue(MSG, ResManager.loadKDString("请选择“情景”。", "ArchiveEdit_26", "fi-aef-formplugin", new Object[0]));
                return option;
            }
            option.setVariableValue("bcmsceneType", ((DynamicObject) getModel().getValue("bcmscene")).getString("number"));
            option.setVariableValue("bcmscene", bcmsceneId.toString());

            Long bcmfyId = (Long) getModel().getValue("bcmfy_id");
            if (bcmfyId.longValue() == 0L) {
                option.setVariableValue(MSG, ResManager.loadKDString("请选择“财年”。", "ArchiveEdit_27", "fi-aef-formplugin", new Object[0]));
                return option;
            }
            option.setVariableValue("bcmfyName", ((DynamicObject) getModel().getValue("bcmfy")).getString("name"));
            option.setVariableValue("bcmfy", bcmfyId.toString());

            DynamicObjectCollection bcmperiod = (DynamicObjectCollection) getModel().getValue("bcmperiod");
            if (null == bcmperiod || bcmperiod.isEmpty()) {
                option.setVariableValue(MSG, ResManager.loadKDString("请选择“期间”。", "ArchiveEdit_28", "fi-aef-formplugin", new Object[0]));
                return option;
            }
            // Each period row is a multi-select entry whose fbasedataid holds the period object.
            Map<Long, String> bcmPeriodMap = new HashMap<>(bcmperiod.size());
            for (DynamicObject obj : bcmperiod) {
                DynamicObject data = (DynamicObject) obj.get("fbasedataid");
                bcmPeriodMap.put(data.getLong("id"), data.getString("name"));
            }
            option.setVariableValue("bcmperiod", SerializationUtils.serializeToBase64(bcmPeriodMap));
        }else if(TAX.equals(archivetype)) {
            DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue(ORGS);
            if (orgs != null && orgs.size() != 0) {
                int orgLimitSize = getOrgLimitSize();
                if (orgs.size() > orgLimitSize) {
                    // Here the limit is applied with String.format, whereas the lookup listener
                    // passes it as the loadKDString argument.
                    option.setVariableValue(MSG, String.format(ResManager.loadKDString("所选组织数量不能超过%s。", "ArchiveEdit_47", "fi-aef-formplugin", new Object[0]), orgLimitSize));
                    return option;
                }
                // Collecting into a set drops duplicate organisation ids before serialisation; ORG
                // comes from the first row of the collection, not from the set.
                final Set<Long> orgIds = orgs.stream().map(org -> org.getLong("fbasedataid_id")).collect(Collectors.toSet());
                final String orgIdsStr = SerializationUtils.serializeToBase64(orgIds);
                option.setVariableValue("orgs", orgIdsStr);
                option.setVariableValue(ORG, String.valueOf(orgs.get(0).getLong("fbasedataid_id")));
                final Date sDate = (Date) getModel().getValue("startdate");
                final Date eDate = (Date) getModel().getValue("enddate");
                final String dateMessage = taxDateValidator(sDate, eDate);
                if (StringUtils.isNotBlank(dateMessage)) {
                    option.setVariableValue(MSG, dateMessage);
                    return option;
                }
                // Dates are sent as yyyy-MM-dd strings, dropping the time of day.
                option.setVariableValue("startdate", DateUtil.format((Date) getModel().getValue("startdate"), "yyyy-MM-dd"));
                option.setVariableValue("enddate", DateUtil.format((Date) getModel().getValue("enddate"), "yyyy-MM-dd"));

            } else {
                option.setVariableValue(MSG, ResManager.loadKDString("请选择“归档组织”。", "ArchiveEdit_1", "fi-aef-formplugin", new Object[0]));
                return option;
            }
        }else{
            // All other types: at least one organisation and no more than the limit, then
            // type-specific fields.
            DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue(ORGS);
            if (orgs == null || orgs.size() == 0) {
                option.setVariableValue(MSG, ResManager.loadKDString("请选择“归档组织”。", "ArchiveEdit_1", "fi-aef-formplugin", new Object[0]));
                return option;
            } else {
                int orgLimitSize = getOrgLimitSize();
                if (orgs.size() > orgLimitSize) {
                    option.setVariableValue(MSG, String.format(ResManager.loadKDString("所选组织数量不能超过%s。", "ArchiveEdit_47", "fi-aef-formplugin", new Object[0]), orgLimitSize));
                    return option;
                }
                final Set<Long> orgIds = orgs.stream().map(org -> org.getLong("fbasedataid_id")).collect(Collectors.toSet());
                final String orgIdsStr = SerializationUtils.serializeToBase64(orgIds);
                option.setVariableValue(ORGS, orgIdsStr);
                option.setVariableValue(ORG, String.valueOf(orgs.get(0).getLong("fbasedataid_id")));
                // Bill schemes need a date range inside one calendar year with start not after
                // end.
                if(BILL.equals(archivetype)){
                    final Date sDate = (Date) getModel().getValue("startdate");
                    final Date eDate = (Date) getModel().getValue("enddate");
                    final String dateMessage = yearDateDiff(sDate, eDate);
                    if (StringUtils.isNotBlank(dateMessage)) {
                        option.setVariableValue(MSG, dateMessage);
                        return option;
                    }
                    option.setVariableValue("startdate", DateUtil.format((Date) getModel().getValue("startdate"), "yyyy-MM-dd"));
                    option.setVariableValue("enddate", DateUtil.format((Date) getModel().getValue("enddate"), "yyyy-MM-dd"));
                }else{
                    // Finance schemes send the app id and whether it is "fa"; "fa" requires a
                    // depreciation use, gl requires a book type, cas requires neither.
                    String appId = this.getAppId(archiveScheme);
                    boolean isFa = "fa".equals(appId);
                    option.setVariableValue("isFa", isFa + "");
                    option.setVariableValue("app_id", appId);
                    if(isFa){
                        Long fadepreuseId = (Long) getModel().getValue("fadepreuse_id");
                        if(fadepreuseId.longValue()==0L){
                            option.setVariableValue(MSG, ResManager.loadKDString("请选择“折旧用途”。", "ArchiveEdit_22", "fi-aef-formplugin", new Object[0]));
                            return option;
                        }else{
                            option.setVariableValue("fadepreuse",fadepreuseId.toString());
                        }
                    }else{
                        if("gl".equals(appId)) {
                            Long bookTypeId = (Long) getModel().getValue("booktype_id");
                            if(bookTypeId.longValue()==0L){
                                option.setVariableValue(MSG, ResManager.loadKDString("请选择“账簿类型”。", "ArchiveEdit_23", "fi-aef-formplugin", new Object[0]));
                                return option;
                            }else{
                                option.setVariableValue("booktype",bookTypeId.toString());
                            }
                        }
                    }
                    // Every finance app then requires period type, start period and end period,
                    // checked in that order.
                    Long periodtypeId = (Long) getModel().getValue("periodtype_id");
                    if(periodtypeId.longValue()==0L){
                        option.setVariableValue(MSG, ResManager.loadKDString("请选择“期间类型”。", "ArchiveEdit_44", "fi-aef-formplugin", new Object[0]));
                        return option;
                    }else{
                        option.setVariableValue("periodtype",periodtypeId.toString());
                    }

                    Long startperiodId = (Long) getModel().getValue("startperiod_id");
                    if(startperiodId.longValue()==0L){
                        option.setVariableValue(MSG, ResManager.loadKDString("请选择“开始期间”。", "ArchiveEdit_24", "fi-aef-formplugin", new Object[0]));
                        return option;
                    }else{
                        option.setVariableValue("startperiod",startperiodId.toString());
                    }
                    Long endperiod = (Long) getModel().getValue("endperiod_id");
                    if(endperiod.longValue()==0L){
                        option.setVariableValue(MSG, ResManager.loadKDString("请选择“结束期间”。", "ArchiveEdit_25", "fi-aef-formplugin", new Object[0]));
                        return option;
                    }else{
                        option.setVariableValue("endperiod",endperiod.toString());
                    }
                    // With several organisations the range must be one period, e.g. 3
                    // organisations with start 101 and end 103 is rejected, while start and end
                    // both 103 passes.
                    if(orgs.size() > 1 && !endperiod.equals(startperiodId)){
                        option.setVariableValue(MSG, ResManager.loadKDString("多选组织，开始期间和结束期间必须一致。", "ArchiveEdit_48", "fi-aef-formplugin", new Object[0]));
                        return option;
                    }
                }
            }
        }
        return option;
    }

    /** 会计档案归档组织数量上限，默认100，上限1000 */
    private int getOrgLimitSize() {
        // Reads the configured limit with a default of 100 and caps it at 1000; e.g. a configured
        // 5000 yields 1000, a configured 300 yields 300.
        int orgLimitSize = SysParamConfig.getInt("fi.aef.archive.archiveorgslimitsize", 100);
        if (orgLimitSize > 1000) {
            orgLimitSize = 1000;
        }
        return orgLimitSize;
    }

    /**
     * Takes the app of the first entry whose bill type number is not blank, via that entity type's
     * metadata; returns an empty string for a null scheme or when no entry has a bill type, so
     * callers comparing to "fa", "gl" or "cas" fall into their default branches.
     */
    private String getAppId(DynamicObject archiveScheme) {
        if (Objects.isNull(archiveScheme)) {
            return "";
        }
        DynamicObjectCollection entries = archiveScheme.getDynamicObjectCollection("entryentity");
        for (DynamicObject entity : entries) {
            String billTypeNumber = entity.getString("billtype.number");
            if (StringUtils.isNotBlank(billTypeNumber)) {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billTypeNumber);
                return dataEntityType.getAppId();
            }
        }
        return "";
    }

    /**
     * Single-organisation progress layout: finish=false disables the archive button and shows the
     * singular counters, finish=true re-enables it and hides them; the stop button stays hidden
     * either way.
     */
    private void setPage(boolean finish) {
        this.getView().setEnable(finish, new String[] {"doarchive"});
        this.getView().setVisible(!finish, new String[] {"processlable", "leftbrackets", "hasarchievecount", "percent", "allcount", "rightbrackets"});
        this.getView().setVisible(Boolean.FALSE, new String[] {"hasarchievecounts", "allcounts"});
        this.getView().setEnable(Boolean.FALSE, new String[] {"stopexecute"});
        this.getView().setVisible(Boolean.FALSE, new String[] {"stopexecute"});
    }

    /**
     * Multi-organisation counterpart: the plural counters and the stop button are shown and
     * enabled only while a run is in progress.
     */
    private void setPages(boolean finish) {
        this.getView().setEnable(finish, new String[] {"doarchive"});
        this.getView().setVisible(!finish, new String[] {"processlable", "leftbrackets", "hasarchievecounts", "percent", "allcounts", "rightbrackets"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"hasarchievecount","allcount"});
        this.getView().setEnable(!finish, new String[] {"stopexecute"});
        this.getView().setVisible(!finish, new String[] {"stopexecute"});
    }

    /**
     * Called on each progress-bar tick. The bar's key selects plural or singular cache keys. Until
     * the finish flag is set it copies the running counts into the labels; once set it chooses a
     * message from the success flag, the counts and any error or template text, then stops the bar
     * and clears the keys.
     */
    public void onProgress(ProgressEvent progressEvent) {
        String pageId = this.getPageId();
        Control control = (Control)progressEvent.getSource();
        String progressKey = control.getKey();
        if(StringUtils.equals(progressKey,"progressbaraps")){
            boolean isFinishes = Boolean.parseBoolean(cache.get(pageId + "isFinishes"));
            if (isFinishes) {
                // A missing success flag counts as success.
                boolean isSuccesses = cache.get(pageId + "isSuccesses") == null || Boolean.parseBoolean(cache.get(pageId + "isSuccesses"));
                if (!isSuccesses) {
                    String errorMsgs = cache.get(pageId + "errorMsgs") == null ? "" : cache.get(pageId + "errorMsgs");
                    String hasarchievecounts = cache.get(pageId + "hasarchievecounts");
                    String allcounts = cache.get(pageId + "allcounts");
                    // A failed multi-organisation run that still finished some organisations is
                    // reported as a tip with the count, with the error text appended when present;
                    // only zero finished organisations shows an error.
                    if(hasarchievecounts!=null && Integer.parseInt(hasarchievecounts) > 0) {
                        if (StringUtils.isEmpty(errorMsgs)) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("本次归档完成%s家组织，请查询归档记录核对已归档数据。", "ArchiveEdit_43", "fi-aef-formplugin", new Object[0]), hasarchievecounts), 200000);
                        } else {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("本次归档完成%1$s家组织，请查询归档记录核对已归档数据。错误信息：%2$s", "ArchiveEdit_41", "fi-aef-formplugin", new Object[0]), hasarchievecounts, errorMsgs), 200000);
                        }
                    }else{
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("归档失败，原因为“%s”。", "ArchiveEdit_4", "fi-aef-formplugin", new Object[0]), errorMsgs));
                    }
                }else{
                    String hasarchievecounts = cache.get(pageId + "hasarchievecounts");
                    // A null or "0" count means nothing was archived.
                    if (hasarchievecounts!=null && !"0".equals(hasarchievecounts)){
                        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("本次归档完成%s家组织，请查询归档记录核对已归档数据。", "ArchiveEdit_43", "fi-aef-formplugin", new Object[0]),hasarchievecounts), 600000);
                    }else{
                        this.getView().showTipNotification(ResManager.loadKDString("暂无需要归档的数据。", "ArchiveEdit_9", "fi-aef-formplugin", new Object[0]), 30000);
                    }
                }
                this.stopProgressBars();
            } else {
                Label hasArchiveCountLabel = this.getControl("hasarchievecounts");
                Label allCountLabel = this.getControl("allcounts");
                hasArchiveCountLabel.setText(this.cache.get(pageId + "hasarchievecounts"));
                allCountLabel.setText(this.cache.get(pageId + "allcounts"));
            }
        }else {
            boolean isFinish = Boolean.parseBoolean(cache.get(pageId + "isFinish"));
            // Template text stored by the run overrides the normal messages: on failure it
            // replaces the error text, on success it turns the message into a partial result or an
            // export failure.
            String nothavetemplate = cache.get(pageId + "nothavetemplate");
            if (isFinish) {
                boolean isSuccess = cache.get(pageId + "isSuccess") == null || Boolean.parseBoolean(cache.get(pageId + "isSuccess"));
                if (!isSuccess) {
                    String errorMsg = cache.get(pageId + "errorMsg");
                    errorMsg = errorMsg == null ? "" : errorMsg;
                    String key = pageId + "hasarchievecount";
                    String hasarchievecount = cache.get(key);
                    String allcount = cache.get(pageId + "allcount");
                    // Partial success: some bills were archived before the error, so the tip shows
                    // archived count, total and error text.
                    if(hasarchievecount!=null && Integer.parseInt(hasarchievecount) > 0){
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("本次归档部分成功,已成功归档%1$s,共%2$s张。错误信息：%3$s", "ArchiveEdit_8", "fi-aef-formplugin", new Object[0]), hasarchievecount, allcount, errorMsg), 200000);
                    }else{
                        if (StringUtils.isEmpty(nothavetemplate)) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("归档失败，原因为“%s”。", "ArchiveEdit_4", "fi-aef-formplugin", new Object[0]), errorMsg));
                        }else{
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("归档失败，原因为“%s”。", "ArchiveEdit_4", "fi-aef-formplugin", new Object[0]), nothavetemplate));
                        }
                    }
                } else {
                    String key = pageId + "hasarchievecount";
                    String hasarchievecount = cache.get(key);
                    if (StringUtils.isEmpty(nothavetemplate)){
                        if (hasarchievecount != null && !"0".equals(hasarchievecount)){
                            // With the export switch on, success opens the export URL the run
                            // wrote, or reports nothing to export when it is missing.
                            if(isExport()){
                                String exportUrl = cache.get(pageId + "exporturl");
                                if (StringUtils.isEmpty(exportUrl)) {
                                    this.getView().showTipNotification(ResManager.loadKDString("暂无需要导出的数据。", "ArchiveEdit_18", "fi-ai-formplugin", new Object[0]), 20000);
                                }else {
                                    this.getView().openUrl(exportUrl);
                                    this.getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "ArchiveEdit_14", "fi-ai-formplugin", new Object[0]), 5000);
                                }
                            }else {
                                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("归档成功%s张。", "ArchiveEdit_10", "fi-aef-formplugin", new Object[0]),hasarchievecount), 600000);
                            }
                        }else{
                            this.getView().showTipNotification(ResManager.loadKDString("暂无需要归档的数据。", "ArchiveEdit_9", "fi-aef-formplugin", new Object[0]), 30000);
                        }
                    }else {
                        if(isExport()){
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("导出失败,%s。", "ArchiveEdit_17", "fi-aef-formplugin", new Object[0]), nothavetemplate), 60000);
                        }else {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("归档成功%1$s张，%2$s", "ArchiveEdit_11", "fi-aef-formplugin", new Object[0]),(hasarchievecount==null?"0":hasarchievecount),nothavetemplate), 60000);
                        }
                    }
                }
                // Stopping clears the cache keys and re-enables the archive button, so it must
                // come after the outcome message has read what it needs.
                this.stopProgressBar();
            } else {
                Label hasArchiveCountLabel = this.getControl("hasarchievecount");
                Label allCountLabel = this.getControl("allcount");
                hasArchiveCountLabel.setText(this.cache.get(pageId + "hasarchievecount"));
                allCountLabel.setText(this.cache.get(pageId + "allcount"));
            }
        }

    }

    /**
     * Stops the single bar, clears the run's keys, zeroes both labels and restores the idle
     * layout.
     */
    private void stopProgressBar() {
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.stop();
        this.removeCache();
        Label hasArchiveCountLabel = this.getControl("hasarchievecount");
        Label allCountLabel = this.getControl("allcount");
        hasArchiveCountLabel.setText("0");
        allCountLabel.setText("0");
        this.setPage(true);
    }

    /**
     * Multi-organisation counterpart of stopProgressBar, also called directly after a stop
     * confirmation.
     */
    private void stopProgressBars() {
        ProgressBar bars = this.getView().getControl("progressbaraps");
        bars.stop();
        this.removeCache();
        Label hasArchiveCountLabel = this.getControl("hasarchievecounts");
        Label allCountLabel = this.getControl("allcounts");
        hasArchiveCountLabel.setText("0");
        allCountLabel.setText("0");
        this.setPages(true);
    }

    /**
     * Reads the task id once, removes the run's singular and plural keys under it from the
     * distributed cache, then drops the task id from the page cache.
     */
    private void removeCache() {
        String pageId = this.getPageId();
        this.cache.remove(pageId + "isFinish");
        this.cache.remove(pageId + "isSuccess");
        this.cache.remove(pageId + "hasarchievecount");
        this.cache.remove(pageId + "allcount");
        this.cache.remove(pageId + "errorMsg");
        this.cache.remove(pageId + "finishedBill");
        this.cache.remove(pageId + "exporturl");
        this.cache.remove(pageId + "orgUnionCode");

        this.cache.remove(pageId + "isFinishes");
        this.cache.remove(pageId + "isSuccesses");
        this.cache.remove(pageId + "hasarchievecounts");
        this.cache.remove(pageId + "allcounts");
        this.cache.remove(pageId + "errorMsgs");
        this.getPageCache().remove("pageId");
    }

    //是否可以导出
    private boolean isExport() {
        // Export switch from system parameters, off by default; it hides report-form schemes from
        // the scheme lookup and turns the single-organisation completion messages into export
        // results.
        return SysParamConfig.getBoolean("exportvat", false);
    }
    //是否开启期间校验 默认开启
    private boolean isControlPeriodSelect() {
        // Period-range switch from system parameters, on by default; when on, the period lookups
        // exclude periods at or after the latest current period.
        return SysParamConfig.getBoolean("controlperiodselect", true);
    }

    /**
     * Task id of the run started from this page, or null when none has been stored.
     */
    private String getPageId() {
        return this.getPageCache().get("pageId");
    }

    /**
     * Deserialises an entity stored as a string under the DataEntity page-cache key, using the
     * form's entity type; null when nothing is stored.
     */
    private DynamicObject getDataEntity() {
        String value = this.getPageCache().get("DataEntity");
        if (!StringUtil.isEmpty(value)) {
            return (DynamicObject)DataEntitySerializer.deSerializerFromString(value, this.getModel().getDataEntityType());
        } else {
            return null;
        }
    }

    /**
     * Defaults for a new form: the leading organisation is the request's organisation or the first
     * permitted one, and a default scheme is chosen from the enabled schemes by type priority:
     * finance with gl, finance with "fa", bill, report form, then tax. Within a type the pick is
     * the first entry met while iterating a HashMap, which has no defined order.
     */
    private void setDefaultValue() {
        Long orgId = RequestContext.get().getOrgId();
        HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(ContextUtil.getUserId());
        if (result.hasAllOrgPerm()) {
            this.getModel().setValue(ORG, orgId);
            this.getModel().setValue(ORGS, new Long[] {orgId});
        } else {
            List<Long> orgIds = result.getHasPermOrgs();
            if (orgIds != null && !orgIds.isEmpty()) {
                if (!orgIds.contains(orgId)) {
                    orgId = orgIds.get(0);
                }
                this.getModel().setValue(ORG, orgId);
                this.getModel().setValue(ORGS, new Long[] {orgId});
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("当前登录用户没有有权限的组织。", "ArchiveEdit_31", "fi-aef-formplugin", new Object[0]));
            }
        }

        // Only id, archive type and bill type are loaded, which is all getAppId and the type
        // checks read.
        DynamicObject[] schemes = BusinessDataServiceHelper.load("aef_archivescheme", "id,archivetype,entryentity.billtype", (new QFilter("enable", "=", "1")).toArray());
        Map<DynamicObject, String> schemesMap = new HashMap<>(16);
        for(DynamicObject scheme : schemes){
            schemesMap.put(scheme,scheme.getString("archivetype"));
        }

        // With no enabled scheme, or none of a known type, the gl finance layout is shown.
        if(schemes.length==0){
            setFinanceFieldVisible("gl");
        } else if(schemesMap.containsValue(FINANCE)){
            // gl book and period defaults are looked up before knowing whether a gl finance scheme
            // exists; they are only applied when one is found.
            DynamicObject bookType = getSetBookType(orgId, "gl");
            Long bookTypeId = null;
            Long periodTypeId = null;
            if (Objects.nonNull(bookType)){
                bookTypeId = bookType.getLong("bookstype.id");
                periodTypeId = bookType.getLong("periodtype.id");
            }

            for(Map.Entry<DynamicObject, String> ent: schemesMap.entrySet()){
                String appId = this.getAppId(ent.getKey());
                if("gl".equals(appId) && ent.getValue().equals(FINANCE)){
                    setFinanceFieldVisible("gl");
                    setStartAndEndPeriod("gl", bookTypeId, periodTypeId);
                    this.getModel().setValue(ARCHIVEPLAN,ent.getKey().get("id"));
                    break;
                }
            }
            if(this.getModel().getValue(ARCHIVEPLAN)==null){
                for(Map.Entry<DynamicObject, String> ent: schemesMap.entrySet()){
                    String appId = this.getAppId(ent.getKey());
                    if("fa".equals(appId) && ent.getValue().equals(FINANCE)){
                        showFaCard();
                        // isFirst=true keeps setFa silent when the organisation has no archivable
                        // asset book.
                        setFa(orgId,true,null,null);
                        this.getModel().setValue(ARCHIVEPLAN,ent.getKey().get("id"));
                        break;
                    }
                }
            }
        }else if(schemesMap.containsValue(BILL)){
            for(Map.Entry<DynamicObject, String> ent: schemesMap.entrySet()){
                if(ent.getValue().equals(BILL)){
                    showbill();
                    setDaterange();
                    this.getModel().setValue(ARCHIVEPLAN,ent.getKey().get("id"));
                    break;
                }
            }
            showbill();
            setDaterange();
        }else if(schemesMap.containsValue(REPORTFORM)){
            for(Map.Entry<DynamicObject, String> ent: schemesMap.entrySet()){
                if(ent.getValue().equals(REPORTFORM)){
                    showreportform();
                    this.getModel().setValue(ARCHIVEPLAN,ent.getKey().get("id"));
                    break;
                }
            }
        }else if(schemesMap.containsValue(TAX)) {
            for(Map.Entry<DynamicObject, String> ent: schemesMap.entrySet()){
                if(ent.getValue().equals(TAX)){
                    // A default organisation not flagged fistax is cleared, matching the tax-only
                    // organisation lookup.
                    final DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
                    if(org != null && !org.getBoolean("fistax")){
                        this.getModel().setValue(ORG, null);
                        this.getModel().setValue(ORGS, null);
                    }
                    showTax();
                    this.getModel().setValue(ARCHIVEPLAN,ent.getKey().get("id"));
                    break;
                }
            }
        }else{
            setFinanceFieldVisible("gl");
        }

    }

    /**
     * gl: writes the main (or first) book type for the organisation into the model and returns its
     * id; cas: returns the period type of the organisation's finished cas_cashmgtinit row without
     * writing anything; other apps return null.
     */
    private Long getSetBookTypeId(long orgId, String appId) {
        QFilter orgQFilter = new QFilter("org", "=", orgId);
        Long bookTypeId = null;
        if ("gl".equals(appId)) {
            bookTypeId = getGLAccountBookTypeId(orgQFilter);
            this.getModel().setValue(BOOKTYPE,  bookTypeId);
        } else if ("cas".equals(appId)) {
            DynamicObject book = getBook(orgId, null, null, appId);
            if (Objects.nonNull(book) && Objects.nonNull(book.get(PERIODTYPE))){
                return book.getLong(PERIODTYPE);
            }
        }
        return bookTypeId;
    }

    /**
     * Row-returning variant of getSetBookTypeId: for gl it writes both book type and period type
     * into the model; for cas it returns the cas_cashmgtinit row only when it has a period type.
     */
    private DynamicObject getSetBookType(long orgId, String appId) {
        QFilter orgQFilter = new QFilter("org", "=", orgId);
        DynamicObject bookType = null;
        if ("gl".equals(appId)) {
            bookType = getGLAccountBookType(orgQFilter);
            if (Objects.nonNull(bookType)){
                long bookTypeId = bookType.getLong("bookstype.id");
                long periodTypeId = bookType.getLong("periodtype.id");
                this.getModel().setValue(BOOKTYPE, bookTypeId);
                this.getModel().setValue(PERIODTYPE, periodTypeId);
            }
        } else if ("cas".equals(appId)) {
            DynamicObject book = getBook(orgId, null, null, appId);
            if (Objects.nonNull(book) && Objects.nonNull(book.get(PERIODTYPE))){
                return book;
            }
        }
        return bookType;
    }

    /**
     * 根据组织获取需要归档的账簿类型
     */
    private Long getGLAccountBookTypeId(QFilter orgQFilter) {
        // Any row with accounttype "1" wins over position; with several such rows the last one
        // seen overwrites the map entry, e.g. rows A(0), B(1), C(1) give C, and with none the
        // first row, A, is used.
        Long result = null;
        DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook",
                "bookstype.id,bookstype.name, bookstype.accounttype", new QFilter[] { orgQFilter });
        if (books != null && books.size() > 0) {// 账簿中寻找主账簿，如果有则取主账簿，如果没有，则取第一条
            Map<String, Long> bookMap = new HashMap<>(16);
            for (DynamicObject dynamicObject : books) {
                if ("1".equals(dynamicObject.getString("bookstype.accounttype"))) {// 主账簿
                    bookMap.put("mainbook", dynamicObject.getLong("bookstype.id"));
                }
            }
            if (bookMap.containsKey("mainbook")) {
                result = bookMap.get("mainbook");
            } else {
                result = books.get(0).getLong("bookstype.id");
            }
        }
        return result;
    }

    private DynamicObject getGLAccountBookType(QFilter orgQFilter) {
        // Same selection as the method above, also selecting periodtype.id so the caller can set
        // both fields from one query.
        DynamicObject result = null;
        DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook",
                "bookstype.id,bookstype.name, bookstype.accounttype,periodtype.id", new QFilter[] { orgQFilter });
        if (books != null && books.size() > 0) {//账簿中寻找主账簿，如果有则取主账簿，如果没有，则取第一条
            Map<String, DynamicObject> bookMap = new HashMap<>(16);
            for (DynamicObject dynamicObject : books) {
                if ("1".equals(dynamicObject.getString("bookstype.accounttype"))) {//主账簿
                    bookMap.put("mainbook", dynamicObject);
                }
            }
            if (bookMap.containsKey("mainbook")) {
                result = bookMap.get("mainbook");
            } else {
                result = books.get(0);
            }
        }
        return result;
    }

    /**
     * Writes the computed start, end and period type; with no leading organisation the empty map
     * yields null for all three, clearing the fields.
     */
    private void setStartAndEndPeriod(String appId, Long bookTypeId, Long periodTypeId) {
        DynamicObject orgDynObj = (DynamicObject) this.getModel().getValue(ORG);
        Map<String, Long> periodMap = new HashMap<>(2);
        if (Objects.nonNull(orgDynObj)){
            periodMap = getStartAndEndPeriodMap(appId, orgDynObj, bookTypeId, periodTypeId);
        }
        this.getModel().setValue("startperiod", periodMap.get("startperiod"));
        this.getModel().setValue("endperiod", periodMap.get("endperiod"));
        this.getModel().setValue(PERIODTYPE, periodMap.get(PERIODTYPE));
    }

    /**
     * Defaults the range to the single period before the book's current one, read from curperiod
     * for gl and currentperiod for cas. E.g. current 205 with start 200 gives start = end = the
     * previous period, say 204, and its period type. A current period of 0 or equal to the start
     * leaves start and end null with the book's own period type; with no previous period found the
     * map stays empty.
     */
    private Map<String, Long> getStartAndEndPeriodMap(String appId, DynamicObject orgDynObj, Long bookTypeId, Long periodTypeId) {
        Map<String, Long> result = new HashMap<>(2);
        DynamicObject bookDynObj = getBook(orgDynObj.getLong("id"), bookTypeId, periodTypeId, appId);
        if("gl".equals(appId)) {
            if (bookDynObj != null && bookDynObj.getLong("curperiod") != 0L && bookDynObj.getLong("curperiod") != bookDynObj.getLong("startperiod")) {
                DynamicObject beforePeriod = getPreviousPeriod(bookDynObj.get("curperiod"), appId);
                if (null != beforePeriod) {
                    result.put("startperiod", beforePeriod.getLong("id"));
                    result.put("endperiod", beforePeriod.getLong("id"));
                    result.put(PERIODTYPE, beforePeriod.getLong("periodtype_id"));
                }
            }else{
                result.put("startperiod", null);
                result.put("endperiod", null);
                result.put(PERIODTYPE, bookDynObj!=null ? Long.valueOf(bookDynObj.getLong(PERIODTYPE)):null);
            }
        }else if ("cas".equals(appId)){
            if (bookDynObj != null && bookDynObj.getLong("currentperiod") != 0L && bookDynObj.getLong("currentperiod") != bookDynObj.getLong("startperiod")) {
                DynamicObject beforePeriod = getPreviousPeriod(bookDynObj.get("currentperiod"), appId);
                if (null != beforePeriod) {
                    result.put("startperiod", beforePeriod.getLong("id"));
                    result.put("endperiod", beforePeriod.getLong("id"));
                    result.put(PERIODTYPE, beforePeriod.getLong("periodtype_id"));
                }
            }else{
                result.put("startperiod", null);
                result.put("endperiod", null);
                result.put(PERIODTYPE, bookDynObj!=null ? Long.valueOf(bookDynObj.getLong(PERIODTYPE)):null);
            }
        }
        return result;
    }


    /**
     * Loads one asset book of the organisation whose current period id exceeds its start,
     * optionally by depreciation use and period type, and from it sets the depreciation use and a
     * one-period range just before the current period. Without such a book, a non-first call shows
     * a tip and clears range and period type, while the first call on form open leaves the fields
     * as they are.
     */
    private void setFa(long orgid,boolean isFirst,Long fadepreuseId,Long periodTypeId) {
        QFilter filter = new QFilter("org", "=",orgid);
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(filter);
        filters.add(QFilter.of("curperiod.id > startperiod.id"));
        if (Objects.nonNull(fadepreuseId)){
            filters.add(new QFilter("depreuse","=",fadepreuseId));
        }
        if (Objects.nonNull(periodTypeId)){
            filters.add(new QFilter("periodtype","=",periodTypeId));
        }
        DynamicObject assetbook = QueryServiceHelper.queryOne("fa_assetbook", "id,depreuse,curperiod,startperiod", filters.toArray(new QFilter[0]));
        if(assetbook!=null && assetbook.getLong("curperiod")!=0L && assetbook.getLong("curperiod")!=assetbook.getLong("startperiod")) {
            this.getModel().setValue(FADEPREUSE, assetbook.get("depreuse"));
            DynamicObject beforeperiod = getPreviousPeriod(assetbook.get("curperiod"), "fa");
            if(null != beforeperiod){
                this.getModel().setValue("startperiod", beforeperiod.getLong("id"));
                this.getModel().setValue("endperiod", beforeperiod.getLong("id"));
                this.getModel().setValue(PERIODTYPE, beforeperiod.getLong("periodtype_id"));
            }
        }else{
            if(!isFirst){
                this.getView().showTipNotification(ResManager.loadKDString("该组织资产账簿暂无需要归档的数据。", "ArchiveEdit_13", "fi-aef-formplugin", new Object[0]));
                this.getModel().setValue("startperiod", null);
                this.getModel().setValue("endperiod", null);
                this.getModel().setValue(PERIODTYPE, null);
            }
        }
    }


    /**
     * Per-lookup filtering for book type, period type, periods, depreciation use and bcm fields.
     * No scheme cancels every lookup; finance schemes need organisations and then branch by app,
     * each missing prerequisite cancelling with a tip; report forms scope lists to the scheme's
     * model; tax adds nothing.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit baseData = (BasedataEdit)e.getSource();
        ListShowParameter f7List = (ListShowParameter) e.getFormShowParameter();
        DynamicObject archiveScheme = (DynamicObject)this.getModel().getValue(ARCHIVEPLAN);
        if (archiveScheme == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“归档方案”。", "ArchiveEdit_2", "fi-aef-formplugin", new Object[0]));
            e.setCancel(true);
        } else if (archiveScheme.getString("archivetype").equals(FINANCE)) {
            DynamicObjectCollection orgDynObjs = (DynamicObjectCollection)this.getModel().getValue(ORGS);
            if (orgDynObjs == null || orgDynObjs.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“归档组织”。", "ArchiveEdit_1", "fi-aef-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            } else {
                String appId = this.getAppId(archiveScheme);
                // Read once per lookup so the "fa", gl and cas period filters all use the same
                // setting.
                boolean isControlPeriodSelect = this.isControlPeriodSelect();
                if ("fa".equals(appId)) {
                    // setFaDepreUseF7 runs for every "fa" lookup but only sets filters when the
                    // field is fadepreuse.
                    QFilter orgFilter = new QFilter(ORG, "in", orgDynObjs.stream().map(orgDynObj -> orgDynObj.getLong("fbasedataid_id")).collect(Collectors.toList()));
                    this.setFaDepreUseF7(baseData, f7List, orgFilter);
                    if (PERIODTYPE.equals(baseData.getKey())) {
                        DynamicObject faDepreUseDynObj = (DynamicObject)getModel().getValue(FADEPREUSE);
                        if (faDepreUseDynObj == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("请选择“折旧用途”。", "ArchiveEdit_33", "fi-aef-formplugin", new Object[0]));
                            e.setCancel(true);
                            return;
                        }
                        this.setFaPeriodTypeF7(e, f7List, orgDynObjs, faDepreUseDynObj);
                    }
                    if ("startperiod".equals(baseData.getKey()) || "endperiod".equals(baseData.getKey())) {
                        this.setFaStartAndEndPeriodF7(e, f7List, orgFilter, isControlPeriodSelect);
                    }
                } else {//"gl","cas"
                    // Only gl offers a book type list; cas has none.
                    if (BOOKTYPE.equals(baseData.getKey())) {
                        if("gl".equals(appId)){
                            this.setGlBookTypeF7(e, f7List, orgDynObjs);
                        }
                    }
                    if (PERIODTYPE.equals(baseData.getKey())) {
                        if("gl".equals(appId)) {
                            DynamicObject bookTypeDynObj = (DynamicObject) this.getModel().getValue(BOOKTYPE);
                            if (bookTypeDynObj == null) {
                                this.getView().showTipNotification(ResManager.loadKDString("请选择“账簿类型”。", "ArchiveEdit_16", "fi-aef-formplugin", new Object[0]));
                                e.setCancel(true);
                                return;
                            }
                            this.setGlPeriodTypeF7(e, f7List, orgDynObjs, bookTypeDynObj);
                        }else if("cas".equals(appId)) {
                            this.setCasPeriodTypeF7(e, f7List, orgDynObjs);
                        }
                    }
                    if ("startperiod".equals(baseData.getKey()) || "endperiod".equals(baseData.getKey())) {
                        if("gl".equals(appId)) {
                            DynamicObject bookTypeDynObj = (DynamicObject) this.getModel().getValue(BOOKTYPE);
                            if (bookTypeDynObj == null) {
                                this.getView().showTipNotification(ResManager.loadKDString("请选择“账簿类型”。", "ArchiveEdit_16", "fi-aef-formplugin", new Object[0]));
                                e.setCancel(true);
                                return;
                            }
                            DynamicObject periodTypeDynObj = (DynamicObject) this.getModel().getValue(PERIODTYPE);
                            if (periodTypeDynObj == null) {
                                this.getView().showTipNotification(ResManager.loadKDString("请选择“期间类型”。", "ArchiveEdit_44", "fi-aef-formplugin", new Object[0]));
                                e.setCancel(true);
                                return;
                            }
                            this.setGlStartAndEndPeriodF7(f7List, orgDynObjs, bookTypeDynObj, periodTypeDynObj, isControlPeriodSelect);
                        }else if("cas".equals(appId)){
                            DynamicObject periodTypeDynObj = (DynamicObject) this.getModel().getValue(PERIODTYPE);
                            if (periodTypeDynObj == null) {
                                this.getView().showTipNotification(ResManager.loadKDString("请选择“期间类型”。", "ArchiveEdit_44", "fi-aef-formplugin", new Object[0]));
                                e.setCancel(true);
                                return;
                            }
                            this.setCasStartAndEndPeriodF7(f7List, orgDynObjs, periodTypeDynObj, isControlPeriodSelect);
                        }
                    }
                }
            }
        }
        else if(archiveScheme.getString("archivetype").equals(REPORTFORM)) {
            // bcm fields list only enabled leaf members of the model named in the scheme's first
            // entry.
            if("bcmfy".equals(baseData.getKey()) || "bcmscene".equals(baseData.getKey()) || "bcmperiod".equals(baseData.getKey())) {
                List<QFilter> filters = new ArrayList<>(4);
                Long schemeId = archiveScheme.getLong("id");
                Long modelId = getModelIdByScheme(schemeId);
                filters.add(new QFilter("model", "=", modelId));
                filters.add(new QFilter("enable", "=", "1"));
                filters.add(new QFilter("isleaf", "=", Boolean.TRUE));
                if ("bcmfy".equals(baseData.getKey())) {
                    filters.add(new QFilter("aggoprt", "=", "1"));
                }
                if ("bcmscene".equals(baseData.getKey())) {//只取这三个情景
                    filters.add(new QFilter("number", "in", Arrays.asList("MRpt", "QRpt", "ARpt")));
                }
                if ("bcmperiod".equals(baseData.getKey())) {
                    IDataModel model = this.getModel();
                    DynamicObject bcmscene = (DynamicObject) model.getValue("bcmscene");
                    // Without a scene the lookup is cancelled after the tip.
                    if(null == bcmscene){
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择“情景”。", "ArchiveEdit_12", "fi-aef-formplugin", new Object[0]));
                        e.setCancel(true);
                        return;
                    }
                    List<Long> periodIds = getPeriodIds(modelId, bcmscene.getLong("id"));
                    filters.add(new QFilter("id", "in", periodIds));
                }

                // Replaces, rather than adds to, the filters already on the list.
                f7List.getListFilterParameter().setQFilters(filters);
            }
        }else if(archiveScheme.getString("archivetype").equals(TAX)) {
            return;
        }

    }

    /**
     * cas period lookup, always excluding adjustment periods. Across the selected organisations
     * the earliest start and latest current period bound the list, e.g. starts 90 and 100 with
     * current periods 110 and 120 allow ids from 90 up to below 120 when control is on. With no
     * row, or a latest current period of 0 or equal to the earliest start, the list is limited to
     * id 0.
     */
    private void setCasStartAndEndPeriodF7(ListShowParameter f7List, DynamicObjectCollection orgDynObjs, DynamicObject periodTypeDynObj, boolean isControlPeriodSelect) {
        List<Long> orgIds = orgDynObjs.stream().map(orgDynObj -> orgDynObj.getLong("fbasedataid_id")).collect(Collectors.toList());
        Tuple<DynamicObject, DynamicObject> bookDynObjTuple = getBooks(orgIds, null, periodTypeDynObj.getLong("id"), "cas");
        List<QFilter> qFilterList = new ArrayList<>(3);
        QFilter notAdjustPeriodQFilter = new QFilter("isadjustperiod", "=", Boolean.FALSE);
        qFilterList.add(notAdjustPeriodQFilter);
        if (Objects.nonNull(bookDynObjTuple) && bookDynObjTuple.item2.getLong("currentperiod") != 0L && bookDynObjTuple.item2.getLong("currentperiod") != bookDynObjTuple.item1.getLong("startperiod")) {
            QFilter periodTypeQFilter = new QFilter(PERIODTYPE, "=", periodTypeDynObj.getLong("id"));
            qFilterList.add(periodTypeQFilter);
            QFilter startPeriodQFilter = new QFilter("id", ">=", bookDynObjTuple.item1.get("startperiod"));
            qFilterList.add(startPeriodQFilter);
            if (isControlPeriodSelect){//开启控制
                QFilter endPeriodQFilter = new QFilter("id", "<", bookDynObjTuple.item2.get("currentperiod"));
                qFilterList.add(endPeriodQFilter);
            }
            f7List.getListFilterParameter().setQFilters(qFilterList);
        } else {
            QFilter qFilter = new QFilter("id", "=", 0L);
            qFilterList.add(qFilter);
            f7List.getListFilterParameter().setQFilters(qFilterList);
        }
    }

    /**
     * gl counterpart: bounds the list by the earliest start and latest current period among
     * matching account books and keeps the chosen period type; unlike the cas version, adjustment
     * periods are not excluded.
     */
    private void setGlStartAndEndPeriodF7(ListShowParameter f7List, DynamicObjectCollection orgDynObjs, DynamicObject bookTypeDynObj, DynamicObject periodTypeDynObj, boolean isControlPeriodSelect) {
        Tuple<DynamicObject, DynamicObject> bookDynObjTuple = getBooks(orgDynObjs.stream().map(orgDynObj -> orgDynObj.getLong("fbasedataid_id")).collect(Collectors.toList()), bookTypeDynObj.getLong("id"), periodTypeDynObj.getLong("id"), "gl");
        List<QFilter> filters = new ArrayList<>(3);
        if (bookDynObjTuple != null && bookDynObjTuple.item2.getLong("curperiod") != 0L && bookDynObjTuple.item2.getLong("curperiod") != bookDynObjTuple.item1.getLong("startperiod")) {
            QFilter periodTypeQFilter = new QFilter(PERIODTYPE, "=", periodTypeDynObj.getLong("id"));
            QFilter startPeriodQFilter = new QFilter("id", ">=", bookDynObjTuple.item1.get("startperiod"));
            filters.add(periodTypeQFilter);
            filters.add(startPeriodQFilter);
            if (isControlPeriodSelect){//开启控制
                QFilter endPeriodQFilter = new QFilter("id", "<", bookDynObjTuple.item2.get("curperiod"));
                filters.add(endPeriodQFilter);
            }
            f7List.getListFilterParameter().setQFilters(filters);
        } else {
            QFilter qFilter = new QFilter("id", "=", 0L);
            filters.add(qFilter);
            f7List.getListFilterParameter().setQFilters(filters);
        }
    }

    /**
     * Lists the book types of the selected organisations' account books; none at all cancels the
     * lookup with a tip.
     */
    private void setGlBookTypeF7(BeforeF7SelectEvent e, ListShowParameter f7List, DynamicObjectCollection orgDynObjs) {
        QFilter orgQFilter = new QFilter(ORG, "in", orgDynObjs.stream().map(orgDynObj -> orgDynObj.getLong("fbasedataid_id")).collect(Collectors.toList()));
        DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "bookstype.id,bookstype.name", new QFilter[] { orgQFilter });
        List<Long> bookIdList = new ArrayList<>(16);
        if (books == null || books.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("该组织暂无账簿。", "ArchiveEdit_21", "fi-aef-formplugin", new Object[0]));
            e.setCancel(true);
        } else {
            for (DynamicObject dynamicObject : books) {
                bookIdList.add(dynamicObject.getLong("bookstype.id"));
            }
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("id", "in", bookIdList));
            f7List.getListFilterParameter().setQFilters(filters);
        }
    }

    /**
     * "fa" period lookup: needs depreciation use and period type, then bounds the list by the
     * earliest start and latest current period among matching asset books and excludes adjustment
     * periods; with no usable book it cancels with a tip.
     */
    private void setFaStartAndEndPeriodF7(BeforeF7SelectEvent e, ListShowParameter f7List, QFilter orgFilter, boolean isControlPeriodSelect) {
        DynamicObject faDepreUseDynObj = (DynamicObject)this.getModel().getValue(FADEPREUSE);
        if (faDepreUseDynObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“折旧用途”。", "ArchiveEdit_33", "fi-aef-formplugin", new Object[0]));
            e.setCancel(true);
        } else {
            DynamicObject periodTypeDynObj = (DynamicObject)this.getModel().getValue(PERIODTYPE);
            if (periodTypeDynObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“期间类型”。", "ArchiveEdit_44", "fi-aef-formplugin", new Object[0]));
                e.setCancel(true);
            } else {
                QFilter depreUseQFilter = new QFilter("depreuse", "=", faDepreUseDynObj.getLong("id"));
                QFilter periodTypeQFilter = new QFilter(PERIODTYPE, "=", periodTypeDynObj.getLong("id"));
                DynamicObjectCollection assetBookDynObjs = QueryServiceHelper.query("fa_assetbook", "id,depreuse,startperiod,periodtype,curperiod", new QFilter[] {orgFilter, depreUseQFilter, periodTypeQFilter});
                Tuple<DynamicObject, DynamicObject> assetBookDynObjTuple = null;
                if (assetBookDynObjs != null && !assetBookDynObjs.isEmpty()) {
                    DynamicObject minstartperiod = assetBookDynObjs.stream().min(Comparator.comparingLong(book -> book.getLong("startperiod"))).orElse(null);
                    DynamicObject maxcurperiod = assetBookDynObjs.stream().max(Comparator.comparingLong(book -> book.getLong("curperiod"))).orElse(null);
                    assetBookDynObjTuple = new Tuple<>(minstartperiod, maxcurperiod);
                }
                if (assetBookDynObjTuple != null && assetBookDynObjTuple.item2.getLong("curperiod") != 0L && assetBookDynObjTuple.item2.getLong("curperiod") != assetBookDynObjTuple.item1.getLong("startperiod")) {
                    List<QFilter> filters = new ArrayList<>();
                    QFilter notAdjustPeriodQFilter = new QFilter("isadjustperiod", "=", Boolean.FALSE);
                    QFilter startPeriodQFilter = new QFilter("id", ">=", assetBookDynObjTuple.item1.get("startperiod"));
                    filters.add(notAdjustPeriodQFilter);
                    filters.add(periodTypeQFilter);
                    filters.add(startPeriodQFilter);
                    if (isControlPeriodSelect){//开启控制
                        QFilter endPeriodQFilter = new QFilter("id", "<", assetBookDynObjTuple.item2.get("curperiod"));
                        filters.add(endPeriodQFilter);
                    }
                    f7List.getListFilterParameter().setQFilters(filters);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("该组织资产账簿暂无需要归档的数据。", "ArchiveEdit_13", "fi-aef-formplugin", new Object[0]));
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * Collects the depreciation uses of the selected organisations' asset books; for the
     * fadepreuse field the list shows only those that are enabled.
     */
    private void setFaDepreUseF7(BasedataEdit baseData, ListShowParameter f7List, QFilter orgFilter) {
        DynamicObjectCollection assetbooks = QueryServiceHelper.query("fa_assetbook", "id,depreuse,curperiod", new QFilter[] { orgFilter });
        List<Long> depreuses = new ArrayList<>(16);
        for (DynamicObject dynamicObject : assetbooks) {
            depreuses.add(dynamicObject.getLong("depreuse"));
        }
        if ("fadepreuse".equals(baseData.getKey())) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("enable", "=", "1"));
            filters.add(new QFilter("id", "in", depreuses));
            f7List.getListFilterParameter().setQFilters(filters);
        }

    }

    /**
     * Returns the ids of the periods attached to a scene member of the given model, read from its
     * sceneperiod multi-select; an empty list when the scene is not found or has no periods.
     */
    public static List<Long> getPeriodIds(long modelId, long scenarioId) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("id", "=", scenarioId));
        DynamicObject scene = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "sceneperiod", filters.toArray(new QFilter[0]));
        List<Long> periodIds = new ArrayList<>();
        if(scene != null) {
            DynamicObjectCollection coll = scene.getDynamicObjectCollection("sceneperiod");
            if(coll != null && !coll.isEmpty()) {
                coll.forEach(p -> {
                    DynamicObject period = p.getDynamicObject("fbasedataid");
                    if(period != null) {
                        periodIds.add(period.getLong("id"));
                    }
                });
            }
        }
        return periodIds;
    }

    /**
     * Same lookup as getPeriodIds but returns the raw sceneperiod collection, or null when the
     * scene is not found.
     */
    public static DynamicObjectCollection getScenePeriod(long modelId, long scenarioId) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("id", "=", scenarioId));
        DynamicObject scene = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "sceneperiod", filters.toArray(new QFilter[0]));
        if(scene == null) {
            return null;
        }else{
            return scene.getDynamicObjectCollection("sceneperiod");
        }
    }

    /**
     * Stores the task id under the key getPageId and removeCache read.
     */
    private void setPageId(String pageId) {
        this.getPageCache().put("pageId", pageId);
    }
    /**
     * 设置财务相关字段是否可见
     */
    private void setFinanceFieldVisible(String appId) {
        // Finance layout: hides the bill date range, depreciation use and bcm fields and shows the
        // book and period fields; for cas the book type moves to the hidden set, since the cas
        // paths never use it.
        Set<String> noVisibleSet = new HashSet<>(5);
        noVisibleSet.add(FADEPREUSE);
        noVisibleSet.add("daterange");
        noVisibleSet.add("bcmscene");
        noVisibleSet.add("bcmfy");
        noVisibleSet.add("bcmperiod");
        Set<String> visibleSet = new HashSet<>(5);
        visibleSet.add(ARCHIVEPLAN);
        visibleSet.add(ORG);
        visibleSet.add(ORGS);
        visibleSet.add(BOOKTYPE);
        visibleSet.add(PERIODTYPE);
        visibleSet.add("startperiod");
        visibleSet.add("endperiod");
        if("cas".equals(appId)) {
            noVisibleSet.add(BOOKTYPE);
            visibleSet.remove(BOOKTYPE);
        }
        this.getView().setVisible(Boolean.FALSE, noVisibleSet.toArray(new String[0]));
        this.getView().setVisible(Boolean.TRUE, visibleSet.toArray(new String[0]));
    }

    /**
     * Bill layout: organisations and date range, with all period and bcm fields hidden.
     */
    private void showbill() {
        this.getView().setVisible(false, new String[]{BOOKTYPE,PERIODTYPE,"startperiod","endperiod",FADEPREUSE,"bcmscene","bcmfy","bcmperiod"});
        this.getView().setVisible(true, new String[]{ARCHIVEPLAN,ORG,ORGS,"daterange"});
    }

    /**
     * Tax layout, showing and hiding the same fields as the bill layout.
     */
    private void showTax() {
        this.getView().setVisible(false, new String[]{BOOKTYPE,PERIODTYPE,"startperiod","endperiod",FADEPREUSE,"bcmscene","bcmfy","bcmperiod"});
        this.getView().setVisible(true, new String[]{ARCHIVEPLAN,ORG,ORGS,"daterange"});
    }

    /**
     * 管报相关
     */
    private void showreportform() {
        // Defaults the bcm fields from the scheme's model: the fiscal year with the highest
        // number, the lowest-numbered of the three report scenes and the highest-numbered period
        // attached to that scene, each fetched as a one-row data set. Scene and year are written
        // even when null, clearing them; the period only when found. Then switches to the report
        // layout, hiding the organisation fields.
        IDataModel model = this.getModel();
        Long fyId = null;
        Long sceneId = null;
        Long periodId = null;

        DynamicObject archiveScheme = (DynamicObject) model.getValue(ARCHIVEPLAN);
        if(null != archiveScheme) {
            Long schemeId = archiveScheme.getLong("id");
            Long modelId = getModelIdByScheme(schemeId);
            if(null != modelId && modelId != 0L) {
                List<QFilter> filters = new ArrayList<>(3);
                filters.add(new QFilter("model", "=", modelId));
                filters.add(new QFilter("enable", "=", "1"));
                filters.add(new QFilter("isleaf", "=", Boolean.TRUE));

                // Copies of the base filters, so the year, scene and period queries each add their
                // own condition without affecting one another.
                List<QFilter> fyFilters = new ArrayList<>(filters);
                fyFilters.add(new QFilter("aggoprt", "=", "1"));

                // try-with-resources closes each data set after its single row is read.
                try (DataSet fyDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        "bcm_fymembertree", "id", fyFilters.toArray(new QFilter[0]), "number desc", 1);) {
                    if (null != fyDs && fyDs.hasNext()) {
                        fyId = fyDs.next().getLong("id");
                    }

                }

                List<QFilter> sceneFilters = new ArrayList<>(filters);
                sceneFilters.add(new QFilter("number", "in", Arrays.asList("MRpt", "QRpt", "ARpt")));
                try (DataSet sceneDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        "bcm_scenemembertree", "id", sceneFilters.toArray(new QFilter[0]), "number", 1)) {
                    if (null != sceneDs && sceneDs.hasNext()) {
                        sceneId = sceneDs.next().getLong("id");
                    }
                }

                // The period query depends on the scene found above, so it is skipped when no
                // scene exists.
                if (null != sceneId) {
                    List<Long> periodIds = getPeriodIds(modelId, sceneId);
                    List<QFilter> periodFilters = new ArrayList<>(filters);
                    periodFilters.add(new QFilter("id", "in", periodIds));
                    try (DataSet periodDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                            "bcm_periodmembertree", "id", periodFilters.toArray(new QFilter[0]), "number desc", 1);) {
                        if (null != periodDs && periodDs.hasNext()) {
                            periodId = periodDs.next().getLong("id");
                        }
                    }
                }

            }
        }

        model.setValue("bcmscene", sceneId);
        model.setValue("bcmfy", fyId);
        if(null != periodId) {
            model.setValue("bcmperiod", new Long[]{ periodId });
        }

        this.getView().setVisible(false, new String[] {ORG,ORGS,BOOKTYPE,PERIODTYPE,"startperiod","endperiod","daterange",FADEPREUSE});
        this.getView().setVisible(true, new String[]{ARCHIVEPLAN,"bcmscene","bcmfy","bcmperiod"});
    }

    /**
     * Reads the model id from the JSON range info stored on the scheme's first entry; 0 when the
     * scheme, entry or JSON is missing.
     */
    private Long getModelIdByScheme(Long schemeId) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "aef_archivescheme","entryentity.largesamplejson_tag");
        if(null != scheme) {
            DynamicObjectCollection archiveSchemeEntry = scheme.getDynamicObjectCollection("entryentity");
            if(!archiveSchemeEntry.isEmpty()) {
                String largesamplejsonTag = archiveSchemeEntry.get(0).getString("largesamplejson_tag");
                if(StringUtils.isNotBlank(largesamplejsonTag)) {
                    ArchiveRangeInfo info = SerializationUtils.fromJsonString(largesamplejsonTag, ArchiveRangeInfo.class);
                    return info.getModelId();
                }
            }
        }

        return 0L;
    }


    /**
     * "fa" layout: depreciation use and period fields shown, book type, date range and bcm fields
     * hidden.
     */
    private void showFaCard(){
        this.getView().setVisible(false, new String[]{BOOKTYPE,"daterange","bcmscene","bcmfy","bcmperiod"});
        this.getView().setVisible(true, new String[]{ARCHIVEPLAN,ORG,ORGS,FADEPREUSE,PERIODTYPE,"startperiod","endperiod"});
    }

    /**
     * Bill default range: end is now and start is the same moment one month earlier; Calendar
     * clamps the day, so from the 31st into a 30-day month the start lands on the 30th.
     */
    private void setDaterange(){

        Date now = new Date();
        this.getModel().setValue("enddate",now);

        Calendar c = Calendar.getInstance();
        c.setTime(now);
        c.add(Calendar.MONTH, -1);
        Date monthAgo = c.getTime();
        this.getModel().setValue("startdate",monthAgo);
    }

    /**
     * Tax default range: the whole previous month, from its first to its last day, keeping the
     * current time of day.
     */
    private void setDateTax(){

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        this.getModel().setValue("startdate",calendar.getTime());
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)); // 上月最后一天
        this.getModel().setValue("enddate",calendar.getTime());
    }

    /**
     * Returns the first problem as a message, or null when valid: missing dates, then different
     * calendar years, then start after end. Because the year check runs first, a reversed range
     * across years reports the year message.
     */
    public String yearDateDiff(Date start, Date end){
        if(null != start && null != end){
            long time1 = start.getTime();
            long time2 = end.getTime();
            long time = time2 - time1;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy");
            if(!simpleDateFormat.format(start).equals(simpleDateFormat.format(end))){
                return ResManager.loadKDString("日期范围不能跨年。", "ArchiveEdit_19", "fi-aef-formplugin", new Object[0]);
            }
            if (time < 0) {
                return ResManager.loadKDString("开始日期不能大于结束日期。", "ArchiveEdit_20", "fi-aef-formplugin", new Object[0]);
            }
        }else{
            return ResManager.loadKDString("请填写“日期范围”。", "ArchiveEdit_34", "fi-aef-formplugin", new Object[0]);
        }
        return null;
    }

    /**
     * Tax date check in order: missing dates, start after end, different years, whole months.
     * Returns null only when start is the 1st of a month and end the last day of a month in the
     * same year, so any run of whole months, such as a quarter, is accepted.
     */
    public String taxDateValidator(Date start, Date end){
        if(null != start && null != end){
            final long time1 = start.getTime();
            final long time2 = end.getTime();
            long time = time2 - time1;
            if (time < 0) {
                return ResManager.loadKDString("开始日期不能大于结束日期。", "ArchiveEdit_20", "fi-aef-formplugin", new Object[0]);
            }
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy");
            if(!simpleDateFormat.format(start).equals(simpleDateFormat.format(end))){
                return ResManager.loadKDString("日期范围不能跨年。", "ArchiveEdit_19", "fi-aef-formplugin", new Object[0]);
            }
            // Adding one day to the end rolls it to the 1st exactly when it was the month's last
            // day, e.g. the 30th of a 30-day month becomes the 1st, while the 29th becomes the
            // 30th and fails.
            Calendar c1 = Calendar.getInstance();
            Calendar c2 = Calendar.getInstance();
            c1.setTime(start);
            c2.setTime(end);
            //加一天
            c2.set(Calendar.DATE, c2.get(Calendar.DATE) + 1);
            // 开始日期为当月一号，且结束日期为月末
            if (c2.get(Calendar.DATE) == 1 && c1.get(Calendar.DATE) == 1) {
                return null;

            }
            return ResManager.loadKDString("归档类型为税务时，日期范围必须选择是整月或者整季，请检查日期范围的配置。", "ArchiveEdit_35", "fi-aef-formplugin", new Object[0]);
        }else{
            return ResManager.loadKDString("请填写“日期范围”。", "ArchiveEdit_34", "fi-aef-formplugin", new Object[0]);
        }
    }

    /**
     * 根据指定期间参数获取上一期间
     *
     * @param curPeriodId 当前期间id
     * @param appId       应用ID
     * @return DynamicObject 上一期间，为空时表示没有上一期间
     */
    private DynamicObject getPreviousPeriod(Object curPeriodId, String appId) {
        // Finds the period just before the given one: the highest id below it with the same period
        // type, skipping adjustment periods except for gl; e.g. current 305 may yield 304, or 303
        // when 304 is an adjustment period and the app is not gl. Returns null for a null id, when
        // nothing precedes it, or when any step throws.
        if (curPeriodId == null) {
            return null;
        }
        try {
            String entityName = "bd_period";
            String selector = "id,name,periodtype.id periodtype_id,periodyear,periodnumber,begindate,enddate";
            DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, entityName);
            Object periodtypeid = currPeriod.get("periodtype_id");
            List<QFilter> qFilterList = new ArrayList<>(3);
            QFilter filterDate = new QFilter("id", "<", curPeriodId);
            qFilterList.add(filterDate);
            QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
            qFilterList.add(filterType);
            if(!"gl".equals(appId)) {
                qFilterList.add(new QFilter("isadjustperiod", "=", Boolean.FALSE));
            }
            DynamicObjectCollection coll = QueryServiceHelper.query(entityName, selector, qFilterList.toArray(new QFilter[0]), "id desc", 1);
            if (coll == null || coll.isEmpty()) {
                return null;
            }
            return coll.get(0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 根据组织、账簿类型(总账、现金管理) 获取指定期间参数值
     *
     * @param orgId  组织ID
     * @param bookTypeId 账簿类型ID(总账)
     * @param periodTypeId 期间类型ID
     * @param appId 应用ID
     * @return 总账时：startperiod, curperiod, periodtype
     * 现金管理：startperiod, currentperiod, periodtype
     */
    private DynamicObject getBook(Long orgId, Long bookTypeId, Long periodTypeId, String appId) {
        // gl matches organisation and book type only, ignoring the period-type argument; cas
        // matches organisation and finished initialisation, plus period type when given; queryOne
        // returns one matching row, and other apps get null.
        if ("gl".equals(appId)) {
            QFilter orgQFilter = new QFilter("org", "=", orgId);
            QFilter bookTypeIdQFilter = new QFilter("bookstype", "=", bookTypeId);
            return QueryServiceHelper.queryOne("gl_accountbook", "id,curperiod,periodtype,startperiod", new QFilter[]{orgQFilter, bookTypeIdQFilter});
        } else if ("cas".equals(appId)) {
            List<QFilter> qFilterList = new ArrayList<>(3);
            QFilter orgQFilter = new QFilter("org", "=", orgId);
            qFilterList.add(orgQFilter);
            QFilter isFinishInitQFilter = new QFilter("isfinishinit", "=", Boolean.TRUE);
            qFilterList.add(isFinishInitQFilter);
            if(Objects.nonNull(periodTypeId)) {
                QFilter periodTypeIdQFilter = new QFilter("periodtype", "=", periodTypeId);
                qFilterList.add(periodTypeIdQFilter);
            }
            return QueryServiceHelper.queryOne("cas_cashmgtinit", "startperiod, currentperiod, periodtype", qFilterList.toArray(new QFilter[0]));
        }
        return null;
    }

    /**
     * 根据组织、账簿类型(总账、现金管理) 获取指定期间参数值
     *
     * @param orgIds    组织IDs
     * @param bookTypeId 账簿类型ID(总账)
     * @param periodTypeId 期间类型ID
     * @param appId 应用ID
     * @return 总账时：startperiod, curperiod, periodtype
     * 现金管理：startperiod, currentperiod, periodtype
     */
    private Tuple<DynamicObject, DynamicObject> getBooks(List<Long> orgIds, Long bookTypeId, Long periodTypeId, String appId) {
        // Multi-organisation form of getBook returning two rows: item1 has the smallest start
        // period and item2 the largest current period, possibly from different books. Returns null
        // when no row matches or the app is neither gl nor cas.
        DynamicObjectCollection books = null;
        DynamicObject minstartperiod = null;
        DynamicObject maxcurperiod = null;
        if ("gl".equals(appId)) {
            QFilter orgQFilter = new QFilter("org", "in", orgIds);
            QFilter bookTypeIdQFilter = new QFilter("bookstype", "=", bookTypeId);
            QFilter periodTypeIdQFilter = new QFilter("periodtype", "=", periodTypeId);
            books = QueryServiceHelper.query("gl_accountbook", "id,curperiod,periodtype,startperiod", new QFilter[]{orgQFilter, bookTypeIdQFilter, periodTypeIdQFilter});
            minstartperiod = books.stream().min(Comparator.comparingLong(book -> book.getLong("startperiod"))).orElse(null);
            maxcurperiod = books.stream().max(Comparator.comparingLong(book -> book.getLong("curperiod"))).orElse(null);
        } else if ("cas".equals(appId)) {
            List<QFilter> qFilterList = new ArrayList<>(3);
            QFilter orgQFilter = new QFilter("org", "in", orgIds);
            qFilterList.add(orgQFilter);
            QFilter isFinishInitQFilter = new QFilter("isfinishinit", "=", Boolean.TRUE);
            qFilterList.add(isFinishInitQFilter);
            if(Objects.nonNull(periodTypeId)) {
                QFilter periodTypeIdQFilter = new QFilter("periodtype", "=", periodTypeId);
                qFilterList.add(periodTypeIdQFilter);
            }
            books = QueryServiceHelper.query("cas_cashmgtinit", "startperiod, currentperiod, periodtype", qFilterList.toArray(new QFilter[0]));
            minstartperiod = books.stream().min(Comparator.comparingLong(book -> book.getLong("startperiod"))).orElse(null);
            maxcurperiod = books.stream().max(Comparator.comparingLong(book -> book.getLong("currentperiod"))).orElse(null);
        }
        return books != null && books.size() != 0 ? new Tuple<>(minstartperiod, maxcurperiod) : null;
    }

    /**
     * "fa" period types offered are those of the selected organisations' asset books with the
     * chosen depreciation use; none cancels the lookup.
     */
    private void setFaPeriodTypeF7(BeforeF7SelectEvent e, ListShowParameter f7List, DynamicObjectCollection orgDynObjs, DynamicObject depreuse) {
        QFilter orgQFilter = new QFilter(ORG, "in", orgDynObjs.stream().map(orgDynObj -> orgDynObj.getLong("fbasedataid_id")).collect(Collectors.toList()));
        QFilter depreUseFilter = new QFilter("depreuse","=", depreuse.getLong("id"));
        DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", "periodtype.id,periodtype.name", new QFilter[] { orgQFilter,depreUseFilter });
        List<Long> periodTypeIdList = new ArrayList<>(16);
        if (books == null || books.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("该组织暂无账簿。", "ArchiveEdit_21", "fi-aef-formplugin", new Object[0]));
            e.setCancel(true);
        } else {
            for (DynamicObject dynamicObject : books) {
                periodTypeIdList.add(dynamicObject.getLong("periodtype.id"));
            }
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("id", "in", periodTypeIdList));
            f7List.getListFilterParameter().setQFilters(filters);
        }
    }

    /**
     * gl period types offered are those of the selected organisations' account books of the chosen
     * book type; none cancels the lookup.
     */
    private void setGlPeriodTypeF7(BeforeF7SelectEvent e, ListShowParameter f7List, DynamicObjectCollection orgDynObjs, DynamicObject bookType) {
        QFilter orgQFilter = new QFilter(ORG, "in", orgDynObjs.stream().map(orgDynObj -> orgDynObj.getLong("fbasedataid_id")).collect(Collectors.toList()));
        QFilter bookTypeFilter = new QFilter("bookstype","=", bookType.getLong("id"));
        DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "periodtype.id,periodtype.name", new QFilter[] { orgQFilter,bookTypeFilter });
        List<Long> periodTypeIdList = new ArrayList<>(16);
        if (books == null || books.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("该组织暂无账簿。", "ArchiveEdit_21", "fi-aef-formplugin", new Object[0]));
            e.setCancel(true);
        } else {
            for (DynamicObject dynamicObject : books) {
                periodTypeIdList.add(dynamicObject.getLong("periodtype.id"));
            }
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("id", "in", periodTypeIdList));
            f7List.getListFilterParameter().setQFilters(filters);
        }
    }

    /**
     * cas period types offered are those of the selected organisations' finished cas_cashmgtinit
     * rows; none cancels with a not-initialised tip.
     */
    private void setCasPeriodTypeF7(BeforeF7SelectEvent e, ListShowParameter f7List, DynamicObjectCollection orgDynObjs) {
        QFilter orgQFilter = new QFilter(ORG, "in", orgDynObjs.stream().map(orgDynObj -> orgDynObj.getLong("fbasedataid_id")).collect(Collectors.toList()));
        QFilter isFinishInitQFilter = new QFilter("isfinishinit", "=", Boolean.TRUE);
        DynamicObjectCollection cashmgtinits = QueryServiceHelper.query("cas_cashmgtinit", "periodtype.id,periodtype.name", new QFilter[] { orgQFilter, isFinishInitQFilter });
        List<Long> cashmgtinitIdList = new ArrayList<>(16);
        if (cashmgtinits == null || cashmgtinits.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("该组织暂未初始化。", "ArchiveEdit_45", "fi-aef-formplugin", new Object[0]));
            e.setCancel(true);
        } else {
            for (DynamicObject dynamicObject : cashmgtinits) {
                cashmgtinitIdList.add(dynamicObject.getLong("periodtype.id"));
            }
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("id", "in", cashmgtinitIdList));
            f7List.getListFilterParameter().setQFilters(filters);
        }
    }

    /**
     * Picks the leading organisation. For finance schemes it queries the app's books for the
     * selected organisations and returns the first whose current period is set and differs from
     * its start; otherwise the first queried row's organisation, or failing that the first
     * selected one. Other types take the first selected organisation. For "fa" the bookTypeId
     * argument carries the depreciation use.
     */
    private Long getFirstOrgId(String appId,DynamicObject archiveScheme, DynamicObjectCollection orgs, Long bookTypeId, Long periodTypeId) {
        if(archiveScheme.getString("archivetype").equals(FINANCE)) {
            List<QFilter> filters = new ArrayList<>(2);
            String selectField = "org.id orgId";
            String entityName = "";
            if ("fa".equals(appId)) {
                // Aliases give the three book entities the same column names so the loop below
                // reads them alike; cas maps its currentperiod to curperiodid.
                selectField += ",startperiod.id startperiodid,curperiod.id curperiodid";
                entityName = "fa_assetbook";
                filters.add(new QFilter("enable", "=", "1"));
                if (Objects.nonNull(bookTypeId)){
                    filters.add(new QFilter("depreuse", "=", bookTypeId));
                }
                if (Objects.nonNull(periodTypeId)){
                    filters.add(new QFilter(PERIODTYPE, "=", periodTypeId));
                }
            } else if ("gl".equals(appId)) {
                selectField += ",startperiod.id startperiodid,curperiod.id curperiodid";
                entityName = "gl_accountbook";
                filters.add(new QFilter("enable", "=", "1"));
                if (Objects.nonNull(bookTypeId)){
                    filters.add(new QFilter("bookstype", "=", bookTypeId));
                }
                if (Objects.nonNull(periodTypeId)){
                    filters.add(new QFilter(PERIODTYPE, "=", periodTypeId));
                }
            } else if ("cas".equals(appId)) {
                selectField += ",startperiod.id startperiodid,currentperiod.id curperiodid";
                entityName = "cas_cashmgtinit";
                filters.add(new QFilter("isfinishinit", "=", Boolean.TRUE));
                if (Objects.nonNull(periodTypeId)){
                    filters.add(new QFilter(PERIODTYPE, "=", periodTypeId));
                }
            }
            // The organisation filter is added last, after the app-specific conditions.
            filters.add(new QFilter(ORG, "in", orgs.stream().map(org -> org.getLong("fbasedataid_id")).collect(Collectors.toSet())));

            DynamicObjectCollection orgDyns = QueryServiceHelper.query(entityName, selectField, filters.toArray(new QFilter[2]));
            for (DynamicObject orgDyn : orgDyns) {
                if (orgDyn.getLong("curperiodid") != 0L && orgDyn.getLong("curperiodid") != orgDyn.getLong("startperiodid")) {
                    return orgDyn.getLong("orgId");
                }
            }
            //没有满足条件的优先取数据库组织第一条，再取页面选择的组织第一条
            return orgDyns.size() > 0 ? orgDyns.get(0).getLong("orgId") : orgs.get(0).getLong("fbasedataid_id");
        }else {
            return orgs.get(0).getLong("fbasedataid_id");
        }
    }

}
