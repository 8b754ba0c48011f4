/*
 * Shows a tree of the date-time fields of the entity named by the billtype parameter and returns
 * the chosen field's node to the parent form. afterBindData builds the tree once from entity
 * metadata: a root for the entity and one leaf per aliased date-time property. The user confirms
 * with OK or by double-clicking a node, and either path returns the focused node and closes the
 * view.
 */
package kd.fi.aef.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 *
 * description: select a date field of a bill type
 */
public class DateFieldSelectorPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel");
        TreeView tree = this.getControl("datetree");
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter param = this.getView().getFormShowParameter();
        String billtype = (String)param.getCustomParam("billtype");
        TreeView tree = this.getControl("datetree");
        // billtype must name an entity known to the metadata cache; the root node's id is that
        // same name.
        tree.addNode(getRoot(billtype)); //根据单据标识，生成树形列表的根节点
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control)evt.getSource();
        if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {
            // 选中的日期字段
            TreeView tree = this.getControl("datetree");
            // Rejects the click when there is no focus or the focused node is flagged isParent, so
            // only field leaves come back through OK.
            if (tree.getTreeState() == null || tree.getTreeState().getFocusNodeId() == null
                    || (boolean)tree.getTreeState().getFocusNode().get("isParent")) {
                //"请选择一个字段。"
                this.getView().showMessage(ResManager.loadKDString("请选择一个字段。",
                        "DateFieldSelectorPlugin_0", "fi-aef-formplugin"));
                return;
            }
            TreeView.TreeState state = tree.getTreeState();
            // The focused node is returned as is; its id is the property name set in getRoot.
            this.getView().returnDataToParent(state.getFocusNode());
            this.getView().close();
        } else if ("btncancel".equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        }
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        TreeView tree = (TreeView)evt.getSource();
        TreeView.TreeState state = tree.getTreeState();
        // As with OK, only field leaves come back; a double click on the root returns nothing.
        if ((boolean)state.getFocusNode().get("isParent")) {
            return;
        }
        this.getView().returnDataToParent(state.getFocusNode());
        this.getView().close();
    }

    private TreeNode getRoot(String billtype) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billtype);
        DynamicPropertyCollection dcps = entityType.getProperties(); //获取实体属性
        TreeNode root = new TreeNode();
        root.setId(billtype); //将标识id作为树形列表的根节点id
        root.setText(entityType.getDisplayName().getLocaleValue()); //将实体名称作为树形列表的数据根节点名称
        root.setIsOpened(true); //根节点展开
        for (IDataEntityProperty dcp : dcps) {
            // Only date-time properties with a non-empty alias are listed, so an entity with none
            // gives a root with no children.
            if (dcp instanceof DateTimeProp) {
                String alias = dcp.getAlias();
                if (StringUtils.isEmpty(alias)) {
                    continue;
                }
                TreeNode node = new TreeNode();
                node.setId(dcp.getName());
                LocaleString displayName = dcp.getDisplayName();
                if (null != displayName) {
                    node.setText(displayName.getLocaleValue()); //使用显示名称
                } else {
                    // Falls back to the property name when there is no display name.
                    node.setText(dcp.getName());
                }
                node.setParentid(root.getId());
                node.setLeaf(true);
                root.addChild(node);
            }
        }
        return root;
    }

}
