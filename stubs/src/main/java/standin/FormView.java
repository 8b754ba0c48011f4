// Stand-in of the platform's form view: loads a form's metadata, creates its plug-ins and runs their
// lifecycle, builds controls by key, fires clicks, F7 lookups, operations, confirmations, tree and
// progress events, opens child forms and hands their returned data to closedCallBack. What the
// form shows (changed values, states, messages, URLs) is printed through the console host.
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.ListSelectedRow;
import kd.bos.list.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {
    private final Host host;
    private final FormView parent;
    private final FormShowParameter param;
    private final MainEntityType type;
    private final DataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Set<String> hidden = new LinkedHashSet<>();
    private final Set<String> disabled = new LinkedHashSet<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> urls = new ArrayList<>();
    private String pendingConfirm;
    private Object returnData;
    private boolean closed;

    public FormView(Host host, FormView parent, FormShowParameter param) {
        this.host = host;
        this.parent = parent;
        this.param = param;
        this.type = Metadata.entityType(param.getFormId());
        this.model = new DataModel(this, type);
    }

    /** Creates the plug-ins and runs the opening lifecycle; false when the form closed while opening. */
    public boolean open() {
        for (String className : type.getPlugins()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className, e);
            }
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
        plugins.forEach(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            close();
            return false;
        }
        say("opened" + (param.getCustomParams().isEmpty() ? "" : " with " + text(param.getCustomParams())));
        EventObject e = new EventObject(this);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        Object pk = param.getCustomParam("pkid");
        if (pk != null) {
            DynamicObject stored = EntityStore.get().find(type.getName(), DynamicObject.toLong(pk));
            if (stored == null) {
                throw new IllegalArgumentException("no " + type.getName() + " with id " + pk);
            }
            model.setData(stored.copy());
            for (AbstractFormPlugin p : plugins) {
                if (!closed) {
                    p.afterLoadData(e);
                }
            }
        } else {
            model.createNewData();
            for (AbstractFormPlugin p : plugins) {
                if (!closed) {
                    p.afterCreateNewData(e);
                }
            }
        }
        // The stub skips beforeBindData and goes straight to afterBindData. The platform's
        // lifecycle fires beforeBindData on the plug-ins before afterBindData.
        for (AbstractFormPlugin p : plugins) {
            if (!closed) {
                p.afterBindData(e);
            }
        }
        return !closed;
    }

    public void say(String line) {
        host.print("[" + param.getFormId() + "] " + line);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<String> getUrls() {
        return urls;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isVisible(String key) {
        return !hidden.contains(key);
    }

    public boolean isEnabled(String key) {
        return !disabled.contains(key);
    }

    public String getPendingConfirm() {
        return pendingConfirm;
    }

    public IDataEntityProperty findProperty(String key) {
        IDataEntityProperty p = type.getProperty(key);
        String entry = model.entryOf(key);
        return p != null || entry == null ? p : ((EntryProp) type.getProperty(entry)).getItemType().getProperty(key);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            c.init(key, this);
            controls.put(key, c);
        }
        return (T) c;
    }

    private Control createControl(String key) {
        IDataEntityProperty p = findProperty(key);
        if (p instanceof EntryProp) {
            return new EntryGrid();
        }
        if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
            return new BasedataEdit();
        }
        if (p instanceof ComboProp) {
            return new ComboEdit();
        }
        if (p instanceof TextProp) {
            return new TextEdit();
        }
        if (p != null) {
            return new FieldEdit();
        }
        Object controlsMeta = type.getMeta().get("controls");
        Object kind = controlsMeta == null ? null : ((Map<?, ?>) controlsMeta).get(key);
        if (kind == null) {
            throw new IllegalArgumentException("form " + param.getFormId() + " has no control " + key);
        }
        switch (kind.toString()) {
            case "label": return new Label();
            case "progressbar": return new ProgressBar();
            case "tree": return new TreeView();
            case "entrygrid": return new EntryGrid();
            case "button": return new Button();
            default: return new Control();
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    private void notify(String kind, String message) {
        messages.add(message);
        say(kind + ": " + message);
    }

    @Override
    public void showTipNotification(String message) {
        notify("TIP", message);
    }

    /**
     * The display time is ignored in this stub and the tip is only recorded and printed. The
     * platform keeps the tip on screen for the given milliseconds.
     */
    @Override
    public void showTipNotification(String message, int milliseconds) {
        notify("TIP", message);
    }

    @Override
    public void showErrorNotification(String message) {
        notify("ERROR", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notify("SUCCESS", message);
    }

    /**
     * The display time is ignored here, as in the tip overload. The platform shows the notice for
     * that long.
     */
    @Override
    public void showSuccessNotification(String message, int milliseconds) {
        notify("SUCCESS", message);
    }

    @Override
    public void showMessage(String message) {
        notify("MESSAGE", message);
    }

    /**
     * No dialog is shown in this stub and the MessageBoxOptions are ignored. Only the callback id
     * is kept, and confirmCallBack runs later when answer is called from the console's yes or no.
     * The platform shows a message box whose buttons follow the options.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        pendingConfirm = listener.getCallBackId();
        notify("CONFIRM", message + " (yes/no)");
    }

    /**
     * The URL is only recorded and printed here. The platform's client opens it in the browser.
     */
    @Override
    public void openUrl(String url) {
        urls.add(url);
        say("OPEN URL: " + url);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        host.openChild(this, parameter);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        say("returns: " + text(data));
    }

    /**
     * No plug-in gets beforeClosed in this stub, so a plug-in cannot cancel the close. The
     * platform fires beforeClosed on the plug-ins before a form closes.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        say("closed");
        host.closed(this);
        if (parent == null) {
            return;
        }
        if (param.getCloseCallBack() != null) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(this, param.getCloseCallBack().getActionId(), returnData);
            param.getCloseCallBack().getPlugin().closedCallBack(e);
        } else if (returnData != null) {
            parent.returnedData.add(returnData);
            parent.say("received: " + text(returnData));
        }
    }

    /** Data that child forms without a close callback returned to this form (the console's root page). */
    public final List<Object> returnedData = new ArrayList<>();

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            if (visible) {
                hidden.remove(key);
            } else {
                hidden.add(key);
            }
        }
        say((visible ? "shown: " : "hidden: ") + String.join(", ", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            if (enable) {
                disabled.remove(key);
            } else {
                disabled.add(key);
            }
        }
        say((enable ? "enabled: " : "locked: ") + String.join(", ", keys));
    }

    /** Prints the rows of an entry, as the client shows the refreshed grid. */
    @Override
    public void updateView(String key) {
        // A key that is not an entry does nothing here. The platform refreshes that control on the
        // client.
        if (findProperty(key) instanceof EntryProp) {
            printEntry(key, "");
        }
    }

    /**
     * The body is empty in this stub. The platform's updateView() refreshes the whole form on the
     * client.
     */
    @Override
    public void updateView() {
    }

    // ---- what a user does, called by the console host ----

    public void click(String key) {
        Control c = getControl(key);
        EventObject e = new EventObject(c);
        for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
            l.click(e);
        }
    }

    /** Runs the F7 lookup of a field and returns the rows it offers, or null when it was cancelled. */
    public List<DynamicObject> f7(String key) {
        IDataEntityProperty p = findProperty(key);
        String ref = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId()
                : p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId() : null;
        if (ref == null) {
            throw new IllegalArgumentException(key + " is not a base-data field");
        }
        BasedataEdit edit = getControl(key);
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(ref);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, list, model.getEntryCurrentRowIndex(String.valueOf(model.entryOf(key))));
        for (BeforeF7SelectListener l : edit.getBeforeF7SelectListeners()) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            say("f7 " + key + " cancelled");
            return null;
        }
        List<DynamicObject> rows = EntityStore.get().list(ref, list.getListFilterParameter().getQFilters().toArray(new QFilter[0]));
        say("f7 " + key + " offers " + rows.size() + ":");
        for (DynamicObject row : rows) {
            say("  " + text(row));
        }
        return rows;
    }

    /** Picks rows by id in the F7 lookup of a field; only offered rows can be picked. */
    public void pick(String key, List<Long> ids) {
        List<DynamicObject> offered = f7(key);
        if (offered == null) {
            return;
        }
        ListSelectedRowCollection chosen = new ListSelectedRowCollection();
        for (Long id : ids) {
            if (offered.stream().noneMatch(o -> o.getLong("id") == id)) {
                say("not offered: " + id);
                return;
            }
            chosen.add(new ListSelectedRow(id));
        }
        BasedataEdit edit = getControl(key);
        AfterF7SelectEvent after = new AfterF7SelectEvent(edit, chosen);
        for (AfterF7SelectListener l : edit.getAfterF7SelectListeners()) {
            l.afterF7Select(after);
        }
        boolean multi = findProperty(key) instanceof MulBasedataProp;
        model.setValue(key, multi ? ids.toArray(new Long[0]) : ids.get(0));
    }

    public void operate(String operateKey) {
        FormOperate source = "save".equals(operateKey) ? new Save()
                : "deleteentry".equals(operateKey) ? new DeleteEntry("entryentity") : new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source);
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            say("operation " + operateKey + " cancelled");
            return;
        }
        // The platform's required-field check of a save runs after the plug-ins' beforeDoOperation.
        for (IDataEntityProperty p : type.getProperties()) {
            if (source instanceof Save && Boolean.TRUE.equals(((DynamicProperty) p).getMeta().get("mustInput"))
                    && model.getValue(p.getName()) == null) {
                showTipNotification("请填写“" + p.getDisplayName().getLocaleValue() + "”。");
                say("operation " + operateKey + " cancelled");
                return;
            }
        }
        OperationResult result;
        if (source instanceof DeleteEntry) {
            String entry = ((DeleteEntry) source).getEntryKey();
            int[] rows = ((EntryGrid) getControl(entry)).getSelectRows();
            DynamicObjectCollection coll = model.getEntryEntity(entry);
            // Rows are removed straight from the collection in this stub, so no plug-in gets
            // beforeDeleteRow or afterDeleteRow. The platform's deleteentry fires those model
            // events.
            for (int i = rows.length - 1; i >= 0; i--) {
                coll.remove(rows[i]);
            }
            result = new OperationResult(true, null);
        } else if (source instanceof Save) {
            // The model's object is put into the entity store directly in this stub. Only the
            // header mustInput check above runs. The platform runs its save operation service
            // instead, with its validators and operation plug-ins.
            long id = EntityStore.get().save(type.getName(), model.getDataEntity());
            say("saved " + type.getName() + " id=" + id);
            result = new OperationResult(true, null);
        } else if ("newentry".equals(operateKey)) {
            DynamicObjectCollection coll = model.getEntryEntity("entryentity");
            // The row is appended without afterAddRow reaching the plug-ins in this stub. The
            // platform fires that event when a row is added.
            coll.addNew();
            model.setEntryCurrentRowIndex("entryentity", coll.size() - 1);
            say("new row entryentity[" + (coll.size() - 1) + "]");
            result = new OperationResult(true, null);
        } else if ("delete".equals(operateKey)) {
            EntityStore.get().delete(type.getName(), model.getDataEntity().getLong("id"));
            say("deleted " + type.getName() + " id=" + model.getDataEntity().getLong("id"));
            result = new OperationResult(true, null);
        } else {
            result = kd.bos.servicehelper.operation.OperationServiceHelper.executeOperate(operateKey, type.getName(),
                    new DynamicObject[] {model.getDataEntity()}, kd.bos.dataentity.OperateOption.create());
            say("operation " + operateKey + (result.isSuccess() ? " succeeded" : " failed: " + result.getMessage()));
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(source, result);
        plugins.forEach(p -> p.afterDoOperation(after));
    }

    public void selectRows(String entry, int... rows) {
        ((EntryGrid) getControl(entry)).selectRows(rows);
        model.setEntryCurrentRowIndex(entry, rows.length == 0 ? -1 : rows[0]);
    }

    public void treeNode(String nodeId, boolean doubleClick) {
        for (Control c : controls.values()) {
            if (c instanceof TreeView && ((TreeView) c).findNode(nodeId) != null) {
                TreeView tree = (TreeView) c;
                TreeNode node = tree.findNode(nodeId);
                tree.focusNode(node);
                TreeNodeEvent e = new TreeNodeEvent(tree, node.getParentid(), nodeId);
                for (TreeNodeClickListener l : tree.getTreeNodeClickListeners()) {
                    if (doubleClick) {
                        l.treeNodeDoubleClick(e);
                    } else {
                        l.treeNodeClick(e);
                    }
                }
                return;
            }
        }
        throw new IllegalArgumentException("no tree node " + nodeId);
    }

    public void answer(boolean yes) {
        String id = pendingConfirm;
        if (id == null) {
            throw new IllegalStateException("nothing to confirm");
        }
        pendingConfirm = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, id, yes ? MessageBoxResult.Yes : MessageBoxResult.No);
        plugins.forEach(p -> p.confirmCallBack(e));
    }

    public void tick() {
        FiArchiveOperation.step();
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof ProgressBar && ((ProgressBar) c).isStarted()) {
                for (ProgresssListener l : ((ProgressBar) c).getProgressListeners()) {
                    l.onProgress(new ProgressEvent(c));
                }
            }
        }
    }

    /** Prints every field, its state and the entries' rows. */
    public void show() {
        say("form " + param.getFormId() + " (" + type.getDisplayName() + ")");
        DynamicObject data = model.getDataEntity();
        for (IDataEntityProperty p : type.getProperties()) {
            String key = p.getName();
            String state = (isVisible(key) ? "" : " [hidden]") + (isEnabled(key) ? "" : " [locked]");
            if (p instanceof EntryProp) {
                printEntry(key, state);
            } else {
                say("  " + key + " = " + text(data.get(key)) + state);
            }
        }
        for (Map.Entry<String, Control> c : controls.entrySet()) {
            if (findProperty(c.getKey()) == null) {
                String key = c.getKey();
                String extra = c.getValue() instanceof Label ? " = " + ((Label) c.getValue()).getText() : "";
                say("  (" + key + ")" + extra + (isVisible(key) ? "" : " [hidden]") + (isEnabled(key) ? "" : " [locked]"));
            }
            if (c.getValue() instanceof TreeView) {
                for (TreeNode root : ((TreeView) c.getValue()).getRoots()) {
                    printNode(root, "  ");
                }
            }
        }
        if (pendingConfirm != null) {
            say("  waiting for yes/no");
        }
    }

    private void printEntry(String key, String state) {
        DynamicObjectCollection rows = model.getDataEntity().getDynamicObjectCollection(key);
        say("  " + key + ": " + rows.size() + " rows" + state);
        for (int i = 0; i < rows.size(); i++) {
            say("    " + i + ": " + rowText(rows.get(i)));
        }
    }

    public void printNode(TreeNode node, String indent) {
        say(indent + node.getId() + " " + node.getText());
        if (node.getChildren() != null) {
            String pad = indent.replaceAll("\\S", " ");
            node.getChildren().forEach(c -> printNode(c, pad + "  "));
        }
    }

    private static String rowText(DynamicObject row) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            if (!"id".equalsIgnoreCase(e.getKey())) {
                b.append(b.length() == 0 ? "" : ", ").append(e.getKey()).append('=').append(text(e.getValue()));
            }
        }
        return b.toString();
    }

    /** How a value is printed: base data as id number name, collections and maps by their items. */
    public static String text(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            if (o.getDataEntityType() == null || o.containsProperty("fbasedataid")) {
                return o.containsProperty("fbasedataid") ? text(o.get("fbasedataid")) : "{" + rowText(o) + "}";
            }
            String number = o.containsProperty("number") ? " " + o.getString("number") : "";
            String name = o.containsProperty("name") ? " " + o.getString("name") : "";
            return o.getPkValue() + number + name;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        if (v instanceof Collection) {
            List<String> items = new ArrayList<>();
            ((Collection<?>) v).forEach(i -> items.add(text(i)));
            return "[" + String.join("; ", items) + "]";
        }
        if (v instanceof Map || v.getClass().getName().startsWith("kd.fi")) {
            return JSON.toJSONString(v);
        }
        return v.toString();
    }
}
